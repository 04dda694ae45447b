/*
 * Shows the list of users from the database, loads them off the UI thread, and opens edit, create
 * or premium screens from the list, its context menu and the action bar. A retained DataHolder
 * fragment keeps both the last loaded User array and any running LoadDataTask across activity
 * recreation, so a rotation reuses data or relinks the load instead of starting over. updateData
 * starts a load, the task calls displayData on whichever activity is linked when it ends, and
 * displayData fills the adapter and fades out the loading view. Any edit returning RESULT_OK, and
 * any delete, reloads the whole list.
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

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Utils;

public class ActivityUsers extends BaseActivity implements AdapterView.OnItemClickListener
{
    private ListView		mListView;
    private LinearLayout	mLoadingView;
    private DataHolder		mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no open database the activity ends at once, leaving mDataHolder null, which is why
        // onDestroy checks it for null.
        if(!DataBase.IsOpened())
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_listview);

        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mLoadingView=findViewById(android.R.id.empty);
        mListView=findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(new UsersArrayAdapter());
        registerForContextMenu(mListView);

        // A fresh start creates the retained holder and begins a load; the task is set before
        // onPostCreate runs, so onPostCreate does nothing on this path.
        if(savedInstanceState==null)
        {
            FragmentTransaction fTrans=getFragmentManager().beginTransaction();
            mDataHolder=new DataHolder();
            fTrans.add(mDataHolder,"DataHolder");
            fTrans.commit();
            updateData();
        }
        else
        {
            // After recreation the retained holder is found through the reference stored in
            // onSaveInstanceState.
            mDataHolder=(DataHolder)getFragmentManager().getFragment(savedInstanceState,"DataHolder");

            if(mDataHolder.mLoadDataTask!=null)
            {
                // Relinking routes the running task's result to this new instance; if the task
                // already finished while no activity was linked, LinkActivity delivers that result
                // right away.
                mDataHolder.mLoadDataTask.LinkActivity(this);
            }
            else
            {
                // With no task running there is nothing to wait for; the retained data, if any, is
                // shown in onPostCreate.
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate. Retained data is shown without reloading; only a missing
        // result starts a load. A load still running was relinked in onCreate and shows its own
        // result; the retained data is stale then, and displaying it would drop the task.
        if(mDataHolder.mLoadDataTask==null && mDataHolder.mData!=null)
        {
            displayData(mDataHolder.mData);
        }
        else if(mDataHolder.mLoadDataTask==null)
        {
            updateData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the holder's reference so the recreated activity can look up the same retained
        // fragment in onCreate.
        getFragmentManager().putFragment(outState,"DataHolder",mDataHolder);
    }

    @Override
    protected void onDestroy()
    {
        // Unlinking keeps the task from calling displayData on a destroyed activity; the task
        // keeps running and holds its result in its own mData.
        if(mDataHolder!=null && mDataHolder.mLoadDataTask!=null)
        {
            mDataHolder.mLoadDataTask.LinkActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_users,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            // Creating a user is gated on premium; otherwise the premium screen opens instead,
            // with the same request code.
            case R.id.action_new:
                if(SydezaFinanceApplication.storeManager.isPremiumEnabled())
                {
                    Intent intent=new Intent(this,ActivityEditUser.class);
                    startActivityForResult(intent, 0);
                }
                else
                {
                    Intent intent=new Intent(this,ActivityPremiumVersion.class);
                    startActivityForResult(intent, 0);
                }

                return true;

            case R.id.action_password:
                startActivity(new Intent(this,ActivityPassword.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu,v,menuInfo);

        if(v.getId()==android.R.id.list)
        {
            AdapterView.AdapterContextMenuInfo aMenuInfo=(AdapterView.AdapterContextMenuInfo)menuInfo;
            UsersArrayAdapter adapter=(UsersArrayAdapter)mListView.getAdapter();
            User user=(User)adapter.getItem(aMenuInfo.position);

            menu.setHeaderTitle(user.Name);

            // Edit gets order Menu.NONE and delete Menu.NONE+1, so delete is listed after edit.
            menu.add(Menu.NONE,R.id.buttonEdit,Menu.NONE,R.string.loc_5);
            menu.add(Menu.NONE,R.id.buttonDelete,Menu.NONE+1,R.string.loc_6);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Without premium any context action opens the premium screen and then falls through to
        // the default handling.
        if(SydezaFinanceApplication.storeManager.isPremiumEnabled())
        {
            AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            UsersArrayAdapter adapter=(UsersArrayAdapter)mListView.getAdapter();
            User user=(User)adapter.getItem(menuInfo.position);

            switch(item.getItemId())
            {
                case R.id.buttonEdit:
                    Intent intent=new Intent(this,ActivityEditUser.class);
                    intent.putExtra("com.sydeza.finance.userID",user.ID());
                    startActivityForResult(intent,0);
                    return true;

                case R.id.buttonDelete:
                    // The undo setup is started before the delete, and the list is reloaded
                    // because the adapter still holds the removed user.
                    DataBase.InitUndo(DataBase.UNDO_DELETE);
                    DataBase.DeleteUser(user.ID());
                    updateData();
                    return true;
            }
        }
        else
        {
            Intent intent=new Intent(this,ActivityPremiumVersion.class);
            startActivityForResult(intent, 0);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id)
    {
        if(SydezaFinanceApplication.storeManager.isPremiumEnabled())
        {
            UsersArrayAdapter adapter=(UsersArrayAdapter)parent.getAdapter();
            User user=(User)adapter.getItem(position);

            // The edited user is passed by ID under the extra key that the edit screen is given in
            // every edit path here.
            Intent intent=new Intent(this,ActivityEditUser.class);
            intent.putExtra("com.sydeza.finance.userID",user.ID());
            startActivityForResult(intent,0);
        }
        else
        {
            Intent intent=new Intent(this,ActivityPremiumVersion.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is ignored, so an OK result from any screen started here, including the
        // premium screen, triggers a full reload.
        if(resultCode==RESULT_OK)
            updateData();
    }

    public void updateData()
    {
        // A load already in progress is cancelled so only the newest task can display; a cancelled
        // task skips displayData in onPostExecute.
        if(mDataHolder.mLoadDataTask !=null)
            mDataHolder.mLoadDataTask.cancel(true);

        mLoadingView.setVisibility(View.VISIBLE);
        mDataHolder.mLoadDataTask=new LoadDataTask(this);
        mDataHolder.mLoadDataTask.execute();
    }

    public void displayData(User[] _data)
    {
        // Clearing the task marks the load as done, so onPostCreate and onCreate treat the holder
        // as having data and no load after a recreation.
        mDataHolder.mLoadDataTask=null;
        // Caching the array in the retained holder lets a recreated activity show it without going
        // back to the database.
        mDataHolder.mData=_data;

        UsersArrayAdapter adapter=(UsersArrayAdapter)mListView.getAdapter();
        adapter.setData(_data);

        Animation animationFadeOut=AnimationUtils.loadAnimation(this,R.anim.abc_fade_out);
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
     * The holder has no view of its own and exists only to carry state; setRetainInstance keeps
     * this same instance, with its fields, across configuration changes.
     */
    public static class DataHolder extends Fragment
    {
        private LoadDataTask mLoadDataTask;
        public User[] mData;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    /**
     * The task keeps its result in a field rather than passing it through the result type, so
     * LinkActivity can hand it to an activity linked after the task finished.
     */
    class LoadDataTask extends AsyncTask<Void,Void,Void>
    {
        User[]				mData;
        ActivityUsers		mLinkedActivity;

        public LoadDataTask(ActivityUsers _activity)
        {
            mLinkedActivity=_activity;
        }

        public void LinkActivity(ActivityUsers _activity)
        {
            mLinkedActivity=_activity;

            // A result is delivered here only when the task finished and was not cancelled; if the
            // task is still running, onPostExecute delivers it later.
            if(mLinkedActivity!=null && getStatus()==AsyncTask.Status.FINISHED && !isCancelled())
            {
                mLinkedActivity.displayData(mData);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The query runs on the background thread and its result is read on the UI thread in
            // onPostExecute or LinkActivity.
            mData=DataBase.GetUsers(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A null link means the activity was destroyed and no replacement has linked yet; the
            // result then waits in mData for LinkActivity.
            if(mLinkedActivity!=null && !isCancelled())
            {
                mLinkedActivity.displayData(mData);
            }
        }
    }

    private class UsersArrayAdapter extends BaseAdapter
    {
        // Adapter values:
        private User[] mValues;

        public UsersArrayAdapter()
        {
            // An empty array lets getCount return 0 before the first load completes.
            mValues=new User[0];
        }

        public void setData(User[] _values)
        {
            mValues=_values;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position)
        {
            return mValues[position];
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as IDs, so an ID is valid only for the data set current when it was
            // read.
            return position;
        }

        @Override
        public int getCount()
        {
            return mValues.length;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            // Only a newly inflated row looks up its child views; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null)
            {
                LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.row_image_and_comment,parent,false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView=convertView.findViewById(R.id.icon);
                viewHolder.nameTextView=convertView.findViewById(R.id.name);
                viewHolder.commentTextView=convertView.findViewById(R.id.comment);
                convertView.setTag(viewHolder);
            }

            // Holder pattern
            ViewHolder viewHolder=(ViewHolder)convertView.getTag();
            // The admin (ID 0) without a name of its own is labelled as the current screens label it.
            viewHolder.nameTextView.setText(mValues[position].ID()==0 && mValues[position].Name.isEmpty() ? getString(R.string.loc_26) : mValues[position].Name);
            viewHolder.commentTextView.setText(mValues[position].Comment);
            // The row icon is loaded from the app assets, selected by the user's image index.
            viewHolder.imageView.setImageBitmap(Utils.getImageBitmap(getAssets(),mValues[position].ImageIndex));

            // An empty comment hides its text view entirely, so the row shows only the icon and
            // name.
            viewHolder.commentTextView.setVisibility(!mValues[position].Comment.isEmpty() ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private class ViewHolder
        {
            public ImageView imageView;
            public TextView nameTextView;
            public TextView commentTextView;
        }
    }
}
