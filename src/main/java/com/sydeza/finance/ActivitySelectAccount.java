/*
 * Shows the database's accounts grouped under their account groups in an expandable list, and
 * returns the tapped account's ID to the caller as the "com.sydeza.finance.accountID" extra. A
 * background task loads the accounts, builds one section per group, sums each section's balance in
 * the group currency, and sorts sections and accounts by their order fields. A retained fragment
 * keeps the task and the last loaded sections across recreation. A new activity either relinks to
 * a running load or shows the finished data again without a new query. The hidden-accounts toggle
 * is stored in preferences and instance state, and changing it starts a fresh load.
 */
package com.sydeza.finance;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import com.sydeza.finance.utils.BaseActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Listens for child clicks so that tapping an account row ends the activity with that account as
 * its result.
 */
public class ActivitySelectAccount extends BaseActivity
        implements ExpandableListView.OnChildClickListener {

    /**
     * The list's empty view, used as a loading indicator: it is made visible when a load starts
     * and faded out by displayData.
     */
    private LinearLayout mLoadingView;
    private ExpandableListView mListView;
    /**
     * Shared with the retained fragment; onPostCreate, updateAccountsList and displayData all
     * assume it is set by onCreate.
     */
    private DataHolder mDataHolder;
    /**
     * Passed to the load task as its only parameter, which becomes the first argument of
     * DataBase.GetAccounts.
     */
    private boolean mShowHiddenAccounts;
    /**
     * Read from the launching intent; controls the "none" menu item, which returns ID 0.
     */
    private boolean mNoneOptionVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no open database there is nothing to list, so the activity closes before any layout
        // or fragment exists; mDataHolder then stays null, which is why onDestroy checks it.
        if (!DataBase.IsOpened()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_expandable_listview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mLoadingView = findViewById(android.R.id.empty);
        mListView = findViewById(android.R.id.list);
        mListView.setOnChildClickListener(this);
        // The adapter starts with an empty section list so the list can be drawn before any data
        // arrives; displayData later gives it real sections.
        mListView.setAdapter(new AccountsExpandableListAdapter());
        mNoneOptionVisible = getIntent().getBooleanExtra("com.sydeza.finance.NoneOptionVisible", false);

        // On a fresh start the preference supplies the hidden flag and a new holder is added by
        // tag; its mAccounts is still null, so onPostCreate starts the first load.
        if (savedInstanceState == null) {
            mShowHiddenAccounts = DataBase.Preferences.getBoolean("ShowHiddenAccounts", false);
            FragmentTransaction fTrans = getFragmentManager().beginTransaction();
            mDataHolder = new DataHolder();
            fTrans.add(mDataHolder, "DataHolder");
            fTrans.commit();
        } else {
            mShowHiddenAccounts = savedInstanceState.getBoolean("ShowHiddenAccounts");
            // The stored reference resolves to the retained instance, so its task and sections
            // survive the recreation.
            mDataHolder = (DataHolder) getFragmentManager().getFragment(savedInstanceState, "DataHolder");
            if (mDataHolder.mLoadDataTask != null) {
                // Points the running task at this activity; if the task finished while no activity
                // was linked, LinkActivity delivers its sections at once.
                mDataHolder.mLoadDataTask.LinkActivity(this);
            } else {
                // No pending task means data is already held (or a load starts in onPostCreate,
                // which shows the indicator again), so the indicator is hidden immediately.
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A load still running was relinked in onCreate and shows its own result; the held
        // accounts are stale then, and displaying them would drop the task.
        if (mDataHolder.mLoadDataTask == null && mDataHolder.mAccounts != null) {
            // The groups are expanded here first, and the saved list state is restored afterwards
            // so the restored scroll and expansion take precedence.
            displayData(mDataHolder.mAccounts);

            if (savedInstanceState != null) {
                Parcelable listViewState = savedInstanceState.getParcelable("ListViewState");
                if (listViewState != null) {
                    mListView.onRestoreInstanceState(listViewState);
                    // Uses the first visible position and the pixel top of its row, both saved in
                    // onSaveInstanceState; for example 5 and -40 put row 5 with 40 px scrolled
                    // above the list's top edge.
                    mListView.setSelectionFromTop(savedInstanceState.getInt("ListPosition"),
                            savedInstanceState.getInt("ItemPosition"));
                }
            }
        } else if (mDataHolder.mLoadDataTask == null) {
            // No task and no data, as on a fresh start, so a load is started.
            updateAccountsList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowHiddenAccounts", mShowHiddenAccounts);
        // Stores a reference to the fragment so onCreate can fetch the same retained instance by
        // this key.
        getFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
        outState.putParcelable("ListViewState", mListView.onSaveInstanceState());
        outState.putInt("ListPosition", mListView.getFirstVisiblePosition());
        View v = mListView.getChildAt(0);
        // With no rows on screen there is no child, so 0 is saved as the offset.
        outState.putInt("ItemPosition", v == null ? 0 : v.getTop());
    }

    @Override
    protected void onDestroy() {
        if (mDataHolder != null) {
            // Unlinks the task so it cannot call displayData on a destroyed activity; the task
            // keeps running inside the retained fragment until a new activity relinks it.
            if (mDataHolder.mLoadDataTask != null) {
                mDataHolder.mLoadDataTask.LinkActivity(null);
            }
        }
        super.onDestroy();
    }

    // Retained fragment that keeps the loaded data and the running task across configuration changes
    public static class DataHolder extends Fragment {
        /**
         * The sections most recently shown, set by displayData and redisplayed in onPostCreate
         * after recreation.
         */
        private ArrayList<Section> mAccounts;
        /**
         * Non-null only while a load has not yet been displayed; displayData sets it back to null.
         */
        public LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance and its fields across configuration changes instead of creating
            // a new one.
            setRetainInstance(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.activity_select_account, menu);

        MenuItem menuItemShowHidden = menu.findItem(R.id.hiddenAccount);
        // The menu is built after onCreate has restored the flag, so the checkbox matches either
        // the preference or the saved state.
        menuItemShowHidden.setChecked(mShowHiddenAccounts);

        MenuItem optionNone=menu.findItem(R.id.action_none);
        optionNone.setVisible(mNoneOptionVisible);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up returns RESULT_CANCELED with no account extra.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.hiddenAccount: {
                // The new value is written with apply, which saves asynchronously, and the list is
                // then reloaded with the new filter.
                mShowHiddenAccounts = !mShowHiddenAccounts;
                item.setChecked(mShowHiddenAccounts);

                SharedPreferences.Editor prefs = DataBase.Preferences.edit();
                prefs.putBoolean("ShowHiddenAccounts", mShowHiddenAccounts);
                prefs.apply();

                updateAccountsList();
                // Uses break rather than return, so the selection also passes to the superclass
                // handler.
                break;
            }
            case R.id.action_none: {
                // Returns RESULT_OK with ID 0, in the same form as a real account, so the caller
                // tells "none" apart only by that value.
                onAccountSelected(0);
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Reads the Account from the adapter's current sections using the clicked positions.
        Account account = (Account) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        onAccountSelected(account.ID());
        return true;
    }

    public void onAccountSelected(long _accountId) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.sydeza.finance.accountID", _accountId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void updateAccountsList() {
        if (mDataHolder.mLoadDataTask != null) {
            // cancel(true) stops the older task at its next isCancelled check, and a cancelled
            // task does not display its result, so only the newest load reaches the list.
            mDataHolder.mLoadDataTask.cancel(true);
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.mLoadDataTask = new LoadDataTask(this);
        mDataHolder.mLoadDataTask.execute(mShowHiddenAccounts);
    }


    /**
     * Static, so it holds no hidden reference to an activity; its only link is mLinkedActivity,
     * which LinkActivity swaps on recreation and clears on destroy.
     */
    static class LoadDataTask extends AsyncTask<Boolean, Void, Void> {
        private ActivitySelectAccount mLinkedActivity;
        private ArrayList<Section> mSections;


        private LoadDataTask(ActivitySelectAccount _activity) {
            mLinkedActivity = _activity;
        }

        /**
         * Covers a task that finished while unlinked: onPostExecute then skipped delivery, so the
         * sections are shown here when a new activity links.
         */
        public void LinkActivity(ActivitySelectAccount _activity) {
            mLinkedActivity = _activity;
            if (mLinkedActivity != null)
                if (getStatus() == Status.FINISHED && !isCancelled()) {
                    mLinkedActivity.displayData(mSections);
                }
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Rebuilt on every run; with no parameter the list stays empty and nothing is loaded.
            mSections = new ArrayList<Section>();

            if (params.length > 0) {
                Account[] dbAccounts = DataBase.GetAccounts(params[0], false);

                for (Account account : dbAccounts) {
                    Section section = null;

                    // Checked once per account so a superseded load stops early; its partial
                    // sections are never displayed.
                    if (isCancelled()) break;

                    AccountGroup dbGroup = DataBase.GetAccountGroup(account.GroupID);
                    // Linear search for the account's group among the sections built so far, so
                    // sections appear in first-seen order until the sort below.
                    for (int iSection = 0; iSection < mSections.size(); iSection++) {
                        if (mSections.get(iSection).Group.ID() == dbGroup.ID()) {
                            section = mSections.get(iSection);
                            break;
                        }
                    }

                    if (section == null) {
                        section = new Section(dbGroup);
                        mSections.add(section);
                    }

                    section.Accounts.add(account);
                    // Adds the account balance multiplied by the rate GetExRate returns for the
                    // account's currency and the group's currency; for example, a balance of 100
                    // at a rate of 0.5 adds 50.
                    section.Balance += account.Balance * DataBase.GetExRate(account.CurrencyID, section.Group.CurrencyID);
                }

                Comparator<Section> sectionsComparator = new Comparator<Section>() {
                    public int compare(Section section1, Section section2) {

                        int r = -1;

                        // Sections whose group ID is 0 come first; all others are ordered by
                        // ascending Group.Order, so orders 3 and 1 give 1 then 3.
                        if (section1.Group.ID() == 0L)
                            r = -1;
                        else if (section2.Group.ID() == 0L)
                            r = 1;
                        else if (section1.Group.Order == section2.Group.Order)
                            r = 0;
                        else if (section1.Group.Order < section2.Group.Order)
                            r = -1;
                        else
                            r = 1;

                        return r;
                    }
                };

                Comparator<Account> accountsComparator = new Comparator<Account>() {
                    public int compare(Account account1, Account account2) {

                        int r = -1;

                        // Ascending by Order; Collections.sort is stable, so accounts with equal
                        // Order keep the order GetAccounts returned.
                        if (account1.Order == account2.Order)
                            r = 0;
                        else if (account1.Order < account2.Order)
                            r = -1;
                        else
                            r = 1;

                        return r;
                    }
                };

                Collections.sort(mSections, sectionsComparator);

                for (Section section : mSections) {
                    // Accounts are sorted inside each section only, never across groups.
                    Collections.sort(section.Accounts, accountsComparator);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground; a null link means no live activity, and
            // delivery then waits for LinkActivity.
            if (mLinkedActivity != null) {
                if (!isCancelled()) {
                    mLinkedActivity.displayData(mSections);
                }
            }
        }
    }


    /**
     * Clears the task before storing the data, so the next recreation redisplays mAccounts instead
     * of relinking to a finished task.
     */
    public void displayData(ArrayList<Section> _data) {
        mDataHolder.mLoadDataTask = null;
        mDataHolder.mAccounts = _data;

        AccountsExpandableListAdapter adapter = (AccountsExpandableListAdapter) mListView.getExpandableListAdapter();
        adapter.setData(_data);
        // Every group is expanded, because the list offers no collapsed view of a section's
        // accounts, and the header for group ID 0 is drawn with zero height.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }

        // An animation does not change visibility by itself, so the listener sets GONE when the
        // fade ends to stop the indicator from reappearing.
        Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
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

        mLoadingView.startAnimation(animationFadeOut);
    }

    private class AccountsExpandableListAdapter extends BaseExpandableListAdapter {
        private class ViewHolder {
            public ImageView imageView;
            public TextView nameTextView;
            public TextView commentTextView;
            public TextView amountTextView;
        }

        /**
         * Starts empty so the counts are zero before the first load; setData replaces this
         * reference with the task's list.
         */
        private ArrayList<Section> Sections = new ArrayList<Section>();

        public AccountsExpandableListAdapter() {
            super();
        }

        public void setData(ArrayList<Section> _sections) {
            Sections = _sections;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return Sections.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return Sections.get(groupPosition).Accounts.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return Sections.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return Sections.get(groupPosition).Accounts.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as IDs, which the list treats as stable because hasStableIds returns
            // true.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            Section section = (Section) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) ActivitySelectAccount.this.getSystemService(ActivitySelectAccount.LAYOUT_INFLATER_SERVICE);
                // Group rows only use the name and amount views, so only those are stored in the
                // holder.
                convertView = inflater.inflate(R.layout.row_basic_group, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.amountTextView = convertView.findViewById(R.id.amount);
                convertView.setTag(viewHolder);
            }

            convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Accounts without a group get a collapsed header
            if (section.Group.ID() == 0L) {
                // A height of 0 hides both texts, leaving an invisible header above accounts that
                // have no group.
                viewHolder.nameTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                viewHolder.amountTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            } else {
                // Restores the normal height because a recycled row may have been collapsed for a
                // group with ID 0 earlier.
                viewHolder.nameTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder.amountTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder.nameTextView.setText(section.Group.Name);
                viewHolder.amountTextView.setText(DataBase.FormatCurrency(section.Balance, section.Group.CurrencyID, true));
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) ActivitySelectAccount.this.getSystemService(ActivitySelectAccount.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_account, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.icon);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.commentTextView = convertView.findViewById(R.id.comment);
                viewHolder.amountTextView = convertView.findViewById(R.id.amount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Account account = (Account) getChild(groupPosition, childPosition);

            // Every view is set on each bind, since a recycled row still shows the previous
            // account's values.
            viewHolder.imageView.setImageBitmap(Utils.getImageBitmap(getAssets(), account.ImageIndex));
            viewHolder.nameTextView.setText(account.Name);
            viewHolder.commentTextView.setText(account.Comment);
            viewHolder.amountTextView.setText(DataBase.FormatCurrency(account.Balance, account.CurrencyID, true));
            viewHolder.amountTextView.setTextColor(getResources().getColor(R.color.GrayColor));

            // The comment line is hidden when empty; this requires Comment to be non-null.
            viewHolder.commentTextView.setVisibility(!account.Comment.isEmpty() ? View.VISIBLE : View.GONE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

    }

    /**
     * One group's accounts plus their summed balance in the group currency, filled only by the
     * load task.
     */
    private static class Section {
        public AccountGroup Group;
        public double Balance;
        public ArrayList<Account> Accounts;

        Section(AccountGroup _group) {
            Group = _group;
            Balance = 0.0;
            Accounts = new ArrayList<Account>();
        }
    }
}
