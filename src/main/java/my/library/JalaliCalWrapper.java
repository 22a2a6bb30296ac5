/*
 * Formats dates as Jalali (Persian calendar) strings through the PersianCalendar class, in the
 * default time zone. A Date is turned into year, zero-based month, day, weekday and time fields,
 * which the eight-argument toJalali lays out according to a bit mask. The low nibble picks one
 * date style, the next nibble picks one time style, and three higher flags switch on month names,
 * dropping the current year and 12-hour time. Each call reads the clock again to find the current
 * Jalali year.
 */
package my.library;

import android.support.annotation.NonNull;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"WeakerAccess"})
public class JalaliCalWrapper {

	private static final String LOG_TAG = "JalaliCalWrapper";

	// Only one value from each mask may be set; combined values such as FULL|LONG (0x0C) match no
	// case, and that part of the output is left empty.
	public static final int FORMAT_DATE_MASK    = 0x000F;
	public static final int FORMAT_DATE_FULL       = 0x0008;
	public static final int FORMAT_DATE_LONG       = 0x0004;
	public static final int FORMAT_DATE_SHORT      = 0x0002;
	public static final int FORMAT_DATE_VERY_SHORT = 0x0001;
	public static final int FORMAT_DEFAULT         = FORMAT_DATE_LONG;

	public static final int FORMAT_TIME_MASK    = 0x00F0;
	public static final int FORMAT_TIME_HMS     = 0x0020;
	public static final int FORMAT_TIME_HM      = 0x0010;

	// These flags are independent of the masks and of each other, so they can be ORed with any
	// date and time style.
	public static final int FORMAT_NO_CURRENT_YEAR    = 0x0200;
	public static final int FORMAT_ALPHABET    = 0x0100;
	public static final int FORMAT_12    = 0x0400;

	public static final String PM_POSTFIX = "\u0628.\u0638";
	public static final String AM_POSTFIX = "\u0642.\u0638";

	// Plain mutable holder for broken-down date and time fields.
	public static class YMDHMS {
		public int year;
		public int month;
		public int day;
		public int dayOfWeek;
		public int hour;
		public int minute;
		public int second;

		/**
		 * Sets hour, minute and second to zero.
		 */
		public YMDHMS(int year, int month, int day, int dayOfWeek) {
			this(year, month, day, dayOfWeek, 0, 0, 0);
		}
		public YMDHMS(int year, int month, int day, int dayOfWeek, int hour, int minute, int second) {
			this.year = year;
			this.month = month;
			this.day = day;
			this.dayOfWeek = dayOfWeek;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}
	}

	// Uses FORMAT_DATE_LONG only, so the result has a numeric year/month/day and no time.
	public static String toJalali(@NonNull Date gregorianDate) {
		return toJalali(gregorianDate, FORMAT_DEFAULT);
	}

	@NonNull
	public static PersianCalendar getPersianCalendar(@NonNull Date gregorianDate) {
		PersianCalendar pc = new PersianCalendar();
		// The zone is set before the instant, so the Jalali fields come from the device's local
		// time.
		pc.setTimeZone(TimeZone.getDefault());
		pc.setTimeInMillis(gregorianDate.getTime());
		return pc;
	}

	@NonNull
	public static String toJalali(@NonNull Date gregorianDate, int format) {
		PersianCalendar pc = getPersianCalendar(gregorianDate);
		return toJalali(pc.getPersianYear(), pc.getPersianMonth(), pc.getPersianDay(), pc.get(Calendar.DAY_OF_WEEK), pc.get(Calendar.HOUR_OF_DAY), pc.get(Calendar.MINUTE), pc.get(Calendar.SECOND), format);
	}

