package com.syrodor.util;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.syrodor.Constants;
import com.syrodor.Preferences;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Fund;

import java.text.DecimalFormat;

import org.jetbrains.annotations.Contract;

/**
 * Has no instance state; every member is static, so callers use it without constructing it.
 */
public class Util {
    /**
     * Mode values for formatCurrency; any other value is handled like FORMAT_RIAL. The N_UNIT
     * modes add a fixed suffix and the TOMAN modes divide the amount by 10 first.
     */
    public static final int FORMAT_RIAL = 0, FORMAT_RIAL_N_UNIT = 1, FORMAT_TOMAN = 2, FORMAT_TOMAN_N_UNIT = 3;
    /**
     * Mode values for formatIban; a value outside these three makes it return an empty string.
     */
    public static final int IBAN_FORMAT_NORMALIZED = 0, IBAN_FORMAT_SEPARATED = 1, IBAN_FORMAT_SEPARATED_NO_CODE = 2;

    public static final String RIGHT_TO_LEFT_MARK = "\u200f";
    public static final String LEFT_TO_RIGHT_MARK = "\u200e";


    /**
     * Public grouping formatter for callers, e.g. 1234567 gives "1,234,567". formatCurrency uses
     * its own private formatters, so changing this pattern does not change currency output.
     */
    @NonNull
    public static DecimalFormat numberFormatter = new DecimalFormat("#,###");

    /**
     * Rewrites Persian and Arabic digits as Latin ones. On the first such digit it converts the
     * whole range start..end, not just from that index. If none is found it returns null, which
     * tells Android to accept the typed text unchanged. Conversion is one char for one char, so
     * the result has the range's length.
     */
    @Nullable
    public static InputFilter FILTER_TO_LATIN_DIGITS = new InputFilter() {
        @Override
        @Nullable
        public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isPersianDigit(c) || isArabicDigit(c)) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    CharSequence result = toLatinDigits(new String(v));

