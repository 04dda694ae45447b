/*
 * Provides the identity and access header shared by every entity, plus name and comment text with
 * their IDs. The ID, owner and read-only and hidden flags live in a private header object that
 * only the accessor methods reach. Subclasses therefore change them only through setID and
 * setAccessRestrictions.
 */
package com.sydeza.finance.database;

import java.io.Serializable;

/** Base class for database-entities **/
public class BaseEntry implements Serializable
{
    public long NameID;
    public String Name;
    public long CommentID;
    public String Comment;

    private class EntryHeader implements Serializable
    {
        public long ID;
        public long OwnerID;
        public boolean ReadOnly;
        public boolean Hidden;
    }

    private EntryHeader Header;

    /**
     * Name and Comment start null, while their IDs start at 0.
     */
    public BaseEntry(long ID, long OwnerID, boolean ReadOnly, boolean Hidden)
    {
        Header = new EntryHeader();
        Header.ID = ID;
        Header.OwnerID = OwnerID;
        Header.ReadOnly = ReadOnly;
        Header.Hidden = Hidden;
        NameID = 0;
        CommentID = 0;
    }

    public long ID()
    {
        return Header.ID;
    }

    public void setID(long ID)
    {
        Header.ID = ID;
    }

    public long OwnerID()
    {
        return Header.OwnerID;
    }

    public boolean ReadOnly()
    {
        return Header.ReadOnly;
    }

    public boolean Hidden()
    {
        return Header.Hidden;
    }

    /**
     * Replaces both flags and the owner in one call and leaves the ID as it is.
     */
    public void setAccessRestrictions(boolean ReadOnly, boolean Hidden, long OwnerID)
    {
        Header.ReadOnly = ReadOnly;
        Header.Hidden = Hidden;
        Header.OwnerID = OwnerID;
    }
}
