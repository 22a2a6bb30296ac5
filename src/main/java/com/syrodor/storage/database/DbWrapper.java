/*
 * Wraps one SQLite database holding contacts, users, funds, memberships, forms, bills and
 * terminals, and maps rows of each table to and from the model objects. Reads open a cursor over
 * one table, copy each row into a model through its constructor and close the cursor. Writes fill
 * a ContentValues and insert it with either replace or ignore on a key clash, and list writes are
 * batched inside one transaction. All access goes through the db field, which only open() sets, so
 * open() must run before any other call. The nested helper creates the schema on a first run and
 * migrates older on-disk versions step by step, clearing stored data and the saved last-update
 * time when a migration drops data.
 */
package com.syrodor.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.Preferences;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.DatabaseUpgradeEvent;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Contact;
import com.syrodor.storage.model.Form;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.storage.model.Terminal;
import com.syrodor.storage.model.User;
import com.syrodor.util.Util;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one open-helper and one connection for its lifetime; no method synchronizes, so concurrent
 * callers get only the locking that SQLiteDatabase itself applies.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class DbWrapper {

    private static final String LOG_TAG = "DbWrapper";
    // Creates and upgrades the schema; it is used only to obtain the connection in open().
    private DbOpenHelper openHelper;
    // Connection used by every query and write; it stays null until open() runs.
    private SQLiteDatabase db;

    // Only builds the helper; no file is opened or migrated until open() calls
    // getWritableDatabase.
    public DbWrapper(Context context) {
        openHelper = new DbOpenHelper(context);
    }

    // getWritableDatabase creates the file and runs the helper's onCreate or onUpgrade when the
    // stored schema version is missing or lower, so migrations happen here, on the caller's
    // thread.
    public void open()
    {
        db = openHelper.getWritableDatabase();

        // The Persian (Iran) locale drives the LOCALIZED collation, which getPayerOfFund uses to
        // sort payer names.
        Locale locale = new Locale("fa", "ir");
        db.setLocale(locale);
    }

    // Passes straight through to SQLiteDatabase.query; the caller owns the returned cursor and
    // must close it.
    public Cursor query (String table, String[] columns, String selection,
                  String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    // All rows are written in one transaction, so the batch commits together instead of once per
    // row.
    public void updateContacts(@NonNull CopyOnWriteArrayList<Contact> contacts)
    {
        // One ContentValues is reused across the loop; every iteration puts the same four keys, so
        // each row overwrites the previous row's values rather than mixing with them.
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        for (Contact contact : contacts) {
            contentValues.put("_id", contact.getId());
            contentValues.put("number", contact.getNumber());
            contentValues.put("name", contact.getName());
            contentValues.put("thumbnailUri", contact.getThumbnailUri());
            // Contact's primary key is number, so replace deletes any row with the same number
            // before inserting; a contact with a new _id but an existing number takes that row's
            // place.
            db.replace("Contact", null, contentValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Deletes every Contact row; the other tables are left as they are.
    public void removeContacts()
    {
        db.beginTransaction();
        db.delete("Contact", null, null);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Returns null when no row has this number; since number is the User primary key there is at
    // most one match.
    @Nullable
    public User getUser(@NonNull String number)
    {
        String[] columns = { "_id" , "number" , "name" , "created" , "modified" };
        String where = "number = ?";
        String[] selectionArgs = { number };

        User user = null;
        Cursor cursor = db.query("User", columns, where, selectionArgs, null, null, null);
        if(cursor.moveToFirst()) {
            user = new User(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("number")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getLong(cursor.getColumnIndex("created")),
                            cursor.getLong(cursor.getColumnIndex("modified")));
        }

        // Closed on both paths, after the row has been copied into the User.
        cursor.close();
        return user;
    }

    // replace picks the conflict rule for every row: true overwrites an existing user with the
    // same number, false keeps the stored row and silently skips the incoming one. Example: with
    // stored name "A" and incoming "B" for the same number, the result is "B" with replace and "A"
    // without.
    public void updateUsers(@NonNull CopyOnWriteArrayList<User> users, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        for (User user : users) {
            contentValues.put("_id", user.getId());
            contentValues.put("number", user.getNumber());
            contentValues.put("name", user.getName());
            // Dates are stored as epoch milliseconds from Date.getTime() and read back with
            // getLong, so created and modified must be non-null here.
            contentValues.put("created", user.getCreated().getTime());
            contentValues.put("modified", user.getModified().getTime());

            int conflictAlgorithm = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
            db.insertWithOnConflict("User", null, contentValues, conflictAlgorithm);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Shared reader for Fund rows matching an optional where clause; it returns an empty list,
    // never null, when nothing matches.
    @NonNull
    private ArrayList<Fund> _getFundList(String where, String[] selectionArgs)
    {
        String[] columns = { "_id" , "fundId" , "name" , "subtitle" , "accountOwner" , "iban" , "type" , "created" , "modified" };
        Cursor cursor = db.query("Fund", columns, where, selectionArgs, null, null, null);
        // The loop runs getCount() times and steps with moveToNext, so the cursor has to start on
        // the first row.
        cursor.moveToFirst();

        ArrayList<Fund> fundList = new ArrayList<>();
        int len = cursor.getCount();
        for(int i = 0; i < len; i++)
        {
            // The fundId column, not _id, is passed as the first constructor argument, even though
            // _id is selected.
            Fund fund = new Fund(cursor.getInt(cursor.getColumnIndex("fundId")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("subtitle")),
                    cursor.getString(cursor.getColumnIndex("accountOwner")),
                    cursor.getString(cursor.getColumnIndex("iban")),
                    cursor.getInt(cursor.getColumnIndex("type")),
                    cursor.getLong(cursor.getColumnIndex("created")),
                    cursor.getLong(cursor.getColumnIndex("modified")));

            fundList.add(fund);
            cursor.moveToNext();
        }

        cursor.close();
        return fundList;
    }

    // fundId is the Fund primary key, so the list has at most one entry; null means there is no
    // such fund.
    @Nullable
    public Fund getFund(int fundId)
    {
        String where = "fundId = ?";
        String[] selectionArgs = { Integer.toString(fundId) };
        ArrayList<Fund> fundList = _getFundList(where, selectionArgs);

        Fund fund = null;
        if(fundList != null && fundList.size() > 0) {
            fund = fundList.get(0);
            fundList.clear();
        }
        return fund;
    }

    // Each fund goes through _updateFund with the same ContentValues, all inside one transaction.
    public void updateFunds(@NonNull CopyOnWriteArrayList<Fund> funds, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        for (Fund fund : funds)
            _updateFund(fund, contentValues, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Single-fund variant that wraps one write in its own transaction.
    public void updateFund(@NonNull Fund fund, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();

        _updateFund(fund, contentValues, replace);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Does not start a transaction itself; callers wrap it. All nine keys are put on every call,
    // so a reused ContentValues carries nothing over from the previous fund.
    private void _updateFund(@NonNull Fund fund, @NonNull ContentValues contentValues, boolean replace)
    {
        contentValues.put("_id", fund.getId());
        contentValues.put("fundId", fund.getFundId());
        contentValues.put("name", fund.getName());
        contentValues.put("subtitle", fund.getSubtitle());
        contentValues.put("accountOwner", fund.getAccountOwner());
        contentValues.put("iban", fund.getIban());
        contentValues.put("type", fund.getType());
        contentValues.put("created", fund.getCreated().getTime());
        contentValues.put("modified", fund.getModified().getTime());

        // fundId is the primary key, so the conflict rule decides between overwriting the stored
        // fund (replace) and keeping it (ignore).
        int conflictAlgorithm = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        db.insertWithOnConflict("Fund", null, contentValues, conflictAlgorithm);
    }

    // Form reader; it walks the cursor the same way as _getFundList and returns an empty list when
    // no row matches.
    @NonNull
    private ArrayList<Form> _getFormList(String where, String[] selectionArgs)
    {
        String[] columns = {"_id", "formId", "code", "fundId", "amount", "note", "remark", "active", "url",
                            "created", "modified"};

        Cursor cursor = db.query("Form", columns, where, selectionArgs, null, null, null);
        cursor.moveToFirst();

        ArrayList<Form> formList = new ArrayList<>();
        int len = cursor.getCount();
        for(int i = 0; i < len; i++)
        {
            // active is stored as 0 or 1, and only the value 1 maps to true; any other stored
            // integer reads as false.
            Form form = new Form(cursor.getInt(cursor.getColumnIndex("formId")),
                            cursor.getInt(cursor.getColumnIndex("code")),
                            cursor.getInt(cursor.getColumnIndex("fundId")),
                            cursor.getLong(cursor.getColumnIndex("amount")),
                            cursor.getString(cursor.getColumnIndex("note")),
                            cursor.getString(cursor.getColumnIndex("remark")),
                            cursor.getInt(cursor.getColumnIndex("active")) == 1,
                            cursor.getString(cursor.getColumnIndex("url")),
                            cursor.getLong(cursor.getColumnIndex("created")),
                            cursor.getLong(cursor.getColumnIndex("modified")));
            formList.add(form);
            cursor.moveToNext();
        }
        cursor.close();
        return formList;
    }

    // formId is the Form primary key, so at most one form is returned; null when it is absent.
    @Nullable
    public Form getForm(int formId)
    {
        String where = "formId = ?";
        String[] selectionArgs = { Integer.toString(formId) };
        ArrayList<Form> formList = _getFormList(where, selectionArgs);

        Form form = null;
        if(formList != null && formList.size() > 0) {
            form = formList.get(0);
            formList.clear();
        }
        return form;
    }

    // Batch form write in one transaction, reusing one ContentValues across rows.
    public void updateForms(@NonNull CopyOnWriteArrayList<Form> forms, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        for (Form form : forms)
            _updateForm(form, contentValues, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void updateForm(@NonNull Form form, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();

        _updateForm(form, contentValues, replace);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // No transaction of its own; callers supply one. The boolean active is written as 1 or 0 to
    // match how _getFormList reads it.
    private void _updateForm(@NonNull Form form, @NonNull ContentValues contentValues, boolean replace)
    {
        contentValues.put("_id", form.getId());
        contentValues.put("formId", form.getFormId());
        contentValues.put("code", form.getCode());
        contentValues.put("fundId", form.getFundId());
        contentValues.put("amount", form.getAmount());
        contentValues.put("note", form.getNote());
        contentValues.put("remark", form.getRemark());
        contentValues.put("active", form.isActive() ? 1 : 0);
        contentValues.put("url", form.getUrl());
        contentValues.put("created", form.getCreated().getTime());
        contentValues.put("modified", form.getModified().getTime());

        // Conflicts are detected on formId, the primary key.
        int conflictAlgorithm = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        db.insertWithOnConflict("Form", null, contentValues, conflictAlgorithm);
    }

    // Membership reader over the composite (fundId, number) key; _id is selected but not passed to
    // the Membership constructor.
    @NonNull
    private ArrayList<Membership> _getMembershipList(String where, String[] selectionArgs)
    {
        String[] columns = new String[] { "_id", "fundId", "number", "permission", "created", "modified" };
        Cursor cursor = db.query("Membership", columns, where, selectionArgs, null, null, null);
        cursor.moveToFirst();

        ArrayList<Membership> membershipList = new ArrayList<>();
        int len = cursor.getCount();
        for(int i = 0; i < len; i++)
        {
            Membership membership = new Membership(cursor.getInt(cursor.getColumnIndex("fundId")),
                    cursor.getString(cursor.getColumnIndex("number")),
                    cursor.getInt(cursor.getColumnIndex("permission")),
                    cursor.getLong(cursor.getColumnIndex("created")),
                    cursor.getLong(cursor.getColumnIndex("modified")));

            membershipList.add(membership);
            cursor.moveToNext();
        }

        cursor.close();
        return membershipList;
    }

    // fundId and number together form the primary key, so this returns the single membership of
    // that number in that fund, or null.
    @Nullable
    public Membership getMembership(int fundId, String number)
    {
        String where = "fundId = ? AND number = ?";
        String[] selectionArgs = { Integer.toString(fundId), number };
        ArrayList<Membership> membershipList = _getMembershipList(where, selectionArgs);

        Membership membership = null;
        if(membershipList != null && membershipList.size() > 0) {
            membership = membershipList.get(0);
            membershipList.clear();
        }
        return membership;
    }

    // Batch membership write in one transaction.
    public void updateMemberships(@NonNull CopyOnWriteArrayList<Membership> memberships, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        for (Membership membership : memberships)
            _updateMembership(membership, contentValues, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void updateMembership(@NonNull Membership membership, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        _updateMembership(membership, contentValues, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // No _id key is put, so _id stays NULL for rows written here. The conflict check uses the
    // (fundId, number) key, so replace overwrites the permission of an existing member.
    private void _updateMembership(@NonNull Membership membership, @NonNull ContentValues contentValues, boolean replace)
    {
        contentValues.put("fundId", membership.getFundId());
        contentValues.put("number", membership.getNumber());
        contentValues.put("permission", membership.getPermission());
        contentValues.put("created", membership.getCreated().getTime());
        contentValues.put("modified", membership.getModified().getTime());

        int conflictAlgorithm = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        db.insertWithOnConflict("Membership", null, contentValues, conflictAlgorithm);
    }

    // Bill reader covering all 29 columns; the four ProcDisp columns are passed back as separate
    // ints in the same order updateBill writes them.
    @NonNull
    private ArrayList<Bill> _getBillList(String where, String[] selectionArgs)
    {
        String[] columns = new String[] {"_id", "billId", "code", "fundId", "amount", "note", "payerNumber",
                "payerName", "requester", "requestTime", "state", "rejecter", "rejectTime",
                "payTime", "payWage", "payTrace", "transferEstimate", "transferTrace", "type",
                "fundName", "accountOwner", "iban", "created", "modified", "display",
                "ProcDispDayOfWeek","ProcDispDayOfMonth","ProcDispMonth","ProcDispYear"};

        Cursor cursor = db.query("Bill", columns, where, selectionArgs, null, null, null);
        cursor.moveToFirst();

        ArrayList<Bill> billList = new ArrayList<>();
        int len = cursor.getCount();
        for(int i = 0; i < len; i++)
        {
            Bill bill = new Bill(cursor.getInt(cursor.getColumnIndex("billId")),
                                 cursor.getString(cursor.getColumnIndex("code")),
                                 cursor.getInt(cursor.getColumnIndex("fundId")),
                                 cursor.getInt(cursor.getColumnIndex("amount")),
                                 cursor.getString(cursor.getColumnIndex("note")),
                                 cursor.getString(cursor.getColumnIndex("payerNumber")),
                                 cursor.getString(cursor.getColumnIndex("payerName")),
                                 cursor.getString(cursor.getColumnIndex("requester")),
                                 cursor.getLong(cursor.getColumnIndex("requestTime")),
                                 cursor.getInt(cursor.getColumnIndex("state")),
                                 cursor.getString(cursor.getColumnIndex("rejecter")),
                                 cursor.getLong(cursor.getColumnIndex("rejectTime")),
                                 cursor.getLong(cursor.getColumnIndex("payTime")),
                                 cursor.getInt(cursor.getColumnIndex("payWage")),
                                 cursor.getString(cursor.getColumnIndex("payTrace")),
                                 cursor.getLong(cursor.getColumnIndex("transferEstimate")),
                                 cursor.getString(cursor.getColumnIndex("transferTrace")),
                                 cursor.getInt(cursor.getColumnIndex("type")),
                                 cursor.getString(cursor.getColumnIndex("fundName")),
                                 cursor.getString(cursor.getColumnIndex("accountOwner")),
                                 cursor.getString(cursor.getColumnIndex("iban")),
                                 cursor.getLong(cursor.getColumnIndex("created")),
                                 cursor.getLong(cursor.getColumnIndex("modified")),
                                 cursor.getLong(cursor.getColumnIndex("display")),
                                 cursor.getInt(cursor.getColumnIndex("ProcDispDayOfWeek")),
                                 cursor.getInt(cursor.getColumnIndex("ProcDispDayOfMonth")),
                                 cursor.getInt(cursor.getColumnIndex("ProcDispMonth")),
                                 cursor.getInt(cursor.getColumnIndex("ProcDispYear")));

            billList.add(bill);
            cursor.moveToNext();
        }

        cursor.close();
        return billList;
    }
    // Returns every bill of one fund in whatever order SQLite yields, since no orderBy is passed;
    // the list is empty when the fund has none.
    @NonNull
    public ArrayList<Bill> getBillList(int fundId)
    {
        String where = "fundId = ?";
        String[] selectionArgs = { Integer.toString(fundId) };
        return _getBillList(where, selectionArgs);
    }

    // billId and fundId form the Bill primary key, so both are needed to find one bill; the same
    // billId may exist under different funds.
    @Nullable
    public Bill getBill(int billId, int fundId)
    {
        String where = "billId = ? AND fundId = ?";
        String[] selectionArgs = { Integer.toString(billId), Integer.toString(fundId) };
        ArrayList<Bill> billList = _getBillList(where, selectionArgs);

        Bill bill = null;
        if(billList != null && billList.size() > 0) {
            bill = billList.get(0);
            billList.clear();
        }
        return bill;
    }

    // Wraps every updateBill call in one transaction; updateBill does not start its own, so a lone
    // updateBill call commits by itself.
    public void updateBills(@NonNull CopyOnWriteArrayList<Bill> bills, boolean replace)
    {
        db.beginTransaction();
        for (Bill bill : bills)
            updateBill(bill, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Builds a fresh ContentValues for each bill, so any optional time column skipped below is
    // absent from the insert and ends up NULL in the new or replacing row.
    public void updateBill(@NonNull Bill bill, boolean replace)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", bill.getId());
        contentValues.put("billId", bill.getBillId());
        contentValues.put("code", bill.getCode());
        contentValues.put("fundId", bill.getFundId());
        contentValues.put("amount", bill.getAmount());
        contentValues.put("note", bill.getNote());
        contentValues.put("payerNumber", bill.getPayerNumber());
        contentValues.put("payerName", bill.getPayerName());
        contentValues.put("requester", bill.getRequester());
        // requestTime, created, modified, display and the processed display are dereferenced
        // without a check, so they must be non-null; only the reject, pay and transfer times may
        // be null.
        contentValues.put("requestTime", bill.getRequestTime().getTime());
        contentValues.put("state", bill.getState());
        contentValues.put("rejecter", bill.getRejecter());
        // Optional timestamps are put only when present. With replace the whole row is rewritten,
        // so a previously stored value in a skipped column is not kept.
        if(bill.getRejected() != null)
            contentValues.put("rejectTime", bill.getRejected().getTime());
        if(bill.getPayTime() != null)
            contentValues.put("payTime", bill.getPayTime().getTime());
        contentValues.put("payWage", bill.getPayWage());
        contentValues.put("payTrace", bill.getPayTrace());
        if(bill.getTransferEstimate() != null)
            contentValues.put("transferEstimate", bill.getTransferEstimate().getTime());
        contentValues.put("transferTrace", bill.getTransferTrace());
        contentValues.put("type", bill.getType());
        contentValues.put("fundName", bill.getFundName());
        contentValues.put("accountOwner", bill.getAccountOwner());
        contentValues.put("iban", bill.getIban());
        contentValues.put("created", bill.getCreated().getTime());
        contentValues.put("modified", bill.getModified().getTime());
        contentValues.put("display", bill.getDisplay().getTime());
        // The processed display is stored as four integer columns, which _getBillList reads back
        // into the same four constructor arguments.
        contentValues.put("ProcDispDayOfWeek", bill.getProcessedDisplay().getDayOfWeek());
        contentValues.put("ProcDispDayOfMonth", bill.getProcessedDisplay().getDayOfMonth());
        contentValues.put("ProcDispMonth", bill.getProcessedDisplay().getMonth());
        contentValues.put("ProcDispYear", bill.getProcessedDisplay().getYear());

        // Conflicts are detected on the (billId, fundId) key.
        int conflictAlgorithm = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        db.insertWithOnConflict("Bill", null, contentValues, conflictAlgorithm);
    }

    // Terminal reader; the composite key (number, iban) identifies a row, and _id is selected but
    // not passed to the Terminal constructor.
    @NonNull
    private ArrayList<Terminal> _getTerminalList(String where, String[] selectionArgs)
    {
        String[] columns = new String[] { "_id", "number" , "iban" , "nid" , "birthDate" , "terminal" , "state" , "created" , "modified" };
        Cursor cursor = db.query("Terminal", columns, where, selectionArgs, null, null, null);
        cursor.moveToFirst();

        ArrayList<Terminal> terminalList = new ArrayList<>();
        int len = cursor.getCount();
        for(int i = 0; i < len; i++)
        {
            Terminal terminal = new Terminal(cursor.getString(cursor.getColumnIndex("number")),
                                         cursor.getString(cursor.getColumnIndex("iban")),
                                         cursor.getString(cursor.getColumnIndex("nid")),
                                         cursor.getString(cursor.getColumnIndex("birthDate")),
                                         cursor.getString(cursor.getColumnIndex("terminal")),
                                         cursor.getString(cursor.getColumnIndex("state")),
                                         cursor.getLong(cursor.getColumnIndex("created")),
                                         cursor.getLong(cursor.getColumnIndex("modified")));

            terminalList.add(terminal);
            cursor.moveToNext();
        }

        cursor.close();
        return terminalList;
    }

    // Looks up by the full (number, iban) key, so at most one terminal comes back; null when it is
    // absent.
    @Nullable
    public Terminal getTerminal(String number, String iban)
    {
        String where = "number = ? and iban = ?";
        String[] selectionArgs = { number, iban };
        ArrayList<Terminal> terminalList = _getTerminalList(where, selectionArgs);

        Terminal terminal = null;
        if(terminalList != null && terminalList.size() > 0) {
            terminal = terminalList.get(0);
            terminalList.clear();
        }
        return terminal;
    }

    // Batch terminal write in one transaction.
    public void updateTerminals(@NonNull CopyOnWriteArrayList<Terminal> terminals, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        for (Terminal terminal : terminals)
            _updateTerminal(terminal, contentValues, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void updateTerminal(@NonNull Terminal terminal, boolean replace)
    {
        ContentValues contentValues = new ContentValues();
        db.beginTransaction();
        _updateTerminal(terminal, contentValues, replace);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // No transaction of its own; birthDate and state are stored as text exactly as the model
    // returns them.
    private void _updateTerminal(@NonNull Terminal terminal, @NonNull ContentValues contentValues, boolean replace)
    {
        contentValues.put("_id", terminal.getId());
        contentValues.put("number", terminal.getNumber());
        contentValues.put("iban", terminal.getIban());
        contentValues.put("nid", terminal.getNid());
        contentValues.put("birthDate", terminal.getBirthDate());
        contentValues.put("terminal", terminal.getTerminal());
        contentValues.put("state", terminal.getState());
        contentValues.put("created", terminal.getCreated().getTime());
        contentValues.put("modified", terminal.getModified().getTime());

        // Conflicts are detected on (number, iban).
        int conflictAlgorithm = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        db.insertWithOnConflict("Terminal", null, contentValues, conflictAlgorithm);
    }

    // True when at least one bill has type 1 or 4; type 4 also counts in hasAnyPayBill, so a
    // single bill can make both true.
    public boolean hasAnyReceiveBill()
    {
        String where = "(type = 1 OR type = 4)";
        String[] selectionArgs = null;
        int count = getBillCount(where, selectionArgs);
        return count > 0;
    }

    // True when at least one bill has type 2 or 4.
    public boolean hasAnyPayBill()
    {
        String where = "(type = 2 OR type = 4)";
        String[] selectionArgs = null;
        int count = getBillCount(where, selectionArgs);

        return count > 0;
    }

    // Counts rows by loading a one-column cursor and reading getCount; a null where counts every
    // bill.
    public int getBillCount(String where, String[] selectionArgs)
    {
        String[] columns = { "_id" };
        Cursor cursor = db.query("Bill", columns, where, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Finds the funds in which the given number holds any of the listed permissions. The
    // permission list is spliced into the SQL text through Util.getCommaSeparatedList, while
    // number is bound as a parameter. Returns null, not an empty array, when nothing matches.
    @Nullable
    public int[] getFundIdByPermission(String number, int[] permissions) {
        String listOfPermission = Util.getCommaSeparatedList(permissions);
        String where = "(permission IN (" + listOfPermission + ") AND number = ?)";
        String[] selectionArgs = { number };
        return getFundIdList(where, selectionArgs);
    }

    // Reads fundId from the Membership rows that match the where clause into an int array in
    // cursor order; it returns null when there are no rows, so callers must check before indexing.
    @Nullable
    public int[] getFundIdList(String where, String[] selectionArgs)
    {
        Cursor cursor = getFundIdCursor(where, selectionArgs);
        int fundIdList[] = null;
        int len = cursor.getCount();
        // The array is sized from getCount before the walk, so it holds exactly one entry per row.
        if(len > 0) {
            fundIdList = new int[len];
            int index = cursor.getColumnIndex("fundId");
            cursor.moveToFirst();
            for(int i = 0; i < len; i++)
            {
                fundIdList[i] = cursor.getInt(index);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return fundIdList;
    }

    private Cursor getFundIdCursor(String where, String[] selectionArgs)
    {
        String[] columns = { "_id", "fundId" };
        return db.query("Membership", columns, where, selectionArgs, null, null, null);
    }

    // Returns the number of the earliest-created member with permission 2 in the fund, or null
    // when the fund has none; sorting by created ascending makes the first row the oldest such
    // membership.
    @Nullable
    public String getFundAdminNumber(int fundId)
    {
        String adminPhoneNumber = null;
        String orderBy = "created";
        Cursor cursor = getFundOwnerCursor(fundId, orderBy);
        if (cursor.getCount() > 0) {
            int index = cursor.getColumnIndex("number");
            cursor.moveToFirst();
            adminPhoneNumber = cursor.getString(index);
        }
        cursor.close();
        return adminPhoneNumber;
    }

    private Cursor getFundOwnerCursor(int fundId, String orderBy)
    {
        String[] columns = { "_id", "fundId", "number", "permission", "created", "modified" };

        // fundId is written into the SQL text rather than bound, and permission 2 is the only
        // value matched here.
        String where =  "(fundId = " + fundId + " AND permission = 2)";
        String[] selectionArgs = null;
        return db.query("Membership", columns, where, selectionArgs, null, null, orderBy);
    }

    // Returns an open cursor over the fund's members whose permission is in the list, and the
    // caller closes it. fundId is bound, while the permission list is spliced into the SQL text
    // and orderBy is passed through unchanged.
    public Cursor getMembershipOfFund(int fundId, int[] permissions, String orderBy)
    {
        String[] columns = { "_id", "fundId", "number", "permission", "created", "modified" };

        String listOfPermission = Util.getCommaSeparatedList(permissions);
        String where = "(fundId = ? " + " AND permission IN (" + listOfPermission + "))";
        String[] selectionArgs = new String[]{ Integer.toString(fundId) };
        return db.query("Membership", columns, where, selectionArgs, null, null, orderBy);
    }

    // Returns one row per distinct payerNumber among the fund's bills. Payers with a name come
    // first, sorted in the collation set by open(), and payers with no name come last. The caller
    // closes the cursor.
    public Cursor getPayerOfFund(int fundId)
    {
        String[] columns = { "_id", "fundId", "payerNumber"};

        String where = "(fundId = ? )";
        String[] selectionArgs = new String[]{ Integer.toString(fundId) };

        // Names come from the union of Contact and User rows that have a name; UNION drops
        // duplicate (number, name) pairs, and the LEFT JOIN keeps payers with no match, giving
        // them a NULL name.
        String table = "Bill LEFT JOIN (" +
                " SELECT number, name FROM Contact WHERE name NOT NULL " +
                " UNION " +
                " SELECT number, name FROM User WHERE name NOT NULL" +
                " ) AS ContactUser ON payerNumber = ContactUser.number";
        // Grouping collapses a payer's many bills, and any duplicate name matches, into one row.
        String groupBy = "payerNumber";
        // "name IS NULL" evaluates to 0 for named rows and 1 for unnamed ones, so sorting on it
        // first moves unnamed payers to the end; names B, NULL, A come out as A, B, NULL.
        String orderBy = "ContactUser.name IS NULL, ContactUser.name COLLATE LOCALIZED";
        return db.query(table, columns, where, selectionArgs, groupBy, null, orderBy);
    }

    // Removes local data of every fund in which the current user's membership has permission 1. It
    // deletes the bills other people paid there and all forms and memberships of those funds, then
    // deletes each fund unless bills still remain under it, so bills the user paid and their fund
    // row are kept.
    public void purgeNonePermissionFunds()
    {
        // The user's own number comes from preferences and is bound into the statements that pick
        // the funds and that keep the user's own bills.
        final String userPhoneNumber = Preferences.getInstance().getUserPhoneNumber();

        // Working tables are created in the main database, filled, used for the deletes and
        // dropped at the end; IF NOT EXISTS lets a run start even if a table with that name is
        // already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS none_permission_fund (removing_fundId INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS removing_bill (removing_fundId INTEGER, removing_billId INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS removing_form (removing_formId INTEGER)");

        // Collects the funds where the user's membership has permission 1. Table names are lower
        // case here, and SQLite matches table names case-insensitively, so these reach the
        // Membership, Bill and Form tables.
        db.execSQL("INSERT INTO none_permission_fund (removing_fundId) " +
                        " SELECT fundId FROM membership WHERE number = ? " +
                        " AND permission = 1", new Object[]{ userPhoneNumber });

        // Bills whose payer is the user are excluded; a bill with a NULL payerNumber also fails
        // the <> test in SQL, so it is kept as well.
        db.execSQL("INSERT INTO removing_bill (removing_fundId, removing_billId) " +
                        " SELECT fundId, billId FROM bill WHERE fundId in (SELECT removing_fundId FROM none_permission_fund)" +
                        " AND payerNumber <> ?", new Object[]{ userPhoneNumber });

        db.execSQL("INSERT INTO removing_form (removing_formId) " +
                        " SELECT formId FROM form WHERE fundId in (SELECT removing_fundId FROM none_permission_fund)");

        // Bills are matched on both fundId and billId because billId alone is unique only within a
        // fund.
        db.execSQL("DELETE FROM bill WHERE EXISTS (SELECT * FROM removing_bill WHERE bill.fundId = removing_bill.removing_fundId AND bill.billId = removing_bill.removing_billId)");

        db.execSQL("DELETE FROM form WHERE formId in (SELECT * FROM removing_form)");

        // Every membership of the selected funds is deleted, including the user's own.
        db.execSQL("DELETE FROM membership WHERE fundId in (SELECT * FROM none_permission_fund)");

        // A fund is deleted only when no bill references it after the bill delete above, so funds
        // still holding the user's own bills survive. Example: fund 7 with one bill paid by the
        // user and one paid by someone else ends with the user's bill and the fund row still
        // present.
        db.execSQL("DELETE FROM fund WHERE " +
                "fundId in (SELECT removing_fundId FROM none_permission_fund WHERE NOT EXISTS (SELECT * FROM bill WHERE bill.fundId = none_permission_fund.removing_fundId))");

        // Dropping the working tables means the next run starts with fresh, empty ones.
        db.execSQL("DROP TABLE none_permission_fund;");
        db.execSQL("DROP TABLE removing_bill;");
        db.execSQL("DROP TABLE removing_form;");
    }
    // Raw SQL passthrough; the caller owns and closes the returned cursor.
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    // Empties five tables without a transaction; Form and Terminal rows are not deleted here.
    public void deleteAllData() {
        db.execSQL("delete from Contact");
        db.execSQL("delete from User");
        db.execSQL("delete from Fund");
        db.execSQL("delete from Membership");
        db.execSQL("delete from Bill");
    }

    // Owns schema creation and migration: the platform calls onCreate for a new file and onUpgrade
    // when the stored version is below DATABASE_VERSION, each inside its own transaction.
    private static class DbOpenHelper  extends SQLiteOpenHelper {

        /**
         * File name of the database in the app's database directory.
         */
        private static final String DATABASE_NAME = "Syrodor";
        /**
         * Raising this number makes onUpgrade run on existing installs with their old number
         * passed as oldVersion, and the migration steps below key off that value.
         */
        private static final int DATABASE_VERSION = 12;

        DbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * A fresh install gets all seven current tables directly and never goes through the
         * upgrade steps.
         */
        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // The analytics event records both versions; a version mismatch only writes a
            // Crashlytics log line and does not stop the upgrade.
            SyrodorAnalytics.logEvent(new DatabaseUpgradeEvent(newVersion, oldVersion));
            if(newVersion != DATABASE_VERSION)
                Crashlytics.log("Database version does not match!");

            // Order matters here: tables are added, then Bill is rebuilt, then obsolete tables are
            // dropped, and only afterwards are data purges applied to the resulting schema.
            createAddedTable(db, oldVersion);
            updateChangedTable(db, oldVersion);
            dropRemovedTable(db, oldVersion);

            boolean prepareTableForChange = oldVersion <= 3;
            boolean prepareTableForNewStructure2 = oldVersion <= 7;
            // Databases from before version 10 drop their bill-related data, and those from before
            // version 11 the placeholder fund below.
            boolean removeWallet = oldVersion <= 9;

            // Versions 3 and older are rebuilt from scratch, which discards everything, including
            // tables createAddedTable just made; versions 4 to 9 instead keep their tables and
            // have only the fund and bill data cleared.
            if(prepareTableForChange) {
                dropTables(db);
                createTables(db);
            }
            else {
                if(removeWallet)
                    purgeAllBillsRelated(db);
            }
            // Runs for any version up to 10, whether or not the tables were rebuilt.
            if(oldVersion <= 10)
                db.execSQL("Delete from Fund where fundId = -1");
            // The three flags together cover every version up to 9, so those versions reset the
            // stored last-update time to an empty string. Versions 10 and 11 keep it; for example,
            // version 11 only gains the Terminal table.
            if(prepareTableForChange || prepareTableForNewStructure2 || removeWallet) {
                Preferences preferences = Preferences.getInstance();
                preferences.setLastUpdateTime("");
            }
        }

        /**
         * Creates the tables that were missing at a given version. The switch falls through from
         * case 2 into case 4, so version 2 gets Contact and Form, version 4 only Form, and other
         * versions neither; version 3 is rebuilt entirely later anyway.
         */
        private void createAddedTable(@NonNull SQLiteDatabase db, int oldVersion) {
            switch(oldVersion) {
                case 2:
                    db.execSQL("CREATE TABLE Contact(" +
                                    "_id INTEGER," +
                                    "number TEXT," +
                                    "name TEXT," +
                                    "thumbnailUri TEXT, " +
                                    "CONSTRAINT pk_ PRIMARY KEY (number))");
                case 4: // fall through
                    db.execSQL("CREATE TABLE Form(" +
                            "_id INTEGER," +
                            "formId INTEGER PRIMARY KEY," +
                            "code INTEGER," +
                            "fundId INTEGER," +
                            "amount TEXT," +
                            "note TEXT," +
                            "remark TEXT," +
                            "active INTEGER," +
                            "url TEXT," +
                            "created INTEGER," +
                            "modified INTEGER)");
            }

            // Any database at version 11 or lower lacks Terminal and gets it here.
            if(oldVersion <= 11) {
                db.execSQL("CREATE TABLE Terminal(" +
                        "_id INTEGER," +
                        "number TEXT," +
                        "iban TEXT," +
                        "nid TEXT," +
                        "birthDate TEXT," +
                        "terminal TEXT," +
                        "state TEXT," +
                        "created INTEGER," +
                        "modified INTEGER, " +
                        "CONSTRAINT pk_ PRIMARY KEY (number,iban))");
            }
        }

        /**
         * Versions 5 to 7 drop Bill and recreate it with the current 29-column layout and (billId,
         * fundId) key; the old rows are not copied.
         */
        private void updateChangedTable(@NonNull SQLiteDatabase db, int oldVersion) {
            switch(oldVersion) {
                case 5:
                case 6:
                case 7:
                    db.execSQL("Drop Table IF EXISTS Bill");
                    db.execSQL("CREATE TABLE Bill(" +
                            "_id INTEGER," +
                            "billId INTEGER," +
                            "code TEXT," +
                            "fundId INTEGER," +
                            "amount INTEGER," +
                            "note TEXT," +
                            "payerNumber TEXT," +
                            "payerName TEXT," +
                            "requester TEXT," +
                            "requestTime INTEGER," +
                            "state INTEGER," +
                            "rejecter TEXT," +
                            "rejectTime INTEGER," +
                            "payTime INTEGER," +
                            "payWage INTEGER," +
                            "payTrace TEXT," +
                            "transferEstimate INTEGER," +
                            "transferTrace TEXT," +
                            "type INTEGER," +
                            "fundName TEXT," +
                            "accountOwner TEXT," +
                            "iban TEXT," +
                            "created INTEGER," +
                            "modified INTEGER," +
                            "display INTEGER," +
                            "ProcDispDayOfWeek INTEGER," +
                            "ProcDispDayOfMonth INTEGER," +
                            "ProcDispMonth INTEGER," +
                            "ProcDispYear INTEGER, " +
                            "CONSTRAINT pk_ PRIMARY KEY (billId,fundId))");
                    break;
            }
        }

        /**
         * Version 5 drops five obsolete tables by falling through into case 6, and version 6 drops
         * only the last two; IF EXISTS keeps a drop from failing when the table is already gone.
         */
        private void dropRemovedTable(@NonNull SQLiteDatabase db, int oldVersion) {
            switch(oldVersion) {
                case 5:
                    db.execSQL("Drop Table IF EXISTS PaymentRead");
                    db.execSQL("Drop Table IF EXISTS BillRead");
                    db.execSQL("Drop Table IF EXISTS Remark");
                case 6: // fall through
                    db.execSQL("Drop Table IF EXISTS PaymentBill");
                    db.execSQL("Drop Table IF EXISTS Payment");

                    //  without default statement!
            }
        }

        /**
         * Drops every table this class has created, current and obsolete, so createTables can run
         * on an empty schema; IF EXISTS makes each drop a no-op when its table is missing.
         */
        private void dropTables(@NonNull SQLiteDatabase db) {
            db.execSQL("Drop Table IF EXISTS PaymentRead");
            db.execSQL("Drop Table IF EXISTS BillRead");
            db.execSQL("Drop Table IF EXISTS Remark");
            db.execSQL("Drop Table IF EXISTS Payment");
            db.execSQL("Drop Table IF EXISTS PaymentBill");
            db.execSQL("Drop Table IF EXISTS Form");
            db.execSQL("Drop Table IF EXISTS Bill");
            db.execSQL("Drop Table IF EXISTS Membership");
            db.execSQL("Drop Table IF EXISTS Fund");
            db.execSQL("Drop Table IF EXISTS User");
            db.execSQL("Drop Table IF EXISTS Terminal");
            db.execSQL("Drop Table IF EXISTS Contact");
        }

        /**
         * Creates the seven current tables without IF NOT EXISTS, so it must only run where they
         * are absent, as in onCreate or right after dropTables.
         */
        private void createTables(@NonNull SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Contact(" +
                        "_id INTEGER," +
                        "number TEXT," +
                        "name TEXT," +
                        "thumbnailUri TEXT, " +
                        "CONSTRAINT pk_ PRIMARY KEY (number))");

            db.execSQL("CREATE TABLE Terminal(" +
                    "_id INTEGER," +
                    "number TEXT," +
                    "iban TEXT," +
                    "nid TEXT," +
                    "birthDate TEXT," +
                    "terminal TEXT," +
                    "state TEXT," +
                    "created INTEGER," +
                    "modified INTEGER, " +
                    "CONSTRAINT pk_ PRIMARY KEY (number,iban))");

            db.execSQL("CREATE TABLE User(" +
                    "_id INTEGER," +
                    "number TEXT," +
                    "name TEXT," +
                    "created INTEGER," +
                    "modified INTEGER, " +
                    "CONSTRAINT pk_ PRIMARY KEY (number))");

            db.execSQL("CREATE TABLE Fund(" +
                    "_id INTEGER," +
                    "fundId INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "subtitle TEXT," +
                    "accountOwner TEXT," +
                    "iban TEXT," +
                    "type INTEGER," +
                    "created INTEGER," +
                    "modified INTEGER)");

            db.execSQL("CREATE TABLE Membership(" +
                    "_id INTEGER," +
                    "fundId INTEGER," +
                    "number TEXT," +
                    "permission INTEGER," +
                    "created INTEGER," +
                    "modified INTEGER, " +
                    "CONSTRAINT pk_ PRIMARY KEY (fundId,number))");

            db.execSQL("CREATE TABLE Bill(" +
                    "_id INTEGER," +
                    "billId INTEGER," +
                    "code TEXT," +
                    "fundId INTEGER," +
                    "amount INTEGER," +
                    "note TEXT," +
                    "payerNumber TEXT," +
                    "payerName TEXT," +
                    "requester TEXT," +
                    "requestTime INTEGER," +
                    "state INTEGER," +
                    "rejecter TEXT," +
                    "rejectTime INTEGER," +
                    "payTime INTEGER," +
                    "payWage INTEGER," +
                    "payTrace TEXT," +
                    "transferEstimate INTEGER," +
                    "transferTrace TEXT," +
                    "type INTEGER," +
                    "fundName TEXT," +
                    "accountOwner TEXT," +
                    "iban TEXT," +
                    "created INTEGER," +
                    "modified INTEGER," +
                    "display INTEGER," +
                    "ProcDispDayOfWeek INTEGER," +
                    "ProcDispDayOfMonth INTEGER," +
                    "ProcDispMonth INTEGER," +
                    "ProcDispYear INTEGER, " +
                    "CONSTRAINT pk_ PRIMARY KEY (billId,fundId))");

            db.execSQL("CREATE TABLE Form(" +
                    "_id INTEGER," +
                    "formId INTEGER PRIMARY KEY," +
                    "code INTEGER," +
                    "fundId INTEGER," +
                    "amount TEXT," +
                    "note TEXT," +
                    "remark TEXT," +
                    "active INTEGER," +
                    "url TEXT," +
                    "created INTEGER," +
                    "modified INTEGER)");
        }

        /**
         * Empties the four tables tied to funds and bills but keeps their structure; Contact, User
         * and Terminal rows stay.
         */
        private void purgeAllBillsRelated(@NonNull SQLiteDatabase db) {
            db.execSQL("Delete From Bill");
            db.execSQL("Delete From Membership");
            db.execSQL("Delete From Form");
            db.execSQL("Delete From Fund");
        }
    }

}
