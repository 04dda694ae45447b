/*
 * Edits one Budget owned by the retained DataHolder fragment, which loads it on a background task
 * using the ID in the intent and keeps it across configuration changes. When the load completes,
 * setData fills in defaults for new budgets and copies, then displayData copies the model into the
 * widgets. Each change from the calculator, currency, date and category pickers, the interval
 * spinner or the type radio group is written into the Budget, and displayData runs again. Every
 * handler does nothing while the budget is still null. SaveAndClose reads the name and filters
 * back from their views, starts a background save and closes the screen without waiting for it.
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
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.BudgetFilter;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adds, edits or copies a budget: name, goal amount and currency, period, expense or income, the
 * category, family member, payee and project it counts, and more filters in FragmentFilters.
 */
public class ActivityEditBudget extends BaseActivity implements
        Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the answers
     * apart, and all four pickers share SELECT_CATEGORY_DIALOG.
     */
    static final int CALCULATOR_DIALOG = 0;
    static final int SELECT_CURRENCY_DIALOG = 1;
    static final int SELECT_CATEGORY_DIALOG = 2;

    /**
     * Budget.Interval of each spinner row, in the order of the budget screen's tabs.
     */
    private static final int[] INTERVALS = {Budget.BI_CUSTOM, Budget.BI_DAY, Budget.BI_WEEK, Budget.BI_FORTNIGHT,
            Budget.BI_MONTH, Budget.BI_QUARTER, Budget.BI_YEAR};

    /**
     * Covers the form until the budget has loaded; setData fades it out.
     */
    private FrameLayout mLoadingView;
    private Toolbar mToolbar;
    private FloatingActionButton mSaveButton;
    private EditText mNameText;
    private EditText mAmountText;
    private EditText mCurrencyText;
    private Spinner mIntervalSpinner;
    private View mDatesGroup;
    private EditText mBeginDateText;
    private EditText mEndDateText;
    private RadioGroup mTypeGroup;
    private EditText mCategoryText;
    private EditText mFamilyText;
    private EditText mPayeeText;
    private EditText mProjectText;
    /**
     * Holds the budget's filter list; it is filled in setData and read back only when saving.
     */
    private FragmentFilters mFragmentFilters;

    /**
     * All editing state lives in this retained fragment, not in the activity, so it survives
     * rotation while the views are rebuilt.
     */
    private DataHolder mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_budget);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_1081);
        mToolbar.inflateMenu(R.menu.activity_edit_budget);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());

        mNameText = findViewById(R.id.name);
        mAmountText = findViewById(R.id.amount);
        mCurrencyText = findViewById(R.id.currency);
        mIntervalSpinner = findViewById(R.id.interval);
        mDatesGroup = findViewById(R.id.dates);
        mBeginDateText = findViewById(R.id.begin_date);
        mEndDateText = findViewById(R.id.end_date);
        mTypeGroup = findViewById(R.id.type);
        mCategoryText = findViewById(R.id.category);
        mFamilyText = findViewById(R.id.family);
        mPayeeText = findViewById(R.id.payee);
        mProjectText = findViewById(R.id.project);
        mLoadingView = findViewById(android.R.id.empty);
        mSaveButton = findViewById(R.id.fab);

        // The seven rows are added in the same order as INTERVALS, so spinner position i stands
        // for INTERVALS[i]; a new row needs a matching entry at the same index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.loc_2030));
        adapter.add(getResources().getString(R.string.loc_21012));
        adapter.add(getResources().getString(R.string.loc_21011));
        adapter.add(getResources().getString(R.string.loc_26010));
        adapter.add(getResources().getString(R.string.loc_21013));
        adapter.add(getResources().getString(R.string.loc_21014));
        adapter.add(getResources().getString(R.string.loc_21015));
        mIntervalSpinner.setAdapter(adapter);

        // On first launch the holder is created and added; the loading view stays up until the
        // holder's load calls setData.
        if (savedInstanceState == null) {
            mDataHolder = new DataHolder();
            mFragmentFilters = FragmentFilters.newInstance(getResources().getString(R.string.budget_filters));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mDataHolder, "DataHolder");
            fragmentTransaction.add(R.id.filters_fragment, mFragmentFilters);
            // The commit is asynchronous, so the holder's onAttach and onCreate run later and only
            // then start the load.
            fragmentTransaction.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            // After recreation the retained holder already has the budget, or null while a load is
            // still running, so displayData redraws at once and the filters fragment is found
            // again by its container rather than created anew.
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
            mFragmentFilters = (FragmentFilters) getSupportFragmentManager().findFragmentById(R.id.filters_fragment);
            displayData();
        }

        mAmountText.setOnClickListener(this);
        mCurrencyText.setOnClickListener(this);
        mBeginDateText.setOnClickListener(this);
        mEndDateText.setOnClickListener(this);
        mCategoryText.setOnClickListener(this);
        mFamilyText.setOnClickListener(this);
        mPayeeText.setOnClickListener(this);
        mProjectText.setOnClickListener(this);
        mSaveButton.setOnClickListener(v -> SaveAndClose());
        mIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection made by displayData itself changes nothing.
                if (mDataHolder.mBudget != null && position != getIntervalPosition()) {
                    // An odd or even fortnight budget reports row 3, so it keeps its exact
                    // Interval unless another row is picked; picking row 1, for example, sets
                    // BI_DAY, and displayData then hides the dates.
                    mDataHolder.mBudget.Interval = INTERVALS[position];
                    displayData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Checking the row that matches the budget changes nothing, so a budget that counts both
        // income and expenses keeps both until the user picks one.
        mTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (mDataHolder.mBudget != null && checkedId != (mDataHolder.mBudget.bIncome ? R.id.income : R.id.expense)) {
                // Exactly one flag ends up true: checking income sets bExpenses false and bIncome
                // true.
                mDataHolder.mBudget.bExpenses = checkedId == R.id.expense;
                mDataHolder.mBudget.bIncome = checkedId == R.id.income;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the holder's reference is stored here, so onCreate can find the same retained
        // instance; the holder saves the budget itself.
        getSupportFragmentManager().putFragment(savedInstanceState, "DataHolder", mDataHolder);
    }

    /**
     * The odd and even fortnight budgets show as the fortnight row.
     */
    private int getIntervalPosition() {
        // Example: BI_FORTNIGHT_EVEN maps to BI_FORTNIGHT, which is found at index 3.
        int interval = mDataHolder.mBudget.Interval;
        if (interval == Budget.BI_FORTNIGHT_ODD || interval == Budget.BI_FORTNIGHT_EVEN)
            interval = Budget.BI_FORTNIGHT;
        for (int i = 0; i < INTERVALS.length; i++)
            if (INTERVALS[i] == interval)
                return i;
        // An interval missing from INTERVALS falls back to row 0, the custom row.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Taps before the budget has loaded are ignored.
        if (mDataHolder.mBudget == null)
            return;
        Budget budget = mDataHolder.mBudget;

        switch (v.getId()) {
            case R.id.amount: {
                Intent intent = new Intent(this, ActivityCalculator.class);
                intent.putExtra(Utils.AMOUNT_MESSAGE, budget.Value);
                startActivityForResult(intent, CALCULATOR_DIALOG);
                break;
            }
            case R.id.currency:
                startActivityForResult(new Intent(this, ActivityCurrencies.class), SELECT_CURRENCY_DIALOG);
                break;
            case R.id.begin_date:
            case R.id.end_date: {
                // One date dialog serves both fields; the captured begin flag tells its listener
                // which date to set before the form redraws.
                final boolean begin = v.getId() == R.id.begin_date;
                DialogDatePicker dialog = DialogDatePicker.newInstance(begin ? budget.BeginDate : budget.EndDate);
                dialog.setOnDateSetListener(date -> {
                    if (begin)
                        budget.BeginDate = date;
                    else
                        budget.EndDate = date;
                    displayData();
                });
                dialog.show(getSupportFragmentManager(), "datePicker");
                break;
            }
            case R.id.category:
                // Each picker opens at its own root, and the root it sends back tells
                // onActivityResult which field to set.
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

    private void pickCategory(long rootID) {
        Intent intent = new Intent(this, ActivityCategoryPicker.class);
        intent.putExtra(Utils.ROOT_CATEGORY_ID_MESSAGE, rootID);
        startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu does nothing until the budget has loaded.
        if (mDataHolder.mBudget == null) return false;

        if (item.getItemId() == R.id.action_save) {
            SaveAndClose();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers that arrive before the budget has loaded are dropped.
        if (mDataHolder.mBudget == null)
            return;
        Budget budget = mDataHolder.mBudget;

        // A cancelled dialog leaves the budget unchanged and skips the redraw.
        if (resultCode == RESULT_OK) {
            if (requestCode == CALCULATOR_DIALOG)
                budget.Value = data.getDoubleExtra(Utils.AMOUNT_MESSAGE, budget.Value);
            if (requestCode == SELECT_CURRENCY_DIALOG)
                budget.CurrencyID = data.getLongExtra(Utils.CURRENCY_ID_MESSAGE, budget.CurrencyID);
            if (requestCode == SELECT_CATEGORY_DIALOG) {
                // The picker answers with the root it was opened with; 0 means none.
                long rootID = data.getLongExtra(Utils.ROOT_CATEGORY_ID_MESSAGE, 0);
                long categoryID = data.getLongExtra(Utils.CATEGORY_ID_MESSAGE, 0);
                // Only the field whose root matches is set; an unknown root changes nothing,
                // though the form still redraws.
                if (rootID == DataBase.CATEGORY_ROOT)
                    budget.CategoryID = categoryID;
                if (rootID == DataBase.FAMILY_ROOT)
                    budget.FamilyID = categoryID;
                if (rootID == DataBase.PAYEE_ROOT)
                    budget.PayeeID = categoryID;
                if (rootID == DataBase.PROJECT_ROOT)
                    budget.ProjectID = categoryID;
            }
            displayData();
        }
    }

    /**
     * Runs once, when the holder's load has finished, not after recreation. It applies defaults,
     * records the read-only state and fills the name and filters; displayData never rewrites those
     * two, so later redraws keep what the user has typed.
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
        // The fade runs only while the overlay is showing; the animation's end hides it.
        if (mLoadingView.getVisibility() == View.VISIBLE) mLoadingView.startAnimation(fadeOut);

        Budget budget = mDataHolder.mBudget;
        // If nothing was loaded, the overlay still fades, but the form stays empty and every
        // handler ignores input.
        if (budget == null)
            return;

        // A copy is saved as a new budget; a new one takes what its caller hands in: the tab's
        // period, or the title, amount, currency and category of a row of the transactions list.
        if (getIntent().getBooleanExtra(Utils.COPY_ENTRY_MESSAGE, false))
            budget.setID(0);
        if (budget.ID() == 0) {
            // New budgets and copies take the active user for their access restrictions.
            budget.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
            // The defaults apply only when no budget ID was passed, so a copy keeps its source's
            // values. Example: opened from a transactions row with an amount of 25.0 and a
            // category ID, Value becomes 25.0, the category is set, and Interval is BI_MONTH
            // unless a budget type was passed.
            if (getIntent().getLongExtra(Utils.BUDGET_ID_MESSAGE, 0) == 0) {
                Intent intent = getIntent();
                budget.Interval = intent.getIntExtra(Utils.BUDGET_TYPE_MESSAGE, Budget.BI_MONTH);
                budget.Name = intent.hasExtra(Utils.BUDGET_TITLE_MESSAGE) ? intent.getStringExtra(Utils.BUDGET_TITLE_MESSAGE) : "";
                budget.Comment = "";
                budget.Value = intent.getDoubleExtra(Utils.AMOUNT_MESSAGE, 0);
                budget.CurrencyID = intent.getLongExtra(Utils.CURRENCY_ID_MESSAGE, DataBase.GetDefaultCurrencyID());
                budget.CategoryID = intent.getLongExtra(Utils.CATEGORY_ID_MESSAGE, 0);
                budget.FamilyID = intent.getLongExtra(Utils.FAMILY_ID_MESSAGE, 0);
                budget.PayeeID = intent.getLongExtra(Utils.PAYEE_ID_MESSAGE, 0);
                budget.ProjectID = intent.getLongExtra(Utils.PROJECT_ID_MESSAGE, 0);
                budget.BeginDate = DataBase.CurrentDate();
                budget.EndDate = DataBase.CurrentDate();
                budget.bExpenses = true;
                budget.bIncome = false;
            }
        } else
            mDataHolder.mParentReadOnly = isReadOnly();
        mNameText.setText(budget.Name);
        // The fragment always gets a new mutable list, empty when Filters is null, so its edits do
        // not touch the budget's array until the save.
        mFragmentFilters.setData(budget.Filters == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(budget.Filters)));
        displayData();
    }

    /**
     * Redraws everything that comes from the budget except the name and filters; it is called
     * after every change.
     */
    private void displayData() {
        Budget budget = mDataHolder.mBudget;
        if (budget == null)
            return;

        // A read-only budget loses both save actions and shows a subtitle instead.
        mToolbar.getMenu().findItem(R.id.action_save).setVisible(!isReadOnly());
        mSaveButton.setVisibility(isReadOnly() ? View.GONE : View.VISIBLE);
        mSaveButton.setEnabled(!isReadOnly());
        mToolbar.setSubtitle(isReadOnly() ? getResources().getString(R.string.loc_28) : null);

        mAmountText.setText(DataBase.FormatCurrency(budget.Value, budget.CurrencyID, true));
        mCurrencyText.setText(DataBase.GetCurrency(budget.CurrencyID).Name);
        // setSelection and the check further down fire their listeners, which the guards in
        // onCreate turn into no-ops because the values already match.
        mIntervalSpinner.setSelection(getIntervalPosition());
        // Only a custom budget has its own dates; the others run period by period.
        mDatesGroup.setVisibility(budget.Interval == Budget.BI_CUSTOM ? View.VISIBLE : View.GONE);
        mBeginDateText.setText(DataBase.FormatDateLong(budget.BeginDate));
        mEndDateText.setText(DataBase.FormatDateLong(budget.EndDate));
        // A budget that counts both income and expenses shows income checked.
        mTypeGroup.check(budget.bIncome ? R.id.income : R.id.expense);
        mCategoryText.setText(DataBase.GetCategory(budget.CategoryID).Name);
        mFamilyText.setText(DataBase.GetCategory(budget.FamilyID).Name);
        mPayeeText.setText(DataBase.GetCategory(budget.PayeeID).Name);
        mProjectText.setText(DataBase.GetCategory(budget.ProjectID).Name);
    }

    /**
     * True if the budget was found read-only at load time, or if the database rules it read-only
     * now.
     */
    private boolean isReadOnly() {
        if (mDataHolder.mParentReadOnly)
            return true;
        return DataBase.isBudgetReadOnly(mDataHolder.mBudget);
    }

    private void SaveAndClose() {
        Budget budget = mDataHolder.mBudget;
        if (budget == null)
            return;

        if (!isReadOnly()) {
            // The name is read from its field only here.
            budget.Name = mNameText.getText().toString();
            // The fragment's list becomes the budget's array again.
            budget.Filters = mFragmentFilters.getData().toArray(new BudgetFilter[0]);
            // Custom budgets get both date bounds switched on; other intervals keep bBeginDate and
            // bEndDate as they were loaded.
            if (budget.Interval == Budget.BI_CUSTOM)
                budget.bBeginDate = budget.bEndDate = true;
            // The write runs on a background thread, and finish() below follows without waiting
            // for it.
            mDataHolder.SaveData();
            setResult(RESULT_OK);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * setRetainInstance keeps this fragment, with its Budget and any running load, through
     * configuration changes. The activity reads and writes its public fields directly.
     */
    public static class DataHolder extends Fragment {
        public Budget mBudget;
        public boolean mParentReadOnly;

        private ActivityEditBudget mLinkedActivity;
        private LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            // A saved state reaches here only when the fragment is created anew; on rotation a
            // retained fragment keeps its fields and onCreate does not run again.
            if (savedInstanceState != null) {
                mBudget = (Budget) savedInstanceState.getSerializable("mBudget");
                mParentReadOnly = savedInstanceState.getBoolean("mParentReadOnly");
            } else
                mParentReadOnly = false;
            // The load starts only when nothing was restored and none is running; onAttach has
            // already set mLinkedActivity, whose intent gives the budget ID, or 0 if there is
            // none.
            if (mBudget == null && mLoadDataTask == null && mLinkedActivity != null) {
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.getIntent().getLongExtra(Utils.BUDGET_ID_MESSAGE, 0));
            } else if (mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
                // A finished load that had no activity to receive it is passed on here.
                mLoadDataTask = null;
                if (mLinkedActivity != null)
                    mLinkedActivity.setData();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // The budget is stored as a Serializable in the bundle.
            savedInstanceState.putSerializable("mBudget", mBudget);
            savedInstanceState.putBoolean("mParentReadOnly", mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast requires this holder to be added only to ActivityEditBudget.
            mLinkedActivity = (ActivityEditBudget) context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the link stops a load that finishes later from calling setData on a
            // destroyed activity.
            mLinkedActivity = null;
        }

        class LoadDataTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... longs) {
                // The loaded budget goes straight into the holder's field; the activity learns of
                // it only through onPostExecute.
                mBudget = DataBase.GetBudget(longs[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // With no activity attached, mLoadDataTask is left set and setData is not called
                // here.
                if (mLinkedActivity != null && !isCancelled()) {
                    mLoadDataTask = null;
                    mLinkedActivity.setData();
                }
            }
        }

        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                // ID 0 marks a new budget, which is added under an add-undo step; any other ID is
                // edited under an edit-undo step, with InitUndo always called before the change.
                if (mBudget.ID() == 0) {
                    DataBase.InitUndo(DataBase.UNDO_ADD);
                    DataBase.AddBudget(mBudget);
                } else {
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditBudget(mBudget);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Once the write is done, the auto-sync upload starts from the main thread.
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        public void SaveData() {
            new SaveDataTask().execute();
        }
    }
}
