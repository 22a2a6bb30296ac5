/*
 * Drives pushes through SyrodorFMS while MainActivity runs. Each test signs a fresh number in,
 * opens the main screen from the splash screen and waits for the first sync, then hands a
 * RemoteMessage to a newly created service. The bill test checks the stored bill, the sound and
 * the snackbar that opens the bill. The news test checks the news popup, its link and an HTML
 * message dialog.
 */
package com.syrodor.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.view.SyrodorActivity;
import com.syrodor.view.bill.BillDetailActivity;
import com.syrodor.view.general.NewsPopup;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push while the app runs, delivered to the app's messaging service as the push service delivers it. */
public class SyrodorFMSTest extends AppTestBase {

    private MainActivity startMain() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the sounds play here
        String number = newNumber();
        signIn(number, "Me");
        MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        // A non-empty last update time marks the first sync as done.
        waitUntil("the first sync", () -> !Preferences.getInstance().getLastUpdateTime().equals(""));
        return main;
    }

    private static void push(Map<String, String> data, String title, String body) {
        Robolectric.buildService(SyrodorFMS.class).create().get().onMessageReceived(new RemoteMessage(data, title, body));
    }

    /**
     * Depth-first search for a view with this id whose text equals the given text. Unlike
     * Screens.find, it does not skip hidden views, and every view with this id must be a TextView
     * for the cast to hold.
     */
    private static View find(View view, int id, String text) {
        if (view.getId() == id && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void billPush() throws Exception {
        MainActivity main = startMain();
        OtherUser payee = new OtherUser(server, newNumber(), "Payee");
        JsonObject bill = payee.issueBill(Preferences.getInstance().getUserPhoneNumber(), 20000, "lunch");
        int billId = bill.get("bill_id").getAsInt(), fundId = bill.get("fund_id").getAsInt();

        // The push data comes from the server's diff for this bill, and the title is padded with
        // newlines. The snackbar is later matched on the bare 'New bill'.
        push(payee.billPush(billId), "\nNew bill\n", "Payee asks you to pay");
        // The bill is looked up right after the push, without running the looper first.
        assertNotNull(Storage.getInstance().getBill(billId, fundId));
        // The player is a field of the SyrodorActivity base, read by reflection to check that the
        // issue sound was started.
        Field player = SyrodorActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        ShadowMediaPlayer sound = shadowOf((MediaPlayer) player.get(main));
        assertEquals(R.raw.issue, sound.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        waitUntil("the snackbar", () -> find(main.getWindow().getDecorView(), R.id.txtTitle, "New bill") != null);
        View snack = find(main.getWindow().getDecorView(), R.id.txtTitle, "New bill");
        ((View) snack.getParent().getParent()).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(billId, detail.getIntExtra("BillId", -1));
        assertEquals(fundId, detail.getIntExtra("FundId", -1));
    }

    @Test
    public void newsPush() {
        MainActivity main = startMain();
        Map<String, String> news = new HashMap<>();
        news.put("subject", "Nowruz");
        news.put("body", "Happy new year");
        news.put("label", "Read more");
        news.put("href", server.urlPrefix() + "/news");
        push(news, "Nowruz", "Happy new year");
        waitUntil("the news popup", () -> shadowOf(app).getLatestPopupWindow() instanceof NewsPopup);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Happy new year", ((TextView) popup.getContentView().findViewById(R.id.txtBody)).getText().toString());
        TextView link = popup.getContentView().findViewById(R.id.txtLink);
        ((ClickableSpan[]) ((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class))[0].onClick(link);
        assertEquals(server.urlPrefix() + "/news", shadowOf(main).getNextStartedActivity().getDataString());
        // Dismissing the popup and showing it again under the toolbar checks that it can be shown
        // anew.
        popup.dismiss();
        popup.showAsDropDown(main.findViewById(R.id.toolbar));
        assertTrue(popup.isShowing());

        // A push with only html_message must end in a showing dialog.
        push(Collections.singletonMap("html_message", "<b>Service notice</b>"), "Notice", "");
        waitUntil("the message popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
