/*
 * Drives each account (fund) job through real activities under Robolectric, with another user's
 * actions sent to the server so that they reach the device only through a sync. startMain must run
 * first: it signs in and sets the shared main field that accountList, listed and openDetail read.
 * Child screens are started with next, filled in and finished, and returnResult then hands their
 * result back to the screen that started them, as Android would. Each job finally checks what the
 * screens show and, where it matters, what Storage now holds.
 */
package com.syrodor.view.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Fund;
import com.syrodor.view.general.SelectContactActivity;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.membership.MemPermActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import my.library.ui.MultiChipsPicker;

/** The account (fund) jobs, each from the screen a user starts it on, against the stand-in server. */
public class AccountJobsTest extends AppTestBase {

    /**
     * The server resolves this IBAN to OWNER, and NID passes verifyNid, so together they let an
     * account be created.
     */
    private static final String IBAN = "IR130170000000110204512001";
    private static final String OWNER = "علی رضایی";
    private static final String NID = "0499370899";
    /**
     * Set by startMain; every helper that looks at the account list needs it.
     */
    private MainActivity main;

    // ---- the app ----

    /** Signs in and starts the main screen (which syncs at once) on its account tab. */
    private void startMain(String me) {
        // The user must be signed in before the main screen starts, because that screen syncs at
        // once.
        signIn(me, "Me");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Runs the work the new screen posted to the main looper, including the start of its first
        // sync.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the fragments attached to main for the account list and fails the test if none is
     * attached yet.
     */
    private View accountList() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AccountListFragment)
                return f.getView();
        throw new AssertionError("no account list");
    }

    /**
     * Counts the adapter's rows, not the child views on screen, so rows scrolled out of view still
     * count.
     */
    private int listed() {
        return ((ListView) accountList().findViewById(R.id.elstAccountList)).getAdapter().getCount();
    }

    /** Opens the detail of the only fund in the list. */
    private AccountDetailActivity openDetail(String me) {
        startMain(me);
        // A freshly started screen lists nothing until its sync brings the fund in, so clicking
        // earlier would miss the row.
        waitUntil("fund listed", () -> listed() == 1);
        shadowOf((ListView) accountList().findViewById(R.id.elstAccountList)).performItemClick(0);
        return next(main, AccountDetailActivity.class);
    }

    /** Waits until child finishes, then hands its result to from, as Android does. */
    private static void returnResult(Activity from, Activity child) {
        // A child's result is final only once it calls finish, so delivering it any earlier could
        // send the wrong code.
        waitUntil(child.getClass().getSimpleName() + " finished", child::isFinishing);
        // Robolectric does not pass a result from one activity to another on its own, so it is
        // delivered here into the parent's onActivityResult.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The member rows: "number role edit-icon-visible;". */
    private static String members(Activity detail) {
        // Each row becomes digits, role label and " edit" when its edit icon is visible, so a
        // whole member list compares as one string.
        LinearLayout list = detail.findViewById(R.id.loMemberList);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Non-digits are stripped because the number is shown formatted, with spacing or
            // Persian digits that local would not match.
            s.append(((TextView) row.findViewById(R.id.txtNumber)).getText().toString().replaceAll("[^0-9]", ""))
                    .append(' ').append(((TextView) row.findViewById(R.id.txtPermission)).getText())
                    .append(row.findViewById(R.id.imgEdit).getVisibility() == View.VISIBLE ? " edit;" : ";");
        }
        return s.toString();
    }

    /**
     * Replaces the first two characters with "0": for example "12345" becomes "0345", which is the
     * form the member rows show.
     */
    private static String local(String number) {
        return "0" + number.substring(2);
    }

    /**
     * Depth-first search returning the first EditText at or under v, or null when there is none.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        // The instanceof test is part of the loop condition, so a leaf view ends the loop before
        // any cast is attempted.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null)
                return e;
        }
        return null;
    }

    // ---- the jobs ----

    @Test
    public void accountListSyncsOnPullToRefresh() throws Exception {
        String me = newNumber(), owner = newNumber();
        startMain(me);
        // lastUpdateTime is empty until the first sync completes, so this waits for that sync
        // rather than for any rows to appear.
        waitUntil("first sync", () -> !"".equals(Preferences.getInstance().getLastUpdateTime()));
        assertEquals(0, listed());
        OtherUser ownerUser = new OtherUser(server, owner, "Owner");
        // The fund is shared only after the first sync, so only a further sync can bring it to
        // this device.
        ownerUser.setMember(ownerUser.openFund(), me, "viewer");

        SwipeRefreshLayout swipe = accountList().findViewById(R.id.swipeRefresh);
        // The private mListener is read and called directly because it is the same listener a pull
        // gesture would trigger.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("fund listed", () -> listed() == 1);
        ListView list = accountList().findViewById(R.id.elstAccountList);
        View row = list.getAdapter().getView(0, null, list);
        // The default title ends with the IBAN's last four digits.
        assertEquals("حساب 2001", ((TextView) row.findViewById(R.id.txtFund)).getText().toString());
    }

    @Test
    public void createAccountFromIban() {
        String me = newNumber();
        startMain(me);
        accountList().findViewById(R.id.actionCreate).performClick();
        AccountActivity acc = next(main, AccountActivity.class);
        ((EditText) acc.findViewById(R.id.txtIban)).setText(IBAN.substring(2));
        // The owner's name arrives asynchronously from a server lookup, which starts once the IBAN
        // text is valid.
        waitUntil("owner looked up", () -> text(acc, R.id.txtAccountOwner).equals(OWNER));
        assertEquals(View.VISIBLE, acc.findViewById(R.id.imgBankLogo).getVisibility());
        ((EditText) acc.findViewById(R.id.txtNid)).setText(NID);
        acc.findViewById(R.id.actionContinue).performClick();
        // Continue finishes the form, and main must receive its result before the new fund is
        // synced and listed.
        returnResult(main, acc);
        waitUntil("fund listed", () -> listed() == 1);

        // Takes the first fund visible to this user, which is the only one after this test's
        // create.
        int fundId = Storage.getInstance().getVisibleFund(me)[0];
        Fund fund = Storage.getInstance().getFund(fundId);
        // Checks IBAN, owner, default subtitle and type in one string, so a single mismatch shows
        // all four values.
        assertEquals(IBAN + " " + OWNER + " حساب 2001 1",
                fund.getIban() + " " + fund.getAccountOwner() + " " + fund.getSubtitle() + " " + fund.getType());
        // The creator's stored permission for the new fund is 2.
        assertEquals(2, Storage.getInstance().getMembershipPermission(fundId, me));
    }

    @Test
    public void createAccountMistakes() {
        startMain(newNumber());
        accountList().findViewById(R.id.actionCreate).performClick();
        AccountActivity acc = next(main, AccountActivity.class);
        EditText iban = acc.findViewById(R.id.txtIban), nid = acc.findViewById(R.id.txtNid);
        View go = acc.findViewById(R.id.actionContinue);
        // Each check below raises its own toast, so the test reads the latest toast straight after
        // the step that should cause it.
        go.performClick();
        assertEquals("Please enter the IBAN.", ShadowToast.getTextOfLatestToast());
        // An invalid IBAN is reported as it is typed, with no need to press continue.
        iban.setText("130170000000110204512002");
        assertEquals("This IBAN is not valid.", ShadowToast.getTextOfLatestToast());
        iban.setText("590150000000999888777666");
        // This IBAN passes the format check, but the server lookup finds no owner, so the toast
        // only appears after that lookup.
        waitUntil("no owner", () -> "No owner was found for this IBAN.".equals(ShadowToast.getTextOfLatestToast()));
        go.performClick();
        // Continue is refused while the owner field is still empty.
        assertEquals("The owner of this account could not be found.", ShadowToast.getTextOfLatestToast());
        iban.setText(IBAN.substring(2));
        waitUntil("owner looked up", () -> text(acc, R.id.txtAccountOwner).equals(OWNER));
        go.performClick();
        assertEquals("Please enter the national id.", ShadowToast.getTextOfLatestToast());
        nid.setText("0499370898");
        go.performClick();
        assertEquals("The national id is not valid.", ShadowToast.getTextOfLatestToast());
        nid.setText(NID);
        ((Spinner) acc.findViewById(R.id.spnMonth)).setSelection(6);
        ((Spinner) acc.findViewById(R.id.spnDay)).setSelection(30);
        // The month and day chosen on the spinners form a date that the birth-date check rejects,
        // so continue still fails with every other field valid.
        go.performClick();
        assertEquals("The birth date is not valid.", ShadowToast.getTextOfLatestToast());
        // No failed check closes the form.
        assertFalse(acc.isFinishing());
    }

    @Test
    public void accountDetailWithMembers() throws Exception {
        String me = newNumber(), editor = newNumber();
        OtherUser meUser = new OtherUser(server, me, "Me");
        int fundId = meUser.openFund();
        meUser.setMember(fundId, editor, "editor");
        AccountDetailActivity d = openDetail(me);
        // The screen title and the name field both show the fund's subtitle.
        assertEquals("حساب 2001", d.getTitle().toString());
        assertEquals("حساب 2001", text(d, R.id.fundName));
        assertEquals("Account id: " + fundId, text(d, R.id.txtAccountId));
        // The IBAN is shown in groups of four characters.
        assertEquals("IR13 0170 0000 0011 0204 5120 01", text(d, R.id.txtIban));
        assertEquals(OWNER, text(d, R.id.txtAccountOwner));
        // the oldest owner may not change their own role; an owner may change any other
        assertEquals(local(me) + " Owner;" + local(editor) + " Editor edit;", members(d));
        // An owner of an unverified fund may edit both its IBAN and its subtitle.
        assertEquals(View.VISIBLE, d.findViewById(R.id.icEditIban).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.icEditSubtitle).getVisibility());
        // The bank logo is loaded asynchronously, so it is awaited rather than asserted at once.
        waitUntil("bank logo", () -> ((ImageView) d.findViewById(R.id.imgAvatar)).getDrawable() != null);
    }

    @Test
    public void verifiedAccountCannotBeEdited() throws Exception {
        String me = newNumber(), editor = newNumber();
        OtherUser meUser = new OtherUser(server, me, "Me");
        int fundId = meUser.openFund();
        meUser.setMember(fundId, editor, "editor");
        // The server marks the fund verified before the device syncs, so the detail opens already
        // in that state.
        server.verifyFund(fundId);
        AccountDetailActivity d = openDetail(me);
        // Member roles stay editable after verification.
        assertEquals(local(me) + " Owner;" + local(editor) + " Editor edit;", members(d));
        // The edit icons are hidden with INVISIBLE, not GONE, so they still take up their space in
        // the layout.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.icEditIban).getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.icEditSubtitle).getVisibility());
        // Closing is not offered for a verified fund.
        assertFalse(shadowOf(d).getOptionsMenu().findItem(R.id.fund_detail_close_fund).isVisible());
    }

    @Test
    public void editIban() throws Exception {
        String me = newNumber();
        new OtherUser(server, me, "Me").openFund();
        AccountDetailActivity d = openDetail(me);
        d.findViewById(R.id.icEditIban).performClick();
        AccountActivity acc = next(d, AccountActivity.class);
        // When editing, the form fills the national id field from the server itself, so the test
        // waits for that before changing the IBAN.
        waitUntil("terminal looked up", () -> text(acc, R.id.txtNid).equals(NID));
        ((EditText) acc.findViewById(R.id.txtIban)).setText("760120000001234567890123");
        // A new IBAN triggers a fresh owner lookup.
        waitUntil("new owner", () -> text(acc, R.id.txtAccountOwner).equals("مریم احمدی"));
        ((EditText) acc.findViewById(R.id.txtNid)).setText(NID);
        acc.findViewById(R.id.actionContinue).performClick();
        returnResult(d, acc);
        // The detail shows the new owner only after the form's result has come back and the change
        // has been applied.
        waitUntil("new IBAN shown", () -> text(d, R.id.txtAccountOwner).equals("مریم احمدی"));
        assertEquals("IR76 0120 0000 0123 4567 8901 23", text(d, R.id.txtIban));
    }

    @Test
    public void renameAccount() throws Exception {
        String me = newNumber();
        new OtherUser(server, me, "Me").openFund();
        AccountDetailActivity d = openDetail(me);
        d.findViewById(R.id.icEditSubtitle).performClick();
        AccountActivity acc = next(d, AccountActivity.class);
        // The rename form opens with the current subtitle already filled in.
        EditText name = acc.findViewById(R.id.txtInput);
        assertEquals("حساب 2001", name.getText().toString());
        name.setText("Rent");
        acc.findViewById(R.id.actionContinue).performClick();
        returnResult(d, acc);
        // Once the result is back, the title follows the new subtitle.
        waitUntil("renamed", () -> "Rent".contentEquals(d.getTitle()));
    }

    @Test
    public void addMemberWithRole() throws Exception {
        String me = newNumber(), member = newNumber();
        int fundId = new OtherUser(server, me, "Me").openFund();
        OtherUser memberUser = new OtherUser(server, member, "Member");
        AccountDetailActivity d = openDetail(me);
        d.findViewById(R.id.icAddMember).performClick();
        // turned, as a phone is: the picker made again still takes one member only
        SelectContactActivity pick = Robolectric.buildActivity(SelectContactActivity.class,
                shadowOf(d).getNextStartedActivity()).setup().recreate().get();
        // The chips picker must survive recreate with its single-member limit intact.
        MultiChipsPicker chips = pick.findViewById(R.id.contactPicker);
        ((EditText) chips.getSearchPatternView()).setText(local(member));
        // Once one number has been entered, the pattern can no longer be edited, so a second
        // member cannot be added.
        assertFalse(chips.isPatternEditable());
        pick.findViewById(R.id.actionContinue).performClick();
        returnResult(d, pick);
        // Only after the picker's result arrives does the detail start the role screen.
        MemPermActivity perm = next(d, MemPermActivity.class);
        // The role screen shows the full number, not the local form.
        assertEquals(member, text(perm, R.id.txtMemberNumber));
        perm.findViewById(R.id.rbEditor).performClick();
        perm.findViewById(R.id.actionContinue).performClick();
        // The member row appears only after the role has been saved.
        returnResult(d, perm);
        waitUntil("member listed", () -> members(d).contains(local(member) + " Editor edit;"));
        // the member's own sync brings the fund
        assertEquals(fundId, memberUser.call("GET", "/diff?since=", null).getAsJsonObject()
                .getAsJsonArray("funds").get(0).getAsJsonObject().get("fund_id").getAsInt());
    }

    @Test
    public void changeMemberRole() throws Exception {
        String me = newNumber(), member = newNumber();
        OtherUser meUser = new OtherUser(server, me, "Me");
        meUser.setMember(meUser.openFund(), member, "editor");
        AccountDetailActivity d = openDetail(me);
        ((LinearLayout) d.findViewById(R.id.loMemberList)).getChildAt(1).findViewById(R.id.imgEdit).performClick();
        MemPermActivity perm = next(d, MemPermActivity.class);
        // The role screen opens with the member's current role already checked.
        assertTrue(((android.widget.RadioButton) perm.findViewById(R.id.rbEditor)).isChecked());
        perm.findViewById(R.id.rbViewer).performClick();
        perm.findViewById(R.id.actionContinue).performClick();
        returnResult(d, perm);
        // The row keeps its edit icon after the role changes.
        waitUntil("role changed", () -> members(d).contains(local(member) + " Viewer edit;"));
    }

    @Test
    public void leaveAccount() throws Exception {
        String me = newNumber(), owner = newNumber();
        OtherUser ownerUser = new OtherUser(server, owner, "Owner");
        int fundId = ownerUser.openFund();
        ownerUser.setMember(fundId, me, "viewer");
        AccountDetailActivity d = openDetail(me);
        // a viewer may only leave, and may not edit the account
        assertEquals(local(owner) + " Owner;" + local(me) + " Viewer edit;", members(d));
        // A viewer has no way to edit the IBAN or the subtitle.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.icEditIban).getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.icEditSubtitle).getVisibility());
        // Closing the fund is not offered to a viewer either.
        assertFalse(shadowOf(d).getOptionsMenu().findItem(R.id.fund_detail_close_fund).isVisible());
        ((LinearLayout) d.findViewById(R.id.loMemberList)).getChildAt(1).findViewById(R.id.imgEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving finishes the detail, and main then gets its result and syncs the fund away.
        returnResult(main, d);
        waitUntil("fund gone", () -> listed() == 0);
        // Leaving also removes the fund from local storage, not only from the list.
        assertNull(Storage.getInstance().getFund(fundId));
    }

    /** Another owner closes the account while its detail is open: the next sync takes the screen away. */
    @Test
    public void accountClosedByItsOwnerLeavesTheDetail() throws Exception {
        String me = newNumber(), owner = newNumber();
        OtherUser ownerUser = new OtherUser(server, owner, "Owner");
        int fundId = ownerUser.openFund();
        ownerUser.setMember(fundId, me, "viewer");
        AccountDetailActivity d = openDetail(me);
        // The owner closes the fund on the server; the device learns of it only from its next
        // sync.
        ownerUser.call("POST", "/close-fund", "{\"fund_id\":" + fundId + "}");
        // The sync is started directly so the test does not wait for a later refresh.
        d.syncInBackground();
        waitUntil("the detail closes", d::isFinishing);
        // That sync also deletes the fund from local storage.
        assertNull(Storage.getInstance().getFund(fundId));
    }

    @Test
    public void closeAccount() throws Exception {
        String me = newNumber();
        int fundId = new OtherUser(server, me, "Me").openFund();
        AccountDetailActivity d = openDetail(me);
        // Closing is offered to the sole owner of an unverified fund.
        assertTrue(shadowOf(d).getOptionsMenu().findItem(R.id.fund_detail_close_fund).isVisible());
        shadowOf(d).clickMenuItem(R.id.fund_detail_close_fund);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The confirm dialog's input is found by searching its whole view tree.
        EditText code = editIn(dialog.getWindow().getDecorView());
        // The close button stays disabled until the exact fund id is typed; a wrong number such as
        // the id plus one keeps it disabled.
        assertFalse(close.isEnabled());
        code.setText(Integer.toString(fundId + 1));
        assertFalse(close.isEnabled());
        code.setText(Integer.toString(fundId));
        assertTrue(close.isEnabled());
        close.performClick();
        // Closing finishes the detail and hands its result to main.
        returnResult(main, d);
        waitUntil("fund gone", () -> listed() == 0);
        assertNull(Storage.getInstance().getFund(fundId));
    }
}
