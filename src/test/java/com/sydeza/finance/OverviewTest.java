/*
 * Tests the main overview. It covers the interval's opening and ending amounts and chart; stepping
 * and picking the interval; search; what the second line of each row shows; hidden accounts;
 * clearing a transaction; applying a scheduled occurrence; and deleting with undo. Each test
 * starts with a fresh database and a visible Cash account holding 100, adds expenses dated
 * relative to today, and builds the overview as the launcher does. The interval lives in the
 * database, so the checks read its begin and end from there and compare them with the button
 * label.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.DAY;
import static com.sydeza.finance.Screens.category;
import static com.sydeza.finance.Screens.idle;
import static com.sydeza.finance.Screens.menu;
import static com.sydeza.finance.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * The visible account every test spends from. It holds 100 at the start.
     */
    private long mCash;

    @Before
    public void open() throws Exception {
        TestApp.openNewDataBase("Overview");
        // The lists load in AsyncTasks: run them at once, their results come with the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mCash = AccountsTest.account("Cash", 0, 100, true);
    }

    /**
     * An unsaved expense from account, dated day days from today. Callers store it, or pass it on
     * as a schedule template.
     */
    private static Transaction expense(long account, String name, double amount, int day, int cleared) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = name;
        transaction.WithdrawAccountID = account;
        transaction.WithdrawAmount = amount;
        transaction.Date = new Date(DataBase.CurrentDate().getTime() + day * DAY);
        transaction.Cleared = cleared;
        return transaction;
    }

    private long add(String name, double amount, int day, int cleared) {
        return DataBase.AddTransaction(expense(mCash, name, amount, day, cleared));
    }

    /** The overview as the launcher opens it, its lists loaded. */
    private static ActivityMain overview() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        idle();
        return main;
    }

    private static View row(ActivityMain main, String text) {
        return Screens.row(main.findViewById(R.id.recycler_view), text);
    }

    @Test
    public void showsChartAmountsAndTransactionsOfTheInterval() {
        add("Lunch", 30, 0, 1);
        ActivityMain main = overview();

        // 100 minus a cleared 30 gives 70 at the end and a difference of -30. The chart line runs
        // from 100 down to 70.
        assertEquals("$100.00", text(main, R.id.starting_amount));
        assertEquals("$70.00", text(main, R.id.ending_amount));
        assertEquals("$-30.00", text(main, R.id.difference_amount));
        List<Entry> line = ((LineChart) main.findViewById(R.id.chart)).getData().getDataSets().get(0).getEntries();
        assertEquals(100, line.get(0).getY(), 1e-6);
        assertEquals(70, line.get(line.size() - 1).getY(), 1e-6);
        View lunch = row(main, "Lunch");
        assertEquals("-30.00", text(lunch, R.id.amount));
        // The row's details show the balance after it: 70.
        assertEquals("70.00", text(lunch, R.id.details));
    }

    private static String interval(ActivityMain main) {
        return text(main, R.id.button_interval);
    }

    private static String shownInterval(ActivityMain main) {
        // The label the interval button should show: the interval as the database formats it,
        // followed by a small down triangle.
        return DataBase.FormatInterval(main, DataBase.IntervalBegin(), DataBase.IntervalEnd()) + " \u25be";
    }

    private static long days() {
        // Days in the interval, both ends included. Begin and end on the same day give 0 / DAY + 1
        // = 1.
        return (DataBase.IntervalEnd().getTime() - DataBase.IntervalBegin().getTime()) / DAY + 1;
    }

    @Test
    public void stepsAndPicksTheInterval() {
        add("Lunch", 30, 0, 1);
        add("Old", 40, -400, 1);
        ActivityMain main = overview();
        // Allowed day counts for popup items 0 to 4, in order: a day; a week; a month of 28 to 31
        // days; a quarter of 90 to 92; and a year of 365 or 366. Each interval must also contain
        // today.
        long[][] spans = {{1, 1}, {7, 7}, {28, 31}, {90, 92}, {365, 366}};
        for (int item = 0; item < spans.length; item++) {
            main.findViewById(R.id.button_interval).performClick();
            // The popup's item IDs are their positions, so item picks the item-th entry.
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
            idle();
            assertEquals(shownInterval(main), interval(main));
            assertTrue(days() >= spans[item][0] && days() <= spans[item][1]);
            assertTrue(DataBase.IntervalBegin().compareTo(DataBase.CurrentDate()) <= 0 && DataBase.IntervalEnd().compareTo(DataBase.CurrentDate()) >= 0);
        }
        assertNotNull(row(main, "Lunch"));

        // Back steps to the previous year, which ends before today. Lunch drops out of the list.
        // The ending balance counts Old's 40 but not Lunch's 30, giving 60.
        main.findViewById(R.id.button_back).performClick();
        idle();
        assertEquals(shownInterval(main), interval(main));
        assertTrue(DataBase.IntervalEnd().before(DataBase.CurrentDate()));
        assertNull(row(main, "Lunch"));
        assertEquals("$60.00", text(main, R.id.ending_amount));
        // Forward returns to the interval that holds today.
        main.findViewById(R.id.button_forward).performClick();
        idle();
        assertNotNull(row(main, "Lunch"));

        main.findViewById(R.id.button_interval).performClick();
        // Item 6 opens the custom interval dialog. Dates 500 and 300 days back bracket Old, dated
        // 400 days back, but not Lunch, dated today. The chosen begin and end must come back
        // exactly.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(6, 0);
        idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Date begin = new Date(DataBase.CurrentDate().getTime() - 500 * DAY);
        Date end = new Date(DataBase.CurrentDate().getTime() - 300 * DAY);
        pick(dialog.findViewById(R.id.date_begin), begin);
        pick(dialog.findViewById(R.id.date_end), end);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(begin, DataBase.IntervalBegin());
        assertEquals(end, DataBase.IntervalEnd());
        assertEquals(shownInterval(main), interval(main));
        assertNotNull(row(main, "Old"));
        assertNull(row(main, "Lunch"));
    }

    private static void pick(DatePicker picker, Date date) {
        // Splits the date in GMT before filling the picker. Calendar.MONTH is zero-based, as
        // updateDate expects.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    @Test
    public void searchesTheList() {
        add("Lunch", 30, 0, 1);
        add("Bus ticket", 2, 0, 1);
        ActivityMain main = overview();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bus", false);
        idle();
        assertNotNull(row(main, "Bus ticket"));
        assertNull(row(main, "Lunch"));
        ((SearchView) search.getActionView()).setQuery("", false);
        idle();
        assertNotNull(row(main, "Lunch"));
    }

    @Test
    public void switchesWhatTheSecondLineShows() {
        // One expense with a comment and a category of each kind, so each mode of the second line
        // shows something different.
        Transaction lunch = expense(mCash, "Lunch", 30, 0, 1);
        lunch.Comment = "with Bob";
        lunch.CategoryID = category("Food", DataBase.EXPENSE_ROOT);
        lunch.FamilyID = category("Me", DataBase.FAMILY_ROOT);
        lunch.PayeeID = category("Diner", DataBase.PAYEE_ROOT);
        lunch.ProjectID = category("Trip", DataBase.PROJECT_ROOT);
        DataBase.AddTransaction(lunch);
        ActivityMain main = overview();
        // By default the second line shows the expense category.
        assertEquals("Food", text(row(main, "Lunch"), R.id.comment));
        menu(main, R.id.action_comment);
        assertEquals("with Bob", text(row(main, "Lunch"), R.id.comment));
        menu(main, R.id.action_family);
        assertEquals("Me", text(row(main, "Lunch"), R.id.comment));
        menu(main, R.id.action_payee);
        assertEquals("Diner", text(row(main, "Lunch"), R.id.comment));
        // The chosen mode is saved under OverviewGroupMode, and payee mode is stored as 3.
        assertEquals(3, DataBase.Preferences.getInt("OverviewGroupMode", 1));
        // The projects mode is hidden until the full version is bought. A fresh overview then
        // offers it and keeps the saved payee mode.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_projects).isVisible());

        TestApp.purchase("full_version");
        main = overview();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_projects).isVisible());
        assertEquals("Diner", text(row(main, "Lunch"), R.id.comment));
        menu(main, R.id.action_projects);
        assertEquals("Trip", text(row(main, "Lunch"), R.id.comment));
    }

    @Test
    public void showsHiddenAccounts() {
        // Safe holds 500 and is hidden, so its fee stays out of the list until hidden accounts are
        // shown. Then the start is 100 + 500 = 600 and the end 600 − 5 − 30 = 565. The choice is
        // saved under ShowHiddenAccounts.
        long safe = AccountsTest.account("Safe", 0, 500, false);
        DataBase.AddTransaction(expense(safe, "Vault fee", 5, 0, 1));
        add("Lunch", 30, 0, 1);
        ActivityMain main = overview();
        assertNull(row(main, "Vault fee"));
        assertEquals("$100.00", text(main, R.id.starting_amount));
        menu(main, R.id.hidden_accounts);
        assertNotNull(row(main, "Vault fee"));
        assertEquals("$600.00", text(main, R.id.starting_amount));
        assertEquals("$565.00", text(main, R.id.ending_amount));
        assertTrue(DataBase.Preferences.getBoolean("ShowHiddenAccounts", false));
    }

    @Test
    public void ticksATransactionAsCleared() {
        // An uncleared expense makes the list show an extra row with the loc_32001 text. Ticking
        // Coffee clears it in the database, and that row goes away.
        long coffee = add("Coffee", 3, 0, 0);
        ActivityMain main = overview();
        assertNotNull(row(main, main.getString(R.string.loc_32001)));
        row(main, "Coffee").findViewById(R.id.checkbox).performClick();
        idle();
        assertEquals(1, DataBase.GetTransaction(coffee).Cleared);
        assertNull(row(main, main.getString(R.string.loc_32001)));
        assertTrue(((CheckBox) row(main, "Coffee").findViewById(R.id.checkbox)).isChecked());
    }

    /** Long-presses the row that shows text and picks item from its context menu. */
    private static void contextMenu(ActivityMain main, String text, String item) {
        // A long press on the row's clickable part opens its context menu.
        row(main, text).findViewById(R.id.clickable).performLongClick();
        idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The context menu is an alert dialog listing menu items. The item is found by its title,
        // not its position.
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(((MenuItem) items.getItem(i)).getTitle().toString()))
                shadowOf(menu).clickOnItem(i);
        idle();
    }

    @Test
    public void appliesAScheduledOccurrence() {
        Schedule schedule = new Schedule();
        // A daily schedule with Day 7, used as the template of a 10 expense due today. The
        // interval is narrowed to today only.
        schedule.ScheduleType = Schedule.ST_DAILY;
        schedule.Day = 7;
        long template = DataBase.AddTemplate(expense(mCash, "Rent", 10, 0, 1), schedule);
        DataBase.IntervalSetDay();
        ActivityMain main = overview();
        // A scheduled occurrence is shown without a checkbox.
        assertEquals(View.GONE, row(main, "Rent").findViewById(R.id.checkbox).getVisibility());
        contextMenu(main, "Rent", main.getString(R.string.loc_1086));
        // Applying it creates one real transaction with no ScheduleID and moves the schedule's
        // begin date 7 days ahead. The row now shown there has a checkbox.
        assertEquals(1, DataBase.transactionsCount());
        Transaction applied = DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), DataBase.CurrentDate(),
                DataBase.CurrentDate(), new long[]{mCash}, 0, 0, 0, 0, false)[0];
        assertEquals(0, applied.ScheduleID);
        assertEquals(new Date(DataBase.CurrentDate().getTime() + 7 * DAY), DataBase.GetScheduleTransaction(template).mSchedule.BeginDate);
        assertEquals(View.VISIBLE, row(main, "Rent").findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void deletesATransactionAndUndoesItFromTheSnackbarOrTheDrawer() {
        add("Lunch", 30, 0, 1);
        ActivityMain main = overview();
        // Deleting removes the transaction at once, and the snackbar's action brings it back.
        contextMenu(main, "Lunch", main.getString(R.string.loc_6));
        assertEquals(0, DataBase.transactionsCount());
        assertNull(row(main, "Lunch"));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(1, DataBase.transactionsCount());
        assertNotNull(row(main, "Lunch"));

        // A second delete, this time undone from the drawer entry with the loc_39 text.
        contextMenu(main, "Lunch", main.getString(R.string.loc_6));
        assertEquals(0, DataBase.transactionsCount());
        Screens.row(main.findViewById(R.id.drawer_list), main.getString(R.string.loc_39)).performClick();
        idle();
        assertEquals(1, DataBase.transactionsCount());
        assertNotNull(row(main, "Lunch"));
    }
}
