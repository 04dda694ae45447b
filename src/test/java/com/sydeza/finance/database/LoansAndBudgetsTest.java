/*
 * Checks loans, budgets and category totals in a fresh database that holds a USD cash account with
 * 1000 and a Food expense category, set up before each test. The helpers build a loan, a payment
 * tied to a loan by LoanID, and a budget on a category. The tests then read derived figures back
 * through GetLoanTransactions, GetBudgetHistory, Document.period and categoriesGetGrouped. A
 * credit loan and money spent come back as negative amounts.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** Loans with their payments, budgets with their periods, and the category totals with their budgets. */
@RunWith(RobolectricTestRunner.class)
public class LoansAndBudgetsTest {

    long usd, cash, food;

    @Before
    public void open() throws Exception {
        Databases.openNew();
        usd = DataBase.GetDefaultCurrencyID();
        cash = AccountsTest.account("Cash", usd, 1000);
        food = CategoriesTest.category("Food", DataBase.EXPENSE_ROOT);
    }

    private long loan(boolean credit, double amount) {
        // GetLoan(0) yields a blank loan to fill in; new records throughout these tests start from
        // ID 0.
        Loan loan = DataBase.GetLoan(0);
        loan.Name = "Loan";
        loan.AccountID = cash;
        loan.CurrencyID = usd;
        loan.IsCredit = credit;
        loan.Percent = 12;
        loan.bOnce = true;
        // A credit loan stores its amounts negated, so 1000 is kept as -1000, and its repay amount
        // is the negated result of CalculateAmountToPay.
        loan.Amount = loan.InitialAmount = (credit ? -1 : 1) * amount;
        loan.RepayAmount = (credit ? -1 : 1) * Utils.CalculateAmountToPay(amount, 12, true, 0, false);
        return DataBase.AddLoan(loan);
    }

    private long pay(long loan, long withdraw, long target, double amount, int day) {
        // With no target the amount is withdrawn from withdraw, otherwise it is paid into target.
        // The payment is cleared and placed at the given day offset, then an edit links it to the
        // loan, because the add helper cannot set LoanID.
        Transaction transaction = DataBase.GetTransaction(TransactionsTest.add(withdraw, target == 0 ? amount : 0, target, target == 0 ? 0 : amount, day, 1));
        transaction.LoanID = loan;
        return DataBase.EditTransaction(transaction);
    }

    private long budget(double value, long category) {
        Budget budget = DataBase.GetBudget(0);
        budget.Name = "Food";
        budget.CategoryID = category;
        budget.Value = value;
        return DataBase.AddBudget(budget);
    }

    @Test
    public void aLoanWithInterestPaidInPart() {
        long id = loan(false, 1200);
        pay(id, 0, cash, 300, 0);
        Loan loan = DataBase.GetLoanTransactions(id);
        // At 12 percent, repaid once, 1200 becomes 1344 to repay; one payment of 300 leaves 1344 -
        // 300 = 1044, and each payment row carries the remainder after it.
        assertEquals(1344, loan.RepayAmount, 1e-9);
        assertEquals(300, loan.Paid, 1e-9);
        assertEquals(1044, loan.Remainder, 1e-9);
        assertEquals(1, loan.Transactions.length);
        assertEquals(1044, loan.Transactions[0].Remainder, 1e-9);
    }

