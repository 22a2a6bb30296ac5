package com.syrodor.storage.model;

import android.support.annotation.NonNull;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Calendar;
import java.util.Date;

import my.library.JalaliCalWrapper;

/**
 * The Jalali day of a moment: year, month (0-based, as JalaliCalWrapper takes it), day of month
 * and day of week (Calendar.SUNDAY..SATURDAY). Two moments of the same day give equal values and
 * the same format().
 */
public class ProcessedDate {

    /**
     * Weekday, day and month name, with the year only when it is not the current year.
     */
    private static final int GROUP_TITLE_FORMAT = JalaliCalWrapper.FORMAT_DATE_FULL
            | JalaliCalWrapper.FORMAT_ALPHABET | JalaliCalWrapper.FORMAT_NO_CURRENT_YEAR;

    private int year;
    private int month;
    private int dayOfMonth;
    private int dayOfWeek;

    /**
     * The parts are taken in the device's time zone.
     */
    public ProcessedDate(@NonNull Date date) {
        PersianCalendar pc = JalaliCalWrapper.getPersianCalendar(date);
        this.year = pc.getPersianYear();
        this.month = pc.getPersianMonth();
        this.dayOfMonth = pc.getPersianDay();
        this.dayOfWeek = pc.get(Calendar.DAY_OF_WEEK);
    }

    public ProcessedDate(int year, int month, int dayOfMonth, int dayOfWeek) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.dayOfWeek = dayOfWeek;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * The day's title in the bill list, for example "شنبه 5 مهر".
     */
    @NonNull
    public String format() {
        return JalaliCalWrapper.toJalali(year, month, dayOfMonth, dayOfWeek, 0, 0, 0, GROUP_TITLE_FORMAT);
    }
}
