/*
 * Edits the terms of an interest calculation and returns them to the caller: base amount, percent,
 * number of periods, one-off versus periodic, annuity, and the amount to pay. Values come from
 * intent extras on a first start and from the saved bundle after recreation. Each change of a term
 * recomputes mPayAmount through Utils.CalculateAmountToPay and redraws everything through
 * displayData. Amounts and percent are edited in ActivityCalculator and come back through
 * onActivityResult, matched by field ID. The period uses a number-picker dialog and the type uses
 * a popup. SaveAndClose returns all six values with RESULT_OK under the same extra keys the screen
 * was started with.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

public class ActivityEditInterestRate extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    private EditText mBaseAmountText;
    private EditText mPercentText;
    private EditText mPeriodText;
    private SwitchCompat mAnnuitySwitch;
    private EditText mPayAmountText;
    /**
     * The wrapper around the period field, hidden as a whole for one-off interest.
     */
    private TextInputLayout mPeriodGroup;
    private TextView mMonthlyPaymentText;
    private EditText mPeriodTypeText;

    // Value holders
    private double mBaseAmount;
    private double mPayAmount;
    private double mPercent;
    private int mPeriod;
    /**
     * True means a single charge, with no period, annuity switch or per-period payment shown. It
     * defaults to true when the intent lacks the extra.
     */
    private boolean mOnce;
    private boolean mAnnuity;
    /**
     * Used only to format amounts. It is read from the intent on every create and is not stored in
     * the bundle.
     */
    private long mCurrencyID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_interest_rate);

        // Create custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_33008);
        toolbar.inflateMenu(R.menu.activity_edit_interest_rate);
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Views
        mBaseAmountText = findViewById(R.id.amount);
        mPercentText = findViewById(R.id.percent);
        mPeriodTypeText = findViewById(R.id.period_type);
        mPeriodText = findViewById(R.id.period);
        mAnnuitySwitch = findViewById(R.id.annuity);
        mPayAmountText = findViewById(R.id.pay_amount);
        mPeriodGroup = findViewById(R.id.period_wrapper);
        mMonthlyPaymentText = findViewById(R.id.monthly_payment);

        // Pass in extra parameters
        Intent intent = getIntent();
        // Read outside the branch below because the intent is available again after recreation.
        mCurrencyID = intent.getLongExtra("com.sydeza.finance.currencyID", 0);

        if (savedInstanceState == null) {
            // Get extra data from intent
            mBaseAmount = intent.getDoubleExtra("com.sydeza.finance.BaseAmount", 0);
            mPercent = intent.getDoubleExtra("com.sydeza.finance.Percent", 0);
            mPeriod = intent.getIntExtra("com.sydeza.finance.Period", 0);
            mOnce = intent.getBooleanExtra("com.sydeza.finance.Once", true);
            mAnnuity = intent.getBooleanExtra("com.sydeza.finance.Annuity", false);
            mPayAmount = intent.getDoubleExtra("com.sydeza.finance.PayAmount", 0);
        }
        else {
            // Restore backed up data
            mBaseAmount = savedInstanceState.getDouble("mBaseAmount");
            mPayAmount = savedInstanceState.getDouble("mPayAmount");
            mPercent = savedInstanceState.getDouble("Percent");
            mPeriod = savedInstanceState.getInt("Period");
            mOnce = savedInstanceState.getBoolean("Once");
            mAnnuity = savedInstanceState.getBoolean("Annuity");
        }

        // Setup period type
        mPeriodTypeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenu popup = new PopupMenu(ActivityEditInterestRate.this, v);
                popup.getMenu().add(0, 0, 0, getResources().getString(R.string.loc_33009));
                popup.getMenu().add(0, 1, 1, getResources().getString(R.string.loc_33010));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item 0 means one-off and item 1 means periodic. The pay amount is
                        // recomputed under the new type before redrawing.
                        mOnce = item.getItemId() == 0;
                        mPayAmount = Utils.CalculateAmountToPay(mBaseAmount, mPercent, mOnce, mPeriod, mAnnuity);
                        displayData();
                        return true;
                    }
                });

                popup.show();
            }
        });

        // Assign click listeners
        mBaseAmountText.setOnClickListener(this);
        mPayAmountText.setOnClickListener(this);
        mPercentText.setOnClickListener(this);
        mPeriodText.setOnClickListener(this);

        mAnnuitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // displayData calls setChecked on this switch, which fires this listener again.
                // Returning when the state is unchanged stops a redundant recompute and redraw.
                if (mAnnuity == isChecked) return;
                mAnnuity = isChecked;
                mPayAmount = Utils.CalculateAmountToPay(mBaseAmount, mPercent, mOnce, mPeriod, mAnnuity);
                displayData();
            }
        });


        View saveButton = findViewById(R.id.fab);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAndClose();
            }
        });
        // The first draw, from the intent or restored values.
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putDouble("mBaseAmount", mBaseAmount);
        outState.putDouble("mPayAmount", mPayAmount);
        outState.putDouble("Percent", mPercent);
        outState.putInt("Period", mPeriod);
        outState.putBoolean("Once", mOnce);
        outState.putBoolean("Annuity", mAnnuity);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_save: { // Save
                SaveAndClose();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId()) {
            case R.id.amount: // Open calculator to set base amount
                intent = new Intent(this, ActivityCalculator.class);
                // All calculator launches use request code 0. This extra, echoed back in the
                // result, is what tells onActivityResult which field the amount belongs to.
                intent.putExtra("com.sydeza.finance.fieldID", R.id.amount);
                intent.putExtra("com.sydeza.finance.Amount", mBaseAmount);
                startActivityForResult(intent, 0);
                break;
            case R.id.percent: // Open calculator to set percent
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.percent);
                intent.putExtra("com.sydeza.finance.Amount", mPercent);
                startActivityForResult(intent, 0);
                break;
            case R.id.period: { // Set period
                View picker = View.inflate(this, R.layout.dialog_number_picker, null);
                NumberPicker numberPicker = picker.findViewById(R.id.numberPicker);
                // The picker allows 1 to 1000. The current period is preset only when it lies in
                // that range; otherwise the picker starts at its minimum. For example, mPeriod 0
                // shows 1, and confirming stores 1.
                numberPicker.setMaxValue(1000);
                numberPicker.setMinValue(1);
                if (mPeriod > 0 && mPeriod <= 1000) {
                    numberPicker.setValue(mPeriod);
                }
                Utils.setNumberPickerTextColor(numberPicker, ContextCompat.getColor(this, R.color.textColorPrimary));

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.loc_33011))
                        .setView(picker)
                        .setPositiveButton(R.string.loc_1, new AlertDialog.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button applies the choice. Dismissing the
                                // dialog leaves the period and pay amount unchanged.
                                mPeriod = numberPicker.getValue();
                                mPayAmount = Utils.CalculateAmountToPay(mBaseAmount, mPercent, mOnce, mPeriod, mAnnuity);
                                displayData();
                            }
                        }).create();
                dialog.show();
            } break;
            case R.id.pay_amount: // Open calculator to set pay amount
                intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.pay_amount);
                intent.putExtra("com.sydeza.finance.Amount", mPayAmount);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled calculator leaves every value as it was. Only RESULT_OK results carry an
        // extra to read.
        if (resultCode != RESULT_OK) return;

        if (intent.getIntExtra("com.sydeza.finance.fieldID", 0) == R.id.amount) {
            // Set base amount
            mBaseAmount = Math.abs(intent.getDoubleExtra("com.sydeza.finance.Amount", 0));
            mPayAmount = Utils.CalculateAmountToPay(mBaseAmount, mPercent, mOnce, mPeriod, mAnnuity);
            displayData();
        }
        if (intent.getIntExtra("com.sydeza.finance.fieldID", 0) == R.id.pay_amount) {
            // Set pay amount
            mPayAmount = Math.abs(intent.getDoubleExtra("com.sydeza.finance.Amount", 0));
            // A pay amount entered by hand is not recalculated; it and the per-period payment are
            // redrawn. It lasts until another input triggers a recompute.
            displayData();
        }
        // The three checks are independent tests of the same extra, and at most one matches a
        // given field ID.
        if (intent.getIntExtra("com.sydeza.finance.fieldID", 0) == R.id.percent) {
            // Set percent
            mPercent = Math.abs(intent.getDoubleExtra("com.sydeza.finance.Amount", 0));
            mPayAmount = Utils.CalculateAmountToPay(mBaseAmount, mPercent, mOnce, mPeriod, mAnnuity);
            displayData();
        }
    }

    private void displayData() {
        mAnnuitySwitch.setChecked(mAnnuity);
        mPeriodTypeText.setText(mOnce ? getResources().getString(R.string.loc_33009) : getResources().getString(R.string.loc_33010));
        // One-off mode hides the period field, the annuity switch and the per-period payment
        // together.
        mPeriodGroup.setVisibility(mOnce ? View.GONE : View.VISIBLE);
        mAnnuitySwitch.setVisibility(mOnce ? View.GONE : View.VISIBLE);
        // The per-period payment is visible only for a periodic annuity.
        mMonthlyPaymentText.setVisibility(mOnce || !mAnnuity ? View.GONE : View.VISIBLE);

        mBaseAmountText.setText(DataBase.FormatCurrency(mBaseAmount, mCurrencyID, true));
        mPayAmountText.setText(DataBase.FormatCurrency(mPayAmount, mCurrencyID, true));
        // The number is coloured through an HTML font tag, and the percent sign follows it outside
        // the tag.
        mPercentText.setText(Html.fromHtml("<font color='#FF5722'>" + DataBase.FormatDouble(mPercent) + "</font>%"));
        mPeriodText.setText(Html.fromHtml("<font color='#FF5722'>" + mPeriod + "</font> " + getResources().getString(R.string.loc_33012)));
        // The per-period payment is the pay amount divided by the period. For example, 1200 over
        // 12 gives 100. It is set even while the view is hidden.
        mMonthlyPaymentText.setText(DataBase.FormatCurrency(mPayAmount / mPeriod, mCurrencyID, false) + " / " + getResources().getString(R.string.loc_21013));
    }

    private void SaveAndClose()
    {
        // Pass data back to caller
        Intent intent = new Intent();
        intent.putExtra("com.sydeza.finance.BaseAmount", mBaseAmount);
        intent.putExtra("com.sydeza.finance.PayAmount", mPayAmount);
        intent.putExtra("com.sydeza.finance.Percent", mPercent);
        intent.putExtra("com.sydeza.finance.Period", mPeriod);
        intent.putExtra("com.sydeza.finance.Once", mOnce);
        intent.putExtra("com.sydeza.finance.Annuity", mAnnuity);
        // The extra keys are the ones read in onCreate, so the caller can relaunch the screen with
        // the returned values.
        setResult(RESULT_OK, intent);
        finish();
    }
}
