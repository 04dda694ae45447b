/*
 * Holds a budget definition: switches for which entries count, a date range and interval, and
 * per-period results kept in currentHistory, History and Forecast.
 */
package com.sydeza.finance.database;

import java.util.Date;

public class Budget extends BaseEntry
{
    /**
     * Codes for the Interval field.
     */
    public static final int BI_CUSTOM = 0;
    public static final int BI_DAY = 1;
    public static final int BI_WEEK = 2;
    public static final int BI_MONTH = 3;	
    public static final int BI_QUARTER = 4;
    public static final int BI_YEAR = 5;

    public static final int BI_FORTNIGHT_ODD = 6;
    public static final int BI_FORTNIGHT_EVEN = 7;
    public static final int BI_FORTNIGHT = 8;

    public long ProjectID;
    public long FamilyID;
    public long[] Tags;
    public long PayeeID;
    /**
     * Date fields default to the construction time, so none of them is null after either
     * constructor.
     */
    public Date BeginDate = new Date();
    public Date EndDate = new Date();
    public int Interval;
    public Date BeginInterval = new Date();
    public Date EndInterval = new Date();
    public double ForecastAmount;
    public long CategoryID;
    public long CurrencyID;
    public double Value;
    public boolean bTransfers;
    public boolean bLoans;
    public boolean bExcludeCustom;
    public boolean bIncludeCustom;

    public boolean bExpenses;
    public boolean bIncome;

    public boolean bBeginDate;
    public boolean bEndDate;

    public boolean bExcludeUncleared;

    public boolean Accumulate;
    public int AccumulateDepth;

    public BudgetHistory currentHistory;
    public BudgetHistory[] History;
    public BudgetFilter[] Filters;
    public BudgetHistory[] Forecast;

    public Budget()
    {
        super(0, 0, false, false);
    }

    public Budget(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {	
        super(ID, OwnerID, ReadOnly, Hidden);
    }

    /**
     * True only for an expense-only setup, with bExpenses set and bIncome clear; both set, or
     * income only, gives false.
     */
    public boolean IsBudget()
    {
        return (bExpenses && !bIncome);
    }
}
