/*
 * Holds an account record on top of the shared entry header. Both constructors stamp
 * LastReconciliationDate with the current time, so it is never null after construction.
 */
package com.sydeza.finance.database;

import java.util.Date;

public class Account extends BaseEntry
{
    public long GroupID;
    public long CurrencyID;
    public Date LastReconciliationDate;
    public double InitialBalance;
    public double Balance;
    public int ImageIndex;
    public String Code;
    public boolean Visible;
    public int Order;
    public long TemplateID;

    public Account()
    {
        super(0, 0, false, false);
        LastReconciliationDate = new Date();
    }

    public Account(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {
        super(ID, OwnerID, ReadOnly, Hidden);
        LastReconciliationDate = new Date();
    }
}
