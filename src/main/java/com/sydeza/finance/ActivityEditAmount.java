/*
 * Lets the user edit a transaction's quantity, price, amount and tax, plus an optional second
 * currency with its exchange rate, and returns the values to the caller as intent extras. Values
 * come from the launching intent on a fresh start, or from the saved state after recreation.
 * Tapping a field opens a calculator or the currency picker, and onActivityResult passes the value
 * to onCalculationResult. That method keeps amount = price × quantity and currency amount =
 * (amount + tax) × rate by recalculating whichever field in each group was edited least recently.
 * displayData then redraws every field from the stored numbers; price and rate are not stored but
 * derived each time, with the stored rate as a fallback.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;

public class ActivityEditAmount extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a currency
     * picker result from a calculator result.
     */
    private static final int CURRENCY_DIALOG = 1;
    private static final int CALCULATOR_DIALOG = 2;

    // Fields in order of last edit; the first one is the one that gets recalculated.
    private ArrayList<Integer> mFieldsOrderPrice;
    /**
     * Same rule for the currency group: currency amount, exchange rate and amount. Edits only move
     * an ID already in a list to its end, so each list keeps its three IDs.
     */
    private ArrayList<Integer> mFieldsOrderCurrency;

    /**
     * Quantity, amount and tax are in the account currency; price is derived from them as |amount
     * / quantity|.
     */
    private double mQuantity;
    private double mAmount;
    private double mTax;
    /**
     * An ID equal to mAccountCurrencyID means no conversion, and then the rate and currency amount
     * rows are hidden.
     */
    private long mCurrencyID;
    private double mCurrencyAmount;
    private long mAccountCurrencyID;
    /**
     * Nonzero when the amount belongs to a loan; the currency is then fixed to the loan's and
     * cannot be picked.
     */
    private long mLoanID;

    private EditText mPriceText;
    private EditText mQuantityText;
    private EditText mAmountText;
    private EditText mTaxText;
    private EditText mCurrencyText;
    private EditText mExRateText;
    private EditText mCurrencyAmountText;

    private View mPriceGroup;
    private View mQuantityGroup;
    private View mCurrencyGroup;
    private View mExRateGroup;
    private View mCurrencyAmountGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_amount);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_403);
        toolbar.inflateMenu(R.menu.activity_edit_amount);
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tax can only be tapped, and so edited, when this row is shown; otherwise mTax keeps its
        // incoming value.
        findViewById(R.id.tax_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);

        mPriceText = findViewById(R.id.price);
        mQuantityText = findViewById(R.id.quantity);
        mAmountText = findViewById(R.id.amount);
        mTaxText = findViewById(R.id.tax);
        mCurrencyText = findViewById(R.id.currency);
        mExRateText = findViewById(R.id.ex_rate);
        mCurrencyAmountText = findViewById(R.id.currency_amount);

        mPriceGroup = findViewById(R.id.price_wrapper);
        mQuantityGroup = findViewById(R.id.quantity_wrapper);
        mExRateGroup = findViewById(R.id.ex_rate_wrapper);
        mCurrencyAmountGroup = findViewById(R.id.currency_amount_wrapper);

        Intent intent = getIntent();
        // Both are read from the intent on every creation, so onSaveInstanceState does not save
        // them.
        mAccountCurrencyID = intent.getLongExtra("com.sydeza.finance.AccountCurrency", 0);
        mLoanID = intent.getLongExtra("com.sydeza.finance.loanID", 0);

        // Only a fresh start reads the editable values from the intent; after recreation the
        // bundle holds the user's edits and the edit order.
        if (savedInstanceState == null) {
            mQuantity = intent.getDoubleExtra("com.sydeza.finance.Quantity", 0);
            mAmount = intent.getDoubleExtra("com.sydeza.finance.Amount", 0);
            mTax = intent.getDoubleExtra("com.sydeza.finance.Tax", 0);
            mCurrencyID = intent.getLongExtra("com.sydeza.finance.currencyID", 0);
            mCurrencyAmount = intent.getDoubleExtra("com.sydeza.finance.CurrencyAmount", 0);
            if (mLoanID != 0) {
                // A loan forces its own currency, overriding any currency ID passed in the intent.
                mCurrencyID = DataBase.GetLoan(mLoanID).CurrencyID;
                // A near-zero currency amount counts as unset and is filled in from the stored
                // rate, applied to amount plus tax as everywhere else here.
                if(mCurrencyAmount < 1e-13) {
                    double exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
                    mCurrencyAmount = (mAmount + mTax) * exRate;
                }
            } else {
                // A zero currency ID means no conversion and is stored as the account currency;
                // SaveAndClose maps it back to 0.
                if(mCurrencyID == 0) mCurrencyID = mAccountCurrencyID;
            }

            // Amount starts first in the price group and currency amount starts first in the
            // currency group. So a first edit of price or quantity recalculates amount, and a
            // first edit of amount, tax or rate recalculates the currency amount.
            mFieldsOrderPrice = new ArrayList<>();
            mFieldsOrderPrice.add(R.id.amount);
            mFieldsOrderPrice.add(R.id.price);
            mFieldsOrderPrice.add(R.id.quantity);
            mFieldsOrderCurrency = new ArrayList<>();
            mFieldsOrderCurrency.add(R.id.currency_amount);
            mFieldsOrderCurrency.add(R.id.ex_rate);
            mFieldsOrderCurrency.add(R.id.amount);
        } else {
            mQuantity = savedInstanceState.getDouble("Quantity");
            mAmount = savedInstanceState.getDouble("Amount");
            mTax = savedInstanceState.getDouble("Tax");
            mCurrencyID = savedInstanceState.getLong("CurrencyID");
            mCurrencyAmount = savedInstanceState.getDouble("CurrencyAmount");
            mFieldsOrderPrice = savedInstanceState.getIntegerArrayList("mFieldsOrderPrice");
            mFieldsOrderCurrency = savedInstanceState.getIntegerArrayList("mFieldsOrderCurrency");
        }

        // For loans, the currency row keeps the visibility set in the layout.
        if (mLoanID == 0)
            findViewById(R.id.currency_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);
        mPriceText.setOnClickListener(this);
        mQuantityText.setOnClickListener(this);
        mAmountText.setOnClickListener(this);
        mTaxText.setOnClickListener(this);
        mCurrencyText.setOnClickListener(this);
        mExRateText.setOnClickListener(this);
        mCurrencyAmountText.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAndClose();
            }
        });

        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onCreate.
        outState.putDouble("Quantity", mQuantity);
        outState.putDouble("Amount", mAmount);
        outState.putDouble("Tax", mTax);
        outState.putLong("CurrencyID", mCurrencyID);
        outState.putDouble("CurrencyAmount", mCurrencyAmount);
        outState.putIntegerArrayList("mFieldsOrderPrice", mFieldsOrderPrice);
        outState.putIntegerArrayList("mFieldsOrderCurrency", mFieldsOrderCurrency);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each field opens the calculator with its current value and its view ID. onActivityResult
        // reads that ID back so onCalculationResult knows which field changed.
        switch (v.getId()) {
            case R.id.amount:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.amount);
                intent.putExtra("com.sydeza.finance.Amount", mAmount);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.tax:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.tax);
                intent.putExtra("com.sydeza.finance.Amount", mTax);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.currency:
                // A loan's currency is fixed, so the picker is not offered.
                if(mLoanID == 0){
                    intent = new Intent(this, ActivityCurrencies.class);
                    startActivityForResult(intent, CURRENCY_DIALOG);
                }
                break;
            case R.id.ex_rate:
                double exRate;
                // The calculator opens with the rate shown, implied by the currency amount over
                // amount plus tax. If that sum is zero, it opens with the stored rate.
                if(Math.abs(mAmount + mTax) > 0) exRate = Math.abs(mCurrencyAmount / (mAmount + mTax));
                else exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.ex_rate);
                intent.putExtra("com.sydeza.finance.Amount", exRate);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.currency_amount:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.currency_amount);
                intent.putExtra("com.sydeza.finance.Amount", mCurrencyAmount);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.quantity:
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.quantity);
                intent.putExtra("com.sydeza.finance.Amount", mQuantity);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.price:
                double price;
                // The price is passed unsigned; with zero quantity, the amount itself is passed as
                // the price.
                if(Math.abs(mQuantity) > 0) price = Math.abs(mAmount / mQuantity);
                else price = mAmount;
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.price);
                intent.putExtra("com.sydeza.finance.Amount", price);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            SaveAndClose();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if (requestCode == CURRENCY_DIALOG) {
                // A currency other than the account's is handled as if the stored rate had been
                // typed into the rate field. So it recalculates amount or currency amount,
                // depending on the edit order. Choosing the account currency only redraws, which
                // hides the rate rows.
                mCurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", mCurrencyID);
                if (mCurrencyID != mAccountCurrencyID) {
                    double exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
                    onCalculationResult(exRate, R.id.ex_rate);
                } else displayData();
            }
            if (requestCode == CALCULATOR_DIALOG) {
                // A missing field ID becomes 0, which matches no branch, so the screen is only
                // redrawn.
                double result = data.getDoubleExtra("com.sydeza.finance.Amount", 0.);
                int fieldID = data.getIntExtra("com.sydeza.finance.fieldID", 0);
                onCalculationResult(result, fieldID);
            }
        }
    }

    /**
     * Stores one field's new value and recalculates the field that depends on it. Price and rate
     * are computed from the values before the change, so the field that is not recalculated keeps
     * its old implied price or rate.
     */
    public void onCalculationResult(double result, int fieldID){
        double price;
        if(Math.abs(mQuantity) > 0) price = Math.abs(mAmount / mQuantity);
        else price = Math.abs(mAmount);

        double exRate;
        // The rate applies to amount plus tax, e.g. amount 90, tax 10, currency amount 50 gives
        // 0.5, as displayData shows it. With a zero total, the stored rate is used.
        if(Math.abs(mAmount + mTax) > 0) exRate = Math.abs(mCurrencyAmount / (mAmount + mTax));
        else exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);

        if (fieldID == R.id.price || fieldID == R.id.quantity || fieldID == R.id.amount) {
            // Moves the edited field to the end, which leaves the least recently edited field at
            // index 0.
            mFieldsOrderPrice.remove(Integer.valueOf(fieldID));
            mFieldsOrderPrice.add(fieldID);

            if (fieldID == R.id.price) {
                // From the fresh order [amount, price, quantity], a price edit gives [amount,
                // quantity, price], so amount is recalculated: quantity 2 and price 5 give 10.
                // After an amount edit and then a price edit the order is [quantity, amount,
                // price], so quantity is solved: amount 10 and price 4 give 2.5. A zero price
                // gives a quantity of 1.
                if (mFieldsOrderPrice.get(0) == R.id.amount)
                    mAmount = mQuantity * result;
                else mQuantity = Math.abs(result) > 0 ? Math.abs(mAmount / result) : 1;
            }

            if (fieldID == R.id.quantity) {
                // If price is first instead, nothing else is stored, and the new quantity changes
                // the implied price.
                mQuantity = result;
                if (mFieldsOrderPrice.get(0) == R.id.amount)
                    mAmount = mQuantity * price;
            }

            if (fieldID == R.id.amount) {
                // If price is first, the implied price changes instead; a zero old price sets
                // quantity to 1.
                mAmount = result;
                if (mFieldsOrderPrice.get(0) == R.id.quantity)
                    mQuantity = price > 0 ? mAmount / price : 1;
            }

            // A change to amount also counts as an amount edit in the currency group. The currency
            // amount follows at the old rate, unless the rate was edited less recently; then the
            // currency amount stays and the implied rate changes.
            if (mCurrencyID != mAccountCurrencyID) {
                mFieldsOrderCurrency.remove(Integer.valueOf(R.id.amount));
                mFieldsOrderCurrency.add(R.id.amount);
                if (mFieldsOrderCurrency.get(0) == R.id.currency_amount)
                    mCurrencyAmount = (mAmount + mTax) * exRate;
            }
        }

        if (fieldID == R.id.currency_amount || fieldID == R.id.ex_rate) {
            mFieldsOrderCurrency.remove(Integer.valueOf(fieldID));
            mFieldsOrderCurrency.add(fieldID);
            if (fieldID == R.id.currency_amount) {
                mCurrencyAmount = result;
                // With amount first, amount is solved back: rate 0.5, tax 10 and currency amount
                // 60 give 110. Otherwise the implied rate changes.
                if (mFieldsOrderCurrency.get(0) == R.id.amount)
                    mAmount = exRate > 0 ? mCurrencyAmount/exRate - mTax : 0;
            }

            // The typed rate is not kept; it either solves amount or rescales the currency amount.
            // For example, amount 40, tax 10 and rate 2 give 100. The sign of the rate is dropped.
            if (fieldID == R.id.ex_rate) {
                if (mFieldsOrderCurrency.get(0) == R.id.amount)
                    mAmount =  Math.abs(result) > 0 ? mCurrencyAmount/Math.abs(result) - mTax : 0;
                else mCurrencyAmount = (mAmount + mTax) * Math.abs(result);
            }
        }
        // Tax leaves the price group alone and counts only as a change to amount plus tax in the
        // currency group, handled as for amount above.
        if (fieldID == R.id.tax) {
            mTax = result;
            if (mCurrencyID != mAccountCurrencyID) {
                mFieldsOrderCurrency.remove(Integer.valueOf(R.id.amount));
                mFieldsOrderCurrency.add(R.id.amount);
                if (mFieldsOrderCurrency.get(0) == R.id.currency_amount)
                    mCurrencyAmount = (mAmount + mTax) * exRate;
            }
        }
        displayData();
    }

    private void displayData(){
        // The rate and currency amount rows appear only when a second currency is in use.
        mExRateGroup.setVisibility(mAccountCurrencyID != mCurrencyID ? View.VISIBLE : View.GONE);
        mCurrencyAmountGroup.setVisibility(mAccountCurrencyID != mCurrencyID ? View.VISIBLE : View.GONE);
        mCurrencyText.setEnabled(mLoanID == 0);

        double price;
        if(Math.abs(mQuantity) > 0) price = Math.abs(mAmount / mQuantity);
        else price = mAmount;

        mPriceText.setText(DataBase.FormatCurrency(price, mAccountCurrencyID));
        mQuantityText.setText(DataBase.FormatDouble(Math.abs(mQuantity)));
        mAmountText.setText(DataBase.FormatCurrency(mAmount, mAccountCurrencyID, true));
        mTaxText.setText(DataBase.FormatCurrency(mTax, mAccountCurrencyID, true));

        Currency currency = DataBase.GetCurrency(mCurrencyID);
        mCurrencyText.setText(currency.Name);
        double exRate;
        // The rate is recomputed from the stored amounts on every redraw.
        if(Math.abs(mAmount + mTax) > 0) exRate = Math.abs(mCurrencyAmount / (mAmount + mTax));
        else exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);

        mExRateText.setText(DataBase.FormatDouble(exRate));
        mCurrencyAmountText.setText(DataBase.FormatCurrency(mCurrencyAmount, mCurrencyID, true));
    }

    private void SaveAndClose(){
        // A loan in the account currency gets the plain amount as its currency amount, without
        // tax.
        if(mLoanID != 0 && mCurrencyID == mAccountCurrencyID) mCurrencyAmount = mAmount;

        Intent intent = new Intent();
        intent.putExtra("com.sydeza.finance.Quantity", mQuantity);
        intent.putExtra("com.sydeza.finance.Amount", mAmount);
        intent.putExtra("com.sydeza.finance.Tax", mTax);
        // Without a second currency, both extras are returned as 0, the same convention that
        // onCreate reads.
        intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID != mAccountCurrencyID ? mCurrencyID : 0L);
        intent.putExtra("com.sydeza.finance.CurrencyAmount", mCurrencyID != mAccountCurrencyID ? mCurrencyAmount : 0.);
        setResult(RESULT_OK, intent);
        finish();
    }

}
