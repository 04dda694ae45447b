/*
 * Edits the account-and-amount part of one transaction as an expense, income or transfer, and
 * keeps a withdraw side and a target side side by side so that switching type keeps the user's
 * input. setData loads a Transaction into fields held net of tax, setTransactionType picks the
 * form, and getData writes the fields back with tax added in. Taps open account, calculator or
 * amount-editor activities; their results arrive in onActivityResult, pass through
 * onCalculationResult and end in displayData, which redraws from the fields. For transfers between
 * currencies, mFieldsOrder records which of withdraw amount, target amount and rate was edited
 * least recently, and that one is recomputed from the other two. The host activity must implement
 * FragmentAmountListener, and displayData needs the views bound in onCreateView.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;

public class FragmentAmount extends Fragment implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they reuse some of
     * the same numbers as the field IDs below, but the two sets are compared in different places.
     */
    private static final int SELECT_WITHDRAW_ACCOUNT = 0;
    private static final int SELECT_TARGET_ACCOUNT = 1;
    private static final int CALCULATOR_DIALOG = 3;
    private static final int WITHDRAW_AMOUNT_DIALOG = 4;
    private static final int TARGET_AMOUNT_DIALOG = 5;
    /**
     * Field IDs for the three transfer inputs, sent to the calculator as fieldID and kept in
     * mFieldsOrder.
     */
    private static final int WITHDRAW_AMOUNT = 0;
    /**
     * Transaction types stored in mTransactionType and read by getData, displayData and the click
     * handlers.
     */
    public static final int TT_INCOME = 1;
    public static final int TT_TRANSFER = 2;
    public static final int TT_EXPENSE = 0;
    private static final int TARGET_AMOUNT = 2;
    private static final int EXRATE_AMOUNT = 1;
    private ImageView mAccountIcon;
    private ImageView mTargetAccountIcon;
    public View mAccountIconBackground;
    public View mTargetAccountIconBackground;
    public TextView mAccountIconText;
    public TextView mTargetAccountIconText;
    private EditText mAccountText;
    private EditText mAmountText;
    private EditText mExRateText;
    private EditText mTargetAccountText;
    private EditText mTargetAmountText;

    private long mWithdrawAccountID;
    private long mTargetAccountID;
    /**
     * Withdraw and target amounts are held net of their tax; the screen and the Transaction carry
     * amount plus tax.
     */
    private double mWithdrawAmount;
    private double mTargetAmount;
    private double mQuantity;
    /**
     * Optional amount in another currency (mCurrencyID), or in the loan's currency when mLoanID is
     * set; account picks and calculator results reset both to zero.
     */
    private double mCurrencyAmount;
    private long mCurrencyID;
    private long mLoanID;
    private double mWithdrawTax;
    private double mTargetTax;
    private int mTransactionType;
    /**
     * Field IDs ordered from least to most recently edited; index 0 is the field a cross-currency
     * transfer recomputes.
     */
    private ArrayList<Integer> mFieldsOrder;
    private FragmentAmountListener mListener;
    /**
     * Account fixed on one side of the transaction when nonzero; it locks the account pickers
     * outside transfers and fills the side the user did not pick.
     */
    private long mSplitAccountID;
    private LinearLayout mWithdrawGroup;
    private LinearLayout mTargetGroup;
    private LinearLayout mExRateGroup;
    private ImageButton buttonTargetAmount;
    private ImageButton buttonWithdrawAmount;

    /**
     * Notified of changes; in this class it is called only after an account is picked.
     */
    public interface FragmentAmountListener {
        void onDataChanged();
    }

    static FragmentAmount newInstance() {
        return new FragmentAmount();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (savedInstanceState == null) {
            mFieldsOrder = new ArrayList<>();
            mFieldsOrder.add(WITHDRAW_AMOUNT);
            mFieldsOrder.add(TARGET_AMOUNT);
            mFieldsOrder.add(EXRATE_AMOUNT);
        } else {
            mWithdrawAccountID = savedInstanceState.getLong("mWithdrawAccountID");
            mTargetAccountID = savedInstanceState.getLong("mTargetAccountID");
            mCurrencyID = savedInstanceState.getLong("mCurrencyID");
            mLoanID = savedInstanceState.getLong("mLoanID");
            mSplitAccountID = savedInstanceState.getLong("mSplitAccountID");
            mWithdrawAmount = savedInstanceState.getDouble("mWithdrawAmount");
            mTargetAmount = savedInstanceState.getDouble("mTargetAmount");
            mQuantity = savedInstanceState.getDouble("mQuantity");
            mCurrencyAmount = savedInstanceState.getDouble("mCurrencyAmount");
            mWithdrawTax = savedInstanceState.getDouble("mWithdrawTax");
            mTargetTax = savedInstanceState.getDouble("mTargetTax");
            mTransactionType = savedInstanceState.getInt("mTransactionType");
            mFieldsOrder = savedInstanceState.getIntegerArrayList("mFieldsOrder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amount, container, false);
        mAccountIcon = view.findViewById(R.id.account_icon);
        mAccountIconText = view.findViewById(R.id.account_icon_text);
        mAccountIconBackground = view.findViewById(R.id.account_icon_background);
        mAccountText = view.findViewById(R.id.account);
        mAmountText = view.findViewById(R.id.amount);
        mExRateText = view.findViewById(R.id.ex_rate);
        mTargetAccountIcon = view.findViewById(R.id.target_account_icon);
        mTargetAccountIconText = view.findViewById(R.id.target_account_icon_text);
        mTargetAccountIconBackground = view.findViewById(R.id.target_account_icon_background);
        mTargetAccountText = view.findViewById(R.id.target_account);
        mTargetAmountText = view.findViewById(R.id.target_amount);
        buttonWithdrawAmount = view.findViewById(R.id.button_withdraw_amount);
        buttonTargetAmount = view.findViewById(R.id.button_target_amount);

        mWithdrawGroup = view.findViewById(R.id.withdraw_group);
        mExRateGroup = view.findViewById(R.id.ex_rate_group);
        mTargetGroup = view.findViewById(R.id.target_group);

        mAccountText.setOnClickListener(this);
        mAmountText.setOnClickListener(this);
        mExRateText.setOnClickListener(this);
        mTargetAccountText.setOnClickListener(this);
        mTargetAmountText.setOnClickListener(this);
        view.findViewById(R.id.button_swap).setOnClickListener(this);
        buttonWithdrawAmount.setOnClickListener(this);
        buttonTargetAmount.setOnClickListener(this);
        if (savedInstanceState!=null) {
            displayData();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mWithdrawAccountID", mWithdrawAccountID);
        outState.putLong("mTargetAccountID", mTargetAccountID);
        outState.putLong("mCurrencyID", mCurrencyID);
        outState.putLong("mLoanID", mLoanID);
        outState.putLong("mSplitAccountID", mSplitAccountID);
        outState.putDouble("mWithdrawAmount", mWithdrawAmount);
        outState.putDouble("mTargetAmount", mTargetAmount);
        outState.putDouble("mQuantity", mQuantity);
        outState.putDouble("mCurrencyAmount", mCurrencyAmount);
        outState.putDouble("mWithdrawTax", mWithdrawTax);
        outState.putDouble("mTargetTax", mTargetTax);
        outState.putInt("mTransactionType", mTransactionType);
        outState.putIntegerArrayList("mFieldsOrder", mFieldsOrder);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentAmountListener) {
            mListener = (FragmentAmountListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet FragmentAmount.FragmentAmountListener");
        }
    }

    /**
     * Only stores the ID; it takes effect at the next setTransactionType, displayData and account
     * pick.
     */
    public void setSplitAccountID(long accountID) {
        mSplitAccountID = accountID;
    }

    /**
     * Splits the stored totals into net amount and tax and mirrors a one-sided transaction onto
     * the other side. Example: an income with TargetAmount 110 and Tax 10 gives mTargetAmount 100
     * and mTargetTax 10, the same values on the withdraw side, and getData later writes 110 and 10
     * back. mTransactionType is left unchanged, so the type has to be set separately.
     */
    public void setData(Transaction transaction) {
        mWithdrawAccountID = transaction.WithdrawAccountID;
        mTargetAccountID = transaction.TargetAccountID;
        if (mWithdrawAccountID == 0) { //income
            mTargetAmount = transaction.TargetAmount - transaction.Tax;
            mTargetTax = transaction.Tax;
            mWithdrawAccountID = mTargetAccountID;
            mWithdrawAmount = mTargetAmount;
            mWithdrawTax = mTargetTax;
        } else if (mTargetAccountID == 0) { //expense
            mWithdrawAmount = transaction.WithdrawAmount - transaction.Tax;
            mWithdrawTax = transaction.Tax;
            mTargetAccountID = mWithdrawAccountID;
            mTargetAmount = mWithdrawAmount;
            mTargetTax = mWithdrawTax;
        } else {    //transfer
            // In a transfer all tax sits on the target side, so the withdraw amount is taken
            // whole.
            mWithdrawAmount = transaction.WithdrawAmount;
            mWithdrawTax = 0;
            mTargetAmount = transaction.TargetAmount - transaction.Tax;
            mTargetTax = transaction.Tax;
        }
        mQuantity = transaction.Quantity;
        mLoanID = transaction.LoanID;
        mCurrencyAmount = transaction.CurrencyAmount;
        mCurrencyID = transaction.CurrencyID;
    }

    /**
     * Clearing the foreign currency makes getData convert the amount into the loan's currency
     * unless a currency amount is entered later.
     */
    public void setLoan(long loanID) {
        this.mLoanID = loanID;
        mCurrencyID = 0;
        mCurrencyAmount = 0.0;
    }

    /**
     * Writes the side that matches the type and zeroes the other one; amounts go out with their
     * tax added back.
     */
    public void getData(Transaction transaction) {
        if (mTransactionType == TT_INCOME) {
            transaction.WithdrawAccountID = 0;
            transaction.WithdrawAmount = 0;
            transaction.TargetAccountID = mTargetAccountID;
            transaction.TargetAmount = mTargetAmount + mTargetTax;
            transaction.Tax = mTargetTax;

        } else if (mTransactionType == TT_EXPENSE) {
            transaction.WithdrawAccountID = mWithdrawAccountID;
            transaction.WithdrawAmount = mWithdrawAmount + mWithdrawTax;
            transaction.TargetAccountID = 0;
            transaction.TargetAmount = 0;
            transaction.Tax = mWithdrawTax;

        } else if (mTransactionType == TT_TRANSFER) {
            transaction.WithdrawAccountID = mWithdrawAccountID;
            transaction.TargetAccountID = mTargetAccountID;
            transaction.WithdrawAmount = mWithdrawAmount + mWithdrawTax;
            // Same-currency transfers write the withdraw amount on both sides, so mTargetAmount is
            // not used there.
            if (DataBase.GetAccountCurrency(mWithdrawAccountID) == DataBase.GetAccountCurrency(mTargetAccountID))
                transaction.TargetAmount = mWithdrawAmount + mTargetTax;
            else
                transaction.TargetAmount = mTargetAmount + mTargetTax;
            transaction.Tax = mTargetTax;
            // Transfers carry a quantity of one and no foreign currency or loan.
            transaction.Quantity = 1;
            transaction.CurrencyID = 0;
            transaction.CurrencyAmount = 0;
            transaction.LoanID = 0;
        }
        if (mTransactionType != TT_TRANSFER) {
            transaction.Quantity = mQuantity;
            if (mLoanID != 0) {
                transaction.CurrencyID = 0;
                // A loan currency amount below Utils.MinAmount counts as unset, and the amount is
                // converted from the account currency to the loan currency.
                if (mCurrencyAmount < Utils.MinAmount) {
                    Loan loan = DataBase.GetLoan(mLoanID);
                    if (mTransactionType == TT_INCOME) {
                        transaction.CurrencyAmount = mTargetAmount * DataBase.GetExRate(
                                DataBase.GetAccountCurrency(transaction.TargetAccountID),
                                loan.CurrencyID);
                    } else {
                        transaction.CurrencyAmount = mWithdrawAmount * DataBase.GetExRate(
                                DataBase.GetAccountCurrency(transaction.WithdrawAccountID),
                                loan.CurrencyID);
                    }
                } else
                    transaction.CurrencyAmount = mCurrencyAmount;
            } else {
                // Without a loan, a currency amount is written only alongside a nonzero currency
                // ID.
                transaction.CurrencyID = mCurrencyID;
                transaction.CurrencyAmount = mCurrencyID == 0 ? 0.0 : mCurrencyAmount;
            }
        }
    }

    public void setTransactionType(int type) {
        // Carries the account, amount and tax across when switching between expense and income, so
        // the user's input is kept.
        if (mTransactionType == TT_EXPENSE && type == TT_INCOME) { // expense changed to income
            mTargetAmount = mWithdrawAmount;
            mTargetTax = mWithdrawTax;
            mTargetAccountID = mWithdrawAccountID;
        }
        if (mTransactionType == TT_INCOME && type == TT_EXPENSE) { // income changed to expense
            mWithdrawAmount = mTargetAmount;
            mWithdrawTax = mTargetTax;
            mWithdrawAccountID = mTargetAccountID;
        }
        mTransactionType = type;
        // A split account always takes the side the type uses: target for income, withdraw for
        // expense.
        if (mSplitAccountID != 0) {
            if (mTransactionType == TT_INCOME)
                mTargetAccountID = mSplitAccountID;
            if (mTransactionType == TT_EXPENSE)
                mWithdrawAccountID = mSplitAccountID;
        }
        // Same-currency transfers keep both amounts equal, matching what getData writes. The
        // screen is not redrawn here.
        if (mTransactionType == TT_TRANSFER)
            if (DataBase.GetAccountCurrency(mWithdrawAccountID) == DataBase.GetAccountCurrency(mTargetAccountID))
                mTargetAmount = mWithdrawAmount;
    }

    public int getTransactionType() {
        return mTransactionType;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.account:
                // With a split account, the picker opens only for transfers; otherwise the split
                // account stays fixed.
                if (mSplitAccountID == 0 || mTransactionType == TT_TRANSFER) {
                    intent = new Intent(getActivity(), ActivityChooseAccount.class);
                    startActivityForResult(intent, SELECT_WITHDRAW_ACCOUNT);
                }
                break;
            case R.id.target_account:
                if (mSplitAccountID == 0 || mTransactionType == TT_TRANSFER) {
                    intent = new Intent(getActivity(), ActivityChooseAccount.class);
                    startActivityForResult(intent, SELECT_TARGET_ACCOUNT);
                }
                break;
            // Swaps accounts, amounts and taxes together so each side keeps its own net-and-tax
            // pair; the listener is not notified.
            case R.id.button_swap:
                long swapAccountID = mTargetAccountID;
                mTargetAccountID = mWithdrawAccountID;
                mWithdrawAccountID = swapAccountID;
                double swapAmount = mTargetAmount;
                mTargetAmount = mWithdrawAmount;
                mWithdrawAmount = swapAmount;
                double swapTax = mTargetTax;
                mTargetTax = mWithdrawTax;
                mWithdrawTax = swapTax;
                displayData();
                break;
            case R.id.amount:
                // The calculator gets the total with tax; the result handler clears the tax, so
                // the entered figure becomes the whole amount.
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", WITHDRAW_AMOUNT);
                intent.putExtra("com.sydeza.finance.Amount", mWithdrawAmount + mWithdrawTax);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.button_withdraw_amount:
                // The amount editor gets net amount and tax separately, plus the currency and loan
                // data it may change.
                intent = new Intent(getActivity(), ActivityEditAmount.class);
                intent.putExtra("com.sydeza.finance.Quantity", mQuantity);
                intent.putExtra("com.sydeza.finance.Amount", mWithdrawAmount);
                intent.putExtra("com.sydeza.finance.Tax", mWithdrawTax);
                intent.putExtra("com.sydeza.finance.AccountCurrency", DataBase.GetAccountCurrency(mWithdrawAccountID));
                intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
                intent.putExtra("com.sydeza.finance.CurrencyAmount", mCurrencyAmount);
                intent.putExtra("com.sydeza.finance.loanID", mLoanID);
                startActivityForResult(intent, WITHDRAW_AMOUNT_DIALOG);
                break;
            case R.id.ex_rate:
                // Offers the rate implied by the current amounts, e.g. 90 received for 100 sent
                // gives 0.9, and the stored rate when either amount is zero.
                double exRate = DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID);
                if ((Math.abs(mWithdrawAmount) > 0.0) && (Math.abs(mTargetAmount) > 0.0))
                    exRate = Math.abs(mTargetAmount / mWithdrawAmount);
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", EXRATE_AMOUNT);
                intent.putExtra("com.sydeza.finance.Amount", exRate);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.target_amount:
                intent = new Intent(getActivity(), ActivityCalculator.class);
                intent.putExtra("com.sydeza.finance.fieldID", TARGET_AMOUNT);
                intent.putExtra("com.sydeza.finance.Amount", mTargetAmount + mTargetTax);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.button_target_amount:
                intent = new Intent(getActivity(), ActivityEditAmount.class);
                intent.putExtra("com.sydeza.finance.Quantity", mQuantity);
                intent.putExtra("com.sydeza.finance.Amount", mTargetAmount);
                intent.putExtra("com.sydeza.finance.Tax", mTargetTax);
                intent.putExtra("com.sydeza.finance.AccountCurrency", DataBase.GetAccountCurrency(mTargetAccountID));
                intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
                intent.putExtra("com.sydeza.finance.CurrencyAmount", mCurrencyAmount);
                intent.putExtra("com.sydeza.finance.loanID", mLoanID);
                startActivityForResult(intent, TARGET_AMOUNT_DIALOG);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave every field unchanged.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if ((requestCode == SELECT_WITHDRAW_ACCOUNT) || (requestCode == SELECT_TARGET_ACCOUNT)) {
                mCurrencyID = 0;
                mCurrencyAmount = 0.0;

                if (requestCode == SELECT_WITHDRAW_ACCOUNT) {
                    long accountID = data.getLongExtra("com.sydeza.finance.accountID", mWithdrawAccountID);
                    mWithdrawAccountID = accountID;
                    // With a split account, picking some other account on one side puts the split
                    // account on the other side.
                    if (mSplitAccountID != 0 && accountID != mSplitAccountID)
                        mTargetAccountID = mSplitAccountID;
                }
                if (requestCode == SELECT_TARGET_ACCOUNT) {
                    long accountID = data.getLongExtra("com.sydeza.finance.accountID", mTargetAccountID);
                    mTargetAccountID = accountID;
                    if (mSplitAccountID != 0 && accountID != mSplitAccountID)
                        mWithdrawAccountID = mSplitAccountID;
                }

                // Recomputes the amount edited least recently, skipping the rate, from the other
                // amount at the stored rate. Example: with the default order withdraw, target,
                // rate, the withdraw amount becomes the target amount times the target-to-withdraw
                // rate.
                if (mTransactionType == TT_TRANSFER) {
                    int oldestFieldID = mFieldsOrder.get(0);
                    if (oldestFieldID == EXRATE_AMOUNT)
                        oldestFieldID = mFieldsOrder.get(1);
                    if (oldestFieldID == TARGET_AMOUNT) {
                        mTargetAmount = mWithdrawAmount * DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID);
                    } else
                        mWithdrawAmount = mTargetAmount * DataBase.GetExRateA(mTargetAccountID, mWithdrawAccountID);
                }
                displayData();
                mListener.onDataChanged();
            }
            if (requestCode == CALCULATOR_DIALOG) {
                // Calculator results replace the whole amount: taxes and foreign currency are
                // cleared first, so onCalculationResult subtracts zero tax.
                mCurrencyID = 0;
                mCurrencyAmount = 0.0;
                mTargetTax = 0.0;
                mWithdrawTax = 0.0;
                double amount = data.getDoubleExtra("com.sydeza.finance.Amount", 0.0);
                int fieldID = data.getIntExtra("com.sydeza.finance.fieldID", WITHDRAW_AMOUNT);
                onCalculationResult(amount, fieldID);
            }
            if ((requestCode == WITHDRAW_AMOUNT_DIALOG) || (requestCode == TARGET_AMOUNT_DIALOG)) {
                // Transfers ignore the quantity and currency sent back by the editor.
                if (mTransactionType == TT_TRANSFER) {
                    mQuantity = 1;
                    mCurrencyAmount = 0.0;
                    mCurrencyID = 0;
                } else {
                    mQuantity = data.getDoubleExtra("com.sydeza.finance.Quantity", 1.0);
                    mCurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", 0);
                    mCurrencyAmount = data.getDoubleExtra("com.sydeza.finance.CurrencyAmount", 0.0);
                }
                if (requestCode == WITHDRAW_AMOUNT_DIALOG) {
                    // Tax is stored before the call because onCalculationResult subtracts it
                    // again; amount 100 with tax 5 goes in as 105 and comes out as 100.
                    mWithdrawTax = data.getDoubleExtra("com.sydeza.finance.Tax", 0.0);
                    double amount = data.getDoubleExtra("com.sydeza.finance.Amount", 0.0);
                    onCalculationResult(amount + mWithdrawTax, WITHDRAW_AMOUNT);
                } else {
                    mTargetTax = data.getDoubleExtra("com.sydeza.finance.Tax", 0.0);
                    double amount = data.getDoubleExtra("com.sydeza.finance.Amount", 0.0);
                    onCalculationResult(amount + mTargetTax, TARGET_AMOUNT);
                }
            }
        }
    }

    public void onCalculationResult(double result, int fieldID) {
        // Moves fieldID to the end as the newest edit; the cast makes remove drop the value rather
        // than the element at that index.
        mFieldsOrder.remove((Integer) fieldID);
        mFieldsOrder.add(fieldID);

        // Transfer amounts are kept positive with Math.abs; other types keep the sign of result.
        if (mTransactionType == TT_TRANSFER) {
            // Same currency: both sides take the same net amount, less the tax of the edited side.
            if (DataBase.GetAccountCurrency(mWithdrawAccountID) == DataBase.GetAccountCurrency(mTargetAccountID)) {
                if (fieldID == WITHDRAW_AMOUNT)
                    mWithdrawAmount = mTargetAmount = Math.abs(result) - mWithdrawTax;
                if (fieldID == TARGET_AMOUNT)
                    mTargetAmount = mWithdrawAmount = Math.abs(result) - mTargetTax;
            } else {
                // The rate comes from the current amounts when both exist, otherwise from the
                // stored exchange rate between the two accounts.
                double exRate = 0.0;
                if (Math.abs(mTargetAmount) > 0 && Math.abs(mWithdrawAmount) > 0)
                    exRate = Math.abs(mTargetAmount/mWithdrawAmount);
                else
                    exRate = DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID);

                // Applies the edit, then recomputes whichever field is oldest in mFieldsOrder.
                switch (fieldID) {
                    case WITHDRAW_AMOUNT:
                        mWithdrawAmount = Math.abs(result) - mWithdrawTax;
                        break;
                    case EXRATE_AMOUNT:
                        exRate = Math.abs(result);
                        break;
                    case TARGET_AMOUNT:
                        mTargetAmount = Math.abs(result) - mTargetTax;
                        break;
                }

                // If the target amount is oldest, it becomes withdraw amount times rate.
                if (mFieldsOrder.get(0) == TARGET_AMOUNT)
                    mTargetAmount = Math.abs(exRate * mWithdrawAmount);
                // Example: withdraw 100, target 90, order withdraw, target, rate; editing the rate
                // to 0.8 leaves withdraw oldest, so the withdraw amount becomes 90 / 0.8 = 112.5.
                // A zero rate copies the target amount instead.
                if (mFieldsOrder.get(0) == WITHDRAW_AMOUNT) {
                    if (exRate > 0.0)
                        mWithdrawAmount = Math.abs(mTargetAmount / exRate);
                    else
                        mWithdrawAmount = mTargetAmount;
                }
                // When the rate is the oldest field, it is re-derived from the amounts when both
                // are positive, and the edited amount drives the other one.
                if (mFieldsOrder.get(0) == EXRATE_AMOUNT) {
                    if (mTargetAmount > 0.0 && mWithdrawAmount > 0.0)
                        exRate = mTargetAmount / mWithdrawAmount;
                    if (fieldID == WITHDRAW_AMOUNT)
                        mTargetAmount = exRate * mWithdrawAmount;
                    if (fieldID == TARGET_AMOUNT)
                        if (exRate > 0.0)
                            mWithdrawAmount = mTargetAmount / exRate;
                }

            }
        } else {
            // Outside transfers only the edited side changes, set to the signed result less that
            // side's tax.
            if (fieldID == WITHDRAW_AMOUNT)
                mWithdrawAmount = result - mWithdrawTax;
            if (fieldID == TARGET_AMOUNT)
                mTargetAmount = result - mTargetTax;
        }
        displayData();
    }

    /**
     * Redraws everything from the fields, so it must run after onCreateView has bound the views
     * and while the fragment has a context.
     */
    public void displayData() {
        mWithdrawGroup.setVisibility(mTransactionType == TT_INCOME ? View.GONE : View.VISIBLE);
        mTargetGroup.setVisibility(mTransactionType == TT_EXPENSE ? View.GONE : View.VISIBLE);
        // The rate row shows only for transfers between accounts whose currencies differ.
        mExRateGroup.setVisibility(
                mTransactionType == TT_TRANSFER &&
                        DataBase.GetAccountCurrency(mWithdrawAccountID) != DataBase.GetAccountCurrency(mTargetAccountID) ?
                        View.VISIBLE : View.GONE);

        buttonTargetAmount.setVisibility(mTransactionType == TT_TRANSFER?View.GONE:View.VISIBLE);
        buttonWithdrawAmount.setVisibility(mTransactionType == TT_TRANSFER?View.GONE:View.VISIBLE);

        // Both account rows are filled for every type, including the hidden one.
        Account account = DataBase.GetAccount(mWithdrawAccountID);
        Utils.setCategoryImage(getContext().getAssets(), mAccountIcon, mAccountIconText,
                mAccountIconBackground, account.ImageIndex, account.Name, account.ID());
        mAccountText.setText(account.Name);
        account = DataBase.GetAccount(mTargetAccountID);
        Utils.setCategoryImage(getContext().getAssets(), mTargetAccountIcon, mTargetAccountIconText,
                mTargetAccountIconBackground, account.ImageIndex, account.Name, account.ID());
        mTargetAccountText.setText(account.Name);

        // Transfers show absolute totals and the rate implied by the amounts, falling back to the
        // stored rate when either amount is zero.
        if (mTransactionType == TT_TRANSFER) {
            mAmountText.setText(DataBase.FormatCurrency(Math.abs(mWithdrawAmount + mWithdrawTax),
                    DataBase.GetAccountCurrency(mWithdrawAccountID), true));
            mTargetAmountText.setText(DataBase.FormatCurrency(Math.abs(mTargetAmount + mTargetTax),
                    DataBase.GetAccountCurrency(mTargetAccountID), true));

            if (Math.abs(mTargetAmount) > 0 && Math.abs(mWithdrawAmount) > 0) {
                mExRateText.setText(DataBase.FormatDouble(Math.abs(mTargetAmount/mWithdrawAmount)));
            } else {
                mExRateText.setText(DataBase.FormatDouble(DataBase.GetExRateA(mWithdrawAccountID, mTargetAccountID)));
            }

        } else {
            mAmountText.setText(DataBase.FormatCurrency(mWithdrawAmount + mWithdrawTax,
                    DataBase.GetAccountCurrency(mWithdrawAccountID), true));
            mTargetAmountText.setText(DataBase.FormatCurrency(mTargetAmount + mTargetTax,
                    DataBase.GetAccountCurrency(mTargetAccountID), true));
        }
        // With a split account, the account fields are editable only for transfers; without one
        // their enabled state is left as it is.
        if (mSplitAccountID != 0) {
            mAccountText.setEnabled(mTransactionType == TT_TRANSFER);
            mTargetAccountText.setEnabled(mTransactionType == TT_TRANSFER);
        }
    }

}
