/*
 * Lets the user edit a transaction's quantity, price, amount and tax, and optionally a second
 * currency with its exchange rate and converted amount. Starting values come from the fragment
 * arguments, or from saved state after recreation. Tapping a row opens a calculator or currency
 * picker activity, and the result comes back through onActivityResult into onCalculationResult.
 * That method recomputes the dependent field, and displayData then redraws every row from the
 * fields. On the positive button the values go to the host activity through AmountDetailsListener,
 * but only when premium is enabled.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;

public class DialogAmountDetails extends DialogFragment implements View.OnClickListener {
    /**
     * Request codes that let onActivityResult tell a currency pick from a calculator result.
     */
    private static final int CURRENCY_DIALOG=1;
    private static final int CALCULATOR_DIALOG=2;

    /**
     * The host activity must implement this, because onAttach throws otherwise. The currency ID
     * and currency amount arrive as 0 when the chosen currency equals the account currency.
     */
    public interface AmountDetailsListener {
        void onAmountDetailsResult(int dialogId, double _quantity, double _amount, double _tax, long _currencyID, double _currencyAmount);
    }

    private AmountDetailsListener Listener;

    /**
     * Packs every value into the arguments Bundle so it survives fragment recreation. onCreate
     * rereads the fixed values each time but takes the editable ones from here only on first
     * creation.
     */
    static DialogAmountDetails newInstance(int _dialogId, boolean _isTransfer, double _quantity, double _amount, double _tax, long _accountCurrencyID, long _currencyID, double _currencyAmount, long _loanID) {
        DialogAmountDetails f = new DialogAmountDetails();
        Bundle args = new Bundle();
        args.putInt("DialogID", _dialogId);
        args.putBoolean("IsTransfer", _isTransfer);
        args.putDouble("Quantity", _quantity);
        args.putDouble("Amount", _amount);
        args.putDouble("Tax", _tax);
        args.putLong("AccountCurrencyID", _accountCurrencyID);
        args.putLong("CurrencyID", _currencyID);
        args.putLong("LoanID", _loanID);
        args.putDouble("CurrencyAmount", _currencyAmount);
        f.setArguments(args);
        return f;
    }

    private EditText mQuantityText;
    private EditText mPriceText;
    private EditText mAmountText;
    private EditText mTaxText;
    private EditText mExRateText;
    private EditText mCurrencyText;
    private EditText mCurrencyAmountText;

    private LinearLayout mPriceGroup;
    private LinearLayout mQuantityGroup;
    private LinearLayout mCurrencyGroup;
    private LinearLayout mExRateGroup;
    private LinearLayout mCurrencyAmountGroup;
    private TextView mCurrencyLabel;

    private long mAccountCurrencyID;
    private double mQuantity;
    private long mCurrencyID;
    /**
     * Amount plus tax expressed in mCurrencyID. The exchange rate is never stored; it is always
     * derived as this value divided by amount plus tax.
     */
    private double mCurrencyAmount;
    private double mAmount;
    private double mTax;
    private boolean mIsTransfer;
    private long mLoanID;
    private int mDialogID;

    /**
     * Edit-order lists of view IDs. onCalculationResult moves each edited field to the end, so
     * index 0 is always the least recently edited field of its group.
     */
    private ArrayList<Integer> mFieldsOrderPrice;
    private ArrayList<Integer> mFieldsOrderCurrency;


    /**
     * Dialog ID, transfer flag, account currency and loan never change, so they are always read
     * from the arguments. The editable values come from the arguments only the first time and from
     * saved state afterwards.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogID = getArguments().getInt("DialogID");
        mIsTransfer = getArguments().getBoolean("IsTransfer");
        mAccountCurrencyID = getArguments().getLong("AccountCurrencyID");
        mLoanID = getArguments().getLong("LoanID");
        if(savedInstanceState==null) {
            mQuantity = getArguments().getDouble("Quantity");
            mAmount = getArguments().getDouble("Amount");
            mTax = getArguments().getDouble("Tax");
            mCurrencyID = getArguments().getLong("CurrencyID");
            mCurrencyAmount = getArguments().getDouble("CurrencyAmount");
            // After this block, mCurrencyID is never 0. A loan (outside transfers) pins the
            // currency to the loan's, and otherwise an unset currency defaults to the account
            // currency, which means no second currency.
            if(!mIsTransfer && (mLoanID!=0)){
                Loan loan = DataBase.GetLoan(mLoanID);
                mCurrencyID = loan.CurrencyID;
                // A currency amount below this threshold counts as unset. For a loan the currency
                // is forced to the loan's currency and amount plus tax is converted at the stored
                // rate.
                if(mCurrencyAmount<0.000004){
                    mCurrencyAmount = (mAmount + mTax) * DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
                }
            }else if(mCurrencyID==0) mCurrencyID = mAccountCurrencyID;

            // The first entry of each list is the field that gets recalculated
            mFieldsOrderPrice = new ArrayList<>();
            mFieldsOrderPrice.add(R.id.amountText);
            mFieldsOrderPrice.add(R.id.priceText);
            mFieldsOrderPrice.add(R.id.quantityText);

            mFieldsOrderCurrency = new ArrayList<>();
            mFieldsOrderCurrency.add(R.id.currencyAmountText);
            mFieldsOrderCurrency.add(R.id.exRateText);
            mFieldsOrderCurrency.add(R.id.amountText);
        }else{
            mQuantity = savedInstanceState.getDouble("Quantity");
            mAmount = savedInstanceState.getDouble("Amount");
            mTax = savedInstanceState.getDouble("Tax");
            mCurrencyID = savedInstanceState.getLong("CurrencyID");
            mCurrencyAmount = savedInstanceState.getDouble("CurrencyAmount");

            // Keys match those written in onSaveInstanceState, so the user's edit order survives
            // recreation.
            mFieldsOrderPrice = savedInstanceState.getIntegerArrayList("mFieldsOrderPrice");
            mFieldsOrderCurrency =  savedInstanceState.getIntegerArrayList("mFieldsOrderCurrency");
        }
    }

    /**
     * Fails fast when the host does not implement the listener, so Listener is non-null by the
     * time the positive button can fire.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AmountDetailsListener) {
            Listener = (AmountDetailsListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet DialogAmountDetails.AmountDetailsListener");
        }
    }

    /**
     * Only the editable values and edit-order lists are saved; onCreate rebuilds the rest from the
     * arguments.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("Quantity", mQuantity);
        outState.putDouble("Amount", mAmount);
        outState.putDouble("Tax", mTax);
        outState.putLong("CurrencyID", mCurrencyID);
        outState.putDouble("CurrencyAmount", mCurrencyAmount);
        outState.putIntegerArrayList("mFieldsOrderPrice", mFieldsOrderPrice);
        outState.putIntegerArrayList("mFieldsOrderCurrency", mFieldsOrderCurrency);
    }

    /**
     * Both the label and the value view of each row are wired to onClick, so tapping either opens
     * the same editor. displayData runs only after every view is bound, because it writes to all
     * of them.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_amount_details, null);

        mPriceText = v.findViewById(R.id.priceText);
        mQuantityText = v.findViewById(R.id.quantityText);
        mAmountText = v.findViewById(R.id.amountText);
        mTaxText = v.findViewById(R.id.taxText);

        mCurrencyText = v.findViewById(R.id.currencyText);
        mCurrencyLabel = v.findViewById(R.id.currencyLabel);
        mExRateText = v.findViewById(R.id.exRateText);
        mCurrencyAmountText = v.findViewById(R.id.currencyAmountText);

        mPriceGroup = v.findViewById(R.id.priceGroup);
        mQuantityGroup = v.findViewById(R.id.quantityGroup);
        mCurrencyGroup = v.findViewById(R.id.currencyGroup);
        mExRateGroup = v.findViewById(R.id.exRateGroup);
        mCurrencyAmountGroup = v.findViewById(R.id.currencyAmountGroup);

        mPriceText.setOnClickListener(this);
        mQuantityText.setOnClickListener(this);
        mAmountText.setOnClickListener(this);
        mTaxText.setOnClickListener(this);

        mCurrencyText.setOnClickListener(this);
        mExRateText.setOnClickListener(this);
        mCurrencyAmountText.setOnClickListener(this);

        v.findViewById(R.id.priceLabel).setOnClickListener(this);
        v.findViewById(R.id.quantityLabel).setOnClickListener(this);
        v.findViewById(R.id.amountLabel).setOnClickListener(this);
        v.findViewById(R.id.taxLabel).setOnClickListener(this);

        v.findViewById(R.id.currencyLabel).setOnClickListener(this);
        v.findViewById(R.id.exRateLabel).setOnClickListener(this);
        v.findViewById(R.id.currencyAmountLabel).setOnClickListener(this);
        displayData();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(getResources().getString(R.string.loc_403));
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Without premium, the premium screen is started instead and the edited values are
                // not passed on. When the currency equals the account currency, 0 is sent for both
                // currency ID and currency amount.
                if(SydezaFinanceApplication.storeManager.isPremiumEnabled()) {
                    Listener.onAmountDetailsResult(mDialogID,
                            mQuantity,
                            mAmount,
                            mTax,
                            mCurrencyID == mAccountCurrencyID ? 0 : mCurrencyID,
                            mCurrencyID == mAccountCurrencyID ? 0 : mCurrencyAmount);
                }else{
                    Intent newActivity = new Intent(getActivity(), ActivityPremiumVersion.class);
                    startActivityForResult(newActivity, 0);
                }
            }
        });
        builder.setNegativeButton(R.string.loc_2, null);
        return builder.create();
    }

    /**
     * Each tap sends the field's current value and its view ID to the calculator. The calculator
     * returns both, so onActivityResult knows which field changed. The currency picker opens only
     * when no loan is attached, since a loan fixes the currency.
     */
    @Override public void onClick(View v){
        Intent intent;
        switch (v.getId()) {
            case R.id.currencyLabel:
            case R.id.currencyText:
                if(mLoanID==0) {
                    intent = new Intent(getActivity(), ActivitySelectCurrency.class);
                    startActivityForResult(intent, CURRENCY_DIALOG);
                }
                break;
            case R.id.amountLabel:
            case R.id.amountText:
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.amountText);
                intent.putExtra("com.sydeza.finance.Amount", mAmount);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.priceLabel:
            case R.id.priceText:
                // The price is derived, not stored: amount 30 with quantity 3 offers 10. With
                // quantity zero, the amount itself is offered.
                double value = (Math.abs(mQuantity)>0? Math.abs(mAmount/mQuantity):mAmount);
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.priceText);
                intent.putExtra("com.sydeza.finance.Amount", value);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.quantityLabel:
            case R.id.quantityText:
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.quantityText);
                intent.putExtra("com.sydeza.finance.Amount", mQuantity);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.taxLabel:
            case R.id.taxText:
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.taxText);
                intent.putExtra("com.sydeza.finance.Amount", mTax);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.exRateLabel:
            case R.id.exRateText:
                // The rate shown, on amount plus tax, is offered. With a zero sum the rate cannot be
                // derived, so the stored rate between the two currencies is offered.
                double oldRate = (Math.abs(mAmount+mTax)>0? Math.abs(mCurrencyAmount/(mAmount+mTax)) : DataBase.GetExRate(mAccountCurrencyID, mCurrencyID));
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.exRateText);
                intent.putExtra("com.sydeza.finance.Amount", oldRate);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.currencyAmountLabel:
            case R.id.currencyAmountText:
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.currencyAmountText);
                intent.putExtra("com.sydeza.finance.Amount", mCurrencyAmount);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
        }
    }

    /**
     * oldPrice and oldRate are taken before any field changes, so the recomputed field keeps the
     * old relation. For example, with the price list [amount, price, quantity], editing price to
     * 12 with quantity 3 gives [amount, quantity, price], and amount becomes 36.
     */
    public void onCalculationResult(double _result, int _fieldId) {
        // Unlike onClick, the amount is taken as absolute here when quantity is zero.
        double oldPrice = (Math.abs(mQuantity)>0? Math.abs(mAmount/mQuantity):Math.abs(mAmount));
        // The rate is measured against amount plus tax, as displayData shows it, and falls back to
        // the stored rate when that sum is zero. For example, amount 90, tax 10 and currency
        // amount 50 give a rate of 0.5.
        double oldRate = (Math.abs(mAmount+mTax)>0? Math.abs(mCurrencyAmount / (mAmount+mTax)) : DataBase.GetExRate(mAccountCurrencyID, mCurrencyID));

        if((_fieldId==R.id.priceText)||(_fieldId==R.id.quantityText)||(_fieldId==R.id.amountText)){
            mFieldsOrderPrice.remove((Integer)_fieldId);
            mFieldsOrderPrice.add((Integer)_fieldId);
            if(_fieldId==R.id.priceText){
                if(mFieldsOrderPrice.get(0)==R.id.amountText){
                    mAmount = mQuantity * _result;
                }else{
                    // Quantity is the least recent field here, so it is solved from amount over
                    // price: amount 50 at price 10 gives quantity 5. A zero price falls back to
                    // quantity 1.
                    mQuantity = (Math.abs(_result)>0? Math.abs(mAmount/_result):1);
                }
            }
            if(_fieldId==R.id.quantityText){
                mQuantity = _result;
                if(mFieldsOrderPrice.get(0)==R.id.amountText){
                    // Amount is least recent, so it follows the new quantity at the old price.
                    // When price is least recent, nothing else changes and the displayed price
                    // shifts instead.
                    mAmount = mQuantity * oldPrice;
                }
            }
            if(_fieldId==R.id.amountText){
                mAmount = _result;
                if(mFieldsOrderPrice.get(0)==R.id.quantityText){
                    // oldPrice is an absolute value, so only zero triggers the fallback quantity
                    // of 1.
                    mQuantity = (oldPrice>0? mAmount/oldPrice: 1);
                }
            }
            // With a second currency, any change to price, quantity or amount counts as an amount
            // edit in the currency list. If currency amount is least recent, it is rescaled at the
            // old rate. Otherwise only the derived rate changes.
            if(mCurrencyID != mAccountCurrencyID){
                mFieldsOrderCurrency.remove((Integer)R.id.amountText);
                mFieldsOrderCurrency.add((Integer)R.id.amountText);
                if(mFieldsOrderCurrency.get(0)==R.id.currencyAmountText){
                    mCurrencyAmount=(mAmount+mTax)*oldRate;
                }
            }
        }
        // A rate edit stores no rate; it changes either amount or currency amount. For example,
        // currency amount 50, rate 0.5 and tax 10 give amount 50/0.5 - 10 = 90.
        if((_fieldId==R.id.currencyAmountText)||(_fieldId==R.id.exRateText)){
            mFieldsOrderCurrency.remove((Integer)_fieldId);
            mFieldsOrderCurrency.add((Integer)_fieldId);
            if(_fieldId==R.id.currencyAmountText){
                mCurrencyAmount = _result;
                if(mFieldsOrderCurrency.get(0)==R.id.amountText){
                    // A zero old rate cannot be inverted, so the amount falls back to 0.
                    mAmount = (oldRate>0? (mCurrencyAmount)/oldRate-mTax:0);
                }
            }
            if(_fieldId==R.id.exRateText){
                if(mFieldsOrderCurrency.get(0)==R.id.amountText){
                    // The sign of the rate is ignored, and a zero rate sets the amount to 0.
                    mAmount = (Math.abs(_result)>0? (mCurrencyAmount)/Math.abs(_result)-mTax:0);
                }else{
                    mCurrencyAmount = (mAmount+mTax)*Math.abs(_result);
                }
            }
        }
        // A tax edit touches only the currency list, because price is derived from amount alone.
        // It changes amount plus tax, so it is treated like an amount edit there.
        if(_fieldId==R.id.taxText){
            mTax = _result;
            if(mCurrencyID != mAccountCurrencyID){
                mFieldsOrderCurrency.remove((Integer)R.id.amountText);
                mFieldsOrderCurrency.add((Integer)R.id.amountText);
                if(mFieldsOrderCurrency.get(0)==R.id.currencyAmountText){
                    mCurrencyAmount=(mAmount+mTax)*oldRate;
                }
            }
        }
        displayData();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker or calculator leaves every value unchanged.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CURRENCY_DIALOG) {
                // The current currency is kept when the extra is missing.
                mCurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", mCurrencyID);
                // A new second currency feeds its stored rate through onCalculationResult as if
                // the user had typed it. Amount or currency amount is then recomputed according to
                // the edit order.
                if(mCurrencyID != mAccountCurrencyID) {
                    double exRate = DataBase.GetExRate(mAccountCurrencyID, mCurrencyID);
                    onCalculationResult(exRate, R.id.exRateText);
                }else{
                    displayData();
                }
            }
            if (requestCode == CALCULATOR_DIALOG) {
                // A missing field ID gives 0, which matches no branch in onCalculationResult, so
                // only the display is refreshed.
                double newValue = data.getDoubleExtra("com.sydeza.finance.Amount", 0);
                int field = data.getIntExtra("com.sydeza.finance.fieldID", 0);
                onCalculationResult(newValue, field);
            }
        }
    }
    /**
     * Transfers show only amount and tax. The rate and currency-amount rows appear only for a
     * second currency. For loans, the currency row is disabled and its label drawn in the
     * secondary color.
     */
    private void displayData(){

        mPriceGroup.setVisibility(!mIsTransfer ? View.VISIBLE : View.GONE);
        mQuantityGroup.setVisibility(!mIsTransfer ? View.VISIBLE : View.GONE);
        mCurrencyGroup.setVisibility(!mIsTransfer ? View.VISIBLE : View.GONE);
        mExRateGroup.setVisibility(!mIsTransfer && (mAccountCurrencyID!=mCurrencyID) ? View.VISIBLE : View.GONE);
        mCurrencyAmountGroup.setVisibility(!mIsTransfer && (mAccountCurrencyID!=mCurrencyID) ? View.VISIBLE : View.GONE);

        mCurrencyText.setEnabled(mLoanID==0);
        mCurrencyLabel.setTextColor(getActivity().getResources().getColor(
                mLoanID == 0 ? R.color.textColorBlue : R.color.textColorSecondary));

        // Price is shown as |amount/quantity|, or the raw amount when quantity is zero, matching
        // what onClick offers. Quantity is always shown as an absolute value.
        if(Math.abs(mQuantity)>0) {
            mPriceText.setText(DataBase.FormatCurrency(Math.abs(mAmount/mQuantity), mAccountCurrencyID));
        }else{
            mPriceText.setText(DataBase.FormatCurrency(mAmount, mAccountCurrencyID));
        }
        mQuantityText.setText(DataBase.FormatDouble(Math.abs(mQuantity)));

        mAmountText.setText(DataBase.FormatCurrency(mAmount, mAccountCurrencyID, true));

        mTaxText.setText(DataBase.FormatCurrency(mTax, mAccountCurrencyID, true));

        // mCurrencyID is never 0 at this point, because onCreate defaults it to the account
        // currency.
        Currency currency = DataBase.GetCurrency(mCurrencyID);
        mCurrencyText.setText(currency.Name);
        // The shown rate is derived from the stored amounts, with the stored database rate used
        // when amount plus tax is zero.
        if((Math.abs(mAmount+mTax))>0) {
            mExRateText.setText(DataBase.FormatDouble(Math.abs(mCurrencyAmount / (mAmount + mTax))));
        }else{
            mExRateText.setText(DataBase.FormatDouble(DataBase.GetExRate(mAccountCurrencyID, mCurrencyID)));
        }

        mCurrencyAmountText.setText(DataBase.FormatCurrency(mCurrencyAmount, mCurrencyID, true));
    }
}
