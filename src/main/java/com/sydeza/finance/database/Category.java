/*
 * Holds a category record with its display order and budget, planned and actual amounts; the
 * constructors set only the shared header.
 */
package com.sydeza.finance.database;

public class Category extends BaseEntry 
{
    public int ImageIndex;
    public boolean hasChildren;
    public long RootID;
    public int Order;
    public double Budget;
    public double Amount;
    public double FactAmount;

    public Category()
    {
        super(0, 0, false, false);
    }

    public Category(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {
        super(ID, OwnerID, ReadOnly, Hidden);
    }
}
