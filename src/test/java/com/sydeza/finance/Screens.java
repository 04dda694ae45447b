/*
 * Collects the steps the UI tests take through the app under Robolectric, acting as the user and
 * the system would. Navigation follows startActivityForResult. open builds the activity a host
 * started from the recorded intent, the test acts on it, and answer feeds the child's result back
 * to the host; calls must come in that order, and the child must have finished. Lists are read as
 * text: shown flattens visible TextViews into a '|'-separated string, and row, tap and contextMenu
 * find a row by one whole text in it, scrolling a RecyclerView as needed. The remaining helpers
 * add records straight through DataBase and drive menus, saves and date pickers, idling the main
 * looper after each action.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** A user's steps through the screens: open what a screen started, answer it, read what a view shows. */
final class Screens {

    private Screens() {
    }

    /**
     * AsyncTasks run their background part at once, what they post runs when the main looper
     * idles; spinners tell their listener of a new selection only, as on a device.
     */
    static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Runs every task queued on the main looper; the helpers call it after each action because its
     * effects may be posted there rather than done at once.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that host has just started for a result, with the intent host sent. */
    static <T extends Activity> T open(Activity host, Class<T> type) {
        // Idling first lets a start that the host posted be recorded before it is looked for.
        idle();
        // Robolectric hands out started activities in order and removes the one it returns, so two
        // opens in a row see two different starts.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with the very intent the
        // host sent, so its extras are present.
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the result child has set back to host, as the system does when child finishes. */
    static void answer(Activity host, Activity child) {
        idle();
        // The result is only handed back once the child has finished, as on a device.
        assertEquals(true, child.isFinishing());
        // receiveResult finds the request code by matching the child's starting intent, then calls
        // the host's onActivityResult with the child's result code and data.
        shadowOf(host).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Types keys (digits, . + - * / =) into the calculator host started, presses = to return, and answers host. */
    static void calculate(Activity host, String keys) {
        ActivityCalculator calculator = open(host, ActivityCalculator.class);
        // Two presses of = are appended, and the finishing check below drops any press after the
        // calculator closes, so the second counts only if the first did not close it. For keys
        // "12+3" the presses are 1, 2, +, 3, =, =.
        for (char key : (keys + "==").toCharArray()) {
            int id;
            // Digit buttons are found by resource name, so '7' resolves to the id named button7;
            // any key not listed, '=' included, maps to buttonResult.
            if (Character.isDigit(key))
                id = calculator.getResources().getIdentifier("button" + key, "id", calculator.getPackageName());
            else
                id = key == '.' ? R.id.buttonDot : key == '+' ? R.id.buttonAdd : key == '-' ? R.id.buttonSubstract
                        : key == '*' ? R.id.buttonMult : key == '/' ? R.id.buttonDiv : R.id.buttonResult;
            if (!calculator.isFinishing())
                calculator.findViewById(id).performClick();
        }
        answer(host, calculator);
    }

    /** Taps the row that shows name in the category picker host started, and answers host. */
    static void pick(Activity host, String name) {
        choose(host, ActivityCategoryPicker.class, name);
    }

    /** Taps the row that shows name in the list screen host started, and answers host. */
    static void choose(Activity host, Class<? extends Activity> type, String name) {
        Activity list = open(host, type);
        tap(list.findViewById(R.id.recycler_view), name);
        answer(host, list);
    }

    /** Taps the row of a list that shows text. */
    static void tap(View list, String text) {
        clickable(list, text).performClick();
        idle();
    }

    /** Long-presses the row of a list that shows text and picks itemID from its context menu. */
    static void contextMenu(View list, String text, int itemID) {
        // Builds an empty context menu and lets the row's clickable view fill it, as a long press
        // would, so the enabled state checked is the one the screen set.
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        clickable(list, text).createContextMenu(menu);
        assertTrue("disabled", menu.findItem(itemID).isEnabled());
        menu.performIdentifierAction(itemID, 0);
        idle();
    }

    private static View clickable(View list, String text) {
        View row = row((ViewGroup) list, text);
        if (row == null)
            throw new AssertionError("no row shows " + text + " in " + listed(list));
        // The row must hold a view with id clickable; that view, not the row, receives clicks and
        // builds the context menu.
        return row.findViewById(R.id.clickable);
    }

    /** The first row of a list one of whose texts is text, a RecyclerView scrolled to it; null if none. */
    static View row(ViewGroup list, String text) {
        // shown gives "a|b|" for a row, and the leading '|' added here bounds every text on both
        // sides, so only a whole text matches. For a row showing "Example Bank|900|", "900"
        // matches but "Bank" does not.
        for (int i = 0; i < count(list); i++)
            if (("|" + shown(row(list, i))).contains("|" + text + "|"))
                return row(list, i);
        return null;
    }

    /** The texts of every row of a list, scrolled through, each row ending with '/'. */
    static String listed(View list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < count((ViewGroup) list); i++)
            texts.append(shown(row((ViewGroup) list, i))).append('/');
        return texts.toString();
    }

    private static int count(ViewGroup list) {
        // A RecyclerView has children only for the rows it has laid out, so the adapter's count is
        // used to reach every row; other groups count their children.
        return list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount() : list.getChildCount();
    }

    private static View row(ViewGroup list, int position) {
        if (!(list instanceof RecyclerView))
            return list.getChildAt(position);
        RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        // A row off the screen has no holder yet. Scrolling to it and forcing a measure and layout
        // at the list's current size binds it at once instead of on the next frame, and then the
        // holder is looked up again.
        if (holder == null) {
            ((RecyclerView) list).scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    /** The texts of the visible text views under view, separated by '|'. */
    static String shown(View view) {
        // Hidden or gone views contribute nothing, together with everything under them.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // A TextView adds its text and a '|' even when empty; buttons, checkboxes and fields count
        // as TextViews too. A row of "Bank", "900" and an empty text gives "Bank|900||".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static String text(View parent, int id) {
        // id must name a TextView under parent; its text comes back as a plain String.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    static long account(String name, long currencyID) {
        // Starts from what GetAccount(0) returns, sets only the name and currency, and returns the
        // id AddAccount gives the new account.
        Account account = DataBase.GetAccount(0);
        account.Name = name;
        account.CurrencyID = currencyID;
        return DataBase.AddAccount(account);
    }

    static long category(String name, long root) {
        Category category = DataBase.GetCategory(0);
        category.Name = name;
        category.RootID = root;
        return DataBase.AddCategory(category);
    }

    static Transaction expense(String name, long accountID, double amount, Date date) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = name;
        transaction.WithdrawAccountID = accountID;
        transaction.WithdrawAmount = amount;
        transaction.Date = date;
        // The id AddTransaction returns is set on the object, so callers can compare it with what
        // is read back.
        transaction.setID(DataBase.AddTransaction(transaction));
        return transaction;
    }

    /** Every transaction, newest first. */
    static Transaction[] all() {
        // The range runs from the epoch to 400 days past DataBase.CurrentDate(), so transactions
        // dated up to 400 days ahead are included; the other arguments are zeros, an empty id
        // array and false.
        return DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), new Date(0), new Date(DataBase.CurrentDate().getTime() + 400 * DAY),
                new long[0], 0, 0, 0, 0, false);
    }

    /** The overview, as the launcher shows it with a database open. */
    static ActivityMain overview() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    /** Taps an editor's save button. */
    static void save(Activity editor) {
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    /** Picks itemID from the menu of the activity's toolbar. */
    static void menu(Activity activity, int itemID) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemID, 0);
        idle();
    }

    /** Sets the day of the date picker just shown (in GMT, as the app keeps dates) and taps OK. */
    static void pickDate(Date date) {
        idle();
        // Reading the date in GMT keeps the day the app stores; in a local zone a time near
        // midnight could move to the neighbouring day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        calendar.setTime(date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months run from 0, as updateDate expects, so the month passes over unchanged.
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
