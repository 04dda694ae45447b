/*
 * Holds the planned and actual figures of one budget period.
 */
package com.sydeza.finance.database;

import java.io.Serializable;
import java.util.Date;

public class BudgetHistory implements Serializable
{
    public Date BeginDate;
    public Date EndDate;
    public double Amount;
    public double FactAmount;
    public double Remainder;
    public boolean inRange;
    public int Index;
    public Transaction[] Transactions;

    /**
     * Starts with both dates at construction time, amounts zero, out of range and index 0;
     * Transactions stays null until assigned.
     */
    public BudgetHistory()
    {
        BeginDate = new Date();
        EndDate = new Date();
        Amount = 0;
        FactAmount = 0;
        Remainder = 0;
        inRange = false;
        Index = 0;
    }
}
