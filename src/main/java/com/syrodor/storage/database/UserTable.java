/*
 * Names the User table and its columns, qualified with User. for joins and bare for the
 * package-private create statement, whose primary key is number alone.
 */
package com.syrodor.storage.database;

public class UserTable extends Table {

    public static final String TABLE_NAME = "User";
    public static final String TABLE_COLUMN_NUMBER = "User.number";
    public static final String TABLE_COLUMN_NAME = "User.name";
    public static final String TABLE_COLUMN_CREATED = "User.created";
    public static final String TABLE_COLUMN_MODIFIED = "User.modified";

    /**
     * _id is an ordinary INTEGER beside the key, so two users may share an _id value or have none.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_NUMBER + " TEXT," +
            COLUMN_NAME + " TEXT," +
            COLUMN_CREATED + " INTEGER," +
            COLUMN_MODIFIED + " INTEGER," +
            " CONSTRAINT pk_ PRIMARY KEY (" + COLUMN_NUMBER + ")" +
            ")";
}
