/*
 * Checks that ProcessedDate takes its Jalali day from the default time zone and starts a new
 * titled day at local midnight. It also checks that rebuilding a date from its stored parts gives
 * the same title.
 */
package com.syrodor.storage.model;

import static org.junit.Assert.assertEquals;

import com.syrodor.AppTestBase;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

/** The bill list's day groups: the Jalali day in the device's time zone, its title, and the stored form. */
public class ProcessedDateTest extends AppTestBase {

    @Test
    public void daysSplitAtLocalMidnightAndTitlesNameThem() {
        TimeZone before = TimeZone.getDefault();
        // Fixing the zone puts the two instants on either side of Tehran midnight, whatever zone
        // the machine runs in.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            ProcessedDate lastOf1402 = new ProcessedDate(new Date(1710879900000L));   // 2024-03-19 23:55 in Tehran
            ProcessedDate firstOf1403 = new ProcessedDate(new Date(1710880260000L));  // 2024-03-20 00:01 in Tehran
            assertEquals("سه‌شنبه 29 اسفند 1402", lastOf1402.format());
            assertEquals("چهارشنبه 1 فروردین 1403", firstOf1403.format());
            assertEquals(firstOf1403.format(), new ProcessedDate(new Date(1710923400000L)).format());   // 12:00 that day
            // Year, month, day of month and day of week are enough to rebuild an identical title.
            assertEquals(lastOf1402.format(), new ProcessedDate(lastOf1402.getYear(), lastOf1402.getMonth(),
                    lastOf1402.getDayOfMonth(), lastOf1402.getDayOfWeek()).format());
            ProcessedDate today = new ProcessedDate(new Date());
            // A date in the current year is titled without its year.
            assertEquals(-1, today.format().indexOf(String.valueOf(today.getYear())));
        } finally {
            // The machine's own zone is restored so that later tests are not shifted.
            TimeZone.setDefault(before);
        }
    }
}
