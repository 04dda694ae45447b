/*
 * Edits one currency record and saves it back to the database. A retained, view-less DataHolder
 * fragment loads the currency on a background thread, using the ID from the launching intent, and
 * keeps it across activity recreation. The activity shows a loading overlay until the fragment
 * calls setData, then fills the form. The alignment and decimals popups write straight into the
 * held currency. SaveAndClose copies the remaining fields and the switches into it, then hands it
 * to the fragment's save task. When the database is read-only, the save controls are hidden and
 * nothing is written.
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
import android.widget.PopupMenu;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.BaseActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActivityEditCurrency extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    // Holder for threads
    public static class DataHolder extends Fragment
    {
        /**
         * Set in onAttach and cleared in onDetach. Both tasks check it for null before calling
         * back into the activity. If it is null when loading ends, mLoadDataTask is left set.
         */
        private ActivityEditCurrency mLinkedActivity;

        // Backup data
        public Currency mCurrency;

        class LoadDataTask extends AsyncTask<Long, Void, Void>
        {
            @Override
            protected Void doInBackground(Long... params) {
                // Runs on a background thread. It writes the shared mCurrency field, which the
                // activity later reads on the main thread.
                mCurrency = DataBase.GetCurrency(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // The task reference is cleared and the form filled only when an activity is
                // attached and the task was not cancelled.
                if (mLinkedActivity != null && !isCancelled()) {
                    mLoadDataTask = null;
                    mLinkedActivity.setData();
                }
            }
        }

        private LoadDataTask mLoadDataTask;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A retained instance survives activity recreation, so mCurrency and a running load
            // outlive a rotation instead of being reloaded.
            setRetainInstance(true);

            // Load data
            if (savedInstanceState != null) {
                // The key says ID, but the whole Currency object is stored and restored under it.
                mCurrency = (Currency) savedInstanceState.getSerializable("mCurrencyID");
            }

            // Loading starts only when nothing was restored and no load is already running. It
            // needs the attached activity to read the ID extra, which falls back to 0 when the
            // extra is absent.
            if (mCurrency == null && mLoadDataTask == null && mLinkedActivity != null) {
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.getIntent().getLongExtra("com.sydeza.finance.currencyID", 0));
            }
            else if(mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
                mLoadDataTask = null;
                if (mLinkedActivity != null) {
                    mLinkedActivity.setData();
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Saves the whole Currency, including popup edits not yet saved, so a restored
            // fragment has the same working copy.
            outState.putSerializable("mCurrencyID", mCurrency);
        }

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            mLinkedActivity = (ActivityEditCurrency) context;
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
            mLinkedActivity = null;
        }

        class SaveDataTask extends AsyncTask<Boolean, Void, Void>
        {
            @Override
            protected Void doInBackground(Boolean... params)
            {
                // An ID of 0 marks a currency that is not yet stored. AddCurrency then supplies
                // the real ID, so a new currency can also be made the default. For example, ID 0
                // with asDefault true gives AddCurrency → new id → SetDefaultCurrencyID(new id).
                long currencyId = mCurrency.ID();
                if (mCurrency.ID() == 0) { // Add new
                    // Starts an undo record of the add kind before the write. Editing an existing
                    // row records the edit kind instead.
                    DataBase.InitUndo(DataBase.UNDO_ADD);
                    currencyId = DataBase.AddCurrency(mCurrency);
                }
                else { // Edit old
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditCurrency(mCurrency);
                }
                // params[0] is the asDefault flag passed to SaveData.
                if (params[0]) {
                    DataBase.SetDefaultCurrencyID(currencyId);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread after doInBackground has finished the
                // database write, so the upload starts only once the write is done.
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }

        /**
         * Returns at once. The write happens on the task's background thread, so the caller does
         * not wait for it.
         */
        public void SaveData(boolean asDefault) {
            (new SaveDataTask()).execute(asDefault);
        }
    }

    // Backup data
    private DataHolder mDataHolder;

    // Toolbar
    private Toolbar mToolbar;

    /**
     * Two labels. Index 0 stands for AlignRight false and index 1 for true, both here and in
     * setData.
     */
    private String[] ALIGNMENT_SPINNER_DATA;

    // Views
    private EditText mNameText;
    private EditText mCodeText;
    private EditText mSymbolText;
    private EditText mAlignmentText;
    private EditText mFormatText;
    /**
     * Not a field of Currency. Its checked state is sent to SaveData as asDefault and is read back
     * from the database's default ID.
     */
    private SwitchCompat mDefaultCurrency;
    private SwitchCompat mEnabledCurrency;
    private SwitchCompat mUpdateExRates;
    private FloatingActionButton mSaveButton;
    private FrameLayout mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Init spinner data
        ALIGNMENT_SPINNER_DATA = new String[]{getResources().getString(R.string.loc_4004), getResources().getString(R.string.loc_4005)};

        setContentView(R.layout.activity_edit_currency);

        // Create custom toolbar
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_1084);
        mToolbar.inflateMenu(R.menu.activity_edit_currency);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Views
        mNameText = findViewById(R.id.name);
        mCodeText = findViewById(R.id.code);
        mSymbolText = findViewById(R.id.symbol);
        mAlignmentText = findViewById(R.id.alignment);
        mFormatText = findViewById(R.id.format);
        mDefaultCurrency = findViewById(R.id.default_currency);
        mEnabledCurrency = findViewById(R.id.enabled);
        mUpdateExRates = findViewById(R.id.update_ex_rates);
        // The framework's empty-view ID is used as the loading overlay, which covers the form
        // until data arrives.
        mLoadingView = findViewById(android.R.id.empty);
        mSaveButton = findViewById(R.id.fab);

        // On a fresh start the holder fragment is added, and it begins the load. The overlay is
        // shown until setData fades it out.
        if (savedInstanceState == null) { // Clear start
            // Create new backup holder
            mDataHolder = new DataHolder();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mDataHolder, "DataHolder");
            ft.commit();
            mLoadingView.setVisibility(View.VISIBLE);
        }
        else {
            // Restore saved data
            FragmentManager fm = getSupportFragmentManager();
            // After recreation, the same holder is found again through the reference saved in
            // onSaveInstanceState. Only displayData runs here; the field text is left to the
            // views' own saved state. If the load is still running, mCurrency is null and the
            // later onPostExecute calls setData on this new activity.
            mDataHolder = (DataHolder)fm.getFragment(savedInstanceState, "DataHolder");
            displayData();
        }

        mAlignmentText.setOnClickListener(this);
        mFormatText.setOnClickListener(this);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAndClose();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores a reference to the fragment so that getFragment can return it in onCreate after
        // recreation.
        getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored until a currency has been loaded, since both popups write into it.
        if (mDataHolder.mCurrency == null) return;

        switch (v.getId()) {
            case R.id.alignment: {
                PopupMenu popup = new PopupMenu(this, v);
                for (int i = 0; i < ALIGNMENT_SPINNER_DATA.length; i++) {
                    popup.getMenu().add(0, i, i, ALIGNMENT_SPINNER_DATA[i]);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item ID is the array index, so item 0 sets AlignRight false and item
                        // 1 sets it true. The change goes into the held currency at once, without
                        // waiting for save.
                        mDataHolder.mCurrency.AlignRight = item.getItemId() == 0 ? false : true;
                        mAlignmentText.setText(item.getTitle());
                        return true;
                    }
                });

                popup.show();
            } break;
            case R.id.format: {
                PopupMenu popup = new PopupMenu(this, v);
                // Offers 13 choices, 0 through 12. Each item's ID equals the number of decimals it
                // sets.
                for (int i = 0; i <= 12; i++) {
                    popup.getMenu().add(0, i, i, String.valueOf(i));
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        mDataHolder.mCurrency.Decimals = item.getItemId();
                        mFormatText.setText(item.getTitle());
                        return true;
                    }
                });

                popup.show();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Menu actions do nothing before loading finishes.
        if (mDataHolder.mCurrency == null) return false;

        switch (item.getItemId())
        {
            case R.id.action_save: { // Save and return
                SaveAndClose();
                return true;
            }
            case R.id.action_exrates: {
                Intent intent = new Intent(this, ActivitySetExRates.class);
                // The exchange-rates editor gets this currency's ID. displayData shows this item
                // only when the ID is nonzero.
                intent.putExtra("com.sydeza.finance.currencyID", mDataHolder.mCurrency.ID());
                startActivityForResult(intent, 0);
                return true;
            }
        }

        return false;
    }

    private void setData()
    {
        // Animate loading layout to reveal data
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mLoadingView.setVisibility(View.GONE);
            }
        });

        // The fade plays only while the overlay is visible, and the listener hides the overlay
        // when it ends. The overlay is cleared even if the load returned no currency.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.startAnimation(fadeOut);
        }

        if (mDataHolder.mCurrency == null) return;

        // Display values
        mNameText.setText(mDataHolder.mCurrency.Name);
        mCodeText.setText(mDataHolder.mCurrency.Code);
        mSymbolText.setText(mDataHolder.mCurrency.Symbol);
        // For example, AlignRight true shows ALIGNMENT_SPINNER_DATA[1].
        mAlignmentText.setText(mDataHolder.mCurrency.AlignRight ? ALIGNMENT_SPINNER_DATA[1] : ALIGNMENT_SPINNER_DATA[0]);
        mFormatText.setText(String.valueOf(mDataHolder.mCurrency.Decimals));
        // The default switch is computed by comparing this currency's ID with the stored default
        // ID. A new currency with ID 0 is on only if the stored default ID is also 0.
        mDefaultCurrency.setChecked(mDataHolder.mCurrency.ID() == DataBase.GetDefaultCurrencyID());
        mEnabledCurrency.setChecked(mDataHolder.mCurrency.Enabled);
        mUpdateExRates.setChecked(mDataHolder.mCurrency.UpdateExRates);

        // Runs the view-state rules shared with the recreation path in onCreate.
        displayData();
    }

    private void displayData()
    {
        if (mDataHolder.mCurrency == null) return;

        // Default currency change not allowed
        mCodeText.setEnabled(!mDataHolder.mCurrency.Default);

        // Show menu exchange rates only if existing currency
        mToolbar.getMenu().findItem(R.id.action_exrates).setVisible(mDataHolder.mCurrency.ID() == 0 ? false : true);

        // Show views
        if (DataBase.IsReadOnly()) {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(false);
            mSaveButton.setEnabled(false);
            mSaveButton.hide();
        }
        else {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(true);
            mSaveButton.setEnabled(true);
            mSaveButton.show();
        }

        // A null subtitle clears the read-only notice when the database is writable.
        mToolbar.setSubtitle(DataBase.IsReadOnly() ? getResources().getString(R.string.loc_28) : null);
    }

    private void SaveAndClose()
    {
        if (mDataHolder.mCurrency == null) return;

        // In read-only mode nothing is copied or written. The caller gets RESULT_CANCELED and the
        // screen still closes.
        if (!DataBase.IsReadOnly()) {
            // Copy values from views
            mDataHolder.mCurrency.Name = mNameText.getText().toString();
            mDataHolder.mCurrency.Symbol = mSymbolText.getText().toString();
            mDataHolder.mCurrency.Enabled = mEnabledCurrency.isChecked();
            mDataHolder.mCurrency.UpdateExRates = mUpdateExRates.isChecked();
            // Mirrors the disabled code field, so a default currency keeps its stored code even if
            // the field text differs.
            if (!mDataHolder.mCurrency.Default) {
                mDataHolder.mCurrency.Code = mCodeText.getText().toString();
            }
            // Alignment and decimals were already written by the popups. This hands over the
            // finished object and the default flag.
            mDataHolder.SaveData(mDefaultCurrency.isChecked());

            (new SydezaSync.DownloadQuotesThread(null, false)).start();

            setResult(RESULT_OK);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        // Runs on both branches. The caller tells the outcomes apart only by the result code.
        finish();
    }
}
