/*
 * Checks DateUtils' duration formats and its wall-clock range test. For the range test, the
 * default time zone is moved so the current local time falls at chosen hours.
 */
package com.jalrono.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void durationsLeaveOutZeroPartsAndUseSingulars() {
        // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, and the seconds are dropped. 59000
        // ms, under a minute, gives an empty string.
        assertEquals("1 day 1 hr 1 min", DateUtils.formatDurationMillis(90061000L));
        assertEquals("2 hrs 30 mins", DateUtils.formatDurationMillis(9000000L));
        assertEquals("", DateUtils.formatDurationMillis(59000L));
        // 1505 minutes is 1 day and 65 minutes, shown as 1h 5m.
        assertEquals("1 day, 1h 5m", DateUtils.formatMinutes(1505));
        assertEquals("0h 45m", DateUtils.formatMinutes(45));
    }

    @Test
    public void timeRangesHoldOnBothSidesOfMidnight() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is restored in finally, so later tests see the real one.
        try {
            atLocalTime(0, 10);
            // A range whose end comes before its start wraps past midnight: 00:10 and 23:45 fall
            // inside 23:30 to 00:30, and noon does not.
            assertTrue(DateUtils.isTimeBetween("23:30:00", "00:30:00"));
            assertFalse(DateUtils.isTimeBetween("09:00:00", "17:00:00"));
            atLocalTime(23, 45);
            assertTrue(DateUtils.isTimeBetween("23:30:00", "00:30:00"));
            atLocalTime(12, 0);
            assertFalse(DateUtils.isTimeBetween("23:30:00", "00:30:00"));
            assertTrue(DateUtils.isTimeBetween("09:00:00", "17:00:00"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Makes the device's wall clock read hour:minute now, by choosing its time zone. */
    private static void atLocalTime(int hour, int minute) {
        long day = DateUtils.MILLIS_PER_DAY;
        // This is the offset that moves the current UTC time of day to the target, taken modulo a
        // day; adding a day first keeps it non-negative. For 00:10 when UTC reads 12:00: (600000 -
        // 43200000 + 86400000) % 86400000 = 43800000.
        long offset = ((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day + day) % day;
        // Offsets of half a day or more are shifted down by a day, into the range of -12 to +12
        // hours. In the example, 43800000 becomes -42600000 (-11:50), and 12:00 UTC still reads
        // 00:10.
        if (offset >= day / 2) {
            offset -= day;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }
}
