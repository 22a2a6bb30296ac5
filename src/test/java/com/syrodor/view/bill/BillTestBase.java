package com.syrodor.view.bill;

import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.widget.EditText;

import com.google.gson.Gson;
import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.ListResponseClient;
import com.syrodor.cloud.Response;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.cloud.fund.AddFundResponse;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bill jobs' helpers: accounts and bills made through the app's own CloudWrapper, sync into Storage. */
public abstract class BillTestBase extends AppTestBase {

    protected static final String IBAN = "IR130170000000110204512001", IBAN2 = "IR760120000001234567890123",
            NID = "0499370899";

    /** One reply of the app's cloud calls, whichever of its three client kinds the call takes. */
    protected static class Reply<T extends Response> implements Client<T, ErrorResponse>,
            ListResponseClient<T, ErrorResponse>, VoidResponseClient<ErrorResponse> {
        volatile Object value;
        volatile ErrorResponse error;
        volatile boolean done;

        public void onSuccess(T r) { value = r; done = true; }
        public void onSuccess(List<T> r) { value = r; done = true; }
        public void onSuccess() { done = true; }
        public void onFailure(ErrorResponse e) { error = e; done = true; }
        public ErrorResponse getErrorResponse(Throwable t) { return new ErrorResponse(t); }

        @SuppressWarnings("unchecked")
        <V> V await() {
            waitUntil("cloud reply", () -> done);
            assertNull("cloud error " + (error == null ? "" : error.responseCode), error);
            return (V) value;
        }
    }

    private final Map<String, String> tokens = new HashMap<>();

    /** Another user with the app on another phone: the helpers below then act for that number. */
    protected void actAs(String number, String name) {
        com.syrodor.System.initialize(app);
        tokens.put(number, server.signIn(number, name));
    }

    /** The app's cloud for that number: another phone's user or else the device's own user. */
    private CloudWrapper cloud(String number) {
        return tokens.containsKey(number) ? CloudWrapper.getInstance(number, tokens.get(number)) : CloudWrapper.getInstance();
    }

    /** Opens an account for the user the cloud acts for; returns its fund id. */
    protected int openFund(String number, String iban) {
        Reply<AddFundResponse> r = new Reply<>();
        cloud(number).addFund(number, iban, null, NID, "1360/07/03", r);
        return r.<AddFundResponse>await().getFundId();
    }

    protected List<AddBillResponse> issue(String number, int fundId, long amount, String note, String... payers) {
        Reply<AddBillResponse> r = new Reply<>();
        cloud(number).addBill(number, fundId, new ArrayList<>(Arrays.asList(payers)), amount,
                null, note, r);
        return r.await();
    }

    protected void cancel(String number, int fundId, int billId) {
        Reply<Response> r = new Reply<>();
        cloud(number).cancelBill(number, fundId, billId, r);
        r.await();
    }

    /** roleId as the app's member screen gives it: 2 owner, 3 editor, 4 viewer, 1 none. */
    protected void setMember(String number, int fundId, String member, int roleId) {
        Reply<Response> r = new Reply<>();
        cloud(number).addMember(number, fundId, member, roleId, r);
        r.await();
    }

    /** Applies the server's diff for the signed-in user to Storage, as the app's sync does. */
    protected void sync() {
        Reply<DiffResponse> r = new Reply<>();
        CloudWrapper.getInstance().sync(r);
        Storage.getInstance().updateDataBy(r.await(), null, true);
    }

    /** Applies a diff (JSON as the server sends it, ' for ") to Storage as the sync does. */
    protected static void apply(String json) {
        Storage.getInstance().updateDataBy(new Gson().fromJson(json.replace('\'', '"'), DiffResponse.class), null, true);
    }

    /** The server's time format, as the diff carries times. */
    protected static String time(long ms) {
        return com.syrodor.System.dateTimeFormat.format(new java.util.Date(ms));
    }

    /** Another user on this device: the old user's data is dropped and the new one signed in. */
    protected void switchTo(String number, String name) {
        Storage.getInstance().deleteAllData();
        Preferences.getInstance().setLastUpdateTime("");
        signIn(number, name);
    }

    /** From the launcher to the main screen, with client info read and the first sync done. */
    protected MainActivity launch() {
        MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        waitUntil("first sync", () -> !Preferences.getInstance().getLastUpdateTime().isEmpty()
                && Preferences.getInstance().getBillAmountLimitMin() > 0);
        return main;
    }

    /** The new-bill page: types amount and note and taps request. */
    protected void request(MainActivity main, String amount, String note) {
        ((EditText) main.findViewById(R.id.txtAmount)).setText(amount);
        ((EditText) main.findViewById(R.id.txtNote)).setText(note);
        main.findViewById(R.id.actionRequest).performClick();
    }

    /** The bills the list shows with this filter and search, newest first: "billId/state/type". */
    protected static List<String> listed(com.syrodor.storage.Filter filter, String search) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = Storage.getInstance().getBillCursor(filter, search)) {
            while (c.moveToNext())
                rows.add(c.getInt(c.getColumnIndex("billId")) + "/" + c.getInt(c.getColumnIndex("state")) + "/"
                        + c.getInt(c.getColumnIndex("type")));
        }
        return rows;
    }

    protected static Bill bill(AddBillResponse b) {
        return Storage.getInstance().getBill(b.getBillId(), b.getFundId());
    }
}