                    // Styled input keeps its spans: they are copied onto the new text, with end
                    // capped at the result's length.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(result);
                        TextUtils.copySpansFrom((Spanned) source, start, end > sp.length() ? sp.length() : end, null, sp, 0);
                        return sp;
                    } else {
                        return result;
                    }
                }
            }

            return null;
        }
    };
    /**
     * Mirror of FILTER_TO_LATIN_DIGITS: any Latin or Arabic digit causes the whole inserted range
     * to be rewritten with toPersianDigits. Input with no such digit returns null and is kept as
     * typed.
     */
    @Nullable
    public static InputFilter FILTER_TO_PERSIAN_DIGITS = new InputFilter() {
        @Override
        @Nullable
        public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isLatinDigit(c) || isArabicDigit(c)) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    CharSequence result = toPersianDigits(new String(v));

                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(result);
                        TextUtils.copySpansFrom((Spanned) source, start, end > sp.length() ? sp.length() : end, null, sp, 0);
                        return sp;
                    } else {
                        return result;
                    }
                }
            }

            return null;
        }
    };

    @NonNull
    public static NonValidRemoverFilter
            FILTER_AMOUNT = new NonValidRemoverFilter("[^0-9\u06f0-\u06f9\u0660-\u0669\u066c]"),
            FILTER_DIGITS_ONLY = new NonValidRemoverFilter("[^0-9\u06f0-\u06f9\u0660-\u0669]"),
            FILTER_IBAN_ONLY = new NonValidRemoverFilter("[^0-9\u06f0-\u06f9\u0660-\u0669]");


    /**
     * Deletes every char that matches nonValidSet. Unlike the digit filters it never returns null,
     * so it always replaces the inserted text, even when nothing was removed.
     */
    public static class NonValidRemoverFilter implements InputFilter {
        /**
         * Handed to String.replaceAll, so it is a regex; with a character class each match removes
         * one char.
         */
        private String nonValidSet;

        NonValidRemoverFilter(String nonValidSet) {
            super();
            this.nonValidSet = nonValidSet;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Only the inserted range start..end is processed; e.g. inserting "12a3" through
            // FILTER_DIGITS_ONLY yields "123".
            char[] v = new char[end - start];
            TextUtils.getChars(source, start, end, v, 0);
            CharSequence result = new String(v).replaceAll(nonValidSet, "");

            // The result can be shorter than the range, so end is capped at its length before
            // spans are copied.
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(result);
                TextUtils.copySpansFrom((Spanned) source, start, end > sp.length() ? sp.length() : end, null, sp, 0);
                return sp;
            } else {
                return result;
            }
        }
    }


    @NonNull
    public static String getInitial(@Nullable String name) {
        String first = "";

        if (name != null) {

            name = name.trim();
            int l = name.length();

            if (l > 0) {
                if (name.matches("[0-9 ]+")) {
                    // Phone number
                    name = name.replaceAll(" ", "");
                    l = name.length();
                    int d = (l - 2 < 0) ? 0 : l - 2;
                    first = name.substring(d);
                } else {
                    first = name.substring(0, 1);
                    int l2 = name.lastIndexOf(" ") + 1;
                    // After trim the last char is never a space, so l2 < length holds whenever a
                    // space exists; l2 > 0 is the test that a space was found at all.
                    if (l2 > 0 && l2 < name.length()) {
                        first += "\u200C" + name.substring(l2, l2 + 1);
                    }
                }
            }
        }

        return first;
    }

    /**
     * Applies the letter mapping and then the digit mapping. The two change disjoint chars, so
     * swapping their order gives the same result. Null passes through as null.
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String getNormalizedPersian(@Nullable String persianStr) {
        return getNormalizedPersianDigitsOnly(getNormalizedPersianLettersOnly(persianStr));
    }

    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String getNormalizedPersianLettersOnly(@Nullable String persianStr) {
        if (persianStr != null) {
            int l = persianStr.length();

            StringBuilder sb = new StringBuilder(l);
            for (int i = 0; i < l; i++) {
                char c = persianStr.charAt(i);

                if (c == '\u064a') {
                    c = '\u06cc';
                } else if (c == '\u0643') {
                    c = '\u06a9';
                }

                sb.append(c);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Turns both Latin and Arabic digits into Persian ones and leaves everything else alone, the
     * same output as toPersianDigits; e.g. "a1٢" becomes "a۱۲".
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String getNormalizedPersianDigitsOnly(@Nullable String persianStr) {
        if (persianStr != null) {
            int l = persianStr.length();

            StringBuilder sb = new StringBuilder(l);
            for (int i = 0; i < l; i++) {
                char c = persianStr.charAt(i);

                switch (c) {
                    case '0':
                        c = '۰';
                        break;
                    case '1':
                        c = '۱';
                        break;
                    case '2':
                        c = '۲';
                        break;
                    case '3':
                        c = '۳';
                        break;
                    case '4':
                        c = '۴';
                        break;
                    case '5':
                        c = '۵';
                        break;
                    case '6':
                        c = '۶';
                        break;
                    case '7':
                        c = '۷';
                        break;
                    case '8':
                        c = '۸';
                        break;
                    case '9':
                        c = '۹';
                        break;
                    case '٠': // Arabic zero
                        c = '۰';
                        break;
                    case '١': // Arabic one
                        c = '۱';
                        break;
                    case '٢': // Arabic two
                        c = '۲';
                        break;
                    case '٣': // Arabic three
                        c = '۳';
                        break;
                    case '٤': // Arabic four
                        c = '۴';
                        break;
                    case '٥': // Arabic five
                        c = '۵';
                        break;
                    case '٦': // Arabic six
                        c = '۶';
                        break;
                    case '٧': // Arabic seven
                        c = '۷';
                        break;
                    case '٨': // Arabic eight
                        c = '۸';
                        break;
                    case '٩': // Arabic nine
                        c = '۹';
                        break;
                }

                sb.append(c);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Turns Persian and Arabic digits into Latin ones, one char for one char, so lengths and span
     * offsets stay valid; "۱۲a" becomes "12a". FILTER_TO_LATIN_DIGITS relies on this.
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String toLatinDigits(@Nullable String persianStr) {
        if (persianStr != null) {
            int l = persianStr.length();

            StringBuilder sb = new StringBuilder(l);
            for (int i = 0; i < l; i++) {
                char c = persianStr.charAt(i);

                switch (c) {
                    case '۰': // Persian zero
                        c = '0';
                        break;
                    case '۱': // Persian one
                        c = '1';
                        break;
                    case '۲': // Persian two
                        c = '2';
                        break;
                    case '۳': // Persian three
                        c = '3';
                        break;
                    case '۴': // Persian four
                        c = '4';
                        break;
                    case '۵': // Persian five
                        c = '5';
                        break;
                    case '۶': // Persian six
                        c = '6';
                        break;
                    case '۷': // Persian seven
                        c = '7';
                        break;
                    case '۸': // Persian eight
                        c = '8';
                        break;
                    case '۹': // Persian nine
                        c = '9';
                        break;
                    case '٠': // Arabic zero
                        c = '0';
                        break;
                    case '١': // Arabic one
                        c = '1';
                        break;
                    case '٢': // Arabic two
                        c = '2';
                        break;
                    case '٣': // Arabic three
                        c = '3';
                        break;
                    case '٤': // Arabic four
                        c = '4';
                        break;
                    case '٥': // Arabic five
                        c = '5';
                        break;
                    case '٦': // Arabic six
                        c = '6';
                        break;
                    case '٧': // Arabic seven
                        c = '7';
                        break;
                    case '٨': // Arabic eight
                        c = '8';
                        break;
                    case '٩': // Arabic nine
                        c = '9';
                        break;
                }

                sb.append(c);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Latin and Arabic digits become Persian, and every other char passes through the default
     * branch; "12a" becomes "۱۲a". FILTER_TO_PERSIAN_DIGITS relies on this. Null input returns
     * null.
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    public static String toPersianDigits(@Nullable String persianStr) {
        if (persianStr != null) {
            int l = persianStr.length();

            StringBuilder sb = new StringBuilder(l);
            for (int i = 0; i < l; i++) {
                char c = persianStr.charAt(i);

                switch (c) {
                    case '0':
                        c = '۰'; // Persian zero
                        break;
                    case '1':
                        c = '۱'; // Persian One
                        break;
                    case '2':
                        c = '۲'; // Persian Two
                        break;
                    case '3':
                        c = '۳'; // Persian Three
                        break;
                    case '4':
                        c = '۴'; // Persian Four
                        break;
                    case '5':
                        c = '۵'; // Persian Five
                        break;
                    case '6':
                        c = '۶'; // Persian Six
                        break;
                    case '7':
                        c = '۷'; // Persian Seven
                        break;
                    case '8':
                        c = '۸'; // Persian Eight
                        break;
                    case '9':
                        c = '۹'; // Persian Nine
                        break;
                    case '٠': // Arabic zero
                        c = '۰';
                        break;
                    case '١': // Arabic one
                        c = '۱';
                        break;
                    case '٢': // Arabic two
                        c = '۲';
                        break;
                    case '٣': // Arabic three
                        c = '۳';
                        break;
                    case '٤': // Arabic four
                        c = '۴';
                        break;
                    case '٥': // Arabic five
                        c = '۵';
                        break;
                    case '٦': // Arabic six
                        c = '۶';
                        break;
                    case '٧': // Arabic seven
                        c = '۷';
                        break;
                    case '٨': // Arabic eight
                    {
                        c = '۸';
                        break;
                    }
                    case '٩': // Arabic nine
                    {
                        c = '۹';
                        break;
                    }
                    default: {
                        // Keep it intact
                    }
                }

                sb.append(c);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Tests the ten Arabic digits. With isLatinDigit and isPersianDigit it covers three disjoint
     * sets, which the filters use to find chars that need converting.
     */
    @Contract(pure = true)
    public static boolean isArabicDigit(char c) {
        switch (c) {
            case '١':
                return true;
            case '٢':
                return true;
            case '٣':
                return true;
            case '٤':
                return true;
            case '٥':
                return true;
            case '٦':
                return true;
            case '٧':
                return true;
            case '٨':
                return true;
            case '٩':
                return true;
            case '٠':
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts only ASCII '0' to '9'; unlike Character.isDigit, it rejects digits of other scripts.
     */
    @Contract(pure = true)
    public static boolean isLatinDigit(char c) {
        switch (c) {
            case '0':
                return true;
            case '1':
                return true;
            case '2':
                return true;
            case '3':
                return true;
            case '4':
                return true;
            case '5':
                return true;
            case '6':
                return true;
            case '7':
                return true;
            case '8':
                return true;
            case '9':
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts only the ten Persian digits listed, so isPersianDigit('1') is false.
     */
    @Contract(pure = true)
    public static boolean isPersianDigit(char c) {
        switch (c) {
            case '۰':
                return true;
            case '۱':
                return true;
            case '۲':
                return true;
            case '۳':
                return true;
            case '۴':
                return true;
            case '۵':
                return true;
            case '۶':
                return true;
            case '۷':
                return true;
            case '۸':
                return true;
            case '۹':
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds a fixed suffix after the grouped number; the literal space in the pattern separates the
     * two.
     */
    @NonNull
    private static DecimalFormat amountFormatterRial = new DecimalFormat("#,### \u0631\u06cc\u0627\u0644");
    /**
     * Adds a second fixed suffix and is used only after the amount has been divided by 10.
     */
    @NonNull
    private static DecimalFormat amountFormatterToman = new DecimalFormat("#,### \u062a\u0648\u0645\u0627\u0646");
    /**
     * Groups digits with no suffix and serves both FORMAT_RIAL and FORMAT_TOMAN.
     */
    @NonNull
    private static DecimalFormat amountFormatter = new DecimalFormat("#,###");

    /**
     * Uses FORMAT_TOMAN_N_UNIT, so the amount is divided by 10 and gets the suffix.
     */
    @NonNull
    public static String formatCurrency(long amount) {
        return formatCurrency(amount, FORMAT_TOMAN_N_UNIT);
    }

    @NonNull
    public static String formatCurrency(long amount, int mode) {
        String formatted;
        switch (mode) {
            case FORMAT_RIAL_N_UNIT:
                formatted = amountFormatterRial.format(amount);
                break;
            case FORMAT_TOMAN_N_UNIT:
                formatted = amountFormatterToman.format(amount / 10);
                break;
            case FORMAT_TOMAN:
                formatted = amountFormatter.format(amount / 10);
                break;
            case FORMAT_RIAL:
            default:
                formatted = amountFormatter.format(amount);
                break;
        }

        return formatted.replaceAll(",", "\u066c");
    }

    /**
     * Spaces are removed first, so input that is already grouped gets regrouped from scratch; null
     * gives "". NORMALIZED returns the stripped text, SEPARATED splits it into groups of four from
     * the start, and SEPARATED_NO_CODE first splits off two chars and then groups by four. With
     * NO_CODE, "AB123456789" becomes "AB ", "1234 ", "5678 " and "9", giving "AB 1234 5678 9".
     */
    public static String formatIban(@Nullable String iban, int mode) {
        StringBuilder sb = new StringBuilder();

        if (iban != null) {
            iban = iban.trim().replaceAll(" ", "");

            int i = 0;
            switch (mode) {
                case IBAN_FORMAT_NORMALIZED:
                    sb.append(iban);
                    break;
                case IBAN_FORMAT_SEPARATED_NO_CODE:
                    // The two leading characters form their own group
                    if (2 < iban.length()) {
                        sb.append(iban.substring(0, 2)).append(' ');
                        i = 2;
                    }
                    // falls through
                case IBAN_FORMAT_SEPARATED:
                    // The strict < keeps one to four chars for the tail appended below, never an
                    // empty group; "12345678" gives "1234 5678" with no trailing space.
                    while (i + 4 < iban.length()) {
                        sb.append(iban.substring(i, i + 4)).append(' ');
                        i += 4;
                    }
                    sb.append(iban.substring(i));
                    break;
            }
        }

        // For an unknown mode nothing was appended, so the result is "".
        return sb.toString().trim();
    }

    /**
     * Maps API levels 1 to 28 to version labels; any other value, including later levels, keeps
     * the bare "Android".
     */
    @NonNull
    public static String getOsVersion() {
        String r = "Android";

        switch (Build.VERSION.SDK_INT) {
            case 1:
                r = "Android 1.0";
                break;
            case 2:
                r = "Android 1.1";
                break;
            case 3:
                r = "Android 1.5";
                break;
            case 4:
                r = "Android 1.6";
                break;
            case 5:
                r = "Android 2.0";
                break;
            case 6:
                r = "Android 2.0.1";
                break;
            case 7:
                r = "Android 2.1";
                break;
            case 8:
                r = "Android 2.2";
                break;
            case 9:
                r = "Android 2.3";
                break;
            case 10:
                r = "Android 2.3.3";
                break;
            case 11:
                r = "Android 3.0";
                break;
            case 12:
                r = "Android 3.1";
                break;
            case 13:
                r = "Android 3.2";
                break;
            case 14:
                r = "Android 4.0";
                break;
            case 15:
                r = "Android 4.0.3";
                break;
            case 16:
                r = "Android 4.1";
                break;
            case 17:
                r = "Android 4.2";
                break;
            case 18:
                r = "Android 4.3";
                break;
            case 19:
                r = "Android 4.4";
                break;
            case 20:
                r = "Android 4.4 Watch";
                break;
            case 21:
                r = "Android 5.0";
                break;
            case 22:
                r = "Android 5.1";
                break;
            case 23:
                r = "Android 6.0";
                break;
            case 24:
                r = "Android 7.0";
                break;
            case 25:
                r = "Android 7.1";
                break;
            case 26:
                r = "Android 8.0";
                break;
            case 27:
                r = "Android 8.1";
                break;
            case 28:
                r = "Android 9.0";
                break;
        }
        return r;
    }

    /**
     * Drops the manufacturer when the model already starts with it, compared case-sensitively.
     * Manufacturer "acme" with model "X1" gives "Acme X1". With model "acme X1" only the model is
     * used, capitalized to "Acme X1". In the joined form only the manufacturer is capitalized and
     * the model is kept as is.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }

        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Reads and parses indices 0 to 9, so only input accepted by PATTERN_NID reaches the loop.
     * Weights run from 10 down to 2 over the first nine digits. For "123456789" the sum is 210 and
     * 210 mod 11 is 1, so "1234567891" passes and any other tenth digit fails.
     */
    public static boolean verifyNid(@NonNull String value) {
        // Weighted checksum of the first nine digits against the tenth
        boolean result = false;
        int c, s = 0;
        if (value.matches(Constants.PATTERN_NID)) {
            for (int i = 0; i < 9; i++)
                s = s + (Integer.parseInt(String.valueOf(value.charAt(i))) * (10 - i));
            s %= 11;
            c = Integer.parseInt(String.valueOf(value.charAt(9)));
            // For remainders of 2 or more the check digit is 11 minus the remainder; e.g. a
            // remainder of 3 requires 8.
            if (((s < 2) && (c == s)) || ((s >= 2) && (c + s == 11))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Dashes become slashes first, so both separators go through the same pattern check and split.
     * The month must be 1 to 12. The day may reach 31 in the first six months and 30 in the rest,
     * with no per-year change. Month 7 with day 31 fails because daysPerMonth[6] is 30.
     */
    public static boolean verifyBirthDate(@NonNull String value) {
        value = value.replaceAll("-", "/");

        if (!value.matches(Constants.PATTERN_BIRTH_DATE)) {
            return false;
        }

        String[] parts = value.split("/");
        Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);

        int[] daysPerMonth = new int[]{31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30};

        return (month >= 1) && (month <= 12)
                && (day >= 1) && (day <= daysPerMonth[month - 1]);
    }

    /**
     * Uppercases the first letter at the start and after each whitespace char. Non-letters before
     * a letter keep the flag set, so "(ab cd" becomes "(Ab Cd". Other letters are never
     * lowercased. Empty or null input is returned as is.
     */
    private static String capitalize(@NonNull String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        char[] arr = text.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Covers the whole string; e.g. "abab" with "ab" gives 2.
     */
    public static int countOccurrence(@NonNull String s, @NonNull String sub) {
        return countOccurrence(s, sub, 0, s.length());
    }

    /**
     * Counts the matches that lie wholly before end. Overlapping matches are counted, because the
     * search resumes one character after each hit.
     */
    public static int countOccurrence(@NonNull String s, @NonNull String sub, int start, int end) {
        // start is where the first search begins. Matches are found in increasing order, so the
        // loop stops at the first one that crosses end. For "abab", "ab", 0, 3: the hit at 0
        // counts, while the hit at 2 ends at 4 and stops the loop, giving 1.
        int subLength = sub.length();
        int count = 0;
        int lastIndex = s.indexOf(sub, start);

        while (lastIndex != -1 && lastIndex + subLength <= end) {
            count++;
            lastIndex = s.indexOf(sub, lastIndex + 1);
        }

        return count;
    }

    /**
     * Joins ids with bare commas, so {3, 5} gives "3,5"; null or empty arrays give "".
     */
    @NonNull
    public static String getCommaSeparatedList(@Nullable int[] ids) {
        StringBuilder sb = new StringBuilder();

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }

                sb.append(ids[i]);
            }
        }

        return sb.toString();
    }


    /**
     * Same join, with ", " inside parentheses, so {3, 5} gives "(3, 5)"; null or empty arrays give
     * "()".
     */
    @NonNull
    @Contract(pure = true)
    public static String arrayToSqlSet(@Nullable int[] ids) {
        StringBuilder sb = new StringBuilder("(");

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }

                sb.append(ids[i]);
            }
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Picks the other party's name for a bill. Received bills use the contact name for the payer
     * number. For other bills, a verified fund gives its own name. Any other fund gives the
     * requester's contact name, or the account owner when there is no requester. A fund that is
     * not found also gives the account owner.
     */
    @NonNull
    public static String getPearName(@NonNull Bill bill) {
        Storage storage = Storage.getInstance();
        String pearName;
        int billType = bill.getType();

        if (billType == Bill.TYPE_RECEIVE) {
            pearName = storage.getContactDisplayName(bill.getPayerNumber());
        } else {
            Fund fund = storage.getFund(bill.getFundId());

            if (fund != null) {
                if (fund.getType() == Fund.TYPE_VERIFIED) {
                    pearName = fund.getName();
                } else {
                    String requester = bill.getRequester();

                    if (requester != null) {
                        pearName = storage.getContactDisplayName(requester);
                    } else {
                        pearName = bill.getAccountOwner();
                    }
                }
            } else {
                pearName = bill.getAccountOwner();
            }
        }

        return pearName;
    }

    /**
     * Joins the stored URL prefix and a path with one slash: the prefix gains a trailing slash if
     * it lacks one, and the trimmed path loses one leading slash. Prefix "base" with " /items "
     * gives "base/items". Only one slash is removed, so "//items" gives "base//items".
     */
    public static String makeFullUrl(String url) {
        Preferences preferences = Preferences.getInstance();
        String prefix = preferences.getUrlPrefix();

        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        url = url.trim();

        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        url = prefix + url;

        return url;
    }

    /**
     * Logs each key and value at debug level. Values are concatenated, so null prints as "null"
     * and other objects use toString.
     */
    public static void logBundle(String tag, @Nullable Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Log.d(tag, "Key: [" + key + "] - Value: [" + bundle.get(key) + "]");
            }
        } else {
            Log.d(tag, "Given bundle is null!");
        }
    }
}
