/*
 * Names the Contact table and its columns, qualified with Contact. for joins and bare for the
 * create statement. The primary key is number alone, so each number has at most one row.
 */
package com.syrodor.storage.database;

public class ContactTable extends Table {

    public static final String TABLE_NAME = "Contact";
    public static final String TABLE_COLUMN_NUMBER = "Contact.number";
    public static final String TABLE_COLUMN_NAME = "Contact.name";
    public static final String TABLE_COLUMN_THUMBNAIL_URI = "Contact.thumbnailUri";

    /**
     * _id is an ordinary INTEGER, not the key, so nothing fills it in or keeps it unique.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_THUMBNAIL_URI = "thumbnailUri";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_NUMBER + " TEXT," +
            COLUMN_NAME + " TEXT," +
            COLUMN_THUMBNAIL_URI + " TEXT," +
            " CONSTRAINT pk_ PRIMARY KEY (" + COLUMN_NUMBER + ")" +
            ")";
}
