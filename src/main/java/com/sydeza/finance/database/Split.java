/*
 * Holds one part of a split transaction, with its own account, amount, cleared state and custom
 * fields.
 */
package com.sydeza.finance.database;

import java.util.Date;

/**
 * Class containing information about partial transaction.
 */
public class Split extends BaseEntry
{
    public Date Date;
    public long AccountID;
    public int Cleared;
    public double Amount;
    public double Balance;

    public Transaction[] Transactions;

    public boolean CustomCheckBox;
    public long CustomText1ID;
    public String CustomText1;
    public long CustomText2ID;
    public String CustomText2;

    public long FileLinksID;
    public String FileLinks;
    public boolean isExists;
    public int receiptID;

    /**
     * Both constructors take Date from DataBase.CurrentDate(), so it is never null; Transactions
     * stays null until assigned.
     */
    public Split()
    {
        super(0, 0, false, false);
        Date = DataBase.CurrentDate();
    }

    public Split(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {
        super(ID, OwnerID, ReadOnly, Hidden);
        Date = DataBase.CurrentDate();
    }
}
