/*
 * Describes one entry of a navigation drawer: a separator, a title row for the current user, a
 * menu entry or an action entry, told apart by Type. Which constructor is called decides Type and
 * which public fields get filled. Fields a constructor does not set keep Java defaults (null, 0,
 * false).
 */
package com.sydeza.finance.utils;

import com.sydeza.finance.database.User;

public class DrawerItem {
    /**
     * Kinds of entry stored in Type. They are the char values 0 to 3, not printable letters.
     */
    public static final char SEPARATOR = 0;
    public static final char TITLE = 1;
    public static final char MENU = 2;
    public static final char ACTION = 3;

    /**
     * Action codes sit in three bands (0-7, 10-14, 20-25) with gaps between them. A new code must
     * not reuse an existing value.
     */
    public static final int ACTION_NONE =            0;
    public static final int ACTION_SET_PASSWORD =    1;
    public static final int ACTION_TRANSACTIONS =    2;
    public static final int ACTION_LOANS =           3;
    public static final int ACTION_CURRENCIES =      4;
    public static final int ACTION_USERS =           5;
    public static final int ACTION_ACCOUNTS =        6;
    public static final int ACTION_BUDGET =          7;

    public static final int ACTION_NEW_TRANSACTION = 10;
    public static final int ACTION_UNDO =            11;
    public static final int ACTION_REDO =            12;
    public static final int ACTION_SYNC =            13;
    public static final int ACTION_UPDATE_EXRATES =  14;

    public static final int ACTION_BUYNOW =          20;
    public static final int ACTION_SETTINGS =        21;
    public static final int ACTION_CLOSE =           22;
    public static final int ACTION_RATE_APP =        23;
    public static final int ACTION_HELP =            24;
    public static final int ACTION_WEB_SITE =        25;

    public char Type;
    public int Action;
    public String Title;
    public String Subtitle;
    public int ImageId;
    public int Warnings;
    public boolean Highlighted;
    public boolean Progress;
    public long ID;

    /**
     * Builds a SEPARATOR. The title is still kept, so a separator can carry a caption, and Action
     * is ACTION_NONE.
     */
    public DrawerItem(String _title){
        Type= SEPARATOR;
        Title=_title;
        Action=ACTION_NONE;
    }
    /**
     * Builds the user header row, whose Action is ACTION_SET_PASSWORD. With a null user only the
     * title is set, leaving Subtitle null and ImageId and ID at 0.
     */
    public DrawerItem(String _title, User _user) {
        Type = TITLE;
        Action = ACTION_SET_PASSWORD;
        Title=_title;
        if(_user!=null) {
            Subtitle = _user.Name;
            ImageId = _user.ImageIndex;
            ID=_user.ID();
        }
    }
    /**
     * The int fourth argument selects this MENU constructor: DrawerItem(ACTION_LOANS, "Loans",
     * icon, 2) gives a MENU entry with Warnings 2, while passing true or false instead of 2 picks
     * the ACTION constructor below.
     */
    public DrawerItem(int _action, String _title, int _icon, int _warnings) {
        Type = MENU;
        Action = _action;
        Title=_title;
        ImageId = _icon;
        Warnings=_warnings;
    }

    public DrawerItem(int _action, String _title, int _icon,  boolean _progress) {
        Type = ACTION;
        Action = _action;
        Title=_title;
        ImageId = _icon;
        Progress=_progress;
    }
    /**
     * Same as the constructor above, plus the Highlighted flag, which that one leaves false.
     */
    public DrawerItem(int _action, String _title, int _icon,  boolean _progress, boolean _highlight) {
        Type = ACTION;
        Action = _action;
        Title=_title;
        ImageId = _icon;
        Progress=_progress;
        Highlighted=_highlight;
    }
}
