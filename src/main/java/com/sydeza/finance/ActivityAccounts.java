/*
 * Lists the user's accounts in sections by account group, with an overall balance in the default
 * currency and, when hidden accounts are left out, a separate hidden total. Loading runs in an
 * AsyncTask owned by the retained DataHolder fragment, which publishes the sections and totals on
 * the main thread and then calls displayData to fill the header and the RecyclerView adapter.
 * Changes made elsewhere go through updateData, which shows the spinner and restarts the load.
 * These include a local broadcast received while resumed, a return from a screen started for a
 * result, toggling hidden accounts, a delete and an undo. Arrange mode swaps sections or accounts
 * in the held list in place and writes a new running order to the database through updateOrder.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DrawerActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityAccounts extends DrawerActivity implements Toolbar.OnMenuItemClickListener {
    private Toolbar mToolbar;
    private TextView mOverallBalance;
    private TextView mHiddenBalanceTitle;
    private TextView mHiddenBalance;
    private View mBalanceWrapper;
    private View mLoadingView;
    private View mEmptyView;
    private RecyclerView mRecyclerView;

    /**
     * Retained fragment, found again by tag after recreation; its mData is the same list the
     * adapter shows and the arrange buttons mutate.
     */
    private DataHolder mDataHolder;

    /**
     * True while rows show up/down buttons instead of amounts; onCreate resets it to false, so a
     * recreated screen starts out of arrange mode.
     */
    private boolean mArrangeMode;

    /**
     * Mirrors the "ShowHiddenAccounts" preference read in onPostCreate; decides whether hidden
     * accounts are listed in sections or only summed into the hidden total during loading.
     */
    private boolean mShowHiddenAccounts;

    /**
     * Reloads on the "com.sydeza.finance.UpdateDataBroadcast" local broadcast; it is registered
     * only between onResume and onPause, so broadcasts sent while the screen is paused are not
     * received.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        mArrangeMode = false;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_1005);
        mToolbar.inflateMenu(R.menu.activity_accounts);
        mToolbar.setOnMenuItemClickListener(this);

        mOverallBalance = findViewById(R.id.overall_amount);
        mHiddenBalanceTitle = findViewById(R.id.hidden_balance_title);
        mHiddenBalance = findViewById(R.id.overall_hidden_amount);
        mBalanceWrapper = findViewById(R.id.two_lines_wrapper);
        mLoadingView = findViewById(android.R.id.progress);
        mEmptyView = findViewById(android.R.id.empty);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list, so no rows are shown until displayData hands it
        // the loaded sections.
        mRecyclerView.setAdapter(new AccountsArrayAdapter());

        // On first creation the holder fragment is added under its tag; after recreation the same
        // retained instance comes back through the reference saved in onSaveInstanceState, keeping
        // its data and any load still running.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mDataHolder = new DataHolder();
            fragmentTransaction.add(mDataHolder, "DataHolder");
            fragmentTransaction.commit();
        } else {
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
        }
        // Tapping the overall balance opens the transaction list for the accounts
        // DataBase.GetAccounts returns under the current hidden-account setting, in the default
        // currency; with no accounts an empty ID array is passed and no default account is stored.
        findViewById(R.id.overall_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account[] accounts = DataBase.GetAccounts(mShowHiddenAccounts, false);
                long[] accountIDs = new long[accounts.length];
                for (int i = 0; i < accounts.length; ++i) {
                    accountIDs[i] = accounts[i].ID();
                }
                onAccountsSelected(accountIDs, DataBase.GetDefaultCurrencyID(), getResources().getString(R.string.loc_1104));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The preference and menu states are applied here, after onCreate; displayData then either
        // shows the held data or, with none, shows the spinner and starts the first load.
        super.onPostCreate(savedInstanceState);
        setupDrawer();
        mShowHiddenAccounts = DataBase.Preferences.getBoolean("ShowHiddenAccounts", false);
        mToolbar.getMenu().findItem(R.id.hidden_accounts).setChecked(mShowHiddenAccounts);
        // Arrange and New are hidden while the database is read-only; Done shows only in arrange
        // mode.
        mToolbar.getMenu().findItem(R.id.action_arrange).setVisible(!mArrangeMode && !DataBase.IsReadOnly());
        mToolbar.getMenu().findItem(R.id.action_done).setVisible(mArrangeMode);
        mToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());

        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the exact TRIM_MEMORY_BACKGROUND level drops the loaded sections; onRestart loads
        // them again when the screen comes back.
        if (TRIM_MEMORY_BACKGROUND == level) {
            mDataHolder.mData = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background: data dropped by onTrimMemory is loaded again, since the rows
        // and the arrange buttons work on the held list.
        if (mDataHolder.mData == null)
            displayData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_new: {
                startActivityForResult(new Intent(this, ActivityEditAccount.class), 0);
                break;
            }
            case R.id.action_arrange: {
                // Entering or leaving arrange mode only swaps the toolbar buttons and rebinds
                // every row, so each holder switches between amounts and up/down buttons; nothing
                // is reloaded.
                mArrangeMode = true;
                mToolbar.getMenu().findItem(R.id.action_arrange).setVisible(!mArrangeMode);
                mToolbar.getMenu().findItem(R.id.action_done).setVisible(mArrangeMode);
                mRecyclerView.getAdapter().notifyDataSetChanged();
                break;
            }
            case R.id.action_done: {
                mArrangeMode = false;
                mToolbar.getMenu().findItem(R.id.action_arrange).setVisible(!mArrangeMode);
                mToolbar.getMenu().findItem(R.id.action_done).setVisible(mArrangeMode);
                mRecyclerView.getAdapter().notifyDataSetChanged();
                break;
            }
            case R.id.hidden_accounts: {
                // Toggling hidden accounts saves the choice and reloads, because which accounts go
                // into sections and which into the hidden total is decided while loading.
                mShowHiddenAccounts = !mShowHiddenAccounts;
                menuItem.setChecked(mShowHiddenAccounts);
                DataBase.Preferences.edit().putBoolean("ShowHiddenAccounts", mShowHiddenAccounts).apply();
                updateData();
                return true;
            }
            default:
                return false;
        }
        return false;
    }

    /**
     * Every screen started for a result from here (new or edited account or group, transactions,
     * new transaction) triggers a reload on return, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateData();
    }

    /**
     * Shows the spinner and restarts the load; the holder cancels any load already running, so
     * only the newest result is published. DrawerActivity's own updateData runs afterwards.
     */
    @Override
    public void updateData() {
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.updateData(mShowHiddenAccounts);
        super.updateData();
    }

    /**
     * Fills the header and the list from the holder when it has data; otherwise shows the spinner
     * and starts a load, whose onPostExecute calls back into this method once the data is ready.
     */
    public void displayData() {
        Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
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

        // Fades the spinner only if it is visible and there is data to show; the listener hides it
        // once the fade ends. Without data the spinner stays for the load started below.
        if (mLoadingView.getVisibility() == View.VISIBLE && mDataHolder.mData != null) {
            mLoadingView.startAnimation(animationFadeOut);
        }
        if (mDataHolder.mData != null) {
            // With no accounts the list is empty, so only the empty view shows, next to zero
            // balances.
            mEmptyView.setVisibility(mDataHolder.mData.isEmpty() ? View.VISIBLE : View.GONE);
            mOverallBalance.setText(DataBase.FormatCurrency(mDataHolder.mOverallBalance, DataBase.GetDefaultCurrencyID(), true));
            mHiddenBalance.setText(DataBase.FormatCurrency(mDataHolder.mHiddenOverallBalance, DataBase.GetDefaultCurrencyID(), true));
            // The hidden line appears only when at least one account was left out of the list,
            // which can happen only while hidden accounts are turned off.
            mHiddenBalance.setVisibility(mDataHolder.mHasHiddenBalance ? View.VISIBLE : View.GONE);
            mHiddenBalanceTitle.setVisibility(mDataHolder.mHasHiddenBalance ? View.VISIBLE : View.GONE);
            mBalanceWrapper.setVisibility(mDataHolder.mHasHiddenBalance ? View.VISIBLE : View.GONE);
            ((AccountsArrayAdapter) mRecyclerView.getAdapter()).setData(mDataHolder.mData);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            mDataHolder.updateData(mShowHiddenAccounts);
        }
    }

    /**
     * Writes one running order number across groups and accounts in the list's current order. With
     * [ungrouped: a, b] then [G: c], a gets 1, b 2, G 3 and c 4. The ungrouped section (group ID
     * 0) gets no database entry but still uses up number 0. The same list is then handed back to
     * the adapter only to redraw the rows.
     */
    private void updateOrder() {
        if (mDataHolder.mData == null)
            return;
        int order = 0;
        for (Section section : mDataHolder.mData) {
            if (section.Group.ID() != 0L)
                DataBase.SetEntryOrder(section.Group.ID(), order);
            order++;
            for (Account account : section.Accounts) {
                DataBase.SetEntryOrder(account.ID(), order);
                order++;
            }
        }
        ((AccountsArrayAdapter) mRecyclerView.getAdapter()).setData(mDataHolder.mData);
    }

    /**
     * Stores the first selected account as default and last account, skipped for an empty array,
     * before opening the transaction list with the given name, IDs and currency; starting it for a
     * result makes the return reload this screen.
     */
    public void onAccountsSelected(long[] accountIDs, long currencyID, String name) {
        if (accountIDs.length > 0) {
            DataBase.SetDefaultAccountID(accountIDs[0]);
            DataBase.LastAccount = accountIDs[0];
        }
        Intent intent = new Intent(this, ActivityTransactions.class);
        intent.putExtra("com.sydeza.finance.accountName", name);
        intent.putExtra("com.sydeza.finance.accountIDs", accountIDs);
        intent.putExtra("com.sydeza.finance.currencyID", currencyID);
        startActivityForResult(intent, 0);
    }

    /**
     * Retained fragment that holds the loaded sections and the running load task. Because
     * setRetainInstance keeps one instance across activity recreation, a rotation neither loses
     * the data nor restarts a reload (only a first load, with no data to show yet, starts again);
     * mLinkedActivity is only non-null between onAttach and onDetach.
     */
    public static class DataHolder extends Fragment {
        /**
         * Totals in the default currency: mOverallBalance over listed accounts,
         * mHiddenOverallBalance over the hidden accounts left out, and mHasHiddenBalance set when
         * at least one account was left out.
         */
        public double mOverallBalance;
        public double mHiddenOverallBalance;
        public boolean mHasHiddenBalance;
        /**
         * Null before the first load and after onTrimMemory; otherwise it is the same list object
         * the adapter holds, so arrange swaps made on it show up in the rows.
         */
        public ArrayList<Section> mData;

        private ActivityAccounts mLinkedActivity;
        /**
         * Newest load task; stays set until its result is delivered to an attached activity or
         * released in onAttach.
         */
        private LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, with its fields and running task, when the activity is
            // destroyed and recreated.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mLinkedActivity = (ActivityAccounts) context;
            // Delivers a load that finished while no activity was attached, once the activity holds
            // its views; inside the new activity's super.onCreate it does not yet, and its own
            // displayData in onPostCreate shows the result. A cancelled task is dropped without
            // display. Either way the reference is cleared so the same result is not displayed twice.
            if (mLoadDataTask != null) {
                if (mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                    if (!mLoadDataTask.isCancelled() && null != mLinkedActivity.mDataHolder) {
                        mLinkedActivity.displayData();
                    }
                    mLoadDataTask = null;
                }
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so a load that finishes while no activity is attached keeps its task
            // reference for onAttach instead of calling into a destroyed activity.
            mLinkedActivity = null;
        }

        class LoadDataTask extends AsyncTask<Boolean, Void, Void> {
            // Built here on the worker thread and handed to the holder in onPostExecute, so the
            // screen never reads a half-built list or totals and onTrimMemory may drop mData
            // meanwhile.
            private final ArrayList<Section> mSections = new ArrayList<>();
            private double mOverall;
            private double mHidden;
            private boolean mHasHidden;

            /**
             * boolValues[0] is the show-hidden flag. Each account either joins the section for its
             * group, created on first sight and found by a linear search on group ID, and the
             * overall total, or, if it is hidden and hidden accounts are off, only the hidden
             * total. GetExRate converts amounts to the default currency for the totals and to the
             * group's currency for a section balance; the ungrouped section (ID 0) gets no
             * balance. A cancel stops the loop between accounts.
             */
            @Override
            protected Void doInBackground(Boolean... boolValues) {
                if (boolValues.length > 0) {
                    for (Account account : DataBase.GetAccounts(true, true)) {
                        if (isCancelled())
                            break;
                        // Example: a listed account with Balance 100, whose currency GetExRate
                        // converts to the default at 2, adds 200 to mOverall. With show-hidden
                        // off, an invisible account instead adds its converted amount to mHidden
                        // and sets mHasHidden.
                        if (boolValues[0] || account.Visible) {
                            mOverall += account.Balance * DataBase.GetExRate(account.CurrencyID, DataBase.GetDefaultCurrencyID());
                            AccountGroup group = DataBase.GetAccountGroup(account.GroupID);
                            Section section = null;
                            for (int i = 0; i < mSections.size(); ++i) {
                                if (mSections.get(i).Group.ID() == group.ID()) {
                                    section = mSections.get(i);
                                    break;
                                }
                            }
                            if (section == null) {
                                section = new Section(group);
                                mSections.add(section);
                            }
                            section.Accounts.add(account);
                            if (section.Group.ID() != 0L)
                                section.Balance += account.Balance * DataBase.GetExRate(account.CurrencyID, section.Group.CurrencyID);
                        } else {
                            mHasHidden = true;
                            mHidden += account.Balance * DataBase.GetExRate(account.CurrencyID, DataBase.GetDefaultCurrencyID());
                        }
                    }

                    // Puts the ungrouped section (group ID 0) first, then the groups by ascending
                    // Order. Sections are keyed by group ID, so there is at most one ungrouped
                    // section and two ID-0 sections are never compared.
                    Comparator<Section> sectionComparator = new Comparator<Section>() {
                        @Override
                        public int compare(Section left, Section right) {
                            if (left.Group.ID() == 0L)
                                return -1;
                            if (right.Group.ID() == 0L)
                                return 1;
                            return (left.Group.Order == right.Group.Order) ? 0 : ((left.Group.Order < right.Group.Order) ? -1 : 1);
                        }
                    };
                    // Accounts within a section sort by ascending Order; equal orders compare as 0
                    // and keep their load order, since Collections.sort is stable.
                    Comparator<Account> accountComparator = new Comparator<Account>() {
                        @Override
                        public int compare(Account left, Account right) {
                            return (left.Order == right.Order) ? 0 : ((left.Order < right.Order) ? -1 : 1);
                        }
                    };

                    Collections.sort(mSections, sectionComparator);
                    for (Section section : mSections)
                        Collections.sort(section.Accounts, accountComparator);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Runs on the main thread, so all four fields are published together between UI
                // events and displayData never sees a mix of old and new values.
                mData = mSections;
                mOverallBalance = mOverall;
                mHiddenOverallBalance = mHidden;
                mHasHiddenBalance = mHasHidden;
                // When no activity is attached, mLoadDataTask is deliberately left set, so that
                // onAttach finds it FINISHED and releases it; the next activity instance displays
                // the result handed over above.
                if (mLinkedActivity != null) {
                    mLoadDataTask = null;
                    if (!isCancelled()) {
                        mLinkedActivity.displayData();
                    }
                }
            }
        }


        /**
         * Cancels the running load with interruption before starting a new one with the
         * show-hidden flag; AsyncTask does not call onPostExecute for a cancelled task, so the
         * replaced task publishes nothing.
         */
        public void updateData(boolean loadHidden) {
            if (mLoadDataTask != null) {
                mLoadDataTask.cancel(true);
            }
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute(loadHidden);
        }

        /**
         * The params are an entry ID and a kind flag: 0 deletes the group with that ID, any other
         * value deletes the account. InitUndo runs first so the snackbar's Undo can restore the
         * entry; on completion the auto-sync upload is triggered.
         */
        static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... params) {
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                if (params[1] == 0L)
                    DataBase.DeleteAccountGroup(params[0]);
                else
                    DataBase.DeleteAccount(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        /**
         * Queues the deletion and shows a snackbar with an Undo action anchored to the given view.
         * execute runs AsyncTasks one at a time on the default serial executor, so the reload that
         * callers start right after this call runs after the deletion. Undo runs on the main
         * thread and reloads only if an activity is attached.
         */
        public void DeleteEntry(long entryID, boolean isGroup, View view) {
            DeleteEntryTask task = new DeleteEntryTask();
            task.execute(entryID, isGroup ? 0L : 1L);
            Snackbar.make(view, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DataBase.Undo();
                            if (mLinkedActivity != null)
                                mLinkedActivity.updateData();
                        }
                    }).show();
        }
    }

    /**
     * One list section: the account group, the sum of its accounts converted to the group's
     * currency (left at 0 for the ungrouped section), and its accounts in display order.
     */
    private static class Section {
        AccountGroup Group;
        double Balance;
        ArrayList<Account> Accounts;

        Section(AccountGroup group) {
            Group = group;
            Balance = 0;
            Accounts = new ArrayList<>();
        }
    }

    /**
     * Flattens the sections into rows: each section gives a header row (view type 0) followed by
     * one row per account (view type 1).
     */
    private class AccountsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        public ArrayList<Section> mValues = new ArrayList<>();

        public void setData(ArrayList<Section> data) {
            mValues = data;
            notifyDataSetChanged();
        }

        /**
         * Walks the sections, subtracting each one's row count. With section A (2 accounts) and B
         * (1), positions 0 to 4 are A's header, A's two accounts, B's header and B's account. For
         * position 3, A's header takes 1 and leaves 2, which is not below A's 2 accounts, so 2 is
         * subtracted and B's header matches at 0. Positions past the end fall back to type 0.
         */
        @Override
        public int getItemViewType(int position) {
            for (Section section : mValues) {
                if (position <= 0)
                    return 0;
                --position;
                if (position < section.Accounts.size())
                    return 1;
                else
                    position -= section.Accounts.size();
            }
            return 0;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new AccountGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account_group, parent, false));
            } else {
                return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account, parent, false));
            }
        }

        /**
         * Uses the same walk as getItemViewType, so a type-0 holder receives bindAccountGroup and
         * a type-1 holder bindAccount. A group counts as first when it is at index 0 or right
         * after the ungrouped section, so the first movable group hides its up button; the last
         * section hides its down button. For accounts, first and last are counted within their
         * section.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            for (int i = 0; i < mValues.size(); ++i) {
                Section section = mValues.get(i);
                if (position <= 0) {
                    holder.bindAccountGroup(section, (i == 0) || ((i == 1) && (mValues.get(0).Group.ID() == 0L)), i == mValues.size() - 1);
                    return;
                }
                --position;
                if (position < section.Accounts.size()) {
                    holder.bindAccount(section, section.Accounts.get(position), position == 0, position == section.Accounts.size() - 1);
                    return;
                } else
                    position -= section.Accounts.size();
            }
        }

        /**
         * One header row per section plus one row per account; with the empty starting list this
         * is 0.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            for (Section section : mValues) {
                ++count;
                count += section.Accounts.size();
            }
            return count;
        }
    }

    /**
     * Holds the views both row layouts share and the section the row belongs to; the bind methods
     * do nothing here, and each subclass overrides the one its view type receives.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView mNameText;
        protected TextView mAmountText;
        LinearLayout mArrangeButtons;
        ImageButton mButtonUp;
        ImageButton mButtonDown;
        Section mSection;

        BaseViewHolder(View view) {
            super(view);
            mNameText = view.findViewById(R.id.name);
            mAmountText = view.findViewById(R.id.amount);
            mArrangeButtons = view.findViewById(R.id.arrange_buttons);
            mButtonUp = view.findViewById(R.id.button_up);
            mButtonDown = view.findViewById(R.id.button_down);
        }

        public void bindAccountGroup(Section section, boolean isFirst, boolean isLast) {
        }

        public void bindAccount(Section section, Account account, boolean isFirst, boolean isLast) {
        }
    }

    /**
     * Header row for a section: a click opens the section's accounts, a long press offers edit and
     * delete, and in arrange mode up/down move the whole section.
     */
    private class AccountGroupViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        AccountGroupViewHolder(View view) {
            super(view);
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
            // Swaps this section with the one above in the shared list and rewrites the order. It
            // never moves the ungrouped section and never puts a group above it, so that section
            // stays first.
            mButtonUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = mDataHolder.mData.indexOf(mSection);
                    if (index > 0 && mSection.Group.ID() != 0L) {
                        Section upSection = mDataHolder.mData.get(index - 1);
                        if (upSection.Group.ID() != 0L) {
                            mDataHolder.mData.set(index, upSection);
                            mDataHolder.mData.set(index - 1, mSection);
                            updateOrder();
                        }
                    }
                }
            });
            // Swaps with the section below; the ungrouped section never moves, and because it
            // sorts first it is never the section below.
            mButtonDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = mDataHolder.mData.indexOf(mSection);
                    if (index < mDataHolder.mData.size() - 1 && mSection.Group.ID() != 0L) {
                        Section downSection = mDataHolder.mData.get(index + 1);
                        mDataHolder.mData.set(index, downSection);
                        mDataHolder.mData.set(index + 1, mSection);
                        updateOrder();
                    }
                }
            });
        }

        /**
         * The ungrouped section still gets a header row, but its name, amount and arrange buttons
         * are hidden. Balances below -1e-13 count as negative and turn red, so a rounding residue
         * such as -1e-15 keeps the normal color. INVISIBLE rather than GONE keeps the space of a
         * hidden up or down button.
         */
        @Override
        public void bindAccountGroup(Section section, boolean isFirst, boolean isLast) {
            mSection = section;
            mNameText.setText(mSection.Group.Name);
            mNameText.setVisibility(section.Group.ID() == 0L ? View.GONE : View.VISIBLE);
            mAmountText.setText(DataBase.FormatCurrency(mSection.Balance, mSection.Group.CurrencyID, true));
            mAmountText.setTextColor(ContextCompat.getColor(ActivityAccounts.this, (mSection.Balance < -1e-13) ? R.color.colorRed : R.color.textColorSecondary));
            mAmountText.setVisibility(section.Group.ID() != 0L && !mArrangeMode ? View.VISIBLE : View.GONE);
            mArrangeButtons.setVisibility(section.Group.ID() != 0L && mArrangeMode ? View.VISIBLE : View.GONE);
            mButtonUp.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
            mButtonDown.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Opens the transaction list for all the section's accounts, in the group's currency and
         * under the group name; the ungrouped header and an unbound holder do nothing.
         */
        @Override
        public void onClick(View v) {
            if (mSection == null || mSection.Group.ID() == 0L)
                return;

            long[] accountIDs = new long[mSection.Accounts.size()];

            for (int i = 0; i < mSection.Accounts.size(); ++i) {
                accountIDs[i] = mSection.Accounts.get(i).ID();
            }
            onAccountsSelected(accountIDs, mSection.Group.CurrencyID, mSection.Group.Name);
        }

        /**
         * The ungrouped section gets no menu; delete is disabled for read-only groups, and the
         * click handler checks this again.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (mSection == null || mSection.Group.ID() == 0L)
                return;
            menu.setHeaderTitle(mSection.Group.Name);
            menu.add(0, R.id.button_edit, 1, R.string.loc_5).setOnMenuItemClickListener(this);
            menu.add(0, R.id.button_delete, 2, R.string.loc_6).setEnabled(!DataBase.isAccountGroupReadOnly(mSection.Group)).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (mSection == null || mSection.Group.ID() == 0L)
                return false;
            switch (menuItem.getItemId()) {
                case R.id.button_edit: {
                    Intent intent = new Intent(ActivityAccounts.this, ActivityEditAccountGroup.class);
                    intent.putExtra("com.sydeza.finance.accountGroupID", mSection.Group.ID());
                    startActivityForResult(intent, 0);
                    return true;
                }
                case R.id.button_delete: {
                    if (DataBase.isAccountGroupReadOnly(mSection.Group))
                        return true;
                    // The confirmation dialog cannot be cancelled, so only its buttons close it;
                    // confirming queues the delete and then reloads.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAccounts.this);
                    builder.setTitle(getResources().getString(R.string.loc_6));
                    builder.setMessage(getResources().getString(R.string.loc_5001) + " \"" + mSection.Group.Name + "\"?");
                    builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDataHolder.DeleteEntry(mSection.Group.ID(), true, mRecyclerView);
                            updateData();
                        }
                    });
                    builder.setNegativeButton(R.string.loc_2, null);
                    builder.setCancelable(false);
                    builder.create().show();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Account row: a click opens its transactions, a long press offers new transaction, reconcile,
     * edit and delete, and in arrange mode up/down move the account.
     */
    private class AccountViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        protected ImageView mIcon;
        private TextView mIconText;
        private View mIconBackground;
        protected TextView mCommentText;
        View mCommentWrapper;

        private Account mAccount;

        AccountViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.icon);
            mIconText = view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mCommentText = view.findViewById(R.id.comment);
            mCommentWrapper = view.findViewById(R.id.two_lines_wrapper);
            view.findViewById(R.id.clickable).setOnClickListener(this);
            view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
            // Up/down swap the account with its neighbour inside its own section only and rewrite
            // the order, so an account cannot be moved to another group here.
            mButtonUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = mSection.Accounts.indexOf(mAccount);
                    if (index > 0) {
                        Account upAccount = mSection.Accounts.get(index - 1);
                        mSection.Accounts.set(index, upAccount);
                        mSection.Accounts.set(index - 1, mAccount);
                        updateOrder();
                    }
                }
            });
            mButtonDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = mSection.Accounts.indexOf(mAccount);
                    if (index < mSection.Accounts.size() - 1) {
                        Account downAccount = mSection.Accounts.get(index + 1);
                        mSection.Accounts.set(index, downAccount);
                        mSection.Accounts.set(index + 1, mAccount);
                        updateOrder();
                    }
                }
            });
        }

        /**
         * mSection and mAccount are kept for the click, menu and arrange handlers. The comment
         * line and its wrapper are hidden for an empty comment, and the amount turns red below
         * -1e-13, as for groups.
         */
        @Override
        public void bindAccount(Section section, Account account, boolean isFirst, boolean isLast) {
            mSection = section;
            mAccount = account;
            Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground, mAccount.ImageIndex, mAccount.Name, mAccount.ID());
            mNameText.setText(mAccount.Name);
            mCommentText.setText(mAccount.Comment);
            mCommentText.setVisibility(mAccount.Comment.isEmpty() ? View.GONE : View.VISIBLE);
            mCommentWrapper.setVisibility(mAccount.Comment.isEmpty() ? View.GONE : View.VISIBLE);
            mAmountText.setText(DataBase.FormatCurrency(mAccount.Balance, mAccount.CurrencyID, true));
            mAmountText.setTextColor(ContextCompat.getColor(ActivityAccounts.this, (account.Balance < -1e-13) ? R.color.colorRed : R.color.textColorPrimary));
            mAmountText.setVisibility(mArrangeMode ? View.GONE : View.VISIBLE);
            mArrangeButtons.setVisibility(mArrangeMode ? View.VISIBLE : View.GONE);
            mButtonUp.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
            mButtonDown.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (mAccount == null)
                return;
            long accountIDs[] = {mAccount.ID()};
            onAccountsSelected(accountIDs, mAccount.CurrencyID, mAccount.Name);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(mAccount.Name);
            // New transaction is disabled while the database is read-only, and delete is disabled
            // for a read-only account; reconcile and edit share menu order 2.
            menu.add(0, R.id.add_button, 1, R.string.loc_23032).setEnabled(!DataBase.IsReadOnly()).setOnMenuItemClickListener(this);
            menu.add(0, R.id.action_reconcile, 2, R.string.loc_25007).setOnMenuItemClickListener(this);
            menu.add(0, R.id.button_edit, 2, R.string.loc_5).setOnMenuItemClickListener(this);
            menu.add(0, R.id.button_delete, 3, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isAccountReadOnly(mAccount));
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.add_button: {
                    Intent intent = new Intent(ActivityAccounts.this, ActivityEditTransaction.class);
                    intent.putExtra("com.sydeza.finance.accountID", mAccount.ID());
                    startActivityForResult(intent, 0);
                    return true;
                }
                // Started with startActivity, so returning from reconciliation does not go through
                // onActivityResult and its reload.
                case R.id.action_reconcile: {
                    Intent intent = new Intent(ActivityAccounts.this, ActivityReconciliation.class);
                    intent.putExtra("com.sydeza.finance.accountID", mAccount.ID());
                    startActivity(intent);
                    return true;
                }
                case R.id.button_edit: {
                    Intent intent = new Intent(ActivityAccounts.this, ActivityEditAccount.class);
                    intent.putExtra("com.sydeza.finance.accountID", mAccount.ID());
                    startActivityForResult(intent, 0);
                    return true;
                }
                // As for groups, delete checks read-only again, asks in a dialog that cannot be
                // cancelled, then queues the delete and reloads.
                case R.id.button_delete:
                    if (DataBase.isAccountReadOnly(mAccount))
                        return true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAccounts.this);
                    builder.setTitle(getResources().getString(R.string.loc_5001) + " \"" + mAccount.Name + "\"?");
                    builder.setMessage(getResources().getString(R.string.loc_91));
                    builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDataHolder.DeleteEntry(mAccount.ID(), false, mRecyclerView);
                            updateData();
                        }
                    });
                    builder.setNegativeButton(R.string.loc_2, null);
                    builder.setCancelable(false);
                    builder.create().show();
                    return true;
                default:
                    return false;
            }
        }
    }
}
