/*
 * Edits a transaction or a template, whose state lives in DataHolder, a retained fragment that
 * loads the entry in the background and saves it the same way. On first creation the activity adds
 * DataHolder and the FragmentAmount editor together and shows a loading view. DataHolder.onCreate
 * starts LoadDataTask, and its onPostExecute calls setData, which applies the intent's extras to a
 * new or copied entry and hands the transaction to FragmentAmount. displayData redraws every field
 * from mDataHolder. Clicks, menu items and picker results are ignored while mTransaction is still
 * null. SaveAndClose gathers the typed text and FragmentAmount's values, starts SaveDataTask and
 * finishes without waiting.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adds, edits or copies a transaction, or a template (a transaction with a schedule). Accounts and
 * amounts are edited in the hosted FragmentAmount; the other fields are picked here.
 */
public class ActivityEditTransaction extends BaseActivity implements
        Toolbar.OnMenuItemClickListener,
        View.OnClickListener,
        FragmentAmount.FragmentAmountListener {

    /**
     * Request codes that onActivityResult uses to tell picker results apart.
     */
    static final int SELECT_CATEGORY_DIALOG = 0;
    static final int SELECT_LOAN_DIALOG = 1;
    static final int SCHEDULE_DIALOG = 2;

    private FrameLayout mLoadingView;
    private Toolbar mToolbar;
    private FloatingActionButton mSaveButton;
    private Spinner mTypeSpinner;
    private EditText mNameText;
    private EditText mCategoryText;
    private EditText mPayeeText;
    private EditText mFamilyText;
    private EditText mProjectText;
    private EditText mTagsText;
    private EditText mLoanText;
    private EditText mDateText;
    private EditText mTimeText;
    private Spinner mStatusSpinner;
    private View mScheduleGroup;
    private EditText mScheduleText;
    private EditText mCommentText;
    private FragmentAmount mFragmentAmount;

    /**
     * All entry state lives here; the activity's own fields only hold views.
     */
    private DataHolder mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_transaction);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.activity_edit_transaction);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());

        mTypeSpinner = findViewById(R.id.type);
        mNameText = findViewById(R.id.name);
        mCategoryText = findViewById(R.id.category);
        mPayeeText = findViewById(R.id.payee);
        mFamilyText = findViewById(R.id.family);
        mProjectText = findViewById(R.id.project);
        mTagsText = findViewById(R.id.tags);
        mLoanText = findViewById(R.id.loan);
        mDateText = findViewById(R.id.date);
        mTimeText = findViewById(R.id.time);
        mStatusSpinner = findViewById(R.id.status);
        mScheduleGroup = findViewById(R.id.schedule_wrapper);
        mScheduleText = findViewById(R.id.schedule);
        mCommentText = findViewById(R.id.comment);
        // Covers the form until setData fades it out.
        mLoadingView = findViewById(android.R.id.empty);
        mSaveButton = findViewById(R.id.fab);

        // Projects, tags and access restrictions are offered only in the pro version.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setVisible(Utils.isProVersion());
        findViewById(R.id.project_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tags_wrapper).setVisibility(Utils.isProVersion() ? View.VISIBLE : View.GONE);

        // Rows in the order of FragmentAmount's TT_EXPENSE, TT_INCOME and TT_TRANSFER, and of the
        // Cleared values 0, 1 and 2.
        mTypeSpinner.setAdapter(newSpinnerAdapter(R.string.loc_1039, R.string.loc_1038, R.string.loc_1090));
        mStatusSpinner.setAdapter(newSpinnerAdapter(R.string.loc_2066, R.string.loc_2050, R.string.loc_2067));

        // Both fragments are added in one transaction; DataHolder's onCreate starts the load. On
        // recreation both are looked up again and redrawn at once, and displayData does nothing
        // while the load is still running.
        if (savedInstanceState == null) {
            mDataHolder = new DataHolder();
            mFragmentAmount = FragmentAmount.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mDataHolder, "DataHolder");
            fragmentTransaction.add(R.id.amount_fragment, mFragmentAmount);
            fragmentTransaction.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            // Read back by the key that onSaveInstanceState wrote with putFragment.
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
            mFragmentAmount = (FragmentAmount) getSupportFragmentManager().findFragmentById(R.id.amount_fragment);
            displayData();
        }

        // These fields are not typed into; each tap opens a picker or dialog through onClick.
        for (View view : new View[]{mCategoryText, mPayeeText, mFamilyText, mProjectText, mTagsText, mLoanText, mDateText, mTimeText, mScheduleText})
            view.setOnClickListener(this);
        mSaveButton.setOnClickListener(v -> SaveAndClose());
        // The selections made by displayData itself change nothing.
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A type picked by the user is pushed into FragmentAmount, which redraws its
                // account and amount fields for that type.
                if (mDataHolder.mTransaction != null && position != mFragmentAmount.getTransactionType()) {
                    mFragmentAmount.setTransactionType(position);
                    mFragmentAmount.displayData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row position is stored as Cleared, since rows 0 to 2 follow the Cleared
                // values.
                if (mDataHolder.mTransaction != null)
                    mDataHolder.mTransaction.Cleared = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Row positions follow the order of the given resource IDs, so row i shows strings[i].
     */
    private ArrayAdapter<String> newSpinnerAdapter(int... strings) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int string : strings)
            adapter.add(getResources().getString(string));
        return adapter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment stores a reference to the fragment, which onCreate resolves with
        // getFragment.
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onDataChanged() {
        // FragmentAmount keeps the accounts until save; nothing shown here depends on them.
    }

    @Override
    public void onClick(View v) {
        // Taps before the entry has loaded do nothing.
        final Transaction transaction = mDataHolder.mTransaction;
        if (transaction == null)
            return;

        switch (v.getId()) {
            case R.id.category:
                pickCategory(DataBase.CATEGORY_ROOT);
                break;
            case R.id.payee:
                pickCategory(DataBase.PAYEE_ROOT);
                break;
            case R.id.family:
                pickCategory(DataBase.FAMILY_ROOT);
                break;
            case R.id.project:
                pickCategory(DataBase.PROJECT_ROOT);
                break;
            case R.id.tags:
                pickCategory(DataBase.TAG_ROOT);
                break;
            case R.id.loan:
                startActivityForResult(new Intent(this, ActivityChooseLoan.class), SELECT_LOAN_DIALOG);
                break;
            case R.id.date: {
                // The date and time pickers both start from transaction.Date and replace the whole
                // Date with what they return.
                DialogDatePicker dialog = DialogDatePicker.newInstance(transaction.Date);
                dialog.setOnDateSetListener(date -> {
                    transaction.Date = date;
                    displayData();
                });
                dialog.show(getSupportFragmentManager(), "datePicker");
                break;
            }
            case R.id.time: {
                DialogTimePicker dialog = DialogTimePicker.newInstance(transaction.Date);
                dialog.setOnTimeSetListener(date -> {
                    transaction.Date = date;
                    displayData();
                });
                dialog.show(getSupportFragmentManager(), "timePicker");
                break;
            }
            case R.id.schedule: {
                Intent intent = new Intent(this, ActivityEditSchedule.class);
                // The current schedule goes to ActivityEditSchedule; the edited one comes back as
                // SCHEDULE_DIALOG's result.
                intent.putExtra(Utils.SCHEDULE_MESSAGE, mDataHolder.mSchedule);
                startActivityForResult(intent, SCHEDULE_DIALOG);
                break;
            }
        }
    }

    private void pickCategory(long rootID) {
        Intent intent = new Intent(this, ActivityCategoryPicker.class);
        intent.putExtra(Utils.ROOT_CATEGORY_ID_MESSAGE, rootID);
        startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Menu items do nothing until the entry has loaded.
        final Transaction transaction = mDataHolder.mTransaction;
        if (transaction == null)
            return false;

        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            SaveAndClose();
            return true;
        } else if (itemId == R.id.action_access_restrictions) {
            // The dialog starts from the current restrictions. Its result is applied to the
            // transaction, and displayData refreshes the lock icon.
            DialogAccessRestrictions dialog = DialogAccessRestrictions.newInstance(transaction.ReadOnly(), transaction.Hidden(), transaction.OwnerID());
            dialog.setOnAccessRestrictionsSetListener((readOnly, hidden, ownerID) -> {
                transaction.setAccessRestrictions(readOnly, hidden, ownerID);
                displayData();
            });
            dialog.show(getSupportFragmentManager(), "dialogAccessRestrictions");
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the load, or are not RESULT_OK, are ignored.
        Transaction transaction = mDataHolder.mTransaction;
        if (transaction == null || resultCode != RESULT_OK)
            return;

        if (requestCode == SELECT_CATEGORY_DIALOG) {
            // The picker answers with the root it was opened with; 0 means none.
            long rootID = data.getLongExtra(Utils.ROOT_CATEGORY_ID_MESSAGE, 0);
            long categoryID = data.getLongExtra(Utils.CATEGORY_ID_MESSAGE, 0);
            if (rootID == DataBase.CATEGORY_ROOT)
                transaction.CategoryID = categoryID;
            if (rootID == DataBase.PAYEE_ROOT)
                transaction.PayeeID = categoryID;
            if (rootID == DataBase.FAMILY_ROOT)
                transaction.FamilyID = categoryID;
            if (rootID == DataBase.PROJECT_ROOT)
                transaction.ProjectID = categoryID;
            // A picked tag is added once; "none" clears the tags.
            if (rootID == DataBase.TAG_ROOT) {
                // Example: tags {4} plus a picked 7 gives {4, 7}; picking 4 again changes nothing,
                // and picking 0 empties the list.
                if (categoryID == 0)
                    transaction.Tags = new long[0];
                else if (Arrays.stream(transaction.Tags).noneMatch(tag -> tag == categoryID)) {
                    transaction.Tags = Arrays.copyOf(transaction.Tags, transaction.Tags.length + 1);
                    transaction.Tags[transaction.Tags.length - 1] = categoryID;
                }
            }
        }
        if (requestCode == SELECT_LOAN_DIALOG) {
            transaction.LoanID = data.getLongExtra(Utils.LOAN_ID_MESSAGE, 0);
            // FragmentAmount is told the new loan as well, so the loan reaches it at once.
            mFragmentAmount.setLoan(transaction.LoanID);
        }
        if (requestCode == SCHEDULE_DIALOG)
            mDataHolder.mSchedule = (Schedule) data.getSerializableExtra(Utils.SCHEDULE_MESSAGE);
        displayData();
    }

    /**
     * Runs once, when the entry has been loaded. A new entry takes what its caller hands in; a
     * copy is saved as a new entry, on the caller's date or now, with the caller's status or its
     * own (reconciled becoming cleared).
     */
    private void setData() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }
        });
        // The fade runs only while the loading view is still shown, so a later setData call does
        // not animate again.
        if (mLoadingView.getVisibility() == View.VISIBLE) mLoadingView.startAnimation(fadeOut);

        Transaction transaction = mDataHolder.mTransaction;
        // When the load produced no transaction, only the loading view is dismissed.
        if (transaction == null)
            return;

        Intent intent = getIntent();
        if (intent.getBooleanExtra(Utils.COPY_ENTRY_MESSAGE, false)) {
            transaction.setID(0);
            // The ID is reset so the copy is added rather than edited. Example: a reconciled
            // original becomes cleared unless STATUS_MESSAGE gives a status.
            transaction.Cleared = intent.getIntExtra(Utils.STATUS_MESSAGE, transaction.Cleared == Transaction.CS_RECONCILED ? Transaction.CS_CLEARED : transaction.Cleared);
        } else if (transaction.ID() == 0) {
            // A new entry takes its withdraw account from the extra, or the default account, and
            // starts with no target account.
            transaction.WithdrawAccountID = intent.getLongExtra(Utils.ACCOUNT_ID_MESSAGE, DataBase.GetDefaultAccountID());
            transaction.TargetAccountID = 0;
            transaction.CategoryID = intent.getLongExtra(Utils.CATEGORY_ID_MESSAGE, 0);
            transaction.FamilyID = intent.getLongExtra(Utils.FAMILY_ID_MESSAGE, 0);
            transaction.PayeeID = intent.getLongExtra(Utils.PAYEE_ID_MESSAGE, 0);
            transaction.ProjectID = intent.getLongExtra(Utils.PROJECT_ID_MESSAGE, 0);
            transaction.LoanID = intent.getLongExtra(Utils.LOAN_ID_MESSAGE, 0);
            transaction.SplitID = intent.getLongExtra(Utils.SPLIT_ID_MESSAGE, 0);
            transaction.Cleared = intent.getIntExtra(Utils.STATUS_MESSAGE, transaction.Cleared);
        }
        // This runs for both new and copied entries. A template keeps its own date, and the
        // restrictions default to visible, editable and owned by the active user.
        if (transaction.ID() == 0) {
            // Dates are wall-clock times stored as UTC: today plus the time of day now.
            Date date = (Date) intent.getSerializableExtra(Utils.DATE_MESSAGE);
            if (date == null)
                date = new Date(DataBase.CurrentDate().getTime() + DataBase.CurrentTime().getTime());
            if (mDataHolder.mSchedule == null)
                transaction.Date = date;
            transaction.setAccessRestrictions(intent.getBooleanExtra(Utils.READONLY_MESSAGE, false),
                    intent.getBooleanExtra(Utils.HIDDEN_MESSAGE, false),
                    intent.getLongExtra(Utils.OWNER_ID_MESSAGE, DataBase.GetActiveUserID()));
        } else
            mDataHolder.mParentReadOnly = isReadOnly();

        // In a split the split's account stays on the side the transaction type uses.
        if (intent.getLongExtra(Utils.SPLIT_ID_MESSAGE, 0) != 0)
            mFragmentAmount.setSplitAccountID(intent.getLongExtra(Utils.ACCOUNT_ID_MESSAGE, 0));
        // FragmentAmount gets the transaction before its type is set. Only a target account means
        // income, a transfer means transfer, and anything else is an expense.
        mFragmentAmount.setData(transaction);
        if (transaction.WithdrawAccountID == 0 && transaction.TargetAccountID != 0)
            mFragmentAmount.setTransactionType(FragmentAmount.TT_INCOME);
        else if (transaction.isTransfer())
            mFragmentAmount.setTransactionType(FragmentAmount.TT_TRANSFER);
        else
            mFragmentAmount.setTransactionType(FragmentAmount.TT_EXPENSE);
        // FragmentAmount redraws only after its type has been set.
        mFragmentAmount.displayData();

        // Name and comment are set only here, so later redraws never overwrite typed text.
        mNameText.setText(transaction.Name);
        mCommentText.setText(transaction.Comment);
        displayData();
    }

    private void displayData() {
        Transaction transaction = mDataHolder.mTransaction;
        if (transaction == null)
            return;

        // The title shows template or transaction by whether a schedule is held; in read-only mode
        // both save controls are hidden and the subtitle is set.
        mToolbar.setTitle(mDataHolder.mSchedule != null ? R.string.title_template : R.string.title_transaction);
        mToolbar.getMenu().findItem(R.id.action_save).setVisible(!isReadOnly());
        mSaveButton.setVisibility(isReadOnly() ? View.GONE : View.VISIBLE);
        mSaveButton.setEnabled(!isReadOnly());
        mToolbar.setSubtitle(isReadOnly() ? getResources().getString(R.string.loc_28) : null);
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setIcon(transaction.ReadOnly() || transaction.Hidden() ?
                R.drawable.ic_lock_outline_white_24dp : R.drawable.ic_lock_open_white_24dp);

        // The spinners follow the data. Their listeners see an unchanged type and a matching
        // Cleared value, so these selections change nothing.
        mTypeSpinner.setSelection(mFragmentAmount.getTransactionType());
        mCategoryText.setText(DataBase.GetCategory(transaction.CategoryID).Name);
        mPayeeText.setText(DataBase.GetCategory(transaction.PayeeID).Name);
        mFamilyText.setText(DataBase.GetCategory(transaction.FamilyID).Name);
        mProjectText.setText(DataBase.GetCategory(transaction.ProjectID).Name);
        StringBuilder tags = new StringBuilder();
        // Tag names are joined with ", ". Example: tags {4, 7} show as the name of 4, a comma and
        // the name of 7.
        for (long tag : transaction.Tags)
            tags.append(tags.length() == 0 ? "" : ", ").append(DataBase.GetCategory(tag).Name);
        mTagsText.setText(tags);
        // With no loan (ID 0) the field is empty.
        mLoanText.setText(transaction.LoanID != 0 ? DataBase.GetLoan(transaction.LoanID).Name : "");
        mStatusSpinner.setSelection(transaction.Cleared);

        // A template's own date is not used: its schedule decides when it falls due.
        findViewById(R.id.date_wrapper).setVisibility(mDataHolder.mSchedule == null ? View.VISIBLE : View.GONE);
        // Formatting in GMT shows the stored fields unchanged, whatever the device's time zone.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mDateText.setText(dateFormat.format(transaction.Date));
        DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        mTimeText.setText(timeFormat.format(transaction.Date));

        mScheduleGroup.setVisibility(mDataHolder.mSchedule != null ? View.VISIBLE : View.GONE);
        if (mDataHolder.mSchedule != null) {
            Schedule schedule = mDataHolder.mSchedule;
            // ScheduleType is used as an index, so it must be 0 to 4; types 0 and 1 share a label.
            int[] types = {R.string.loc_17001, R.string.loc_17001, R.string.loc_17002, R.string.loc_17003, R.string.loc_17004};
            String text = getResources().getString(types[schedule.ScheduleType]) + ", " + DataBase.FormatDateLong(schedule.BeginDate);
            // The end date is added only when the schedule has an end.
            if (schedule.End)
                text = text + " - " + DataBase.FormatDateLong(schedule.EndDate);
            mScheduleText.setText(text);
        }
    }

    /**
     * Once mParentReadOnly is set at load time, the entry stays read-only.
     */
    private boolean isReadOnly() {
        // DataBase.isTransactionReadOnly is asked again on every call unless the parent flag is
        // already set.
        if (mDataHolder.mParentReadOnly)
            return true;
        return DataBase.isTransactionReadOnly(mDataHolder.mTransaction);
    }

    /**
     * Accounts, amounts, tax, quantity and currency come from FragmentAmount; the save runs in the
     * background and finish() follows at once.
     */
    private void SaveAndClose() {
        Transaction transaction = mDataHolder.mTransaction;
        if (transaction == null)
            return;

        // In read-only mode nothing is collected or saved, and the caller receives
        // RESULT_CANCELED.
        if (!isReadOnly()) {
            transaction.Name = mNameText.getText().toString();
            transaction.Comment = mCommentText.getText().toString();
            // FragmentAmount writes its account and amount fields into the transaction before the
            // save starts.
            mFragmentAmount.getData(transaction);
            // SaveData only starts the background save. finish() follows at once, and the caller
            // gets RESULT_OK before the write is done.
            mDataHolder.SaveData();
            setResult(RESULT_OK);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Holds the entry across configuration changes. mSchedule is null for a plain transaction and
     * set for a template.
     */
    public static class DataHolder extends Fragment {
        public Transaction mTransaction;
        public Schedule mSchedule;
        public boolean mParentReadOnly;

        private ActivityEditTransaction mLinkedActivity;
        private LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained instance outlives configuration changes, together with its fields and
            // running task; the Bundle covers recreation after the process has been lost.
            setRetainInstance(true);
            if (savedInstanceState != null) {
                mTransaction = (Transaction) savedInstanceState.getSerializable("mTransaction");
                mSchedule = (Schedule) savedInstanceState.getSerializable("mSchedule");
                mParentReadOnly = savedInstanceState.getBoolean("mParentReadOnly");
            } else
                mParentReadOnly = false;
            // A load starts only when there is no data yet, no task yet, and an attached activity
            // whose extras name the entry.
            if (mTransaction == null && mLoadDataTask == null && mLinkedActivity != null) {
                Intent intent = mLinkedActivity.getIntent();
                mLoadDataTask = new LoadDataTask(intent.getBooleanExtra(Utils.TEMPLATE_MESSAGE, false));
                mLoadDataTask.execute(intent.getLongExtra(Utils.TRANSACTION_ID_MESSAGE, 0),
                        intent.getLongExtra(Utils.SCHEDULE_TRANSACTION_ID_MESSAGE, 0));
            } else if (mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
                mLoadDataTask = null;
                if (mLinkedActivity != null)
                    mLinkedActivity.setData();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable("mTransaction", mTransaction);
            outState.putSerializable("mSchedule", mSchedule);
            outState.putBoolean("mParentReadOnly", mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast holds only while this fragment is hosted by ActivityEditTransaction.
            mLinkedActivity = (ActivityEditTransaction) context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the link stops the tasks from calling into a detached activity.
            mLinkedActivity = null;
        }

        /**
         * A template is opened by its ID (the ID of its transaction); a new template starts with a
         * blank transaction and a new schedule.
         */
        class LoadDataTask extends AsyncTask<Long, Void, Void> {
            /**
             * True when the caller asked for a new template via TEMPLATE_MESSAGE.
             */
            private final boolean mNewTemplate;

            LoadDataTask(boolean newTemplate) {
                mNewTemplate = newTemplate;
            }

            @Override
            protected Void doInBackground(Long... params) {
                // params[0] is the transaction ID and params[1] the schedule-transaction ID; a
                // nonzero params[1] wins. A template without a schedule gets a blank one.
                if (params[1] != 0) {
                    ScheduleTransaction scheduleTransaction = DataBase.GetScheduleTransaction(params[1]);
                    mTransaction = scheduleTransaction.mTransaction;
                    mSchedule = scheduleTransaction.mSchedule != null ? scheduleTransaction.mSchedule : new Schedule();
                } else {
                    // A plain transaction is loaded by ID; only a new template also gets a blank
                    // schedule.
                    mTransaction = DataBase.GetTransaction(params[0]);
                    if (mNewTemplate)
                        mSchedule = new Schedule();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The result is handed over only to an attached activity and only when the task
                // was not cancelled; otherwise the task stays in mLoadDataTask.
                if (mLinkedActivity != null && !isCancelled()) {
                    mLoadDataTask = null;
                    mLinkedActivity.setData();
                }
            }
        }

        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                // The undo kind follows the ID; a held schedule sends the entry down the template
                // path.
                DataBase.InitUndo(mTransaction.ID() == 0 ? DataBase.UNDO_ADD : DataBase.UNDO_EDIT);
                if (mSchedule != null) {
                    if (mTransaction.ID() == 0)
                        DataBase.AddTemplate(mTransaction, mSchedule);
                    else
                        DataBase.EditTemplate(mTransaction, mSchedule);
                } else if (mTransaction.ID() == 0)
                    DataBase.AddTransaction(mTransaction);
                else
                    DataBase.EditTransaction(mTransaction);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the background write has finished.
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        /**
         * Fire and forget: nothing reports whether the save succeeded.
         */
        public void SaveData() {
            new SaveDataTask().execute();
        }
    }
}
