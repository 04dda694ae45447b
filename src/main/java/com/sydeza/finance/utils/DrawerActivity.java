/*
 * Gives each subclass a navigation drawer once it calls setupDrawer after its layout is set.
 * setupDrawer finds the drawer, list and toolbar views, fills the list, and starts or re-links the
 * background count of items awaiting approval. fillDrawer rebuilds the whole item list each time
 * from the database state and the two busy flags. It is called again on resume, on database
 * updates, and when a sync or a rate download starts and finishes. Taps go through the view holder
 * to onDrawerItemClick, which opens screens, runs undo or redo, or starts background work.
 * Settings and language choices are picked in dialogs and written to the preferences.
 */
package com.sydeza.finance.utils;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.ActivityAccounts;
import com.sydeza.finance.ActivityBudget;
import com.sydeza.finance.ActivityChooseTemplate;
import com.sydeza.finance.ActivityCloudBrowser;
import com.sydeza.finance.ActivityCurrencies;
import com.sydeza.finance.ActivityEditTransaction;
import com.sydeza.finance.ActivityFileBrowser;
import com.sydeza.finance.ActivityHelp;
import com.sydeza.finance.ActivityLoans;
import com.sydeza.finance.ActivityMain;
import com.sydeza.finance.ActivityPassword;
import com.sydeza.finance.ActivityPremiumVersion;
import com.sydeza.finance.ActivitySMSProviders;
import com.sydeza.finance.ActivityUsers;
import com.sydeza.finance.ActivityWipeData;
import com.sydeza.finance.R;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the four top screens: the navigation drawer (the top screens with their warning badges,
 * the user header and the commands) and the toolbar's drawer icon. Back hides the app while
 * isBackButtonHidesActivity is set.
 */
public class DrawerActivity extends BaseActivity implements DataBase.UpdateDataBaseListener {

    /**
     * When false, back falls through to the normal behaviour, and showTopScreen restarts even the
     * current screen.
     */
    protected boolean isBackButtonHidesActivity = true;

    private DrawerLayout mDrawerLayout;
    private DrawerAdapter mDrawerAdapter;
    /**
     * mSyncing and mUpdatingQuotes become the Progress of their rows, which shows a spinner and
     * blocks taps on them while the work runs.
     */
    private boolean mSyncing;
    private boolean mUpdatingQuotes;

    /**
     * Must run after setContentView, since it looks up the layout's views; until then
     * mDrawerAdapter is null and fillDrawer does nothing.
     */
    public void setupDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        RecyclerView drawerList = findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        mDrawerAdapter = new DrawerAdapter();
        drawerList.setAdapter(mDrawerAdapter);

        // At the root the icon opens the drawer; with fragments on the back stack it steps back.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The icon reflects the back stack only at this call, while the click handler below checks
        // the stack again on each tap.
        toolbar.setNavigationIcon(getSupportFragmentManager().getBackStackEntryCount() > 0 ?
                R.drawable.ic_arrow_back_white_24dp : R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    onBackPressed();
                else
                    mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        fillDrawer();
        // A task still running (e.g. started before a rotation) delivers its counts to this screen.
        if (DataBase.mUpdateDataBaseTask != null)
            DataBase.mUpdateDataBaseTask.linkListener(this);
        else
            updateBadges();
    }

    /**
     * Refreshes the drawer: user header, undo and redo, and the badges counted again.
     */
    public void updateData() {
        // The list is rebuilt at once, but the recount runs in the background, so the badges keep
        // their old numbers until the task reports back.
        fillDrawer();
        updateBadges();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so that undo, redo and read-only changes made on other screens
        // show; no recount starts here. If super.onResume found no database open, fillDrawer
        // returns at once.
        fillDrawer();
    }

    @Override
    public void onDataBaseUpdated() {
        // Rebuilds the rows from the counts already stored in DataBase; no new count is started.
        fillDrawer();
    }

    @Override
    public void onBackPressed() {
        // An open drawer closes first. At the root of a top screen the task goes to the background
        // instead of finishing. Otherwise a fragment pops or the activity finishes as usual.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else if (isBackButtonHidesActivity && getSupportFragmentManager().getBackStackEntryCount() == 0)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    private void updateBadges() {
        // A count already running is cancelled and replaced, so only the newest task reports to a
        // listener; cancel(false) marks the old task cancelled without interrupting it.
        if (!DataBase.IsOpened()) return;
        if (DataBase.mUpdateDataBaseTask != null)
            DataBase.mUpdateDataBaseTask.cancel(false);
        // The task is kept in the static DataBase field so that a screen created later, after a
        // rotation for example, can link to it in setupDrawer.
        DataBase.mUpdateDataBaseTask = new DataBase.UpdateDataBaseTask();
        DataBase.mUpdateDataBaseTask.linkListener(this);
        DataBase.mUpdateDataBaseTask.execute();
    }

