/*
 * Tests the forms tab end to end against the test server. It covers creating a form, with or
 * without an account first, editing and removing it, sharing and browsing its page, a detail
 * screen for an unknown form, the creation screen's checks, and how a form's URL is built.
 * giveFund and giveForm set up data through the app's own CloudWrapper, and call turns each
 * callback into a blocking return. formTab, list and openFirst navigate the main screen, back
 * hands a finished screen's result to its starter as Android does, and fetch reads the served form
 * page over HTTP.
 */
package com.syrodor.view.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.Response;
import com.syrodor.cloud.form.AddFormResponse;
import com.syrodor.cloud.fund.AddFundResponse;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Form;
import com.syrodor.view.account.AccountActivity;
import com.syrodor.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FormJobsTest extends AppTestBase {

    /** With no account to issue from, create offers to make one, then goes on to the form. */
    @Test
    public void createWithoutAccountMakesAccountFirst() {
        signIn(newNumber(), "Ali");
        MainActivity main = formTab();
        // The user has no account yet, so create first asks whether to make one.
        list(main).findViewById(R.id.actionCreate).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts AccountActivity for a result, not the form screen.
        Intent account = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        // A successful result from the account screen makes the main screen go on to FormActivity.
        shadowOf(main).receiveResult(account, Activity.RESULT_OK, null);
        next(main, FormActivity.class);
    }

    /** The only account is picked, a fixed amount, note and remark are sent, the form is listed. */
    @Test
    public void createFormIsListed() {
        String me = newNumber();
        signIn(me, "Ali");
        int fundId = giveFund(me);
        MainActivity main = formTab();
        list(main).findViewById(R.id.actionCreate).performClick();
        FormActivity create = next(main, FormActivity.class);
        // With one account, it is picked without asking, and its id is shown.
        assertTrue(((TextView) create.findViewById(R.id.txtFundId)).getText().toString().contains("" + fundId));
        ((SwitchCompat) create.findViewById(R.id.amountSwitch)).setChecked(false);
        ((EditText) create.findViewById(R.id.txtAmount)).setText("50000");
        // The amount is regrouped with the U+066C mark, as on the new-bill page.
        assertEquals("50\u066c000", ((EditText) create.findViewById(R.id.txtAmount)).getText().toString());
        ((SwitchCompat) create.findViewById(R.id.noteSwitch)).setChecked(false);
        ((EditText) create.findViewById(R.id.txtNote)).setText("Rent");
        ((SwitchCompat) create.findViewById(R.id.remarkSwitch)).setChecked(true);
        ((EditText) create.findViewById(R.id.txtRemark)).setText("Flat number?");
        create.findViewById(R.id.actionCreate).performClick();
        waitUntil("the form is created", create::isFinishing);
        // Passes the create screen's result to the main screen, which then refreshes the list.
        back(main, create);
        ListView rows = list(main).findViewById(R.id.elstList);
        waitUntil("the form is listed", () -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Rent", ((TextView) row.findViewById(R.id.txtNote)).getText().toString());
        // The stored form is read by the id in the row's cursor. With the amount switch off, the
        // amount is fixed and stored as typed (50000).
        Form form = Storage.getInstance().getForm(formIdAt(rows, 0));
        assertEquals(fundId, form.getFundId());
        assertEquals(50000, form.getAmount());
        assertEquals("Flat number?", form.getRemark());
    }

    /** Detail, edit to a free amount and a new note, PUT, the detail shows the change. */
    @Test
    public void editForm() {
        String me = newNumber();
        signIn(me, "Ali");
        giveForm(me, giveFund(me), 50000);
        MainActivity main = formTab();
        FormDetailActivity detail = openFirst(main);
        detail.findViewById(R.id.imgEdit).performClick();
        FormActivity edit = next(detail, FormActivity.class);
        // The edit screen opens filled with the stored note.
        assertEquals("Rent", ((EditText) edit.findViewById(R.id.txtNote)).getText().toString());
        ((SwitchCompat) edit.findViewById(R.id.amountSwitch)).setChecked(true);
        ((EditText) edit.findViewById(R.id.txtNote)).setText("Rent May");
        edit.findViewById(R.id.actionCreate).performClick();
        waitUntil("the form is saved", edit::isFinishing);
        back(detail, edit);
        TextView note = detail.findViewById(R.id.txtNote);
        waitUntil("the detail shows the new note", () -> note.getText().toString().equals("Rent May"));
        Form form = Storage.getInstance().getForm(formIdAt(list(main).findViewById(R.id.elstList), 0));
        // Turning the amount switch on makes the amount free, which is stored as 0.
        assertEquals(0, form.getAmount());
        assertEquals("Rent May", form.getNote());
    }

    /** Menu, confirm, PUT {"active":false}, the form is gone from the list and its page. */
    @Test
    public void removeForm() throws Exception {
        String me = newNumber();
        signIn(me, "Ali");
        giveForm(me, giveFund(me), 50000);
        MainActivity main = formTab();
        FormDetailActivity detail = openFirst(main);
        // The sharing text is the form's URL. Fetching it before and after removal shows the
        // server stops serving the page.
        String url = detail.getSharingText();
        assertEquals(200, fetch(url).status);
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_remove_form));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the form is removed", detail::isFinishing);
        back(main, detail);
        ListView rows = list(main).findViewById(R.id.elstList);
        waitUntil("the list is empty", () -> rows.getAdapter().getCount() == 0);
        // A 404 after removal means the server no longer has the form active.
        assertEquals(404, fetch(url).status);
    }

    /** The sharing panel copies the form's URL; browsing opens that URL, whose page the server serves. */
    @Test
    public void shareAndBrowseForm() throws Exception {
        String me = newNumber();
        signIn(me, "Ali");
        AddFormResponse made = giveForm(me, giveFund(me), 50000);
        MainActivity main = formTab();
        FormDetailActivity detail = openFirst(main);
        // A form's URL is the server's prefix, then "/", then the form id, "-" and its code.
        String url = server.urlPrefix() + "/" + made.getFormId() + "-" + made.getCode();
        detail.findViewById(R.id.actionShare).performClick();
        View panel = detail.findViewById(R.id.sharingPane);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.loCopy).performClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.actionBrowseForm).performClick();
        Intent browse = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(url, browse.getDataString());
        Page page = fetch(url);
        assertEquals(200, page.status);
        // The served page carries the note and the amount grouped with commas. The body is printed
        // if the check fails.
        assertTrue(page.body, page.body.contains("Rent") && page.body.contains("50,000"));
    }

    /** A form id the app has not stored (yet): the detail shows no form, goes through a sync, and browses nowhere. */
    @Test
    public void detailOfAFormNotStored() {
        String me = newNumber();
        signIn(me, "Ali");
        giveFund(me);
        FormDetailActivity detail = Robolectric.buildActivity(FormDetailActivity.class,
                new Intent(app, FormDetailActivity.class).putExtra(FormDetailActivity.PARAM_FORM_ID, 424242)).setup().get();
        boolean[] stored = new boolean[1];
        // The observer fires when Storage takes in new data, which shows that the sync's result
        // was stored.
        Storage.getInstance().addDataObserver(() -> stored[0] = true);
        detail.syncInBackground();
        waitUntil("the sync is stored", () -> stored[0]);
        long told = java.lang.System.currentTimeMillis();
        // Gives the screen 200 ms past the store to react to the change before browse is tried.
        waitUntil("the screen is told", () -> java.lang.System.currentTimeMillis() > told + 200);
        detail.findViewById(R.id.actionBrowseForm).performClick();
        // With no form, browse starts nothing and the screen stays open.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(detail.isFinishing());
    }

    /** FormFragment's checks, in the order it makes them; only the form that passes them all is sent. */
    @Test
    public void formChecks() {
        String me = newNumber();
        signIn(me, "Ali");
        giveFund(me);
        giveFund(me);
        MainActivity main = formTab();
        list(main).findViewById(R.id.actionCreate).performClick();
        FormActivity create = next(main, FormActivity.class);
        SwitchCompat amountSwitch = create.findViewById(R.id.amountSwitch);
        EditText amount = create.findViewById(R.id.txtAmount);
        EditText note = create.findViewById(R.id.txtNote);
        EditText remark = create.findViewById(R.id.txtRemark);

        // Create with no account picked is refused first, even though two accounts exist.
        expectToast(create, R.string.b_form_message_no_fund_selected);
        create.findViewById(R.id.loFund).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView funds = create.findViewById(R.id.fund_list);
        waitUntil("the funds are listed", () -> funds.getAdapter() != null && funds.getAdapter().getCount() == 2);
        // The first listed account is picked and confirmed. The remaining checks run with an
        // account set.
        funds.performItemClick(funds.getAdapter().getView(0, null, funds), 0, 0);
        create.findViewById(R.id.actionContinue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Amount switch off means a fixed amount is needed, so an empty amount is refused.
        amountSwitch.setChecked(false);
        amount.setText("");
        expectToast(create, R.string.b_form_message_no_amount_provided);
        amount.setText("5000");
        ((SwitchCompat) create.findViewById(R.id.noteSwitch)).setChecked(false);
        expectToast(create, R.string.b_form_message_no_note_provided);
        note.setText("Rent");
        ((SwitchCompat) create.findViewById(R.id.remarkSwitch)).setChecked(true);
        expectToast(create, R.string.b_form_message_no_remark_provided);
        remark.setText("Flat number?");
        create.findViewById(R.id.actionCreate).performClick();
        // 5000 is under the 10000 Rial minimum. That check comes only after every field is filled.
        assertEquals(create.getString(R.string.b_form_message_less_than_bill_amount_limit, 10000,
                create.getString(R.string.currency_in_rial)), ShadowToast.getTextOfLatestToast());
        amount.setText("50000");
        // 101 characters is one over the note limit, and 301 is one over the remark limit. The
        // form passes at exactly 100 and 300.
        note.setText(new String(new char[101]).replace('\0', 'n'));
        expectToast(create, R.string.b_form_message_too_long_note);
        note.setText(new String(new char[100]).replace('\0', 'n'));
        remark.setText(new String(new char[301]).replace('\0', 'r'));
        expectToast(create, R.string.b_form_message_too_long_remark);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(create.isFinishing());
        remark.setText(new String(new char[300]).replace('\0', 'r'));
        create.findViewById(R.id.actionCreate).performClick();
        waitUntil("the form at both length limits is created", create::isFinishing);
    }

    /** A form's URL is <current URL prefix>/<form>-<code>, whatever URL it was stored with. */
    @Test
    public void formUrlFollowsThePrefix() {
        signIn(newNumber(), "Ali");
        // The form is stored with a URL under another host. Only the id (7) and code (42) are used
        // to build its URL.
        Form form = new Form(7, 42, 100, 0, "", "", true, "https://old.example/x", 0, 0);
        Preferences.getInstance().setUrlPrefix("https://pages.example/p");
        // The URL is built from the current prefix at call time: prefix + "/7-42".
        assertEquals("https://pages.example/p/7-42", form.getUrl());
    }

    // ---- helpers ----

    private static void expectToast(Activity activity, int message) {
        activity.findViewById(R.id.actionCreate).performClick();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Opens an account through the app's own cloud client, as the account screen does; returns its id. */
    private static int giveFund(String me) {
        // Blocks until the server returns the new account and yields its id. A refusal fails the
        // test inside call.
        AddFundResponse fund = call(client -> CloudWrapper.getInstance().addFund(me, "IR130170000000110204512001",
                null, "0012345678", "1360/07/03", client));
        return fund.getFundId();
    }

    private static AddFormResponse giveForm(String me, int fundId, long amount) {
        return call(client -> CloudWrapper.getInstance().addForm(me, fundId, amount, "Rent", "", true, client));
    }

    /**
     * Hands request a one-off client, then blocks until a callback fills got. The one-element
     * array lets the anonymous class write the answer. An ErrorResponse fails the test, and
     * anything else is returned as the expected response type.
     */
    private static <R extends Response> R call(java.util.function.Consumer<Client<R, ErrorResponse>> request) {
        Object[] got = new Object[1];
        request.accept(new Client<R, ErrorResponse>() {
            public void onFailure(ErrorResponse e) { got[0] = e; }
            public void onSuccess(R r) { got[0] = r; }
            public ErrorResponse getErrorResponse(Throwable t) { return new ErrorResponse(t); }
        });
        waitUntil("the server's answer", () -> got[0] != null);
        if (got[0] instanceof ErrorResponse)
            throw new AssertionError("server refused: " + got[0]);
        @SuppressWarnings("unchecked") R r = (R) got[0];
        return r;
    }

    /** The app opens on the new-bill tab and syncs; then the user taps the forms tab. */
    private MainActivity formTab() {
        // Builds MainActivity directly, skipping the splash screen. It waits for the first sync,
        // which sets the last update time, before switching tabs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the first sync", () -> !Preferences.getInstance().getLastUpdateTime().isEmpty());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View list(MainActivity main) {
        // Returns the view of the first FormListFragment found among the main screen's fragments.
        // It fails the test if no such fragment is added.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FormListFragment)
                return f.getView();
        throw new AssertionError("no form list");
    }

    private static int formIdAt(ListView rows, int position) {
        // The list's adapter items are cursors positioned on the row, so the form id is read from
        // its formId column.
        android.database.Cursor c = (android.database.Cursor) rows.getAdapter().getItem(position);
        return c.getInt(c.getColumnIndex("formId"));
    }

    private static FormDetailActivity openFirst(MainActivity main) {
        ListView rows = list(main).findViewById(R.id.elstList);
        // Expects exactly one form in the list and opens it. Idling the looper lets the detail
        // screen load its form before it is read.
        waitUntil("the form is listed", () -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        FormDetailActivity detail = next(main, FormDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** Hands the finished activity's result to the one that started it, as Android does. */
    private static void back(Activity to, Activity done) {
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static final class Page {
        int status;
        String body;
    }

    private static Page fetch(String url) throws Exception {
        // HttpURLConnection throws on getInputStream for error statuses. So for codes of 400 and
        // up the body is read from the error stream instead, which lets a 404 be returned as a
        // Page.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        Page page = new Page();
        page.status = c.getResponseCode();
        try (InputStream in = page.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            page.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return page;
    }
}
