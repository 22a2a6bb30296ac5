/*
 * Checks the static validators behind the identity fields. verifyNid needs ten ASCII digits whose
 * last digit matches the check computed from the first nine. verifyBirthDate needs a four-digit
 * Jalali year, a month from 1 to 12 and a day within that month's length.
 */
package com.syrodor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrodor.AppTestBase;

import org.junit.Test;

/** The owner's national id and birth date rules that creating or editing an account checks. */
public class UtilIdentityTest extends AppTestBase {

    @Test
    public void verifyNidChecksTheTenthDigit() {
        assertTrue(Util.verifyNid("0499370899"));      // sum % 11 = 2: check digit 11 - 2
        assertTrue(Util.verifyNid("1000000011"));      // sum % 11 = 1: check digit 1
        // Each rejected id below differs from a valid one by one change: the check digit, the
        // length, a letter, or the script of its digits.
        assertFalse(Util.verifyNid("0499370898"));
        assertFalse(Util.verifyNid("1000000010"));
        assertFalse(Util.verifyNid("049937089"));
        assertFalse(Util.verifyNid("04993708a9"));
        // Persian digits are refused even when they spell a valid id.
        assertFalse(Util.verifyNid("۰۴۹۹۳۷۰۸۹۹"));
    }

    @Test
    public void verifyBirthDateTakesJalaliDaysPerMonth() {
        assertTrue(Util.verifyBirthDate("1360/07/03"));
        // Either "/" or "-" may separate the parts, and month and day need no leading zero.
        assertTrue(Util.verifyBirthDate("1360-7-3"));
        // 31 is allowed in month 6 but rejected in month 7.
        assertTrue(Util.verifyBirthDate("1360/06/31"));
        // Month 12 accepts day 30 here.
        assertTrue(Util.verifyBirthDate("1360/12/30"));
        assertFalse(Util.verifyBirthDate("1360/07/31"));
        assertFalse(Util.verifyBirthDate("1360/13/01"));
        assertFalse(Util.verifyBirthDate("1360/00/10"));
        assertFalse(Util.verifyBirthDate("1360/01/00"));
        // A two-digit year is refused.
        assertFalse(Util.verifyBirthDate("60/01/01"));
        // A trailing separator makes the whole string fail.
        assertFalse(Util.verifyBirthDate("1360/01/01/"));
        assertFalse(Util.verifyBirthDate(""));
        // Persian digits are refused, as in verifyNid.
        assertFalse(Util.verifyBirthDate("۱۳۶۰/۰۷/۰۳"));
    }
}