    private void fillDrawer() {
        if (mDrawerAdapter == null || !DataBase.IsOpened()) return;
        List<DrawerItem> items = new ArrayList<>();

        // Example: "Home.pfd" is shown as "Home", and "Home.PFD" too since the check ignores case;
        // a null file name shows as empty.
        String fileName = DataBase.FileName == null ? "" : DataBase.FileName;
        if (fileName.toUpperCase().endsWith(".PFD"))
            fileName = fileName.substring(0, fileName.length() - 4);
        items.add(new DrawerItem(fileName, DataBase.GetUser(DataBase.GetActiveUserID())));

        // The badge counts are cast to int; a count of zero hides the badge in bindData.
        items.add(new DrawerItem(DrawerItem.ACTION_TRANSACTIONS, getString(R.string.drawer_overview), R.drawable.reports,
                (int) DataBase.TransactionsWaitingApprovalCount));
        items.add(new DrawerItem(DrawerItem.ACTION_ACCOUNTS, getString(R.string.loc_1005), R.drawable.accounts, 0));
        items.add(new DrawerItem(DrawerItem.ACTION_BUDGET, getString(R.string.loc_1081), R.drawable.budget,
                (int) DataBase.BudgetsWaitingApprovalCount));
        items.add(new DrawerItem(DrawerItem.ACTION_LOANS, getString(R.string.loc_1102), R.drawable.loan,
                (int) DataBase.LoansWaitingApprovalCount));
        items.add(new DrawerItem(DrawerItem.ACTION_CURRENCIES, getString(R.string.loc_1003), R.drawable.currencies, 0));
        items.add(new DrawerItem(DrawerItem.ACTION_USERS, getString(R.string.drawer_users), R.drawable.ic_account_grey600_36dp, 0));

        items.add(new DrawerItem(getString(R.string.drawer_actions)));
        // A read-only database gets no new-transaction, undo or redo rows; sync and rate updates
        // stay.
        if (!DataBase.IsReadOnly()) {
            items.add(new DrawerItem(DrawerItem.ACTION_NEW_TRANSACTION, getString(R.string.drawer_new_transaction), R.drawable.ic_receipt_grey600_36dp, false));
            // The undo title comes from the kind of change to undo; redo uses a fixed title.
            if (DataBase.UndoStatus() != DataBase.UNDO_NONE)
                items.add(new DrawerItem(DrawerItem.ACTION_UNDO, DataBase.DecodeUndoStatus(DataBase.UndoStatus(), this), 0, false));
            if (DataBase.RedoStatus() != DataBase.UNDO_NONE)
                items.add(new DrawerItem(DrawerItem.ACTION_REDO, getString(R.string.drawer_redo), 0, false));
        }
        // While the flag is set the row shows progress and ignores taps, until the finished work
        // clears the flag and rebuilds the list.
        items.add(new DrawerItem(DrawerItem.ACTION_SYNC, getString(R.string.drawer_sync), R.drawable.sync, mSyncing));
        items.add(new DrawerItem(DrawerItem.ACTION_UPDATE_EXRATES, getString(R.string.drawer_update_rates), R.drawable.currencies, mUpdatingQuotes));

        items.add(new DrawerItem(getString(R.string.app_name)));
        // The buy row is listed only while premium is not enabled.
        if (!SydezaFinanceApplication.storeManager.isPremiumEnabled())
            items.add(new DrawerItem(DrawerItem.ACTION_BUYNOW, getString(R.string.loc_1065), 0, false, true));
        items.add(new DrawerItem(DrawerItem.ACTION_SETTINGS, getString(R.string.drawer_settings), 0, false));
        items.add(new DrawerItem(DrawerItem.ACTION_HELP, getString(R.string.drawer_help), R.drawable.ic_help_circle_grey600_24dp, false));
        items.add(new DrawerItem(DrawerItem.ACTION_RATE_APP, getString(R.string.drawer_rate_app), R.drawable.ic_star_circle_grey600_24dp, false));
        items.add(new DrawerItem(DrawerItem.ACTION_WEB_SITE, getString(R.string.drawer_web_site), 0, false));
        items.add(new DrawerItem(DrawerItem.ACTION_CLOSE, getString(R.string.drawer_close), R.drawable.ic_close_grey600_24dp, false));

        mDrawerAdapter.setData(items);
    }

