/*
 * Shows a scrollable list of money transactions for one of several scopes (filtered accounts and
 * categories, an all-accounts overview, a loan, one budget period or a report) and lets the user
 * change cleared status, edit, copy or delete entries. A static factory fills the argument bundle,
 * onCreate copies it into fields, and updateData starts a LoadDataTask that builds a list of
 * Section objects off the main thread. displayData hands that list to TransactionsArrayAdapter,
 * which flattens each section into header, category, split and transaction rows. Row checkboxes
 * and context menus start small AsyncTasks that write through DataBase and report to taskResult,
 * which reloads the list and notifies the host activity through FragmentTransactionsListener.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The instance is retained across configuration changes, so mData and mLoadDataTask outlive the
 * view and are picked up again in onActivityCreated. The view fields are replaced on each
 * onCreateView.
 */
public class FragmentTransactions extends Fragment {

    /**
     * Group modes decide how LoadDataTask builds sections. GROUP_NONE gives date sections, and the
     * other four give income, expense and transfer sections aggregated by the matching transaction
     * field. When the list is ungrouped, the same values serve as view modes that pick which field
     * bindTransaction shows as the row icon.
     */
    public static final int GROUP_NONE = 0;
    public static final int GROUP_CATEGORIES = 1;
    public static final int GROUP_FAMILY = 2;
    public static final int GROUP_PAYEE = 3;
    public static final int GROUP_PROJECTS = 4;

    private boolean mShowHiddenAccounts;
    private boolean mOverviewMode;
    /**
     * Currency used to format amounts. Budget and loan loads overwrite it with the budget's or
     * loan's currency.
     */
    private long mCurrencyID;
    /**
     * Account IDs passed to the query. The field is never null after onCreate, and in overview and
     * report mode every load replaces it with all listed accounts.
     */
    private long[] mAccounts;
    /**
     * For these four filters, zero means no filter on that dimension. A non-zero value narrows the
     * query and is passed as the second argument to GetTopParent when grouping.
     */
    private long mCategoryID;
    private long mFamilyID;
    private long mPayeeID;
    private long mProjectID;
    private long mLoanID;
    private long mBudgetID;
    /**
     * Index into the budget's History or Forecast array, chosen by mBudgetHistoryForecast. An
     * index outside the array yields an empty list rather than an error.
     */
    private int mBudgetHistoryIndex;
    private boolean mBudgetHistoryForecast;

    /**
     * Report filters, used only when mReportsMode is set. mReportBalance bypasses every one of
     * them except the uncleared filter.
     */
    private boolean mReportsMode;
    private long mReportType;
    private boolean mReportBalance;
    private boolean mReportCashflow;
    private boolean mShowExpenses;
    private boolean mShowTransfers;
    private boolean mShowLoans;
    private boolean mShowUncleared;

    /**
     * Group mode, view mode and filter can change after creation, so they are written in
     * onSaveInstanceState and restored in preference to the arguments.
     */
    private int mGroupMode;
    private int mViewMode;
    /**
     * Raw search text as typed. LoadDataTask keeps its own trimmed, upper-cased copy.
     */
    private String mFilter;
    private Budget mBudget;
    private Loan mLoan;
    /**
     * Holds a load that is running, or one that finished while no context was attached. It is set
     * back to null once that result has been shown.
     */
    private LoadDataTask mLoadDataTask;

    private View mLoadingView;
    private View mEmptyView;
    private RecyclerView mRecyclerView;

    /**
     * Set only on the first load of an overview or loan list; displayData then scrolls to
     * mForceScrollPosition, the first row that is not in the future.
     */
    private boolean mForceScroll;
    private int mForceScrollPosition;

    /**
     * Result of the last load, shared by reference with the adapter. Null means no load has
     * completed yet or clearData dropped it, and displayData then starts a new load.
     */
    private ArrayList<Section> mData;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    FragmentTransactionsListener mListener;

