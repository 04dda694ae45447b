package com.sydeza.finance.database;

/** Class containing information about scheduled transaction **/
public class ScheduleTransaction
{
    /**
     * Pairs a transaction with its schedule; both start null.
     */
    public Transaction mTransaction;
    public Schedule mSchedule;
}
