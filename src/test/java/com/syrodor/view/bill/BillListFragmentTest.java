/*
 * Tests the bills tab of the main screen: how its rows are grouped by day, ordered newest first,
 * told apart as requests or payments, and narrowed by the toolbar search. The helpers billList,
 * text and notes let each test read rows by building them straight from the list's adapter. Bills
 * reach Storage in one of two ways: through the real server via issue, or injected as a diff via
 * apply. launch then runs the splash screen and the first sync before any row is read.
 */
package com.syrodor.view.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.storage.model.ProcessedDate;
import com.syrodor.view.main.MainActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

public class BillListFragmentTest extends BillTestBase {

    /**
     * Shows pager page 3, which holds the bill list, then blocks until the adapter holds exactly
     * rows entries. This lets the caller index rows 0 to rows-1 without a race against the sync
     * that fills the list.
     */
    static ListView billList(MainActivity main, int rows) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        ListView list = main.findViewById(R.id.elstList);
        waitUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row through the adapter and joins their notes with "|", giving a single string
     * per list state. For example, two rows give "Taxi|کتاب". An empty list gives "".
     */
    static String notes(ListView list) {
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            notes.append(i > 0 ? "|" : "").append(text(list.getAdapter().getView(i, null, list), R.id.txtNote));
        return notes.toString();
    }

    @Test
    public void groupedByDayNewestFirstRequestAndPayToldApart() {
        String me = newNumber(), other = newNumber();
        actAs(other, "Other");
        issue(other, openFund(other, IBAN2), 20000, "Pay me", me + ",Me");
        signIn(me, "Me");
        int fund = openFund(me, IBAN);
        issue(me, fund, 30000, "Pay you", other + ",Other");
        // Two days back (2 × 86400000 ms) puts the injected bill on a different day from the two
        // issued now, so it must open its own day group.
        String old = time(java.lang.System.currentTimeMillis() - 2 * 86400000L);
        // Injected straight into Storage as a sync diff, so the server never holds this bill. Its
        // created, modified and display times all carry the old date.
        apply("{'bills':[{'bill_id':7,'fund_id':" + fund + ",'code':'c','amount':'10000','note':'Old','payer_number':'"
                + other + "','requester':'" + me + "','state':'request','created':'" + old + "','modified':'" + old
                + "','display':'" + old + "'}]}");
        ListView list = billList(launch(), 3);
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++)
            rows[i] = list.getAdapter().getView(i, null, list);
        // "Pay me" was issued before "Pay you" yet is listed after it, which shows the order is
        // newest first. The two-day-old bill comes last.
        assertEquals("Pay you|Pay me|Old", text(rows[0], R.id.txtNote) + "|" + text(rows[1], R.id.txtNote) + "|"
                + text(rows[2], R.id.txtNote));
        assertEquals(new ProcessedDate(new Date()).format(), text(rows[0], R.id.txtGroupTitle));
        // Row 1 falls on the same day as row 0, so it has no day header of its own. Row 2 is on
        // another day, so it shows its header.
        assertEquals(View.GONE, rows[1].findViewById(R.id.loBillGroup).getVisibility());
        assertEquals(View.VISIBLE, rows[2].findViewById(R.id.loBillGroup).getVisibility());
        assertNotEquals(text(rows[0], R.id.txtGroupTitle), text(rows[2], R.id.txtGroupTitle));
        // Row 0 is my own request, so it shows the request icon. Row 1 is a bill someone asked me
        // to pay, so it shows the pay icon and hides the account line.
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.imgRequest).getVisibility());
        assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.imgPay).getVisibility());
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.imgPay).getVisibility());
        assertEquals(View.GONE, rows[1].findViewById(R.id.txtAccount).getVisibility());
    }

    @Test
    public void searchFromTheMenuAfterTypingStops() {
        String me = newNumber(), taxi = newNumber();
        signIn(me, "Me");
        int fund = openFund(me, IBAN);
        issue(me, fund, 20000, "کتاب", newNumber() + ",Books");
        issue(me, fund, 30000, "Taxi", taxi + ",Driver");
        MainActivity main = launch();
        ListView list = billList(main, 2);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Drops the first two characters of the number and adds a leading 0, giving its local
        // form. It then maps each ASCII digit to the Persian digit at the same offset from '۰'.
        // The search must match these digits to the stored number.
        String persianDigits = ("0" + taxi.substring(2)).chars().mapToObj(c -> String.valueOf((char) (c - '0' + '۰')))
                .reduce("", String::concat);
        // Each pair is a query and the notes expected after it. The first query spells the word
        // with a different kaf letter than the stored note. An empty query brings back both bills,
        // newest first.
        String[][] searches = {{"كتاب", "کتاب"}, {persianDigits, "Taxi"}, {"", "Taxi|کتاب"}};
        for (String[] s : searches) {
            String before = notes(list);
            search.setQuery(s[0], false);
            // Until 200 ms after the query changes, the list must be unchanged, so the search runs
            // only once typing has stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(before, notes(list));
            // After another 60 ms, the filtered list is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            waitUntil(s[1], () -> notes(list).equals(s[1]));
        }
    }
}
