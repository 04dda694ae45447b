/*
 * Holds a currency record with its code, symbol and display settings.
 */
package com.sydeza.finance.database;

public class Currency extends BaseEntry
{
    public String Code;
    public String Symbol;
    public long SymbolID;
    public boolean AlignRight;
    public boolean Enabled;
    public int Decimals;
    public int ImageIndex;
    public boolean Default;
    public boolean  UpdateExRates;

    /**
     * Code and Symbol start as empty strings, not null; Currency(long) gives owner 0 and no
     * restrictions.
     */
    public Currency()
    {
        super(0, 0, false, false);
        Symbol = "";
        Code = "";
    }

    public Currency(long ID)
    {
        super(ID, 0, false, false);
        Symbol = "";
        Code = "";
    }
}
