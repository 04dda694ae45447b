/*
 * Holds the recurrence rule of a scheduled transaction.
 */
package com.sydeza.finance.database;

import java.io.Serializable;
import java.util.Date;

/** Class containing information about scheduled transaction **/
public class Schedule implements Serializable
{
    /**
     * Codes for ScheduleType; a code widens from char into the int field.
     */
    public static final char ST_NONE = 0;		
    public static final char ST_ONCE = 1;		
    public static final char ST_DAILY = 2;		
    public static final char ST_WEEKLY = 3;		
    public static final char ST_MONTHLY = 4;		

    public int ScheduleType;
    public Date BeginDate;
    public Date EndDate;
    public boolean End;
    public int Day;
    public int MonthDay;
    public boolean [] WeekDays;
    public boolean [] Months;
    public int WeekType;
    public boolean Ghost;

    /**
     * A new schedule has no recurrence, starts and ends on DataBase.CurrentDate() and has no end
     * flag. It sets Day and MonthDay to 1 and enables all seven weekdays and all twelve months.
     */
    public Schedule()
    {
        ScheduleType = ST_NONE;
        BeginDate = DataBase.CurrentDate();
        EndDate = DataBase.CurrentDate();
        End = false;
        Day = 1;
        MonthDay = 1;
        WeekDays = new boolean[]{true,true,true,true,true,true,true};
        WeekType = 0;
        Months = new boolean[]{true,true,true,true,true,true,true,true,true,true,true,true};
        Ghost = false;
    }
}
