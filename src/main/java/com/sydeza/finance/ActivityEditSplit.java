/*
 * Provides the screen for editing a split, which is a group of transactions that share one
 * account, date, status, name and comment. A retained DataHolder fragment loads the split and then
 * its transactions on background tasks, and keeps both across activity recreation. When the split
 * arrives the activity calls setData; each time the list loads it calls displayData, which fills
 * the header and a RecyclerView with one row per transaction plus a footer total. Header edits
 * such as account, date, time, status, categories, tags and access are applied to every
 * transaction in memory and then saved through DataHolder.SaveData. Results from picker and
 * calculator screens return through onActivityResult, which ends by reloading the list unless a
 * read-only check returned first.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AutoCompleteItem;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.DelayAutoCompleteTextView;
import com.sydeza.finance.utils.DescriptionAutoCompleteAdapter;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Owns the views and drives the flow, while all data lives in mDataHolder so it survives
 * recreation. The click and toolbar handlers return early while mSplit or mTransactions is still
 * null, so they do nothing until both loads have finished.
 */
public class ActivityEditSplit extends BaseActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private EditText mNameText;
    private EditText mCommentText;
    private EditText mDateText;
    private EditText mTimeText;
    private EditText mAccountText;
    private ImageButton buttonStatus;
    public View mAccountIconBackground;
    public TextView mAccountIconText;
    private ImageView mAccountIcon;
    private Toolbar mToolbar;
    /**
     * The retained fragment, fetched again by its key in onCreate after recreation. The activity
     * reads and writes its fields directly.
     */
    private DataHolder mDataHolder;
    private RecyclerView mRecyclerView;
    private DelayAutoCompleteTextView mSearchText;
    private View mLoadingView;
    private FloatingActionButton mAddButton;

    /**
     * Headless fragment kept with setRetainInstance, so the loaded split, its transaction list and
     * any running tasks outlive activity recreation. It reaches the activity only through a weak
     * reference set in onAttach. A task that finishes while no activity is attached keeps its
     * field set, so the result can still be delivered later.
     */
    public static class DataHolder extends Fragment {
        public Split mSplit;
        /**
         * Cached result of isReadOnly. setData fills it for an existing split and it is saved in
         * the bundle; once it is true, isReadOnly returns true without asking the database.
         */
        public boolean mParentReadOnly;
        /**
         * Null means the list is not loaded yet or was dropped by onTrimMemory, and displayData
         * then starts a reload. After a load it is a fixed-size list backed by the array from the
         * database.
         */
        public List<Transaction> mTransactions;

        /**
         * Weak, so a finished task cannot hold a destroyed activity; each task checks it for null
         * before using it.
         */
        private WeakReference<ActivityEditSplit> mLinkedActivity;
        private LoadDataTask mLoadDataTask;
        private LoadTransactionsTask mLoadTransactionsTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            // Restore path: the transaction list comes back from the array that
            // onSaveInstanceState packed into the Split. If that array was null, mTransactions
            // stays null and displayData reloads it.
            if (savedInstanceState != null) {
                mSplit = (Split) savedInstanceState.getSerializable("mSplit");
                if (mSplit != null && mSplit.Transactions != null) {
                    mTransactions = Arrays.asList(mSplit.Transactions);
                }
                mParentReadOnly = savedInstanceState.getBoolean("mParentReadOnly");
            } else {
                mParentReadOnly = false;
            }

            // mLinkedActivity is already set here because onAttach runs before onCreate. An absent
            // splitID extra asks the database for split 0, and setData treats a split whose ID is
            // 0 as new.
            if (mSplit == null && mLoadDataTask == null && mLinkedActivity.get() != null) { // load the split when nothing was restored
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.get().getIntent().getLongExtra("com.sydeza.finance.splitID", 0));
            }
            // A task whose onPostExecute found no activity leaves its field non-null. These two
            // checks hand such a finished result to the activity and then clear the field.
            if (mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (mLinkedActivity.get() != null)
                    mLinkedActivity.get().setData();
                mLoadDataTask = null;
            }
            if (mLoadTransactionsTask != null && mLoadTransactionsTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (mLinkedActivity.get() != null)
                    mLinkedActivity.get().displayData();
                mLoadTransactionsTask = null;
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The list is not saved on its own. It travels inside the serialized Split as an
            // array, which onCreate turns back into the list. A split still loading, or a list
            // not loaded or dropped (see onTrimMemory), is saved as it is and loaded again.
            if (mSplit != null)
                mSplit.Transactions = mTransactions != null ? mTransactions.toArray(new Transaction[0]) : null;
            outState.putSerializable("mSplit", mSplit);
            outState.putBoolean("mParentReadOnly", mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mLinkedActivity = new WeakReference<>((ActivityEditSplit) context);
        }

        /**
         * Starts a reload of the transactions that also recomputes the split status, and does
         * nothing until the split is loaded. When the load ends, displayData runs through
         * onPostExecute.
         */
        public void updateTransactions() {
            if (mSplit != null) {
                mLoadTransactionsTask = new LoadTransactionsTask();
                mLoadTransactionsTask.execute();
            }
        }

        class LoadTransactionsTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... params) {
                // Runs on the worker thread. It writes both the list and the split status, which
                // displayData reads on the main thread after onPostExecute.
                mTransactions = Arrays.asList(DataBase.GetSplitTransactions(mSplit.ID()));
                // status: 0 pending, 1 cleared, 2 reconciled
                mSplit.Cleared = mTransactions.isEmpty() ? Transaction.CS_CLEARED : Transaction.CS_RECONCILED;
                // The split takes the lowest status among its transactions. It starts at
                // reconciled (cleared for an empty list); a pending transaction forces pending,
                // and a cleared one lowers reconciled to cleared but never raises pending.
                // Example: reconciled, cleared, pending gives reconciled, then cleared, then
                // pending; pending followed by cleared stays pending.
                for (Transaction transaction : mTransactions) {
                    if (transaction.Cleared == Transaction.CS_NON_CLEARED)
                        mSplit.Cleared = Transaction.CS_NON_CLEARED;
                    if (transaction.Cleared == Transaction.CS_CLEARED && mSplit.Cleared == Transaction.CS_RECONCILED)
                        mSplit.Cleared = Transaction.CS_CLEARED;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // With no activity attached the field stays set, so onCreate can deliver the
                // result once an activity attaches.
                if (mLinkedActivity.get() != null) {
                    mLoadTransactionsTask = null;
                    mLinkedActivity.get().displayData();
                }
            }
        }

        class LoadDataTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... params) {
                // mSplit is assigned off the main thread. setData, called afterwards, fills the
                // defaults for a new split and starts the transaction load, so that load follows
                // this one.
                mSplit = DataBase.GetSplit(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (mLinkedActivity.get() != null) {
                    mLoadDataTask = null;
                    mLinkedActivity.get().setData();
                }
            }
        }


        /**
         * Writes the split and its transactions on a worker thread. exit true is the final save
         * from onBackPressed; false is the save after each header change while the screen stays
         * open. A read-only split is skipped here, before any task starts.
         */
        public void SaveData(boolean exit) {
            if (DataBase.isSplitReadOnly(mSplit))
                return;
            new SaveDataTask(exit).execute();
        }

        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            /**
             * Selects between the final save, which may delete an empty split and skips unchanged
             * rows, and an in-place save, which writes everything.
             */
            boolean mExit;

            SaveDataTask(boolean exit) {
                mExit = exit;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A split with no transactions is never written; on exit the stored split is
                // deleted instead, and otherwise nothing happens.
                if (mTransactions.isEmpty()) {
                    if (mExit)
                        DataBase.DeleteSplit(mSplit.ID());
                    return null;
                }
                // Both ID 0 and the ID 1 that setData gives a new split mean it has not been
                // stored yet. The ID returned by AddSplit becomes the split's ID, and the loop
                // below then writes it into every transaction.
                if (mSplit.ID() == 0 || mSplit.ID() == 1) { // add new Split
                    DataBase.InitUndo(DataBase.UNDO_ADD);
                    mSplit.setID(DataBase.AddSplit(mSplit));
                } else {
                    // On exit the split row is rewritten only when the name or comment differs
                    // from the stored one. Saves while the screen stays open always rewrite it,
                    // because date, status, account and access changes are saved that way.
                    Split old_split = DataBase.GetSplit(mSplit.ID());
                    if (!old_split.Name.equals(mSplit.Name) || !old_split.Comment.equals(mSplit.Comment) || !mExit) {
                        DataBase.InitUndo(DataBase.UNDO_EDIT);
                        DataBase.EditSplit(mSplit);
                    }
                }

                // The same rule applies per transaction. On exit only rows whose SplitID does not
                // yet match are written, for example after a new split received its real ID;
                // otherwise each row is written with its in-memory edits.
                for (Transaction transaction : mTransactions) {
                    if (transaction.SplitID != mSplit.ID() || !mExit) {
                        transaction.SplitID = mSplit.ID();
                        DataBase.EditTransaction(transaction);
                    }
                    // A reconciled split also reconciles each of its transactions in the database
                    // on every save.
                    if (mSplit.Cleared == Transaction.CS_RECONCILED)
                        DataBase.transactionsReconcile(transaction.ID());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // The sync upload happens only after the final save, not after the intermediate
                // ones.
                if (mExit) {
                    SydezaFinanceApplication.UploadAutoSyncData();
                }
            }
        }
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * ADD_TRANSACTION has no branch there, so its result only triggers the reload at the end of
     * that method.
     */
    private static final int SELECT_ACCOUNT = 1;
    private static final int SELECT_CATEGORY_DIALOG = 4;
    private static final int QUICK_CATEGORY_DIALOG = 5;
    private static final int NEW_TRANSACTION_CALCULATOR_DIALOG = 2;
    private static final int CALCULATOR_DIALOG = 3;
    private static final int ADD_TRANSACTION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_split);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_23009);
        mToolbar.inflateMenu(R.menu.activity_edit_split);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mNameText = findViewById(R.id.name);
        mCommentText = findViewById(R.id.comment);
        mDateText = findViewById(R.id.date);
        mTimeText = findViewById(R.id.time);
        mAccountIcon = findViewById(R.id.account_icon);
        mAccountIconText = findViewById(R.id.account_icon_text);
        mAccountIconBackground = findViewById(R.id.account_icon_background);
        mAccountText = findViewById(R.id.account);
        buttonStatus = findViewById(R.id.button_status);

        // Screen width in pixels, used so the suggestion dropdown spans the full display.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        mSearchText = findViewById(R.id.search);
        mSearchText.setDropDownWidth(size.x);
        // Suggestions start after one typed character. Choosing one opens the calculator, and its
        // result adds a copy of the chosen entry as a new transaction.
        mSearchText.setThreshold(1);
        mSearchText.setAdapter(new DescriptionAutoCompleteAdapter(this));
        mSearchText.setLoadingIndicator(findViewById(R.id.progress_bar), findViewById(R.id.button_new));
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new TransactionsArrayAdapter());
        mLoadingView = findViewById(android.R.id.empty);
        mAddButton = findViewById(R.id.fab);

        // Access restrictions, projects and tags are offered only when Utils.isProVersion is true.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setVisible(Utils.isProVersion());
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());
        mToolbar.getMenu().findItem(R.id.tags).setVisible(Utils.isProVersion());

        // On first start, a new DataHolder begins loading from its own onCreate once the commit
        // runs, so the loading view stays visible until displayData fades it. After recreation the
        // retained fragment already holds the data and is shown at once, and displayData reloads
        // the list if it was dropped.
        if (savedInstanceState == null) {
            mDataHolder = new DataHolder();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mDataHolder, "DataHolder");
            fragmentTransaction.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
            displayData();
        }
        // Picking a suggestion clears the search box and opens the calculator on the chosen
        // schedule entry or past transaction. The amount entered there returns as
        // NEW_TRANSACTION_CALCULATOR_DIALOG.
        mSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                mSearchText.setText("");
                mSearchText.clearFocus();
                Intent intent = new Intent(ActivityEditSplit.this, ActivityCalculator.class);
                AutoCompleteItem entry = (AutoCompleteItem) parent.getItemAtPosition(position);
                if (entry.isSchedule)
                    intent.putExtra("com.sydeza.finance.scheduleTransactionID", entry.EntryID);
                else
                    intent.putExtra("com.sydeza.finance.transactionID", entry.EntryID);
                startActivityForResult(intent, NEW_TRANSACTION_CALCULATOR_DIALOG);
            }
        });
        buttonStatus.setOnClickListener(this);
        mDateText.setOnClickListener(this);
        mTimeText.setOnClickListener(this);
        mAccountText.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        findViewById(R.id.button_new).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fragment under the same key that onCreate uses to read it back.
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The list is dropped only at TRIM_MEMORY_BACKGROUND. Until displayData's reload refills
        // it, the handlers refuse to act and onBackPressed skips the final save.
        if (level == TRIM_MEMORY_BACKGROUND) {
            mDataHolder.mTransactions = null;
        }
    }

    /**
     * Toolbar actions. The picker actions open the category picker with different roots; the other
     * actions edit every transaction directly and save without exiting. The method returns false
     * in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        hideKeyboard();
        if (mDataHolder.mSplit == null || mDataHolder.mTransactions == null)
            return false;
        switch (item.getItemId()) {
            // The root category ID picks the field set in onActivityResult.
            case R.id.action_categories: {
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            }

            case R.id.action_payee: {
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.PAYEE_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            }

            case R.id.action_family: {
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.FAMILY_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            }

            case R.id.action_projects: {
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.PROJECT_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            }

            case R.id.action_add_tag: {
                Intent intent = new Intent(this, ActivityCategoryPicker.class);
                intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.TAG_ROOT);
                startActivityForResult(intent, SELECT_CATEGORY_DIALOG);
                break;
            }

            // Removes all tags from every transaction, saves in place and redraws the rows.
            case R.id.action_clear: {
                for (Transaction transaction : mDataHolder.mTransactions) {
                    transaction.Tags = new long[0];
                }
                mDataHolder.SaveData(false);
                displayData();
                break;
            }

            case R.id.action_access_restrictions: {
                // The dialog opens with the split's current restrictions. The chosen ones are
                // copied onto every transaction and onto the split, then saved. displayData is not
                // called here, so the enabled state of the header controls changes only at the
                // next redraw.
                DialogAccessRestrictions dialog = DialogAccessRestrictions.newInstance(
                        mDataHolder.mSplit.ReadOnly(),
                        mDataHolder.mSplit.Hidden(),
                        mDataHolder.mSplit.OwnerID()
                );
                dialog.setOnAccessRestrictionsSetListener(new DialogAccessRestrictions.OnAccessRestrictionsSetListener() {
                    @Override
                    public void OnAccessRestrictionsSet(boolean readOnly, boolean hidden, long ownerID) {
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.setAccessRestrictions(readOnly, hidden, ownerID);
                        }
                        mDataHolder.mSplit.setAccessRestrictions(readOnly, hidden, ownerID);
                        mDataHolder.SaveData(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialogAccessRestrictions");
                break;
            }
        }
        return false;
    }

    /**
     * Opens the transaction editor preset with the split's account, ID, status, date and access,
     * so a new entry joins this split. A non-zero copiedEntryID also asks the editor to copy that
     * transaction. The editor's result reloads the list through onActivityResult.
     */
    public void addTransaction(long copiedEntryID) {
        if (isReadOnly()) {
            Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ActivityEditTransaction.class);
            intent.putExtra("com.sydeza.finance.accountID", mDataHolder.mSplit.AccountID);
            intent.putExtra("com.sydeza.finance.splitID", mDataHolder.mSplit.ID());
            intent.putExtra("com.sydeza.finance.status", mDataHolder.mSplit.Cleared);
            intent.putExtra("com.sydeza.finance.DateMessage", mDataHolder.mSplit.Date);
            intent.putExtra("com.sydeza.finance.readonly", mDataHolder.mSplit.ReadOnly());
            intent.putExtra("com.sydeza.finance.hidden", mDataHolder.mSplit.Hidden());
            intent.putExtra("com.sydeza.finance.ownerID", mDataHolder.mSplit.OwnerID());
            if (copiedEntryID != 0) {
                intent.putExtra("com.sydeza.finance.transactionID", copiedEntryID);
                intent.putExtra("com.sydeza.finance.copyEntry", true);
            }
            startActivityForResult(intent, ADD_TRANSACTION);
        }
    }

    /**
     * Header clicks. Each edit is first applied to the split and to every loaded transaction in
     * memory, then saved with SaveData(false) so the stored rows stay in step with the header.
     */
    @Override
    public void onClick(View v) {
        // Clicks on the name or search field keep the keyboard open; any other click closes it.
        if (v.getId() != R.id.name && v.getId() != R.id.search) {
            hideKeyboard();
        }
        if (mDataHolder.mSplit == null || mDataHolder.mTransactions == null)
            return;
        switch (v.getId()) {
            case R.id.account:
                Intent intent = new Intent(this, ActivityChooseAccount.class);
                startActivityForResult(intent, SELECT_ACCOUNT);
                break;

            case R.id.button_new:
            case R.id.fab:
                addTransaction(0);
                break;

            case R.id.button_status: {
                // Each label starts with two spaces, and the ImageSpan over range 0 to 1 replaces
                // the first space with the icon.
                SpannableString pendingLabel = new SpannableString("  " + getResources().getString(R.string.loc_2066));
                pendingLabel.setSpan(new ImageSpan(this, R.drawable.ic_help_circle_grey600_24dp), 0, 1, 0);

                SpannableString clearedLabel = new SpannableString("  " + getResources().getString(R.string.loc_2050));
                clearedLabel.setSpan(new ImageSpan(this, R.drawable.ic_check_grey600_24dp), 0, 1, 0);

                SpannableString reconciledLabel = new SpannableString("  " + getResources().getString(R.string.loc_2067));
                reconciledLabel.setSpan(new ImageSpan(this, R.drawable.ic_check_all_grey600_24dp), 0, 1, 0);

                SpannableString[] submenu = {pendingLabel, clearedLabel, reconciledLabel};

                PopupMenu popup = new PopupMenu(this, v);
                // Item IDs 0, 1 and 2 are matched against the CS_ constants below, so the label
                // order must follow the values of those constants.
                for (int i = 0; i < 3; i++) {
                    popup.getMenu().add(0, i, i, submenu[i]);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case Transaction.CS_NON_CLEARED: {
                                mDataHolder.mSplit.Cleared = Transaction.CS_NON_CLEARED;
                                break;
                            }
                            case Transaction.CS_CLEARED: {
                                mDataHolder.mSplit.Cleared = Transaction.CS_CLEARED;
                                break;
                            }
                            case Transaction.CS_RECONCILED: {
                                mDataHolder.mSplit.Cleared = Transaction.CS_RECONCILED;
                                break;
                            }
                        }
                        // The chosen status is forced onto every transaction. With reconciled,
                        // SaveDataTask also reconciles each transaction in the database.
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.Cleared = mDataHolder.mSplit.Cleared;
                        }
                        mDataHolder.SaveData(false);
                        displayData();
                        return true;
                    }
                });
                popup.show();
                break;
            }

            case R.id.date: {
                DialogDatePicker dialog = DialogDatePicker.newInstance(mDataHolder.mSplit.Date);
                dialog.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        // Remembered so the next new split starts on this date, as setData reads
                        // it. The time picker below does not update it.
                        DataBase.LastDate = date;
                        mDataHolder.mSplit.Date = date;
                        displayData();
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.Date = date;
                        }
                        mDataHolder.SaveData(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "datePicker");
                break;
            }

            case R.id.time: {
                DialogTimePicker dialog = DialogTimePicker.newInstance(mDataHolder.mSplit.Date);
                dialog.setOnTimeSetListener(new DialogTimePicker.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(Date date) {
                        // The returned date is written to the split and to all its transactions as
                        // in the date case, but LastDate is left unchanged.
                        mDataHolder.mSplit.Date = date;
                        displayData();
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            transaction.Date = date;
                        }
                        mDataHolder.SaveData(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "timePicker");
                break;
            }
        }
    }

    /**
     * Handles every returned screen. A failed read-only check shows a message and returns before
     * the reload at the end; every other path, whatever the request or result code, reloads the
     * list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDataHolder.mSplit == null)
            return;
        if (resultCode == RESULT_OK) {
            if (requestCode == QUICK_CATEGORY_DIALOG) {
                long categoryID = data.getLongExtra("com.sydeza.finance.categoryID", 0);
                // fieldID carries the ID of the row whose icon was tapped in
                // TransactionViewHolder.
                long transactionID = data.getLongExtra("com.sydeza.finance.fieldID", 0);
                if (isReadOnly() || DataBase.isCategoryIDReadOnly(categoryID)) // access readonly
                {
                    Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    // The tapped transaction gets the category, and then every transaction with
                    // the same name gets it too. Example: with rows named Milk, Bread, Milk,
                    // setting the first Milk also sets the third. An empty name limits the change
                    // to the tapped row, and an unmatched ID changes nothing.
                    String name = "";
                    for (Transaction transaction : mDataHolder.mTransactions) {
                        if (transaction.ID() == transactionID) {
                            transaction.CategoryID = categoryID;
                            name = transaction.Name;
                        }
                    }
                    if (!name.isEmpty()) {
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            if (transaction.Name.equals(name)) {
                                transaction.CategoryID = categoryID;
                            }
                        }
                    }
                    mDataHolder.SaveData(false);
                    displayData();
                }
            }

            // The root ID sent to the picker comes back in the result and decides which field of
            // every transaction is set.
            if (requestCode == SELECT_CATEGORY_DIALOG) {
                long rootCategoryID = data.getLongExtra("com.sydeza.finance.rootCategoryID", 0);
                long categoryID = data.getLongExtra("com.sydeza.finance.categoryID", 0);
                // Picking a tag (TAG_ROOT) is allowed even when the tag category itself is
                // read-only.
                if ((DataBase.isCategoryIDReadOnly(categoryID) && rootCategoryID != DataBase.TAG_ROOT) || isReadOnly()) // access readonly
                {
                    Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    // Category, family, payee and project each replace the field on every
                    // transaction.
                    for (Transaction transaction : mDataHolder.mTransactions) {
                        if (rootCategoryID == DataBase.CATEGORY_ROOT)
                            transaction.CategoryID = categoryID;
                        if (rootCategoryID == DataBase.FAMILY_ROOT)
                            transaction.FamilyID = categoryID;
                        if (rootCategoryID == DataBase.PAYEE_ROOT)
                            transaction.PayeeID = categoryID;
                        if (rootCategoryID == DataBase.PROJECT_ROOT)
                            transaction.ProjectID = categoryID;
                        if (rootCategoryID == DataBase.TAG_ROOT) {
                            // Tags are appended rather than replaced: the existing tags are copied
                            // and the new one is added at the end unless it is already present.
                            // Example: tags {3, 7} plus 9 become {3, 7, 9}; tags {3, 7} plus 7
                            // stay unchanged.
                            List<Long> tags = new ArrayList<>();
                            boolean has_tag = false;
                            for (int i = 0; i < transaction.Tags.length; i++) {
                                tags.add(transaction.Tags[i]);
                                if (transaction.Tags[i] == categoryID) {
                                    has_tag = true;
                                    break;
                                }
                            }
                            if (!has_tag) {
                                tags.add(categoryID);
                                transaction.Tags = new long[tags.size()];
                                for (int i = 0; i < tags.size(); i++) {
                                    transaction.Tags[i] = tags.get(i);
                                }
                            }
                        }
                    }
                    mDataHolder.SaveData(false);
                    displayData();
                }
            }
            if (requestCode == NEW_TRANSACTION_CALCULATOR_DIALOG) {
                // The record read for ID 0 is the base that gets filled. The chosen schedule entry
                // or transaction is copied into it, and then the split's account, ID, date, status
                // and access overwrite the copied values. The typed amount goes to the withdraw
                // side on the split's account.
                Transaction transaction = DataBase.GetTransaction(0);
                if (data.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0) != 0) {
                    transaction.copyFrom(DataBase.GetScheduleTransaction(data.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0)).mTransaction, false);
                } else {
                    transaction.copyFrom(DataBase.GetTransaction(data.getLongExtra("com.sydeza.finance.transactionID", 0)), false);
                }
                transaction.WithdrawAccountID = mDataHolder.mSplit.AccountID;
                transaction.WithdrawAmount = data.getDoubleExtra("com.sydeza.finance.Amount", 0.);
                transaction.SplitID = mDataHolder.mSplit.ID();
                transaction.Date = mDataHolder.mSplit.Date;
                transaction.Cleared = mDataHolder.mSplit.Cleared;
                transaction.setAccessRestrictions(mDataHolder.mSplit.ReadOnly(), mDataHolder.mSplit.Hidden(), mDataHolder.mSplit.OwnerID());
                new AddTransactionsTask(transaction).execute();
            }
            if (requestCode == CALCULATOR_DIALOG) {
                // The amount typed in the calculator is stored on the side the row uses: the
                // target amount for income (no withdraw account), the withdraw amount otherwise.
                // Transfers and ID 0 are not changed, and the reload at the end shows the old
                // values again.
                Transaction transaction = DataBase.GetTransaction(data.getLongExtra("com.sydeza.finance.transactionID", 0));
                if (transaction.ID() != 0 && !transaction.isTransfer()) {
                    if (transaction.WithdrawAccountID == 0)
                        transaction.TargetAmount = data.getDoubleExtra("com.sydeza.finance.Amount", 0.);
                    else
                        transaction.WithdrawAmount = data.getDoubleExtra("com.sydeza.finance.Amount", 0.);
                    new EditTransactionsTask(transaction).execute();
                }
            }

            if (requestCode == SELECT_ACCOUNT) {
                if (!isReadOnly()) {
                    // If the result carries no account, the split's own account is used.
                    long accountID = data.getLongExtra("com.sydeza.finance.accountID", mDataHolder.mSplit.AccountID);
                    if (DataBase.isAccountIDReadOnly(accountID)) // new account readonly
                    {
                        Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Moves each transaction to the new account: income changes its target, an
                        // expense changes its withdraw side, and a transfer changes the side that
                        // held the old split account. This loop must run before the split's
                        // AccountID is replaced, because the transfer check compares against the
                        // old value. Example: a transfer from A to B in a split on A, with new
                        // account C, becomes a transfer from C to B.
                        for (Transaction transaction : mDataHolder.mTransactions) {
                            if (transaction.WithdrawAccountID == 0)
                                transaction.TargetAccountID = accountID;
                            else if (transaction.TargetAccountID == 0)
                                transaction.WithdrawAccountID = accountID;
                            else if (transaction.WithdrawAccountID == mDataHolder.mSplit.AccountID)
                                transaction.WithdrawAccountID = accountID;
                            else
                                transaction.TargetAccountID = accountID;
                        }
                        mDataHolder.mSplit.AccountID = accountID;
                        mDataHolder.SaveData(false);
                        displayData();
                    }
                }
            }
        }
        // Reached after every branch that did not return early, including cancelled results and
        // ADD_TRANSACTION.
        updateData();
    }

    /**
     * Shows the loading view and reloads the transactions; displayData hides the view again when
     * the load ends.
     */
    public void updateData() {
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.updateTransactions();
    }

    /**
     * Fills the header from the split and the list from mTransactions. It runs after each load and
     * after in-place edits. If the list is null it starts a reload, which calls back here when
     * done.
     */
    public void displayData() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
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
        // The fade runs only while the loading view is visible, and the view is hidden when the
        // fade ends rather than at once.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.startAnimation(fadeOut);
        }
        if (mDataHolder.mSplit != null) {
            Account account = DataBase.GetAccount(mDataHolder.mSplit.AccountID);
            Utils.setCategoryImage(getAssets(), mAccountIcon, mAccountIconText, mAccountIconBackground, account.ImageIndex, account.Name, account.ID());
            mAccountText.setText(account.Name);

            // Formatted in GMT+00, which matches setData cutting the stored time at UTC day
            // boundaries, so the date and time appear as stored rather than shifted to the device
            // zone.
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
            mDateText.setText(dateFormat.format(mDataHolder.mSplit.Date));

            DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
            mTimeText.setText(timeFormat.format(mDataHolder.mSplit.Date));

            // Any status other than pending or reconciled shows the cleared icon.
            if (mDataHolder.mSplit.Cleared == Transaction.CS_NON_CLEARED) {
                buttonStatus.setImageResource(R.drawable.ic_help_circle_grey600_36dp);
                buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            } else if (mDataHolder.mSplit.Cleared == Transaction.CS_RECONCILED) {
                buttonStatus.setImageResource(R.drawable.ic_check_all_grey600_36dp);
                buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.GrayColor));
            } else {
                buttonStatus.setImageResource(R.drawable.ic_check_grey600_36dp);
                buttonStatus.setColorFilter(ContextCompat.getColor(this, R.color.colorGreen));
            }
            // A read-only split locks the header fields, hides the add button and the categorize
            // menu, and disables access restrictions. The other branch re-enables them, because
            // the same views are reused across redraws. The account field is handled in setData
            // instead.
            if (isReadOnly()) {
                mNameText.setEnabled(false);
                mCommentText.setEnabled(false);
                buttonStatus.setEnabled(false);
                mDateText.setEnabled(false);
                mTimeText.setEnabled(false);
                mSearchText.setEnabled(false);
                mAddButton.hide();
                mToolbar.getMenu().findItem(R.id.categorize).setVisible(false);
                mToolbar.getMenu().findItem(R.id.action_access_restrictions).setEnabled(false);
            } else {
                mNameText.setEnabled(true);
                mCommentText.setEnabled(true);
                buttonStatus.setEnabled(true);
                mDateText.setEnabled(true);
                mTimeText.setEnabled(true);
                mSearchText.setEnabled(true);
                mAddButton.show();
                mToolbar.getMenu().findItem(R.id.categorize).setVisible(true);
                mToolbar.getMenu().findItem(R.id.action_access_restrictions).setEnabled(true);
            }
            // The adapter keeps this list by reference and computes the footer total from it.
            if (mDataHolder.mTransactions != null) {
                ((TransactionsArrayAdapter) mRecyclerView.getAdapter()).setData(mDataHolder.mTransactions, mDataHolder.mSplit.AccountID);
            } else {
                updateData();
            }
        }
    }

    /**
     * Runs once the split has loaded. A new split gets ID 1 and default values; an existing split
     * caches its read-only state. In both cases the name and comment are copied into the fields
     * and the transaction load starts.
     */
    public void setData() {
        if (mDataHolder.mSplit == null)
            return;
        if (mDataHolder.mSplit.ID() == 0) { // new split
            mDataHolder.mSplit.setID(1);
            // Account default order: the last used account if non-zero, else the accountID extra,
            // else the default account.
            mDataHolder.mSplit.AccountID = DataBase.LastAccount == 0 ? getIntent().getLongExtra("com.sydeza.finance.accountID", DataBase.GetDefaultAccountID()) : DataBase.LastAccount;
            // Starts from the date last chosen in the date picker, or the current date.
            mDataHolder.mSplit.Date = DataBase.LastDate != null ? DataBase.LastDate : DataBase.CurrentDate();
            mDataHolder.mSplit.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
            // Keeps the UTC day of the date and replaces the rest with the milliseconds of
            // CurrentTime. Example: a date at 129,600,000 ms loses its remainder of 43,200,000,
            // leaving 86,400,000, and CurrentTime's value is added to that. The Date object is
            // changed in place, and it is the LastDate object itself when LastDate was used.
            mDataHolder.mSplit.Date.setTime(mDataHolder.mSplit.Date.getTime() - mDataHolder.mSplit.Date.getTime() % (24 * 60 * 60 * 1000) + DataBase.CurrentTime().getTime());
            // For a new split, the account field depends only on the database's global read-only
            // state.
            mAccountText.setEnabled(!DataBase.IsReadOnly());
        } else {
            mDataHolder.mParentReadOnly = isReadOnly();
            mAccountText.setEnabled(!mDataHolder.mParentReadOnly);
        }

        mNameText.setText(mDataHolder.mSplit.Name);
        mCommentText.setText(mDataHolder.mSplit.Comment);
        // The transaction load has to come after this point, because updateTransactions does
        // nothing while mSplit is null.
        mDataHolder.updateTransactions();
    }

    /**
     * True if the cached flag is set or the database reports the split as read-only. It is checked
     * before edits, and also on worker threads in the add and edit tasks.
     */
    private boolean isReadOnly() {
        if (mDataHolder.mParentReadOnly)
            return true;
        return DataBase.isSplitReadOnly(mDataHolder.mSplit);
    }

    /**
     * The name and comment fields are copied into the split only here, so the earlier in-place
     * saves store the name and comment as loaded. The save runs as a task and the activity
     * finishes without waiting for it. Nothing is saved while data is missing or the split is
     * read-only.
     */
    @Override
    public void onBackPressed() {
        if (mDataHolder.mSplit != null && mDataHolder.mTransactions != null && !isReadOnly()) {
            mDataHolder.mSplit.Name = mNameText.getText().toString();
            mDataHolder.mSplit.Comment = mCommentText.getText().toString();
            mDataHolder.SaveData(true);
        }
        super.onBackPressed();
    }

    /**
     * Uses the focused view's window token, so nothing is hidden when no view has focus; the three
     * text fields lose focus in either case.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mNameText.clearFocus();
        mCommentText.clearFocus();
        mSearchText.clearFocus();
    }

    /**
     * Deletes one transaction by ID and refuses read-only ones. On success the list reloads and a
     * snackbar offers undo, which calls DataBase.Undo and reloads again. InitUndo is called right
     * before the delete, in the same order SaveDataTask uses before its writes.
     */
    private class DeleteTransactionTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Long... params) {
            if (DataBase.isTransactionIDReadOnly(params[0]))
                return false;

            DataBase.InitUndo(DataBase.UNDO_DELETE);
            DataBase.DeleteTransaction(params[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == Boolean.TRUE) {
                updateData();
                Snackbar bar = Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG);
                bar.setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DataBase.Undo();
                        updateData();
                    }
                }).show();
            } else {
                Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes one transaction whose amount was changed in the calculator, unless the split is
     * read-only. The outcome is either a reload or a message.
     */
    private class EditTransactionsTask extends AsyncTask<Void, Void, Boolean> {
        Transaction mTransaction;

        EditTransactionsTask(Transaction transaction) {
            mTransaction = transaction;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isReadOnly())
                return false;
            DataBase.EditTransaction(mTransaction);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == Boolean.TRUE) {
                updateData();
            } else {
                Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds the transaction built from a search suggestion, with the same read-only rule and
     * outcome as EditTransactionsTask.
     */
    private class AddTransactionsTask extends AsyncTask<Void, Void, Boolean> {
        Transaction mTransaction;

        AddTransactionsTask(Transaction transaction) {
            mTransaction = transaction;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isReadOnly())
                return false;
            DataBase.AddTransaction(mTransaction);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == Boolean.TRUE) {
                updateData();
            } else {
                Snackbar.make(mRecyclerView, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Row for one transaction. Inside it, mNameText, mAmountText, mCommentText and mDateText refer
     * to the row's own views, not to the activity's fields with the same names. Tapping the row
     * body opens the editor, a long press offers edit, copy and delete, the calculator button
     * edits the amount, and the icon picks a category for this row and same-named rows.
     */
    private class TransactionViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener,
            MenuItem.OnMenuItemClickListener {

        private ImageView mIcon;
        private TextView mIconText;
        private View mIconBackground;
        private TextView mCommentText;
        private TextView mDateText;
        private ImageButton mButtonCalculator;
        private View mButtonCategory;
        Transaction mTransaction;

        /**
         * The editor returns with ADD_TRANSACTION, so the list simply reloads afterwards.
         */
        void editTransaction() {
            Intent intent = new Intent(ActivityEditSplit.this, ActivityEditTransaction.class);
            intent.putExtra("com.sydeza.finance.transactionID", mTransaction.ID());
            intent.putExtra("com.sydeza.finance.accountID", mDataHolder.mSplit.AccountID);
            intent.putExtra("com.sydeza.finance.splitID", mDataHolder.mSplit.ID());
            startActivityForResult(intent, ADD_TRANSACTION);
        }

        TransactionViewHolder(View itemView) {
            super(itemView);

            mIcon = itemView.findViewById(R.id.icon);
            mIconText = itemView.findViewById(R.id.icon_text);
            mIconBackground = itemView.findViewById(R.id.icon_background);
            mCommentText = itemView.findViewById(R.id.comment);
            mDateText = itemView.findViewById(R.id.date);
            mButtonCalculator = itemView.findViewById(R.id.button_calculator);
            mButtonCategory = itemView.findViewById(R.id.button_category);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
            itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
            // Transfers get no calculator. Other rows send the amount of the side in use, and the
            // result is handled as CALCULATOR_DIALOG.
            mButtonCalculator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mTransaction.isTransfer()) {
                        Intent intent = new Intent(ActivityEditSplit.this, ActivityCalculator.class);
                        intent.putExtra("com.sydeza.finance.Amount", mTransaction.WithdrawAccountID == 0 ? mTransaction.TargetAmount : mTransaction.WithdrawAmount);
                        intent.putExtra("com.sydeza.finance.transactionID", mTransaction.ID());
                        startActivityForResult(intent, CALCULATOR_DIALOG);
                    }
                }
            });
            itemView.findViewById(R.id.icon_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityEditSplit.this, ActivityCategoryPicker.class);
                    intent.putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
                    intent.putExtra("com.sydeza.finance.fieldID", mTransaction.ID());
                    startActivityForResult(intent, QUICK_CATEGORY_DIALOG);
                }
            });
        }

        /**
         * Fills the row. The name is loaded from NameID on first use and cached on the
         * transaction. Rows without a category (ID 0) show the category button.
         */
        @Override
        public void bindTransaction(Transaction transaction) {
            mTransaction = transaction;
            // The calculator button is hidden for transfers and for read-only splits, matching the
            // transfer check in its click handler.
            mButtonCalculator.setVisibility(mTransaction.isTransfer() || isReadOnly() ? View.INVISIBLE : View.VISIBLE);
            if (mTransaction.Name == null)
                mTransaction.Name = DataBase.GetString(mTransaction.NameID);
            mNameText.setText(mTransaction.Name);
            Category category = DataBase.GetCategory(mTransaction.CategoryID);
            Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground, category.ImageIndex, category.Name, category.ID());
            mButtonCategory.setVisibility(category.ID() == 0 ? View.VISIBLE : View.INVISIBLE);
            // Without its own name, the row uses the category name as its title and hides the
            // second line. Otherwise the category name moves to the second line, which is hidden
            // when that name is empty.
            if (mTransaction.Name.isEmpty()) {
                mNameText.setText(category.Name);
                mCommentText.setVisibility(View.GONE);
            } else {
                mNameText.setText(mTransaction.Name);
                mCommentText.setText(category.Name);
                mCommentText.setVisibility(category.Name.isEmpty() ? View.GONE : View.VISIBLE);
            }
            // Four layouts. Income shows the target amount in green, and an expense shows the
            // negated withdraw amount in red. A transfer into the split's account shows the target
            // in green with the withdraw amount below it; a transfer out shows the withdraw in red
            // with the target below it. Each amount uses the currency of its own account.
            if (mTransaction.WithdrawAccountID == 0) {
                long target_currency = DataBase.GetAccountCurrency(mTransaction.TargetAccountID);
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount, target_currency, true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorGreen));
                // With a quantity, the second line shows the unit price times the quantity.
                // Example: an amount of 100 with quantity 4 shows 25 x 4.
                if (mTransaction.Quantity > 0) {
                    double price = mTransaction.TargetAmount / mTransaction.Quantity;
                    mDateText.setText(DataBase.FormatCurrency(price, target_currency, false) +
                            " x " + DataBase.FormatDouble(mTransaction.Quantity));
                } else {
                    mDateText.setText("");
                }
            } else if (mTransaction.TargetAccountID == 0) {
                long withdraw_currency = DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID);
                mAmountText.setText(DataBase.FormatCurrency(-1 * mTransaction.WithdrawAmount, withdraw_currency, true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorRed));
                if (mTransaction.Quantity > 0) {
                    double price = mTransaction.WithdrawAmount / mTransaction.Quantity;
                    mDateText.setText(DataBase.FormatCurrency(price, withdraw_currency, false) +
                            " x " + DataBase.FormatDouble(mTransaction.Quantity));
                } else {
                    mDateText.setText("");
                }
            } else if (mTransaction.TargetAccountID == mDataHolder.mSplit.AccountID) {
                mAmountText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount, DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorGreen));

                mDateText.setText(DataBase.FormatCurrency(-1 * mTransaction.WithdrawAmount, DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
            } else {
                mAmountText.setText(DataBase.FormatCurrency(-1 * mTransaction.WithdrawAmount, DataBase.GetAccountCurrency(mTransaction.WithdrawAccountID), true));
                mAmountText.setTextColor(ContextCompat.getColor(ActivityEditSplit.this, R.color.colorRed));

                mDateText.setText(DataBase.FormatCurrency(mTransaction.TargetAmount, DataBase.GetAccountCurrency(mTransaction.TargetAccountID), true));
            }
        }

        @Override
        public void onClick(View v) {
            editTransaction();
        }

        /**
         * No menu appears for a read-only split. Copy is disabled for a read-only split and delete
         * for a read-only transaction, and onMenuItemClick checks the same conditions again.
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            if (isReadOnly())
                return;
            if (mTransaction.Name == null)
                mTransaction.Name = DataBase.GetString(mTransaction.NameID);
            contextMenu.setHeaderTitle(mTransaction.Name);
            contextMenu.add(0, R.id.button_edit, 1, R.string.loc_5).setOnMenuItemClickListener(this); //groupId, itemId, order, title
            contextMenu.add(0, R.id.button_copy, 2, R.string.loc_10).setOnMenuItemClickListener(this).setEnabled(!DataBase.isSplitReadOnly(mDataHolder.mSplit));
            contextMenu.add(0, R.id.button_delete, 3, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isTransactionReadOnly(mTransaction));
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.button_edit:
                    editTransaction();
                    return true;

                case R.id.button_copy: {
                    if (!DataBase.isSplitReadOnly(mDataHolder.mSplit))
                        addTransaction(mTransaction.ID());
                    return true;
                }

                case R.id.button_delete:
                    if (!DataBase.isTransactionReadOnly(mTransaction))
                        new DeleteTransactionTask().execute(mTransaction.ID());
                    return true;
            }
            return false;
        }

    }

    /**
     * Common base so one adapter can hold both row kinds. Both bind methods do nothing here, and
     * each subclass overrides the one the adapter calls for its view type.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        protected TextView mAmountText;

        BaseViewHolder(View itemView) {
            super(itemView);
            mNameText = itemView.findViewById(R.id.name);
            mAmountText = itemView.findViewById(R.id.amount);
        }

        public void bindTransaction(Transaction entry) {
        }

        public void bindFooter(int count, double total, long currencyID) {
        }

    }

    private class FooterViewHolder extends BaseViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Shows the row count after a # and the total in the account's currency. Example: three
         * rows summing to -20 show #3 and -20.
         */
        @Override
        public void bindFooter(int count, double total, long currencyID) {
            mNameText.setText("#" + String.valueOf(count));
            mAmountText.setText(DataBase.FormatCurrency(total, currencyID, true));
        }
    }

    /**
     * Lists the split's transactions followed by a single footer row with the count and total.
     * View type 0 is a transaction row, and 1 is the footer at position size.
     */
    private class TransactionsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        public List<Transaction> mValues;
        long mAccountID;
        double mTotalAmount;

        TransactionsArrayAdapter() {
            mValues = new ArrayList<>();
        }

        /**
         * Total as seen from the split's account: the withdraw amount is subtracted when the split
         * account pays, and the target amount is added otherwise. Example: an expense of 30 from
         * the account and an income of 50 into it give 20.
         */
        public void setData(List<Transaction> values, long accountID) {
            mAccountID = accountID;
            mValues = values;
            mTotalAmount = 0.;
            for (Transaction transaction : mValues) {
                if (transaction.WithdrawAccountID == mAccountID)
                    mTotalAmount -= transaction.WithdrawAmount;
                else
                    mTotalAmount += transaction.TargetAmount;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return position < mValues.size() ? 0 : 1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            if (viewType == 1)
                return new FooterViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_transaction_footer, parent, false));
            return new TransactionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_split_transaction, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {
            // The footer receives the list size, so its count does not include itself.
            if (getItemViewType(position) == 1)
                holder.bindFooter(mValues.size(), mTotalAmount, DataBase.GetAccountCurrency(mAccountID));
            else
                holder.bindTransaction(mValues.get(position));

        }

        @Override
        public int getItemCount() {
            // An empty list shows nothing, not even the footer; otherwise there is one extra item
            // for the footer.
            return mValues.isEmpty() ? 0 : mValues.size() + 1;
        }
    }

}
