/*
 * Lists loans in a FragmentLoans inside the drawer layout and lets the user group, filter, search
 * and drill into them. Drilling down replaces the fragment with a filtered one on the back stack.
 * onBackStackChanged then re-reads whichever fragment sits in the container, so mFragmentLoans,
 * the toolbar title and the navigation icon follow the top level. Group mode and the show-all flag
 * live in preferences, read at creation and written on each menu choice. Choosing a loan opens
 * ActivityLoanTransactions, and its result reloads the list, as does any UpdateDataBroadcast
 * received while the screen is resumed.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.DrawerActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActivityLoans extends DrawerActivity
                           implements  Toolbar.OnMenuItemClickListener,
                                       FragmentLoans.FragmentLoansListener,
                                       FragmentManager.OnBackStackChangedListener {
    /**
     * Mirrors the com.sydeza.finance.ShowAllLoans preference, which defaults to true; onPostCreate
     * loads it, and the show-all menu item toggles and saves it.
     */
    private boolean mShowAllLoans;

    /**
     * The fragment currently in R.id.loans_fragment: reassigned on creation, on drill-down and on
     * every back stack change.
     */
    private FragmentLoans mFragmentLoans;
    private Toolbar mToolbar;
    private SearchView mSearchView;

    /**
     * Registered only between onResume and onPause; a broadcast reloads both the list and the
     * inherited data through updateData.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onResume()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loans);

        mToolbar = findViewById(R.id.toolbar); mToolbar.setTitle(R.string.loc_1102); mToolbar.inflateMenu(R.menu.activity_loans);

        mToolbar.setOnMenuItemClickListener(this);
        // Adding loans is hidden when the database is read-only, matching the hidden add button
        // below; projects grouping needs the pro version.
        mToolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Each text change is sent to the fragment as a query; drill-down also passes the
            // current query on to the new level.
            @Override public boolean onQueryTextSubmit(String query) { mFragmentLoans.updateData(query); return true; }
            @Override public boolean onQueryTextChange(String query) { return onQueryTextSubmit(query); }
        });

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Group modes: 0 none, 1 categories, 2 family, 3 payee, 4 projects, the same numbers
            // checked in onPostCreate and written in onMenuItemClick.
            int GroupMode = DataBase.Preferences.getInt("LoansGroupMode", 0);
            // The root list has no category, family, payee or project filter (all zeros).
            mFragmentLoans = FragmentLoans.newInstance(getResources().getString(R.string.loc_1102), GroupMode, "" , 0, 0, 0, 0);
            fragmentTransaction.add(R.id.loans_fragment, mFragmentLoans);

            fragmentTransaction.commit();
        }
        else {
            mFragmentLoans = (FragmentLoans) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentLoans");
            // After recreation, the title is taken from the restored fragment's Title argument.
            mToolbar.setTitle(mFragmentLoans.getArguments().getString("Title"));
        }

        // Registered after the fragment is added, so each drill-down push and back press goes
        // through onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        FloatingActionButton fab = findViewById(R.id.fab);
        if (DataBase.IsReadOnly() ){
            fab.setEnabled(false); fab.hide();
        }
        else {
            fab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { mFragmentLoans.addLoan(); } });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int GroupMode;

        setupDrawer();

        GroupMode = DataBase.Preferences.getInt("LoansGroupMode", 0);
        mShowAllLoans = DataBase.Preferences.getBoolean("com.sydeza.finance.ShowAllLoans", true);

        // Menu checks are restored from the same preferences that onCreate used; an unknown group
        // mode leaves no grouping item checked.
        mToolbar.getMenu().findItem(R.id.action_show_all).setChecked(mShowAllLoans);
        if (GroupMode == 0) mToolbar.getMenu().findItem(R.id.action_none).setChecked(true);
        if (GroupMode == 1) mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
        if (GroupMode == 2) mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
        if (GroupMode == 3) mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
        if (GroupMode == 4) mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        fm.putFragment(outState, "mFragmentLoans", mFragmentLoans);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level) {
            mFragmentLoans.clearData();
        }
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_none:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 0).apply();
                mFragmentLoans.setGroupMode(0);
                return true;
            case R.id.action_categories:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 1).apply();
                mFragmentLoans.setGroupMode(1);
                return true;
            case R.id.action_payee:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 3).apply();
                mFragmentLoans.setGroupMode(3);
                return true;
            case R.id.action_family:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 2).apply();
                mFragmentLoans.setGroupMode(2);
                return true;
            case R.id.action_projects:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoansGroupMode", 4).apply();
                mFragmentLoans.setGroupMode(4);
                return true;
            case R.id.action_show_all:
                // Unlike the grouping items, this item flips its check state instead of just
                // setting it.
                mShowAllLoans = !mShowAllLoans;
                item.setChecked(mShowAllLoans);
                DataBase.Preferences.edit().putBoolean("com.sydeza.finance.ShowAllLoans", mShowAllLoans).apply();
                mFragmentLoans.updateData();
                return true;
            case R.id.action_new:
                mFragmentLoans.addLoan();
                return true;
        }
        return false;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        updateData();
    }

    @Override public void updateData() {
        // Reloads the current fragment before the inherited DrawerActivity update runs.
        mFragmentLoans.updateData();
        super.updateData();
    }

    @Override public void onDataUpdated() {
        // The fragment reports its own update, so only the inherited part runs; this class's
        // updateData would make the fragment reload again.
        super.updateData();
    }

    @Override public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
        int GroupMode = DataBase.Preferences.getInt("LoansGroupMode", 0);
        mToolbar.setTitle(title);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The new level keeps the current group mode and search text, and carries the chosen
        // category, family, payee and project IDs. Putting the replace on the back stack lets back
        // return to the previous level.
        mFragmentLoans = FragmentLoans.newInstance(title, GroupMode, mSearchView.getQuery().toString(), categoryID, familyID, payeeID, projectID);
        fragmentTransaction.replace(R.id.loans_fragment, mFragmentLoans);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    @Override public void onLoanSelected(long LoanID) {
        Intent intent = new Intent(ActivityLoans.this, ActivityLoanTransactions.class);
        intent.putExtra("com.sydeza.finance.loanID", LoanID);
        // Request code 0; onActivityResult reloads the list for any result.
        startActivityForResult(intent, 0);
    }
    @Override public void onBackStackChanged() {
        // Runs after a push or a pop, so the fragment now in the container becomes current, not
        // the one kept before.
        mFragmentLoans = (FragmentLoans) getSupportFragmentManager().findFragmentById(R.id.loans_fragment);
        mToolbar.setTitle(mFragmentLoans.getArguments().getString("Title"));
        mFragmentLoans.updateData();
        // The back arrow shows while any drill-down level is stacked, and the menu icon shows at
        // the root level.
        mToolbar.setNavigationIcon(getSupportFragmentManager().getBackStackEntryCount() > 0 ? R.drawable.ic_arrow_back_white_24dp : R.drawable.ic_menu_white_24dp);
        // This asks the fragment to update once more, then runs the inherited update.
        updateData();
    }
}
