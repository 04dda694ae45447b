/*
 * Checks templates that carry a schedule: the planned occurrences that GetTransactions lists as
 * ghost rows, applying the next occurrence, and the daily, weekly and monthly rules. Each test
 * starts from a fresh database with an empty cash account, and the template helper adds a
 * withdrawal of 10 named Rent from that account. The date helper builds GMT midnights, and results
 * are read back through Document.calendar.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Templates with schedules: their occurrences in the overview and applying the next one. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    long cash;

    @Before
    public void open() throws Exception {
        Databases.openNew();
        cash = AccountsTest.account("Cash", DataBase.GetDefaultCurrencyID(), 0);
    }

    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear removes the time fields so the result is exactly midnight; the month is passed
        // 1-based and stored 0-based.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    private long template(Schedule schedule) {
        Transaction transaction = DataBase.GetTransaction(0);
        transaction.Name = "Rent";
        transaction.WithdrawAccountID = cash;
        transaction.WithdrawAmount = 10;
        return DataBase.AddTemplate(transaction, schedule);
    }

    private String occurrences(Date from, Date to) {
        StringBuilder days = new StringBuilder();
        for (Transaction t : DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), from, to, new long[0], 0, 0, 0, 0, true)) {
            Calendar c = Document.calendar(t.Date);
            // Rows arrive newest first, so inserting each one at the front lists the dates oldest
            // first.
            days.insert(0, (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + " ");
        }
        return days.toString().trim();
    }

    @Test
    public void addATemplateWithAScheduleAndApplyItsNextOccurrence() {
        Schedule schedule = new Schedule();
        schedule.ScheduleType = Schedule.ST_DAILY;
        schedule.Day = 7;
        schedule.BeginDate = TransactionsTest.day(1);
        long id = template(schedule);
        Transaction[] planned = DataBase.GetTransactions(DataBase.GetDefaultCurrencyID(), TransactionsTest.day(0),
                TransactionsTest.day(14), new long[]{cash}, 0, 0, 0, 0, true);
        // Occurring every 7 days from tomorrow, days 1 and 8 fall inside the window; rows are
        // newest first, so planned[1] is the day-1 occurrence.
        assertEquals(2, planned.length);
        assertEquals(id, planned[1].ScheduleID);
        assertEquals(true, planned[1].IsGhost);
        assertEquals("Rent", DataBase.GetString(planned[1].NameID));
        // Applying posts the pending occurrence as a real transaction and moves the schedule's
        // begin on by 7 days, while the template stays in place.
        long applied = DataBase.ApplyScheduleTransaction(id);
        assertEquals(TransactionsTest.day(1), DataBase.GetTransaction(applied).Date);
        assertEquals(TransactionsTest.day(8), DataBase.GetScheduleTransaction(id).mSchedule.BeginDate);
        assertEquals(1, DataBase.GetTemplates(true, false).length);
        assertEquals(-10, DataBase.GetDaysBalance(new long[]{cash}, DataBase.GetDefaultCurrencyID(),
                TransactionsTest.day(1), TransactionsTest.day(1), false, true, true)[0].Balance, 1e-9);
    }

    @Test
    public void weeklyOnChosenDaysUpToTheEndDate() {
        Schedule schedule = new Schedule();
        schedule.ScheduleType = Schedule.ST_WEEKLY;
        // WeekDays index 0 is Monday and index 4 is Friday. From Wednesday 2031-01-01 this gives
        // Fridays 1/3 and 1/10 and Mondays 1/6 and 1/13, and the end date 1/14 stops it there.
        schedule.WeekDays = new boolean[]{true, false, false, false, true, false, false};
        schedule.BeginDate = date(2031, 1, 1);
        schedule.End = true;
        schedule.EndDate = date(2031, 1, 14);
        template(schedule);
        assertEquals("1/3 1/6 1/10 1/13", occurrences(date(2031, 1, 1), date(2031, 2, 28)));
        // With WeekType 2, only the days of the week starting 1/6 remain.
        schedule.WeekType = 2;
        DataBase.EditTemplate(DataBase.GetTemplates(false, false)[0].mTransaction, schedule);
        assertEquals("1/6 1/10", occurrences(date(2031, 1, 1), date(2031, 2, 28)));
    }

    @Test
    public void monthlyOnADayTheLastOrThePenultimate() {
        Schedule schedule = new Schedule();
        schedule.ScheduleType = Schedule.ST_MONTHLY;
        schedule.MonthDay = 31;
        schedule.BeginDate = date(2031, 1, 1);
        // Months is indexed from 0, so this skips March.
        schedule.Months[2] = false;
        long id = template(schedule);
        // Day 31 is clamped to each month's last day, giving 2/28 and 4/30.
        assertEquals("1/31 2/28 4/30", occurrences(date(2031, 1, 1), date(2031, 4, 30)));
        // 33 selects the day before the last: 1/30, 2/27 and 4/29.
        schedule.MonthDay = 33;
        DataBase.EditTemplate(DataBase.GetScheduleTransaction(id).mTransaction, schedule);
        assertEquals("1/30 2/27 4/29", occurrences(date(2031, 1, 1), date(2031, 4, 30)));
        // 32 selects the last day, and the end date 2/28 drops April.
        schedule.MonthDay = 32;
        schedule.End = true;
        schedule.EndDate = date(2031, 2, 28);
        DataBase.EditTemplate(DataBase.GetScheduleTransaction(id).mTransaction, schedule);
        assertEquals("1/31 2/28", occurrences(date(2031, 1, 1), date(2031, 4, 30)));
    }
}
