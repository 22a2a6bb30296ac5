/*
 * Names the Form table and its columns, qualified with Form. for joins and bare for the
 * package-private create statement; there is no qualified constant for _id. formId is declared
 * INTEGER PRIMARY KEY, which in SQLite makes it an alias for the rowid. An insert that leaves it
 * out gets a new id, and one that repeats an existing id fails.
 */
package com.syrodor.storage.database;

public class FormTable extends Table {

    public static final String TABLE_NAME = "Form";
    public static final String TABLE_COLUMN_FORM_ID = "Form.formId";
    public static final String TABLE_COLUMN_CODE = "Form.code";
    public static final String TABLE_COLUMN_FUND_ID = "Form.fundId";
    public static final String TABLE_COLUMN_AMOUNT = "Form.amount";
    public static final String TABLE_COLUMN_NOTE = "Form.note";
    public static final String TABLE_COLUMN_REMARK = "Form.remark";
    public static final String TABLE_COLUMN_ACTIVE = "Form.active";
    public static final String TABLE_COLUMN_URL = "Form.url";
    public static final String TABLE_COLUMN_CREATED = "Form.created";
    public static final String TABLE_COLUMN_MODIFIED = "Form.modified";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FORM_ID = "formId";
    /**
     * code is INTEGER here while amount below is TEXT, the reverse of how the Bill table declares
     * its code and amount columns.
     */
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_FUND_ID = "fundId";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_NOTE = "note";
    public static final String COLUMN_REMARK = "remark";
    /**
     * active is a plain INTEGER with no check on its values.
     */
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_FORM_ID + " INTEGER PRIMARY KEY," +
            COLUMN_CODE + " INTEGER," +
            COLUMN_FUND_ID + " INTEGER," +
            COLUMN_AMOUNT + " TEXT," +
            COLUMN_NOTE + " TEXT," +
            COLUMN_REMARK + " TEXT," +
            COLUMN_ACTIVE + " INTEGER," +
            COLUMN_URL + " TEXT," +
            COLUMN_CREATED + " INTEGER," +
            COLUMN_MODIFIED + " INTEGER" +
            ")";

}
