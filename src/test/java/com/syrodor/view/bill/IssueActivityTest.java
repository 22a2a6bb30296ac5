/*
 * Tests IssueActivity, the screen opened after the user taps request on the new-bill page. On it
 * the user picks or types payers, chooses one of several accounts or creates a first one, and
 * sends the bill. Each test launches the app, fills in amount and note through request, then
 * drives the fragments by tag with in. Results are checked on the server's side by sync and on the
 * list's side by listed. The Contacts provider plays the phone's address book. Bill limits changed
 * on the server are reset after every test.
 */
package com.syrodor.view.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.storage.Filter;
import com.syrodor.storage.Storage;
import com.syrodor.view.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import my.library.ui.MultiChipsPicker;

public class IssueActivityTest extends BillTestBase {

    /** The phone's address book: one contact, "Sara", whose number is stored in local form. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by each test before the provider is registered. Every query builds its row from this
         * number.
         */
        static String number;

        public boolean onCreate() { return true; }

        /**
         * Returns columns as given by the caller and at most one row. The row holds seven values,
         * so the app's projection must have seven columns in that order, or MatrixCursor.addRow
         * throws.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            // A null selection (listing all contacts) returns Sara. So does a lookup whose second
            // argument is "%" followed by the number without its first two characters, which is a
            // suffix match on the number. Any other lookup gets no rows.
            if (args == null || args[1].equals("%" + number.substring(2)))
                c.addRow(new Object[]{7, "k", "0" + number.substring(2, 5) + " " + number.substring(5, 8) + " "
                        + number.substring(8), null, "Sara", "Sara", null});
            return c;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * overTheAccountsMaximumIsRefused lowers the server's limits. Restoring min 10000, generic max
     * 500000000 and the third limit 2000000000 keeps later tests from inheriting that change.
     */
    @After
    public void defaultLimits() {
        server.setBillLimits(10000, 500000000, 2000000000);
    }

    /**
     * Reaches a view inside the fragment added under that tag. This fails with a
     * NullPointerException if the fragment is not showing yet, so callers must first reach the
     * step that adds it.
     */
    private static View in(Activity a, String fragmentTag, int id) {
        return ((IssueActivity) a).getSupportFragmentManager().findFragmentByTag(fragmentTag).getView().findViewById(id);
    }

    /**
     * Types into the picker's search field, as a user entering a payer by hand would.
     */
    private static void typePayer(IssueActivity issue, String text) {
        ((EditText) ((MultiChipsPicker) issue.findViewById(R.id.contactPicker)).getSearchPatternView()).setText(text);
    }

