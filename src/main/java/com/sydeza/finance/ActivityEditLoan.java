/*
 * Edits one Loan kept in mLoan. On first creation the loan comes from DataBase by the loan ID
 * extra; otherwise it is restored from the saved instance state. A loan whose ID is 0 is new and
 * is seeded with the default account, that account's currency and bOnce. Taps on the read-only
 * fields open dialogs or picker activities, and onActivityResult writes each returned value into
 * mLoan. displayData then redraws every field from mLoan, showing amounts as absolute values while
 * sign() keeps the stored amounts signed by loan type. SaveAndClose copies the name and comment,
 * adds or edits the loan under an undo record, starts the auto-sync upload and finishes.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

/**
 * Adds a loan, or edits the one in the "loanID" extra. Amounts are entered positive; a credit
 * loan (a loan taken) stores them negative, as the loan screens read them.
 */
public class ActivityEditLoan extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    /**
     * Request codes for startActivityForResult; onActivityResult tells the results apart by them,
     * so each must be distinct.
     */
    static final int ACCOUNT_DIALOG = 1;
    static final int CALCULATOR_DIALOG = 2;
    static final int INTEREST_DIALOG = 3;
    static final int CATEGORY_DIALOG = 4;

    /**
     * The only editing state; every picker writes here, and it is serialized in
     * onSaveInstanceState so edits survive recreation.
     */
    private Loan mLoan;

    private Toolbar mToolbar;
    private EditText mNameText;
    private EditText mCommentText;
    private EditText mTypeText;
    private EditText mAccountText;
    private EditText mAmountText;
    private EditText mInterestText;
    private EditText mBeginDateText;
    private EditText mEndDateText;
    private EditText mCategoryText;
    private EditText mFamilyText;
    private EditText mPayeeText;
    private EditText mProjectText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_loan);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loan);
        mToolbar.inflateMenu(R.menu.activity_edit_loan);
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mNameText = findViewById(R.id.name);
        mCommentText = findViewById(R.id.comment);
        mTypeText = findViewById(R.id.type);
        mAccountText = findViewById(R.id.account);
        mAmountText = findViewById(R.id.amount);
        mInterestText = findViewById(R.id.interest);
        mBeginDateText = findViewById(R.id.begin_date);
        mEndDateText = findViewById(R.id.end_date);
        mCategoryText = findViewById(R.id.category);
        mFamilyText = findViewById(R.id.family);
        mPayeeText = findViewById(R.id.payee);
        mProjectText = findViewById(R.id.project);

        // Name and comment are filled only on first creation: on recreation the EditTexts, which
        // have IDs, restore their own typed text through the framework's view state.
        if (savedInstanceState == null) {
            mLoan = DataBase.GetLoan(getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
            if (mLoan.ID() == 0) {
                mLoan.AccountID = DataBase.GetDefaultAccountID();
                // The currency follows the default account; with no default account (ID 0) the
                // default currency is used instead.
                mLoan.CurrencyID = mLoan.AccountID != 0 ? DataBase.GetAccountCurrency(mLoan.AccountID) : DataBase.GetDefaultCurrencyID();
                mLoan.bOnce = true;
            }
            mNameText.setText(mLoan.Name);
            mCommentText.setText(mLoan.Comment);
        }
        else {
            mLoan = (Loan) savedInstanceState.getSerializable("mLoan");
        }

        // These fields are not typed into; each tap is routed to onClick, which opens the matching
        // picker.
        for (View view : new View[]{mTypeText, mAccountText, mAmountText, mInterestText, mBeginDateText, mEndDateText, mCategoryText, mFamilyText, mPayeeText, mProjectText})
            view.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAndClose();
            }
        });
        // The project row is shown only in the pro version; mLoan.ProjectID is still kept and
        // saved.
        findViewById(R.id.project_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);
        // For a read-only database or loan, both save controls are hidden. SaveAndClose checks
        // again, so any other path into it also ends in RESULT_CANCELED.
        if (DataBase.IsReadOnly() || DataBase.isLoanReadOnly(mLoan)) {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(false);
            findViewById(R.id.fab).setVisibility(View.GONE);
            mToolbar.setSubtitle(R.string.loc_28);
        }
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mLoan", mLoan);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_save) {
            SaveAndClose();
            return true;
        }
        return false;
    }

    /**
     * The sign amounts are stored with: negative for a loan taken.
     */
    private double sign()
    {
        // Example: a loan taken with 1000 entered is stored as Amount -1000; a loan given stores
        // +1000.
        return mLoan.IsCredit ? -1.0 : 1.0;
    }

    /**
     * Recomputes the repayment from the absolute amount and the interest terms, then applies the
     * loan's sign; a repayment fixed by hand in the interest dialog is left alone.
     */
    private void setRepayAmount()
    {
        if (!mLoan.bFixedRepayAmount)
            mLoan.RepayAmount = sign() * Utils.CalculateAmountToPay(Math.abs(mLoan.Amount), mLoan.Percent, mLoan.bOnce, mLoan.Period, mLoan.bAnnuity);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId()) {
            case R.id.type: {
                PopupMenu popup = new PopupMenu(this, v);
                popup.getMenu().add(0, 0, 0, R.string.loans_given);
                popup.getMenu().add(0, 1, 1, R.string.loans_taken);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Signs flip only when the type really changes, so picking the current
                        // type again leaves them as they are. Example: a loan given of 500
                        // switched to taken becomes -500 in Amount, InitialAmount and RepayAmount.
                        if (mLoan.IsCredit != (item.getItemId() == 1)) {
                            mLoan.IsCredit = item.getItemId() == 1;
                            mLoan.Amount = -mLoan.Amount;
                            mLoan.InitialAmount = -mLoan.InitialAmount;
                            mLoan.RepayAmount = -mLoan.RepayAmount;
                        }
                        displayData();
                        return true;
                    }
                });
                popup.show();
            } break;
            case R.id.account:
                startActivityForResult(new Intent(this, ActivityChooseAccount.class), ACCOUNT_DIALOG);
                break;
            case R.id.amount:
                intent = new Intent(this, ActivityCalculator.class);
                // The calculator and the interest dialog always get positive values; the returned
                // values are signed again in onActivityResult.
                intent.putExtra("com.sydeza.finance.Amount", Math.abs(mLoan.Amount));
                intent.putExtra("com.sydeza.finance.currencyID", mLoan.CurrencyID);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            case R.id.interest:
                intent = new Intent(this, ActivityEditInterestRate.class);
                intent.putExtra("com.sydeza.finance.currencyID", mLoan.CurrencyID);
                intent.putExtra("com.sydeza.finance.BaseAmount", Math.abs(mLoan.Amount));
                intent.putExtra("com.sydeza.finance.Percent", mLoan.Percent);
                intent.putExtra("com.sydeza.finance.Period", mLoan.Period);
                intent.putExtra("com.sydeza.finance.Once", mLoan.bOnce);
                intent.putExtra("com.sydeza.finance.Annuity", mLoan.bAnnuity);
                intent.putExtra("com.sydeza.finance.PayAmount", Math.abs(mLoan.RepayAmount));
                startActivityForResult(intent, INTEREST_DIALOG);
                break;
            case R.id.begin_date:
            case R.id.end_date: {
                // One handler serves both date fields; begin decides which loan date the picker
                // starts from and which one it overwrites.
                final boolean begin = v.getId() == R.id.begin_date;
                DialogDatePicker datePicker = DialogDatePicker.newInstance(begin ? mLoan.InitialDate : mLoan.ExpireDate);
                datePicker.setOnDateSetListener(date -> {
                    if (begin)
                        mLoan.InitialDate = date;
                    else
                        mLoan.ExpireDate = date;
                    displayData();
                });
                datePicker.show(getSupportFragmentManager(), "datePicker");
            } break;
            case R.id.category:
                pickCategory(DataBase.CATEGORY_ROOT);
                break;
            case R.id.family:
                pickCategory(DataBase.FAMILY_ROOT);
                break;
            case R.id.payee:
                pickCategory(DataBase.PAYEE_ROOT);
                break;
            case R.id.project:
                pickCategory(DataBase.PROJECT_ROOT);
                break;
        }
    }

    private void pickCategory(long rootID)
    {
        Intent intent = new Intent(this, ActivityCategoryPicker.class);
        intent.putExtra("com.sydeza.finance.rootCategoryID", rootID);
        startActivityForResult(intent, CATEGORY_DIALOG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker, or one with no result data, leaves mLoan untouched and skips the
        // redraw.
        if (resultCode != RESULT_OK || intent == null) return;

        switch (requestCode) {
            case ACCOUNT_DIALOG:
                // A returned account ID of 0 clears the account but keeps the current currency.
                mLoan.AccountID = intent.getLongExtra("com.sydeza.finance.accountID", 0);
                if (mLoan.AccountID != 0)
                    mLoan.CurrencyID = DataBase.GetAccountCurrency(mLoan.AccountID);
                break;
            case CALCULATOR_DIALOG:
                // Taking abs() first ignores any sign from the calculator. InitialAmount is reset
                // to the new amount, and the repayment is recomputed unless it is fixed.
                mLoan.Amount = sign() * Math.abs(intent.getDoubleExtra("com.sydeza.finance.Amount", 0));
                mLoan.InitialAmount = mLoan.Amount;
                setRepayAmount();
                break;
            case INTEREST_DIALOG: {
                mLoan.Amount = sign() * intent.getDoubleExtra("com.sydeza.finance.BaseAmount", 0);
                mLoan.InitialAmount = mLoan.Amount;
                mLoan.Percent = intent.getDoubleExtra("com.sydeza.finance.Percent", 0);
                mLoan.Period = intent.getIntExtra("com.sydeza.finance.Period", 0);
                mLoan.bOnce = intent.getBooleanExtra("com.sydeza.finance.Once", true);
                mLoan.bAnnuity = intent.getBooleanExtra("com.sydeza.finance.Annuity", false);
                // Example: if the terms give 105 and the dialog returns 105, the difference is
                // within Utils.MinAmount and the repayment stays computed; a returned 120 marks it
                // fixed.
                double payAmount = intent.getDoubleExtra("com.sydeza.finance.PayAmount", 0);
                // A pay amount set by hand stays fixed when the amount changes later.
                mLoan.bFixedRepayAmount = Math.abs(payAmount - Utils.CalculateAmountToPay(Math.abs(mLoan.Amount), mLoan.Percent, mLoan.bOnce, mLoan.Period, mLoan.bAnnuity)) > Utils.MinAmount;
                mLoan.RepayAmount = sign() * payAmount;
            } break;
            case CATEGORY_DIALOG: {
                long id = intent.getLongExtra("com.sydeza.finance.categoryID", 0);
                // A result without a root counts as the category root. Only the field for the
                // matching root is set, so an unknown root changes nothing.
                long root = intent.getLongExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
                if (root == DataBase.CATEGORY_ROOT) mLoan.CategoryID = id;
                if (root == DataBase.FAMILY_ROOT) mLoan.FamilyID = id;
                if (root == DataBase.PAYEE_ROOT) mLoan.PayeeID = id;
                if (root == DataBase.PROJECT_ROOT) mLoan.ProjectID = id;
            } break;
        }
        // Every accepted result is followed by a full redraw.
        displayData();
    }

    private void displayData()
    {
        mTypeText.setText(mLoan.IsCredit ? R.string.loans_taken : R.string.loans_given);
        mAccountText.setText(DataBase.GetAccountName(mLoan.AccountID));
        mAmountText.setText(DataBase.FormatCurrency(Math.abs(mLoan.Amount), mLoan.CurrencyID, true));
        // Shown as the percent followed by the absolute repayment in the loan's currency.
        mInterestText.setText(DataBase.FormatDouble(mLoan.Percent) + "%, " + DataBase.FormatCurrency(Math.abs(mLoan.RepayAmount), mLoan.CurrencyID, true));
        mBeginDateText.setText(DataBase.FormatDate(mLoan.InitialDate));
        mEndDateText.setText(DataBase.FormatDate(mLoan.ExpireDate));
        mCategoryText.setText(DataBase.GetCategoryName(mLoan.CategoryID));
        mFamilyText.setText(DataBase.GetCategoryName(mLoan.FamilyID));
        mPayeeText.setText(DataBase.GetCategoryName(mLoan.PayeeID));
        mProjectText.setText(DataBase.GetCategoryName(mLoan.ProjectID));
    }

    private void SaveAndClose()
    {
        // Nothing is written for a read-only database or loan; the caller receives
        // RESULT_CANCELED.
        if (DataBase.IsReadOnly() || DataBase.isLoanReadOnly(mLoan)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mLoan.Name = mNameText.getText().toString();
        mLoan.Comment = mCommentText.getText().toString();
        // ID 0 means the loan is not stored yet, so it is added; otherwise the stored loan is
        // replaced. InitUndo is called first with the kind of change.
        if (mLoan.ID() == 0) {
            DataBase.InitUndo(DataBase.UNDO_ADD);
            DataBase.AddLoan(mLoan);
        }
        else {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditLoan(mLoan);
        }
        // The upload starts only after the database write, and RESULT_OK is set just before
        // finishing.
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }
}
