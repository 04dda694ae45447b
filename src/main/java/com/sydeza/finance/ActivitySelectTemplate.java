/*
 * Lists the stored templates that match the two account flags passed in the Intent and returns the
 * ID of the one the user taps. The list is loaded off the UI thread by LoadDataTask. Its result
 * and the running task live in a retained DataHolder fragment, so both outlast a configuration
 * change. onCreate finds or creates the holder, onPostCreate either shows data already held or
 * starts a load, and displayData stores the result and fades out the loading view. A context menu
 * lets the user edit a template, which reloads on success, or delete it from the database and the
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

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivitySelectTemplate extends BaseActivity
                                    implements AdapterView.OnItemClickListener
{
    /**
     * Holds the list given to setData by reference, so it shares one ArrayList with
     * DataHolder.mData.
     */
    private class TemplatesArrayAdapter extends BaseAdapter
    {

        private ArrayList<ScheduleTransaction> mValues;

        public TemplatesArrayAdapter()
        {
            mValues = new ArrayList<ScheduleTransaction>();
        }

        /**
         * Replaces the reference rather than copying, and notifies the list so it redraws from the
         * new data.
         */
        public void setData(ArrayList<ScheduleTransaction> _values)
        {
            mValues = _values;
            notifyDataSetChanged();
        }

        public Object getItem(int position)
        {
            return mValues.get(position);
        }
        public long getItemId(int position)
        {
            // Rows have no stable IDs, so the position stands in as the item ID.
            return position;
        }
        public int getCount()
        {
            return mValues.size();
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_image_and_comment, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.icon);
                viewHolder.nameTextView = convertView.findViewById(R.id.name);
                viewHolder.commentTextView = convertView.findViewById(R.id.comment);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            ScheduleTransaction transaction = mValues.get(position);

            // A name left null is looked up once from NameID and stored on the transaction, so
            // later redraws reuse it.
            if (transaction.mTransaction.Name==null)
                transaction.mTransaction.Name = DataBase.GetString(transaction.mTransaction.NameID);

            viewHolder.nameTextView.setText(transaction.mTransaction.Name);
            // The row shows the category's name and image rather than anything from the
            // transaction itself.
            Category category = DataBase.GetCategory(transaction.mTransaction.CategoryID);
            viewHolder.commentTextView.setText(category.Name);
            viewHolder.imageView.setImageBitmap(Utils.getImageBitmap(getAssets(), category.ImageIndex));

            // Hide category name if it is empty
            viewHolder.commentTextView.setVisibility(!category.Name.isEmpty() ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private class ViewHolder
        {
            public ImageView imageView;
            public TextView nameTextView;
            public TextView commentTextView;
        }
    }

    /**
     * setRetainInstance keeps this fragment, with its loaded data and running task, across
     * activity recreation. It is found again by the tag "DataHolder".
     */
    public static class DataHolder extends Fragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public ArrayList<ScheduleTransaction>   mData;
        private LoadDataTask                    mLoadDataTask;
    }

    private DataHolder      mDataHolder;
    private LinearLayout     mLoadingView;
    private ListView        mListView;
    /**
     * These two flags come from the Intent and are passed to DataBase.GetTemplates to choose which
     * templates are loaded.
     */
    private boolean         mWithdrawAccount;
    private boolean         mTargetAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!DataBase.IsOpened())
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_listview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoadingView = findViewById(android.R.id.empty);
        mListView = findViewById(android.R.id.list);

        // The adapter starts empty and is filled later by displayData.
        mListView.setAdapter(new TemplatesArrayAdapter());
        mListView.setOnItemClickListener(this);

        registerForContextMenu(mListView);

        // Load parameters
        Intent intent = getIntent();
        mWithdrawAccount = intent.getBooleanExtra("com.sydeza.finance.WithdrawAccount", false);
        mTargetAccount = intent.getBooleanExtra("com.sydeza.finance.TargetAccount", false);

        // On first start a new holder is added. After recreation the saved holder is fetched, and
        // a load still in flight is pointed at this new activity so its result arrives here.
        if (savedInstanceState==null)
        {
            FragmentTransaction fTrans = getFragmentManager().beginTransaction();
            mDataHolder = new DataHolder();
            fTrans.add(mDataHolder, "DataHolder");
            fTrans.commit();
        }
        else
        {
            mDataHolder = (DataHolder)getFragmentManager().getFragment(savedInstanceState, "DataHolder");
            if (mDataHolder.mLoadDataTask!=null)
                mDataHolder.mLoadDataTask.LinkActivity(this);
            else
                mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Held data is shown without a reload. If none has been delivered yet, updateData starts a
        // load, cancelling any task still in the holder.
        if (mDataHolder.mData!=null)
            displayData(mDataHolder.mData);
        else
            updateData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves a reference to the fragment so onCreate can fetch the same retained holder.
        getFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    protected void onDestroy()
    {
        // Detaches the task so a load that finishes after this activity is gone does not call into
        // it. LinkActivity later hands the result to the next activity.
        if (mDataHolder!=null && mDataHolder.mLoadDataTask!=null)
            mDataHolder.mLoadDataTask.LinkActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch( item.getItemId())
        {
            case android.R.id.home:
                // Up closes the picker with no template chosen.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        switch (v.getId())
        {
            case android.R.id.list:
                // The long-pressed row gives the template whose name becomes the menu title.
                AdapterView.AdapterContextMenuInfo   aMenuInfo;
                aMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
                TemplatesArrayAdapter adapter = (TemplatesArrayAdapter)mListView.getAdapter();
                ScheduleTransaction transaction = (ScheduleTransaction)adapter.getItem(aMenuInfo.position);
                menu.setHeaderTitle(transaction.mTransaction.Name);
                menu.add(0, R.id.buttonEdit,   0, R.string.loc_5);
                menu.add(0, R.id.buttonDelete, 1, R.string.loc_6);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo   menuInfo;
        menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        TemplatesArrayAdapter adapter = (TemplatesArrayAdapter)mListView.getAdapter();
        ScheduleTransaction transaction = (ScheduleTransaction)adapter.getItem( menuInfo.position);

        switch (item.getItemId())
        {
            case R.id.buttonEdit:
                {
                    Intent editTransactionIntent = new Intent(this, ActivityEditTransaction.class);
                    // Opens the editor on this template. onActivityResult reloads the list when
                    // the editor returns RESULT_OK.
                    editTransactionIntent.putExtra("com.sydeza.finance.scheduleTransactionID", transaction.mTransaction.ID());
                    startActivityForResult(editTransactionIntent, 0);
                }
                return true;

            case R.id.buttonDelete:
                // Prepares an undo entry before the template is deleted from the database. The row
                // is then removed from the shared list, so DataHolder.mData loses it too.
                DataBase.InitUndo(DataBase.UNDO_DELETE);
                DataBase.DeleteTemplate(transaction.mTransaction.ID());
                adapter.mValues.remove(transaction);
                adapter.notifyDataSetChanged();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Returns the tapped template's ID in the "com.sydeza.finance.scheduleTransactionID" extra and
     * closes the picker.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        TemplatesArrayAdapter adapter = (TemplatesArrayAdapter)parent.getAdapter();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.sydeza.finance.scheduleTransactionID", ((ScheduleTransaction)adapter.getItem( position)).mTransaction.ID());
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit triggers a reload. A cancelled editor leaves the current list as
        // it is.
        if (resultCode==RESULT_OK)
            updateData();
    }


/**
 * Inner task, so doInBackground reads the account flags from the activity that created it. The
 * result is kept in mData until an activity is linked to take it.
 */
class LoadDataTask extends AsyncTask<Void, Void, Void>
{
    ActivitySelectTemplate      mLinkedActivity;
    ArrayList<ScheduleTransaction>      mData;

    public LoadDataTask(ActivitySelectTemplate _activity)
    {
        super();
        mLinkedActivity = _activity;
    }

    /**
     * Relinking after recreation delivers a result that finished while no activity was attached.
     * Finished and not cancelled means onPostExecute already ran with nothing to call.
     */
    public void LinkActivity(ActivitySelectTemplate _activity)
    {
        mLinkedActivity = _activity;
        if (mLinkedActivity!=null && getStatus()== Status.FINISHED && !isCancelled())
            mLinkedActivity.displayData( mData);
    }

    protected Void doInBackground(Void... params)
    {
        // The database array is copied into an ArrayList because the list returned by
        // Arrays.asList is fixed-size, and deleting a template removes rows from this list.
        mData = new ArrayList<ScheduleTransaction>(Arrays.asList(DataBase.GetTemplates(mWithdrawAccount, mTargetAccount)));
        return null;
    }

    protected void onPostExecute(Void result)
    {
        // Runs on the UI thread. A cancelled task or one with no linked activity leaves its data
        // in mData.
        if (mLinkedActivity != null && !isCancelled())
            mLinkedActivity.displayData( mData);
    }
}


/**
 * Cancels any earlier load so its result cannot overwrite this one, shows the loading view, and
 * keeps the new task in the holder so it survives recreation.
 */
public void updateData()
{
    if (mDataHolder.mLoadDataTask != null)
        mDataHolder.mLoadDataTask.cancel(true);

    mLoadingView.setVisibility(View.VISIBLE);

    mDataHolder.mLoadDataTask = new LoadDataTask(this);
    mDataHolder.mLoadDataTask.execute();
}


public void displayData( ArrayList<ScheduleTransaction> _data)
{
    // Clearing the task marks the load as delivered. onCreate then hides the loading view on
    // restore instead of relinking, and onPostCreate shows mData instead of reloading.
    mDataHolder.mLoadDataTask = null;
    mDataHolder.mData = _data;
    TemplatesArrayAdapter adapter = (TemplatesArrayAdapter)mListView.getAdapter();
    adapter.setData(_data);

    // The loading view is hidden only when the fade-out ends, so it stays visible while it fades.
    Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
    animationFadeOut.setAnimationListener(new Animation.AnimationListener()
    {
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationEnd(Animation animation)
        {
            mLoadingView.setVisibility(View.GONE);
        }
    });
    mLoadingView.startAnimation(animationFadeOut);
}



}
