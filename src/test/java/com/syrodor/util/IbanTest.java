/*
 * Exercises the static Iban helpers. verifyIban takes only upper-case "IR" followed by exactly 24
 * digits whose ISO 13616 mod-97 check holds. A three-digit bank code maps to a name and to a logo
 * resource name, and each of these is empty for an unknown code.
 */
package com.syrodor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrodor.AppTestBase;

import org.junit.Test;

/** The IBAN rules an account rests on: the form, the mod-97 check, and the bank a code names. */
public class IbanTest extends AppTestBase {

    @Test
    public void verifyIbanTakesOnlyIrWith24DigitsPassingMod97() {
        assertTrue(Iban.verifyIban("IR130170000000110204512001"));
        assertTrue(Iban.verifyIban("IR590150000000999888777666"));
        // Changing only the last digit breaks the mod-97 remainder.
        assertFalse(Iban.verifyIban("IR130170000000110204512002"));
        // Swapping the two check digits alone is enough to fail.
        assertFalse(Iban.verifyIban("IR310170000000110204512001"));
        // The country prefix is case-sensitive.
        assertFalse(Iban.verifyIban("ir130170000000110204512001"));
        // 23 digits after "IR" are one short of the required length.
        assertFalse(Iban.verifyIban("IR13017000000011020451200"));
        assertFalse(Iban.verifyIban("IR"));
        // isMatched returns false on null rather than throwing.
        assertFalse(Iban.isMatched(null));
    }

    @Test
    public void everyKnownBankCodeHasANameAndALogo() {
        assertEquals("بانک ملی", Iban.getBankName("017"));
        assertEquals("bank_017", Iban.getBankLogoFileName("017"));
        assertEquals("", Iban.getBankName("099"));
        assertEquals("", Iban.getBankLogoFileName("099"));
        int banks = 0;
        // Every three-digit code from 000 to 999 is tried, zero-padded as the IBAN carries it.
        for (int code = 0; code < 1000; code++) {
            String logo = Iban.getBankLogoFileName(String.format("%03d", code));
            if (!logo.isEmpty()) {
                banks++;
                assertEquals("bank_" + String.format("%03d", code), logo);
                // getIdentifier returns 0 when no drawable has that name, so each named logo must
                // exist in the app's resources.
                assertNotEquals(logo, 0, app.getResources().getIdentifier(logo, "drawable", app.getPackageName()));
                assertFalse(Iban.getBankName(String.format("%03d", code)).isEmpty());
            }
        }
        // Exactly 34 codes name a bank.
        assertEquals(34, banks);
    }
}
