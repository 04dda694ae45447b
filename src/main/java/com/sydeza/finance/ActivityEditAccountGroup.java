/*
 * Screen for creating or editing one account group's icon, name, currency, comment and access
 * flags, with loading and saving done off the UI thread by a retained fragment. On a fresh start
 * onCreate adds the DataHolder fragment, whose onCreate runs LoadDataTask with the group ID from
 * the intent. When the load ends, setData fills defaults and text fields, then displayData draws
 * the icon, currency, save controls and lock state. Picker results and the access dialog change
 * the in-memory group and redraw it. SaveAndClose copies the text fields in, starts SaveDataTask
 * and finishes. Handlers return early while mAccountGroup is still null.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActivityEditAccountGroup extends BaseActivity implements 
        Toolbar.OnMenuItemClickListener,
        View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to tell
     * which picker answered.
     */
    static final int SELECT_ICON_DIALOG=0;
    static final int SELECT_CURRENCY_DIALOG=1;

    private FrameLayout mLoadingView;
    private Toolbar mToolbar;

    private FloatingActionButton mSaveButton;
    private ImageButton mIcon;
    private EditText mNameText;
    private EditText mCurrencyText;
    private EditText mCommentText;

    private DataHolder	mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account_group);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_6012);
        mToolbar.inflateMenu(R.menu.activity_edit_account_group);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityEditAccountGroup.this.onBackPressed();
            }
        });

        mIcon = findViewById(R.id.icon);
        mNameText = findViewById(R.id.name);
        mCurrencyText = findViewById(R.id.currency);
        mCommentText = findViewById(R.id.comment);
        mLoadingView = findViewById(android.R.id.empty);
        mSaveButton = findViewById(R.id.fab);

        // The access restrictions item is shown only when Utils.isProVersion() returns true;
        // displayData later swaps its lock icon.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setVisible(Utils.isProVersion());

        // Only a fresh start creates the fragment and starts a load; the loading overlay stays
        // visible until setData fades it out.
        if (savedInstanceState == null) {
            mDataHolder=new DataHolder();
            FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mDataHolder,"DataHolder");
            fragmentTransaction.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        }
        else
        {
            // The same DataHolder instance is looked up by the key stored in onSaveInstanceState.
            // Only displayData runs here, not setData, so the name and comment fields are not
            // refilled from the group.
            mDataHolder=(DataHolder)getSupportFragmentManager().getFragment(savedInstanceState,"DataHolder");
            displayData();
        }

        mIcon.setOnClickListener(this);
        mCurrencyText.setOnClickListener(this);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAndClose();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        getSupportFragmentManager().putFragment(savedInstanceState,"DataHolder",mDataHolder);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until the group has loaded, because both pickers write into it.
        if(mDataHolder.mAccountGroup==null)
            return;

        switch(v.getId()) {
            case R.id.icon:
                startActivityForResult(new Intent(this, ActivityChooseIconGroup.class),SELECT_ICON_DIALOG);
                break;
            case R.id.currency:
                startActivityForResult(new Intent(this, ActivityCurrencies.class),SELECT_CURRENCY_DIALOG);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(mDataHolder.mAccountGroup==null) return false;

        switch(item.getItemId()) {
            case R.id.action_save:
                SaveAndClose();
                return true;

            case R.id.action_access_restrictions:
                // The dialog is seeded with the group's current read-only, hidden and owner
                // values. Its callback changes only the in-memory group, which is written to the
                // database on save.
                DialogAccessRestrictions dialogAccessRestrictions=DialogAccessRestrictions.newInstance(mDataHolder.mAccountGroup.ReadOnly(),mDataHolder.mAccountGroup.Hidden(),mDataHolder.mAccountGroup.OwnerID());
                dialogAccessRestrictions.setOnAccessRestrictionsSetListener(new DialogAccessRestrictions.OnAccessRestrictionsSetListener() {
                    @Override
                    public void OnAccessRestrictionsSet(boolean readOnly, boolean hidden, long ownerID) {
                        mDataHolder.mAccountGroup.setAccessRestrictions(readOnly,hidden,ownerID);
                        displayData();
                    }
                });
                dialogAccessRestrictions.show(getSupportFragmentManager(),"dialogAccessRestrictions");
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mDataHolder.mAccountGroup==null)
            return;

        if (resultCode == RESULT_OK) {
            // A missing extra falls back to the default currency, and a missing icon extra falls
            // back to 0, which displayData shows as the camera placeholder.
            if(requestCode==SELECT_CURRENCY_DIALOG)
                mDataHolder.mAccountGroup.CurrencyID=data.getLongExtra("com.sydeza.finance.currencyID",DataBase.GetDefaultCurrencyID());
            if(requestCode==SELECT_ICON_DIALOG)
                mDataHolder.mAccountGroup.ImageIndex=data.getIntExtra("com.sydeza.finance.imageIndex",0);
            displayData();
        }
    }

    private void setData(){
        Animation fadeOut=AnimationUtils.loadAnimation(this, R.anim.fade_out);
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
        // The fade runs only while the overlay is visible, and its end listener hides the overlay.
        // This comes before the null check, so the overlay goes away even when the load returned
        // no group.
        if(mLoadingView.getVisibility()==View.VISIBLE) mLoadingView.startAnimation(fadeOut);

        if(mDataHolder.mAccountGroup==null)
            return;

        // ID 0 marks a new group. It gets the default currency, no read-only or hidden flag, and
        // the active user as owner. For an existing group the current read-only state is frozen
        // into mParentReadOnly. If a loaded group is read-only, mParentReadOnly becomes true, so
        // clearing the flag in the dialog still leaves the screen read-only.
        if(mDataHolder.mAccountGroup.ID()==0) {
            mDataHolder.mAccountGroup.CurrencyID = DataBase.GetDefaultCurrencyID();
            mDataHolder.mAccountGroup.setAccessRestrictions(false,false, DataBase.GetActiveUserID());
        } else mDataHolder.mParentReadOnly=isReadOnly();
        mNameText.setText(mDataHolder.mAccountGroup.Name);
        mCommentText.setText(mDataHolder.mAccountGroup.Comment);
        displayData();
    }

    private void displayData() {
        if(mDataHolder.mAccountGroup==null)
            return;

        // A read-only group hides the toolbar save item and also hides and disables the save
        // button, so neither path reaches SaveAndClose's write branch.
        if(isReadOnly())
        {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(false);
            mSaveButton.setVisibility(View.GONE);
            mSaveButton.setEnabled(false);
        } else {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(true);
            mSaveButton.setVisibility(View.VISIBLE);
            mSaveButton.setEnabled(true);
        }

        // ImageIndex 0 means no icon was chosen; any other value is looked up through
        // Utils.getImageBitmap.
        if(mDataHolder.mAccountGroup.ImageIndex==0)
            mIcon.setImageResource(R.drawable.ic_camera_grey600_36dp);
        else
            mIcon.setImageBitmap(Utils.getImageBitmap(getAssets(),mDataHolder.mAccountGroup.ImageIndex));
        mCurrencyText.setText(DataBase.GetCurrency(mDataHolder.mAccountGroup.CurrencyID).Name);
        // The subtitle string is shown only while read-only; passing null clears it.
        mToolbar.setSubtitle(isReadOnly() ? getResources().getString(R.string.loc_28) : null);
        // The closed lock appears when either the read-only or the hidden flag is set, for example
        // read-only false and hidden true.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setIcon(
                mDataHolder.mAccountGroup.ReadOnly() || mDataHolder.mAccountGroup.Hidden() ?
                        R.drawable.ic_lock_outline_white_24dp :
                        R.drawable.ic_lock_open_white_24dp
        );
    }

    /**
     * The frozen mParentReadOnly wins; otherwise the database decides for the group's current
     * values.
     */
    private boolean isReadOnly() {
        if(mDataHolder.mParentReadOnly)
            return true;
        return DataBase.isAccountGroupReadOnly(mDataHolder.mAccountGroup);
    }

    /**
     * The text fields are not tracked while typing, so their values are copied into the group
     * here, just before the save. The save runs asynchronously and the activity finishes without
     * waiting for it. RESULT_CANCELED tells the caller nothing was written.
     */
    private void SaveAndClose() {
        if(mDataHolder.mAccountGroup==null)
            return;

        if(!isReadOnly()) {
            mDataHolder.mAccountGroup.Name = mNameText.getText().toString();
            mDataHolder.mAccountGroup.Comment = mCommentText.getText().toString();
            mDataHolder.SaveData();
            setResult(RESULT_OK);
        }
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A retained, UI-less fragment that holds the edited group and the read-only snapshot across
     * activity recreation, and runs the load and save tasks. The linked activity reference is set
     * in onAttach and cleared in onDetach, so callbacks check it for null.
     */
    public static class DataHolder extends Fragment
    {
        public AccountGroup mAccountGroup;
        public boolean	mParentReadOnly;

        private ActivityEditAccountGroup mLinkedActivity;
        private LoadDataTask	mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
            // After process recreation both values come back from the bundle that
            // onSaveInstanceState filled; AccountGroup must be Serializable for that.
            if(savedInstanceState!=null)
            {
                mAccountGroup=(AccountGroup)savedInstanceState.getSerializable("mAccountGroup");
                mParentReadOnly=savedInstanceState.getBoolean("mParentReadOnly");
            }
            else
                mParentReadOnly=false;
            // A load starts only when there is no group yet, no task is running and an activity is
            // attached to read the intent from. With no ID extra, 0 is passed, and setData treats
            // a group with ID 0 as new.
            if(mAccountGroup==null && mLoadDataTask==null && mLinkedActivity!=null)
            {
                mLoadDataTask=new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.getIntent().getLongExtra("com.sydeza.finance.accountGroupID",0));
            }
            else
            {
                // This handles a load that finished while no activity was attached. onPostExecute
                // skipped it and left mLoadDataTask set, so the result is delivered here instead.
                if (mLoadDataTask!=null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
                    mLoadDataTask=null;
                    if(mLinkedActivity!=null)
                        mLinkedActivity.setData();
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putSerializable("mAccountGroup",mAccountGroup);
            savedInstanceState.putBoolean("mParentReadOnly",mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // store a reference to the owner activity
            mLinkedActivity = (ActivityEditAccountGroup)context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // release the reference to the owner activity
            mLinkedActivity = null;
        }

        // async task for loading data
        class LoadDataTask extends AsyncTask<Long, Void, Void> {
            @Override
            protected Void doInBackground(Long... longs) {
                // The field is written on the background thread and is read by the activity only
                // after onPostExecute or the finished check in onCreate.
                mAccountGroup = DataBase.GetAccountGroup(longs[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // mLoadDataTask is cleared only when an activity received the data; otherwise it
                // stays set for the finished check in onCreate.
                if(mLinkedActivity!=null && !isCancelled()) {
                    mLoadDataTask=null;

                    mLinkedActivity.setData();
                }
            }
        }
        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                // An undo entry of the matching kind is opened before the database write: add for
                // a new group (ID 0), edit for an existing one.
                if (mAccountGroup.ID() == 0) {
                    DataBase.InitUndo(DataBase.UNDO_ADD);
                    DataBase.AddAccountGroup(mAccountGroup);
                } else {
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditAccountGroup(mAccountGroup);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the write and starts the application's auto-sync
                // upload.
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        public void SaveData()
        {
            // The save is not tracked, because SaveAndClose finishes the activity right after
            // calling this.
            new SaveDataTask().execute();
        }
    }
}
