/*
 * Tests FilterActivity from the bill list's menu. It picks only canceled bills of one account,
 * survives the screen being paused and resumed, hands the filter back to the list, and then clears
 * it through the caption. Bills are set up through the server so that one account holds an unpaid,
 * a paid and a canceled bill and the other holds a paid one.
 */
package com.syrodor.view.filter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.view.bill.BillTestBase;
import com.syrodor.view.main.MainActivity;

import org.junit.Test;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;

public class FilterActivityTest extends BillTestBase {

    @Test
    public void canceledOfOneAccountThenTheCaptionResets() {
        String me = newNumber(), payer = newNumber() + ",Payer";
        signIn(me, "Me");
        // Two accounts, a and b. The filter later picks a by the fund id at the end of its row's
        // subtitle.
        int a = openFund(me, IBAN), b = openFund(me, IBAN2);
        // Three bills to the same payer in account a: the first stays unpaid, the second is paid
        // and the third is canceled.
        List<AddBillResponse> inA = issue(me, a, 10000, "A", payer, payer, payer);
        server.payBill(inA.get(1).getBillId());
        cancel(me, a, inA.get(2).getBillId());
        server.payBill(issue(me, b, 10000, "B", payer).get(0).getBillId());
        MainActivity main = launch();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        ListView list = main.findViewById(R.id.elstList);
        // The default list shows three rows: a's unpaid and paid bills and b's paid bill. The
        // canceled bill is hidden.
        waitUntil("not paid and paid", () -> list.getAdapter().getCount() == 3);

        shadowOf(main).clickMenuItem(R.id.action_filter);
        FilterActivity filter = next(main, FilterActivity.class);
        // These three taps leave only Canceled checked, as the single row awaited later shows.
        filter.findViewById(R.id.chkFilterNotPaid).performClick();
        filter.findViewById(R.id.chkFilterPaid).performClick();
        filter.findViewById(R.id.chkFilterCanceled).performClick();
        ViewGroup accounts = filter.findViewById(R.id.loAccountList);
        // One row per account. Only the row whose subtitle ends with ": " and a's id is tapped.
        assertEquals(2, accounts.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = accounts.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtSubtitle)).getText().toString().endsWith(": " + a))
                row.performClick();
        }
        // away and back before continue, as when a call comes in: the picks stay
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Runs the whole pause, save-state, stop, restart, start and resume sequence the system
        // would run. The picks must still hold afterwards.
        host.callActivityOnPause(filter);
        host.callActivityOnSaveInstanceState(filter, new Bundle());
        host.callActivityOnStop(filter);
        host.callActivityOnRestart(filter);
        host.callActivityOnStart(filter);
        host.callActivityOnResume(filter);
        filter.findViewById(R.id.actionContinue).performClick();
        // Hands the filter's result intent to the main screen, as Android would on finish, so the
        // list reloads with it.
        shadowOf(main).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Only the canceled bill of account a is left.
        waitUntil("canceled of A", () -> list.getAdapter().getCount() == 1);
        TextView caption = main.findViewById(R.id.filterTitle);
        assertEquals("حساب 2001، Canceled", caption.getText().toString());

        // Tapping the caption drops the filter: the caption hides and the list returns to its
        // three default rows.
        caption.performClick();
        assertEquals(View.GONE, caption.getVisibility());
        waitUntil("default again", () -> list.getAdapter().getCount() == 3);
    }
}
