/*
 * Names the Terminal table and its columns, qualified with Terminal. for joins and bare for the
 * package-private create statement. The primary key is the pair number and iban, so a number may
 * hold several rows with different ibans, but a repeated pair fails the constraint.
 */
package com.syrodor.storage.database;

public class TerminalTable extends Table {

    public static final String TABLE_NAME = "Terminal";
    public static final String TABLE_COLUMN_NUMBER = "Terminal.number";
    public static final String TABLE_COLUMN_IBAN = "Terminal.iban";
    public static final String TABLE_COLUMN_NID = "Terminal.nid";
    /**
     * Holds Terminal.birthDate, the qualified form of COLUMN_BIRTH_DATE, despite the different
     * constant name.
     */
    public static final String TABLE_COLUMN_BIRTH_DATER = "Terminal.birthDate";
    public static final String TABLE_COLUMN_TERMINAL = "Terminal.terminal";
    public static final String TABLE_COLUMN_STATE = "Terminal.state";
    public static final String TABLE_COLUMN_CREATED = "Terminal.created";
    public static final String TABLE_COLUMN_MODIFIED = "Terminal.modified";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_IBAN = "iban";
    public static final String COLUMN_NID = "nid";
    /**
     * birthDate and state are stored as TEXT, so any ordering or comparison on them in SQL follows
     * text rules rather than numeric or date rules.
     */
    public static final String COLUMN_BIRTH_DATE = "birthDate";
    public static final String COLUMN_TERMINAL = "terminal";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_NUMBER + " TEXT," +
            COLUMN_IBAN + " TEXT," +
            COLUMN_NID + " TEXT," +
            COLUMN_BIRTH_DATE + " TEXT," +
            COLUMN_TERMINAL + " TEXT," +
            COLUMN_STATE + " TEXT," +
            COLUMN_CREATED + " INTEGER," +
            COLUMN_MODIFIED + " INTEGER," +
            " CONSTRAINT pk_ PRIMARY KEY (" +
                COLUMN_NUMBER + "," +
                COLUMN_IBAN + ")" +
            ")";

}
