/*
 * Holds one transaction: accounts and amounts on both sides, date, category, payee, project, tags,
 * loan link, cleared state and custom fields. copyFrom fills it from another transaction, either
 * topping up empty fields or overwriting them.
 */
package com.sydeza.finance.database;

import java.util.ArrayList;
import java.util.Date;

public class Transaction extends BaseEntry
{
    public long ScheduleID;
    public long SplitID;
    public long CategoryID;
    public long WithdrawAccountID;
    public long TargetAccountID;
    public double WithdrawAmount;
    public double TargetAmount;
    public double CurrencyAmount;
    public double Tax;
    public double Quantity;
    public Date Date;

    public int Cleared;
    public boolean isChecked;

    public double Remainder;

    public boolean SearchPass;
    public ArrayList<String> SearchCache;

    public boolean CustomCheckBox;
    public long CustomText1ID;
    public String CustomText1;
    public long CustomText2ID;
    public String CustomText2;

    public long FileLinksID;
    public String FileLinks;

    public double Amount;
    public double Balance;

    public long LoanID;
    public double Percent;
    public long PayeeID;
    public long ProjectID;
    public long FamilyID;
    public long [] Tags;  
    public long CurrencyID;

    public boolean bSMS;
    public boolean IsGhost;
    public boolean IsGhostSchedule;

    /**
     * Values for Cleared.
     */
    public static final int CS_NON_CLEARED = 0;
    public static final int CS_CLEARED = 1;
    public static final int CS_RECONCILED = 2;

    public Transaction()
    {
        super(0, 0, false, false);
        Date = DataBase.CurrentDate();
    }

    public Transaction(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {
        super(ID, OwnerID, ReadOnly, Hidden);
        Date = DataBase.CurrentDate();
    }

    /**
     * True only when both a withdraw and a target account are set; a 0 on either side gives false.
     */
    public boolean isTransfer()
    {
        return (WithdrawAccountID != 0 && TargetAccountID != 0);
    }

    /**
     * With withAccounts false, Name, CategoryID, cleared state, loan and custom fields are always
     * copied. Payee, family, project, tags, amounts and tax are copied only where this transaction
     * still holds 0 or empty, and Quantity only while it is 1. Comment and accounts stay, and the
     * currency fields reset to 0. Example: this.PayeeID 7 and ts.PayeeID 3 keep 7, but give 3 with
     * withAccounts true. Both Tags arrays must be non-null.
     */
    public void copyFrom(Transaction ts, boolean withAccounts)
    {
        this.Name = ts.Name;
        if(withAccounts) { this.Comment = ts.Comment; }
        this.CategoryID = ts.CategoryID;
        if(this.FamilyID == 0 || withAccounts) { this.FamilyID = ts.FamilyID; }
        if(this.PayeeID == 0 || withAccounts) { this.PayeeID = ts.PayeeID; }
        if(this.ProjectID == 0 || withAccounts) { this.ProjectID = ts.ProjectID; }
        // Cloned so the two transactions never share one tag array.
        if(this.Tags.length == 0 || withAccounts) { this.Tags = ts.Tags.clone(); }
        if(this.WithdrawAmount == 0 || withAccounts) { this.WithdrawAmount = ts.WithdrawAmount; }
        if(this.TargetAmount == 0 || withAccounts) { this.TargetAmount = ts.TargetAmount; }
        if(this.Tax == 0 || withAccounts) { this.Tax = ts.Tax; }
        if(this.Quantity == 1 || withAccounts) { this.Quantity = ts.Quantity; }
        // Accounts are replaced only for a transaction without SplitID, and only on a side that
        // both transactions already use, so a one-sided entry never gains a second account.
        if(withAccounts && this.SplitID == 0 && this.WithdrawAccountID != 0 && ts.WithdrawAccountID != 0) { this.WithdrawAccountID = ts.WithdrawAccountID; }
        if(withAccounts && this.SplitID == 0 && this.TargetAccountID != 0 && ts.TargetAccountID != 0) { this.TargetAccountID = ts.TargetAccountID; }
        // A reconciled source yields cleared, so the copy never starts out reconciled.
        this.Cleared = ts.Cleared == CS_RECONCILED ? CS_CLEARED : ts.Cleared;
        this.LoanID = ts.LoanID;
        this.CurrencyID = withAccounts? ts.CurrencyID : 0;
        this.CurrencyAmount = withAccounts? ts.CurrencyAmount : 0;
        this.CustomCheckBox = ts.CustomCheckBox;
        this.CustomText1 = ts.CustomText1;
        this.CustomText2 = ts.CustomText2;
    }
}
