/*
 * Names the Fund table and its columns, qualified with Fund. for joins and bare for the
 * package-private create statement. fundId is INTEGER PRIMARY KEY and so the SQLite rowid alias:
 * it is unique and is assigned automatically when an insert omits it. Bill, Form and Membership
 * each have a fundId column of the same bare name, which is why joins need the qualified forms.
 * The schema declares no foreign key between them.
 */
package com.syrodor.storage.database;

public class FundTable extends Table {

    public static final String TABLE_NAME = "Fund";
    public static final String TABLE_COLUMN_FUND_ID = "Fund.fundId";
    public static final String TABLE_COLUMN_NAME = "Fund.name";
    public static final String TABLE_COLUMN_SUBTITLE = "Fund.subtitle";
    public static final String TABLE_COLUMN_ACCOUNT_OWNER = "Fund.accountOwner";
    public static final String TABLE_COLUMN_IBAN = "Fund.iban";
    public static final String TABLE_COLUMN_TYPE = "Fund.type";
    public static final String TABLE_COLUMN_CREATED = "Fund.created";
    public static final String TABLE_COLUMN_MODIFIED = "Fund.modified";

    /**
     * _id sits beside the key as an ordinary INTEGER and is not kept unique.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FUND_ID = "fundId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_ACCOUNT_OWNER = "accountOwner";
    public static final String COLUMN_IBAN = "iban";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_FUND_ID + " INTEGER PRIMARY KEY," +
            COLUMN_NAME + " TEXT," +
            COLUMN_SUBTITLE + " TEXT," +
            COLUMN_ACCOUNT_OWNER + " TEXT," +
            COLUMN_IBAN + " TEXT," +
            COLUMN_TYPE + " INTEGER," +
            COLUMN_CREATED + " INTEGER," +
            COLUMN_MODIFIED + " INTEGER" +
            ")";
}