    private void onDrawerItemClick(DrawerItem item) {
        // The drawer is closed before acting, so the screens started below open over a closed
        // drawer.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (item.Action) {
            case DrawerItem.ACTION_TRANSACTIONS:
                showTopScreen(ActivityMain.class);
                break;
            case DrawerItem.ACTION_ACCOUNTS:
                showTopScreen(ActivityAccounts.class);
                break;
            case DrawerItem.ACTION_BUDGET:
                showTopScreen(ActivityBudget.class);
                break;
            case DrawerItem.ACTION_LOANS:
                showTopScreen(ActivityLoans.class);
                break;
            case DrawerItem.ACTION_SET_PASSWORD:
                startActivityForResult(new Intent(this, ActivityPassword.class), 0);
                break;
            case DrawerItem.ACTION_CURRENCIES:
                Intent currencies = new Intent(this, ActivityCurrencies.class);
                currencies.putExtra(Utils.NO_EDITING_MESSAGE, false);
                startActivityForResult(currencies, 0);
                break;
            case DrawerItem.ACTION_USERS:
                startActivityForResult(new Intent(this, ActivityUsers.class), 0);
                break;
            case DrawerItem.ACTION_NEW_TRANSACTION:
                startActivityForResult(new Intent(this, ActivityEditTransaction.class), 0);
                break;
            case DrawerItem.ACTION_UNDO:
                // updateData rebuilds the rows, so undo and redo follow the new state, and
                // recounts the badges the change may affect.
                DataBase.Undo();
                updateData();
                break;
            case DrawerItem.ACTION_REDO:
                DataBase.Redo();
                updateData();
                break;
            case DrawerItem.ACTION_SYNC:
                synchronize();
                break;
            case DrawerItem.ACTION_UPDATE_EXRATES:
                updateQuotes();
                break;
            case DrawerItem.ACTION_BUYNOW:
                startActivityForResult(new Intent(this, ActivityPremiumVersion.class), 0);
                break;
            case DrawerItem.ACTION_SETTINGS:
                showSettings();
                break;
            case DrawerItem.ACTION_CLOSE:
                closeDataBase();
                break;
            case DrawerItem.ACTION_RATE_APP:
                // Opens the store listing for this app's own package name, so it follows whatever
                // package is installed.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                break;
            case DrawerItem.ACTION_HELP:
                startActivity(new Intent(this, ActivityHelp.class));
                break;
            case DrawerItem.ACTION_WEB_SITE:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getSiteUrl())));
                break;
        }
    }

    /**
     * A top screen replaces the whole task, so back from any top screen hides the app.
     */
    private void showTopScreen(Class<?> screen) {
        // Picking the current top screen does nothing while back hides the app; otherwise the
        // screen starts as a fresh task, clearing every screen above.
        if (screen == getClass() && isBackButtonHidesActivity) return;
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void synchronize() {
        // Not linked yet: the cloud screen signs in and links the open database.
        if (!DataBase.IsAutoSyncEnabled() || DataBase.syncGetToken().isEmpty()) {
            startActivity(new Intent(this, ActivityCloudBrowser.class));
            return;
        }
        // The flag is set and the list rebuilt before the upload starts, so the sync row shows
        // progress and ignores a second tap.
        mSyncing = true;
        fillDrawer();
        // Restarting auto-sync fetches the other devices' parts at once; the upload sends ours.
        SydezaSync.StopAutoSync();
        SydezaSync.StartAutoSync();
        new SydezaSync.UploadThread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared and the row rebuilt once the upload calls back.
                mSyncing = false;
                fillDrawer();
            }
        }).start();
    }

    private void updateQuotes() {
        // Without an active subscription the premium screen opens instead, and no download starts.
        if (!SydezaFinanceApplication.storeManager.isSubscriptionActive()) {
            startActivityForResult(new Intent(this, ActivityPremiumVersion.class), 0);
            return;
        }
        mUpdatingQuotes = true;
        fillDrawer();
        new SydezaSync.DownloadQuotesThread(new SydezaSync.UpdateQuotesListener() {
            @Override
            public void onQuotesUpdated(String error) {
                // The flag clears whether or not the download failed; a non-null error shows as a
                // long toast, and updateData refreshes the rows and badges.
                mUpdatingQuotes = false;
                if (error != null)
                    Toast.makeText(DrawerActivity.this, error, Toast.LENGTH_LONG).show();
                updateData();
            }
        }, false).start();
    }

    private void closeDataBase() {
        // Changes not yet written are saved first: autosave covers content Uris only.
        if (DataBase.IsModified() && !DataBase.IsReadOnly()) {
            try {
                // get() blocks until the save has finished, so the database is never closed in the
                // middle of a save; a failed save is only logged, and closing goes on.
                new DataBase.SaveDataBaseTask().execute().get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DataBase.Close();
        // Forgets the last file and user and drops any inactivity stamp belonging to the database
        // just closed.
        SydezaFinanceApplication.Preferences.edit()
                .remove(Utils.LAST_FILE_NAME)
                .remove(Utils.LAST_USER_ID)
                .remove(Utils.INACTIVE_TIME_STAMP)
                .apply();
        // The file browser replaces the task, so back cannot return to screens of the closed
        // database.
        Intent intent = new Intent(this, ActivityFileBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The settings screens nothing else opens, and the settings nothing else sets.
     */
    private void showSettings() {
        // Both flags are read when the dialog opens: the titles show the current state and the
        // toggles below write its opposite. Dark mode lives in the app preferences, automatic
        // rates in the database's own preferences.
        final boolean darkMode = SydezaFinanceApplication.Preferences.getBoolean(Utils.DARK_MODE, false);
        final boolean autoRates = DataBase.Preferences.getBoolean(Utils.AUTOMATIC_EXRATE_UPDATE, true);
        String[] titles = {
                getString(R.string.loc_16002),
                getString(R.string.loc_1224),
                getString(R.string.loc_68),
                getString(R.string.loc_1201),
                getString(R.string.loc_83),
                getString(R.string.settings_language),
                getString(R.string.settings_dark_mode, getString(darkMode ? R.string.settings_on : R.string.settings_off)),
                getString(R.string.settings_auto_rates, getString(autoRates ? R.string.settings_on : R.string.settings_off))};
        new AlertDialog.Builder(this)
                .setTitle(R.string.drawer_settings)
                .setItems(titles, (dialog, which) -> {
                    // The cases follow the order of the titles array; adding or moving a title
                    // means renumbering these cases.
                    switch (which) {
                        case 0:
                            startActivityForResult(new Intent(this, ActivityPassword.class), 0);
                            break;
                        case 1:
                            Intent templates = new Intent(this, ActivityChooseTemplate.class);
                            templates.putExtra(Utils.CHOOSING_MODE_MESSAGE, false);
                            startActivityForResult(templates, 0);
                            break;
                        case 2:
                            startActivityForResult(new Intent(this, ActivitySMSProviders.class), 0);
                            break;
                        case 3:
                            startActivity(new Intent(this, ActivityCloudBrowser.class));
                            break;
                        case 4:
                            startActivityForResult(new Intent(this, ActivityWipeData.class), 0);
                            break;
                        case 5:
                            showLanguages();
                            break;
                        case 6:
                            SydezaFinanceApplication.Preferences.edit().putBoolean(Utils.DARK_MODE, !darkMode).apply();
                            // Turning dark mode off returns to following the system rather than
                            // forcing the light theme.
                            AppCompatDelegate.setDefaultNightMode(!darkMode ?
                                    AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                            break;
                        case 7:
                            // Only the stored flag changes; nothing is downloaded now.
                            DataBase.Preferences.edit().putBoolean(Utils.AUTOMATIC_EXRATE_UPDATE, !autoRates).apply();
                            break;
                    }
                })
                .show();
    }

    private void showLanguages() {
        String current = SydezaFinanceApplication.Preferences.getString(Utils.APP_LANGUAGE, "");
        String currentCountry = SydezaFinanceApplication.Preferences.getString(Utils.APP_LANGUAGE_COUNTRY, "");
        // Slot 0 is the system-language entry, so language i sits at i + 1, and the dialog's which
        // maps back with which - 1.
        String[] names = new String[Utils.Languages.length + 1];
        names[0] = getString(R.string.settings_language_system);
        int checked = 0;
        for (int i = 0; i < Utils.Languages.length; i++) {
            String[] language = Utils.Languages[i];
            // An entry is a language code with an optional country; a missing country becomes an
            // empty string, matching what is stored on selection.
            String country = language.length > 1 ? language[1] : "";
            Locale locale = new Locale(language[0], country);
            // Each name is shown in its own language, so a French entry reads as "français".
            names[i + 1] = locale.getDisplayName(locale);
            // A stored pair that matches no entry leaves the system entry checked.
            if (language[0].equals(current) && country.equals(currentCountry)) checked = i + 1;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // The system choice stores an empty language and country.
                    String[] language = which == 0 ? new String[]{""} : Utils.Languages[which - 1];
                    SydezaFinanceApplication.Preferences.edit()
                            .putString(Utils.APP_LANGUAGE, language[0])
                            .putString(Utils.APP_LANGUAGE_COUNTRY, language.length > 1 ? language[1] : "")
                            .apply();
                    dialog.dismiss();
                    // recreate runs attachBaseContext again, which applies the new language to
                    // this screen; other screens derived from BaseActivity pick it up when they
                    // are next created.
                    recreate();
                })
                .show();
    }

    private class DrawerAdapter extends RecyclerView.Adapter<DrawerViewHolder> {
        private List<DrawerItem> mItems = new ArrayList<>();

        void setData(List<DrawerItem> items) {
            // The list is taken as given; fillDrawer builds a new one on every call, so none is
            // shared.
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Type doubles as the view type, so separators, titles and rows each get their own
            // layout and are never recycled into one another.
            return mItems.get(position).Type;
        }

        @Override
        public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // MENU and ACTION rows share the item layout.
            int layout = viewType == DrawerItem.SEPARATOR ? R.layout.row_drawer_separator :
                    viewType == DrawerItem.TITLE ? R.layout.row_drawer_title : R.layout.row_drawer_item;
            return new DrawerViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(DrawerViewHolder holder, int position) {
            holder.bindData(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private DrawerItem mItem;
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final ImageView mIcon;
        private final TextView mWarnings;
        private final View mProgress;
        private final ColorStateList mTitleColors;

        DrawerViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mIcon = itemView.findViewById(R.id.icon);
            mWarnings = itemView.findViewById(R.id.warnings);
            mProgress = itemView.findViewById(R.id.progress);
            // The layout's own colours are kept so that a row recycled from a highlighted item can
            // be reset.
            mTitleColors = mTitle.getTextColors();
            itemView.setOnClickListener(this);
        }

        void bindData(DrawerItem item) {
            mItem = item;
            mTitle.setText(item.Title);
            switch (item.Type) {
                case DrawerItem.TITLE:
                    // The admin (ID 0) is shown as the lock screen shows it.
                    if (item.ID == 0) {
                        mSubtitle.setText(R.string.loc_26);
                        mIcon.setImageResource(R.drawable.ic_account_grey600_36dp);
                    } else {
                        mSubtitle.setText(item.Subtitle);
                        mIcon.setImageBitmap(Utils.getImageBitmap(getAssets(), item.ImageId));
                    }
                    break;
                case DrawerItem.MENU:
                case DrawerItem.ACTION:
                    // INVISIBLE keeps the icon's space, so titles stay aligned whether or not a
                    // row has an icon.
                    mIcon.setVisibility(item.ImageId != 0 ? View.VISIBLE : View.INVISIBLE);
                    if (item.ImageId != 0) mIcon.setImageResource(item.ImageId);
                    mWarnings.setVisibility(item.Warnings > 0 ? View.VISIBLE : View.GONE);
                    // The text is set even when the badge is hidden, since a recycled row may have
                    // shown another count.
                    mWarnings.setText(String.valueOf(item.Warnings));
                    mProgress.setVisibility(item.Progress ? View.VISIBLE : View.GONE);
                    mTitle.setTypeface(null, item.Highlighted ? Typeface.BOLD : Typeface.NORMAL);
                    if (item.Highlighted)
                        mTitle.setTextColor(ContextCompat.getColor(DrawerActivity.this, R.color.colorAccent));
                    else
                        mTitle.setTextColor(mTitleColors);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Separators and rows with work in progress ignore taps, so a sync or rate download
            // cannot be started twice.
            if (mItem.Type != DrawerItem.SEPARATOR && !mItem.Progress)
                onDrawerItemClick(mItem);
        }
    }
}
