/*
 * Holds an account group record; the no-argument constructor gives ID and owner 0 with no access
 * restrictions.
 */
package com.sydeza.finance.database;

public class AccountGroup extends BaseEntry
{
    public long CurrencyID;
    public int ImageIndex;
    public int Order;

    public AccountGroup()
    {
        super(0, 0, false, false);
    }

    public AccountGroup(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {
        super(ID, OwnerID, ReadOnly, Hidden);
    }
}
