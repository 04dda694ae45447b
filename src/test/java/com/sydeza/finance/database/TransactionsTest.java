/*
 * Checks transactions as the lists and editors use them: adding, editing, copying and deleting,
 * transfers across two currencies, running and daily balances, splits with undo, reconciliation
 * trees, and receipts parsed from JSON. Each test starts from a fresh database with a USD cash
 * account holding 100, a EUR account holding 0, and an exchange rate set between them. The add
 * helper creates one transaction, and list reads a date range newest first with running balances.
 * Day offsets count from today's CurrentDate, and the loan, budget and schedule tests reuse these
 * helpers.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** Transactions, splits, running balances, day balances and reconciliation, as the lists and editors call them. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    static final long DAY = 86400000L;
    long usd, eur, cash, euros;

    @Before
    public void open() throws Exception {
        Databases.openNew();
        usd = DataBase.GetDefaultCurrencyID();
        Currency currency = DataBase.GetCurrency(0);
        currency.Code = "EUR";
        eur = DataBase.AddCurrency(currency);
        DataBase.SetExRate(eur, usd, 1.1, false);
        cash = AccountsTest.account("Cash", usd, 100);
        euros = AccountsTest.account("Euros", eur, 0);
    }

    static Date day(int offset) {
        // Offsets are whole days from today's UTC midnight, so every helper date is a day start.
        return new Date(DataBase.CurrentDate().getTime() + offset * DAY);
    }

    /**
     * An amount on the withdraw side makes an expense, one on the target side an income, and
     * amounts on both sides a transfer; an account ID of 0 leaves that side empty.
     */
    static long add(long withdraw, double withdrawAmount, long target, double targetAmount, int day, int cleared) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.WithdrawAccountID = withdraw;
        transaction.WithdrawAmount = withdrawAmount;
        transaction.TargetAccountID = target;
        transaction.TargetAmount = targetAmount;
        transaction.Date = day(day);
        transaction.Cleared = cleared;
        return DataBase.AddTransaction(transaction);
    }

    private Transaction[] list(long currency, int from, int to, long... accounts) {
        // Rows come newest first, and each carries the balance after it.
        return DataBase.GetTransactions(currency, day(from), day(to), accounts, 0, 0, 0, 0, true);
    }

    @Test
    public void addEditCopyAndDeleteAnExpenseAnIncomeAndATransfer() {
        long expense = add(cash, 30, 0, 0, 0, 1);
        add(0, 0, cash, 50, 0, 1);
        add(cash, 11, euros, 10, 0, 1);
        Transaction[] rows = list(usd, 0, 0, cash);
        assertEquals(3, rows.length);
        // The newest row's balance is 100 - 30 + 50 - 11 = 109.
        assertEquals(109, rows[0].Balance, 1e-9);
        Transaction transaction = DataBase.GetTransaction(expense);
        transaction.WithdrawAmount = 40;
        transaction.Name = "Lunch";
        DataBase.EditTransaction(transaction);
        // Raising the expense to 40 moves the account balance to 100 - 40 + 50 - 11 = 99.
        assertEquals(99, DataBase.GetAccounts(false, false)[0].Balance, 1e-9);
        // Adding an existing transaction stores a copy under a new ID with the same name.
        long copy = DataBase.AddTransaction(DataBase.GetTransaction(expense));
        assertNotEquals(expense, copy);
        assertEquals("Lunch", DataBase.GetString(DataBase.GetTransaction(copy).NameID));
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        assertTrue(DataBase.DeleteTransaction(copy));
        // Only the copy is gone, which leaves the original three.
        assertEquals(3, DataBase.transactionsCount());
    }

    @Test
    public void aTransferBetweenTwoCurrenciesCountsEachSideInItsOwn() {
        add(cash, 11, euros, 10, 0, 1);
        assertEquals(-11, list(usd, 0, 0, cash)[0].Amount, 1e-9);
        assertEquals(10, list(eur, 0, 0, euros)[0].Amount, 1e-9);
        // Each side counts in its own currency, -11 USD and +10 EUR, and with both accounts listed
        // the transfer nets to 0.
        assertEquals(0, list(usd, 0, 0, cash, euros)[0].Amount, 1e-9);
        assertEquals(100, list(usd, 0, 0)[0].Balance, 1e-9);
        Account[] accounts = DataBase.GetAccounts(false, false);
        // The account balances become 100 - 11 = 89 and 0 + 10 = 10.
        assertEquals(89, accounts[0].Balance, 1e-9);
        assertEquals(10, accounts[1].Balance, 1e-9);
    }

    @Test
    public void runningBalancesNewestFirst() {
        add(cash, 5, 0, 0, -1, 1);
        add(0, 0, cash, 20, -3, 1);
        add(cash, 7, 0, 0, -2, 1);
        // The range starts at day -2, so the day -3 income is left out of the rows but still
        // counted in the balances.
        Transaction[] rows = list(usd, -2, 0, cash);
        assertEquals(2, rows.length);
        assertEquals(day(-1), rows[0].Date);
        // Newest first: after day -1 the balance is 100 + 20 - 7 - 5 = 108 and after day -2 it is
        // 113, and each balance equals the next older one plus the row's amount.
        assertEquals(108, rows[0].Balance, 1e-9);
        assertEquals(113, rows[1].Balance, 1e-9);
        assertEquals(rows[1].Balance + rows[0].Amount, rows[0].Balance, 1e-9);
    }

    @Test
    public void addASplitWithSeveralTransactionsAndDeleteIt() {
        Split split = DataBase.GetSplit(0);
        split.AccountID = cash;
        long id = DataBase.AddSplit(split);
        for (double amount : new double[]{3, 4}) {
            Transaction transaction = DataBase.GetTransaction(add(cash, amount, 0, 0, 0, 1));
            transaction.SplitID = id;
            DataBase.EditTransaction(transaction);
        }
        assertEquals(2, DataBase.GetSplitTransactions(id).length);
        // The split's amount is the sum of its transactions: -3 - 4 = -7.
        assertEquals(-7, DataBase.GetSplit(id).Amount, 1e-9);
        assertFalse(DataBase.DeleteSplit(1));
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        // Deleting the split also deletes its transactions, and GetSplit of the removed ID returns
        // a blank split with ID 0.
        assertTrue(DataBase.DeleteSplit(id));
        assertEquals(0, DataBase.transactionsCount());
        assertEquals(0, DataBase.GetSplit(id).ID());
    }

    @Test
    public void undoOfASplitDeleteBringsBackItsTransactions() {
        Split split = DataBase.GetSplit(0);
        split.AccountID = cash;
        long id = DataBase.AddSplit(split);
        Transaction transaction = DataBase.GetTransaction(add(cash, 3, 0, 0, 0, 1));
        transaction.SplitID = id;
        DataBase.EditTransaction(transaction);
        DataBase.InitUndo(DataBase.UNDO_DELETE);
        DataBase.DeleteSplit(id);
        // Undo restores both the split and its transaction, so the cash balance is back to 100 - 3
        // = 97.
        DataBase.DoUndo();
        assertEquals(id, DataBase.GetSplit(id).ID());
        assertEquals(1, DataBase.GetSplitTransactions(id).length);
        assertEquals(97, DataBase.GetAccounts(false, false)[0].Balance, 1e-9);
    }

    @Test
    public void dayBalancesWithTheForecastOfScheduledOnes() {
        add(cash, 30, 0, 0, -1, 1);
        Transaction template = DataBase.GetTransaction(0);
        template.WithdrawAccountID = cash;
        template.WithdrawAmount = 5;
        Schedule schedule = new Schedule();
        schedule.ScheduleType = Schedule.ST_DAILY;
        schedule.BeginDate = day(1);
        schedule.End = true;
        schedule.EndDate = day(3);
        DataBase.AddTemplate(template, schedule);
        // Over the seven days from -2 to 4 the balance is 100 before the day -1 expense and 70
        // after it, then drops by 5 on each scheduled day from 1 to 3, ending at 55.
        DayBalance[] days = DataBase.GetDaysBalance(new long[]{cash}, usd, day(-2), day(4), true, true, true);
        double[] expected = {100, 70, 70, 65, 60, 55, 55};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], days[i].Balance, 1e-9);
        // BalanceChange marks only the days whose balance moved.
        assertTrue(days[1].BalanceChange);
        assertFalse(days[2].BalanceChange);
        // With the first flag false the scheduled withdrawals are left out, so the last day stays
        // at 70.
        assertEquals(70, DataBase.GetDaysBalance(new long[]{cash}, usd, day(-2), day(4), false, true, true)[6].Balance, 1e-9);
    }

    @Test
    public void reconcileAnAccountUpToADate() {
        long cleared = add(cash, 30, 0, 0, -2, 1);
        long open = add(0, 0, cash, 50, -1, 0);
        add(cash, 10, 0, 0, 5, 1);
        Node tree = DataBase.transactionsGetReconciliation(cash, day(0), false);
        tree.init();
        // Up to today and with the flag false, the starting balance is 100 and the amount is 100 -
        // 30 = 70; the uncleared +50 is not counted, and the day-5 withdrawal lies past the date.
        assertEquals(100, tree.Balance, 1e-9);
        assertEquals(70, tree.Amount, 1e-9);
        DataBase.InitUndo(DataBase.UNDO_RECONCILIATION);
        for (Node day : tree.AllNodes)
            for (Node node : day.AllNodes)
                if (!node.Disabled)
                    DataBase.transactionsReconcile(node.ID);
        assertEquals(Transaction.CS_RECONCILED, DataBase.GetTransaction(cleared).Cleared);
        tree = DataBase.transactionsGetReconciliation(cash, day(0), false);
        // The reconciled -30 becomes part of the starting balance of 70 and drops out of the tree,
        // which leaves only the uncleared income's day.
        assertEquals(70, tree.Balance, 1e-9);
        assertEquals(1, tree.AllNodes.length);
        assertEquals(open, tree.AllNodes[0].AllNodes[0].ID);
        tree = DataBase.transactionsGetReconciliation(cash, day(0), true);
        assertEquals(2, tree.AllNodes.length);
        // With the flag true a second day group appears, and the amount takes in the day-5
        // withdrawal: 70 - 10 = 60.
        assertEquals(70 - 10, tree.Amount, 1e-9);
    }

    @Test
    public void reconciliationTreeHoldsDaysTransactionsAndSplits() {
        Split split = DataBase.GetSplit(0);
        split.AccountID = cash;
        long id = DataBase.AddSplit(split);
        for (int cleared = 0; cleared < 2; cleared++) {
            Transaction transaction = DataBase.GetTransaction(add(cash, 4, 0, 0, -1, cleared));
            transaction.SplitID = id;
            DataBase.EditTransaction(transaction);
        }
        add(0, 0, cash, 6, -1, 1);
        Node tree = DataBase.transactionsGetReconciliation(cash, day(0), true);
        tree.init();
        assertEquals(1, tree.AllNodes.length);
        Node[] rows = tree.AllNodes[0].AllNodes;
        // A split shows as one disabled node that holds its transactions, ahead of the plain
        // transaction on the same day.
        assertEquals(Node.SPLIT, rows[0].Type);
        assertEquals(2, rows[0].AllNodes.length);
        assertTrue(rows[0].Disabled);
        assertEquals(Node.TRANSACTION, rows[1].Type);
        // Only the cleared 4 of the split counts, together with the income: 100 - 4 + 6 = 102.
        assertEquals(100 - 4 + 6, tree.Amount, 1e-9);
    }

    @Test
    public void receiptsFromAJsonFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipts.json");
        Files.write(file.toPath(), ("[{\"ticket\":{\"document\":{\"receipt\":{\"dateTime\":\"2030-05-01T10:30:00\","
                + "\"user\":\"Shop\",\"fiscalDocumentNumber\":77,\"items\":[{\"name\":\"Tea\",\"quantity\":2,\"sum\":300},"
                + "{\"name\":\"Bread\",\"quantity\":1,\"sum\":150}]}}}}]").getBytes());
        // Each receipt becomes a split named from its user field, with one transaction per item;
        // here the Tea item with quantity 2 and sum 300 comes back with amount 3.
        Split[] splits = DataBase.ParseJSONFile(file.getPath());
        assertEquals(1, splits.length);
        assertEquals("Shop", splits[0].Name);
        assertEquals(3, splits[0].Transactions[0].WithdrawAmount, 1e-9);
        assertEquals(2, splits[0].Transactions[0].Quantity, 1e-9);
        // The receipt's 10:30 is kept as the time of day within the split's date.
        assertEquals((10 * 60 + 30) * 60000L, splits[0].Date.getTime() % DAY);
        assertFalse(splits[0].isExists);
        DataBase.AddSplit(splits[0]);
        // Once the split is added, parsing the same file again marks the receipt as already
        // present.
        assertTrue(DataBase.ParseJSONFile(file.getPath())[0].isExists);
    }
}