    @Test
    public void aTakenLoansRemainderAfterSeveralPayments() {
        long id = loan(true, 1000);
        pay(id, cash, 0, 400, -2);
        pay(id, cash, 0, 300, -1);
        Loan loan = DataBase.GetLoanTransactions(id);
        // The taken loan runs negative: -1120 is due, and payments of 400 and 300 make -700 paid
        // with -420 left. Rows come newest first, so the older payment shows -1120 + 400 = -720.
        assertEquals(-1120, loan.RepayAmount, 1e-9);
        assertEquals(-700, loan.Paid, 1e-9);
        assertEquals(-420, loan.Remainder, 1e-9);
        assertEquals(-420, loan.Transactions[0].Remainder, 1e-9);
        assertEquals(-720, loan.Transactions[1].Remainder, 1e-9);
        assertEquals(1, DataBase.GetLoans(0, 0, 0, 0, false).length);
        pay(id, cash, 0, 420, 0);
        // Paying the last 420 settles the loan, and the last flag of GetLoans decides whether
        // settled loans are listed.
        assertEquals(0, DataBase.GetLoans(0, 0, 0, 0, false).length);
        assertEquals(1, DataBase.GetLoans(0, 0, 0, 0, true).length);
    }

    @Test
    public void aMonthlyBudgetWithItsActualRemainderForecastAndHistory() {
        long id = budget(500, food);
        Budget budget = DataBase.GetBudgetHistory(id, true, 0, false, 0, 0, 0, 0);
        // The day before the current period's begin lies in the previous month.
        Date lastMonth = new Date(budget.History[0].BeginDate.getTime() - TransactionsTest.DAY);
        Transaction spent = DataBase.GetTransaction(TransactionsTest.add(cash, 120, 0, 0, 0, 1));
        spent.CategoryID = food;
        DataBase.EditTransaction(spent);
        Transaction before = DataBase.GetTransaction(TransactionsTest.add(cash, 80, 0, 0, 0, 1));
        before.CategoryID = food;
        before.Date = lastMonth;
        DataBase.EditTransaction(before);
        // This 50 has no category, so it must not count toward the Food budget.
        TransactionsTest.add(cash, 50, 0, 0, 0, 1);
        budget = DataBase.GetBudgetHistory(id, true, 0, false, 0, 0, 0, 0);
        assertTrue(budget.IsBudget());
        // The current period plans -500 and has spent -120, which leaves 380. The forecast ends in
        // the current period, and the one earlier period holds the -80 dated last month.
        assertEquals(-500, budget.History[0].Amount, 1e-9);
        assertEquals(-120, budget.History[0].FactAmount, 1e-9);
        assertEquals(380, budget.History[0].Transactions[0].Remainder, 1e-9);
        assertEquals(-120, budget.ForecastAmount, 1e-9);
        assertEquals(budget.History[0].BeginDate, budget.Forecast[budget.Forecast.length - 1].BeginDate);
        assertEquals(2, budget.History.length);
        assertEquals(-80, budget.History[1].FactAmount, 1e-9);
        // Filtering by interval kind finds this budget as monthly and not as weekly.
        assertEquals(1, DataBase.GetBudgets(Budget.BI_MONTH, food, 0, 0, 0, false, false).length);
        assertEquals(0, DataBase.GetBudgets(Budget.BI_WEEK, 0, 0, 0, 0, false, false).length);
    }

    @Test
    public void budgetPeriodsAndTheirBoundaries() {
        Budget budget = new Budget();
        budget.BeginDate = SchedulesTest.date(2031, 1, 1);
        budget.EndDate = SchedulesTest.date(2031, 2, 20);
        long day = Document.day(SchedulesTest.date(2031, 1, 15));
        // These are the expected periods for 2031-01-15 by Interval index: index 0 spans the
        // budget's own begin and end dates, then come the day, the Monday-to-Sunday week, the
        // month, the quarter and the year, then three two-week windows.
        String[] expected = {"1/1-2/20", "1/15-1/15", "1/13-1/19", "1/1-1/31", "1/1-3/31", "1/1-12/31", "1/13-1/26", "1/6-1/19", "1/13-1/26"};
        for (int interval = 0; interval < expected.length; interval++) {
            budget.Interval = interval;
            assertEquals(expected[interval], days(Document.period(budget, day, 0)));
        }
        budget.Interval = Budget.BI_MONTH;
        // The last argument steps whole periods: one month back crosses into December 2030, one
        // quarter forward gives April to June, and one fortnight back lands 14 days earlier.
        assertEquals("12/1-12/31", days(Document.period(budget, day, -1)));
        budget.Interval = Budget.BI_QUARTER;
        assertEquals("4/1-6/30", days(Document.period(budget, day, 1)));
        budget.Interval = Budget.BI_FORTNIGHT;
        assertEquals("12/30-1/12", days(Document.period(budget, day, -1)));
    }

