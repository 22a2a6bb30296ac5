/*
 * Tests the new-bill page, the main screen's default tab. It checks what the page refuses before
 * opening IssueActivity, how it regroups the amount with thousands marks while typing, and how a
 * Toman amount becomes Rials. Each test signs in and launches, then types through request and
 * reads the toast or the started IssueActivity.
 */
package com.syrodor.view.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.util.Util;
import com.syrodor.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewBillFragmentTest extends BillTestBase {

    @Test
    public void newBillOpensTheIssueScreenRefusingNoAmountTooLittleAndBadNotes() {
        signIn(newNumber(), "Me");
        MainActivity main = launch();
        // The main screen opens on pager item 2, the new-bill page.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // Exactly 100 'n' characters, the longest note the page accepts.
        String note100 = new String(new char[100]).replace('\0', 'n');
        // Each case is amount, note and expected toast. An empty amount fails parsing, "0" counts
        // as no amount, 9999 is one under the 10000 minimum, a note of spaces counts as empty, and
        // 101 characters are one too many.
        String[][] refused = {{"", "x", "The amount is not valid."}, {"0", "x", "Please enter the amount."},
                {"9999", "x", "The amount must be at least 10000 Rial."}, {"10000", "  ", "Please write a note."},
                {"10000", note100 + "n", "The note is too long."}};
        for (String[] c : refused) {
            request(main, c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            // Any refusal must start no activity.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // The spaces around the 100 characters are trimmed, so the note passes and is sent as
        // exactly note100.
        request(main, "10000", " " + note100 + " ");
        // The amount field shows 10000 with the Arabic thousands separator U+066C.
        assertEquals("10\u066c000", ((EditText) main.findViewById(R.id.txtAmount)).getText().toString());
        IssueActivity issue = next(main, IssueActivity.class);
        assertEquals(10000, issue.getIntent().getLongExtra("Amount", 0));
        assertEquals(note100, issue.getIntent().getStringExtra("Note"));
        assertEquals("10٬000 ریال: " + note100, issue.getSupportActionBar().getSubtitle().toString());
    }

    /** A digit typed inside a grouped amount: the marks move, the cursor stays after the digit. */
    @Test
    public void aDigitTypedInsideTheAmountIsRegrouped() {
        signIn(newNumber(), "Me");
        EditText amount = launch().findViewById(R.id.txtAmount);
        amount.setText("123456");
        amount.setSelection(3);
        amount.getText().insert(3, "7");
        // "123456" shows as "123٬456", and the cursor sits after "123". Inserting 7 there gives
        // "1237٬456", which is regrouped to "1٬237٬456". The cursor lands at index 5, right after
        // the 7, and "456" appears once, so no digits were duplicated.
        assertEquals("1\u066c237\u066c456", amount.getText().toString());
        assertEquals(5, amount.getSelectionStart());
        assertEquals(1, Util.countOccurrence(amount.getText().toString(), "456"));
    }

    @Test
    public void tomanAmountsAreTenRials() {
        signIn(newNumber(), "Me");
        // Toman is set before launch so the page reads it when it is built.
        Preferences.getInstance().setUseToman(true);
        MainActivity main = launch();
        request(main, "999", "x");
        // The 10000 Rial minimum is shown as 1000 Toman, so 999 Toman is refused.
        assertEquals("The amount must be at least 1000 Toman.", ShadowToast.getTextOfLatestToast());
        request(main, "1000", "x");
        // 1000 Toman is passed on as 10000, ten Rials per Toman.
        assertEquals(10000, next(main, IssueActivity.class).getIntent().getLongExtra("Amount", 0));
    }
}
