/*
 * Exercises the transaction editor end to end under Robolectric. The editor is opened from the
 * overview's button and list, from an account's context menu, from the templates manager, or
 * directly with a built intent, then filled through the calculator, pickers and sub-screens and
 * saved. Each test starts from a fresh database that holds one account in the default currency,
 * one category and one payee. After saving, a test checks the stored records and, where a list
 * started the editor, what that list shows. Where rates matter, a euro currency worth 1.1 of the
 * default currency is added.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Loan;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Date;

/** The transaction editor, as the overview, the accounts list and the templates manager start it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * IDs of the account, the expense category and the payee that setUp creates; shop is a payee
     * because it sits under PAYEE_ROOT, not CATEGORY_ROOT.
     */
    long cash, food, shop;

    @Before
    public void setUp() throws Exception {
        // Shared screen setup runs before the database is opened for each test.
        Screens.setUp();
        TestApp.openNewDataBase("editor");
        cash = account("Cash", DataBase.GetDefaultCurrencyID());
        food = category("Food", DataBase.CATEGORY_ROOT);
        shop = category("Shop", DataBase.PAYEE_ROOT);
    }

    /** The intent the overview's FragmentTransactions.addTransaction sends with no filters set. */
    Intent newTransaction() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class);
        // Every filter extra is present and set to 0, as on an overview with no filter, so the
        // editor starts with no preset category, family, payee, project or loan.
        for (String key : new String[]{"categoryID", "familyID", "payeeID", "projectID", "loanID"})
            intent.putExtra("com.sydeza.finance." + key, 0L);
        // The account extra makes Cash the preset account of the new transaction.
        intent.putExtra("com.sydeza.finance.accountID", cash);
        return intent;
    }

    static ActivityEditTransaction editor(Intent intent) {
        // Built straight from an intent, the editor has no calling screen, so tests that use it
        // check the database rather than a list.
        ActivityEditTransaction editor = Robolectric.buildActivity(ActivityEditTransaction.class, intent).setup().get();
        idle();
        return editor;
    }

    @Test
    public void addAnExpenseWithTheCalculatorACategoryAPayeeAndADate() {
        ActivityMain main = overview();
        main.findViewById(R.id.fab).performClick();
        ActivityEditTransaction editor = open(main, ActivityEditTransaction.class);
        editor.findViewById(R.id.amount).performClick();
        // 12 + 3.5 gives 15.5, which the editor shows as $15.50.
        calculate(editor, "12+3.5");
        editor.findViewById(R.id.category).performClick();
        pick(editor, "Food");
        editor.findViewById(R.id.payee).performClick();
        pick(editor, "Shop");
        editor.findViewById(R.id.date).performClick();
        // The interval's first day is picked and later used as both ends of the query, so the
        // saved expense must fall on that one day.
        Date day = DataBase.IntervalBegin();
        pickDate(day);
        // The texts under the root view must show the amount, the Food category and the Shop payee
        // in this order.
        assertTrue(shown(editor.findViewById(R.id.toolbar).getRootView()).contains("$15.50||Food|Shop|"));
        save(editor);
        answer(main, editor);

        // The query takes the default currency, the one-day range and only the Cash account, with
        // the other filters left at 0.
        Transaction saved = DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), day, day, new long[]{cash}, 0, 0, 0, 0, false)[0];
        assertEquals(15.5, saved.WithdrawAmount, 1e-9);
        assertEquals(food, saved.CategoryID);
        assertEquals(shop, saved.PayeeID);
        // A new expense is saved as cleared even though the test never sets its status.
        assertEquals(Transaction.CS_CLEARED, saved.Cleared);
        // Once the result reaches the overview, its list shows the expense as negative, with no
        // currency sign.
        assertTrue(listed(main.findViewById(R.id.recycler_view)).contains("|-15.50|Food|"));
    }

    @Test
    public void theCalculatorKeepsASumInProgressWhenItsScreenIsRecreated() {
        ActivityEditTransaction editor = editor(newTransaction());
        editor.findViewById(R.id.amount).performClick();
        // The calculator is built by hand from the intent the editor started, so that its
        // controller can recreate it in the middle of a sum.
        ActivityController<ActivityCalculator> calculator = Robolectric.buildActivity(ActivityCalculator.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup();
        // Keys 5, +, 3 leave the unfinished sum 5 + 3 in place when the screen is recreated.
        for (int button : new int[]{R.id.button5, R.id.buttonAdd, R.id.button3})
            calculator.get().findViewById(button).performClick();
        calculator.recreate();
        // The sum must survive recreation: pressing result twice still ends at 8, shown as $8.00.
        calculator.get().findViewById(R.id.buttonResult).performClick();
        calculator.get().findViewById(R.id.buttonResult).performClick();
        answer(editor, calculator.get());

        assertEquals("$8.00", ((EditText) editor.findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void theCalculatorReturnsTheSquareItShows() {
        ActivityEditTransaction editor = editor(newTransaction());
        editor.findViewById(R.id.amount).performClick();
        ActivityCalculator calculator = open(editor, ActivityCalculator.class);
        // buttonSuper squares the last operand, so 2 + 4² = 2 + 16 = 18, which returns to the
        // editor as $18.00.
        for (int button : new int[]{R.id.button2, R.id.buttonAdd, R.id.button4, R.id.buttonSuper, R.id.buttonResult})
            calculator.findViewById(button).performClick();
        answer(editor, calculator);

        assertEquals("$18.00", ((EditText) editor.findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void addAnIncome() {
        ActivityEditTransaction editor = editor(newTransaction());
        ((Spinner) editor.findViewById(R.id.type)).setSelection(FragmentAmount.TT_INCOME);
        idle();
        // In an income the amount goes to the target side, so the target amount field is filled
        // rather than the withdraw one.
        editor.findViewById(R.id.target_amount).performClick();
        calculate(editor, "250");
        ((EditText) editor.findViewById(R.id.name)).setText("Salary");
        save(editor);

        Transaction saved = all()[0];
        assertEquals("Salary", DataBase.GetString(saved.NameID));
        // An income has no withdraw account, and Cash becomes its target.
        assertEquals(0, saved.WithdrawAccountID);
        assertEquals(cash, saved.TargetAccountID);
        assertEquals(250, saved.TargetAmount, 1e-9);
    }

    @Test
    public void addATransferBetweenTwoCurrenciesWithTheRate() {
        long euros = euroAccount();
        ActivityEditTransaction editor = editor(newTransaction());
        ((Spinner) editor.findViewById(R.id.type)).setSelection(FragmentAmount.TT_TRANSFER);
        idle();
        // A transfer withdraws from Cash, and its target account is chosen in a sub-screen.
        editor.findViewById(R.id.target_account).performClick();
        choose(editor, ActivityChooseAccount.class, "Euros");
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "110");
        // With 1 EUR worth 1.1 dollars, 110 dollars converts to 110 / 1.1 = €100.00.
        assertEquals("€100.00", ((EditText) editor.findViewById(R.id.target_amount)).getText().toString());
        editor.findViewById(R.id.ex_rate).performClick();
        // A rate typed by hand replaces the stored one: 110 × 0.8 = 88 euros are saved as the
        // target amount.
        calculate(editor, "0.8");
        save(editor);

        Transaction saved = all()[0];
        assertEquals(cash, saved.WithdrawAccountID);
        assertEquals(euros, saved.TargetAccountID);
        assertEquals(110, saved.WithdrawAmount, 1e-9);
        assertEquals(88, saved.TargetAmount, 1e-9);
    }

    long euroAccount() {
        // GetCurrency(0) is used as a blank currency to fill in and add.
        Currency currency = DataBase.GetCurrency(0);
        currency.Name = "Euro";
        currency.Code = "EUR";
        currency.Symbol = "€";
        currency.Decimals = 2;
        long eur = DataBase.AddCurrency(currency);
        // One EUR is set to 1.1 of the default currency, the rate that the conversions in these
        // tests rely on.
        DataBase.SetExRate(eur, DataBase.GetDefaultCurrencyID(), 1.1, false);
        return account("Euros", eur);
    }

    @Test
    public void editATransactionAndSeeTheListChange() {
        // Adding the current time to the current date puts the expense on today at the present
        // time of day.
        expense("Lunch", cash, 20, new Date(DataBase.CurrentDate().getTime() + DataBase.CurrentTime().getTime()));
        ActivityMain main = overview();
        // Tapping the row starts the editor for that transaction.
        tap(main.findViewById(R.id.recycler_view), "Lunch");
        ActivityEditTransaction editor = open(main, ActivityEditTransaction.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Dinner");
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "35");
        save(editor);
        answer(main, editor);

        String list = listed(main.findViewById(R.id.recycler_view));
        // The list is passed as the message so a failure shows what it held; the renamed row must
        // replace the old one rather than sit beside it.
        assertTrue(list, list.contains("Dinner|-35.00|") && !list.contains("Lunch"));
        assertEquals(1, all().length);
    }

    @Test
    public void copyATransaction() {
        // The original is dated two days back, so its date differs from the copy's.
        Transaction original = expense("Lunch", cash, 20, new Date(DataBase.CurrentDate().getTime() - 2 * DAY));
        ActivityMain main = overview();
        contextMenu(main.findViewById(R.id.recycler_view), "Lunch", R.id.button_copy);
        // The copy is saved without changes.
        save(open(main, ActivityEditTransaction.class));

        Transaction[] transactions = all();
        assertEquals(2, transactions.length);
        // Index 0 must be the new record, not the original.
        assertTrue(transactions[0].ID() != original.ID());
        assertEquals("Lunch", DataBase.GetString(transactions[0].NameID));
        assertEquals(20, transactions[0].WithdrawAmount, 1e-9);
    }

    @Test
    public void aCopyKeepsAllButTheIDTheDateAndAReconciledStatus() {
        // GetTransaction(0) serves as a blank record for the original.
        Transaction original = DataBase.GetTransaction(0);
        original.Name = "Rent";
        original.Comment = "May";
        original.WithdrawAccountID = cash;
        original.WithdrawAmount = 500;
        original.CategoryID = food;
        original.PayeeID = shop;
        // The tag is created under TAG_ROOT and kept, so the copy's tag can be compared with it.
        original.Tags = new long[]{category("Home", DataBase.TAG_ROOT)};
        original.Quantity = 2;
        // The reconciled status and a date 40 days back are the fields the copy must not keep.
        original.Cleared = Transaction.CS_RECONCILED;
        original.Date = new Date(DataBase.CurrentDate().getTime() - 40 * DAY);
        original.setID(DataBase.AddTransaction(original));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class);
        // These extras open the stored transaction for copying rather than editing, with no
        // schedule entry.
        intent.putExtra("com.sydeza.finance.transactionID", original.ID());
        intent.putExtra("com.sydeza.finance.scheduleTransactionID", 0L);
        intent.putExtra("com.sydeza.finance.copyEntry", true);
        save(editor(intent));

        Transaction copy = all()[0];
        assertTrue(copy.ID() != original.ID());
        // Dividing by DAY compares day numbers, so the copy must be dated today whatever its time
        // of day.
        assertEquals(DataBase.CurrentDate().getTime() / DAY, copy.Date.getTime() / DAY);
        // A reconciled original yields a cleared copy.
        assertEquals(Transaction.CS_CLEARED, copy.Cleared);
        assertEquals("Rent|May", DataBase.GetString(copy.NameID) + "|" + DataBase.GetString(copy.CommentID));
        assertEquals(500, copy.WithdrawAmount, 1e-9);
        assertEquals(2, copy.Quantity, 1e-9);
        assertEquals(food + "," + shop + "," + original.Tags[0], copy.CategoryID + "," + copy.PayeeID + "," + copy.Tags[0]);
    }

    @Test
    public void transferAmountsFollowTheRateAcrossCurrenciesAndStayEqualInOne() {
        euroAccount();
        long card = account("Card", DataBase.GetDefaultCurrencyID());
        ActivityEditTransaction editor = editor(newTransaction());
        ((Spinner) editor.findViewById(R.id.type)).setSelection(FragmentAmount.TT_TRANSFER);
        idle();
        editor.findViewById(R.id.target_account).performClick();
        choose(editor, ActivityChooseAccount.class, "Euros");
        editor.findViewById(R.id.target_amount).performClick();
        calculate(editor, "100");
        // Entering the target first works backward: €100 × 1.1 = $110.00 in the withdraw field.
        assertEquals("$110.00", ((EditText) editor.findViewById(R.id.amount)).getText().toString());
        editor.findViewById(R.id.target_account).performClick();
        choose(editor, ActivityChooseAccount.class, "Card");
        // Card shares the default currency, so the rate row is hidden once Card becomes the
        // target.
        assertEquals(View.GONE, editor.findViewById(R.id.ex_rate_group).getVisibility());
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "50");
        save(editor);

        Transaction saved = all()[0];
        assertEquals(card, saved.TargetAccountID);
        assertEquals(50, saved.WithdrawAmount, 1e-9);
        // With a single currency the target amount follows the withdraw amount, so both are 50.
        assertEquals(50, saved.TargetAmount, 1e-9);
    }

    @Test
    public void aTransferWithNoWithdrawAmountTakesItFromTheRateWhenItsTargetIsEdited() {
        Transaction transfer = DataBase.GetTransaction(0);
        transfer.WithdrawAccountID = cash;
        transfer.TargetAccountID = euroAccount();
        // Only the target amount is stored, so the record holds no withdraw amount to derive a
        // rate from.
        transfer.TargetAmount = 100;
        transfer.setID(DataBase.AddTransaction(transfer));
        ActivityEditTransaction editor = editor(new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class)
                .putExtra("com.sydeza.finance.transactionID", transfer.ID()));
        editor.findViewById(R.id.target_amount).performClick();
        calculate(editor, "110");
        // The editor falls back on the stored rate: €110 × 1.1 = $121.00.
        assertEquals("$121.00", ((EditText) editor.findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void addATransactionPrefilledWithTheOverviewsDayAndAccount() {
        ActivityMain main = overview();
        main.findViewById(R.id.button_interval).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is fired through the listener Robolectric recorded for the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        // The back button moves the overview one interval earlier; because the expected date below
        // is yesterday, item 0 must set a one-day interval.
        main.findViewById(R.id.button_back).performClick();
        idle();
        main.findViewById(R.id.fab).performClick();
        ActivityEditTransaction editor = open(main, ActivityEditTransaction.class);
        assertEquals("Cash", ((EditText) editor.findViewById(R.id.account)).getText().toString());
        save(editor);

        Date yesterday = new Date(DataBase.CurrentDate().getTime() - DAY);
        // Both dates are compared as day numbers.
        assertEquals(yesterday.getTime() / DAY, all()[0].Date.getTime() / DAY);
        assertEquals(cash, all()[0].WithdrawAccountID);
    }

    @Test
    public void addATransactionFromAnAccountsContextMenu() {
        long card = account("Card", DataBase.GetDefaultCurrencyID());
        ActivityAccounts accounts = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        idle();
        // The add action in the Card row's context menu starts the editor with Card preset.
        contextMenu(accounts.findViewById(R.id.recycler_view), "Card", R.id.add_button);
        ActivityEditTransaction editor = open(accounts, ActivityEditTransaction.class);
        assertEquals("Card", ((EditText) editor.findViewById(R.id.account)).getText().toString());
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "7");
        save(editor);
        answer(accounts, editor);

        assertEquals(card, all()[0].WithdrawAccountID);
        // The accounts list shows the account together with its signed balance.
        assertTrue(listed(accounts.findViewById(R.id.recycler_view)).contains("Card|$-7.00|"));
    }

    @Test
    public void enterAQuantityAndAPrice() {
        ActivityEditTransaction editor = editor(newTransaction());
        // This button opens the amount details screen rather than the calculator.
        editor.findViewById(R.id.button_withdraw_amount).performClick();
        ActivityEditAmount details = open(editor, ActivityEditAmount.class);
        details.findViewById(R.id.quantity).performClick();
        calculate(details, "3");
        details.findViewById(R.id.price).performClick();
        calculate(details, "4");
        // Quantity 3 at a price of 4 gives 3 × 4 = 12, shown as $12.00.
        assertEquals("$12.00", ((EditText) details.findViewById(R.id.amount)).getText().toString());
        save(details);
        // The details result must reach the editor before the editor itself is saved.
        answer(editor, details);
        save(editor);

        assertEquals(3, all()[0].Quantity, 1e-9);
        assertEquals(12, all()[0].WithdrawAmount, 1e-9);
    }

    @Test
    public void taxAndASecondCurrencyAreOfferedWithAPurchase() {
        euroAccount();
        ActivityEditTransaction editor = editor(newTransaction());
        editor.findViewById(R.id.button_withdraw_amount).performClick();
        // Without the full version, the details screen is built by hand and recreated, to check
        // that tax and a second currency stay hidden after recreation too.
        ActivityController<ActivityEditAmount> closed = Robolectric.buildActivity(ActivityEditAmount.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup();
        closed.recreate();
        assertEquals(View.GONE, closed.get().findViewById(R.id.tax_wrapper).getVisibility());
        assertEquals(View.GONE, closed.get().findViewById(R.id.currency_wrapper).getVisibility());

        editor = editor(newTransaction());
        // withTax buys the full version, so both rows are offered this time.
        ActivityEditAmount details = inEuros(withTax(editor, "100"));
        save(details);
        answer(editor, details);
        // The tax is added on top: 100 + 10 = $110.00.
        assertEquals("$110.00", ((EditText) editor.findViewById(R.id.amount)).getText().toString());
        save(editor);

        Transaction saved = all()[0];
        assertEquals(110, saved.WithdrawAmount, 1e-9);
        assertEquals(10, saved.Tax, 1e-9);
        assertEquals("EUR", DataBase.GetCurrency(saved.CurrencyID).Code);
        // The euro amount is the total at the stored rate: 110 / 1.1 = 100.
        assertEquals(100, saved.CurrencyAmount, 1e-9);
    }

    @Test
    public void anExpenseWithATaxSwitchedToAnIncomeKeepsTheTax() {
        ActivityEditTransaction editor = editor(newTransaction());
        ActivityEditAmount details = withTax(editor, "100");
        save(details);
        answer(editor, details);
        ((Spinner) editor.findViewById(R.id.type)).setSelection(FragmentAmount.TT_INCOME);
        idle();
        // Switching to income after the details are set moves the amount to the target side.
        save(editor);

        // The total of 110 becomes the target amount, and the tax of 10 stays.
        assertEquals(110, all()[0].TargetAmount, 1e-9);
        assertEquals(10, all()[0].Tax, 1e-9);
    }

    /** Opens the amount details of the editor's expense of amount (calculator keys) and sets a tax of 10. */
    static ActivityEditAmount withTax(ActivityEditTransaction editor, String amount) {
        // The purchase comes first, because without it the tax row is hidden.
        TestApp.purchase("full_version");
        editor.findViewById(R.id.amount).performClick();
        // The amount is typed as calculator keys, so an expression such as "0-100" is allowed.
        calculate(editor, amount);
        editor.findViewById(R.id.button_withdraw_amount).performClick();
        ActivityEditAmount details = open(editor, ActivityEditAmount.class);
        details.findViewById(R.id.tax).performClick();
        calculate(details, "10");
        return details;
    }

    /** Picks Euro as the second currency of the amount details. */
    static ActivityEditAmount inEuros(ActivityEditAmount details) {
        details.findViewById(R.id.currency).performClick();
        // The currency is chosen by its name on the currencies screen.
        choose(details, ActivityCurrencies.class, "Euro");
        return details;
    }

    @Test
    public void theRateFieldOpensTheCalculatorWithTheRateItShows() {
        euroAccount();
        ActivityEditAmount details = inEuros(withTax(editor(newTransaction()), "100"));
        String shown = ((EditText) details.findViewById(R.id.ex_rate)).getText().toString();
        details.findViewById(R.id.ex_rate).performClick();
        // The value sent to the calculator, read with a default of 0, must format to the same text
        // the rate field shows.
        double rate = shadowOf(details).getNextStartedActivityForResult().intent.getDoubleExtra("com.sydeza.finance.Amount", 0);
        assertEquals(shown, DataBase.FormatDouble(rate));
    }

    @Test
    public void aNegativeAmountKeepsItsOwnRateWhenTheTaxChanges() {
        euroAccount();
        // "0-100" enters an amount of minus 100.
        ActivityEditAmount details = inEuros(withTax(editor(newTransaction()), "0-100"));
        details.findViewById(R.id.ex_rate).performClick();
        // A rate of 0.5 is set by hand.
        calculate(details, "0.5");
        details.findViewById(R.id.tax).performClick();
        calculate(details, "20");
        // After the tax changes to 20, the hand-set rate of 0.5 must stay.
        assertEquals("0.5", ((EditText) details.findViewById(R.id.ex_rate)).getText().toString());
    }

    @Test
    public void linkALoan() {
        Loan loan = DataBase.GetLoan(0);
        loan.Name = "Car loan";
        loan.AccountID = cash;
        loan.CurrencyID = DataBase.GetDefaultCurrencyID();
        loan.Amount = 1000;
        // AddLoan returns the loan's ID, which the saved transaction must carry.
        long loanID = DataBase.AddLoan(loan);
        ActivityEditTransaction editor = editor(newTransaction());
        editor.findViewById(R.id.loan).performClick();
        choose(editor, ActivityChooseLoan.class, "Car loan");
        assertEquals("Car loan", ((EditText) editor.findViewById(R.id.loan)).getText().toString());
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "200");
        save(editor);

        assertEquals(loanID, all()[0].LoanID);
        // For a transaction linked to a loan, the amount of 200 is also stored as its currency
        // amount.
        assertEquals(200, all()[0].CurrencyAmount, 1e-9);
    }

    static Intent templates() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChooseTemplate.class);
        // CHOOSING_MODE_MESSAGE set to false opens the templates screen for managing rather than
        // picking.
        intent.putExtra(Utils.CHOOSING_MODE_MESSAGE, false);
        return intent;
    }

    @Test
    public void addATemplateWithAWeeklyScheduleAndAnEndDate() {
        ActivityChooseTemplate templates = Robolectric.buildActivity(ActivityChooseTemplate.class, templates()).setup().get();
        idle();
        // The new action in the screen's menu starts the editor for a template.
        menu(templates, R.id.action_new);
        ActivityEditTransaction editor = open(templates, ActivityEditTransaction.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Rent");
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "500");
        editor.findViewById(R.id.schedule).performClick();
        // Spinner position 2, chosen next, is the weekly schedule, as the stored ScheduleType
        // below confirms.
        ActivityEditSchedule schedule = open(editor, ActivityEditSchedule.class);
        ((Spinner) schedule.findViewById(R.id.spinner)).setSelection(2);
        idle();
        // Clicking Saturday and Sunday clears them; they are indices 5 and 6 in the stored
        // WeekDays, so that array begins with Monday.
        schedule.findViewById(R.id.saturday).performClick();
        schedule.findViewById(R.id.sunday).performClick();
        // The end date is switched on before it is picked, 30 days from today.
        schedule.findViewById(R.id.end_date_switch).performClick();
        schedule.findViewById(R.id.end_date).performClick();
        Date end = new Date(DataBase.CurrentDate().getTime() + 30 * DAY);
        pickDate(end);
        save(schedule);
        answer(editor, schedule);
        // The editor's schedule text ends with the end date in long format.
        assertTrue(((EditText) editor.findViewById(R.id.schedule)).getText().toString().endsWith(DataBase.FormatDateLong(end)));
        save(editor);
        answer(templates, editor);

        assertTrue(listed(templates.findViewById(R.id.recycler_view)).contains("Rent|$500.00|"));
        // GetTemplates(false, false)[0] is the only template, and it holds both its transaction
        // and its schedule.
        ScheduleTransaction saved = DataBase.GetTemplates(false, false)[0];
        assertEquals(500, saved.mTransaction.WithdrawAmount, 1e-9);
        assertEquals(Schedule.ST_WEEKLY, saved.mSchedule.ScheduleType);
        assertEquals("[true, true, true, true, true, false, false]", Arrays.toString(saved.mSchedule.WeekDays));
        assertTrue(saved.mSchedule.End);
        assertEquals(end.getTime() / DAY, saved.mSchedule.EndDate.getTime() / DAY);
    }

    static long template(String name, double amount, Schedule schedule) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = name;
        // The template withdraws from the first account GetAccounts returns, which in these tests
        // is Cash.
        transaction.WithdrawAccountID = DataBase.GetAccounts(false, false)[0].ID();
        transaction.WithdrawAmount = amount;
        // AddTemplate stores the transaction with its schedule and returns the ID that the editor
        // intent and GetScheduleTransaction take.
        return DataBase.AddTemplate(transaction, schedule);
    }

    @Test
    public void editCopyDeleteWithUndoATemplateAndSetTheDefault() {
        // A default Schedule is enough for a template that is only renamed, copied and deleted.
        template("Rent", 500, new Schedule());
        ActivityChooseTemplate templates = Robolectric.buildActivity(ActivityChooseTemplate.class, templates()).setup().get();
        idle();
        View list = templates.findViewById(R.id.recycler_view);
        tap(list, "Rent");
        ActivityEditTransaction editor = open(templates, ActivityEditTransaction.class);
        ((EditText) editor.findViewById(R.id.name)).setText("Flat");
        save(editor);
        answer(templates, editor);
        assertTrue(listed(list).contains("Flat|$500.00|"));

        // The copy opens in the editor and is saved with 600, so the two rows differ by amount.
        contextMenu(list, "Flat", R.id.button_copy);
        editor = open(templates, ActivityEditTransaction.class);
        editor.findViewById(R.id.amount).performClick();
        calculate(editor, "600");
        save(editor);
        answer(templates, editor);
        assertTrue(listed(list).contains("Flat|$500.00|") && listed(list).contains("Flat|$600.00|"));

        // Both rows are now named Flat, so rows are found by amount from here on.
        contextMenu(list, "$600.00", R.id.button_set_default);
        // The default template ID is kept in the database preferences under this key.
        long copy = DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID", 0);
        assertEquals(600, DataBase.GetScheduleTransaction(copy).mTransaction.WithdrawAmount, 1e-9);
        // Deleting the 500 row removes it from both the list and the database at once.
        contextMenu(list, "$500.00", R.id.button_delete);
        assertTrue(listed(list).contains("Flat|$600.00|") && !listed(list).contains("$500.00"));
        assertEquals(1, DataBase.GetTemplates(false, false).length);
        // The snackbar's action undoes the delete and brings back both the row and the stored
        // template.
        templates.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertTrue(listed(list).contains("Flat|$500.00|"));
        assertEquals(2, DataBase.GetTemplates(false, false).length);
    }

    @Test
    public void aTemplatesScheduleComesBackUnchangedFromTheScheduleEditor() {
        Schedule schedule = new Schedule();
        schedule.ScheduleType = Schedule.ST_WEEKLY;
        // Monday and Wednesday, a begin date two days ahead and an end 60 days ahead give each
        // field a value to compare after the round trip.
        schedule.WeekDays = new boolean[]{true, false, true, false, false, false, false};
        schedule.BeginDate = new Date(DataBase.CurrentDate().getTime() + 2 * DAY);
        schedule.End = true;
        schedule.EndDate = new Date(DataBase.CurrentDate().getTime() + 60 * DAY);
        long id = template("Gym", 30, schedule);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditTransaction.class);
        intent.putExtra("com.sydeza.finance.scheduleTransactionID", id);
        ActivityEditTransaction editor = editor(intent);
        editor.findViewById(R.id.schedule).performClick();
        ActivityEditSchedule scheduleEditor = open(editor, ActivityEditSchedule.class);
        // The schedule editor opens on spinner position 2, the weekly type.
        assertEquals(2, ((Spinner) scheduleEditor.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CompoundButton) scheduleEditor.findViewById(R.id.end_date_switch)).isChecked());
        // The schedule is saved without changes, and the editor is saved after it.
        save(scheduleEditor);
        answer(editor, scheduleEditor);
        save(editor);

        Schedule saved = DataBase.GetScheduleTransaction(id).mSchedule;
        assertEquals(Schedule.ST_WEEKLY, saved.ScheduleType);
        // The week days and both dates must come back as they were set; dates are compared as day
        // numbers.
        assertEquals(Arrays.toString(schedule.WeekDays), Arrays.toString(saved.WeekDays));
        assertEquals(schedule.BeginDate.getTime() / DAY, saved.BeginDate.getTime() / DAY);
        assertTrue(saved.End);
        assertEquals(schedule.EndDate.getTime() / DAY, saved.EndDate.getTime() / DAY);
    }
}