    @Test
    public void issueToTypedNumberBothSidesSeeIt() {
        String me = newNumber(), payer = newNumber();
        server.signIn(payer, "Payer");
        signIn(me, "Me");
        openFund(me, IBAN);
        MainActivity main = launch();
        request(main, "50000", "Lunch");
        IssueActivity issue = next(main, IssueActivity.class);
        // The payer is typed in local form, a leading 0 plus the number without its first two
        // characters. The screen must still resolve it to the signed-in user.
        typePayer(issue, "0" + payer.substring(2));
        issue.findViewById(R.id.actionContinue).performClick();
        waitUntil("sent", issue::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(issue).getResultCode());
        // Hands the issue screen's result back to the main screen. That is what makes the main
        // screen show the toast and clear the amount field.
        shadowOf(main).receiveResult(issue.getIntent(), Activity.RESULT_OK, null);
        assertEquals("The bill was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) main.findViewById(R.id.txtAmount)).getText().toString());
        waitUntil("requested after sync", () -> listed(Filter.getDefault(), "").size() == 1);
        // listed rows read "billId/state/type". The id is taken from the issuer's only bill so the
        // payer's view can be compared against it.
        String billId = listed(null, "").get(0).split("/")[0];
        // On the issuer's side the bill has state 1 and type 1.
        assertEquals(billId + "/1/1", listed(null, "").get(0));

        switchTo(payer, "Payer");
        sync();
        // After switching users and syncing, the same bill appears for the payer with the same
        // state but type 2. This shows that each side sees it from its own role.
        assertEquals(List.of(billId + "/1/2"), listed(Filter.getDefault(), ""));
    }

    @Test
    public void contactsGrantedSeveralAccountsPickOne() {
        String me = newNumber(), typed = newNumber();
        Contacts.number = newNumber();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        server.signIn(typed, "Typed");
        server.signIn(Contacts.number, "Sara's own name");
        signIn(me, "Me");
        // The bill to Typed is paid on the server before the screen opens. That gives Typed a paid
        // count, which puts him first in the picker.
        server.payBill(issue(me, openFund(me, IBAN), 10000, "Before", typed + ",Typed").get(0).getBillId());
        int second = openFund(me, IBAN2);
        MainActivity main = launch();
        request(main, "20000", "Tickets");
        IssueActivity issue = next(main, IssueActivity.class);
        ListView contacts = issue.findViewById(R.id.contact_list);
        // Three entries: Typed, the contact Sara from the address book, and the app user
        // registered under Sara's number.
        waitUntil("contacts and users listed", () -> contacts.getAdapter().getCount() == 3);
        View mostPaid = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Typed", ((TextView) mostPaid.findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.VISIBLE, mostPaid.findViewById(R.id.txtPaidCount).getVisibility());
        // Column 2 tells the address-book row ("Sara") from the app user's row. Their order is not
        // fixed, so the test finds it at position 1 or 2.
        int sara = ((Cursor) contacts.getAdapter().getItem(1)).getString(2).equals("Sara") ? 1 : 2;
        contacts.performItemClick(contacts.getAdapter().getView(sara, null, contacts), sara, 0);
        // The trailing space completes the typed number as a second payer. One bill goes to Sara
        // and one to Typed.
        typePayer(issue, typed + " ");
        in(issue, "SelectContactFragment", R.id.actionContinue).performClick();

        // With two accounts open, the screen asks which one to pay into before sending.
        assertEquals("Pay into which account?", issue.getTitle().toString());
        in(issue, "SelectAccountFragment", R.id.actionContinue).performClick();
        assertEquals("Please choose an account.", ShadowToast.getTextOfLatestToast());
        ListView funds = (ListView) in(issue, "SelectAccountFragment", R.id.fund_list);
        waitUntil("accounts listed", () -> funds.getAdapter().getCount() == 2);
        int row = ((Cursor) funds.getAdapter().getItem(0)).getInt(((Cursor) funds.getAdapter().getItem(0))
                .getColumnIndex("fundId")) == second ? 0 : 1;
        // tapped twice: picked, then unpicked again
        funds.performItemClick(funds.getAdapter().getView(row, null, funds), row, 0);
        funds.performItemClick(funds.getAdapter().getView(row, null, funds), row, 0);
        // Clearing earlier toasts means the next assertion only passes if this continue raises the
        // toast anew.
        ShadowToast.reset();
        in(issue, "SelectAccountFragment", R.id.actionContinue).performClick();
        assertEquals("Please choose an account.", ShadowToast.getTextOfLatestToast());
        funds.performItemClick(funds.getAdapter().getView(row, null, funds), row, 0);
        in(issue, "SelectAccountFragment", R.id.actionContinue).performClick();
        waitUntil("sent", issue::isFinishing);
        sync();
        // Two payers give two bills, and both land in the second account.
        assertEquals(2, listed(new Filter(true, false, false, second), "").size());
        // Sara's name from the address book is stored for her number, not the name she signed in
        // with on the server.
        assertEquals("Sara", Storage.getInstance().getContactDisplayName(Contacts.number));
    }

    @Test
    public void noAccountYetCreatesOneFirstContactsDenied() {
        String me = newNumber(), payer = newNumber();
        Contacts.number = newNumber();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        server.signIn(payer, "Payer");
        signIn(me, "Me");
        MainActivity main = launch();
        request(main, "30000", "Books");
        IssueActivity issue = next(main, IssueActivity.class);
        // Delivers a denied READ_CONTACTS answer for request code 1. The picker then falls back to
        // listing only the app's users.
        issue.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        ListView users = issue.findViewById(R.id.contact_list);
        // Only one row, since the contact Sara is not read once the permission is denied.
        waitUntil("only the app's users", () -> users.getAdapter().getCount() == 1);
        typePayer(issue, payer);
        issue.findViewById(R.id.actionContinue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the account-creation page that the positive button leads to is
        // added before it is reached by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) in(issue, "IbanFragment", R.id.txtIban)).setText(IBAN.substring(2));
        // The IBAN is typed without its first two characters. The account owner's name appears
        // once the number is looked up, and only then are the national id and continue entered.
        waitUntil("owner", () -> ((TextView) in(issue, "IbanFragment", R.id.txtAccountOwner)).getText().length() > 0);
        ((EditText) in(issue, "IbanFragment", R.id.txtNid)).setText(NID);
        in(issue, "IbanFragment", R.id.actionContinue).performClick();
        waitUntil("sent", issue::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(issue).getResultCode());
        sync();
        assertEquals(1, listed(Filter.getDefault(), "").size());
        // The bill went out and the account created on the way is now the user's one issuable
        // fund.
        assertEquals(1, Storage.getInstance().getIssuableFund(me).length);
    }

    @Test
    public void overTheAccountsMaximumIsRefused() {
        // Lowers the generic maximum to 100000 on the server before the first sync, so the app
        // reads that lower limit.
        server.setBillLimits(10000, 100000, 1000000);
        String me = newNumber(), payer = newNumber();
        server.signIn(payer, "Payer");
        signIn(me, "Me");
        openFund(me, IBAN);
        MainActivity main = launch();
        request(main, "200000", "Car");
        IssueActivity issue = next(main, IssueActivity.class);
        typePayer(issue, payer);
        issue.findViewById(R.id.actionContinue).performClick();
        // 200000 is over 100000, so the screen refuses it locally and sends nothing.
        assertEquals("The amount may be at most 100000 Rial.", ShadowToast.getTextOfLatestToast());

        // Limits read before the server lowered them: the server refuses (412).
        com.syrodor.Preferences.getInstance().setBillAmountLimitGenericMax(500000000);
        // With the local maximum raised to 500000000, the local check passes and the request
        // reaches the server. The server still holds 100000 and refuses it.
        issue.findViewById(R.id.actionContinue).performClick();
        waitUntil("refused", () -> "The amount is more than the accepted limit.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused send keeps the screen open and leaves no bill in Storage.
        assertTrue(!issue.isFinishing() && listed(null, "").isEmpty());
    }
}
