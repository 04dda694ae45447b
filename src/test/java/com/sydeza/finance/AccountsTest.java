/*
 * Robolectric tests that drive the accounts screens as a user would, against a fresh database per
 * test. They cover the lists, the editors, arranging, deleting with undo, reconciliation and the
 * transaction lists. Data is seeded directly through DataBase by the small static helpers, while
 * screens are opened and driven with the Screens helpers. Each test then checks both what the
 * screens show and what the database holds. Displayed content is compared as one string of the
 * non-empty texts a view shows, each ended by '|', so one assertion fixes both the rows and their
 * order.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.answer;
import static com.sydeza.finance.Screens.calculate;
import static com.sydeza.finance.Screens.choose;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.open;
import static com.sydeza.finance.Screens.pickDate;
import static com.sydeza.finance.Screens.row;
import static com.sydeza.finance.Screens.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.Split;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The 1000dp-tall screen gives each list room to lay out more rows, so the rows the tests read or
 * tap exist as views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AccountsTest {

    @Before
    public void setUp() throws Exception {
        // Screens.setUp runs first, then each test gets a new database named "accounts", so no
        // test sees another's data.
        Screens.setUp();
        TestApp.openNewDataBase("accounts");
    }

    static long group(String name) {
        // Starts from the record for ID 0, names it, and adds it as a new group in the default
        // currency; returns the new group's ID.
        AccountGroup group = DataBase.GetAccountGroup(0);
        group.Name = name;
        group.CurrencyID = DataBase.GetDefaultCurrencyID();
        return DataBase.AddAccountGroup(group);
    }

    static long account(String name, long groupID, double initialBalance, boolean visible) {
        // Screens.account returns the new account's ID, which is read back here, given its group
        // (0 for none), initial balance and visibility, and saved.
        Account account = DataBase.GetAccount(Screens.account(name, DataBase.GetDefaultCurrencyID()));
        account.GroupID = groupID;
        account.InitialBalance = initialBalance;
        account.Visible = visible;
        DataBase.EditAccount(account);
        return account.ID();
    }

    static long expense(long accountID, String name, double amount, int daysAgo, int cleared) {
        // Dated daysAgo whole days before the database's current date. cleared is stored as given,
        // and these tests use 0 and 1.
        Transaction transaction = Screens.expense(name, accountID, amount, new Date(DataBase.CurrentDate().getTime() - daysAgo * Screens.DAY));
        transaction.Cleared = cleared;
        DataBase.EditTransaction(transaction);
        return transaction.ID();
    }

    static double balance(long accountID) {
        // GetAccounts(true, true) includes hidden accounts, as addAnAccountWithAllItsFields relies
        // on. An unknown ID fails the test.
        for (Account account : DataBase.GetAccounts(true, true))
            if (account.ID() == accountID)
                return account.Balance;
        throw new AssertionError("no account " + accountID);
    }

    static ActivityAccounts openAccounts() {
        ActivityAccounts screen = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        idle();
        return screen;
    }

    /** The non-empty texts a view of the screen shows, each followed by '|'. */
    static String shown(Activity screen, int id) {
        // Removes each '|' at the start or right after another '|', which are the separators of
        // empty texts. For example, "|Cash||$100.00|" becomes "Cash|$100.00|".
        return Screens.shown(screen.findViewById(id)).replaceAll("(?<=^|\\|)\\|", "");
    }

    static ViewGroup list(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    static void tap(Activity screen, String text) {
        Screens.tap(list(screen), text);
    }

    static void contextMenu(Activity screen, String text, int itemID) {
        Screens.contextMenu(list(screen), text, itemID);
    }

    static String title(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    static void confirm() {
        // Only the most recent dialog is answered. idle lets the action it starts finish before
        // the test checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theAccountsByGroupWithGroupAndOverallBalancesAlsoHidden() {
        long bank = group("Bank");
        account("Cash", 0, 100, true);
        account("Card", bank, 250, true);
        account("Deposit", bank, 1000, false);
        ActivityAccounts screen = openAccounts();
        assertEquals("C|Cash|$100.00|Bank|$250.00|C|Card|$250.00|", shown(screen, R.id.recycler_view));
        assertEquals("$350.00|Hidden accounts:|$1,000.00|", shown(screen, R.id.overall_balance));

        // With hidden accounts shown, Deposit joins Bank ($1,250) and the overall total ($1,350),
        // and the separate hidden figure goes away.
        menu(screen, R.id.hidden_accounts);
        assertEquals("C|Cash|$100.00|Bank|$1,250.00|C|Card|$250.00|D|Deposit|$1,000.00|", shown(screen, R.id.recycler_view));
        assertEquals("$1,350.00|", shown(screen, R.id.overall_balance));
    }

    @Test
    public void addAnAccountWithAllItsFields() {
        group("Bank");
        // The euro must exist and be enabled to appear in the currency chooser.
        Currency euro = DataBase.GetCurrency(0);
        euro.Name = "Euro";
        euro.Code = "EUR";
        euro.Enabled = true;
        long euroID = DataBase.AddCurrency(euro);
        // A template named Salary, offered later by the editor's template chooser.
        Transaction salary = DataBase.GetTransaction(0);
        salary.Name = "Salary";
        long templateID = DataBase.AddTemplate(salary, new Schedule());
        ActivityAccounts accounts = openAccounts();

        menu(accounts, R.id.action_new);
        ActivityEditAccount editor = open(accounts, ActivityEditAccount.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Savings");
        ((EditText) editor.findViewById(R.id.comment)).setText("For the holidays");
        ((EditText) editor.findViewById(R.id.code)).setText("4321");
        editor.findViewById(R.id.icon).performClick();
        // The icon is picked in two steps, a group and then an icon in it; 175 below is the index
        // that choice stores.
        ActivityChooseIconGroup iconGroups = open(editor, ActivityChooseIconGroup.class);
        tap(iconGroups, "Accounting");
        choose(iconGroups, ActivityChooseIcon.class, "1");
        answer(editor, iconGroups);
        editor.findViewById(R.id.currency).performClick();
        choose(editor, ActivityCurrencies.class, "Euro");
        editor.findViewById(R.id.parent).performClick();
        choose(editor, ActivityChooseAccountGroup.class, "Bank");
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "75");
        editor.findViewById(R.id.template).performClick();
        choose(editor, ActivityChooseTemplate.class, "Salary");
        // Switches visibility off, which is checked below as Visible false.
        editor.findViewById(R.id.hidden).performClick();
        assertEquals("Euro", text(editor, R.id.currency));
        assertEquals("Bank", text(editor, R.id.parent));
        assertEquals("Salary", text(editor, R.id.template));
        save(editor);
        answer(accounts, editor);

        Account saved = DataBase.GetAccounts(true, true)[0];
        assertEquals("Savings", saved.Name);
        assertEquals("For the holidays", saved.Comment);
        assertEquals(175, saved.ImageIndex);
        assertEquals(euroID, saved.CurrencyID);
        assertEquals("Bank", DataBase.GetAccountGroup(saved.GroupID).Name);
        assertEquals(75, saved.InitialBalance, 1e-9);
        assertEquals(false, saved.Visible);
        // The number code and the default template are kept in preferences keyed by the account
        // ID, not in the account record.
        assertEquals("4321", DataBase.Preferences.getString("SMSAccountNumber" + saved.ID(), ""));
        assertEquals(templateID, DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID" + saved.ID(), 0));
        // The hidden account appears in the list only once hidden accounts are shown, and its row
        // also shows the comment.
        menu(accounts, R.id.hidden_accounts);
        assertTrue(Screens.shown(row(list(accounts), "Savings")).contains("For the holidays|"));
    }

    @Test
    public void editAnAccount() {
        account("Cash", 0, 100, true);
        ActivityAccounts accounts = openAccounts();
        contextMenu(accounts, "Cash", R.id.button_edit);
        ActivityEditAccount editor = open(accounts, ActivityEditAccount.class);
        EditText name = editor.findViewById(R.id.name);
        assertEquals("Cash", name.getText().toString());
        assertEquals("$100.00", text(editor, R.id.amount));
        name.setText("Wallet");
        // Saved through the toolbar action rather than the save helper.
        menu(editor, R.id.action_save);
        answer(accounts, editor);
        // Both the list and the record change without reopening the screen.
        assertEquals("W|Wallet|$100.00|", shown(accounts, R.id.recycler_view));
        assertEquals("Wallet", DataBase.GetAccounts(true, true)[0].Name);
    }

    @Test
    public void deleteAnAccountWithConfirmationAndUndo() {
        account("Cash", 0, 100, true);
        account("Card", 0, 50, true);
        ActivityAccounts accounts = openAccounts();
        contextMenu(accounts, "Cash", R.id.button_delete);
        // The account goes at once after confirming.
        confirm();
        assertEquals("C|Card|$50.00|", shown(accounts, R.id.recycler_view));
        assertEquals(1, DataBase.GetAccounts(true, true).length);

        // The snackbar's undo brings back both the record and its row, Cash before Card as before.
        accounts.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, DataBase.GetAccounts(true, true).length);
        assertEquals("C|Cash|$100.00|C|Card|$50.00|", shown(accounts, R.id.recycler_view));
    }

    @Test
    public void addAGroup() {
        // The group chooser is opened directly, and its button adds a group.
        ActivityChooseAccountGroup groups = Robolectric.buildActivity(ActivityChooseAccountGroup.class).setup().get();
        idle();
        groups.findViewById(R.id.fab).performClick();
        ActivityEditAccountGroup editor = open(groups, ActivityEditAccountGroup.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Bank");
        ((EditText) editor.findViewById(R.id.comment)).setText("Cards and deposits");
        save(editor);
        answer(groups, editor);
        assertEquals("B|Bank|Cards and deposits|", shown(groups, R.id.recycler_view));
        AccountGroup saved = DataBase.GetAccountGroups()[0];
        assertEquals("Cards and deposits", saved.Comment);
        // A group added from the editor takes the default currency.
        assertEquals(DataBase.GetDefaultCurrencyID(), saved.CurrencyID);
    }

    @Test
    public void editAGroup() {
        account("Card", group("Bank"), 250, true);
        ActivityAccounts accounts = openAccounts();
        contextMenu(accounts, "Bank", R.id.button_edit);
        ActivityEditAccountGroup editor = open(accounts, ActivityEditAccountGroup.class);
        EditText name = editor.findViewById(R.id.name);
        assertEquals("Bank", name.getText().toString());
        name.setText("Banks");
        save(editor);
        answer(accounts, editor);
        // The group header shows the sum of its accounts next to the new name.
        assertEquals("Banks|$250.00|C|Card|$250.00|", shown(accounts, R.id.recycler_view));
        assertEquals("Banks", DataBase.GetAccountGroups()[0].Name);
    }

    @Test
    public void deleteAGroupWithConfirmationAndUndo() {
        account("Card", group("Bank"), 250, true);
        ActivityAccounts accounts = openAccounts();
        contextMenu(accounts, "Bank", R.id.button_delete);
        confirm();
        // Deleting the group keeps its account, which moves to the ungrouped part of the list.
        assertEquals("C|Card|$250.00|", shown(accounts, R.id.recycler_view));
        assertEquals(0, DataBase.GetAccountGroups().length);

        accounts.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        // Undo restores the group with Card inside it.
        assertEquals("Bank|$250.00|C|Card|$250.00|", shown(accounts, R.id.recycler_view));
    }

    @Test
    public void arrangeGroupsAndAccounts() {
        long bank = group("Bank");
        long desk = group("Cash desk");
        account("Card", bank, 1, true);
        account("Deposit", bank, 2, true);
        account("Till", desk, 4, true);
        account("Wallet", 0, 3, true);
        ActivityAccounts accounts = openAccounts();
        // Ungrouped Wallet comes first, then the groups in creation order, each followed by its
        // accounts.
        assertEquals("W|Wallet|$3.00|Bank|$3.00|C|Card|$1.00|D|Deposit|$2.00|Cash desk|$4.00|T|Till|$4.00|", shown(accounts, R.id.recycler_view));

        menu(accounts, R.id.action_arrange);
        // In arrange mode Bank moves below Cash desk and Deposit above Card, and Done saves the
        // order.
        row(list(accounts), "Bank").findViewById(R.id.button_down).performClick();
        row(list(accounts), "Deposit").findViewById(R.id.button_up).performClick();
        menu(accounts, R.id.action_done);
        idle();
        assertEquals("W|Wallet|$3.00|Cash desk|$4.00|T|Till|$4.00|Bank|$3.00|D|Deposit|$2.00|C|Card|$1.00|", shown(accounts, R.id.recycler_view));
        // The order is stored: Cash desk is now the first group, and a freshly opened screen shows
        // the same list.
        assertEquals("Cash desk", DataBase.GetAccountGroups()[0].Name);
        assertEquals("W|Wallet|$3.00|Cash desk|$4.00|T|Till|$4.00|Bank|$3.00|D|Deposit|$2.00|C|Card|$1.00|", shown(openAccounts(), R.id.recycler_view));
    }

    @Test
    public void arrangeGroupsBackFromTheBackground() {
        account("Card", group("Bank"), 1, true);
        account("Till", group("Cash desk"), 4, true);
        ActivityController<ActivityAccounts> controller = Robolectric.buildActivity(ActivityAccounts.class).setup();
        ActivityAccounts accounts = controller.get();
        // Stops the screen and trims memory as the system does for an app in the background, then
        // brings it back before arranging.
        controller.pause().stop();
        accounts.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        controller.restart().start().resume();
        idle();
        menu(accounts, R.id.action_arrange);
        row(list(accounts), "Bank").findViewById(R.id.button_down).performClick();
        // The move must still reach the database after that round trip.
        assertEquals("Cash desk", DataBase.GetAccountGroups()[0].Name);
    }

    @Test
    public void reconcileAnAccountWithSplitsScrolledThrough() {
        long cash = account("Cash", 0, 100, true);
        Split split = DataBase.GetSplit(0);
        split.AccountID = cash;
        long market = 0;
        // Ten days each, not cleared, cleared, not cleared; each ten opens with a split.
        for (int day = 0; day < 30; day++) {
            // Days 0, 10 and 20 each add a new split, which that day's transaction joins; the
            // other days have no split (0).
            if (day % 10 == 0)
                market = DataBase.AddSplit(split);
            Transaction transaction = DataBase.GetTransaction(expense(cash, "Day " + day, 1, day, day / 10 % 2));
            transaction.SplitID = day % 10 == 0 ? market : 0;
            DataBase.EditTransaction(transaction);
        }
        ActivityAccounts accounts = openAccounts();
        contextMenu(accounts, "Cash", R.id.action_reconcile);
        ActivityReconciliation screen = Robolectric.buildActivity(ActivityReconciliation.class,
                shadowOf(accounts).getNextStartedActivity()).setup().get();
        idle();
        // Only the ten cleared $1 expenses count: 100 − 10 = 90.
        assertEquals("$90.00", text(screen, R.id.calculated_balance));
        // Finding the last row, Day 29, goes through the whole list, and the calculated balance
        // must be the same afterwards.
        assertTrue(row(list(screen), "Day 29") != null);
        assertEquals("$90.00", text(screen, R.id.calculated_balance));
    }

    @Test
    public void theTransactionsOfAllAccountsOfAGroupAndOfOneAccount() {
        long cash = account("Cash", 0, 100, true);
        long card = account("Card", group("Bank"), 250, true);
        expense(cash, "Bread", 5, 0, 1);
        expense(card, "Shoes", 60, 0, 1);
        ActivityAccounts accounts = openAccounts();

        // Tapping the overall balance opens the transactions of all accounts. A group row opens
        // those of its accounts, and an account row those of that account.
        accounts.findViewById(R.id.overall_balance).performClick();
        ActivityTransactions all = open(accounts, ActivityTransactions.class);
        assertEquals("All accounts", title(all));
        assertTrue(shown(all, R.id.transactions_fragment), shown(all, R.id.transactions_fragment).matches(".*Shoes.*Bread.*"));
        tap(accounts, "Bank");
        ActivityTransactions bank = open(accounts, ActivityTransactions.class);
        assertEquals("Bank", title(bank));
        assertTrue(shown(bank, R.id.transactions_fragment).contains("Shoes"));
        assertFalse(shown(bank, R.id.transactions_fragment).contains("Bread"));
        tap(accounts, "Cash");
        ActivityTransactions one = open(accounts, ActivityTransactions.class);
        assertEquals("Cash", title(one));
        assertTrue(shown(one, R.id.transactions_fragment).contains("Bread"));
        assertFalse(shown(one, R.id.transactions_fragment).contains("Shoes"));
    }

    @Test
    public void addATransactionToAnAccountsTransactions() {
        long cash = account("Cash", 0, 100, true);
        ActivityAccounts accounts = openAccounts();
        tap(accounts, "Cash");
        ActivityTransactions transactions = open(accounts, ActivityTransactions.class);
        transactions.findViewById(R.id.fab).performClick();
        ActivityEditTransaction editor = open(transactions, ActivityEditTransaction.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Milk");
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "3");
        save(editor);
        answer(transactions, editor);

        assertTrue(shown(transactions, R.id.transactions_fragment).contains("Milk"));
        // The $3 expense is taken off the $100 initial balance.
        assertEquals(97, balance(cash), 1e-9);
    }

    @Test
    public void reconcileAnAccountUpToADate() {
        long cash = account("Cash", 0, 100, true);
        // Bread is cleared three days ago, Rent not cleared two days ago, and Coffee not cleared
        // today.
        long bread = expense(cash, "Bread", 5, 3, 1);
        long rent = expense(cash, "Rent", 50, 2, 0);
        long coffee = expense(cash, "Coffee", 2, 0, 0);
        ActivityAccounts accounts = openAccounts();
        contextMenu(accounts, "Cash", R.id.action_reconcile);
        ActivityReconciliation screen = Robolectric.buildActivity(ActivityReconciliation.class,
                shadowOf(accounts).getNextStartedActivity()).setup().get();
        idle();
        screen.findViewById(R.id.date).performClick();
        // Yesterday as a whole day number since the epoch; the picked date is the start of that
        // day.
        long yesterday = DataBase.CurrentDate().getTime() / Screens.DAY - 1;
        pickDate(new Date(yesterday * Screens.DAY));
        // Up to yesterday only cleared Bread counts, so 100 − 5 = 95, and the balance field starts
        // at the same value.
        assertEquals("$95.00", text(screen, R.id.balance));
        assertEquals("$95.00", text(screen, R.id.calculated_balance));

        ((CompoundButton) row(list(screen), "Rent").findViewById(R.id.checkbox)).performClick();
        idle();
        // Checking Rent adds it: 95 − 50 = 45.
        assertEquals("$45.00", text(screen, R.id.calculated_balance));
        screen.findViewById(R.id.balance).performClick();
        // A statement balance of $40, which is $5 below the calculated one.
        calculate(screen, "40");
        assertEquals("$40.00", text(screen, R.id.balance));
        menu(screen, R.id.action_reconcile);
        confirm();

        // The account now stands at the entered 40 for everything up to yesterday, less the $2
        // Coffee dated after it.
        assertEquals(40 - 2, balance(cash), 1e-9);
        // Bread and Rent become reconciled, while Coffee, after the date, stays not cleared.
        assertEquals(Transaction.CS_RECONCILED, DataBase.GetTransaction(bread).Cleared);
        assertEquals(Transaction.CS_RECONCILED, DataBase.GetTransaction(rent).Cleared);
        assertEquals(Transaction.CS_NON_CLEARED, DataBase.GetTransaction(coffee).Cleared);
        // The reconciliation date is compared as whole days.
        assertEquals(yesterday, DataBase.GetAccount(cash).LastReconciliationDate.getTime() / Screens.DAY);
        String list = shown(screen, R.id.fragment_container_view);
        // Afterwards the list keeps only the transactions not yet reconciled.
        assertTrue(list, list.contains("Coffee") && !list.contains("Rent") && !list.contains("Bread"));
    }

    @Test
    public void aReconciliationKeepsTheEnteredBalanceWhenTheDateChanges() {
        long cash = account("Cash", 0, 100, true);
        expense(cash, "Bread", 5, 3, 1);
        ActivityReconciliation screen = Robolectric.buildActivity(ActivityReconciliation.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityReconciliation.class).putExtra("com.sydeza.finance.accountID", cash)).setup().get();
        idle();
        screen.findViewById(R.id.balance).performClick();
        calculate(screen, "40");
        screen.findViewById(R.id.date).performClick();
        pickDate(new Date(DataBase.CurrentDate().getTime() - Screens.DAY));
        // Changing the date keeps the typed $40, while the calculated balance follows the date:
        // $95 from the three-day-old cleared Bread.
        assertEquals("$40.00", text(screen, R.id.balance));
        assertEquals("$95.00", text(screen, R.id.calculated_balance));
    }

    @Test
    public void aReconciliationSearchedBeforeItsListHasLoaded() {
        long cash = account("Cash", 0, 100, true);
        expense(cash, "Bread", 5, 0, 1);
        expense(cash, "Rent", 50, 0, 1);
        List<Runnable> loads = new ArrayList<>();
        // Background loads are collected instead of run, so the query is set before the list has
        // loaded.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityReconciliation screen = Robolectric.buildActivity(ActivityReconciliation.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityReconciliation.class).putExtra("com.sydeza.finance.accountID", cash)).setup().get();
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("bre", false);
        // Running the queued loads afterwards must still apply the query, so "bre" keeps Bread and
        // hides Rent.
        loads.forEach(Runnable::run);
        idle();
        String list = shown(screen, R.id.fragment_container_view);
        assertTrue(list, list.contains("Bread") && !list.contains("Rent"));
    }

    @Test
    public void theTransactionsGroupedByCategoryDrilledDownAndSearched() {
        long cash = account("Cash", 0, 100, true);
        Transaction bread = DataBase.GetTransaction(expense(cash, "Bread", 5, 0, 1));
        // Screens.category gives a category ID under the expense root.
        bread.CategoryID = Screens.category("Food", DataBase.EXPENSE_ROOT);
        DataBase.EditTransaction(bread);
        Transaction bus = DataBase.GetTransaction(expense(cash, "Bus", 2, 0, 1));
        bus.CategoryID = Screens.category("Transport", DataBase.EXPENSE_ROOT);
        DataBase.EditTransaction(bus);
        ActivityAccounts accounts = openAccounts();
        tap(accounts, "Cash");
        ActivityTransactions transactions = open(accounts, ActivityTransactions.class);

        menu(transactions, R.id.action_categories);
        // Grouping by category is stored as TransactionsGroupMode 1.
        assertEquals(1, DataBase.Preferences.getInt("TransactionsGroupMode", 0));
        String grouped = shown(transactions, R.id.transactions_fragment);
        // When grouped, the list shows categories and not the transactions in them.
        assertTrue(grouped, grouped.contains("Food") && grouped.contains("Transport") && !grouped.contains("Bread"));
        tap(transactions, "Food");
        // Tapping a category lists only its transactions with its name as the title, and Back
        // returns to the grouped list titled by the account.
        assertEquals("Food", title(transactions));
        String food = shown(transactions, R.id.transactions_fragment);
        assertTrue(food, food.contains("Bread") && !food.contains("Bus"));
        transactions.onBackPressed();
        idle();
        assertEquals("Cash", title(transactions));

        // Switches back to the date view before searching, and the lowercase query still finds
        // Bus.
        menu(transactions, R.id.action_date);
        SearchView search = (SearchView) ((Toolbar) transactions.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("bus", false);
        idle();
        String found = shown(transactions, R.id.transactions_fragment);
        assertTrue(found, found.contains("Bus") && !found.contains("Bread"));
    }
}
