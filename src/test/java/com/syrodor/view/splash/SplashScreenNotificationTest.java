/*
 * Simulates taps on push notifications by starting the splash with the notification's action and
 * its data as string extras. The bill case checks three things: the bill is stored straight from
 * the extras, the splash finishes into MainActivity and then BillDetailActivity, and a later push
 * replaces the bill only when its modified stamp is newer. The message case checks that a
 * NewsPopup with the pushed subject appears over MainActivity.
 */
package com.syrodor.view.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.view.bill.BillDetailActivity;
import com.syrodor.view.general.NewsPopup;
import com.syrodor.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** A tapped notification: the system starts the splash with the notification's action and the push data as extras. */
public class SplashScreenNotificationTest extends AppTestBase {

    /**
     * Each map entry becomes one String extra under its own key, the way the system hands push
     * data to the tapped activity.
     */
    private static Intent tapped(String action, Map<String, String> data) {
        Intent intent = new Intent(action);
        for (Map.Entry<String, String> e : data.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        return intent;
    }

    @Test
    public void billNotificationStoresAndOpensTheBill() throws Exception {
        String number = newNumber();
        signIn(number, "Me");
        OtherUser payee = new OtherUser(server, newNumber(), "Payee");
        JsonObject bill = payee.issueBill(number, 25000, "taxi");
        int billId = bill.get("bill_id").getAsInt(), fundId = bill.get("fund_id").getAsInt();
        // The same map is changed and sent again below, so it must be mutable.
        Map<String, String> data = payee.billPush(billId);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                tapped("com.syrodor.SHOW_BILL_DETAIL", data)).setup().get();
        // The stored amount is checked right after setup, so the bill must come from the extras
        // and not from a later sync.
        assertEquals(25000, Storage.getInstance().getBill(billId, fundId).getAmount());
        assertTrue(splash.isFinishing());
        BillDetailActivity detail = next(next(splash, MainActivity.class), BillDetailActivity.class);
        // BillDetailActivity is expected to get the ids under the extras "BillId" and "FundId"; -1
        // is only the default for a missing extra.
        assertEquals(billId, detail.getIntent().getIntExtra("BillId", -1));
        assertEquals(fundId, detail.getIntent().getIntExtra("FundId", -1));

        // A copy that is not newer than the stored bill leaves it; a newer one replaces it.
        data.put("amount", "26000");
        // Only the amount has changed; the modified stamp is still the server's, so the store
        // keeps 25000.
        Robolectric.buildActivity(SplashScreen.class, tapped("com.syrodor.SHOW_BILL_DETAIL", data)).setup();
        assertEquals(25000, Storage.getInstance().getBill(billId, fundId).getAmount());
        // A stamp far in the future is newer than the stored one, so this copy's 26000 wins.
        data.put("modified", "2100-01-01T00:00:00.000Z");
        Robolectric.buildActivity(SplashScreen.class, tapped("com.syrodor.SHOW_BILL_DETAIL", data)).setup();
        assertEquals(26000, Storage.getInstance().getBill(billId, fundId).getAmount());
    }

    @Test
    public void messageNotificationShowsTheMessage() {
        signIn(newNumber(), "Me");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                tapped("com.syrodor.SHOW_MESSAGE", Map.of("subject", "Nowruz", "body", "Happy new year"))).setup().get();
        next(splash, MainActivity.class);
        // The popup appears some time after MainActivity starts, so the test polls for it.
        waitUntil("the news popup", () -> shadowOf(app).getLatestPopupWindow() instanceof NewsPopup);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Nowruz", ((TextView) popup.getContentView().findViewById(R.id.txtTitle)).getText().toString());
    }
}
