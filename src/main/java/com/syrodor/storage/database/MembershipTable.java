/*
 * Names the Membership table and its columns, qualified with Membership. for joins and bare for
 * the package-private create statement. The primary key is the pair fundId and number, so one
 * number has at most one row per fund but may appear under many funds. Inserting an existing pair
 * fails the constraint.
 */
package com.syrodor.storage.database;

public class MembershipTable extends Table {

    public static final String TABLE_NAME = "Membership";
    public static final String TABLE_COLUMN_FUND_ID = "Membership.fundId";
    public static final String TABLE_COLUMN_NUMBER = "Membership.number";
    public static final String TABLE_COLUMN_PERMISSION = "Membership.permission";
    public static final String TABLE_COLUMN_CREATED = "Membership.created";
    public static final String TABLE_COLUMN_MODIFIED = "Membership.modified";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FUND_ID = "fundId";
    public static final String COLUMN_NUMBER = "number";
    /**
     * permission is a plain INTEGER; the schema sets no allowed values for it.
     */
    public static final String COLUMN_PERMISSION = "permission";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_FUND_ID + " INTEGER," +
            COLUMN_NUMBER + " TEXT," +
            COLUMN_PERMISSION + " INTEGER," +
            COLUMN_CREATED + " INTEGER," +
            COLUMN_MODIFIED + " INTEGER," +
            " CONSTRAINT pk_ PRIMARY KEY (" +
                COLUMN_FUND_ID + "," +
                COLUMN_NUMBER + ")" +
            ")";
}
