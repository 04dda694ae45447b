/*
 * Shows the account groups from the database in a list and returns the ID of the tapped group to
 * the caller. Loading runs off the main thread in LoadDataTask. The task and its last result live
 * in a retained DataHolder fragment, so they survive recreation of the activity: onCreate relinks
 * a pending task to the new instance and onDestroy unlinks it. onPostCreate either shows cached
 * data or starts a load, and displayData stores the result, hands it to the adapter and fades out
 * the loading view. A successful edit, a new group or a deletion calls updateData to reload the
 * list.
 */
package com.sydeza.finance;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import com.sydeza.finance.utils.BaseActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

/**
 * Lists account groups and returns the chosen group's ID as "com.sydeza.finance.accountGroupID".
 * The "none" action returns 0. Up returns RESULT_CANCELED.
 */
public class ActivitySelectAccountGroup extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Retained fragment holding the running task and the last loaded array. It stays null when
     * onCreate returns early, which is why onDestroy checks it.
     */
    private DataHolder mDataHolder;

    private LinearLayout mLoadingView;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every list operation reads the database, so the activity closes at once when the
        // database is not open.
        if (!DataBase.IsOpened()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_listview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mLoadingView = findViewById(android.R.id.empty);
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(new AccountGroupsArrayAdapter());
        registerForContextMenu(mListView);

        // On a first start a new retained holder is added. On recreation the same instance comes
        // back from the saved bundle, so a load still in flight is reattached rather than
        // restarted. With no pending task the data is already in the holder, so the loading view
        // is hidden without animation.
        if (savedInstanceState == null) {
            FragmentTransaction fTrans = getFragmentManager().beginTransaction();
            mDataHolder = new DataHolder();
            fTrans.add(mDataHolder, "DataHolder");
            fTrans.commit();
        }
        else{
            mDataHolder = (DataHolder) getFragmentManager().getFragment(savedInstanceState, "DataHolder");
            if (mDataHolder.mLoadDataTask != null)
                mDataHolder.mLoadDataTask.LinkActivity(this);
            else
                mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A holder restored with data is shown straight away. On a first start mData is still
        // null, so a load begins.
        if (mDataHolder.mData != null)
            displayData(mDataHolder.mData);
        else
            updateData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a reference to the holder so onCreate can fetch the same retained instance after
        // recreation.
        getFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    protected void onDestroy() {
        // Unlinking stops a task that finishes later from calling displayData on a destroyed
        // activity. The next instance relinks it in onCreate.
        if (mDataHolder != null && mDataHolder.mLoadDataTask != null)
            mDataHolder.mLoadDataTask.LinkActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_category, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_none:
                // The caller reads ID 0 as "no group".
                onGroupSelected(0);
                break;
            case R.id.action_new: {
                Intent intent = new Intent(this, ActivityEditAccountGroup.class);
                // The request code is not checked. onActivityResult reloads on any RESULT_OK.
                startActivityForResult(intent, 0);
                break;
            }
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == android.R.id.list){
            AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
            AccountGroupsArrayAdapter adapter = (AccountGroupsArrayAdapter)mListView.getAdapter();
            AccountGroup group = (AccountGroup) adapter.getItem(aMenuInfo.position);
            menu.setHeaderTitle(group.Name);
            menu.add(0, R.id.buttonEdit, 0, R.string.loc_5);
            MenuItem deleteItem = menu.add(0, R.id.buttonDelete, 1, R.string.loc_6);
            // Delete is enabled when no user is active (ID 0), when the group is not read-only, or
            // when the active user owns it. For example, with active user 5, a read-only group
            // owned by user 3 has Delete disabled.
            deleteItem.setEnabled(DataBase.GetActiveUserID() == 0 || !group.ReadOnly() || group.OwnerID() == DataBase.GetActiveUserID());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = true;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        AccountGroupsArrayAdapter adapter = (AccountGroupsArrayAdapter)mListView.getAdapter();
        AccountGroup group = (AccountGroup)adapter.getItem(menuInfo.position);
        switch (item.getItemId()){
            case R.id.buttonEdit: {
                Intent intent = new Intent(this, ActivityEditAccountGroup.class);
                intent.putExtra("com.sydeza.finance.accountGroupID", group.ID());
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.buttonDelete:
                // The same permission rule, inverted, guards the deletion itself, so the group is
                // left untouched when the rule fails.
                if (DataBase.GetActiveUserID() != 0 && group.ReadOnly() && group.OwnerID() != DataBase.GetActiveUserID())
                    break;

                // Undo is initialised for a delete before the group is removed, and then the list
                // is reloaded.
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteAccountGroup(group.ID());
                updateData();
                break;
            default:
                res = super.onContextItemSelected(item);
        }
        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reads the group from the adapter instead of using the id argument, because getItemId
        // returns the row position, not the group ID.
        AccountGroupsArrayAdapter adapter = (AccountGroupsArrayAdapter)parent.getAdapter();
        AccountGroup group = (AccountGroup) adapter.getItem(position);
        onGroupSelected(group.ID());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit or creation reloads the list. A cancelled edit leaves it
        // unchanged.
        if (resultCode == RESULT_OK){
            updateData();
        }
    }

    public void onGroupSelected(long _groupId){
        Intent resultIntent = new Intent();
        // The caller reads the chosen ID under this key. It is the same key the edit activity
        // receives.
        resultIntent.putExtra("com.sydeza.finance.accountGroupID", _groupId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void updateData(){
        // Cancelling the old load makes its onPostExecute see isCancelled, so stale data cannot
        // overwrite a newer load. Passing true may also interrupt the background read.
        if (mDataHolder.mLoadDataTask != null)
            mDataHolder.mLoadDataTask.cancel(true);

        mLoadingView.setVisibility(View.VISIBLE);

        // The new task replaces the old one in the holder, so relinking after recreation finds the
        // current load.
        mDataHolder.mLoadDataTask = new LoadDataTask(this);
        mDataHolder.mLoadDataTask.execute();
    }

    public void displayData(AccountGroup[] _data){
        // A null task marks the load as finished. onCreate relies on this after recreation to hide
        // the loading view directly.
        mDataHolder.mLoadDataTask = null;
        mDataHolder.mData = _data;

        AccountGroupsArrayAdapter adapter = (AccountGroupsArrayAdapter)mListView.getAdapter();
        adapter.setData(_data);

        // The loading view fades out and is set to GONE only when the animation ends, so it stays
        // visible while it fades.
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

    /**
     * UI-less fragment that carries the task and data across recreation. setRetainInstance keeps
     * the same object instead of building a new one.
     */
    public static class DataHolder extends Fragment{
        public LoadDataTask mLoadDataTask;
        public AccountGroup[] mData;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    /**
     * Reads all account groups in the background and delivers them to whichever activity is linked
     * when the read completes.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {
        AccountGroup[] mData;
        ActivitySelectAccountGroup mLinkedActivity;

        public LoadDataTask(ActivitySelectAccountGroup _activity){
            mLinkedActivity = _activity;
        }

        public void LinkActivity(ActivitySelectAccountGroup _activity){
            mLinkedActivity = _activity;

            // Handles a task that finished while no activity was linked. In that case
            // onPostExecute skipped delivery, so the newly linked activity receives the data here.
            if (mLinkedActivity != null && getStatus() == Status.FINISHED && !isCancelled())
                mLinkedActivity.displayData(mData);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The result is kept in a field rather than returned, so LinkActivity can deliver it
            // later.
            mData = DataBase.GetAccountGroups();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. Delivery is skipped while unlinked (between destroy and
            // recreation) or after a newer updateData has cancelled this task.
            if (mLinkedActivity != null && !isCancelled())
                mLinkedActivity.displayData(mData);
        }
    }

    private class AccountGroupsArrayAdapter extends BaseAdapter {

        /**
         * Starts as an empty array, so getCount is 0 and no row is drawn before the first load.
         */
        private AccountGroup[] mValues = new AccountGroup[0];

        private class ViewHolder {
            public ImageView imageView;
            public TextView nameTextView;
            public TextView commentTextView;
        }

        public AccountGroupsArrayAdapter(){
        }

        public void setData(AccountGroup[] _values){
            mValues = _values;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mValues.length;
        }

        @Override
        public Object getItem(int position) {
            return mValues[position];
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the ID. Group IDs always come from the item itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view. The ViewHolder stored in the
            // tag saves repeated findViewById calls when a row is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_image_and_comment, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.icon);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.commentTextView = convertView.findViewById(R.id.comment);

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.nameTextView.setText(mValues[position].Name);
            viewHolder.commentTextView.setText(mValues[position].Comment);
            viewHolder.imageView.setImageBitmap(Utils.getImageBitmap(ActivitySelectAccountGroup.this.getAssets(), mValues[position].ImageIndex));
            // Visibility is set on every bind because a recycled row may still carry the previous
            // group's state. A group with an empty comment gets a single-line row.
            viewHolder.commentTextView.setVisibility(!mValues[position].Comment.isEmpty() ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }
}
