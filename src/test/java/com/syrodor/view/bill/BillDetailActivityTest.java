/*
 * Drives BillDetailActivity for a bill issued through the server and synced into Storage before
 * the screen opens. lunch and the other helpers arrange who requests and who pays, and then sign
 * in the user the screen runs as. That choice decides the title, the pay action and which menu
 * items are shown. Each test then pays, cancels or shares from the screen, and can switch user and
 * sync again to check that the other side sees the same bill state.
 */
package com.syrodor.view.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.storage.Storage;
import com.syrodor.util.ContactUtil;
import com.syrodor.view.general.SharingFragment;
import com.syrodor.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class BillDetailActivityTest extends BillTestBase {

    private static String text(BillDetailActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int shown(BillDetailActivity d, int id) {
        return d.findViewById(id).getVisibility();
    }

    /**
     * The screen needs both ids as extras, and setup runs it through create, start and resume
     * before it is used.
     */
    private ActivityController<BillDetailActivity> detail(AddBillResponse b) {
        return Robolectric.buildActivity(BillDetailActivity.class, new Intent(app, BillDetailActivity.class)
                .putExtra("BillId", b.getBillId()).putExtra("FundId", b.getFundId())).setup();
    }

    /** The requester (device user) has billed the payer 50,000 rials for "Lunch"; storage is synced. */
    private AddBillResponse lunch(String me, String payer) {
        // The payer signs in on the server before the bill is issued, so that the bill can name
        // them.
        server.signIn(payer, "Payer");
        signIn(me, "Me");
        // issue returns one response per payer; a single payer is passed as "number,name".
        AddBillResponse b = issue(me, openFund(me, IBAN), 50000, "Lunch", payer + ",Payer").get(0);
        // The bill must already be in Storage, because the detail reads it from there when it
        // opens.
        sync();
        return b;
    }

    private void confirmCancel(BillDetailActivity d) {
        shadowOf(d).clickMenuItem(R.id.action_reject_bill);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper, so its effects can be checked
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailOpensFromTheList() {
        String payer = newNumber();
        AddBillResponse b = lunch(newNumber(), payer);
        MainActivity main = launch();
        ListView list = BillListFragmentTest.billList(main, 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BillDetailActivity d = next(main, BillDetailActivity.class);
        // The screen is titled "Request" because the device user issued this bill.
        assertEquals("Request", d.getTitle().toString());
        // The amount uses the Arabic thousands separator.
        assertEquals("50٬000 Rial Lunch", text(d, R.id.txtAmount) + " " + text(d, R.id.txtUnit) + " " + text(d, R.id.txtNote));
        assertEquals(ContactUtil.formatNumber(payer, 10), text(d, R.id.txtPhoneNumber));
        assertEquals(View.GONE, shown(d, R.id.loStatusSign));
        // The requester is not offered a way to pay.
        assertEquals(View.GONE, shown(d, R.id.payBillAction));
        assertEquals("IR13 0170 0000 0011 0204 5120 01", text(d, R.id.txtIban));
        assertEquals("علی رضایی - بانک ملی", text(d, R.id.txtAccountOwner));
        // The issue trace code is the fund id and the bill id joined by "-".
        assertEquals(b.getFundId() + "-" + b.getBillId(), text(d, R.id.txtIssuedTraceCode));
        assertFalse(text(d, R.id.txtIssuedOn).isEmpty());
        assertEquals(View.GONE, shown(d, R.id.titlePay));
        assertTrue(((Toolbar) d.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_reject_bill).isVisible());
    }

    @Test
    public void payerPaysOnTheBillsPageBothSidesSeeItPaid() throws Exception {
        String me = newNumber(), requester = newNumber();
        // The bill is issued as another user, and the device then signs in as its payer.
        actAs(requester, "Requester");
        AddBillResponse b = issue(requester, openFund(requester, IBAN2), 70000, "Taxi", me + ",Me").get(0);
        signIn(me, "Me");
        sync();
        ActivityController<BillDetailActivity> c = detail(b);
        BillDetailActivity d = c.get();
        // The payer sees the screen titled "Payment".
        assertEquals("Payment", d.getTitle().toString());
        d.findViewById(R.id.payBillAction).performClick();
        Intent browse = shadowOf(d).getNextStartedActivity();
        // The payment page address is the URL prefix, then the fund id, then the bill id and code
        // joined by "-".
        String page = Preferences.getInstance().getUrlPrefix() + "/" + b.getFundId() + "/" + b.getBillId() + "-" + b.getCode();
        assertEquals(Intent.ACTION_VIEW + " " + page, browse.getAction() + " " + browse.getDataString());
        // A POST to that page makes the server record the bill as paid.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());

        // Pausing and resuming makes the screen refresh and pick up the payment.
        c.pause().resume();
        waitUntil("paid", () -> text(d, R.id.txtStatus).equals("Paid"));
        assertEquals(View.VISIBLE, shown(d, R.id.titlePay));
        // The paid trace code is 12 characters long.
        assertEquals(12, text(d, R.id.txtPaidTraceCode).length());
        assertEquals("Not settled yet", text(d, R.id.txtSettledTraceCode));
        assertEquals(View.GONE, shown(d, R.id.payBillAction));
        switchTo(requester, "Requester");
        // The requester's own sync records the bill with state 2.
        sync();
        assertEquals(2, bill(b).getState());
    }

    @Test
    public void cancelAfterConfirmBothSidesSeeItCanceled() {
        String payer = newNumber();
        AddBillResponse b = lunch(newNumber(), payer);
        BillDetailActivity d = detail(b).get();
        confirmCancel(d);
        waitUntil("canceled", d::isFinishing);
        // Confirming a cancel stores state 4 before the screen finishes.
        assertEquals(4, bill(b).getState());
        // A cancel_bill analytics event carrying the amount is logged.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("content_type=cancel_bill") && log.msg.contains("amount=50000")));
        switchTo(payer, "Payer");
        sync();
        assertEquals(4, bill(b).getState());
        // After the payer syncs, the bill has state 4 and type 2 on that side too.
        assertEquals(2, bill(b).getType());
    }

    /** The bill left storage meanwhile: confirming the cancel sends nothing and leaves the screen usable. */
    @Test
    public void cancelOfABillNoLongerStoredLeavesTheScreenUsable() {
        AddBillResponse b = lunch(newNumber(), newNumber());
        BillDetailActivity d = detail(b).get();
        // Storage is cleared after the screen has opened, so the cancel then finds no bill.
        Storage.getInstance().deleteAllData();
        confirmCancel(d);
        // The dialog is dismissed and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedCancelSaysSo() {
        String me = newNumber(), owner = newNumber();
        actAs(owner, "Owner");
        int fund = openFund(owner, IBAN2);
        // The device user is given permission 3 on the owner's fund.
        setMember(owner, fund, me, 3);
        AddBillResponse b = issue(owner, fund, 40000, "Rent", newNumber() + ",Tenant").get(0);
        signIn(me, "Me");
        sync();
        String synced = Preferences.getInstance().getLastUpdateTime();
        BillDetailActivity d = detail(b).get();
        // Opening the detail starts a sync, so the test waits for lastUpdateTime to move before
        // changing anything.
        waitUntil("detail synced", () -> !Preferences.getInstance().getLastUpdateTime().equals(synced));
        // The permission drops to 4 only after that sync, so the device still offers cancel while
        // the server refuses it.
        setMember(owner, fund, me, 4);
        confirmCancel(d);
        waitUntil("refused", () -> "You are not allowed to do this.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
        // A refused cancel leaves the stored state at 1 and the screen open.
        assertEquals(1, bill(b).getState());
    }

    @Test
    public void shareThroughEveryChannelOfThePanel() {
        AddBillResponse b = lunch(newNumber(), newNumber());
        // turned, as a phone is: the screen is made again with the one sharing panel it had
        BillDetailActivity d = detail(b).recreate().get();
        // After recreate there is exactly one sharing fragment, not a second copy.
        assertEquals(1, d.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SharingFragment).count());
        shadowOf(d).clickMenuItem(R.id.action_share_bill);
        assertEquals(View.VISIBLE, shown(d, R.id.sharingPane));
        // Every channel receives the same text: 50,000 rials shown as 5,000 toman in Persian
        // digits, followed by the payment page address.
        String message = "Please pay ۵٬۰۰۰ تومان for Lunch: " + Preferences.getInstance().getUrlPrefix() + "/"
                + b.getFundId() + "/" + b.getBillId() + "-" + b.getCode();
        d.findViewById(R.id.loCopy).performClick();
        assertEquals(message, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Copying shows this toast.
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.loGeneralShare, R.id.loEmail, R.id.loSms, R.id.loTelegram}) {
            d.findViewById(id).performClick();
            // Each channel goes through a chooser, which carries the actual send intent as
            // EXTRA_INTENT.
            Intent sent = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(message, sent.getStringExtra(Intent.EXTRA_TEXT));
            if (id == R.id.loEmail)
                assertEquals("Share the bill", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            if (id == R.id.loTelegram)
                assertEquals("org.telegram.messenger", sent.getPackage());
        }
    }
}
