package com.jalrono.lib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void durationsLeaveOutZeroPartsAndUseSingulars() {
        assertEquals("1 day 1 hr 1 min", DateUtils.formatDurationMillis(90061000L));
        assertEquals("2 hrs 30 mins", DateUtils.formatDurationMillis(9000000L));
        assertEquals("", DateUtils.formatDurationMillis(59000L));
        assertEquals("1 day, 1h 5m", DateUtils.formatMinutes(1505));
        assertEquals("0h 45m", DateUtils.formatMinutes(45));
    }
}
