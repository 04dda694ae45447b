/*
 * Edits one account, either an existing one picked by the "com.sydeza.finance.accountID" extra or
 * a new one, keeping its data in a retained DataHolder fragment that outlives activity recreation.
 * DataHolder loads the account on a background task and then calls setData, which fills the plain
 * text fields once and hands over to displayData. displayData redraws the icon, group, currency,
 * balance, template and read-only state from the account. The icon, currency, group, balance and
 * template pickers are separate activities whose results are written straight into the shared
 * account object before displayData runs again. SaveAndClose copies the typed fields into that
 * object and starts a background save, which is followed by an auto-sync upload.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Every handler checks mDataHolder.mAccount for null first, because the account arrives
 * asynchronously and the form stays inert until it does.
 */
public class ActivityEditAccount extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; each
     * picker has its own value so that its result reaches the right account field.
     */
    static final int SELECT_ICON_DIALOG = 0;
    static final int SELECT_CURRENCY_DIALOG = 1;
    static final int SELECT_GROUP_DIALOG = 2;
    static final int CALCULATOR_DIALOG = 3;
    static final int TEMPLATES_DIALOG = 4;

    private Toolbar mToolbar;
    private ImageButton mIcon;
    private EditText mNameText;
    private EditText mBalanceText;
    private EditText mCurrencyText;
    private EditText mCommentText;
    private EditText mNumberSMSText;
    private ImageView mParentIcon;
    private View mParentIconBackground;
    private TextView mParentIconText;
    private EditText mParentText;
    private SwitchCompat mHiddenAccount;
    private FrameLayout mLoadingView;
    private FloatingActionButton mSaveButton;
    private ImageView mTemplateIcon;
    public View mTemplateIconBackground;
    public TextView mTemplateIconText;
    private EditText mTemplateText;

    /**
     * Owns the account being edited; the views only mirror it and are rebuilt from it by
     * displayData.
     */
    private DataHolder mDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.loc_409);
        mToolbar.inflateMenu(R.menu.activity_edit_account);
        mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.textColorSecondaryInverse));
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(view -> onBackPressed());

        mIcon = findViewById(R.id.icon);
        mNameText = findViewById(R.id.name);
        mBalanceText = findViewById(R.id.amount);
        mCurrencyText = findViewById(R.id.currency);
        mCommentText = findViewById(R.id.comment);
        mNumberSMSText = findViewById(R.id.code);
        mParentIcon = findViewById(R.id.group_icon);
        mParentIconBackground = findViewById(R.id.group_icon_background);
        mParentIconText = findViewById(R.id.group_icon_text);
        mParentText = findViewById(R.id.parent);
        mHiddenAccount = findViewById(R.id.hidden);
        mLoadingView = findViewById(android.R.id.empty);
        mSaveButton = findViewById(R.id.fab);
        mTemplateIcon = findViewById(R.id.template_icon);
        mTemplateIconText = findViewById(R.id.template_icon_text);
        mTemplateIconBackground = findViewById(R.id.template_icon_background);
        mTemplateText=findViewById(R.id.template);

        // The access restrictions action is shown only when Utils.isProVersion() returns true.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setVisible(Utils.isProVersion());

        // On first launch a fresh DataHolder is added, and its own onCreate starts the load; the
        // loading overlay stays up until setData fades it. After recreation the fragment is
        // fetched back under the key saved in onSaveInstanceState, and only displayData runs, so
        // the name, comment, hidden switch and SMS code are not refilled from the account here.
        if (savedInstanceState == null) {
            mDataHolder = new DataHolder();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mDataHolder, "DataHolder");
            ft.commit();

            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            mDataHolder = (DataHolder) fm.getFragment(savedInstanceState, "DataHolder");
            displayData();
        }

        mIcon.setOnClickListener(this);
        mBalanceText.setOnClickListener(this);
        mCurrencyText.setOnClickListener(this);
        mParentText.setOnClickListener(this);
        mTemplateText.setOnClickListener(this);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveAndClose();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // Saved under the same "DataHolder" key that onCreate reads back with getFragment.
        fm.putFragment(outState, "DataHolder", mDataHolder);
    }

    @Override
    public void onClick(View v) {
        // Pickers are not opened before the account has loaded, since their results are written
        // into it.
        if (mDataHolder.mAccount == null) {
            return;
        }
        Intent anIntent;
        switch (v.getId()) {
            case R.id.icon: {
                anIntent = new Intent(this, ActivityChooseIconGroup.class);
                this.startActivityForResult(anIntent, SELECT_ICON_DIALOG);
                break;
            }
            case R.id.currency: {
                anIntent = new Intent(this, ActivityCurrencies.class);
                this.startActivityForResult(anIntent, SELECT_CURRENCY_DIALOG);
                break;
            }
            case R.id.parent: {
                anIntent = new Intent(this, ActivityChooseAccountGroup.class);
                this.startActivityForResult(anIntent, SELECT_GROUP_DIALOG);
                break;
            }
            case R.id.amount: {
                anIntent = new Intent(this, ActivityCalculator.class);
                anIntent.putExtra("com.sydeza.finance.fieldID", R.id.amount);
                // The calculator is seeded with the current initial balance and returns its result
                // under the same Amount extra, which onActivityResult reads.
                anIntent.putExtra("com.sydeza.finance.Amount", mDataHolder.mAccount.InitialBalance);

                this.startActivityForResult(anIntent, CALCULATOR_DIALOG);
                break;
            }
            case R.id.template:{
                anIntent=new Intent(this,ActivityChooseTemplate.class);
                this.startActivityForResult(anIntent, TEMPLATES_DIALOG);
                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false before the account has loaded leaves both save and access restrictions
        // unhandled.
        if (mDataHolder.mAccount == null) {
            return false;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            SaveAndClose();
            return true;
        } else if (itemId == R.id.action_access_restrictions) {
            // The dialog starts from the account's current read-only, hidden and owner values. Its
            // callback changes only the account in memory, and the change reaches the database
            // only when the account is saved.
            DialogAccessRestrictions dialogAccessRestrictions = DialogAccessRestrictions.newInstance(mDataHolder.mAccount.ReadOnly(), mDataHolder.mAccount.Hidden(), mDataHolder.mAccount.OwnerID());
            dialogAccessRestrictions.setOnAccessRestrictionsSetListener(new DialogAccessRestrictions.OnAccessRestrictionsSetListener() {
                @Override
                public void OnAccessRestrictionsSet(boolean Readonly, boolean Hidden, long OwnerID) {
                    mDataHolder.mAccount.setAccessRestrictions(Readonly, Hidden, OwnerID);
                    displayData();
                }
            });
            dialogAccessRestrictions.show(getSupportFragmentManager(), "dialogAccessRestrictions");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDataHolder.mAccount == null) {
            return;
        }

        // A cancelled picker changes nothing. Each extra has a fallback: a missing currency
        // becomes the default currency, a missing balance keeps the current one, and a missing
        // icon, group or template id becomes 0.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_CURRENCY_DIALOG) {
                mDataHolder.mAccount.CurrencyID = data.getLongExtra("com.sydeza.finance.currencyID", DataBase.GetDefaultCurrencyID());
            }
            if (requestCode == SELECT_ICON_DIALOG) {
                mDataHolder.mAccount.ImageIndex = data.getIntExtra("com.sydeza.finance.imageIndex", 0);
            }
            if (requestCode == SELECT_GROUP_DIALOG) {
                mDataHolder.mAccount.GroupID = data.getLongExtra("com.sydeza.finance.accountGroupID", 0);
            }
            if (requestCode == CALCULATOR_DIALOG) {
                mDataHolder.mAccount.InitialBalance = data.getDoubleExtra("com.sydeza.finance.Amount", mDataHolder.mAccount.InitialBalance);
            }
            if (requestCode == TEMPLATES_DIALOG){
                mDataHolder.mAccount.TemplateID=data.getLongExtra("com.sydeza.finance.scheduleTransactionID",0);
            }
            // Redraws so the picked value shows; the text the user has typed is left as it is.
            displayData();
        }
    }

    /**
     * Runs once the load task has delivered the account. It fades the overlay, sets defaults, and
     * fills the text fields that displayData never rewrites.
     */
    private void setData() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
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
        // Animates only while the overlay still shows; onAnimationEnd then sets it to GONE.
        if (mLoadingView.getVisibility() == View.VISIBLE)
            mLoadingView.startAnimation(anim);

        if (mDataHolder.mAccount == null) {
            return;
        }

        // ID 0 marks a new account, which gets the default currency and no restrictions, owned by
        // the active user. For an existing account the read-only state seen at load is latched
        // into mParentReadOnly. Once that is true, isReadOnly stays true for the rest of the
        // session, whatever the restrictions dialog sets.
        if (mDataHolder.mAccount.ID() == 0) {
            mDataHolder.mAccount.CurrencyID = DataBase.GetDefaultCurrencyID();
            mDataHolder.mAccount.setAccessRestrictions(false, false, DataBase.GetActiveUserID());
        } else {
            mDataHolder.mParentReadOnly = this.isReadOnly();
        }
        mNameText.setText(mDataHolder.mAccount.Name);
        mCommentText.setText(mDataHolder.mAccount.Comment);
        // The switch means hidden, the inverse of Visible; SaveAndClose inverts it back.
        mHiddenAccount.setChecked(!mDataHolder.mAccount.Visible);
        mNumberSMSText.setText(mDataHolder.mAccount.Code);
        displayData();
    }

    /**
     * Can run any number of times: after loading, after each picker result, after the restrictions
     * dialog and after recreation.
     */
    private void displayData() {
        if (mDataHolder.mAccount == null) {
            return;
        }

        // A read-only account loses both ways to save, the toolbar action and the floating button.
        if (this.isReadOnly()) {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(false);
            mSaveButton.setEnabled(false);
            mSaveButton.setVisibility(View.GONE);
        } else {
            mToolbar.getMenu().findItem(R.id.action_save).setVisible(true);
            mSaveButton.setEnabled(true);
            mSaveButton.setVisibility(View.VISIBLE);
        }

        // ImageIndex 0 means no icon has been chosen, so a camera placeholder is shown instead of
        // an asset bitmap.
        if (mDataHolder.mAccount.ImageIndex == 0)
            mIcon.setImageResource(R.drawable.ic_camera_grey600_36dp);
        else
            mIcon.setImageBitmap(Utils.getImageBitmap(getAssets(), mDataHolder.mAccount.ImageIndex));

        // Group, currency and template are stored as ids and looked up through DataBase on every
        // redraw, so the names shown come from the current database rows.
        AccountGroup accountGroup = DataBase.GetAccountGroup(mDataHolder.mAccount.GroupID);
        Utils.setCategoryImage(getAssets(), mParentIcon, mParentIconText, mParentIconBackground, accountGroup.ImageIndex, accountGroup.Name, accountGroup.ID());
        mParentText.setText(accountGroup.Name);

        mCurrencyText.setText(DataBase.GetCurrency(mDataHolder.mAccount.CurrencyID).Name);
        mBalanceText.setText(DataBase.FormatCurrency(mDataHolder.mAccount.InitialBalance, mDataHolder.mAccount.CurrencyID, true));

        ScheduleTransaction scheduleTransaction = DataBase.GetScheduleTransaction(mDataHolder.mAccount.TemplateID);
        Category category = DataBase.GetCategory(scheduleTransaction.mTransaction.CategoryID);
        Utils.setCategoryImage(getAssets(), mTemplateIcon, mTemplateIconText, mTemplateIconBackground, category.ImageIndex, category.Name, category.ID());
        // A template with an empty name is labelled with its category's name.
        if(scheduleTransaction.mTransaction.Name.isEmpty()){
            mTemplateText.setText(category.Name);
        }else{
            mTemplateText.setText(scheduleTransaction.mTransaction.Name);
        }

        mToolbar.setSubtitle(this.isReadOnly() ? getResources().getString(R.string.loc_28) : null);
        // The lock icon shows closed when the account is read-only or hidden, and open only when
        // neither is set.
        mToolbar.getMenu().findItem(R.id.action_access_restrictions).setIcon(mDataHolder.mAccount.ReadOnly() || mDataHolder.mAccount.Hidden() ? R.drawable.ic_lock_outline_white_24dp : R.drawable.ic_lock_open_white_24dp);
    }

    /**
     * True when the latched mParentReadOnly flag is set; otherwise it is whatever
     * DataBase.isAccountReadOnly reports for the account in its current state.
     */
    private boolean isReadOnly() {
        boolean readonly;

        if (mDataHolder.mParentReadOnly)
            readonly = true;
        else
            readonly = DataBase.isAccountReadOnly(mDataHolder.mAccount);

        return readonly;
    }

    private void SaveAndClose() {
        if (mDataHolder.mAccount == null) {
            return;
        }

        // Only an editable account takes the typed fields and is saved, and the caller then gets
        // RESULT_OK; otherwise it gets RESULT_CANCELED. The write runs on SaveDataTask, so finish
        // is reached before the database write completes.
        if (!isReadOnly()) {
            mDataHolder.mAccount.Name = mNameText.getText().toString();
            mDataHolder.mAccount.Comment = mCommentText.getText().toString();
            mDataHolder.mAccount.Visible = !mHiddenAccount.isChecked();
            mDataHolder.mAccount.Code = mNumberSMSText.getText().toString();
            mDataHolder.SaveData();
            setResult(RESULT_OK);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Viewless fragment that carries the account across recreation. setRetainInstance keeps the
     * same instance, and its saved bundle covers the case where it has to be rebuilt.
     */
    public static class DataHolder extends Fragment {
        public Account mAccount;
        public boolean mParentReadOnly;
        private LoadDataTask mLoadDataTask;

        private ActivityEditAccount mLinkedActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);

            if (savedInstanceState != null) {
                mAccount = (Account) savedInstanceState.getSerializable("mAccount");
                mParentReadOnly = savedInstanceState.getBoolean("mParentReadOnly");
            } else
                mParentReadOnly = false;

            // A load starts only when no account is held, no load is pending and an activity is
            // attached, because the id comes from that activity's intent; a missing extra passes 0
            // to DataBase.GetAccount. Otherwise, a finished and uncancelled task that is still
            // referenced is cleared, and the form is filled.
            if (mAccount == null && mLoadDataTask == null && mLinkedActivity != null) {
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute(mLinkedActivity.getIntent().getLongExtra("com.sydeza.finance.accountID", 0));
            } else {
                if (mLoadDataTask != null && mLoadDataTask.getStatus() == AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
                    mLoadDataTask = null;
                    if (mLinkedActivity != null)
                        mLinkedActivity.setData();
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putSerializable("mAccount", mAccount);
            savedInstanceState.putBoolean("mParentReadOnly", mParentReadOnly);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Attach comes before onCreate in the fragment lifecycle, so the link is already set
            // when onCreate decides whether to load. The cast requires the host to be
            // ActivityEditAccount.
            mLinkedActivity = (ActivityEditAccount) context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that task callbacks, which check it for null, do not reach a detached
            // activity.
            mLinkedActivity = null;
        }

        /**
         * Nothing waits for the task, and it saves the account object held by this fragment.
         */
        public void SaveData() {
            new SaveDataTask().execute();
        }

        class LoadDataTask extends AsyncTask<Long, Void, Account> {
            @Override
            protected Account doInBackground(Long... params) {
                Account account = DataBase.GetAccount(params[0]);
                // The SMS code and default template are stored as preference entries keyed by
                // account id, not as account fields in the database. For example, id 42 reads
                // "SMSAccountNumber42" and "com.sydeza.finance.DefaultTemplateID42", giving "" and
                // 0 when they are absent.
                account.Code = DataBase.Preferences.getString("SMSAccountNumber" + String.valueOf(account.ID()), "");
                account.TemplateID=DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID" +String.valueOf(account.ID()),0);
                return account;
            }

            @Override
            protected void onPostExecute(Account account) {
                // The account is set on the main thread, just before the form is filled, so a
                // save cannot copy the still-empty fields into it.
                mAccount = account;
                // With no activity attached, the task reference is kept so that the fragment's
                // onCreate branch can complete the handover later.
                if (mLinkedActivity != null && !isCancelled()) {
                    mLoadDataTask = null;
                    mLinkedActivity.setData();
                }
            }
        }

        class SaveDataTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                // A new account gets its id from AddAccount before the preferences are written, so
                // the SMS code and template are stored under the real id rather than 0. Each path
                // first records an undo entry of the matching kind.
                if (mAccount.ID() == 0) {
                    // Создаём новый счёт
                    DataBase.InitUndo(DataBase.UNDO_ADD);
                    mAccount.setID(DataBase.AddAccount(mAccount));
                } else {
                    DataBase.InitUndo(DataBase.UNDO_EDIT);
                    DataBase.EditAccount(mAccount);
                }
                SharedPreferences.Editor editor = DataBase.Preferences.edit();
                editor.putString("SMSAccountNumber" + String.valueOf(mAccount.ID()), mAccount.Code);
                editor.putLong("com.sydeza.finance.DefaultTemplateID"+String.valueOf(mAccount.ID()),mAccount.TemplateID);
                // apply writes asynchronously, under the same keys LoadDataTask reads.
                editor.apply();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The sync upload starts on the main thread, only after the account and the
                // preferences have been written.
                SydezaFinanceApplication.UploadAutoSyncData();
            }
        }
    }
}
