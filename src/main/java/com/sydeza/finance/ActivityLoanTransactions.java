/*
 * A single FragmentTransactions instance holds the loan's data. This activity forwards search
 * text, view-mode choices and add actions to it, and redraws the header through displayData
 * whenever the fragment reports its data loaded or updated. The view mode is kept in the
 * preference LoanTransactionsGroupMode and reapplied on each creation. Returning from
 * ActivityEditLoan, or an UpdateDataBroadcast received while the screen is resumed, makes the
 * fragment reload. Read-only loans get no edit, delete or add controls.
 */
package com.sydeza.finance;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Shows the transactions of one loan, with paid and remainder totals and a progress bar. The loan
 * ID comes from the "com.sydeza.finance.loanID" extra, and is 0 when it is absent.
 */
public class ActivityLoanTransactions extends BaseActivity
        implements FragmentTransactions.FragmentTransactionsListener,Toolbar.OnMenuItemClickListener {
    private Toolbar mToolbar;
    private TextView mPaid;
    private TextView mRemainder;
    private ProgressBar mProgress;
    private FragmentTransactions mFragmentTransactions;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
     * are not received; onActivityResult reloads separately after an edit.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) { mFragmentTransactions.updateData(); }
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

        // View modes: 0 comment, 1 categories, 2 family, 3 payee, 4 projects. The same numbers
        // are written in onMenuItemClick.
        int viewMode = DataBase.Preferences.getInt("LoanTransactionsGroupMode", 0);

        setContentView(R.layout.activity_loan_transactions);

        mToolbar = findViewById(R.id.toolbar); mToolbar.inflateMenu(R.menu.activity_loan_transactions);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { onBackPressed(); } });
        // The projects grouping is only offered in the pro version; a stored mode of 4 still
        // checks this item below even when it is hidden.
        mToolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

        mPaid = findViewById(R.id.paid);
        mRemainder = findViewById(R.id.remainder);
        mProgress = findViewById(R.id.progress_bar);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Every keystroke is sent as a query, because the text-change handler reuses the
            // submit handler; returning true marks the event as handled.
            @Override public boolean onQueryTextSubmit(String query) { mFragmentTransactions.updateData(query); return true; }
            @Override public boolean onQueryTextChange(String query) { return onQueryTextSubmit(query); }
        });

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // A missing loan ID extra becomes 0, and the search query starts empty.
            mFragmentTransactions = FragmentTransactions.newLoanInstance(viewMode, "", getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
            fragmentTransaction.add(R.id.transactions_fragment, mFragmentTransactions);

            fragmentTransaction.commit();
        }
        else {
            // After recreation, the fragment is restored under the key written in
            // onSaveInstanceState instead of a second one being created.
            mFragmentTransactions = (FragmentTransactions) getSupportFragmentManager().getFragment(savedInstanceState, "mFragmentTransactions");
        }
        // If getLoan returns null here, nothing is drawn until onDataLoaded or onDataUpdated calls
        // displayData again.
        displayData();
        if (viewMode == 0) mToolbar.getMenu().findItem(R.id.action_comment).setChecked(true);
        if (viewMode == 1) mToolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
        if (viewMode == 2) mToolbar.getMenu().findItem(R.id.action_family).setChecked(true);
        if (viewMode == 3) mToolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
        if (viewMode == 4) mToolbar.getMenu().findItem(R.id.action_projects).setChecked(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Uses the same loan ID as the fragment. A read-only loan loses the edit and delete items
        // and the add button; otherwise a tap adds a transaction and a long press adds a split.
        if (DataBase.isLoanIDReadOnly(getIntent().getLongExtra("com.sydeza.finance.loanID", 0)) ) {
            mToolbar.getMenu().findItem(R.id.action_edit).setVisible(false);
            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
            fab.setEnabled(false); fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { mFragmentTransactions.addTransaction(); } });
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    mFragmentTransactions.addSplit();
                    return true;
                }
            });
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        fm.putFragment(outState, "mFragmentTransactions", mFragmentTransactions);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the exact background trim level clears the fragment's data; other levels leave it
        // in place.
        if (TRIM_MEMORY_BACKGROUND == level) {
            mFragmentTransactions.clearData();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each grouping item stores its number and tells the fragment, so the choice is reused the
        // next time this screen opens.
        switch(item.getItemId()) {
            case R.id.action_projects:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", 4).apply();
                mFragmentTransactions.setViewMode(4);
                return true;
            case R.id.action_payee:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", 3).apply();
                mFragmentTransactions.setViewMode(3);
                return true;
            case R.id.action_family:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", 2).apply();
                mFragmentTransactions.setViewMode(2);
                return true;
            case R.id.action_categories:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", 1).apply();
                mFragmentTransactions.setViewMode(1);
                return true;
            case R.id.action_comment:
                item.setChecked(true);
                DataBase.Preferences.edit().putInt("LoanTransactionsGroupMode", 0).apply();
                mFragmentTransactions.setViewMode(0);
                return true;
            case R.id.action_edit:
                {
                    Intent intent = new Intent(ActivityLoanTransactions.this, ActivityEditLoan.class);
                    intent.putExtra("com.sydeza.finance.loanID", getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
                    // Request code 0 is not checked; onActivityResult reloads for any result,
                    // including a cancelled edit.
                    startActivityForResult(intent, 0);
                }
                return true;
            case R.id.action_delete:
                // The deletion runs in the background while this screen closes at once, with no
                // confirmation step; the static task holds no reference to the activity.
                new DeleteLoanTask().execute(getIntent().getLongExtra("com.sydeza.finance.loanID", 0));
                finish();
                return true;
            default:
                return false;
        }

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads the fragment whatever the request or result code.
        mFragmentTransactions.updateData();
    }

    @Override public void onDataUpdated() { displayData(); }

    @Override public void onDataLoaded() { displayData(); }

    /**
     * Drill-down requests from the fragment are ignored here.
     */
    @Override public void onDrillDown(String title, long categoryID, long familyID, long payeeID, long projectID) {}

    public void displayData() {
        Loan loan = mFragmentTransactions.getLoan();
        if (loan != null) {
            mToolbar.setTitle(loan.Name);

            // For credit loans all three amounts are negated, so the displayed values flip sign;
            // the ratio Paid / Repay is unchanged by this.
            double Paid = loan.Paid;
            double Remainder = loan.Remainder;
            double Repay = loan.RepayAmount;
            if (loan.IsCredit) {
                Paid = -Paid;
                Remainder = -Remainder;
                Repay = -Repay;
            }
            mPaid.setText(DataBase.FormatCurrency(Paid, loan.CurrencyID, true));
            mRemainder.setText(DataBase.FormatCurrency(Remainder, loan.CurrencyID, true));

            double progress = 0;
            mProgress.setMax(100);
            // Guards the division: a repay amount within 1e-13 of zero leaves progress at 0.
            // Example: Paid 250 of Repay 1000 gives 25, and Paid 333.9 of 1000 gives 33.39, cut to
            // 33 by the int cast.
            if (Math.abs(Repay) > 1e-13) {
                progress = Paid / Repay * 100.0;
            }
            // ProgressBar clamps values below 0 or above 100 to its 0 to 100 range.
            mProgress.setProgress((int) progress);
        }
    }

    static class DeleteLoanTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... LoanID) {
            DataBase.InitUndo(DataBase.UNDO_DELETE);
            DataBase.DeleteLoan(LoanID[0]);
            return null;
        }
    }
}
