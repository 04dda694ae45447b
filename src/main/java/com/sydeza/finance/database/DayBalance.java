/*
 * Holds one day's balance, income, expense and cash flow totals.
 */
package com.sydeza.finance.database;

public class DayBalance
{
    public double Balance;
    public boolean BalanceChange;
    public double Income;
    public double Expense;
    public double CashFlow;
}
