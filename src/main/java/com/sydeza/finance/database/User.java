/*
 * Holds a user record with login data, access group, date range and default template and currency.
 */
package com.sydeza.finance.database;

import java.util.Date;

public class User extends BaseEntry
{
    public String Password;
    public String PasswordHint;
    public Date BeginDate;
    public Date EndDate;
    public int Group;
    public long DefaultTemplateID;
    public long DefaultCurrencyID;
    public int ImageIndex;
    public long PasswordID;
    public long PasswordHintID;

    public User()
    {
        super(0, 0, false, false);
        BeginDate = new Date();
        EndDate = new Date();
    }

    /**
     * Gives owner 0 and no restrictions; both dates start at the construction time.
     */
    public User(long ID)
    {
        super(ID, 0, false, false);
        BeginDate = new Date();
        EndDate = new Date();
    }
}
