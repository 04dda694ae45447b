/*
 * Holds one autocomplete suggestion; toString returns Name so list widgets show it.
 */
package com.sydeza.finance.database;

public class AutoCompleteItem
{
    public static final int EXPENSE = 0;
    public static final int INCOME = 1;
    public static final int TRANSFER = 2;

    public long EntryID;
    public String Name;
    public String UppercaseName;
    public String[] Tokens;
    public long CategoryID;
    public int ImageIndex;
    public boolean isSchedule;
    /**
     * Holds one of EXPENSE, INCOME or TRANSFER above.
     */
    public int EntryType;

    @Override
    public String toString()
    {
        return Name;
    }
}
