/*
 * Shows one account's transactions up to a chosen date so the user can compare the calculated
 * balance with an entered one and then reconcile. onCreate sets up or restores the account, date,
 * balance, entered flag and filter, then calls loadData, which fills the header and starts
 * LoadDataTask to fetch a Node tree in the background. onDataLoaded stores the tree, runs
 * calculateBalance for the running totals and filterData, which hands the tree to the list
 * fragment. The fragment calls onNodeChecked to recompute totals. The reconcile action can book
 * the difference as a new transaction, then reconciles enabled transaction nodes and resets the
 * cleared state of disabled ones.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity that owns the reconciliation state and acts as the toolbar menu listener, the click
 * listener for the date, account and balance fields, and the listener for the transactions
 * fragment.
 */
public class ActivityReconciliation extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener, FragmentTransactions2.FragmentTransactionsListener {
    private Toolbar ToolBar;
    private EditText DateText, AccountText, BalanceText, CalculatedBalanceText;
    private TextView ReconciliationDateText, AccountIconText;
    private ImageView AccountIcon;
    private View AccountIconBackground;
    /**
     * Cut-off date for the loaded transactions; it is also the date given to a booked adjustment
     * and stored as the account's last reconciliation date.
     */
    private Date ReconciliationDate;
    private Account Account;
    private View LoadingView;
    /**
     * Balance is the figure the user compares against; CalculatedBalance is the running total over
     * enabled nodes from calculateBalance, and the two are compared before reconciling.
     */
    private double Balance, CalculatedBalance;
    /**
     * While true, a reload keeps Balance instead of replacing it with the loaded tree's Amount.
     */
    private boolean BalanceEntered;
    /**
     * Search text, kept in upper case once a query is applied; it starts as an empty string.
     */
    private String Filter;
    /**
     * Tree from the last finished load; it stays null until then, which filterData checks for.
     */
    private Node Transactions;
    private FragmentTransactions2 TransactionsFragment;
    /**
     * Reloads whenever the app-wide data-update broadcast arrives while this screen is registered.
     */
    private final BroadcastReceiver MessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };
    /**
     * Registered in onCreate because result launchers have to be registered before the activity is
     * started.
     */
    private ActivityResultLauncher<Intent> SelectAccountLauncher, CalculatorLauncher, ActivityLauncher;

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so updates sent while the screen is paused
        // are not received, and resuming does not reload by itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                MessageReceiver, new IntentFilter("com.sydeza.finance.UpdateDataBroadcast"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MessageReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconciliation);

        ToolBar = findViewById(R.id.toolbar);
        ToolBar.setTitle(R.string.loc_1099);
        ToolBar.inflateMenu(R.menu.activity_reconciliation);
        ToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        ToolBar.setNavigationOnClickListener(view -> onBackPressed());
        ToolBar.setOnMenuItemClickListener(this);

        DateText = findViewById(R.id.date);
        AccountIcon = findViewById(R.id.account_icon);
        AccountIconText = findViewById(R.id.account_icon_text);
        AccountIconBackground = findViewById(R.id.account_icon_background);
        ReconciliationDateText = findViewById(R.id.reconciliation_date);
        AccountText = findViewById(R.id.account);
        BalanceText = findViewById(R.id.balance);
        CalculatedBalanceText = findViewById(R.id.calculated_balance);
        LoadingView = findViewById(android.R.id.progress);

        // The list fragment is declared in the layout, so it is looked up by container ID rather
        // than added here.
        TransactionsFragment = (FragmentTransactions2) getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);

        if (savedInstanceState == null) {
            // A fresh screen uses the sum of the millisecond values of DataBase.CurrentDate() and
            // DataBase.CurrentTime() as its date.
            ReconciliationDate = new Date(DataBase.CurrentDate().getTime() + DataBase.CurrentTime().getTime());
            // Falls back to the default account when the caller passes no account ID.
            Account = DataBase.GetAccount(getIntent().getLongExtra("com.sydeza.finance.accountID", DataBase.GetDefaultAccountID()));
            Filter = "";
        } else {
            // Keys must match those written in onSaveInstanceState; Balance and BalanceEntered are
            // restored so a typed balance survives recreation.
            Account = (Account) savedInstanceState.getSerializable("Account");
            ReconciliationDate = (Date) savedInstanceState.getSerializable("ReconciliationDate");
            Balance = savedInstanceState.getDouble("Balance");
            BalanceEntered = savedInstanceState.getBoolean("BalanceEntered");
            CalculatedBalance = savedInstanceState.getDouble("CalculatedBalance");
            Filter = savedInstanceState.getString("Filter");
        }

        // Needs Account and ReconciliationDate to be set, which both branches above guarantee.
        loadData();

        // Menu entry is disabled for a read-only account; reconcile checks again in case it is
        // still reached.
        ToolBar.getMenu().findItem(R.id.action_reconcile).setEnabled(!DataBase.isAccountReadOnly(Account));

        DateText.setOnClickListener(this);
        AccountText.setOnClickListener(this);
        BalanceText.setOnClickListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> addTransaction());

        SelectAccountLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK &&
                            result.getData() != null) {
                        // Keeps the current account if the chooser returns no ID.
                        Account = DataBase.GetAccount(result.getData().getLongExtra("com.sydeza.finance.accountID", Account.ID()));
                        // A balance entered for the previous account does not carry over.
                        BalanceEntered = false;
                        ToolBar.getMenu().findItem(R.id.action_reconcile).setEnabled(!DataBase.isAccountReadOnly(Account));
                        loadData();
                    }
                });

        CalculatorLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK &&
                            result.getData() != null) {
                        // A missing amount leaves Balance unchanged, but the flag is still set so
                        // later reloads keep this value.
                        Balance = result.getData().getDoubleExtra("com.sydeza.finance.Amount", Balance);
                        BalanceEntered = true;
                        BalanceText.setText(DataBase.FormatCurrency(Balance, Account.CurrencyID, true));
                    }
                });

        ActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any successful edit may change the totals, so the whole tree is reloaded.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        loadData();
                    }
                });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Done in onPostCreate, after onCreate has inflated the toolbar menu that holds the search
        // item.
        SearchView searchView = (SearchView) ToolBar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Case-insensitive check skips needless refiltering: with Filter "FOOD", typing
                // "food" changes nothing, while "foo" becomes "FOO" and refilters.
                if (!Filter.equalsIgnoreCase(query)) {
                    Filter = query.toUpperCase();
                    filterData();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke is treated like a submit, so the list filters as the user types.
                return onQueryTextSubmit(newText);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Key names must match those read back in onCreate.
        outState.putSerializable("Account", Account);
        outState.putSerializable("ReconciliationDate", ReconciliationDate);
        outState.putDouble("Balance", Balance);
        outState.putBoolean("BalanceEntered", BalanceEntered);
        outState.putDouble("CalculatedBalance", CalculatedBalance);
        outState.putString("Filter", Filter);
    }

    void addTransaction() {

        Intent intent = new Intent(this, ActivityEditTransaction.class);
        // New transaction starts on the current account; a successful save triggers a reload
        // through ActivityLauncher.
        intent.putExtra("com.sydeza.finance.accountID", Account.ID());
        ActivityLauncher.launch(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.date) {
            DialogDatePicker datePicker = DialogDatePicker.newInstance(ReconciliationDate);

            datePicker.setOnDateSetListener(date -> {
                // Changing the date reloads the tree, while an entered balance is kept because
                // BalanceEntered is not reset.
                ReconciliationDate = date;
                loadData();
            });
            datePicker.show(getSupportFragmentManager(), "datePicker");
        }
        if (view.getId() == R.id.account) {
            Intent intent = new Intent(this, ActivityChooseAccount.class);
            SelectAccountLauncher.launch(intent);
        }

        if (view.getId() == R.id.balance) {
            Intent intent = new Intent(this, ActivityCalculator.class);
            // Calculator opens with the current balance so the user can edit it instead of typing
            // it again.
            intent.putExtra("com.sydeza.finance.Amount", Balance);
            CalculatorLauncher.launch(intent);
        }
    }

    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.action_reconcile) {
            // Differences up to 1E-13 count as equal to absorb floating-point error. With Balance
            // 100.00 and CalculatedBalance 99.50 the dialog opens: the positive button books the
            // 0.50 difference, the neutral one reconciles without booking, and cancelling does
            // nothing.
            if (Math.abs(Balance - CalculatedBalance) > 1E-13) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(getResources().getString(R.string.loc_25003));
                dlgAlert.setPositiveButton(R.string.loc_1, (dialog, which) -> reconcile(true));
                dlgAlert.setNeutralButton(R.string.loc_2, (dialog, which) -> reconcile(false));
                dlgAlert.setCancelable(true);

                dlgAlert.create().show();
            } else
                reconcile(false);
            return true;
        }
        return false;
    }

    void reconcile(boolean bookDifference) {
        // Nothing is written when the database or the account is read-only; the user only sees a
        // message.
        if (DataBase.IsReadOnly() || DataBase.isAccountReadOnly(Account)) {
            Snackbar.make(AccountText, getResources().getString(R.string.loc_28), Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Called before any of the writes below.
        DataBase.InitUndo(DataBase.UNDO_RECONCILIATION);
        if (bookDifference) {
            // Book the difference between entered and calculated balance as an adjustment transaction
            if (Math.abs(Balance - CalculatedBalance) > 1E-13) {
                // The transaction fetched for ID 0 is filled in and stored as a new one through
                // AddTransaction.
                Transaction transaction = DataBase.GetTransaction(0);
                transaction.Date = ReconciliationDate;
                transaction.Name = getResources().getString(R.string.loc_25002);
                // Sign picks the side: entered 95 against calculated 100 gives −5, booked as a
                // withdrawal of 5; entered 105 gives a deposit of 5 to the account.
                if (Balance - CalculatedBalance < 0) {
                    transaction.WithdrawAccountID = Account.ID();
                    transaction.WithdrawAmount = Math.abs(Balance - CalculatedBalance);
                } else {
                    transaction.TargetAccountID = Account.ID();
                    transaction.TargetAmount = Math.abs(Balance - CalculatedBalance);
                }

                // The new adjustment is reconciled right away, using the ID that AddTransaction
                // returns.
                DataBase.transactionsReconcile(DataBase.AddTransaction(transaction));
            }
        }
        // Stored through EditAccount, so the next loadData shows this date as the last
        // reconciliation.
        Account.LastReconciliationDate = ReconciliationDate;
        DataBase.EditAccount(Account);

        // Walks the tree as currently loaded, so the enabled or disabled state the user set
        // decides what gets reconciled.
        reconcile(Transactions);

        // Runs once, after all reconciliation writes are done.
        SydezaFinanceApplication.UploadAutoSyncData();

        // Tells the caller that data changed.
        setResult(Activity.RESULT_OK);
        Snackbar.make(AccountText, getResources().getString(R.string.loc_1228), Snackbar.LENGTH_SHORT).show();
        // The entered balance has been used; the reload shows the reconciled balance.
        BalanceEntered = false;
        loadData();
    }

    /**
     * Recurses over the whole tree. Only TRANSACTION nodes are touched: unchecked ones have
     * Cleared reset to CS_NON_CLEARED (written only if it was set), and checked ones are
     * reconciled.
     */
    void reconcile(Node rootNode) {
        if (rootNode.Type == Node.TRANSACTION) {
            if (rootNode.Disabled) {
                Transaction transaction = DataBase.GetTransaction(rootNode.ID);
                if (transaction.Cleared != Transaction.CS_NON_CLEARED) {
                    transaction.Cleared = Transaction.CS_NON_CLEARED;
                    DataBase.EditTransaction(transaction);
                }
            } else {
                DataBase.transactionsReconcile(rootNode.ID);
            }
        }
        // Children are visited whatever the node type, so transactions at any depth are reached.
        for (Node node : rootNode.AllNodes)
            reconcile(node);
    }

    public void loadData() {
        LoadingView.setVisibility(View.VISIBLE);

        Utils.setCategoryImage(getAssets(), AccountIcon, AccountIconText, AccountIconBackground, Account.ImageIndex, Account.Name, Account.ID());

        AccountText.setText(Account.Name);
        // A time of zero or less means no earlier reconciliation, shown as a dash.
        if (Account.LastReconciliationDate.getTime() > 0)
            ReconciliationDateText.setText(getResources().getString(R.string.loc_25001) + " " + DataBase.FormatDate(Account.LastReconciliationDate));
        else
            ReconciliationDateText.setText(getResources().getString(R.string.loc_25001) + " -");

        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        // Formatting in GMT+00 shows the calendar day of the stored UTC value instead of shifting
        // it by the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        DateText.setText(format.format(ReconciliationDate));
        // Each call starts a new background load; the header above is updated at once, and the
        // list waits for onDataLoaded.
        new LoadDataTask(Account.ID(), ReconciliationDate, this).execute();
    }

    void onDataLoaded(Node rootNode) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                LoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // Fades out only when the loading view is showing; onAnimationEnd then removes it from the
        // layout.
        if (LoadingView.getVisibility() == View.VISIBLE)
            LoadingView.startAnimation(fadeOut);
        Transactions = rootNode;
        // The loaded tree's Amount is the balance until one is entered; an entered balance
        // survives a recreation, a reload and a date change.
        if (!BalanceEntered)
            Balance = rootNode.Amount;
        // Shows either the loaded Amount or the value the user entered, as decided just above.
        BalanceText.setText(DataBase.FormatCurrency(Balance, Account.CurrencyID, true));

        // Must run after Transactions is assigned, because calculateBalance reads it directly.
        calculateBalance();
        filterData();
    }

    void filterData() {
        // Before the first load there is nothing to filter; onDataLoaded applies the filter.
        if (Transactions == null)
            return;
        // Filters, sorts newest-first (node2 is compared to node1), then flattens before the
        // fragment receives the tree.
        Transactions.filterBy(Filter, Node.TRANSACTION);
        Transactions.sortUsingComparator((node1, node2) -> node2.Date.compareTo(node1.Date));
        Transactions.flatten();

        TransactionsFragment.loadData(Transactions);
    }

    void calculateBalance() {
        // Running total starts from the tree's opening Balance and adds enabled child amounts in
        // their current list order. From 100, children +20 enabled, −5 disabled and +10 enabled
        // give row balances 120, none and 130, and the parent shows 130.
        CalculatedBalance = Transactions.Balance;
        for (Node node1 : Transactions.AllNodes) {
            for (Node node2 : node1.AllNodes) {
                // Split nodes are rebuilt from their children: with children 30 enabled and 20
                // disabled, the split gets Amount 30 and stays enabled; with no enabled child it
                // stays disabled with zero totals.
                if (node2.Type != Node.SPLIT) {
                    node2.Details = DataBase.FormatCurrency(node2.Amount, Account.CurrencyID, true);
                    if (!node2.Disabled) {
                        CalculatedBalance += node2.Amount;
                        node2.Balance = CalculatedBalance;
                        node2.SubDetails = DataBase.FormatCurrency(CalculatedBalance, Account.CurrencyID, true);
                    } else {
                        node2.SubDetails = null;
                    }
                } else {
                    // Group node: totals are rebuilt from its enabled children
                    node2.Disabled = true;
                    node2.Balance = 0;
                    node2.Amount = 0;
                    node2.Quantity = 0;
                    node2.SubDetails = null;
                    for (Node node3 : node2.AllNodes) {
                        if (!node3.Disabled) {
                            CalculatedBalance += node3.Amount;
                            node3.Balance = CalculatedBalance;
                            node3.SubDetails = DataBase.FormatCurrency(CalculatedBalance, Account.CurrencyID, true);

                            node2.Disabled = false;
                            node2.Balance = CalculatedBalance;
                            node2.Amount += node3.Amount;
                            node2.Quantity += node3.Quantity;
                            node2.Details = DataBase.FormatCurrency(node2.Amount, Account.CurrencyID, true);
                            node2.SubDetails = DataBase.FormatCurrency(CalculatedBalance, Account.CurrencyID, true);
                        } else {
                            node3.SubDetails = null;
                        }
                    }
                }
            }
            // Each top-level node shows the running balance reached after its last child.
            node1.Balance = CalculatedBalance;
            node1.Details = DataBase.FormatCurrency(CalculatedBalance, Account.CurrencyID, true);
        }
        CalculatedBalanceText.setText(DataBase.FormatCurrency(CalculatedBalance, Account.CurrencyID, true));
    }

    /**
     * Called from the fragment when a node's checked state changes; it recomputes the totals
     * without reloading or refiltering.
     */
    public void onNodeChecked() {
        calculateBalance();
    }

    /**
     * Static, and holding the activity only through a WeakReference, so a pending load does not
     * keep a closed screen in memory.
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, Node> {
        long AccountID;
        Date ReconciliationDate;
        WeakReference<ActivityReconciliation> Listener;

        LoadDataTask(long accountID, Date date, ActivityReconciliation listener) {
            AccountID = accountID;
            ReconciliationDate = date;
            Listener = new WeakReference<>(listener);
        }

        @Override
        protected Node doInBackground(Void... params) {
            // Runs on a background thread; init() prepares the tree before it is passed back to
            // the UI thread.
            Node rootNode = DataBase.transactionsGetReconciliation(AccountID, ReconciliationDate, true);
            rootNode.init();
            return rootNode;
        }

        @Override
        protected void onPostExecute(Node nodes) {
            // If the activity has already been collected, the loaded tree is dropped.
            if (Listener.get() != null)
                Listener.get().onDataLoaded(nodes);
        }
    }
}
