/*
 * Robolectric tests that drive the budget screens against a fresh database for each test. setUp
 * creates an account and a small expense category tree. The helpers write budgets and cleared
 * withdrawals straight through DataBase, open the screens, pick context-menu items and complete
 * the editors a screen starts. Because separately built activities are not linked, every editor's
 * result is handed back to its caller by hand, always in the order: take the started intent, run
 * the editor, save it, then deliver RESULT_OK. The tests read row texts, progress bars, chart
 * lines and the stored records.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.category;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.sydeza.finance.database.Budget;
import com.sydeza.finance.database.BudgetFilter;
import com.sydeza.finance.database.BudgetHistory;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;
import java.util.concurrent.TimeUnit;

// A tall screen, so that every row of the lists is laid out.
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class BudgetTest {
    /**
     * IDs created in setUp; each test starts from a new database, so they are fresh every time and
     * no test sees another's data.
     */
    private long cash, food, bakery, car;

    @Before
    public void setUp() throws Exception {
        TestApp.openNewDataBase("budget");
        // Runs the background half of each AsyncTask at once on the calling thread, so the
        // screens' loads have finished by the time the test idles and reads the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The account every spend() withdraws from, and the one the account filter and the
        // transactions screen tests refer to.
        cash = AccountsTest.account("Cash", 0, 1000, true);
        food = category("Food", DataBase.EXPENSE_ROOT);
        // Bakery sits under Food, so grouping and drilling see two levels, while Car is a second
        // top-level expense category that must stay apart from Food.
        bakery = category("Bakery", food);
        car = category("Car", DataBase.EXPENSE_ROOT);
    }

    /**
     * Fills in the object GetBudget returns for ID 0 as a new record and stores it; callers use
     * the returned value as the new budget's ID, as in DataBase.GetBudget(budget(...)).
     */
    private static long budget(String name, long categoryID, double value) {
        Budget budget = DataBase.GetBudget(0);
        budget.Name = name;
        budget.CategoryID = categoryID;
        budget.Value = value;
        return DataBase.AddBudget(budget);
    }

    /**
     * Stores a cleared withdrawal from Cash on the given category; the date decides which budget
     * period the amount counts in, as the period-stepping test shows.
     */
    private void spend(long categoryID, double amount, Date date) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = "Shop";
        transaction.WithdrawAccountID = cash;
        transaction.WithdrawAmount = amount;
        transaction.CategoryID = categoryID;
        transaction.Date = date;
        transaction.Cleared = 1;
        DataBase.AddTransaction(transaction);
    }

    /**
     * A substring match over everything shown in the window, so a short text such as a name also
     * matches inside longer labels.
     */
    private static boolean shows(Activity screen, String text) {
        return Screens.shown(screen.getWindow().getDecorView()).contains(text);
    }

    /**
     * Looks the name up in the screen's recycler_view and gives null when no row carries it, which
     * the assertNull checks rely on.
     */
    private static View row(Activity screen, String name) {
        return Screens.row(screen.findViewById(R.id.recycler_view), name);
    }

    /** The budget screen as the drawer opens it, on its month tab. */
    private static ActivityBudget openBudgets() {
        // Opens with a plain intent and no extras, like the navigation drawer, then runs the
        // activity through its start-up lifecycle before idling.
        ActivityBudget screen = Robolectric.buildActivity(ActivityBudget.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityBudget.class)).setup().get();
        idle();
        return screen;
    }

    /** Long-clicks a row and picks the given item of its context menu. */
    private static void contextMenu(View row, int item) {
        // The long click shows an AlertDialog list; across these tests item 0 edits, item 1 copies
        // and item 2 deletes, while on a transactions category row item 0 sets up a budget.
        row.performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    /**
     * The tests expect 250 for 50 spent of 200 and 400 for 400 of 1000, so the bars count in
     * tenths of a percent of the goal.
     */
    private static int progress(View row, int id) {
        return ((ProgressBar) row.findViewById(id)).getProgress();
    }

    /** Saves the budget editor the screen started, and hands its answer back. */
    private static Budget saveStartedEditor(Activity screen, String name) {
        // Takes the queued intent off the shadow, so it must be read once for each editor the
        // screen starts, before any later start replaces it.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityEditBudget.class.getName(), started.intent.getComponent().getClassName());
        ActivityEditBudget editor = Robolectric.buildActivity(ActivityEditBudget.class, started.intent).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // The finished editor's result does not reach the screen by itself, so the test delivers
        // RESULT_OK with the editor's intent to make the screen reload.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        // Finds the saved budget by name among all stored budgets, so names must be unique within
        // a test; null means the save did not store it.
        for (Budget budget : DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false))
            if (budget.Name.equals(name))
                return budget;
        return null;
    }

    @Test
    public void theMonthTabShowsBudgetsAndDebtsWithGoalActualRemainderAndProgress() {
        budget("Groceries", food, 200);
        spend(food, 50, DataBase.CurrentDate());
        // An income-only budget with a 1000 goal, matched by a 400 income into Cash that has no
        // category.
        Budget salary = DataBase.GetBudget(0);
        salary.Name = "Salary";
        salary.bExpenses = false;
        salary.bIncome = true;
        salary.Value = 1000;
        DataBase.AddBudget(salary);
        Transaction income = DataBase.GetTransaction(0);
        income.TargetAccountID = cash;
        income.TargetAmount = 400;
        income.Date = DataBase.CurrentDate();
        DataBase.AddTransaction(income);

        ActivityBudget screen = openBudgets();
        View groceries = row(screen, "Groceries");
        // The goal is currency-formatted, the actual and remainder are not: 200 − 50 = 150.
        assertEquals("$200.00 50.00 150.00", text(groceries, R.id.goal) + " " + text(groceries, R.id.amount) + " " + text(groceries, R.id.remainder));
        // A quarter of the goal spent: the red bar, or the plain bar on a period's last day.
        assertEquals(250, Math.max(progress(groceries, R.id.progress_bar_red), progress(groceries, R.id.progress_bar)));
        // The income budget appears in the Debts section with 1000 − 400 = 600 left.
        View debt = row(screen, "Salary");
        assertEquals("$1,000.00 400.00 600.00", text(debt, R.id.goal) + " " + text(debt, R.id.amount) + " " + text(debt, R.id.remainder));
        assertEquals(400, Math.max(progress(debt, R.id.progress_bar_blue), progress(debt, R.id.progress_bar)));
        assertTrue(shows(screen, "Debts"));
    }

    @Test
    public void budgetsGroupByTheirTopCategoryFamilyPayeeOrProject() {
        // Indexed in step with modes below: category, family, payee and project tops.
        long[] tops = {food, category("Anna", DataBase.FAMILY_ROOT), category("Market", DataBase.PAYEE_ROOT), category("Home", DataBase.PROJECT_ROOT)};
        // Both budgets hang under Bakery and get their own child of each top, so every grouping
        // must fold them into one top row of 100 + 100 = 200.
        for (String name : new String[]{"Bread", "Milk"}) {
            Budget budget = DataBase.GetBudget(budget(name, bakery, 100));
            budget.FamilyID = category(name + " eater", tops[1]);
            budget.PayeeID = category(name + " stall", tops[2]);
            budget.ProjectID = category(name + " shelf", tops[3]);
            DataBase.EditBudget(budget);
        }

        ActivityBudget screen = openBudgets();
        int[] modes = {R.id.action_categories, R.id.action_family, R.id.action_payee, R.id.action_projects};
        for (int i = 0; i < modes.length; i++) {
            menu(screen, modes[i]);
            // The top row carries the summed goal, and the single budget rows are hidden while
            // grouping.
            assertEquals("$200.00", text(row(screen, DataBase.GetCategory(tops[i]).Name), R.id.goal));
            assertNull(row(screen, "Bread"));
        }
        // Switching grouping off brings back one row per budget with its own 100 goal.
        menu(screen, R.id.action_none);
        assertEquals("$100.00", text(row(screen, "Bread"), R.id.goal));
    }

    @Test
    public void showAllAddsTheBudgetsOutsideTheirDates() {
        // Category 0 and a begin date 90 days ahead (86400000 ms per day) keep this budget out of
        // the current listing.
        Budget later = DataBase.GetBudget(budget("Holiday", 0, 500));
        later.bBeginDate = true;
        later.BeginDate = new Date(DataBase.CurrentDate().getTime() + 90 * 86400000L);
        DataBase.EditBudget(later);
        budget("Groceries", food, 200);

        ActivityBudget screen = openBudgets();
        assertNull(row(screen, "Holiday"));
        // The same menu item toggles: the first pick adds budgets outside their dates, the second
        // removes them again.
        menu(screen, R.id.action_show_all);
        assertTrue(row(screen, "Holiday") != null && row(screen, "Groceries") != null);
        menu(screen, R.id.action_show_all);
        assertNull(row(screen, "Holiday"));
    }

    @Test
    public void backAndForwardStepThroughThePeriods() {
        long id = budget("Groceries", food, 200);
        spend(food, 50, DataBase.CurrentDate());
        // One day before the current period begins, so these 30 fall into the previous period,
        // History[1], while the 50 stay in History[0].
        spend(food, 30, new Date(DataBase.GetBudget(id).History[0].BeginDate.getTime() - 86400000L));
        Budget budget = DataBase.GetBudget(id);

        ActivityBudget screen = openBudgets();
        View tab = row(screen, "Groceries");
        // Climbs from the row to the ViewPager's page, so the back, forward and interval buttons
        // of this very tab are the ones clicked.
        while (!(tab.getParent() instanceof ViewPager))
            tab = (View) tab.getParent();
        String current = text(tab, R.id.button_interval);
        tab.findViewById(R.id.button_back).performClick();
        idle();
        // One step back shows History[1]'s interval and only its 30.
        assertEquals(DataBase.FormatInterval(screen, budget.History[1].BeginDate, budget.History[1].EndDate), text(tab, R.id.button_interval));
        assertEquals("30.00", text(row(screen, "Groceries"), R.id.amount));
        // Two steps forward from the previous period go one past the current one; the test expects
        // that interval at Forecast[length - 2], with nothing spent yet.
        tab.findViewById(R.id.button_forward).performClick();
        tab.findViewById(R.id.button_forward).performClick();
        idle();
        BudgetHistory next = budget.Forecast[budget.Forecast.length - 2];
        assertEquals(DataBase.FormatInterval(screen, next.BeginDate, next.EndDate), text(tab, R.id.button_interval));
        assertEquals("0.00", text(row(screen, "Groceries"), R.id.amount));
        // Clicking the interval itself jumps back to the current period and its 50.
        tab.findViewById(R.id.button_interval).performClick();
        idle();
        assertEquals(current, text(tab, R.id.button_interval));
        assertEquals("50.00", text(row(screen, "Groceries"), R.id.amount));
    }

    @Test
    public void aCategoryRowDrillsIntoItsBudgets() {
        // Under Food sit Groceries at 200 and Bakery's Bread at 50, giving 250, while Fuel under
        // Car must stay out.
        budget("Groceries", food, 200);
        budget("Bread", bakery, 50);
        budget("Fuel", car, 80);
        ActivityBudget screen = openBudgets();
        menu(screen, R.id.action_categories);
        assertEquals("$250.00", text(row(screen, "Food"), R.id.goal));
        // A category row opens another budget screen for result, scoped by the categoryID extra.
        row(screen, "Food").performClick();

        Intent drill = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(food, drill.getLongExtra("com.sydeza.finance.categoryID", 0));
        ActivityBudget food = Robolectric.buildActivity(ActivityBudget.class, drill).setup().get();
        idle();
        assertEquals("Food", ((Toolbar) food.findViewById(R.id.toolbar)).getTitle().toString());
        // Inside Food, the Bakery subcategory shows as its own row with Bread's 50, next to the
        // Groceries budget on Food itself.
        assertEquals("$50.00", text(row(food, "Bakery"), R.id.goal));
        assertEquals("$200.00", text(row(food, "Groceries"), R.id.goal));
        assertNull(row(food, "Car"));
    }

    @Test
    public void addAMonthlyBudgetForACategoryWithFilters() throws InterruptedException {
        // The family category the search box must find from the typed "ann".
        long anna = category("Anna", DataBase.FAMILY_ROOT);
        ActivityBudget screen = openBudgets();
        screen.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ActivityEditBudget editor = Robolectric.buildActivity(ActivityEditBudget.class, started.intent).setup().windowFocusChanged(true).get();
        idle();
        ((EditText) editor.findViewById(R.id.name)).setText("Groceries");
        // The amount field starts another activity; the test answers it directly with 250.0
        // instead of running it.
        editor.findViewById(R.id.amount).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.sydeza.finance.Amount", 250.0));
        // The category picker is answered with the root and Food as if chosen.
        editor.findViewById(R.id.category).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT).putExtra("com.sydeza.finance.categoryID", food));
        // A filter picked from the accounts, and one found by the search box.
        editor.findViewById(R.id.add_button).performClick();
        // The first item of the add-filter popup starts the account chooser, answered with Cash.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Intent chooseAccount = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityChooseAccount.class.getName(), chooseAccount.getComponent().getClassName());
        shadowOf(editor).receiveResult(chooseAccount, Activity.RESULT_OK, new Intent().putExtra("com.sydeza.finance.accountID", cash));
        editor.findViewById(R.id.search_button).performClick();
        AutoCompleteTextView search = editor.findViewById(R.id.search_text);
        search.setText("ann");
        // The search runs after a pause in typing, on the filter's own thread.
        for (int i = 0; i < 40 && search.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        search.showDropDown();
        idle();
        // Picking the first suggestion adds Anna as a family filter.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        idle();
        View form = editor.getWindow().getDecorView();
        assertEquals("$250.00 Food", text(form, R.id.amount) + " " + text(form, R.id.category));
        assertTrue(shows(editor, "Cash") && shows(editor, "Anna"));
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();

        // The only budget stored, so index 0.
        Budget budget = DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false)[0];
        // The editor saves a monthly interval when none is chosen.
        assertEquals(Budget.BI_MONTH, budget.Interval);
        assertEquals(food, budget.CategoryID);
        assertEquals(2, budget.Filters.length);
        // Filters keep the order they were added in: the account first, then the family.
        assertEquals(BudgetFilter.BF_ACCOUNT + " " + cash, budget.Filters[0].Type + " " + budget.Filters[0].TypeID);
        assertEquals(BudgetFilter.BF_FAMILY + " " + anna, budget.Filters[1].Type + " " + budget.Filters[1].TypeID);
        assertEquals("$250.00", text(row(screen, "Groceries"), R.id.goal));
    }

    @Test
    public void editABudgetFromItsRow() {
        long id = budget("Groceries", food, 200);
        ActivityBudget screen = openBudgets();
        // Editing keeps the same ID and the count at one, with the new name shown in the list.
        contextMenu(row(screen, "Groceries"), 0);
        Budget edited = saveStartedEditor(screen, "Food and drink");
        assertEquals(id, edited.ID());
        assertEquals(1, DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false).length);
        assertEquals("$200.00", text(row(screen, "Food and drink"), R.id.goal));
    }

    @Test
    public void copyABudgetFromItsRow() {
        long id = budget("Groceries", food, 200);
        ActivityBudget screen = openBudgets();
        // Copying stores a new ID but carries over the category and the 200 goal.
        contextMenu(row(screen, "Groceries"), 1);
        Budget copy = saveStartedEditor(screen, "Groceries too");
        assertTrue(copy.ID() != id);
        assertEquals(food, copy.CategoryID);
        assertEquals(200, copy.Value, 1e-9);
        assertTrue(row(screen, "Groceries") != null && row(screen, "Groceries too") != null);
    }

    @Test
    public void deleteABudgetAndUndo() {
        budget("Groceries", food, 200);
        ActivityBudget screen = openBudgets();
        // Delete removes the record at once, and the snackbar's action restores both the record
        // and its row.
        contextMenu(row(screen, "Groceries"), 2);
        assertEquals(0, DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false).length);
        assertNull(row(screen, "Groceries"));
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(1, DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false).length);
        assertEquals("$200.00", text(row(screen, "Groceries"), R.id.goal));
    }

    @Test
    public void setUpABudgetFromACategoryRowOfAnAccountsTransactions() {
        // 75 spent on Food this month; a budget set up from the Food row takes this amount as its
        // goal and a monthly interval.
        spend(food, 75, DataBase.CurrentDate());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTransactions.class)
                .putExtra("com.sydeza.finance.accountName", "Cash")
                .putExtra("com.sydeza.finance.accountIDs", new long[]{cash})
                .putExtra("com.sydeza.finance.currencyID", DataBase.GetDefaultCurrencyID());
        ActivityTransactions transactions = Robolectric.buildActivity(ActivityTransactions.class, intent).setup().get();
        idle();
        // Category mode groups the account's transactions, so a Food row exists to long-click.
        menu(transactions, R.id.action_categories);
        contextMenu(row(transactions, "Food"), 0);
        Budget budget = saveStartedEditor(transactions, "Food");
        assertEquals(food, budget.CategoryID);
        assertEquals(75, budget.Value, 1e-9);
        assertEquals(Budget.BI_MONTH, budget.Interval);
    }

    @Test
    public void aBudgetsHistoryWithItsChartAndAPeriodsTransactions() {
        long id = budget("Groceries", food, 200);
        spend(food, 50, DataBase.CurrentDate());
        ActivityBudget budgets = openBudgets();
        // A budget row opens its history screen for result.
        row(budgets, "Groceries").performClick();
        Intent started = shadowOf(budgets).getNextStartedActivityForResult().intent;
        ActivityBudgetHistory history = Robolectric.buildActivity(ActivityBudgetHistory.class, started).setup().get();
        idle();

        // The list opens on the past periods, this one last.
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The history list opens on past periods with the current one last, so the last child is
        // History[0].
        View now = list.getChildAt(list.getChildCount() - 1);
        Budget budget = DataBase.GetBudget(id);
        assertEquals(DataBase.FormatInterval(history, budget.History[0].BeginDate, budget.History[0].EndDate), text(now, R.id.name));
        // 50 of 200 shows as 25%.
        assertEquals("$200.00 50.00 25%", text(now, R.id.goal) + " " + text(now, R.id.fact) + " " + text(now, R.id.percent));
        LineChart chart = history.findViewById(R.id.chart);
        assertEquals(2, chart.getAxisLeft().getLimitLines().size());
        list.scrollToPosition(0);
        idle();
        // Row 0 holds the forecast period, with a 0% share and nothing spent against the 200 goal.
        assertTrue(Screens.shown(list).contains("|0%|$200.00|0.00|"));    // the forecast, with nothing spent yet
        LimitLine goal = chart.getAxisLeft().getLimitLines().get(0);
        assertEquals("$200.00", goal.getLabel());

        // Clicking the current period passes index 0, which matches History[0].
        now.performClick();
        Intent period = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(0, period.getIntExtra("com.sydeza.finance.budgetHistoryIndex", -1));
        ActivityBudgetTransactions transactions = Robolectric.buildActivity(ActivityBudgetTransactions.class, period).setup().get();
        idle();
        assertTrue(shows(transactions, "Food"));
        // Before this, the period's list shows the Food category; after switching to date order it
        // lists the transaction by its name.
        menu(transactions, R.id.action_date);
        assertTrue(shows(transactions, "Shop"));
    }

    @Test
    public void theHistoryBackFromTheBackgroundScrollsToTheForecast() {
        long id = budget("Groceries", food, 200);
        ActivityController<ActivityBudgetHistory> controller = Robolectric.buildActivity(ActivityBudgetHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityBudgetHistory.class).putExtra("com.sydeza.finance.budgetID", id)).setup();
        idle();
        // The screen goes to the background and gets a memory trim before returning, and its
        // forecast row must still be there at position 0.
        controller.pause().stop();
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        controller.restart().start().resume();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        list.scrollToPosition(0);
        idle();
        assertTrue(Screens.shown(list).contains("|0%|$200.00|0.00|"));
    }

    @Test
    public void theHistorysMenuEditsAndDeletesTheBudget() {
        long id = budget("Groceries", food, 200);
        ActivityBudgetHistory history = Robolectric.buildActivity(ActivityBudgetHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityBudgetHistory.class).putExtra("com.sydeza.finance.budgetID", id)).setup().get();
        idle();
        // The edit menu item starts the editor, and after saving, the toolbar title follows the
        // new name.
        menu(history, R.id.action_edit);
        Budget edited = saveStartedEditor(history, "Food and drink");
        assertEquals(id, edited.ID());
        assertEquals("Food and drink", ((Toolbar) history.findViewById(R.id.toolbar)).getTitle().toString());
        // Deleting from the history removes the record and closes the screen.
        menu(history, R.id.action_delete);
        assertTrue(history.isFinishing());
        assertEquals(0, DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false).length);
    }

    @Test
    public void addATransactionFromABudgetPeriod() {
        budget("Groceries", food, 200);
        Budget budget = DataBase.GetBudgets(-1, 0, 0, 0, 0, false, false)[0];
        // Opens the current period, index 0 and not a forecast, directly by extras with a given
        // title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBudgetTransactions.class)
                .putExtra("com.sydeza.finance.budgetID", budget.ID())
                .putExtra("com.sydeza.finance.budgetHistoryIndex", 0)
                .putExtra("com.sydeza.finance.budgetHistoryForecast", false)
                .putExtra("com.sydeza.finance.budgetHistoryTitle", "This month");
        ActivityBudgetTransactions screen = Robolectric.buildActivity(ActivityBudgetTransactions.class, intent).setup().get();
        idle();
        menu(screen, R.id.action_new);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, started.intent).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.name)).setText("Cheese");
        editor.findViewById(R.id.amount).performClick();
        // The amount field is answered with 12 instead of running its activity.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.sydeza.finance.fieldID", 0).putExtra("com.sydeza.finance.Amount", 12.0));
        editor.findViewById(R.id.category).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT).putExtra("com.sydeza.finance.categoryID", food));
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();

        // The 12 withdrawal on Food is stored in the current period's FactAmount as −12, so
        // spending is kept negative there.
        assertEquals(-12, DataBase.GetBudget(budget.ID()).History[0].FactAmount, 1e-9);
        menu(screen, R.id.action_date);
        // The date order lists the new transaction by its name.
        assertTrue(shows(screen, "Cheese"));
    }
}
