/*
 * Shows the user's accounts grouped under their account groups, each group headed by a converted
 * balance total, and returns the tapped account's ID as the activity result. onCreate creates or
 * restores a retained DataHolder fragment and calls displayData. When no sections are cached,
 * updateData shows the loading view and DataHolder runs a LoadDataTask that reads accounts on a
 * worker thread, groups and sorts them into Sections, then stores the list in mData and calls
 * displayData back. displayData gives the list to the adapter, which flattens each section into a
 * header row followed by its account rows. Toggling hidden accounts or returning from another
 * activity reloads the list.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists accounts grouped into sections and returns the chosen account's ID to the caller in the
 * "com.sydeza.finance.accountID" extra.
 */
public class ActivityChooseAccount extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Read from the "ShowHiddenAccounts" preference and saved back on each toggle; passed as the
     * first argument of DataBase.GetAccounts for every load.
     */
    private boolean mShowHiddenAccounts;
    private View mLoadingView;
    private DataHolder mDataHolder;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_account);

        mShowHiddenAccounts = DataBase.Preferences.getBoolean("ShowHiddenAccounts", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_1005);
        toolbar.inflateMenu(R.menu.activity_choose_account);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(this);
        // The checkbox mirrors the stored flag, and the "none" item is shown only when the caller
        // sets NoneOptionVisible to true.
        toolbar.getMenu().findItem(R.id.hidden_accounts).setChecked(mShowHiddenAccounts);
        toolbar.getMenu().findItem(R.id.action_none).setVisible(getIntent().getBooleanExtra("com.sydeza.finance.NoneOptionVisible", false));

        mLoadingView = findViewById(android.R.id.progress);
        mRecyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        // The adapter starts with an empty list, so getItemCount is 0 and nothing is drawn until
        // setData receives loaded sections.
        mRecyclerView.setAdapter(new AccountsArrayAdapter());

        // DataHolder is a retained fragment, so loaded sections and a running reload survive
        // recreation (a first load, with nothing to show yet, starts again); after a restore it
        // is looked up by the key saved in onSaveInstanceState.
        if (null == savedInstanceState) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            mDataHolder = new DataHolder();
            transaction.add(mDataHolder, "DataHolder");
            transaction.commit();
        } else {
            mDataHolder = (DataHolder) getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
        }

        // Runs after mDataHolder is assigned on both paths; on a first create mData is null, so
        // this starts the first load.
        displayData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fragment's key so the same retained instance is found in onCreate after
        // recreation.
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level) {
            // Drops only the cached list; the adapter keeps its own reference, so rows already
            // shown stay, and the next displayData with mData null reloads.
            mDataHolder.mData = null;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_none : {
                Intent data = new Intent();
                // The (long) cast stores the extra as a long rather than an int; 0 is what the
                // caller receives for "none".
                data.putExtra("com.sydeza.finance.accountID", (long)0);
                setResult(RESULT_OK, data);
                finish();
                return  true;
            }
            case R.id.hidden_accounts : {
                mShowHiddenAccounts = !mShowHiddenAccounts;
                item.setChecked(mShowHiddenAccounts);
                // apply writes the preference asynchronously; the reload below uses the new flag
                // directly rather than reading it back.
                DataBase.Preferences.edit().putBoolean("ShowHiddenAccounts", mShowHiddenAccounts).apply();
                updateData();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any returned activity, whatever the request or result code.
        updateData();
    }

    public void updateData() {
        // Shown first so that displayData, which fades it out only while it is visible, hides it
        // once the new data arrives.
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.updateData(mShowHiddenAccounts);
    }

    /**
     * This fades out the loading view only if it is showing and there is cached data. With no
     * cached data it starts a load instead; the load calls back here when done.
     */
    public void displayData() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        // Fades out only when data exists; with mData null the loading view stays up while
        // updateData loads.
        if (mLoadingView.getVisibility() == View.VISIBLE && null != mDataHolder.mData) {
            mLoadingView.startAnimation(animation);
        }

        if (null != mDataHolder.mData) {
            ((AccountsArrayAdapter) mRecyclerView.getAdapter()).setData(mDataHolder.mData);
        } else {
            updateData();
        }
    }

    public static class DataHolder extends Fragment {

        /**
         * Null until the first load completes, and again after onTrimMemory.
         */
        public ArrayList<Section> mData;
        /**
         * Null while detached, for example between an old activity and its recreation;
         * onPostExecute checks it before calling back.
         */
        private ActivityChooseAccount mLinkedActivity;
        /**
         * The running load, or one that finished while detached and whose result has not yet been
         * displayed.
         */
        private LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keeps this fragment object, with mData and the running task, across configuration
            // changes instead of rebuilding it.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mLinkedActivity = (ActivityChooseAccount) context;
            // A load that finished while detached skipped display in onPostExecute and kept
            // mLoadDataTask set. Its result is shown here on reattach once the activity holds its
            // views (inside its super.onCreate it does not yet, and its own displayData at the end
            // of onCreate shows it), and then the task is released.
            if (null != mLoadDataTask && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (!mLoadDataTask.isCancelled() && null != mLinkedActivity.mDataHolder) {
                    mLinkedActivity.displayData();
                }
                // Cleared even for a cancelled task, so a later attach does not look at it again.
                mLoadDataTask = null;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();

            mLinkedActivity = null;
        }

        class LoadDataTask extends AsyncTask<Boolean, Void, Void> {
            // Each load builds a new list here on the worker thread, so sections from earlier
            // loads are not reused; onPostExecute hands it to mData once complete, so the screen
            // never reads it half-built and onTrimMemory may drop mData meanwhile.
            private final ArrayList<Section> mSections = new ArrayList<>();

            @Override
            protected Void doInBackground(Boolean... params) {
                // With no argument the loop is skipped and an empty section list is published.
                if (params.length > 0) {
                    for (Account account : DataBase.GetAccounts(params[0], true)) {
                        // Checked once per account; after cancel, AsyncTask calls onCancelled
                        // instead of onPostExecute, so a partial list never reaches mData.
                        if (isCancelled()) {
                            break;
                        }
                        // Sections are found by a linear scan on group ID, so each group gets
                        // exactly one section, created the first time one of its accounts appears.
                        AccountGroup group = DataBase.GetAccountGroup(account.GroupID);
                        Section section = null;
                        for (int i = 0; i < mSections.size(); i++) {
                            if (mSections.get(i).Group.ID() == group.ID()) {
                                section = mSections.get(i);
                                break;
                            }
                        }
                        if (null == section) {
                            section = new Section(group);
                            mSections.add(section);
                        }
                        section.Accounts.add(account);
                        // Group 0 sections keep a balance of 0. Other accounts are converted into
                        // the group's currency: if GetExRate returns 2, a balance of 100 adds 200.
                        if (section.Group.ID() != 0) {
                            section.Balance += account.Balance
                                    * DataBase.GetExRate(account.CurrencyID, section.Group.CurrencyID);
                        }
                    }
                    Comparator<Section> comparatorSection = new Comparator<Section>() {
                        @Override
                        public int compare(Section lhs, Section rhs) {
                            // Puts the group with ID 0 first; other sections follow by ascending
                            // Order.
                            if (lhs.Group.ID() == 0) {
                                return -1;
                            } else if (rhs.Group.ID() == 0) {
                                return 1;
                            } else {
                                // Equal orders compare as 0, and Collections.sort is stable, so
                                // ties keep the order in which the groups were first met.
                                return lhs.Group.Order == rhs.Group.Order ? 0
                                        : lhs.Group.Order < rhs.Group.Order ? -1 : 1;
                            }
                        }
                    };
                    Comparator<Account> comparatorAccount = new Comparator<Account>() {
                        @Override
                        public int compare(Account account1, Account account2) {
                            return account1.Order == account2.Order ? 0
                                    : account1.Order < account2.Order ? -1 : 1;
                        }
                    };
                    // Sections are sorted first, then the accounts inside each section by their
                    // own Order.
                    Collections.sort(mSections, comparatorSection);
                    for (Section section : mSections) {
                        Collections.sort(section.Accounts, comparatorAccount);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Published even while detached, so a recreated activity or onAttach finds the
                // result; mLoadDataTask is then left set for onAttach to see.
                mData = mSections;
                if (null != mLinkedActivity) {
                    mLoadDataTask = null;
                    if (!isCancelled()) {
                        mLinkedActivity.displayData();
                    }
                }
            }
        }

        public void updateData(boolean showHiddenAccounts) {
            if (null != mLoadDataTask) {
                // cancel(true) may interrupt the worker; the loop also stops at its next
                // isCancelled check, and its sections are discarded.
                mLoadDataTask.cancel(true);
            }
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute(showHiddenAccounts);
        }
    }

    /**
     * One group's rows: the group, the sum of its accounts' converted balances, and the accounts
     * in display order.
     */
    private static class Section {

        Section(AccountGroup group) {
            Group = group;
            Balance = 0;
            Accounts = new ArrayList<>();
        }
        AccountGroup Group;
        double Balance;
        ArrayList<Account> Accounts;
    }

    private class AccountsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * Replaced as a whole by setData, never modified in place; shared with DataHolder.mData.
         */
        public ArrayList<Section> mValues;

        public AccountsArrayAdapter() {
            mValues = new ArrayList<>();
        }

        public void setData(ArrayList<Section> data) {
            mValues = data;
            notifyDataSetChanged();
        }

        /**
         * Walks the sections, subtracting one header row and then the section's accounts. With
         * sections of 2 and 3 accounts, position 4 becomes 3 after the first header, 1 after its
         * accounts, then 0 after the second header, which is less than 3, so it is an account row
         * (type 1).
         */
        @Override
        public int getItemViewType(int position) {
            for (Section section : mValues) {
                if (0 >= position) {
                    return 0; // Header
                }
                position--;
                if (position < section.Accounts.size()) {
                    return 1;
                }
                position -= section.Accounts.size();
            }
            // A position past the last row falls back to the header type.
            return 0;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_basic_group, parent, false);
                return new AccountGroupViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account, parent, false);
                return new AccountViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Uses the same walk as getItemViewType, so each position is bound with the data that
            // matches the view type created for it.
            for (int i = 0; i < mValues.size(); i++) {
                Section section = mValues.get(i);
                if (0 >= position) {
                    holder.bindAccountGroup(section);
                    return;
                }
                position--;
                if (position < section.Accounts.size()) {
                    holder.bindAccount(section.Accounts.get(position));
                    return;
                }
                position -= section.Accounts.size();
            }
        }

        @Override
        public int getItemCount() {
            int itemCount = 0;
            for (Section section : mValues) {
                // Each section adds one header row, including group 0, whose header only hides its
                // text.
                itemCount += 1 + section.Accounts.size();
            }
            return itemCount;
        }
    }

    private class BaseViewHolder extends RecyclerView.ViewHolder {

        protected TextView mNameText;
        /**
         * Assigned by each subclass from a different view ID; the base constructor sets only
         * mNameText.
         */
        protected TextView mAmountText;

        public BaseViewHolder(View view) {
            super((view));

            mNameText = view.findViewById(R.id.name);
        }

        /**
         * Empty defaults; each subclass overrides only the method for the row type it is created
         * for.
         */
        public void bindAccountGroup(final Section section) {}
        public void bindAccount(final Account account) {
        }
    }

    private class AccountViewHolder extends BaseViewHolder implements View.OnClickListener{

        private Account mAccount;
        private ImageView mIcon;
        private View mIconBackground;
        private TextView mIconText;
        private TextView mCommentText;
        private View mCommentWrapper;

        public AccountViewHolder(View view) {
            super(view);

            mIcon = view.findViewById(R.id.icon);
            mIconText = view.findViewById(R.id.icon_text);
            mIconBackground = view.findViewById(R.id.icon_background);
            mCommentText = view.findViewById(R.id.comment);
            mCommentWrapper = view.findViewById(R.id.two_lines_wrapper);
            mAmountText = view.findViewById(R.id.amount);
            // The click listener sits on the inner "clickable" view, not on the row's root view.
            view.findViewById(R.id.clickable).setOnClickListener(this);
        }

        @Override
        public void bindAccount(final Account account) {
            mAccount = account;
            Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground, mAccount.ImageIndex, mAccount.Name, mAccount.ID());
            mNameText.setText(mAccount.Name);
            mCommentText.setText(mAccount.Comment);
            // The comment and its wrapper are hidden together when the comment is empty, so the
            // row then shows only the name line.
            mCommentText.setVisibility(mAccount.Comment.isEmpty() ? View.GONE : View.VISIBLE);
            mCommentWrapper.setVisibility(mAccount.Comment.isEmpty() ? View.GONE : View.VISIBLE);
            // Shows the account's own balance in its own currency, unlike the header, which shows
            // the converted total.
            mAmountText.setText(DataBase.FormatCurrency(mAccount.Balance, mAccount.CurrencyID, true));
            mAmountText.setTextColor(ContextCompat.getColor(ActivityChooseAccount.this, R.color.textColorSecondary));
        }

        @Override
        public void onClick(View v) {
            // A holder that has not yet been bound has no account and ignores taps.
            if (null != mAccount) {
                Intent data = new Intent();
                // Uses the same extra key as the "none" item, so the caller reads either result
                // the same way.
                data.putExtra("com.sydeza.finance.accountID", mAccount.ID());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private class AccountGroupViewHolder extends BaseViewHolder {

        protected Section mSection;

        public AccountGroupViewHolder(View view) {
            super(view);
            // Group rows show the amount in the layout's comment view.
            mAmountText = view.findViewById(R.id.comment);
        }

        @Override
        public void bindAccountGroup(final Section section) {
            mSection = section;
            mNameText.setText(mSection.Group.Name);
            // The group 0 header hides its name and amount but still takes a row.
            mNameText.setVisibility(section.Group.ID() == 0 ? View.GONE : View.VISIBLE);
            mAmountText.setText(DataBase.FormatCurrency(mSection.Balance, mSection.Group.CurrencyID, true));
            mAmountText.setVisibility(section.Group.ID() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
