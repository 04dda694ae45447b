/*
 * Shows a searchable list of loans and returns the one the user picks to the calling activity. One
 * FragmentLoans sits in the loans_fragment container at a time, and mFragmentLoans always refers
 * to it: the root list is added on first creation, onDrillDown swaps in a nested list on the back
 * stack, and onBackStackChanged re-reads whichever list is left. The toolbar's search text,
 * show-all toggle and none item all act on that current fragment or end the activity with a
 * result.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;

public class ActivityChooseLoan extends BaseActivity implements
        Toolbar.OnMenuItemClickListener,
        FragmentLoans.FragmentLoansListener, FragmentManager.OnBackStackChangedListener {

    private Toolbar mToolbar;
    private SearchView mSearchView;
    private FragmentLoans mFragmentLoans;
    /**
     * Mirrors the stored "com.sydeza.finance.ShowAllLoans" preference, which defaults to true when
     * nothing is stored.
     */
    private boolean mShowAllLoans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_loan);

        mShowAllLoans = DataBase.Preferences.getBoolean("com.sydeza.finance.ShowAllLoans", true);

        mToolbar = findViewById(R.id.toolbar);

        mToolbar.setTitle(R.string.loc_1102);
        mToolbar.inflateMenu(R.menu.activity_choose_loan);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The arrow acts like the system back key, so it leaves a nested list first and
                // only finishes the activity once the back stack is empty.
                onBackPressed();
            }
        });
        mToolbar.setOnMenuItemClickListener(this);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = mToolbar.getMenu().findItem(R.id.action_search);
        mSearchView = (SearchView) menuItem.getActionView();
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // listening to search query text change
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mFragmentLoans.updateData(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke filters the list the same way a submit does.
                return onQueryTextSubmit(query);
            }
        });

        // On recreation the fragment manager restores the fragments itself, so adding a new root
        // here would put a second list in the container; the saved reference is fetched instead.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The root list starts with group mode 0, no query and zero category, family, payee and project ids.
            mFragmentLoans = FragmentLoans.newInstance(getResources().getString(R.string.loc_1102), 0, "", 0, 0, 0, 0);
            transaction.add(R.id.loans_fragment, mFragmentLoans);
            transaction.commit();
        } else
            mFragmentLoans = (FragmentLoans) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentLoans");

        mToolbar.getMenu().findItem(R.id.action_show_all).setChecked(mShowAllLoans);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back after recreation.
        getSupportFragmentManager().putFragment(outState, "mFragmentLoans", mFragmentLoans);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level)  // trim only when the app is in the background
            mFragmentLoans.clearData();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {

            case R.id.action_show_all:
                // The new value is shown on the menu item, written with apply, which does not
                // block, and the fragment is asked to reload.
                mShowAllLoans = !mShowAllLoans;
                menuItem.setChecked(mShowAllLoans);
                DataBase.Preferences.edit().putBoolean("com.sydeza.finance.ShowAllLoans", mShowAllLoans).apply();
                mFragmentLoans.updateData();
                return true;
            case R.id.action_none:
                // Choosing none goes through the same result path as a real pick, reporting loan
                // id 0.
                onLoanSelected(0); return true;
        }
        // Returning false leaves items not handled here to other handlers.
        return false;
    }

    @Override
    public void onLoanSelected(long loanID) {
        Intent output = new Intent();
        // The caller reads the chosen id from this extra key when the result is RESULT_OK.
        output.putExtra("com.sydeza.finance.loanID", loanID);
        setResult(Activity.RESULT_OK, output);
        finish();
    }

    @Override
    public void onBackStackChanged() {
        // After a pop the container holds the parent list, so the field must be refreshed or it
        // would still point at the removed fragment. The parent's title comes from its own "Title"
        // argument, and the current query is applied again because it may have changed while the
        // nested list was shown.
        mFragmentLoans = (FragmentLoans) getSupportFragmentManager().findFragmentById(R.id.loans_fragment);
        mToolbar.setTitle(mFragmentLoans.getArguments().getString("Title"));
        mFragmentLoans.updateData(mSearchView.getQuery().toString());
    }


    // FragmentLoansListener interface. Opens a nested loan list.
    public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {
        // Nested lists use the stored group mode, which defaults to 1, while the root list always
        // starts with 0.
        int groupMode = DataBase.Preferences.getInt("LoansGroupMode", 1);

        mToolbar.setTitle(title);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mFragmentLoans = FragmentLoans.newInstance(title, groupMode, mSearchView.getQuery().toString(), categoryID, familyID, payeeID, projectID);
        transaction.replace(R.id.loans_fragment, mFragmentLoans);
        // Adding to the back stack lets back return to the parent list, which then fires
        // onBackStackChanged.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // FragmentLoansListener interface. Data has been updated in database.
    public void onDataUpdated() {
    }
}
