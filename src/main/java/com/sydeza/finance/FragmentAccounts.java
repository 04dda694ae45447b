/*
 * Shows the user's accounts in an expandable list, grouped into sections, with an overall section
 * on top. LoadDataTask reads accounts from DataBase off the UI thread, buckets them by account
 * group, sums balances converted to each section's currency, and sorts by stored Order before
 * onPostExecute hands the list to the adapter through displayData. Clicking a group or account
 * opens ActivityTransactions with the chosen IDs, and the context menu offers edit and delete. The
 * options menu toggles hidden accounts, adds an account, or enters arrange mode, where row buttons
 * swap entries and updateOrder saves the new order. Every return from a started activity calls
 * updateAccountsList, which reloads the data and notifies the host through
 * FragmentAccountsListener.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
 * Acts as its own click listener for both group and child rows; onCreateView registers it on the
 * list each time the view is rebuilt.
 */
public class FragmentAccounts extends Fragment implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Callback the host activity must implement; updateAccountsList calls onDataChanged right
     * after starting a reload, before the new data has arrived.
     */
    public interface FragmentAccountsListener{
        void onDataChanged();
    }

    private FragmentAccountsListener Listener; // Activity Listener (Must implement FragmentAccountsListener)

    /**
     * The arguments Bundle stays empty; nothing in this class reads it.
     */
    static FragmentAccounts newInstance() {
        FragmentAccounts f = new FragmentAccounts();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    private LinearLayout mLoadingView;
    private ExpandableListView mListView;

    /**
     * Scroll state is kept in fields instead of the outState bundle, because the retained instance
     * outlives the view; null means there is nothing to restore, and updateAccountsList sets it to
     * null so a reload starts from the top.
     */
    private Parcelable mListViewState;
    private int mListPosition;
    private int mItemPosition;

    /**
     * Mirrors the "ShowHiddenAccounts" preference and is passed to LoadDataTask as params[0] to
     * decide which accounts go into the sections.
     */
    private boolean mShowHiddenAccounts;

    /**
     * Non-null while a load is in progress; only a load that finishes without being cancelled sets
     * it back to null, in onPostExecute.
     */
    private LoadDataTask mLoadDataTask;

    /**
     * When true, the menu shows Done instead of Arrange and the rows show up/down buttons in place
     * of amounts; every updateAccountsList turns it off.
     */
    private boolean mArrangeMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // Retain the Instance when the orientation is changed
        setHasOptionsMenu(true);

        // Read once at creation; afterwards only the hiddenAccount menu item changes it and writes
        // it back.
        mShowHiddenAccounts = DataBase.Preferences.getBoolean("ShowHiddenAccounts",false);

        mArrangeMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_expandable_listview, container, false);

        mLoadingView = v.findViewById(android.R.id.empty);

        mListView = v.findViewById(android.R.id.list);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);
        // Long-press on a row then goes through onCreateContextMenu and onContextItemSelected
        // below.
        registerForContextMenu(mListView); // Make list view context sensitive

        // Bind an adapter to the current data (empty if not loaded yet)
        mListView.setAdapter(new AccountsExpandableListAdapter(mAccounts));

        // Restore list position
        if(mListViewState!=null){
            // Both calls are needed: the saved state restores expansion and other list state, and
            // setSelectionFromTop puts the first visible row back at its pixel offset, for example
            // position 5 drawn 12 px above the top when the saved offset is -12.
            mListView.onRestoreInstanceState(mListViewState);
            mListView.setSelectionFromTop(mListPosition, mItemPosition);
        }

        // While a task is still running, the loading view stays visible; onPostExecute then calls
        // displayData, which fades it out and hides it.
        if(mLoadDataTask==null) {
            mLoadingView.setVisibility(LinearLayout.GONE);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Fails fast during attach, so later calls through Listener can cast without checks.
        if (!(activity instanceof FragmentAccountsListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet FragmentAccounts.FragmentAccountsListener");
        }
        Listener = (FragmentAccountsListener)activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save ListView state
        if(mListView != null) {
            // The list itself saves its state, while the first visible position and the top offset
            // of its first child are stored separately; the offset falls back to 0 when no row is
            // laid out.
            mListViewState = mListView.onSaveInstanceState();
            mListPosition = mListView.getFirstVisiblePosition();
            View itemView = mListView.getChildAt(0);
            mItemPosition = (itemView == null) ? 0 : itemView.getTop();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_accounts, menu);

        // The menu is built from the current fields, so invalidateOptionsMenu after any change to
        // mArrangeMode or mShowHiddenAccounts is enough to refresh the check mark and the
        // Arrange/Done swap.
        MenuItem item = menu.findItem(R.id.hiddenAccount);
        item.setChecked(mShowHiddenAccounts);

        menu.findItem(R.id.action_arrange).setVisible(!mArrangeMode);
        menu.findItem(R.id.action_done).setVisible(mArrangeMode);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.hiddenAccount:
                // Flips the filter, saves it with apply() so the next onCreate reads the same
                // value, and reloads because the sections depend on this flag.
                mShowHiddenAccounts = !mShowHiddenAccounts;
                item.setChecked(mShowHiddenAccounts);
                SharedPreferences.Editor prefs =  DataBase.Preferences.edit();
                prefs.putBoolean("ShowHiddenAccounts", mShowHiddenAccounts);
                prefs.apply();
                updateAccountsList();
                break;

            case R.id.action_new:
                Intent intent = new Intent(getActivity(), ActivityEditAccount.class);
                // Request code 0 is not checked anywhere; onActivityResult reloads on every
                // result.
                startActivityForResult(intent, 0);
                break;

            case R.id.action_arrange:
                mArrangeMode = true;
                getActivity().invalidateOptionsMenu();
                // notifyDataSetInvalidated makes the list rebind every row, so getGroupView and
                // getChildView pick up the new mArrangeMode and show or hide their buttons.
                AccountsExpandableListAdapter adapter = (AccountsExpandableListAdapter) mListView.getExpandableListAdapter();
                adapter.notifyDataSetInvalidated();
                break;

            case R.id.action_done:
                mArrangeMode = false;
                getActivity().invalidateOptionsMenu();
                adapter = (AccountsExpandableListAdapter) mListView.getExpandableListAdapter();
                adapter.notifyDataSetInvalidated();
                break;

        }
        // Handled items also end here and return whatever the superclass returns, not true.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only child rows get a menu; a long-press on a group header falls through with no items
        // added.
        if (v.getId()==android.R.id.list) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                AccountsExpandableListAdapter adapter = (AccountsExpandableListAdapter) mListView.getExpandableListAdapter();
                Account account = (Account) adapter.getChild(groupPos, childPos);
                menu.setHeaderTitle(account.Name);
                menu.add(0, R.id.buttonEdit, 0, R.string.loc_5);
                MenuItem item  = menu.add(0, R.id.buttonDelete, 1, R.string.loc_6);
                // Delete is shown but disabled for read-only accounts; onContextItemSelected
                // checks the same condition again before deleting.
                item.setEnabled(!DataBase.isAccountIDReadOnly(account.ID()));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The account is looked up again from the packed position in the menu info, because this
        // callback receives only the chosen item.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            AccountsExpandableListAdapter adapter = (AccountsExpandableListAdapter) mListView.getExpandableListAdapter();
            Account account = (Account) adapter.getChild(groupPos, childPos);
            switch (item.getItemId()) {
                case R.id.buttonEdit:
                    Intent intent = new Intent(getActivity(), ActivityEditAccount.class);
                    intent.putExtra("com.sydeza.finance.accountID", account.ID());
                    startActivityForResult(intent, 0);
                    return true;

                case R.id.buttonDelete:
                    if(!DataBase.isAccountIDReadOnly(account.ID())) {
                        // The row is removed from the adapter's list first so it vanishes at once;
                        // after setData that list is the same object as mAccounts, so the removal
                        // also changes the fragment's data until the reload below replaces it.
                        adapter.Sections.get(groupPos).Accounts.remove(childPos);
                        adapter.notifyDataSetChanged();
                        // The undo record is started before the delete so the deletion can be
                        // captured for undo.
                        DataBase.InitUndo(DataBase.UNDO_DELETE);
                        DataBase.DeleteAccount(account.ID());
                        updateAccountsList();
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Account account = (Account)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        // A child whose ID is 0 stands for all accounts: every ID from GetAccounts(false,true) is
        // passed with the default currency and a generic title; any other account is opened alone
        // in its own currency.
        if(account.ID()==0){ // Show all accounts
            Account[] accounts = DataBase.GetAccounts(false,true);
            long IDs[];
            IDs = new long[accounts.length];
            for(int i=0; i<accounts.length; i++) {
                IDs[i]=accounts[i].ID();
            }
            onAccountsSelected(IDs,  DataBase.GetDefaultCurrencyID(), getResources().getString(R.string.loc_1104));
        }else {
            long IDs[] = new long[1];
            IDs[0] = account.ID();
            onAccountsSelected(IDs,  DataBase.GetAccountCurrency(account.ID()), account.Name);
        }
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Section section = (Section)parent.getExpandableListAdapter().getGroup(groupPosition);
        // The section whose group ID is 0 opens all accounts from GetAccounts with the current
        // hidden-account flag; any other section passes the IDs of the accounts it currently
        // lists, which already follow that flag, together with the group's currency and name.
        if(section.Group.ID()==0){ // Show all accounts
            Account[] accounts = DataBase.GetAccounts(mShowHiddenAccounts,false);
            long IDs[];
            IDs = new long[accounts.length];
            for(int i=0; i<accounts.length; i++) {
                IDs[i]=accounts[i].ID();
            }
            onAccountsSelected(IDs,  DataBase.GetDefaultCurrencyID(), getResources().getString(R.string.loc_1104));
        }else {
            long IDs[] = new long[section.Accounts.size()];
            for (int i = 0; i < section.Accounts.size(); i++) {
                IDs[i] = section.Accounts.get(i).ID();
            }
            onAccountsSelected(IDs, section.Group.CurrencyID, section.Group.Name);
        }
        return true;
    }

    /**
     * The first ID becomes the default account; for example {7, 3} makes 7 the default. An empty
     * array leaves the default unchanged but still opens the transactions screen.
     */
    public void onAccountsSelected(long[] _accounts, long _currencyID, String _accountName) {
        if(_accounts.length>0) {
            DataBase.SetDefaultAccountID(_accounts[0]);
        }
        Intent intent = new Intent(getActivity(), ActivityTransactions.class);
        intent.putExtra("com.sydeza.finance.accountName", _accountName);
        intent.putExtra("com.sydeza.finance.accountIDs", _accounts);
        intent.putExtra("com.sydeza.finance.currencyID", _currencyID);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after every started activity returns, whatever the request or result code,
        // including a cancelled edit.
        updateAccountsList();
    }

    /**
     * Needs the fragment attached and its view created, since it calls getActivity(), mLoadingView
     * and Listener. A running task is cancelled first; its loop stops at the next isCancelled
     * check, and its onPostExecute skips the swap, so only the newest task's result reaches
     * mAccounts.
     */
    public void updateAccountsList() {
        mArrangeMode = false;
        getActivity().invalidateOptionsMenu();
        // Forget the saved list position
        mListViewState=null;
        // Cancel previous load data task
        if(mLoadDataTask!=null) {
            mLoadDataTask.cancel(true);
        }
        mLoadingView.setVisibility(LinearLayout.VISIBLE);
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.execute(mShowHiddenAccounts);
        Listener.onDataChanged();
    }

    /**
     * One list header and its children. Balance is in Group.CurrencyID; SubBalance and
     * HasSubBalance are filled in only for the overall section, from accounts left out of the
     * list.
     */
    private class Section {
        AccountGroup Group;
        double Balance;
        double SubBalance;
        boolean HasSubBalance;
        ArrayList<Account> Accounts;
        /**
         * Builds a section around a new AccountGroup that does not come from the database, used
         * for the overall section.
         */
        Section (long _currencyID, String _name, String _comment){
            Group = new AccountGroup(); // Fake group
            Group.CurrencyID = _currencyID;
            Group.Name = _name;
            Group.Comment = _comment;
            Balance = 0.;
            SubBalance = 0.;
            HasSubBalance = false;
            Accounts = new ArrayList<>();
        }
        Section (AccountGroup _group){
            Group = _group;
            Balance = 0.;
            SubBalance = 0.;
            HasSubBalance = false;
            Accounts = new ArrayList<>();
        }
    }

    /**
     * Builds the result in its own mSections, so the list the adapter is showing is not touched
     * until onPostExecute swaps it in on the UI thread.
     */
    class LoadDataTask extends AsyncTask<Boolean, Void, Void> {
        private ArrayList<Section> mSections;
        @Override
        protected Void doInBackground(Boolean... params) {
            mSections = new ArrayList<>();
            // With no parameter the result is an empty list; updateAccountsList always passes one.
            if(params.length>0) {
                Account[] dbAccounts = DataBase.GetAccounts(true,true);
                Section overallSection = new Section(DataBase.GetDefaultCurrencyID(), getResources().getString(R.string.loc_1076),"");
                mSections.add(overallSection); // + Overall sheet
                for (Account account :dbAccounts) {
                    if(isCancelled()){
                        break;
                    }
                    // An account is listed when hidden accounts are shown or the account is
                    // visible; all other accounts feed only the overall SubBalance in the else
                    // branch.
                    if (params[0] || account.Visible){ // Hidden accounts are shown or the account is visible
                        // Each listed balance is converted into the default currency; for example
                        // a balance of 100 at an exchange rate of 0.5 adds 50 to the overall
                        // total.
                        overallSection.Balance += account.Balance * DataBase.GetExRate(account.CurrencyID, DataBase.GetDefaultCurrencyID());
                        Section section = null;
                        AccountGroup dbGroup = DataBase.GetAccountGroup(account.GroupID);
                        // Linear search by group ID, so the first account of a group creates its
                        // section and later accounts of that group join it.
                        for(int iSection = 0; iSection < mSections.size(); iSection++) {
                            if (mSections.get(iSection).Group.ID() == dbGroup.ID()) {
                                section = mSections.get(iSection);
                                break;
                            }
                        }
                        if(section == null){ // + Create new group of accounts
                            section = new Section(dbGroup);
                            mSections.add(section);
                        }
                        section.Accounts.add(account); // + Add account to the group
                        // A section whose group ID is 0 gets no balance here, because the overall
                        // total above already counts every listed account.
                        if(section.Group.ID()!= 0) {
                            section.Balance += account.Balance * DataBase.GetExRate(account.CurrencyID, section.Group.CurrencyID);
                        }
                    }else{ // + Calc subBalance for "overall" account
                        overallSection.SubBalance += account.Balance * DataBase.GetExRate(account.CurrencyID, DataBase.GetDefaultCurrencyID());
                        overallSection.HasSubBalance = true;
                        // The comment and sub-amount of the overall row become visible in
                        // getGroupView once at least one account has been left out.
                        overallSection.Group.Comment = getResources().getString(R.string.loc_23019);
                    }
                }
                // Sections with group ID 0 sort first, and the rest go in ascending Group.Order;
                // Collections.sort is stable, so equal Order values keep the order in which the
                // groups were first met.
                Comparator<Section> sectionsComparator = new Comparator<Section>() {
                    @Override
                    public int compare(Section section1, Section section2) {
                        if(section1.Group.ID()==0){
                            return -1;
                        }
                        if(section2.Group.ID()==0){
                            return 1;
                        }
                        if(section1.Group.Order==section2.Group.Order){
                            return 0;
                        }
                        return section1.Group.Order<section2.Group.Order ? -1 : 1;
                    }
                };
                // Accounts go in ascending Order within each section; equal values keep the
                // database order.
                Comparator<Account> accountsComparator = new Comparator<Account>() {
                    @Override
                    public int compare(Account account1, Account account2) {
                        if(account1.Order==account2.Order){
                            return 0;
                        }
                        return account1.Order<account2.Order ? -1 : 1;
                    }
                };
                Collections.sort(mSections,sectionsComparator);
                for(Section section:mSections){
                    Collections.sort(section.Accounts,accountsComparator);
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task discards its sections; mLoadDataTask is cleared only on a normal
            // finish.
            if(!isCancelled()) {
                mAccounts = mSections;
                displayData();
                mLoadDataTask = null; // mark task as completed
            }
        }
    }

    /**
     * With no data yet it starts a load, whose onPostExecute comes back here. Otherwise it gives
     * mAccounts to the adapter, expands every group, and fades out the loading view, setting it to
     * GONE only when the animation ends so that it does not reappear.
     */
    public void displayData(){
        if(mAccounts==null){
            updateAccountsList();
        }else {
            AccountsExpandableListAdapter adapter = (AccountsExpandableListAdapter) mListView.getExpandableListAdapter();
            // From here the adapter and mAccounts share one list, which the arrange buttons and
            // the delete path change in place.
            adapter.setData(mAccounts);
            for (int i = 0; i < adapter.getGroupCount(); i++)
                mListView.expandGroup(i);
            Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLoadingView.setVisibility(LinearLayout.GONE);
                }
            });
            mLoadingView.startAnimation(animationFadeOut);
        }
    }

    /**
     * Null until the first load finishes; because the instance is retained, it survives view
     * re-creation and onCreateView binds it straight away.
     */
    private ArrayList<Section> mAccounts;

    /**
     * Tag for the up/down buttons of account rows, holding the group and child position of the row
     * they were last bound to.
     */
    private class ListIndex{
        public int groupIndex;
        public int childIndex;
        public ListIndex(int _group, int _child){
            groupIndex = _group;
            childIndex = _child;
        }
    }
    private class AccountsExpandableListAdapter extends BaseExpandableListAdapter {

        private class ViewHolder {
            public ImageView imageView;
            public TextView nameTextView;
            public TextView commentTextView;
            public TextView amountTextView;
            public TextView subAmountTextView;
            public ImageButton buttonUp;
            public ImageButton buttonDown;
            public FrameLayout iconFrame;
        }

        private ArrayList<Section> Sections;

        /**
         * A null list, as on first creation before any load, becomes an empty list so the count
         * methods need no null checks.
         */
        public AccountsExpandableListAdapter(ArrayList<Section> _values) {
            if(_values!=null) {
                Sections = _values;
            }else{
                Sections = new ArrayList<>();
            }
        }

        /**
         * Keeps the given list itself rather than a copy.
         */
        public void setData(ArrayList<Section> _values){
            Sections = _values;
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

        /**
         * The views and button listeners are made only when no row is recycled; the listeners read
         * their position from the button tag, which is set again on every bind, so a recycled row
         * always acts on its current position.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Section section = (Section)getGroup(groupPosition);
            ViewHolder viewHolder;
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.row_account_group, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.iconFrame = convertView.findViewById(R.id.icon);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.commentTextView = convertView.findViewById(R.id.comment);
                viewHolder.amountTextView = convertView.findViewById(R.id.amount);
                viewHolder.subAmountTextView = convertView.findViewById(R.id.sub_amount);
                viewHolder.buttonUp = convertView.findViewById(R.id.buttonUp);
                viewHolder.buttonDown = convertView.findViewById(R.id.buttonDown);
                viewHolder.buttonUp.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Integer index = (Integer)v.getTag();
                        // Position 0 holds the overall section, so only positions 2 and up can
                        // move up; for example index 2 swaps with 1, and index 1 never swaps with
                        // the overall row. The group-ID checks protect the section with ID 0 in
                        // the same way.
                        if((index!=null)&&(index>1)) {
                            Section currentSection = mAccounts.get(index);
                            Section previousSection = mAccounts.get(index - 1);
                            if (currentSection != null && previousSection != null && previousSection.Group.ID() != 0 && currentSection.Group.ID() != 0) {
                                mAccounts.set(index, previousSection);
                                mAccounts.set(index - 1, currentSection);
                                updateOrder();
                            }
                        }
                    }
                });
                viewHolder.buttonDown.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Integer index = (Integer)v.getTag();
                        // The last section cannot move down, and a swap involving a section with
                        // group ID 0 is refused.
                        if((index!=null)&&(index<mAccounts.size()-1)) {
                            Section currentSection = mAccounts.get(index);
                            Section nextSection = mAccounts.get(index+1);
                            if (currentSection != null && nextSection != null && nextSection.Group.ID() != 0 && currentSection.Group.ID() != 0) {
                                mAccounts.set(index, nextSection);
                                mAccounts.set(index + 1, currentSection);
                                updateOrder();
                            }
                        }
                    }
                });
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameTextView.setText(section.Group.Name);
            viewHolder.commentTextView.setText(section.Group.Comment);
            viewHolder.amountTextView.setText(DataBase.FormatCurrency(section.Balance,section.Group.CurrencyID, true));
            viewHolder.subAmountTextView.setText(DataBase.FormatCurrency(section.SubBalance,section.Group.CurrencyID, true));
            // The comment and sub-amount appear only when the load set HasSubBalance, which
            // happens only for the overall section.
            viewHolder.commentTextView.setVisibility(section.HasSubBalance ? View.VISIBLE : View.GONE);
            viewHolder.subAmountTextView.setVisibility(section.HasSubBalance ? View.VISIBLE : View.GONE);

            viewHolder.iconFrame.setVisibility(section.Group.ID()==0?View.VISIBLE:View.GONE);

            viewHolder.buttonUp.setTag(groupPosition);
            viewHolder.buttonDown.setTag(groupPosition);

            viewHolder.buttonUp.setVisibility((section.Group.ID()!=0)&&mArrangeMode?View.VISIBLE:View.GONE);
            // The first movable group, at position 1, gets no up icon and a disabled button, which
            // matches the index>1 check in its listener.
            viewHolder.buttonUp.setImageDrawable((groupPosition>1)?getResources().getDrawable(R.drawable.ic_arrow_up_w):null);
            viewHolder.buttonUp.setEnabled(groupPosition>1);
            // The down button is hidden on the last group, matching the bound check in its
            // listener.
            viewHolder.buttonDown.setVisibility((section.Group.ID()!=0)&&mArrangeMode&&(groupPosition<getGroupCount()-1)?View.VISIBLE:View.GONE);
            // In arrange mode the buttons take the place of the amount on every row except the
            // overall one.
            viewHolder.amountTextView.setVisibility((mArrangeMode&&(section.Group.ID()!=0))?View.GONE:View.VISIBLE);

            viewHolder.nameTextView.setTextColor(section.Group.ID()==0?getResources().getColor(R.color.colorAccent):getResources().getColor(R.color.textColorPrimaryInverse));
            viewHolder.amountTextView.setTextColor(section.Group.ID()==0?getResources().getColor(R.color.colorAccent):getResources().getColor(R.color.textColorPrimaryInverse));

            convertView.setBackgroundColor(section.Group.ID()==0?getResources().getColor(android.R.color.white):getResources().getColor(R.color.colorPrimaryDark));

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.row_account, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.icon);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.commentTextView = convertView.findViewById(R.id.comment);
                viewHolder.amountTextView = convertView.findViewById(R.id.amount);
                viewHolder.buttonUp = convertView.findViewById(R.id.buttonUp);
                viewHolder.buttonDown = convertView.findViewById(R.id.buttonDown);
                viewHolder.buttonUp.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ListIndex index = (ListIndex)v.getTag();
                        // childIndex 0 is already first in its section and cannot move up.
                        if((index!=null)&&(index.childIndex>0)) {
                            Section section = mAccounts.get(index.groupIndex);
                            Account currentAccount = section.Accounts.get(index.childIndex);
                            Account previousAccount = section.Accounts.get(index.childIndex - 1);
                            if (currentAccount != null && previousAccount != null) {
                                section.Accounts.set(index.childIndex, previousAccount);
                                section.Accounts.set(index.childIndex - 1, currentAccount);
                                updateOrder();
                            }
                        }
                    }
                });
                viewHolder.buttonDown.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ListIndex index = (ListIndex)v.getTag();
                        if(index!=null) {
                            Section section = mAccounts.get(index.groupIndex);
                            // The bound is read from the section at click time, so the last
                            // account in its group cannot move down.
                            if(index.childIndex<section.Accounts.size()-1) {
                                Account currentAccount = section.Accounts.get(index.childIndex);
                                Account nextAccount = section.Accounts.get(index.childIndex + 1);
                                if (currentAccount != null && nextAccount != null) {
                                    section.Accounts.set(index.childIndex, nextAccount);
                                    section.Accounts.set(index.childIndex + 1, currentAccount);
                                    updateOrder();
                                }
                            }
                        }
                    }
                });
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Account account = (Account)getChild(groupPosition, childPosition);

            viewHolder.imageView.setImageBitmap(Utils
                    .getImageBitmap(getActivity().getAssets(), account.ImageIndex));

            viewHolder.nameTextView.setText(account.Name);

            viewHolder.commentTextView.setText(account.Comment);

            viewHolder.amountTextView.setText(DataBase.FormatCurrency(account.Balance,account.CurrencyID, true));

            // Assumes Comment is never null; an empty comment collapses the line.
            viewHolder.commentTextView.setVisibility(account.Comment.isEmpty() ? View.GONE : View.VISIBLE);

            // Anything below -4e-06 counts as negative; for example -0.000001 is shown in the
            // income color, while -0.01 uses the expense color.
            viewHolder.amountTextView.setTextColor(getResources().getColor((account.Balance<-4e-06)?R.color.ExpenseColor:R.color.IncomeColor));

            viewHolder.buttonUp.setTag(new ListIndex(groupPosition, childPosition));
            viewHolder.buttonDown.setTag(new ListIndex(groupPosition, childPosition));

            // Only childPosition > 0 gets an enabled up button with an icon, and the last child
            // gets no down button, matching the listeners' bounds.
            viewHolder.buttonUp.setVisibility(mArrangeMode?View.VISIBLE:View.GONE);
            viewHolder.buttonUp.setImageDrawable((childPosition>0)?getResources().getDrawable(R.drawable.ic_arrow_up):null);
            viewHolder.buttonUp.setEnabled(childPosition>0);
            viewHolder.buttonDown.setVisibility((mArrangeMode&&(childPosition<getChildrenCount(groupPosition)-1))?View.VISIBLE:View.GONE);
            viewHolder.amountTextView.setVisibility(mArrangeMode?View.GONE:View.VISIBLE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled(){
            return true;
        }
    }

    /**
     * Walks mAccounts in display order with one counter shared by groups and accounts. For
     * example, sections [overall with no accounts, A(a1, a2), B(b1)] give A=1, a1=2, a2=3, B=4,
     * b1=5, because the section with ID 0 uses up order 0 without being written. The ascending
     * sorts in LoadDataTask then rebuild this arrangement on the next load. Accounts left out of
     * the list keep their old values.
     */
    private void  updateOrder(){
        int order = 0;
        for(Section section:mAccounts) {
            if(section.Group.ID()!=0){
                DataBase.SetEntryOrder(section.Group.ID(),order);
            }
            order++;
            for(Account account:section.Accounts) {
                DataBase.SetEntryOrder(account.ID(),order);
                order++;
            }
        }
        AccountsExpandableListAdapter adapter = (AccountsExpandableListAdapter)mListView.getExpandableListAdapter();
        // The new order is already in mAccounts, so invalidating the adapter redraws the swapped
        // rows and their button states without a reload.
        adapter.notifyDataSetInvalidated();
    }
}
