/*
 * Checks the interval that the screens share through DataBase's Interval calls: setting it to a
 * month, quarter, week or custom range, stepping it forward and back, and the day boundaries it
 * lands on. Dates are read back through Document.calendar. DAY is one day in milliseconds, so
 * begin and end values are compared as whole-day UTC instants.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The current interval the screens share, stepped by its kind, and the day arithmetic under it. */
@RunWith(RobolectricTestRunner.class)
public class DatesTest {

    private static final long DAY = 86400000L;

    private static Calendar gmt(Date date) {
        return Document.calendar(date);
    }

    @Test
    public void monthsStepAcrossMonthAndYearEnds() {
        DataBase.IntervalSetMonth();
        Date first = DataBase.IntervalBegin();
        for (int i = 0; i < 12; i++) {
            Date end = DataBase.IntervalEnd();
            DataBase.IntervalNext();
            // Each step starts on the day after the previous end, every begin is a 1st, and every
            // end is the day before a 1st, including across month and year ends.
            assertEquals(end.getTime() + DAY, DataBase.IntervalBegin().getTime());
            assertEquals(1, gmt(DataBase.IntervalBegin()).get(Calendar.DATE));
            assertEquals(1, gmt(new Date(DataBase.IntervalEnd().getTime() + DAY)).get(Calendar.DATE));
        }
        assertEquals(gmt(first).get(Calendar.YEAR) + 1, gmt(DataBase.IntervalBegin()).get(Calendar.YEAR));
        assertEquals(gmt(first).get(Calendar.MONTH), gmt(DataBase.IntervalBegin()).get(Calendar.MONTH));
        for (int i = 0; i < 12; i++)
            DataBase.IntervalPrevious();
        // Twelve steps back return exactly to the first month, so a step back undoes a step
        // forward.
        assertEquals(first, DataBase.IntervalBegin());
    }

    @Test
    public void quartersWeeksAndCustomIntervals() {
        DataBase.IntervalSetQuarter();
        Calendar begin = gmt(DataBase.IntervalBegin());
        // Quarters begin in months 0, 3, 6 or 9 of Calendar's zero-based numbering.
        assertEquals(0, begin.get(Calendar.MONTH) % 3);
        for (int i = 0; i < 4; i++)
            DataBase.IntervalNext();
        assertEquals(begin.get(Calendar.YEAR) + 1, gmt(DataBase.IntervalBegin()).get(Calendar.YEAR));
        assertEquals(begin.get(Calendar.MONTH), gmt(DataBase.IntervalBegin()).get(Calendar.MONTH));

        DataBase.IntervalSetWeek();
        assertEquals(Calendar.MONDAY, gmt(DataBase.IntervalBegin()).get(Calendar.DAY_OF_WEEK));
        // Begin and end are both day starts, so a seven-day week has six days between them.
        assertEquals(6 * DAY, DataBase.IntervalEnd().getTime() - DataBase.IntervalBegin().getTime());

        // The custom begin is 5000 ms past day 20 and is cut back to day 20, which gives the
        // ten-day range 20..29; one step back moves by that length to days 10..19.
        DataBase.IntervalSet(new Date(20 * DAY + 5000), new Date(29 * DAY));
        DataBase.IntervalPrevious();
        assertEquals(10 * DAY, DataBase.IntervalBegin().getTime());
        assertEquals(19 * DAY, DataBase.IntervalEnd().getTime());
    }

    @Test
    public void currentDateIsTodayAtMidnightAsUtc() {
        long now = DataBase.CurrentDate().getTime() + DataBase.CurrentTime().getTime();
        // CurrentDate is a UTC midnight and CurrentTime is the offset into the day. Their sum,
        // read as GMT, shows the local date and hour, so local wall-clock time is held as if it
        // were UTC.
        assertEquals(0, DataBase.CurrentDate().getTime() % DAY);
        Calendar local = Calendar.getInstance();
        assertEquals(local.get(Calendar.DATE), gmt(new Date(now)).get(Calendar.DATE));
        assertEquals(local.get(Calendar.HOUR_OF_DAY), gmt(new Date(now)).get(Calendar.HOUR_OF_DAY));
    }
}