    private static String days(long[] period) {
        // Period bounds are day numbers, so multiplying by DAY gives dates that can be printed as
        // month/day.
        java.util.Calendar begin = Document.calendar(new Date(period[0] * TransactionsTest.DAY));
        java.util.Calendar end = Document.calendar(new Date(period[1] * TransactionsTest.DAY));
        return (begin.get(java.util.Calendar.MONTH) + 1) + "/" + begin.get(java.util.Calendar.DATE) + "-"
                + (end.get(java.util.Calendar.MONTH) + 1) + "/" + end.get(java.util.Calendar.DATE);
    }

    @Test
    public void theDrawerCountsExpiredLoansAndOverspentBudgets() throws Exception {
        // A completed purchase is reported through the store manager with response code 0 before
        // the counts are computed.
        SydezaFinanceApplication.storeManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                List.of(new Purchase("{\"productId\":\"full_version\",\"purchaseState\":0,\"purchaseToken\":\"t\","
                        + "\"acknowledged\":true,\"purchaseTime\":" + System.currentTimeMillis() + "}", "")));
        Loan loan = DataBase.GetLoan(loan(false, 100));
        // An expiry date of yesterday makes this loan the one counted as waiting.
        loan.ExpireDate = TransactionsTest.day(-1);
        DataBase.EditLoan(loan);
        budget(-100, food);
        // Spending 150 goes over the first budget of 100 but not the second of 1000, so exactly
        // one budget is counted.
        budget(-1000, food);
        Transaction spent = DataBase.GetTransaction(TransactionsTest.add(cash, 150, 0, 0, 0, 1));
        spent.CategoryID = food;
        DataBase.EditTransaction(spent);
        // doInBackground is called directly, so the counts are set synchronously on the test
        // thread.
        new DataBase.UpdateDataBaseTask().doInBackground();
        assertEquals(1, DataBase.LoansWaitingApprovalCount);
        assertEquals(1, DataBase.BudgetsWaitingApprovalCount);
    }

    @Test
    public void categoryTotalsOfTheIntervalWithTheirBudgets() {
        long cafe = CategoriesTest.category("Cafe", food);
        for (long category : new long[]{food, cafe}) {
            Transaction spent = DataBase.GetTransaction(TransactionsTest.add(cash, category == food ? 20 : 30, 0, 0, 0, 1));
            spent.CategoryID = category;
            DataBase.EditTransaction(spent);
        }
        budget(-500, food);
        // Grouping from the root in USD puts Cafe under Food. After init, Food carries its own 20
        // plus Cafe's 30 as -50 and its budget as -500, and the tree's MaxAmount is 500, the size
        // of the budget rather than of the spending.
        Node tree = DataBase.categoriesGetGrouped(DataBase.CATEGORY_ROOT, usd, new long[0]);
        tree.init();
        assertEquals(1, tree.AllNodes.length);
        Node node = tree.AllNodes[0];
        assertEquals("Food", node.Name);
        assertEquals(-50, node.Amount, 1e-9);
        assertEquals(-500, node.Budget, 1e-9);
        assertEquals(500, tree.MaxAmount, 1e-9);
        assertEquals(-30, node.AllNodes[0].Amount, 1e-9);
        // Grouped under Food with currency ID 0, the child's amount comes back as 0.
        assertEquals(0, DataBase.categoriesGetGrouped(food, 0, new long[0]).AllNodes[0].Amount, 0);
    }
}
