/*
 * Shows a dialog for entering a loan's interest rate and works out the total to be paid on a base
 * amount. The initial values come from the arguments of newInstance, or from the saved state after
 * recreation. Each change to the rate, period, mode or annuity flag recomputes the total with
 * CalculateAmountToPay, always starting from the base amount. The amount and percent fields are
 * edited in ActivityCalculator and come back through onActivityResult. The period is picked in a
 * nested number-picker dialog. OK hands the current values to the host activity, which must
 * implement DialogInterestRateListener.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

public class DialogInterestRate extends DialogFragment implements View.OnClickListener {
    public interface DialogInterestRateListener {
        /**
         * Receives the total to pay, the annual percent, whether the rate is a one-off charge, the
         * period count and whether repayment is an annuity.
         */
        void onInterestRateResult(double amount, double percent, boolean once, int period, boolean annuity);
    }

    private DialogInterestRateListener Listener;
    private EditText mAmountText;
    private EditText mPercentText;
    private EditText mPeriodText;
    private Spinner mPercentSpinner;
    private CheckBox mAnnuityCheckbox;
    private LinearLayout mCreditPeriodGroup;
    private LinearLayout mAnnuityGroup;

    /**
     * Principal that every recalculation starts from; it is read only from the arguments and is
     * not changed by this dialog.
     */
    private double mBaseAmount;
    /**
     * Total to pay, as shown and as returned; it is either recomputed from mBaseAmount or typed
     * directly by the user.
     */
    private double mAmount;
    private double mPercent;
    private int mPeriod;
    private long mCurrencyID;
    private boolean mOnce;
    private boolean mAnnuity;

    /**
     * Returns the principal plus interest, where _percent is an annual percent and _period is a
     * count of monthly payments.
     */
    public static double CalculateAmountToPay(double _amount, double _percent, boolean _once, int _period, boolean _annuity) {
        // Converts the annual percent to a monthly fraction; for example 12 becomes 12 / 12 * 0.01
        // = 0.01.
        double percent = _percent / 12.0 * 0.01;
        double totalAmount = _amount;
        // A monthly rate of 4E-6 or less, including zero, returns the amount unchanged, which also
        // keeps the annuity formula from dividing by zero.
        if (percent > 4E-6) {
            if (_once) {
                // A one-off charge adds one year of simple interest: 1000 at 12 percent gives 1000
                // + 1000 * 0.01 * 12 = 1120.
                totalAmount += totalAmount * percent * 12.0;
            } else {
                // In periodic mode a period of zero or less leaves the total equal to the
                // principal.
                if (_period > 0) {
                    if (_annuity) {
                        // Standard annuity payment factor r(1+r)^n / ((1+r)^n - 1); for 1200 at 12
                        // percent over 12 months it is about 0.08885, so the total is about
                        // 0.08885 * 1200 * 12 = 1279.4.
                        double annuity = (percent * Math.pow(1.0 + percent, _period)) / (Math.pow(1.0 + percent, _period) - 1.0);
                        totalAmount = annuity * totalAmount * _period;
                    } else {
                        // Equal principal parts, with interest charged on the balance still owed
                        // each month; 1200 over 12 months at 1 percent gives 1200 plus interest on
                        // 1200, 1100, and so on down to 100, for a total of 1200 + 78 = 1278.
                        double remainder = totalAmount;
                        double principalPart = remainder / _period;
                        totalAmount = 0;
                        for (int i = 0; i < _period; ++i) {
                            totalAmount = totalAmount + principalPart + remainder * percent;
                            remainder -= principalPart;
                        }
                    }
                }
            }
        }
        return totalAmount;
    }

    /**
     * Base amount and currency are fixed for the dialog's life, while the other values are only
     * starting values that the user can change.
     */
    static DialogInterestRate newInstance(double _baseAmount, long _currencyId, double _amount, double _percent, boolean _once, int _period, boolean _annuity) {
        DialogInterestRate dlg = new DialogInterestRate();

        Bundle args = new Bundle();
        args.putDouble("BaseAmount", _baseAmount);
        args.putLong("CurrencyID", _currencyId);
        args.putDouble("Amount", _amount);
        args.putDouble("Percent", _percent);
        args.putBoolean("Once", _once);
        args.putInt("Period", _period);
        args.putBoolean("Annuity", _annuity);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two values are always taken from the arguments, because onSaveInstanceState does
        // not store them.
        mBaseAmount = getArguments().getDouble("BaseAmount");
        mCurrencyID = getArguments().getLong("CurrencyID");
        // On first creation the editable values come from the arguments; after recreation they
        // come from the state saved by onSaveInstanceState, so the user's edits survive.
        if (savedInstanceState == null) {
            mAmount = getArguments().getDouble("Amount");
            mPercent = getArguments().getDouble("Percent");
            mPeriod = getArguments().getInt("Period");
            mOnce = getArguments().getBoolean("Once");
            mAnnuity = getArguments().getBoolean("Annuity");
        } else {
            mAmount = savedInstanceState.getDouble("Amount");
            mPercent = savedInstanceState.getDouble("Percent");
            mPeriod = savedInstanceState.getInt("Period");
            mOnce = savedInstanceState.getBoolean("Once");
            mAnnuity = savedInstanceState.getBoolean("Annuity");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to a host that does not implement the listener fails at once, rather than
        // later when OK is pressed.
        if (activity instanceof DialogInterestRateListener) {
            Listener = (DialogInterestRateListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet DialogInterestRate.DialogInterestRateListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("Amount", mAmount);
        outState.putDouble("Percent", mPercent);
        outState.putInt("Period", mPeriod);
        outState.putBoolean("Once", mOnce);
        outState.putBoolean("Annuity", mAnnuity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_interest_rate, null);
        mAmountText = v.findViewById(R.id.payAmountText);
        mPercentText = v.findViewById(R.id.percentText);
        mPeriodText = v.findViewById(R.id.periodText);
        String[] percentData = {
                getResources().getString(R.string.loc_33009),
                getResources().getString(R.string.loc_33010)
        };
        ArrayAdapter<String> percentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, percentData);
        percentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPercentSpinner = v.findViewById(R.id.percentSpinner);
        mPercentSpinner.setAdapter(percentAdapter);
        // Spinner position 0 means a one-off charge and position 1 means periodic repayment; both
        // the listener and the OK button rely on this mapping.
        mPercentSpinner.setSelection(mOnce ? 0 : 1);
        mPercentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A change of mode recomputes the total, as the other inputs do; the first callback
                // after layout reports the mode already set and keeps the given total.
                if (mOnce != (position == 0)) {
                    mOnce = position == 0;
                    mAmount = CalculateAmountToPay(mBaseAmount, mPercent, mOnce, mPeriod, mAnnuity);
                    mAmountText.setText(DataBase.FormatCurrency(mAmount, mCurrencyID, true));
                }
                // The period and annuity groups apply only to periodic repayment, so they are
                // hidden in one-off mode.
                mCreditPeriodGroup.setVisibility(mOnce ? View.GONE : View.VISIBLE);
                mAnnuityGroup.setVisibility(mOnce ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mAnnuityCheckbox = v.findViewById(R.id.annuityCheckbox);
        mAnnuityCheckbox.setChecked(mAnnuity);

        // These groups are looked up after the spinner listener is set, but before displayData and
        // before any selection callback can use them.
        mCreditPeriodGroup = v.findViewById(R.id.creditPeriodGroup);
        mAnnuityGroup = v.findViewById(R.id.annuityGroup);

        mAmountText.setOnClickListener(this);
        mPercentText.setOnClickListener(this);
        mPeriodText.setOnClickListener(this);
        mAnnuityCheckbox.setOnClickListener(this);

        displayData();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The mode and annuity flag are read from the widgets, while the amount, percent
                // and period come from the fields kept in step by the handlers below.
                Listener.onInterestRateResult(mAmount, mPercent, mPercentSpinner.getSelectedItemPosition() == 0, mPeriod, mAnnuityCheckbox.isChecked());
            }
        });
        // Cancel has no handler, so the host receives nothing.
        builder.setNegativeButton(R.string.loc_2, null);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payAmountText: {
                // The calculator is started with the field id and the current value; the returned
                // intent carries the field id back.
                Intent intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.payAmountText);
                intent.putExtra("com.sydeza.finance.Amount", mAmount);
                // Both calculator launches use request code 0, so onActivityResult tells them
                // apart by the returned field id.
                startActivityForResult(intent, 0);
            }
            break;
            case R.id.percentText: {
                Intent intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", R.id.percentText);
                intent.putExtra("com.sydeza.finance.Amount", mPercent);
                startActivityForResult(intent, 0);
            }
            break;
            case R.id.periodText: {
                // create number picker dialog
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View npView = inflater.inflate(R.layout.dialog_number_picker, null);
                final NumberPicker np = npView.findViewById(R.id.numberPicker);
                // Periods are limited to 1 to 1000. A stored period outside that range, such as 0,
                // leaves the picker at its own value.
                np.setMaxValue(1000);
                np.setMinValue(1);
                if ((mPeriod > 0) && (mPeriod <= 1000)) {
                    np.setValue(mPeriod);
                }
                Utils.setNumberPickerTextColor(np, getResources().getColor(R.color.textColorPrimary));
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.loc_33011))
                        .setView(npView)
                        .setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mPeriod = np.getValue();
                                // The total is recomputed from the base amount, which replaces any
                                // total the user typed directly.
                                mAmount = CalculateAmountToPay(mBaseAmount, mPercent, mPercentSpinner.getSelectedItemPosition() == 0, mPeriod, mAnnuity);
                                displayData();
                            }
                        })
                        .create().show();
            }
            break;
            case R.id.annuityCheckbox:
                // The click listener runs after the checkbox has toggled, so isChecked already
                // gives the new state.
                mAnnuity = mAnnuityCheckbox.isChecked();
                mAmount = CalculateAmountToPay(mBaseAmount, mPercent, mPercentSpinner.getSelectedItemPosition() == 0, mPeriod, mAnnuity);
                displayData();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data.getIntExtra("com.sydeza.finance.fieldID", 0) == R.id.payAmountText) {
                // A typed total is stored as an absolute value and is not recomputed, so it stays
                // until the rate, period or mode changes.
                mAmount = Math.abs(data.getDoubleExtra("com.sydeza.finance.Amount", 0.0));
                mAmountText.setText(DataBase.FormatCurrency(mAmount, mCurrencyID, true));
            }
            if (data.getIntExtra("com.sydeza.finance.fieldID", 0) == R.id.percentText) {
                // Negative rates from the calculator are made positive before the total is
                // recomputed.
                mPercent = Math.abs(data.getDoubleExtra("com.sydeza.finance.Amount", 0.0));
                mAmount = CalculateAmountToPay(mBaseAmount, mPercent, mPercentSpinner.getSelectedItemPosition() == 0, mPeriod, mAnnuity);
                displayData();
            }
        }
    }

    private void displayData() {
        // Refreshes every field from the stored values; the percent and period numbers are wrapped
        // in a coloured font through Html.fromHtml.
        mCreditPeriodGroup.setVisibility(mOnce ? View.GONE : View.VISIBLE);
        mAnnuityGroup.setVisibility(mOnce ? View.GONE : View.VISIBLE);
        mAmountText.setText(DataBase.FormatCurrency(mAmount, mCurrencyID, true));
        mPercentText.setText(Html.fromHtml("<font color='#FF5722'>" + DataBase.FormatDouble(mPercent) + "</font>%"));
        mPeriodText.setText(Html.fromHtml("<font color='#FF5722'>" + String.valueOf(mPeriod) + "</font> " + getResources().getString(R.string.loc_33012)));
    }
}
