/*
 * Holds a loan record: amounts and rate, term, linked account and category, and its repayment
 * transactions.
 */
package com.sydeza.finance.database;

import java.util.Date;

public class Loan extends BaseEntry
{
    public long AccountID;
    public long CategoryID;

    public long FamilyID;
    public long PayeeID;

    public long CurrencyID;
    public double InitialAmount;
    public double Amount;
    public double Paid;
    public double Percent;
    public int Period;
    public boolean bAnnuity;
    public double Remainder;

    public long InitialTransaction;
    public Date InitialDate;
    public Date ExpireDate;
    public boolean IsCredit;

    public double RepayAmount;
    public boolean bFixedRepayAmount;
    public long[] Tags;
    public long ProjectID;

    public Transaction [] Transactions;
    public boolean bOnce;

    /**
     * Both constructors stamp InitialDate and ExpireDate with the construction time, so neither is
     * null; Tags and Transactions stay null until assigned.
     */
    public Loan()
    {
        super(0, 0, false, false);
        InitialDate = new Date(); 
        ExpireDate = new Date();
    }

    public Loan(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {	
        super(ID, OwnerID, ReadOnly, Hidden);
        InitialDate = new Date(); 
        ExpireDate = new Date();
    }
}
