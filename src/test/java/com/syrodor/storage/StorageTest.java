/*
 * Feeds diffs into Storage and reads the bill list back as strings that begin with the bill id.
 * One test follows bill types as a membership comes and goes. One fakes an older database to check
 * the upgrade, and one checks the list's filters and search over five bills.
 */
package com.syrodor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.syrodor.Preferences;
import com.syrodor.view.bill.BillTestBase;

import org.junit.Test;

import java.util.List;

/** Storage's diff handling (bill types, re-typing, purge) and the list's filter and search rules. */
public class StorageTest extends BillTestBase {

    /**
     * Each bill gets code c<id>, note 'note <id>', pay trace 777000 + id, and a display time id
     * milliseconds after its modified time.
     */
    private static String bill(int id, int fund, String payer, String state, long modified) {
        return "{'bill_id':" + id + ",'fund_id':" + fund + ",'code':'c" + id + "','amount':'10000','note':'note " + id
                + "','payer_number':'" + payer + "','state':'" + state + "','pay_trace':'" + (777000 + id)
                + "','modified':'" + time(modified) + "','display':'" + time(modified + id) + "'}";
    }

    private static String membership(int fund, String number, String permission, long created) {
        return "{'fund_id':" + fund + ",'number':'" + number + "','permission':'" + permission + "','created':'"
                + time(created) + "','modified':'" + time(created) + "'}";
    }

    @Test
    public void billTypesFollowMembershipChangesAndLeavingPurges() {
        String me = newNumber(), other = newNumber();
        signIn(me, "Me");
        long t = 1500000000000L;
        apply("{'funds':[{'fund_id':5,'name':'F','subtitle':'S','type':'generic','created':'" + time(t) + "','modified':'"
                + time(t) + "'}],'bills':[" + bill(1, 5, other, "request", t) + "," + bill(2, 5, me, "request", t) + "]}");
        // With no membership in fund 5, only bill 2, whose payer is this user, is listed; bill 1,
        // paid by the other number, stays hidden.
        assertEquals(List.of("2/1/2"), listed(null, ""));

        apply("{'memberships':[" + membership(5, me, "editor", t) + "]}");
        // Becoming an editor lists bill 1 too and changes the last part of bill 2 from 2 to 4.
        assertEquals(List.of("2/1/4", "1/1/1"), listed(null, ""));

        // Permission none drops bill 1 again and sets bill 2 back to 2, while the fund itself is
        // kept.
        apply("{'memberships':[" + membership(5, me, "none", t) + "]}");
        assertEquals(List.of("2/1/2"), listed(null, ""));
        assertEquals("F", Storage.getInstance().getFund(5).getName());
    }

    /** A database from before version 10 holds wallet data that no longer stands: the upgrade drops it and asks for a full sync. */
    @Test
    public void upgradeFromVersionNineDropsTheFundData() {
        signIn(newNumber(), "Me");
        long t = 1500000000000L;
        apply("{'funds':[{'fund_id':5,'name':'F','subtitle':'S','type':'generic','created':'" + time(t) + "','modified':'"
                + time(t) + "'}]}");
        Preferences.getInstance().setLastUpdateTime(time(t));
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("Syrodor").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The Terminal table is dropped too, so that the file looks like a version-9 database when
        // Storage opens it again.
        old.execSQL("DROP TABLE Terminal"); // added in version 12
        old.setVersion(9);
        old.close();
        Storage.initialize(app); // the next start opens the database
        assertNull(Storage.getInstance().getFund(5));
        assertEquals("", Preferences.getInstance().getLastUpdateTime());
    }

    @Test
    public void filterByStatesAndAccountAndSearch() {
        String me = newNumber(), other = newNumber();
        signIn(me, "Me");
        long joined = 1500000000000L;
        // Both funds are joined at the same time. Bill 4 was last modified nine milliseconds
        // before joining, and bill 5 is in fund 6 with this user as payer.
        apply("{'memberships':[" + membership(5, me, "owner", joined) + "," + membership(6, me, "owner", joined) + "],'bills':["
                + bill(1, 5, other, "request", joined + 1) + "," + bill(2, 5, other, "pay", joined + 2) + ","
                + bill(3, 5, other, "reject", joined + 3) + "," + bill(4, 5, other, "reject", joined - 9) + ","
                + bill(5, 6, me, "request", joined + 5) + "]}");
        // Each row gives a filter and the bills it lists, newest first. The default filter leaves
        // out rejected bills, the no-argument filter leaves out only bill 4 (from before joining),
        // and a null filter lists all five.
        Object[][] cases = {
                {Filter.getDefault(), "5/1/4 2/2/1 1/1/1"},
                {new Filter(false, false, true, -1), "3/4/1 4/4/1"},
                {new Filter(true, false, true, 5), "3/4/1 1/1/1 4/4/1"},
                {new Filter(), "5/1/4 3/4/1 2/2/1 1/1/1"},
                {null, "5/1/4 3/4/1 2/2/1 1/1/1 4/4/1"}};
        for (Object[] c : cases)
            assertEquals(String.valueOf(c[0]), c[1], String.join(" ", listed((Filter) c[0], "")));
        // Search matches the payer number in its local form, the note and the pay trace.
        assertEquals(List.of("5/1/4"), listed(null, "0" + me.substring(2)));
        assertEquals(List.of("3/4/1"), listed(null, "note 3"));
        assertEquals(List.of("2/2/1"), listed(null, "777002"));
    }
}