    /**
     * Builds the filtered list: explicit accounts plus category, family, payee and project filters
     * over the current date interval. Every factory writes OverviewMode and ReportsMode
     * explicitly, and onCreate reads any key a factory leaves out as 0, false or null.
     */
    static FragmentTransactions newInstance(String title, int groupMode, int viewMode, String filter,
                                            long currencyID, long[] accounts, long categoryID,
                                            long familyID, long payeeID, long projectID) {
        FragmentTransactions fragment = new FragmentTransactions();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("mGroupMode", groupMode);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putLong("CurrencyID", currencyID);
        args.putLongArray("Accounts", accounts);
        args.putLong("CategoryID", categoryID);
        args.putLong("FamilyID", familyID);
        args.putLong("PayeeID", payeeID);
        args.putLong("ProjectID", projectID);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", false);

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * No account list is stored here, because LoadDataTask replaces mAccounts on each load with
     * every account, hidden ones included only when showHiddenAccounts is true. Grouping is fixed
     * to GROUP_NONE.
     */
    static FragmentTransactions newOverviewInstance(String title, int viewMode, String filter,
                                                    long currencyID, boolean showHiddenAccounts) {
        FragmentTransactions fragment = new FragmentTransactions();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("mGroupMode", GROUP_NONE);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putLong("CurrencyID", currencyID);
        args.putBoolean("ShowHiddenAccounts", showHiddenAccounts);
        args.putBoolean("OverviewMode", true);
        args.putBoolean("ReportsMode", false);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Without a CurrencyID, onCreate falls back to the default currency until the load replaces it
     * with the loan's currency.
     */
    static FragmentTransactions newLoanInstance(int viewMode, String filter, long loanID) {
        FragmentTransactions fragment = new FragmentTransactions();

        Bundle args = new Bundle();
        args.putInt("mGroupMode", GROUP_NONE);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", false);
        args.putLong("LoanID", loanID);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The four category-style IDs are passed on to GetBudgetHistory, which narrows the budget
     * period to them. historyIndex selects the History or Forecast slot, depending on
     * historyForecast.
     */
    static FragmentTransactions newBudgetInstance(String title, int groupMode, int viewMode, String filter,
                                                  long budgetID, int historyIndex, boolean historyForecast,
                                                  long categoryID, long familyID, long payeeID, long projectID) {
        FragmentTransactions fragment = new FragmentTransactions();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("mGroupMode", groupMode);
        args.putInt("mViewMode", viewMode);
        args.putString("mFilter", filter);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", false);
        args.putLong("BudgetID", budgetID);
        args.putInt("BudgetHistoryIndex", historyIndex);
        args.putBoolean("BudgetHistoryForecast", historyForecast);
        args.putLong("CategoryID", categoryID);
        args.putLong("FamilyID", familyID);
        args.putLong("PayeeID", payeeID);
        args.putLong("ProjectID", projectID);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * activeID is stored only under the filter key that matches reportType. For a CATEGORY_ROOT
     * report it becomes CategoryID and the other three IDs read as 0; a reportType matching none
     * of the four roots stores no filter at all. Currency and the hidden-account choice are taken
     * from current settings when the fragment is created.
     */
    static FragmentTransactions newReportInstance(int viewMode, boolean reportBalance,
                                                  boolean reportCashflow, long reportType, long activeID,
                                                  boolean showExpenses, boolean showTransfers,
                                                  boolean showLoans, boolean showUncleared) {
        FragmentTransactions fragment = new FragmentTransactions();

        Bundle args = new Bundle();
        args.putInt("mGroupMode", GROUP_NONE);
        args.putInt("mViewMode", viewMode);
        args.putLong("CurrencyID", DataBase.GetDefaultCurrencyID());
        args.putBoolean("ShowHiddenAccounts", DataBase.Preferences.getBoolean("ShowHiddenAccounts", false));
        if (reportType == DataBase.CATEGORY_ROOT)
            args.putLong("CategoryID", activeID);
        if (reportType == DataBase.FAMILY_ROOT)
            args.putLong("FamilyID", activeID);
        if (reportType == DataBase.PAYEE_ROOT)
            args.putLong("PayeeID", activeID);
        if (reportType == DataBase.PROJECT_ROOT)
            args.putLong("ProjectID", activeID);
        args.putBoolean("ReportBalance", reportBalance);
        args.putBoolean("ReportCashflow", reportCashflow);
        args.putBoolean("OverviewMode", false);
        args.putBoolean("ReportsMode", true);
        args.putLong("ReportType", reportType);
        args.putBoolean("ShowExpenses", showExpenses);
        args.putBoolean("ShowTransfers", showTransfers);
        args.putBoolean("ShowLoans", showLoans);
        args.putBoolean("ShowUncleared", showUncleared);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retention keeps the loaded data and any running LoadDataTask through rotation. This is
        // why onActivityCreated has to decide whether to show retained data, wait for a task, or
        // load.
        setRetainInstance(true);

        // get the arguments
        mShowHiddenAccounts = getArguments().getBoolean("ShowHiddenAccounts");
        mOverviewMode = getArguments().getBoolean("OverviewMode");
        // Loan and budget instances store no CurrencyID, so the default currency stands in until
        // the load sets the real one.
        mCurrencyID = getArguments().getLong("CurrencyID", DataBase.GetDefaultCurrencyID());
        mAccounts = getArguments().getLongArray("Accounts");
        mCategoryID = getArguments().getLong("CategoryID");
        mFamilyID = getArguments().getLong("FamilyID");
        mPayeeID = getArguments().getLong("PayeeID");
        mProjectID = getArguments().getLong("ProjectID");
        mLoanID = getArguments().getLong("LoanID");
        mBudgetID = getArguments().getLong("BudgetID");
        mBudgetHistoryIndex = getArguments().getInt("BudgetHistoryIndex");
        mBudgetHistoryForecast = getArguments().getBoolean("BudgetHistoryForecast");
        mReportsMode = getArguments().getBoolean("ReportsMode");
        mReportType = getArguments().getLong("ReportType");
        mReportBalance = getArguments().getBoolean("ReportBalance");
        mReportCashflow = getArguments().getBoolean("ReportCashflow");
        mShowExpenses = getArguments().getBoolean("ShowExpenses");
        mShowTransfers = getArguments().getBoolean("ShowTransfers");
        mShowLoans = getArguments().getBoolean("ShowLoans");
        mShowUncleared = getArguments().getBoolean("ShowUncleared");

        // Code such as addTransaction and TransactionViewHolder reads mAccounts.length without a
        // null check, so a missing array becomes an empty one.
        if (mAccounts == null)
            mAccounts = new long[]{};

        // Saved state wins over the arguments for values the user can change after creation, and
        // it also restores the last loaded budget and loan. Bundle.getString with a default turns
        // both a missing filter and a stored null into the empty string.
        if (bundle != null) {
            mFilter = bundle.getString("mFilter", "");
            mGroupMode = bundle.getInt("mGroupMode");
            mViewMode = bundle.getInt("mViewMode");
            mBudget = (Budget) bundle.getSerializable("mBudget");
            mLoan = (Loan) bundle.getSerializable("mLoan");
        } else {
            mFilter = getArguments().getString("mFilter", "");
            mGroupMode = getArguments().getInt("mGroupMode");
            mViewMode = getArguments().getInt("mViewMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide the progress view, the empty view and the recycler view looked
        // up below.
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);

        mLoadingView = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty, and rows appear only when displayData calls setData.
        mRecyclerView.setAdapter(new TransactionsArrayAdapter());

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A task that finished while no context was attached skipped its display, so it is
        // displayed here and dropped. A task still running stays in the field, so clearData and
        // a further recreation still see the load as pending, and displays itself in
        // onPostExecute. With no task, displayData shows the retained data or starts a load.
        if (mLoadDataTask != null) {
            if (mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (!mLoadDataTask.isCancelled())
                    displayData();
                mLoadDataTask = null;
            }
        } else
            displayData();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only user-changeable settings and the budget and loan objects are saved. mData is not
        // saved and is kept only by instance retention.
        super.onSaveInstanceState(outState);

        outState.putInt("mGroupMode", mGroupMode);
        outState.putInt("mViewMode", mViewMode);
        outState.putString("mFilter", mFilter);
        outState.putSerializable("mBudget", mBudget);
        outState.putSerializable("mLoan", mLoan);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement the listener. Any other host fails immediately with
        // ClassCastException while attaching.
        if (context instanceof FragmentTransactionsListener)
            mListener = (FragmentTransactionsListener) context;
        else
            throw new ClassCastException(context.toString()
                    + " must implemenet FragmentTransactions.FragmentTransactionsListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the retained fragment does not keep a destroyed activity
        // alive across recreation.
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every editor and the premium screen opened from here return to this method. The list
        // reloads and the host is notified whatever the result code, so cancelled edits reload
        // too.
        super.onActivityResult(requestCode, resultCode, data);
        updateData();
        mListener.onDataUpdated();
    }

    /**
     * onDataLoaded fires after each displayed load, and onDataUpdated after a write or a returning
     * editor. onDrillDown fires when a grouped category row is tapped and carries the current
     * filter set with the tapped ID in the grouped slot.
     */
    interface FragmentTransactionsListener {
        void onDataLoaded();

        void onDataUpdated();

        void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID);
    }

    /**
     * A null filter keeps the current text. The comparison ignores case, so changing "rent" to
     * "RENT" does not reload; this matches the search, which upper-cases both sides.
     */
    public void updateData(String filter) {
        if (filter == null)
            filter = mFilter;

        if (mFilter.compareToIgnoreCase(filter) != 0) {
            mFilter = filter;
            updateData();
        }
    }

    /**
     * Returns without doing anything while detached, because it needs resources and the views
     * created in onCreateView.
     */
    public void updateData() {

        if (getActivity() == null || !isAdded())
            return;

        // The spinner stays visible until displayData fades it out.
        mLoadingView.setVisibility(View.VISIBLE);

        // Cancelling asks the old task to stop. Its loops check isCancelled, and a cancelled task
        // skips displayData.
        if (mLoadDataTask != null)
            mLoadDataTask.cancel(true);

        // The five labels are read here, on the main thread while the fragment is attached, so the
        // background work never touches resources.
        mLoadDataTask = new LoadDataTask(mFilter,
                getResources().getString(R.string.loc_32001),
                getResources().getString(R.string.loc_1038),
                getResources().getString(R.string.loc_1039),
                getResources().getString(R.string.loc_1090),
                getResources().getString(R.string.loc_23007));

        mLoadDataTask.execute();
    }

    /**
     * doInBackground writes the fragment's fields directly (mData, mAccounts, mBudget, mLoan,
     * mCurrencyID and the scroll state), and onPostExecute shows the result if a context is
     * attached. Each load replaces mData with a new list.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {
        String mFilter;
        String mUnclearedString;
        String mIncomeString;
        String mExpenseString;
        String mTransferString;
        String mTotalString;

        public LoadDataTask(String filter, String uncleared, String income, String expense,
                            String transfer, String total) {
            // The filter is trimmed and upper-cased once so it can be compared against the
            // upper-cased search cache. For example, " rent " becomes "RENT" and matches a name
            // "Rental payment".
            mFilter = filter.trim().toUpperCase();
            mUnclearedString = uncleared;
            mIncomeString = income;
            mExpenseString = expense;
            mTransferString = transfer;
            mTotalString = total;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (mFilter == null)
                mFilter = "";

            // Only the first load of an overview or loan list scrolls. Later reloads keep the
            // user's position because mData is no longer null.
            mForceScroll = (mOverviewMode || mLoanID != 0) && mData == null;

            mData = new ArrayList<>();

            // Overview and report lists always cover every listed account, re-read on each load so
            // that new accounts and a changed hidden-account setting take effect.
            if (mOverviewMode || mReportsMode) {
                Account[] accounts = DataBase.GetAccounts(mShowHiddenAccounts, false);

                mAccounts = new long[accounts.length];
                for (int i = 0; i < accounts.length; i++)
                    mAccounts[i] = accounts[i].ID();
            }

            // Stays empty when the budget index falls outside the selected array.
            Transaction[] transactions = {};

            // Budget mode takes its transactions and currency from the chosen budget period, not
            // from the date interval. Loan mode takes them from the loan. Every other mode queries
            // the current interval with the account and category filters.
            if (mBudgetID != 0) {
                mBudget = DataBase.GetBudgetHistory(mBudgetID, true,
                        mBudgetHistoryIndex, mBudgetHistoryForecast,
                        mCategoryID, mFamilyID,
                        mPayeeID, mProjectID);

                mCurrencyID = mBudget.CurrencyID;

                // The index is checked against the selected array, so a negative index or one past
                // the end leaves the list empty.
                if (mBudgetHistoryForecast) {
                    if (mBudget.Forecast != null &&
                            mBudgetHistoryIndex >= 0 &&
                            mBudgetHistoryIndex < mBudget.Forecast.length)
                        transactions = mBudget.Forecast[mBudgetHistoryIndex].Transactions;
                } else {
                    if (mBudget.History != null &&
                            mBudgetHistoryIndex >= 0 &&
                            mBudgetHistoryIndex < mBudget.History.length)
                        transactions = mBudget.History[mBudgetHistoryIndex].Transactions;
                }
            } else if (mLoanID != 0) {
                mLoan = DataBase.GetLoanTransactions(mLoanID);
                mCurrencyID = mLoan.CurrencyID;
                transactions = mLoan.Transactions;
            } else {
                transactions = DataBase.GetTransactions(mCurrencyID,
                        DataBase.IntervalBegin(), DataBase.IntervalEnd(),
                        mAccounts,
                        mCategoryID, mFamilyID, mPayeeID, mProjectID,
                        mOverviewMode);
            }

            // With an empty filter the whole search step is skipped, and the later loops do not
            // test SearchPass.
            if (!mFilter.isEmpty()) {
                for (Transaction transaction : transactions) {
                    if (isCancelled())
                        break;
                    // The cache is stored on the Transaction object, so it is built once per
                    // object and reused by any later load that receives the same object. Names and
                    // texts still missing are resolved from their IDs first.
                    if (transaction.SearchCache == null) {
                        transaction.SearchCache = new ArrayList<>();

                        if (transaction.Name == null)
                            transaction.Name = DataBase.GetString(transaction.NameID);
                        if (transaction.Comment == null)
                            transaction.Comment = DataBase.GetString(transaction.CommentID);
                        if (transaction.CustomText1 == null)
                            transaction.CustomText1 = DataBase.GetString(transaction.CustomText1ID);
                        if (transaction.CustomText2 == null)
                            transaction.CustomText2 = DataBase.GetString(transaction.CustomText2ID);

                        transaction.SearchCache.add(transaction.Name.toUpperCase());
                        transaction.SearchCache.add(transaction.Comment.toUpperCase());
                        transaction.SearchCache.add(transaction.CustomText1.toUpperCase());
                        transaction.SearchCache.add(transaction.CustomText2.toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.CategoryID).toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.FamilyID).toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.PayeeID).toUpperCase());
                        transaction.SearchCache.add(DataBase.GetCategoryName(transaction.ProjectID).toUpperCase());
                        // Amounts are searched as Java double text, so 12.5 matches the filter
                        // "12.5" but not "12,50".
                        transaction.SearchCache.add(String.valueOf(transaction.Amount).toUpperCase());

                        // An account name and amount are added only for a side that has an
                        // account. An income entry, for instance, contributes only its target
                        // account.
                        if (transaction.WithdrawAccountID != 0) {
                            transaction.SearchCache.add(DataBase.GetAccountName(transaction.WithdrawAccountID).toUpperCase());
                            transaction.SearchCache.add(String.valueOf(transaction.WithdrawAmount).toUpperCase());
                        }

                        if (transaction.TargetAccountID != 0) {
                            transaction.SearchCache.add(DataBase.GetAccountName(transaction.TargetAccountID).toUpperCase());
                            transaction.SearchCache.add(String.valueOf(transaction.TargetAmount).toUpperCase());
                        }

                        if (transaction.SplitID != 0) {
                            Split split = DataBase.GetSplit(transaction.SplitID);
                            transaction.SearchCache.add(split.Name.toUpperCase());
                            transaction.SearchCache.add(split.Comment.toUpperCase());
                        }

                        if (transaction.LoanID != 0) {
                            Loan loan = DataBase.GetLoan(transaction.LoanID);
                            transaction.SearchCache.add(loan.Name.toUpperCase());
                        }
                    }
                    // SearchPass is reset on every load so the result of an earlier filter cannot
                    // carry over. One matching field is enough for a match.
                    transaction.SearchPass = false;
                    for (String search : transaction.SearchCache) {
                        if (search.contains(mFilter)) {
                            transaction.SearchPass = true;
                            break;
                        }
                    }
                }
            }

            // Date-section layout, used for overviews, loans and ungrouped lists. Transactions are
            // expected in date order, and a new section starts at each change of day.
            if (mOverviewMode || mGroupMode == GROUP_NONE || mLoanID != 0) {
                Section total = new Section(mTotalString);
                total.Total = true;
                Section uncleared = new Section(mUnclearedString);
                uncleared.MissedUncleared = true;
                // Set to tomorrow's day index so that, in the descending sort by day, the
                // uncleared section follows future days up to tomorrow and comes before today's
                // section.
                uncleared.Day = DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY + 1L;

                Section section = null;
                Section uncSection = null;
                long curDay = -1L;
                for (Transaction curTrans : transactions) {
                    if (isCancelled())
                        break;

                    // Entries that failed the search are dropped before they reach any section or
                    // total.
                    if (!mFilter.isEmpty() && !curTrans.SearchPass) {
                        continue;
                    }

                    // Report lists can hide uncleared entries. This filter applies even in balance
                    // reports.
                    if (mReportsMode && !mShowUncleared && curTrans.Cleared == Transaction.CS_NON_CLEARED) {
                        continue;
                    }

                    // Outside balance reports, this drops loans and transfers unless shown. Unless
                    // the report is a cash flow, it also keeps one side: the expense view drops
                    // entries with no withdraw account and incoming transfers (Amount > 0), and
                    // the income view drops entries with no target account and outgoing transfers
                    // (Amount < 0). Entries whose field does not match the report's active ID for
                    // its type are dropped as well.
                    if (mReportsMode && !mReportBalance && (
                            (!mShowLoans && curTrans.LoanID != 0) ||
                                    (!mShowTransfers && curTrans.isTransfer()) ||
                                    (!mReportCashflow && (
                                            (mShowExpenses && (curTrans.WithdrawAccountID == 0 ||
                                                    (curTrans.isTransfer() && curTrans.Amount > 0))) ||
                                                    (!mShowExpenses && (curTrans.TargetAccountID == 0 ||
                                                            (curTrans.isTransfer() && curTrans.Amount < 0))) ||
                                                    (mReportType == DataBase.CATEGORY_ROOT && mCategoryID != curTrans.CategoryID) ||
                                                    (mReportType == DataBase.FAMILY_ROOT && mFamilyID != curTrans.FamilyID) ||
                                                    (mReportType == DataBase.PAYEE_ROOT && mPayeeID != curTrans.PayeeID) ||
                                                    (mReportType == DataBase.PROJECT_ROOT && mProjectID != curTrans.ProjectID)
                                    ))
                    )) {
                        continue;
                    }

                    // past uncleared entries go to their own section; the day section is restored afterwards
                    if (mOverviewMode && !mReportsMode && curTrans.Cleared == Transaction.CS_NON_CLEARED &&
                            curTrans.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                        // The current day section is parked in uncSection and restored after the
                        // entry is added. If the first entry is uncleared, uncSection is null and
                        // the next dated entry opens a new section.
                        uncSection = section;
                        section = uncleared;
                    } else {
                        // A new section opens when none exists or the day index changes. Its
                        // Balance comes from the first transaction of that day.
                        if (section == null || curDay != curTrans.Date.getTime() / Utils.MILSEC_PER_DAY) {
                            section = new Section(DataBase.FormatDateLong(curTrans.Date));
                            section.Day = curTrans.Date.getTime() / Utils.MILSEC_PER_DAY;
                            section.Balance = curTrans.Balance;
                            mData.add(section);
                            curDay = section.Day;
                        }

                        // Only cleared or reconciled entries, and any dated after today, count
                        // toward the grand total. For example, a past uncleared -40 is left out
                        // while a future uncleared -40 is included.
                        if (curTrans.Cleared != Transaction.CS_NON_CLEARED ||
                                curTrans.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY)
                            total.Amount += curTrans.Amount;
                    }

                    // Section amounts include every entry placed in them, uncleared ones too,
                    // unlike the grand total.
                    section.Amount += curTrans.Amount;

                    // Parts of one split merge into a single split row per section. Loan and
                    // budget lists, and reports other than balance reports, list each part on its
                    // own row.
                    if (curTrans.SplitID != 0 && mLoanID == 0 && mBudgetID == 0 &&
                            (!mReportsMode || mReportBalance)) {
                        Split split = null;
                        // Only the current section is searched, so a split whose parts fall on
                        // different days, or partly in the uncleared section, appears once in
                        // each.
                        for (Node node : section.Entries) {
                            if (node.Split != null && node.Split.ID() == curTrans.SplitID) {
                                split = node.Split;
                                break;
                            }
                        }

                        // A fresh Split starts at amount 0 and reconciled, takes the first part's
                        // Balance, and is added to the section at the first part's position.
                        if (split == null) {
                            split = DataBase.GetSplit(curTrans.SplitID);
                            split.Amount = 0;
                            split.Balance = curTrans.Balance;
                            split.Cleared = Transaction.CS_RECONCILED;
                            section.Entries.add(new Node(split));
                        }

                        // The split's status is the weakest of its parts. Reconciled, cleared and
                        // uncleared parts give uncleared, and reconciled plus cleared gives
                        // cleared. Once the status is uncleared, a later cleared part leaves it
                        // unchanged.
                        if (curTrans.Cleared == Transaction.CS_NON_CLEARED)
                            split.Cleared = Transaction.CS_NON_CLEARED;

                        if (curTrans.Cleared == Transaction.CS_CLEARED && split.Cleared == Transaction.CS_RECONCILED)
                            split.Cleared = Transaction.CS_CLEARED;

                        split.Amount += curTrans.Amount;
                    } else {
                        section.Entries.add(new Node(curTrans));
                    }

                    // Leaves the uncleared section after its single entry, returning to the parked
                    // day section.
                    if (section.MissedUncleared)
                        section = uncSection;
                }

                if (mOverviewMode || mLoanID != 0) {
                    // The uncleared section is added only if it received entries; it is sorted
                    // into place below.
                    if (!uncleared.Entries.isEmpty()) {
                        mData.add(uncleared);
                    }

                    // Sorts newest day first. Equal days compare as 0, and Collections.sort is
                    // stable, so the uncleared section stays after a section for tomorrow.
                    Comparator<Section> sectionComparator = new Comparator<Section>() {
                        @Override
                        public int compare(Section s1, Section s2) {
                            if (s1.Day == s2.Day) return 0;
                            return s1.Day < s2.Day ? 1 : -1;
                        }
                    };
                    Collections.sort(mData, sectionComparator);

                    // Overview lists end with the grand total row. Loan lists get none, and an
                    // empty list gets none, so the empty view can show.
                    if (!mData.isEmpty() && mLoanID == 0) {
                        mData.add(total);
                    }

                    // Counts the rows of future sections (header plus entries) until the first
                    // section dated today or earlier, or the uncleared section, and returns with
                    // that count. For example, sections of 2 and 3 future entries give position
                    // 3+4=7. If the loop finishes without stopping, the position falls back to 0.
                    if (mForceScroll) {
                        mForceScrollPosition = 0;
                        for (Section section1 : mData) {
                            if (!section1.MissedUncleared &&
                                    section1.Day > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                                mForceScrollPosition += section1.Entries.size() + 1 + (section1.hasFooter ? 1 : 0);
                            } else
                                return null;
                        }
                        mForceScrollPosition = 0;
                    }
                } else {
                    // Ungrouped filtered lists keep the query's order and only append the total
                    // when there is at least one section.
                    if (!mData.isEmpty()) {
                        mData.add(total);
                    }
                }
            } else {
                // Grouped layout: one section each for income, expense and transfer. Entries are
                // aggregated into categories or, without a top-level ID, listed individually.
                Section totals = new Section(mTotalString);
                totals.Total = true;
                Section income = new Section(mIncomeString);
                Section expense = new Section(mExpenseString);
                Section transfer = new Section(mTransferString);

                for (Transaction trans : transactions) {
                    if (isCancelled())
                        break;

                    if (!mFilter.isEmpty() && !trans.SearchPass) {
                        continue;
                    }

                    // The target side is checked first: an entry without a target account is an
                    // expense, one without a withdraw account is income, and one with both is a
                    // transfer.
                    Section section = null;
                    if (trans.TargetAccountID == 0)
                        section = expense;
                    else if (trans.WithdrawAccountID == 0)
                        section = income;
                    else
                        section = transfer;

                    // GetTopParent takes the transaction's field and the current filter for that
                    // field. A zero result means the entry stays an individual row.
                    long id = 0;
                    switch (mGroupMode) {
                        case GROUP_CATEGORIES:
                            id = DataBase.GetTopParent(trans.CategoryID, mCategoryID);
                            break;
                        case GROUP_FAMILY:
                            id = DataBase.GetTopParent(trans.FamilyID, mFamilyID);
                            break;
                        case GROUP_PAYEE:
                            id = DataBase.GetTopParent(trans.PayeeID, mPayeeID);
                            break;
                        case GROUP_PROJECTS:
                            id = DataBase.GetTopParent(trans.ProjectID, mProjectID);
                            break;
                        default:
                            id = 0;
                            break;
                    }

                    Category curCategory = null;

                    // Categories are reused by ID within a section, so each section holds at most
                    // one Category object per top-level ID. The Category from GetCategory receives
                    // the Amount sums below.
                    if (id != 0) {
                        for (Category category : section.Categories) {
                            if (category.ID() == id) {
                                curCategory = category;
                                break;
                            }
                        }
                        if (curCategory == null) {
                            curCategory = DataBase.GetCategory(id);
                            section.Categories.add(curCategory);
                        }
                    } else {
                        section.Entries.add(new Node(trans));
                    }

                    // As in the date layout, past uncleared entries are listed but left out of the
                    // category, section and grand totals.
                    if (trans.Cleared != Transaction.CS_NON_CLEARED ||
                            trans.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                        if (curCategory != null)
                            curCategory.Amount += trans.Amount;
                        section.Amount += trans.Amount;
                        totals.Amount += trans.Amount;
                    }
                }

                // Largest absolute amount first, with differences under 1e-13 treated as equal.
                // For example, -50 sorts above 20.
                Comparator<Category> categoryComparator = new Comparator<Category>() {
                    @Override
                    public int compare(Category c1, Category c2) {
                        if (Math.abs(Math.abs(c1.Amount) - Math.abs(c2.Amount)) < 1e-13)
                            return 0;
                        return Math.abs(c1.Amount) < Math.abs(c2.Amount) ? 1 : -1;
                    }
                };

                // Sorts individual rows by absolute transaction amount, largest first. Only
                // transaction nodes exist in this layout, since splits are not built here.
                Comparator<Node> nodeComparator = new Comparator<Node>() {
                    @Override
                    public int compare(Node n1, Node n2) {
                        if (n1.Transaction == null && n2.Transaction == null)
                            return 0;
                        if (Math.abs(Math.abs(n1.Transaction.Amount) - Math.abs(n2.Transaction.Amount)) < 1e-13)
                            return 0;
                        return Math.abs(n1.Transaction.Amount) < Math.abs(n2.Transaction.Amount) ? 1 : -1;
                    }
                };

                Collections.sort(income.Categories, categoryComparator);
                Collections.sort(expense.Categories, categoryComparator);
                Collections.sort(transfer.Categories, categoryComparator);

                Collections.sort(income.Entries, nodeComparator);
                Collections.sort(expense.Entries, nodeComparator);
                Collections.sort(transfer.Entries, nodeComparator);

                // Empty sections are left out, and the totals row is added only when some section
                // remains.
                if (!income.Categories.isEmpty() || !income.Entries.isEmpty())
                    mData.add(income);
                if (!expense.Categories.isEmpty() || !expense.Entries.isEmpty())
                    mData.add(expense);
                if (!transfer.Categories.isEmpty() || !transfer.Entries.isEmpty())
                    mData.add(transfer);
                if (!mData.isEmpty())
                    mData.add(totals);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // While detached, the task stays in mLoadDataTask so onActivityCreated can show its
            // result after the fragment is attached again.
            if (getContext() != null) {
                mLoadDataTask = null;
                if (!isCancelled())
                    displayData();
            }
        }
    }

    /**
     * Shows mData if a load has produced it, and otherwise starts one. The loading view is hidden
     * only when the fade-out ends.
     */
    public void displayData() {
        Animation animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (mData != null) {
            mLoadingView.startAnimation(animationFadeOut);
            mEmptyView.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
            ((TransactionsArrayAdapter) mRecyclerView.getAdapter()).setData(mData);
            // Offset 0 puts the first row that is not in the future at the top of the screen.
            if (mForceScroll) {
                LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                llm.scrollToPositionWithOffset(mForceScrollPosition, 0);
            }
            mListener.onDataLoaded();
        } else {
            updateData();
        }
    }

    /**
     * Grouping is ignored for overviews and loans, which always use date sections. A real change
     * reloads, because grouping changes how sections are built.
     */
    public void setGroupMode(int mode) {
        if (!mOverviewMode && mLoanID == 0 && mGroupMode != mode) {
            mGroupMode = mode;
            updateData();
        }
    }

    /**
     * The view mode only changes what each row shows, so rebinding is enough and no reload is
     * needed. It has no effect while the list is grouped.
     */
    public void setViewMode(int mode) {
        if (mGroupMode != GROUP_NONE)
            return;

        if (mViewMode != mode) {
            mViewMode = mode;
            ((TransactionsArrayAdapter) mRecyclerView.getAdapter()).notifyDataSetChanged();
        }
    }

    public void setShowHiddenAccounts(boolean show) {
        // The new setting takes effect only on the next load; nothing reloads here.
        mShowHiddenAccounts = show;
    }

    /**
     * Drops the data only when no load is pending, so the next displayData reloads. A pending
     * task's result is kept and shown when it completes.
     */
    public void clearData() {
        if (mLoadDataTask == null)
            mData = null;
    }

    /**
     * With copy set, the editor receives the same IDs plus the copy flag. The schedule ID is
     * passed so template entries open their template.
     */
    public void editTransaction(Transaction transaction, boolean copy) {
        Intent intent = new Intent(getActivity(), ActivityEditTransaction.class);

        intent.putExtra("com.sydeza.finance.transactionID", transaction.ID());
        intent.putExtra("com.sydeza.finance.scheduleTransactionID", transaction.ScheduleID);
        intent.putExtra("com.sydeza.finance.copyEntry", copy);

        startActivityForResult(intent, 0);
    }

    /**
     * A zero transactionID is passed when the split row itself, not one of its parts, is tapped.
     */
    public void editSplit(long splitID, long transactionID) {
        Intent intent = new Intent(getActivity(), ActivityEditSplit.class);

        intent.putExtra("com.sydeza.finance.splitID", splitID);
        intent.putExtra("com.sydeza.finance.transactionID", transactionID);

        startActivityForResult(intent, 0);
    }

    public void addSplit() {
        // Without premium, once DataBase.transactionsCount() reaches 199 the premium screen opens
        // instead of the split editor. Its return still runs onActivityResult and reloads.
        if (!SydezaFinanceApplication.storeManager.isPremiumEnabled() &&
                DataBase.transactionsCount() >= 199L) {
            startActivityForResult(new Intent(getActivity(), ActivityPremiumVersion.class), 0);
            return;
        }

        Intent intent = new Intent(getActivity(), ActivityEditSplit.class);

        // The first account in the list becomes the default account, as in addTransaction.
        if (mAccounts.length > 0)
            intent.putExtra("com.sydeza.finance.accountID", mAccounts[0]);

        startActivityForResult(intent, 0);
    }

    public void addTransaction() {
        Intent intent = new Intent(getActivity(), ActivityEditTransaction.class);

        // The current filters become defaults for the new entry, so an entry added from a category
        // or loan view starts in that category or loan.
        intent.putExtra("com.sydeza.finance.categoryID", mCategoryID);
        intent.putExtra("com.sydeza.finance.familyID", mFamilyID);
        intent.putExtra("com.sydeza.finance.payeeID", mPayeeID);
        intent.putExtra("com.sydeza.finance.projectID", mProjectID);
        intent.putExtra("com.sydeza.finance.loanID", mLoanID);

        if (mAccounts.length > 0)
            intent.putExtra("com.sydeza.finance.accountID", mAccounts[0]);

        // When the interval is a single day, that day is passed as the default date.
        if (DataBase.IntervalBegin().equals(DataBase.IntervalEnd()))
            intent.putExtra("com.sydeza.finance.DateMessage", DataBase.IntervalBegin());

        startActivityForResult(intent, 0);
    }

    public void taskResult(Boolean result) {
        // A reference comparison against the Boolean.TRUE constant, which every task here returns
        // on success. On success the list reloads, the host is notified and a sync upload is
        // started. On failure, including a read-only refusal, only a short snackbar appears.
        if (result == Boolean.TRUE) {
            updateData();
            mListener.onDataUpdated();
            SydezaFinanceApplication.UploadAutoSyncData();
        } else {
            Snackbar.make(mRecyclerView,
                    getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * A row entry holding either a transaction or a merged split. Each constructor sets one of the
     * two, and the adapter tells them apart by Split being non-null.
     */
    private static class Node {
        public Transaction Transaction;
        public Split Split;

        Node(Transaction transaction) {
            this.Transaction = transaction;
        }

        Node(Split split) {
            this.Split = split;
        }
    }

    /**
     * One list group: a header row, then its Categories rows, then its Entries rows, then an
     * optional footer. Amount is the header sum, and Day is the whole-day index used for ordering.
     */
    private static class Section {
        String Name;
        ArrayList<Category> Categories;
        ArrayList<Node> Entries;
        double Amount;
        double Balance;
        /**
         * The day index comes from integer division of the date's milliseconds by MILSEC_PER_DAY,
         * so every time within a day gives the same value.
         */
        long Day;
        /**
         * Total marks a grand-total section. MissedUncleared marks the section of past uncleared
         * entries, whose header shows a count instead of an amount.
         */
        boolean Total;
        boolean MissedUncleared;
        boolean hasFooter;
        boolean showBalance;

        Section(String name) {
            this.Name = name;
            this.Amount = 0;
            this.Categories = new ArrayList<>();
            this.Entries = new ArrayList<>();
            this.MissedUncleared = false;
            this.Total = false;
            this.hasFooter = false;
            this.showBalance = false;
        }
    }

    /**
     * Filled by loan loads and saved in onSaveInstanceState, so the host can read loan details
     * after the list loads.
     */
    public Loan getLoan() {
        return mLoan;
    }

    public Budget getBudget() {
        return mBudget;
    }

    /**
     * The empty bind methods let the adapter call the bind method for the row's position without
     * casting. Each subclass overrides only its own kind.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        protected TextView mAmountText;

        BaseViewHolder(View itemView) {
            super(itemView);
            mNameText = itemView.findViewById(R.id.name);
            mAmountText = itemView.findViewById(R.id.amount);
        }

        public void bindFooter(Section section) {
        }

        public void bindHeader(Section section) {
        }

        public void bindTransaction(Transaction transaction, Section section) {
        }

        public void bindCategory(Section section, Category category) {
        }

        public void bindSplit(Split split, Section section) {
        }
    }

    /**
     * Header row for a section. Uncleared sections are shown in the accent color with their entry
     * count in place of a sum.
     */
    private class HeaderViewHolder extends BaseViewHolder {

        private Section mSection;

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindHeader(Section section) {
            mSection = section;
            mNameText.setText(mSection.Name);
            mNameText.setTextColor(ContextCompat.getColor(getContext(),
                    mSection.MissedUncleared ? R.color.colorAccent : R.color.textColorSecondary));
            // The count includes merged split rows as single entries.
            if (mSection.MissedUncleared)
                mAmountText.setText(String.valueOf(mSection.Entries.size()));
            else
                mAmountText.setText(DataBase.FormatCurrency(mSection.Amount, mCurrencyID, true));
            mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                    mSection.MissedUncleared ? R.color.colorAccent : R.color.textColorSecondary));
        }
    }

    /**
     * Footer row showing only the section amount, with no label.
     */
    private class FooterViewHolder extends BaseViewHolder {

        private Section mSection;

        FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindFooter(Section section) {
            mSection = section;
            mNameText.setText(null);
            mAmountText.setText(DataBase.FormatCurrency(mSection.Amount, mCurrencyID, true));
        }
    }

    /**
     * Row for one aggregated category in grouped mode. A tap drills down, and a long press offers
     * a budget setup, an edit or a delete.
     */
    private class CategoryViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        private ImageView mIcon;
        private TextView mIconText;
        private View mIconBackground;
        private TextView mCommentText;
        private TextView mPercentText;

        private Category mCategory;

        private CategoryViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.icon);
            mIconText = itemView.findViewById(R.id.icon_text);
            mIconBackground = itemView.findViewById(R.id.icon_background);
            mCommentText = itemView.findViewById(R.id.comment);
            mPercentText = itemView.findViewById(R.id.percent);

            itemView.findViewById(R.id.clickable).setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        @Override
        public void bindCategory(Section section, Category category) {
            mCategory = category;

            Utils.setCategoryImage(getContext().getAssets(), mIcon, mIconText, mIconBackground,
                    category.ImageIndex, category.Name, category.ID());

            mNameText.setText(mCategory.Name);
            mCommentText.setText(mCategory.Comment);
            // The comment is dereferenced here, so a Category from GetCategory is expected to have
            // a non-null Comment.
            mCommentText.setVisibility(mCategory.Comment.isEmpty() ? View.GONE : View.VISIBLE);

            // Share of the section total. For example, a -30 category in a -120 expense section
            // gives 25.0%. A section total within 1e-13 of zero gives 0 instead of dividing.
            double percent = (Math.abs(section.Amount) > 1E-13 ? ((mCategory.Amount / section.Amount * 100.0)) : 0.0);
            String percentStr = DataBase.FormatDouble(percent, 1) + "%";
            mPercentText.setText(percentStr);

            mAmountText.setText(DataBase.FormatCurrency(mCategory.Amount, mCurrencyID));
            mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                    mCategory.Amount < -1E-13 ? R.color.colorRed : R.color.colorGreen));
        }

        @Override
        public void onClick(View v) {
            // Category ID 0 ignores taps. Each grouped mode puts the tapped ID into its own slot
            // and keeps the other three filters, so a drill-down narrows the current view.
            if (mCategory != null &&
                    mCategory.ID() != 0) {

                switch (mGroupMode) {
                    case GROUP_CATEGORIES:
                        mListener.onDrillDown(mCategory.Name,
                                mCategory.ID(), mFamilyID, mPayeeID, mProjectID);
                        break;
                    case GROUP_FAMILY:
                        mListener.onDrillDown(mCategory.Name,
                                mCategoryID, mCategory.ID(), mPayeeID, mProjectID);
                        break;
                    case GROUP_PAYEE:
                        mListener.onDrillDown(mCategory.Name,
                                mCategoryID, mFamilyID, mCategory.ID(), mProjectID);
                        break;
                    case GROUP_PROJECTS:
                        mListener.onDrillDown(mCategory.Name,
                                mCategoryID, mFamilyID, mPayeeID, mCategory.ID());
                        break;
                }
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // No menu is offered for ID 0. Delete is disabled for read-only categories.
            if (mCategory != null &&
                    mCategory.ID() != 0) {
                menu.setHeaderTitle(mCategory.Name);

                menu.add(0, R.id.button_setup_budget, 1, R.string.loc_6003)
                        .setOnMenuItemClickListener(this);

                menu.add(0, R.id.button_edit, 2, R.string.loc_5)
                        .setOnMenuItemClickListener(this);

                menu.add(0, R.id.button_delete, 3, R.string.loc_6)
                        .setOnMenuItemClickListener(this)
                        .setEnabled(!DataBase.isCategoryReadOnly(mCategory));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mCategory != null &&
                    mCategory.ID() != 0) {

                int id = item.getItemId();

                if (id == R.id.button_delete) {
                    // Code 0 tells DeleteEntryTask to delete a category.
                    new DeleteEntryTask().execute(mCategory.ID(), 0L);
                    return true;
                }

                if (id == R.id.button_edit) {
                    Intent intent = new Intent(getContext(), ActivityEditCategory.class);
                    intent.putExtra("com.sydeza.finance.categoryID", mCategory.ID());

                    startActivityForResult(intent, 0);
                    return true;
                }

                if (id == R.id.button_setup_budget) {
                    Intent intent = new Intent(getContext(), ActivityEditBudget.class);
                    intent.putExtra("com.sydeza.finance.budgetTitle", mCategory.Name);
                    // The budget editor is prefilled with the category's absolute amount in the
                    // list currency, and the tapped ID goes into the extra that matches the
                    // current group mode.
                    intent.putExtra("com.sydeza.finance.Amount", Math.abs(mCategory.Amount));
                    intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID);

                    switch (mGroupMode) {
                        case GROUP_CATEGORIES:
                            intent.putExtra("com.sydeza.finance.categoryID", mCategory.ID());
                            break;
                        case GROUP_FAMILY:
                            intent.putExtra("com.sydeza.finance.familyID", mCategory.ID());
                            break;
                        case GROUP_PAYEE:
                            intent.putExtra("com.sydeza.finance.payeeID", mCategory.ID());
                            break;
                        case GROUP_PROJECTS:
                            intent.putExtra("com.sydeza.finance.projectID", mCategory.ID());
                            break;
                    }

                    startActivityForResult(intent, 0);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Row for a single transaction, or for a template occurrence when ScheduleID is non-zero. It
     * shows the icon or comment, the amount, details and cleared status, and edits the status
     * directly through its checkbox.
     */
    private class TransactionViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        Transaction mTransaction;

        protected final ImageView Icon;
        protected final TextView IconText;
        protected final View IconBackground;
        protected final TextView CommentText;
        protected final TextView DetailsText;
        protected final ImageView StatusImage;
        protected final AppCompatCheckBox CheckBox;

        private TransactionViewHolder(View itemView) {
            super(itemView);
            Icon = itemView.findViewById(R.id.icon);
            IconText = itemView.findViewById(R.id.icon_text);
            IconBackground = itemView.findViewById(R.id.icon_background);
            CommentText = itemView.findViewById(R.id.comment);
            DetailsText = itemView.findViewById(R.id.details);
            StatusImage = itemView.findViewById(R.id.status_icon);
            CheckBox = itemView.findViewById(R.id.checkbox);

            itemView.findViewById(R.id.clickable).setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        @Override
        public void bindTransaction(Transaction transaction, Section section) {
            mTransaction = transaction;

            // Holders are recycled, so the previous row's listener is removed before setChecked
            // runs; otherwise binding would start a status task for the old transaction.
            CheckBox.setOnCheckedChangeListener(null);

            if (mTransaction.Name == null)
                mTransaction.Name = DataBase.GetString(mTransaction.NameID);

            mNameText.setText(mTransaction.Name);

            Category category = null;

            // In grouped lists the group mode picks the icon field; ungrouped lists use the view
            // mode.
            int viewMode = mGroupMode == GROUP_NONE ? mViewMode : mGroupMode;

            // GetCategory(0) serves as the "no icon" default. A field is shown only when the view
            // isn't already filtered to that same value, since every row would otherwise repeat
            // it.
            category = DataBase.GetCategory(0L);
            if (viewMode == GROUP_CATEGORIES &&
                    (mCategoryID == 0 || mCategoryID != mTransaction.CategoryID))
                category = DataBase.GetCategory(mTransaction.CategoryID);
            if (viewMode == GROUP_FAMILY &&
                    (mFamilyID == 0 || mFamilyID != mTransaction.FamilyID))
                category = DataBase.GetCategory(mTransaction.FamilyID);
            if (viewMode == GROUP_PAYEE &&
                    (mPayeeID == 0 || mPayeeID != mTransaction.PayeeID))
                category = DataBase.GetCategory(mTransaction.PayeeID);
            if (viewMode == GROUP_PROJECTS &&
                    (mProjectID == 0 || mProjectID != mTransaction.ProjectID))
                category = DataBase.GetCategory(mTransaction.ProjectID);

            // A real category shows its icon and name. Otherwise the row falls back to the
            // transaction's own comment, hidden when empty.
            if (category.ID() != 0) {
                IconBackground.setVisibility(View.VISIBLE);
                Utils.setCategoryImage(requireContext().getAssets(), Icon, IconText,
                        IconBackground, category.ImageIndex, category.Name, category.ID());
                CommentText.setText(category.Name);
                CommentText.setVisibility(View.VISIBLE);
            } else {
                if (mTransaction.Comment == null)
                    mTransaction.Comment = DataBase.GetString(mTransaction.CommentID);
                IconBackground.setVisibility(View.GONE);
                CommentText.setText(mTransaction.Comment);
                CommentText.setVisibility(mTransaction.Comment == null || mTransaction.Comment.isEmpty() ?
                        View.GONE : View.VISIBLE);
            }

            // These views show the signed amount in the list currency. Multi-account lists instead
            // show each side in its own account currency.
            if ((mLoanID != 0 || mBudgetID != 0) ||
                    mAccounts.length == 1 ||
                    (mGroupMode != GROUP_NONE) ||
                    (mReportsMode && mReportBalance)) {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.Amount, mCurrencyID));
                mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                        mTransaction.Amount < -1E-13 ? R.color.colorRed : R.color.colorGreen));
            } else {
                // Income shows the target amount in green and an expense the negated withdraw
                // amount in red. A transfer is neutral, and shows one amount when both accounts
                // share a currency and there is no tax.
                if (mTransaction.WithdrawAccountID == 0) {
                    mAmountText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount,
                            DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true));
                    mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.colorGreen));
                } else if (mTransaction.TargetAccountID == 0) {
                    mAmountText.setText(DataBase.FormatCurrency(
                            mTransaction.WithdrawAmount * -1.0,
                            DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
                    mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.colorRed));
                } else {
                    long withdrawCurrencyID = DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID);
                    long targetCurrencyID = DataBase.GetAccountCurrency(mTransaction.TargetAccountID);
                    if (withdrawCurrencyID == targetCurrencyID && mTransaction.Tax == 0.0) {
                        mAmountText.setText(DataBase.FormatCurrency(
                                mTransaction.WithdrawAmount,
                                withdrawCurrencyID, true));
                    } else {
                        String withdrawText = DataBase.FormatCurrency(mTransaction.WithdrawAmount, withdrawCurrencyID, true);
                        String targetText = DataBase.FormatCurrency(mTransaction.TargetAmount, targetCurrencyID, true);
                        // Both amounts are shown with an arrow. The line break goes before the
                        // arrow when the withdraw text is longer, and after it otherwise.
                        mAmountText.setText(withdrawText + (withdrawText.length() > targetText.length() ? "\n\u2192 " : " \u2192\n") + targetText);
                    }
                    mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.textColorPrimary));
                }
            }

            // The uncleared section and grouped lists show the date, because their rows are not
            // under a date header.
            if (section.MissedUncleared || !(mOverviewMode ||
                    mGroupMode == GROUP_NONE ||
                    mLoanID != 0)) {
                DetailsText.setText(DataBase.FormatDate(mTransaction.Date));
            } else {
                // Loan and budget rows show the remaining amount; multi-account rows show the
                // account or the transfer route; single-account and balance-report rows show the
                // running balance.
                if (mLoanID != 0 || mBudgetID != 0) {
                    DetailsText.setText(DataBase.FormatCurrency(mTransaction.Remainder, mCurrencyID));
                } else if (mAccounts.length != 1 && !(mReportsMode && mReportBalance)) {
                    if (mTransaction.WithdrawAccountID == 0) {
                        DetailsText.setText(DataBase.GetAccountName(mTransaction.TargetAccountID));
                    } else if (mTransaction.TargetAccountID == 0) {
                        DetailsText.setText(DataBase.GetAccountName(mTransaction.WithdrawAccountID));
                    } else {
                        String withdrawAccountName = DataBase.GetAccountName(mTransaction.WithdrawAccountID);
                        String targetAccountName = DataBase.GetAccountName(mTransaction.TargetAccountID);

                        // The line break is placed the same way as for the amounts, depending on
                        // which account name is longer.
                        DetailsText.setText(withdrawAccountName + (withdrawAccountName.length() > targetAccountName.length() ? "\n\u2192 " : " \u2192\n") + targetAccountName);
                    }
                } else {
                    DetailsText.setText(DataBase.FormatCurrency(mTransaction.Balance, mCurrencyID, false));
                }
            }

            // Ghost entries, and any entry dated after today, show a clock and offer no checkbox,
            // so they cannot be cleared from the list.
            if (mTransaction.IsGhost || // Planed
                    mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY > DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                CheckBox.setVisibility(View.GONE);
                StatusImage.setVisibility(View.VISIBLE);
                StatusImage.setImageResource(R.drawable.ic_clock_grey600_24dp);
            } else {
                // CS_RECONCILED shows a fixed double tick. CS_NON_CLEARED and CS_CLEARED map to an editable checkbox.
                if (mTransaction.Cleared == Transaction.CS_RECONCILED) {
                    CheckBox.setVisibility(View.GONE);
                    StatusImage.setVisibility(View.VISIBLE);
                    StatusImage.setImageResource(R.drawable.ic_check_all_grey600_24dp);
                } else {
                    StatusImage.setVisibility(View.GONE);
                    CheckBox.setVisibility(View.VISIBLE);
                    CheckBox.setChecked(mTransaction.Cleared == Transaction.CS_CLEARED);
                    // The listener is attached after setChecked, so showing the stored state does
                    // not trigger a write. A toggle writes cleared or uncleared and then reloads
                    // through taskResult.
                    CheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> new SetTransactionStatusTask(mTransaction, isChecked ? Transaction.CS_CLEARED : Transaction.CS_NON_CLEARED).execute());
                }
            }

            // Past uncleared entries are shown in the secondary color for both name and amount.
            // Other rows reset only the name color and keep the amount color set above.
            if (mTransaction.Cleared == Transaction.CS_NON_CLEARED &&
                    mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
                mNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            } else {
                mNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
            }
        }

        @Override
        public void onClick(View view) {
            // Tapping a split part opens the split editor on that part's split, so the parts are
            // edited together.
            if (mTransaction.SplitID != 0) {
                editSplit(mTransaction.SplitID, mTransaction.ID());
            } else {
                editTransaction(mTransaction, false);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Rows without an ID get no menu. Approve appears only for past, uncleared,
            // non-template entries, and Apply only for template occurrences; each is disabled when
            // read-only.
            if (mTransaction != null &&
                    mTransaction.ID() != 0) {
                menu.setHeaderTitle(mNameText.getText());

                if (mTransaction.ScheduleID == 0 &&
                        mTransaction.Cleared == Transaction.CS_NON_CLEARED &&
                        mTransaction.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                    MenuItem item = menu.add(0, R.id.button_approve, 0, R.string.loc_32004);
                    item.setEnabled(!DataBase.isTransactionIDReadOnly(mTransaction.ID()));
                    item.setOnMenuItemClickListener(this);
                }

                if (mTransaction.ScheduleID != 0) {
                    MenuItem item = menu.add(0, R.id.button_apply, 1, R.string.loc_1086);
                    item.setEnabled(!DataBase.isTemplateIDReadOnly(mTransaction.ScheduleID));
                    item.setOnMenuItemClickListener(this);
                }

                menu.add(0, R.id.button_copy, 2, R.string.loc_10)
                        .setOnMenuItemClickListener(this);

                menu.add(0, R.id.button_edit, 3, R.string.loc_5)
                        .setOnMenuItemClickListener(this);

                menu.add(0, R.id.button_delete, 4, R.string.loc_6)
                        .setOnMenuItemClickListener(this)
                        .setEnabled(!DataBase.isTransactionReadOnly(mTransaction));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mTransaction != null &&
                    mTransaction.ID() != 0) {

                switch (item.getItemId()) {
                    // Approve sets cleared status; the same task handles templates, although this
                    // item is offered only for non-templates.
                    case R.id.button_approve:
                        new SetTransactionStatusTask(mTransaction, Transaction.CS_CLEARED)
                                .execute();
                        return true;

                    case R.id.button_copy:
                        editTransaction(mTransaction, true);
                        return true;

                    case R.id.button_edit:
                        // Edit reuses the tap handler, so split parts open the split editor here
                        // too.
                        onClick(null);
                        return true;

                    case R.id.button_delete:
                        // A plain entry is deleted by ID with code 1. A template occurrence
                        // deletes its template with code 2, which removes the schedule rather than
                        // a single date.
                        if (mTransaction.ScheduleID == 0) {
                            new DeleteEntryTask()
                                    .execute(mTransaction.ID(), 1L);
                        } else {
                            new DeleteEntryTask()
                                    .execute(mTransaction.ScheduleID, 2L);
                        }
                        return true;

                    case R.id.button_apply:
                        // Applying a template passes its schedule ID to
                        // DataBase.ApplyScheduleTransaction.
                        new ApproveTemplateTask()
                                .execute(mTransaction.ScheduleID);
                        return true;
                }
            }

            return false;
        }
    }

    /**
     * Row for a merged split whose Amount and Cleared were summed and combined by LoadDataTask.
     * Its checkbox and menu write to the split and all of its parts.
     */
    private class SplitViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        protected final ImageView Icon;
        protected final TextView IconText;
        protected final View IconBackground;
        protected final TextView CommentText;
        protected final TextView DetailsText;
        protected final ImageView StatusImage;
        protected final AppCompatCheckBox CheckBox;

        private Split mSplit;

        SplitViewHolder(View itemView) {
            super(itemView);
            Icon = itemView.findViewById(R.id.icon);
            IconText = itemView.findViewById(R.id.icon_text);
            IconBackground = itemView.findViewById(R.id.icon_background);
            CommentText = itemView.findViewById(R.id.comment);
            DetailsText = itemView.findViewById(R.id.details);
            StatusImage = itemView.findViewById(R.id.status_icon);
            CheckBox = itemView.findViewById(R.id.checkbox);

            itemView.findViewById(R.id.clickable).setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
        }

        @Override
        public void bindSplit(Split split, Section section) {
            mSplit = split;

            // Cleared before binding for the same recycling reason as in the transaction row.
            CheckBox.setOnCheckedChangeListener(null);

            Icon.setImageResource(R.drawable.ic_receipt_grey600_36dp);

            if (mSplit.Name == null)
                mSplit.Name = DataBase.GetString(mSplit.NameID);

            // A split without a name shows a fixed fallback label.
            mNameText.setText(mSplit.Name.isEmpty() ? getResources().getString(R.string.loc_23009) : mSplit.Name);

            CommentText.setText(mSplit.Comment);
            CommentText.setVisibility(mSplit.Comment.isEmpty() ? View.GONE : View.VISIBLE);

            // With one account the amount is shown in the list currency. Otherwise it is converted
            // with GetExRate into the split account's currency.
            if (mAccounts.length == 1) {
                mAmountText.setText(DataBase.FormatCurrency(mSplit.Amount, mCurrencyID, false));
            } else {
                mAmountText.setText(DataBase.FormatCurrency(
                        mSplit.Amount * DataBase.GetExRate(mCurrencyID, DataBase.GetAccountCurrency(mSplit.AccountID)),
                        DataBase.GetAccountCurrency(mSplit.AccountID), true));
            }
            mAmountText.setTextColor(ContextCompat.getColor(getContext(),
                    mSplit.Amount < -1E-13 ? R.color.colorRed : R.color.colorGreen));

            // The uncleared section shows the split's date. Single-account and balance-report
            // lists show the balance, and other lists show the account name.
            if (section.MissedUncleared) {
                DetailsText.setText(DataBase.FormatDate(split.Date));
            } else if (mAccounts.length == 1 || (mReportsMode && mReportBalance)) {
                DetailsText.setText(DataBase.FormatCurrency(mSplit.Balance, mCurrencyID, false));
            } else {
                DetailsText.setText(DataBase.GetAccountName(mSplit.AccountID));
            }

            if (mSplit.Cleared == Transaction.CS_RECONCILED) {
                CheckBox.setVisibility(View.GONE);
                StatusImage.setVisibility(View.VISIBLE);
                StatusImage.setImageResource(R.drawable.ic_check_all_grey600_24dp);
            } else {
                StatusImage.setVisibility(View.GONE);
                CheckBox.setVisibility(View.VISIBLE);
                CheckBox.setChecked(mSplit.Cleared == Transaction.CS_CLEARED);
                // Toggling sets the new status on the split and on every part transaction.
                CheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> new SetSplitStatusTask(mSplit.ID(), isChecked ? Transaction.CS_CLEARED : Transaction.CS_NON_CLEARED).execute());
            }

            if (mSplit.Cleared == Transaction.CS_NON_CLEARED &&
                    split.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                mAmountText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
                mNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            } else {
                mNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
            }
        }

        @Override
        public void onClick(View view) {
            // Passing transaction ID 0 opens the split itself rather than one of its parts.
            editSplit(mSplit.ID(), 0);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (mSplit != null) {
                // Approve is offered only for past uncleared splits. Copy, Edit and Delete are
                // always present, and Delete is disabled when the split is read-only.
                menu.setHeaderTitle(mSplit.Name.isEmpty() ? getResources().getString(R.string.loc_23009) : mSplit.Name);

                if (mSplit.Cleared == Transaction.CS_NON_CLEARED &&
                        mSplit.Date.getTime() / Utils.MILSEC_PER_DAY <= DataBase.CurrentDate().getTime() / Utils.MILSEC_PER_DAY) {
                    menu.add(0, R.id.button_approve, 0, R.string.loc_32004)
                            .setOnMenuItemClickListener(this);
                }

                menu.add(0, R.id.button_copy, 2, R.string.loc_10)
                        .setOnMenuItemClickListener(this);

                menu.add(0, R.id.button_edit, 3, R.string.loc_5)
                        .setOnMenuItemClickListener(this);

                menu.add(0, R.id.button_delete, 4, R.string.loc_6)
                        .setOnMenuItemClickListener(this)
                        .setEnabled(!DataBase.isSplitReadOnly(mSplit));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mSplit != null) {
                switch (item.getItemId()) {
                    case R.id.button_copy:
                        // Copying runs at once in the background, without opening an editor.
                        new CopySplitTask()
                                .execute(mSplit.ID());
                        return true;

                    case R.id.button_approve:
                        new SetSplitStatusTask(mSplit.ID(), Transaction.CS_CLEARED)
                                .execute();
                        return true;

                    case R.id.button_edit:
                        editSplit(mSplit.ID(), 0);
                        return true;

                    case R.id.button_delete:
                        // Code 3 deletes the split.
                        new DeleteEntryTask()
                                .execute(mSplit.ID(), 3L);
                        return true;
                }
            }

            return false;
        }
    }

    /**
     * Flattens the section list into positions. Each section takes one header, its categories, its
     * entries and an optional footer, in that order. getItemViewType, onBindViewHolder and
     * getItemCount must walk the sections the same way.
     */
    private class TransactionsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        public ArrayList<Section> mValues = new ArrayList<>();

        TransactionsArrayAdapter() {
        }

        public void setData(ArrayList<Section> list) {
            // The list is used as given, so later changes to mData show only after a new setData
            // or notify call.
            mValues = list;
            notifyDataSetChanged();
        }

        /**
         * Types are 0 header, 1 footer, 2 category, 3 split and 4 transaction. Example with
         * section A (2 entries) and B (1 category): position 4 leaves p=1 after A, and p-1=0 is
         * below B's one category, so the result is 2.
         */
        @Override
        public int getItemViewType(int position) {
            int p = position;
            for (Section section : mValues) {
                if (p <= 0)
                    return 0;

                // The footer check is made before categories are subtracted, so the position
                // counts from the section's header.
                if (section.hasFooter && p == section.Categories.size() + section.Entries.size() + 1)
                    return 1;

                if (p - 1 < section.Categories.size())
                    return 2;

                // From here p counts past the categories, so p-1 indexes Entries.
                p = p - section.Categories.size();

                if (p - 1 < section.Entries.size())
                    return section.Entries.get(p - 1).Split != null ? 3 : 4;

                // Moves past this section's header, entries and footer, so p is relative to the
                // next section's header.
                p = p - 1 - section.Entries.size();
                if (section.hasFooter)
                    p--;
            }

            return 0;
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Split rows and transaction rows share one layout and differ only in the holder. Any
            // type above 3 becomes a transaction row.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_transaction_header, parent, false);
                return new HeaderViewHolder(view);
            }
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_transaction_footer, parent, false);
                return new FooterViewHolder(view);
            }
            if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_transaction_category, parent, false);
                return new CategoryViewHolder(view);
            }
            if (viewType == 3) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_transaction2, parent, false);
                return new SplitViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_transaction2, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // The same walk as in getItemViewType, so the holder created for a position always
            // receives the matching bind call.
            int p = position;
            for (Section section : mValues) {
                if (p <= 0) {
                    holder.bindHeader(section);
                    break;
                }
                if (section.hasFooter && p == section.Categories.size() + section.Entries.size() + 1) {
                    holder.bindFooter(section);
                    break;
                }
                if (p - 1 < section.Categories.size()) {
                    holder.bindCategory(section, section.Categories.get(p - 1));
                    break;
                }
                p = p - section.Categories.size();
                if (p - 1 < section.Entries.size()) {
                    if (section.Entries.get(p - 1).Split != null)
                        holder.bindSplit(section.Entries.get(p - 1).Split, section);
                    else
                        holder.bindTransaction(section.Entries.get(p - 1).Transaction, section);
                    break;
                }
                p = p - 1 - section.Entries.size();
                if (section.hasFooter) {
                    p--;
                }
            }
        }

        @Override
        public int getItemCount() {
            int c = 0;
            for (Section section : mValues) {
                // Each section adds its header, categories and entries, plus one when it has a
                // footer.
                c = c + section.Categories.size() + section.Entries.size() + 1 + (section.hasFooter ? 1 : 0);
            }
            return c;
        }
    }

    /**
     * Copies a split and every part transaction onto the new split ID. A read-only split returns
     * FALSE before any write.
     */
    private class CopySplitTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... longs) {

            if (DataBase.isSplitIDReadOnly(longs[0]))
                return Boolean.FALSE;

            // InitUndo runs before the first write, as in the other tasks, so the whole copy is
            // recorded as one addition.
            DataBase.InitUndo(DataBase.UNDO_ADD);

            long newSplitID = DataBase.AddSplit(DataBase.GetSplit(longs[0]));
            Transaction[] transactions = DataBase.GetSplitTransactions(longs[0]);
            for (Transaction transaction : transactions) {
                // Each part is re-pointed to the new split before it is added, so the copy owns
                // its parts.
                transaction.SplitID = newSplitID;
                DataBase.AddTransaction(transaction);
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            taskResult(success);
        }

    }

    /**
     * Sets one status on the split record and on each of its part transactions. A read-only split
     * writes nothing and reports failure.
     */
    private class SetSplitStatusTask extends AsyncTask<Void, Void, Boolean> {
        long mID;
        int mStatus;

        SetSplitStatusTask(long id, int status) {
            mID = id;
            mStatus = status;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            if (DataBase.isSplitIDReadOnly(mID))
                return Boolean.FALSE;

            DataBase.InitUndo(DataBase.UNDO_EDIT);

            Split split = DataBase.GetSplit(mID);
            split.Cleared = mStatus;
            DataBase.EditSplit(split);

            Transaction[] transactions = DataBase.GetSplitTransactions(mID);
            for (Transaction transaction : transactions) {
                transaction.Cleared = mStatus;
                DataBase.EditTransaction(transaction);
            }

            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            taskResult(success);
        }
    }

    /**
     * Sets the cleared status of one entry. For a template occurrence it changes the template's
     * transaction instead of a stored transaction.
     */
    private class SetTransactionStatusTask extends AsyncTask<Void, Void, Boolean> {
        long mID;
        boolean mIsTemplate;
        int mStatus;

        SetTransactionStatusTask(Transaction transaction, int status) {
            // A non-zero ScheduleID means the row comes from a template, so the write goes to the
            // template with that ID.
            mID = transaction.ScheduleID == 0 ? transaction.ID() : transaction.ScheduleID;
            mIsTemplate = transaction.ScheduleID != 0;
            mStatus = status;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (mIsTemplate) {
                if (DataBase.isTemplateIDReadOnly(mID))
                    return Boolean.FALSE;

                DataBase.InitUndo(DataBase.UNDO_EDIT);

                ScheduleTransaction schedule = DataBase.GetScheduleTransaction(mID);
                // The template is rewritten with its existing schedule, so only the status
                // changes.
                schedule.mTransaction.Cleared = mStatus;
                DataBase.EditTemplate(schedule.mTransaction, schedule.mSchedule);
            } else {
                if (DataBase.isTransactionIDReadOnly(mID))
                    return Boolean.FALSE;

                DataBase.InitUndo(DataBase.UNDO_EDIT);

                Transaction transaction = DataBase.GetTransaction(mID);
                transaction.Cleared = mStatus;
                DataBase.EditTransaction(transaction);
            }

            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            taskResult(success);
        }
    }

    /**
     * Applies the template with the given schedule ID, after the read-only check.
     */
    private class ApproveTemplateTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... longs) {

            if (DataBase.isTemplateIDReadOnly(longs[0]))
                return Boolean.FALSE;

            DataBase.InitUndo(DataBase.UNDO_EDIT);

            DataBase.ApplyScheduleTransaction(longs[0]);
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            taskResult(success);
        }
    }

    /**
     * The second argument selects the kind of entry to delete from the first argument's ID. Each
     * branch checks read-only first and calls InitUndo before deleting, so the snackbar's undo can
     * revert it.
     */
    private class DeleteEntryTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... longs) {
            // 0 - category
            // 1 - transaction
            // 2 - template
            // 3 - split

            if (longs[1] == 0L) {
                if (DataBase.isCategoryIDReadOnly(longs[0]))
                    return Boolean.FALSE;

                DataBase.InitUndo(DataBase.UNDO_DELETE);

                DataBase.DeleteCategory(longs[0]);
                return Boolean.TRUE;
            }

            if (longs[1] == 1L) {
                if (DataBase.isTransactionIDReadOnly(longs[0]))
                    return Boolean.FALSE;

                DataBase.InitUndo(DataBase.UNDO_DELETE);

                DataBase.DeleteTransaction(longs[0]);
                return Boolean.TRUE;
            }

            if (longs[1] == 2L) {
                if (DataBase.isTemplateIDReadOnly(longs[0]))
                    return Boolean.FALSE;

                DataBase.InitUndo(DataBase.UNDO_DELETE);

                DataBase.DeleteTemplate(longs[0]);
                return Boolean.TRUE;
            }

            if (longs[1] == 3L) {
                if (DataBase.isSplitIDReadOnly(longs[0]))
                    return Boolean.FALSE;

                DataBase.InitUndo(DataBase.UNDO_DELETE);

                DataBase.DeleteSplit(longs[0]);
                return Boolean.TRUE;
            }

            // An unknown kind code deletes nothing and is reported as a failure.
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // taskResult reloads first; on success a long snackbar then offers undo, which reverts
            // through DataBase.Undo, reloads, notifies the host and starts a sync upload.
            taskResult(success);

            if (success == Boolean.TRUE) {
                Snackbar.make(mRecyclerView,
                        getResources().getString(R.string.loc_62),
                        Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DataBase.Undo();
                                updateData();
                                mListener.onDataUpdated();
                                SydezaFinanceApplication.UploadAutoSyncData();
                            }
                        })
                        .show();
            }
        }
    }
}
