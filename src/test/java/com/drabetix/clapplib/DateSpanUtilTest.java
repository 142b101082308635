/*
 * Checks DateSpanUtil.toString's short age labels from a fixed START, so the results do not depend
 * on the day the tests run.
 */
package com.drabetix.clapplib;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad rows' and cards' "posted ... ago" spans. */
@RunWith(RobolectricTestRunner.class)
public class DateSpanUtilTest {

    private static final DateTime START = new DateTime(2026, 1, 1, 0, 0, 0);

    @Test
    public void shortSpanNamesTheLargestUnitAndTheNext() {
        // 400 days is one non-leap year of 365 days plus 35 days, which makes one month. Two lines
        // down, 5 days and 5 hours keeps only "5d", while 2 days and 5 hours keeps both units.
        assertEquals("1y:1m", DateSpanUtil.toString(START, START.plusDays(400)));
        assertEquals("2d:5h", DateSpanUtil.toString(START, START.plusDays(2).plusHours(5)));
        assertEquals("5d", DateSpanUtil.toString(START, START.plusDays(5).plusHours(5)));
        assertEquals("moments", DateSpanUtil.toString(START, START));
    }
}
