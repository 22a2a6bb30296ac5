/*
 * Stand-in for PersianCalendar of the persianmaterialdatetimepicker library
 * (com.mohamadamin.persianmaterialdatetimepicker.utils), which no registry serves for this
 * pre-AndroidX app. A GregorianCalendar that also gives the Jalali (Persian solar hijri) date of
 * the moment it holds, in its own time zone; the conversion is done by ICU4J's
 * com.ibm.icu.util.PersianCalendar. Persian fields are computed on each read, so they follow
 * setTimeInMillis and setTimeZone. Months are 0-based (0 = Farvardin), as getPersianMonthName
 * takes them.
 */
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import com.ibm.icu.util.ULocale;

import java.util.GregorianCalendar;
import java.util.Locale;

public class PersianCalendar extends GregorianCalendar {

    // Makes ICU's Calendar.getInstance return its com.ibm.icu.util.PersianCalendar
    private static final ULocale ICU_PERSIAN = new ULocale("@calendar=persian");

    // Farvardin .. Esfand, indexed by the 0-based Persian month
    private static final String[] MONTH_NAMES = {
            "\u0641\u0631\u0648\u0631\u062F\u06CC\u0646",
            "\u0627\u0631\u062F\u06CC\u0628\u0647\u0634\u062A",
            "\u062E\u0631\u062F\u0627\u062F",
            "\u062A\u06CC\u0631",
            "\u0645\u0631\u062F\u0627\u062F",
            "\u0634\u0647\u0631\u06CC\u0648\u0631",
            "\u0645\u0647\u0631",
            "\u0622\u0628\u0627\u0646",
            "\u0622\u0630\u0631",
            "\u062F\u06CC",
            "\u0628\u0647\u0645\u0646",
            "\u0627\u0633\u0641\u0646\u062F"
    };

    // Indexed by Calendar.DAY_OF_WEEK: 1 = SUNDAY .. 7 = SATURDAY
    private static final String[] WEEK_DAY_NAMES = {
            "",
            "\u06CC\u06A9\u0634\u0646\u0628\u0647",
            "\u062F\u0648\u0634\u0646\u0628\u0647",
            "\u0633\u0647\u200C\u0634\u0646\u0628\u0647",
            "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647",
            "\u067E\u0646\u062C\u200C\u0634\u0646\u0628\u0647",
            "\u062C\u0645\u0639\u0647",
            "\u0634\u0646\u0628\u0647"
    };

    /** The current moment in the default time zone. */
    public PersianCalendar() {
        super();
    }

    /** The given moment in the default time zone. */
    public PersianCalendar(long millis) {
        super();
        setTimeInMillis(millis);
    }

    public int getPersianYear() {
        return toPersian().get(com.ibm.icu.util.Calendar.YEAR);
    }

    /** 0-based: 0 is Farvardin, 11 is Esfand. */
    public int getPersianMonth() {
        return toPersian().get(com.ibm.icu.util.Calendar.MONTH);
    }

    public int getPersianDay() {
        return toPersian().get(com.ibm.icu.util.Calendar.DAY_OF_MONTH);
    }

    /** The Jalali date and the time in digits, e.g. "1397/01/01 14:05". */
    public String getPersianMinimalTimeAndDate() {
        com.ibm.icu.util.Calendar persian = toPersian();
        return String.format(Locale.US, "%d/%02d/%02d %02d:%02d",
                persian.get(com.ibm.icu.util.Calendar.YEAR),
                persian.get(com.ibm.icu.util.Calendar.MONTH) + 1,
                persian.get(com.ibm.icu.util.Calendar.DAY_OF_MONTH),
                get(HOUR_OF_DAY), get(MINUTE));
    }

    /** @param month 0-based Persian month, as getPersianMonth() gives it */
    public static String getPersianMonthName(int month) {
        return MONTH_NAMES[month];
    }

    /** @param dayOfWeek a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY .. Calendar.SATURDAY) */
    public static String getPersianWeekDayName(int dayOfWeek) {
        return WEEK_DAY_NAMES[dayOfWeek];
    }

    // The wall-clock time of this calendar's zone, read by an ICU Persian calendar in UTC
    private com.ibm.icu.util.Calendar toPersian() {
        long millis = getTimeInMillis();
        com.ibm.icu.util.Calendar persian =
                com.ibm.icu.util.Calendar.getInstance(com.ibm.icu.util.TimeZone.GMT_ZONE, ICU_PERSIAN);
        persian.setTimeInMillis(millis + getTimeZone().getOffset(millis));
        return persian;
    }
}