	@NonNull
	public static String toJalali(int year, int month, int day, int dayOfWeek, int hour, int minute, int second, int format) {
		String jMonthName = PersianCalendar.getPersianMonthName(month);
		String jWeekName = PersianCalendar.getPersianWeekDayName(dayOfWeek);
		String date = "";

		// Built anew on each call from the current clock, so FORMAT_NO_CURRENT_YEAR compares
		// against the year at the moment of formatting.
		int currentYear = getPersianCalendar(new Date()).getPersianYear();


		int dateFormat = (format & FORMAT_DATE_MASK);
		int timeFormat = (format & FORMAT_TIME_MASK);
		boolean alphabet = (format & FORMAT_ALPHABET) == FORMAT_ALPHABET;
		// True, so the year is printed, unless FORMAT_NO_CURRENT_YEAR is set and the year equals
		// the current one.
		boolean currentYearDiffer = !(((format & FORMAT_NO_CURRENT_YEAR) == FORMAT_NO_CURRENT_YEAR) && year == currentYear);
		boolean format12 = ((format & FORMAT_12) == FORMAT_12);

		// The month is a zero-based index and is printed as month + 1. For example, SHORT|TIME_HM
		// with year 1402, month 0, day 5, 14:07 gives "2/1/5", the U+200F " - " U+200E separator,
		// then "14:07".
		switch (dateFormat) {
			case FORMAT_DATE_VERY_SHORT:
				if (alphabet) {
					date = String.format(Locale.US, "%d %s", day, jMonthName);
				} else {
					date = String.format(Locale.US, "%d/%d", month + 1, day);
				}
				break;
			case FORMAT_DATE_SHORT:
				if (alphabet) {
					if (currentYearDiffer)
						date = String.format(Locale.US, "%d %s %d", day, jMonthName, year % 100);
					else
						date = String.format(Locale.US, "%d %s", day, jMonthName);
				} else {
					if (currentYearDiffer)
						date = String.format(Locale.US, "%d/%d/%d", year % 100, month + 1, day);
					else
						date = String.format(Locale.US, "%d/%d", month + 1, day);
				}
				break;
			case FORMAT_DATE_LONG:
				if (alphabet) {
					if (currentYearDiffer)
						date = String.format(Locale.US, "%d %s %d", day, jMonthName, year);
					else
						date = String.format(Locale.US, "%d %s", day, jMonthName);
				} else {
					if (currentYearDiffer)
						date = String.format(Locale.US, "%d/%d/%d", year, month + 1, day);
					else
						date = String.format(Locale.US, "%d/%d", month + 1, day);
				}
				break;
			case FORMAT_DATE_FULL:
				if (alphabet) {
					if (currentYearDiffer)
						date = String.format(Locale.US, "%s %d %s %d", jWeekName, day, jMonthName, year);
					else
						date = String.format(Locale.US, "%s %d %s", jWeekName, day, jMonthName);
				} else {
					// FULL without names prints day/month/year, the reverse of the year/month/day
					// order used by SHORT and LONG.
					if (currentYearDiffer)
						date = String.format(Locale.US, "%s %d/%d/%d", jWeekName, day, month + 1, year);
					else
						date = String.format(Locale.US, "%s %d/%d", jWeekName, day, month + 1);
				}
				break;
		}

		String amPmMarker = "";
		int tmpHour = hour;
		// Hour 0 becomes 12 with AM_POSTFIX, and hour 13 becomes 1 with PM_POSTFIX; the decision
		// rests on the 24-hour value, before it is reduced.
		if (format12) {
			amPmMarker = (hour < 12) ? AM_POSTFIX : PM_POSTFIX;
			tmpHour = hour % 12;
			if (tmpHour == 0)
				tmpHour = 12;
		}
		// In 12-hour mode the hour is space-padded to two columns, while the 24-hour HM form
		// leaves it unpadded.
		switch (timeFormat) {
			case FORMAT_TIME_HM:
				// A separator is added only when a date part was produced, so a time-only mask
				// gives just the time.
				if (!date.equals(""))
					date += "\u200F - \u200E";
				date += (format12) ?
								String.format(Locale.US, "%2d:%02d %s", tmpHour, minute, amPmMarker) :
								String.format(Locale.US, "%d:%02d", tmpHour, minute);
				break;
			case FORMAT_TIME_HMS:
				if (!date.equals(""))
					date += " \u060C ";
				date += (format12) ?
								String.format(Locale.US, "%2d:%02d:%02d %s", tmpHour, minute, second, amPmMarker) :
								String.format(Locale.US, "%2d:%02d:%02d", tmpHour, minute, second);
				break;
		}

		return date;
	}

}
