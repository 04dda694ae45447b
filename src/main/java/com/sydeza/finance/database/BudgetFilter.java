/*
 * Holds one filter rule of a budget, linked back to it through BudgetID.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

public class BudgetFilter implements Serializable
{
    public static final int BF_ACCOUNT = 0;
    public static final int BF_CATEGORY = 1;
    public static final int BF_FAMILY = 2;
    public static final int BF_PAYEE = 3;
    public static final int BF_TAG = 4;
    public static final int BF_PROJECT = 5;

    public long ID;
    public String Name;
    public long TypeID;
    /**
     * Holds one of the BF_ codes above.
     */
    public int Type;	
    public boolean Exclude;
    public int ImageIndex;
    public long backgroundID;
    public long BudgetID;
}
