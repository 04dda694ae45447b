/*
 * Exercises the loan screens end to end. This covers the list with its grouping, show-all toggle,
 * category drill-down and search; the loan editor with its interest terms screen; a loan's
 * transactions with paid amount, remainder and progress; and picking a loan in the transaction
 * editor. The helpers write loans and repayments straight to the database. Screens are built from
 * the intents their parents started, and results are fed back with receiveResult as Android does
 * on return. AsyncTasks run inline and idle() drains the main looper, so after each action the
 * screen already shows the reloaded data.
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
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.database.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

// A tall screen, so that every row of the lists is laid out.
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class LoansTest {
    /**
     * IDs set up before every test. Cash is the account all loans and repayments use. Cars is a
     * category nested under Vehicles, which sits under the expense root.
     */
    private long cash, vehicles, cars;

    @Before
    public void setUp() throws Exception {
        TestApp.openNewDataBase("loans");
        // Runs AsyncTasks at once on the calling thread. Lists then load synchronously, and idle()
        // only has to deliver the results they post.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cash = AccountsTest.account("Cash", 0, 1000, true);
        vehicles = category("Vehicles", DataBase.EXPENSE_ROOT);
        cars = category("Cars", vehicles);
    }

    /** A loan without interest; a loan taken (credit) holds its amounts negative. */
    private long loan(String name, boolean credit, double amount, long categoryID) {
        // Asking for loan 0 gives an unsaved loan to fill in. AddLoan stores it and returns the
        // new ID.
        Loan loan = DataBase.GetLoan(0);
        loan.Name = name;
        loan.IsCredit = credit;
        loan.AccountID = cash;
        loan.CurrencyID = DataBase.GetDefaultCurrencyID();
        loan.CategoryID = categoryID;
        // All three amounts are equal, so the loan carries no interest. A credit of 1000 stores
        // -1000 in each field.
        loan.Amount = loan.InitialAmount = loan.RepayAmount = (credit ? -1 : 1) * amount;
        return DataBase.AddLoan(loan);
    }

    /** A repayment: money paid out of cash for a loan taken, paid into it for a loan given. */
    private void repay(long loanID, double amount) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = "Repayment";
        // The direction of money follows the stored loan type, so the loan must be saved before it
        // is repaid.
        if (DataBase.GetLoan(loanID).IsCredit) {
            transaction.WithdrawAccountID = cash;
            transaction.WithdrawAmount = amount;
        } else {
            transaction.TargetAccountID = cash;
            transaction.TargetAmount = amount;
        }
        transaction.LoanID = loanID;
        transaction.Date = DataBase.CurrentDate();
        // Dated today and cleared, so the repayment falls in the current interval like the test's
        // other data.
        transaction.Cleared = 1;
        DataBase.AddTransaction(transaction);
    }

    private static boolean shows(Activity screen, String text) {
        // Searches every text in the window, not just the list, so headings such as "Loans taken"
        // are found too.
        return Screens.shown(screen.getWindow().getDecorView()).contains(text);
    }

    private static View row(Activity screen, String name) {
        // The first list row showing name, or null when none is laid out. The tall-screen
        // qualifier keeps every row laid out.
        return Screens.row(screen.findViewById(R.id.recycler_view), name);
    }

    private static void pick(int item) {
        // Picks the item by its position and calls the popup's listener directly, because a
        // Robolectric popup is never really shown on screen. The looper is then drained so the
        // choice takes effect.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        idle();
    }

    /** The loan list as the drawer opens it. */
    private static ActivityLoans openLoans() {
        ActivityLoans screen = Robolectric.buildActivity(ActivityLoans.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityLoans.class)).setup().get();
        idle();
        return screen;
    }

    private static ActivityLoanTransactions openLoan(long loanID) {
        // The loan to show is passed as the loanID extra.
        ActivityLoanTransactions screen = Robolectric.buildActivity(ActivityLoanTransactions.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityLoanTransactions.class).putExtra("com.sydeza.finance.loanID", loanID)).setup().get();
        idle();
        return screen;
    }

    private static <T extends Activity> T startNext(Activity screen, Class<T> type) {
        // Consumes the next started intent and checks that it targets the expected screen, so a
        // wrong navigation fails here. Each started intent can be taken only once.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return next;
    }

    /** Answers the calculator the field starts with an amount. */
    private static void calculate(Activity screen, int field, double amount) {
        // The calculator is started with the field's own ID. That ID is echoed back with the
        // amount so the screen can match the answer to the field that asked.
        screen.findViewById(field).performClick();
        Intent calculator = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(calculator, Activity.RESULT_OK, new Intent()
                .putExtra("com.sydeza.finance.fieldID", calculator.getIntExtra("com.sydeza.finance.fieldID", 0))
                .putExtra("com.sydeza.finance.Amount", amount));
        idle();
    }

    /** Saves the interest terms screen the loan editor started, and hands its answer back. */
    private static void saveInterest(ActivityEditLoan editor, ActivityEditInterestRate rate) {
        // Saving must finish the terms screen with a result. That result is delivered to the
        // editor under the terms screen's own intent, as Android would deliver it on return.
        rate.findViewById(R.id.fab).performClick();
        assertTrue(rate.isFinishing());
        shadowOf(editor).receiveResult(rate.getIntent(), Activity.RESULT_OK, shadowOf(rate).getResultIntent());
        idle();
    }

    @Test
    public void theLoanListGroupsShowsAllSearchesAndDrillsDown() {
        // A credit filed under Cars, a loan given with no category, and a loan given that is fully
        // repaid.
        loan("Car", true, 1000, cars);
        loan("Friend", false, 200, 0);
        repay(loan("Old debt", false, 100, 0), 100);
        ActivityLoans screen = openLoans();
        // A loan taken is shown with a positive amount, although it is stored as -1000.
        assertEquals("$1,000.00", text(row(screen, "Car"), R.id.amount));
        assertTrue(row(screen, "Friend") != null && row(screen, "Old debt") != null);
        assertTrue(shows(screen, "Loans taken"));

        // The list starts out showing all loans. Toggling show-all hides the settled Old debt.
        menu(screen, R.id.action_show_all);
        assertNull(row(screen, "Old debt"));

        // Grouping by category shows category rows instead of loans. Clicking Vehicles goes one
        // level down and titles the screen with it. There Cars sums the credit without a currency
        // sign, and Friend, which has no category, is absent. Back returns to the top level.
        menu(screen, R.id.action_categories);
        assertNull(row(screen, "Car"));
        row(screen, "Vehicles").performClick();
        idle();
        assertEquals("Vehicles", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("1,000.00", text(row(screen, "Cars"), R.id.amount));
        assertNull(row(screen, "Friend"));
        screen.onBackPressed();
        idle();

        // Grouping off again. The query "fri" must find Friend by part of its name, ignoring case,
        // and drop Car.
        menu(screen, R.id.action_none);
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("fri", false);
        idle();
        assertTrue(row(screen, "Friend") != null && row(screen, "Car") == null);
    }

    @Test
    public void addALoanTakenWithSimpleInterest() {
        ActivityLoans loans = openLoans();
        loans.findViewById(R.id.fab).performClick();
        // Peeks instead of taking the request, so startNext can still consume the same intent and
        // the result can later be sent back under it.
        ShadowActivity.IntentForResult started = shadowOf(loans).peekNextStartedActivityForResult();
        ActivityEditLoan editor = startNext(loans, ActivityEditLoan.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Car");
        editor.findViewById(R.id.type).performClick();
        // Item 1 of the type menu makes the loan a loan taken, which is checked as IsCredit below.
        pick(1);
        calculate(editor, R.id.amount, 1000);
        editor.findViewById(R.id.interest).performClick();
        ActivityEditInterestRate rate = startNext(editor, ActivityEditInterestRate.class);
        calculate(rate, R.id.percent, 12);
        // Simple interest of 12 percent on 1000: 1000 + 120 = 1120 to repay.
        assertEquals("$1,120.00", text(rate.getWindow().getDecorView(), R.id.pay_amount));
        saveInterest(editor, rate);
        assertEquals("12%, $1,120.00", text(editor.getWindow().getDecorView(), R.id.interest));
        editor.findViewById(R.id.fab).performClick();
        assertTrue(editor.isFinishing());
        // The list reloads only when the editor's result reaches it, so RESULT_OK is delivered
        // under the original request.
        shadowOf(loans).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();

        // The only loan, stored negative because it is a loan taken: 1000 lent and 1120 to repay.
        Loan loan = DataBase.GetLoans(0, 0, 0, 0, true)[0];
        assertTrue(loan.IsCredit);
        assertEquals(-1000, loan.Amount, 1e-9);
        assertEquals(-1120, loan.RepayAmount, 1e-9);
        assertEquals("$1,120.00", text(row(loans, "Car"), R.id.amount));
    }

    @Test
    public void addALoanGivenWithAnAnnuity() {
        // Built without extras, the editor creates a new loan, which is a loan given by default.
        ActivityEditLoan editor = Robolectric.buildActivity(ActivityEditLoan.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEditLoan.class)).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("Friend");
        calculate(editor, R.id.amount, 1200);
        editor.findViewById(R.id.interest).performClick();
        ActivityEditInterestRate rate = startNext(editor, ActivityEditInterestRate.class);
        calculate(rate, R.id.percent, 12);
        rate.findViewById(R.id.period_type).performClick();
        // Item 1 of the period type menu, with 12 set in the number dialog, gives the twelve
        // periods checked as Period below.
        pick(1);
        rate.findViewById(R.id.period).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(12);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        rate.findViewById(R.id.annuity).performClick();
        // The annuity works at 12 percent spread over 12 periods, 1 percent each. That gives 1200
        // × 0.01 / (1 − 1.01^−12) ≈ 106.62 per period, and about 1279.42 in all.
        assertEquals("$1,279.42", text(rate.getWindow().getDecorView(), R.id.pay_amount));
        assertTrue(text(rate.getWindow().getDecorView(), R.id.monthly_payment).startsWith("106.62"));
        saveInterest(editor, rate);
        editor.findViewById(R.id.fab).performClick();

        Loan loan = DataBase.GetLoans(0, 0, 0, 0, true)[0];
        assertEquals("Friend", loan.Name);
        assertEquals(1279.42, loan.RepayAmount, 0.01);
        assertEquals(12, loan.Period);
        // An annuity, not paid in one go, and a loan given rather than taken.
        assertTrue(loan.bAnnuity && !loan.bOnce && !loan.IsCredit);
    }

    @Test
    public void annuityTermsKeepAGivenPayAmountAndShowOneSetByHandPerPeriod() {
        // Terms arrive through extras with a pay amount of 1300, not the 1279.42 the annuity would
        // give. The screen must show the given amount instead of recomputing it.
        ActivityEditInterestRate rate = Robolectric.buildActivity(ActivityEditInterestRate.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEditInterestRate.class)
                        .putExtra("com.sydeza.finance.BaseAmount", 1200.0).putExtra("com.sydeza.finance.Percent", 12.0)
                        .putExtra("com.sydeza.finance.Period", 12).putExtra("com.sydeza.finance.Once", false)
                        .putExtra("com.sydeza.finance.Annuity", true).putExtra("com.sydeza.finance.PayAmount", 1300.0)
                        .putExtra("com.sydeza.finance.currencyID", DataBase.GetDefaultCurrencyID())).setup().get();
        assertEquals("$1,300.00", text(rate.getWindow().getDecorView(), R.id.pay_amount));
        // With 1200 set by hand as the pay amount, each of the 12 periods shows 1200 / 12 =
        // 100.00, a plain split rather than the annuity formula.
        calculate(rate, R.id.pay_amount, 1200);
        assertTrue(text(rate.getWindow().getDecorView(), R.id.monthly_payment).startsWith("100.00"));
    }

    @Test
    public void editALoanFromItsTransactions() {
        long id = loan("Car", true, 1000, 0);
        ActivityLoanTransactions screen = openLoan(id);
        menu(screen, R.id.action_edit);
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        ActivityEditLoan editor = startNext(screen, ActivityEditLoan.class);
        // The editor shows the stored -1000 credit as a positive $1,000.00.
        assertEquals("$1,000.00", text(editor.getWindow().getDecorView(), R.id.amount));
        ((EditText) editor.findViewById(R.id.name)).setText("Family car");
        calculate(editor, R.id.amount, 1500);
        editor.findViewById(R.id.fab).performClick();
        // Only after the result arrives does the transactions screen reload. It then takes the new
        // name as its title and 1500 as the remainder. The stored repay amount keeps the credit's
        // negative sign.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();

        assertEquals("Family car", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("$1,500.00", text(screen.getWindow().getDecorView(), R.id.remainder));
        assertEquals(-1500, DataBase.GetLoan(id).RepayAmount, 1e-9);
    }

    @Test
    public void deleteALoanFromItsTransactions() {
        loan("Car", true, 1000, 0);
        ActivityLoans loans = openLoans();
        row(loans, "Car").performClick();
        ShadowActivity.IntentForResult started = shadowOf(loans).peekNextStartedActivityForResult();
        ActivityLoanTransactions screen = startNext(loans, ActivityLoanTransactions.class);
        // Deleting finishes the transactions screen. The list receives RESULT_CANCELED here and
        // must still drop the loan.
        menu(screen, R.id.action_delete);
        assertTrue(screen.isFinishing());
        shadowOf(loans).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(0, DataBase.GetLoans(0, 0, 0, 0, true).length);
        assertNull(row(loans, "Car"));
    }

    @Test
    public void aLoansTransactionsShowPaidRemainderAndProgressForALoanGivenAndALoanTaken() {
        long given = loan("Friend", false, 1000, 0);
        repay(given, 250);
        long taken = loan("Car", true, 1000, 0);
        repay(taken, 400);
        long[] loans = {given, taken};
        // Paid, remainder and progress percent, in that order. Repaying 250 of 1000 leaves 750, or
        // 25 percent; repaying 400 of 1000 leaves 600, or 40 percent. A loan given and a loan
        // taken must both follow this rule.
        String[] shown = {"$250.00 $750.00 25", "$400.00 $600.00 40"};
        for (int i = 0; i < loans.length; i++) {
            ActivityLoanTransactions screen = openLoan(loans[i]);
            View root = screen.getWindow().getDecorView();
            assertEquals(shown[i], text(root, R.id.paid) + " " + text(root, R.id.remainder) + " " + ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
            assertTrue(shows(screen, "Repayment"));
        }
    }

    @Test
    public void addAPaymentOnALoansTransactions() {
        long id = loan("Car", true, 1000, 0);
        ActivityLoanTransactions screen = openLoan(id);
        // The floating button opens a transaction editor tied to this loan. The 300 entered there
        // counts as a repayment, leaving 700 and 30 percent.
        screen.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        ActivityEditTransaction editor = startNext(screen, ActivityEditTransaction.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Instalment");
        calculate(editor, R.id.amount, 300);
        editor.findViewById(R.id.fab).performClick();
        // Saving may post work to the main looper, so the looper is drained before the editor is
        // checked as finished.
        idle();
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();

        View root = screen.getWindow().getDecorView();
        assertEquals("$300.00 $700.00", text(root, R.id.paid) + " " + text(root, R.id.remainder));
        assertEquals(30, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(shows(screen, "Instalment"));
    }

    @Test
    public void pickALoanInTheTransactionEditor() {
        long car = loan("Car", true, 1000, 0);
        loan("Friend", false, 200, 0);
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.name)).setText("Instalment");
        calculate(editor, R.id.amount, 100);
        editor.findViewById(R.id.loan).performClick();
        // The loan field opens the loan chooser. Clicking a row finishes it with a result, which
        // is delivered under the chooser's own intent.
        ActivityChooseLoan chooser = startNext(editor, ActivityChooseLoan.class);
        row(chooser, "Car").performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(chooser.getIntent(), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        assertEquals("Car", text(editor.getWindow().getDecorView(), R.id.loan));
        editor.findViewById(R.id.fab).performClick();
        idle();

        // The new transaction is linked to Car. Paid comes back as -100, negative like the stored
        // amounts of a loan taken.
        Loan loan = DataBase.GetLoanTransactions(car);
        assertEquals(1, loan.Transactions.length);
        assertEquals("Instalment", loan.Transactions[0].Name);
        assertEquals(-100, loan.Paid, 1e-9);
    }
}
