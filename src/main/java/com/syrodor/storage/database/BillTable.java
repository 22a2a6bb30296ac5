/*
 * Names the Bill table and its columns in two forms and builds the statement that creates it. The
 * TABLE_COLUMN_ names carry the Bill. prefix so that queries joining Bill with other tables can
 * tell apart columns that share a bare name. The Fund table also has fundId, iban, accountOwner,
 * type, created and modified. The COLUMN_ names are the bare forms used in the create statement.
 * That statement is package-private, so only code in this package can run it, and its primary key
 * is the pair billId and fundId.
 */
package com.syrodor.storage.database;

public class BillTable extends Table {

    public static final String TABLE_NAME = "Bill";
    /**
     * Each qualified name must keep the same prefix as TABLE_NAME and name the same column as its
     * bare twin below; renaming the table or a column means editing both lists and the create
     * statement together.
     */
    public static final String TABLE_COLUMN_ID = "Bill._id";
    public static final String TABLE_COLUMN_BILL_ID = "Bill.billId";
    public static final String TABLE_COLUMN_CODE = "Bill.code";
    public static final String TABLE_COLUMN_FUND_ID = "Bill.fundId";
    public static final String TABLE_COLUMN_AMOUNT = "Bill.amount";
    public static final String TABLE_COLUMN_NOTE = "Bill.note";
    public static final String TABLE_COLUMN_PAYER_NUMBER = "Bill.payerNumber";
    public static final String TABLE_COLUMN_PAYER_NAME = "Bill.payerName";
    public static final String TABLE_COLUMN_REQUESTER = "Bill.requester";
    public static final String TABLE_COLUMN_REQUEST_TIME = "Bill.requestTime";
    public static final String TABLE_COLUMN_STATE = "Bill.state";
    public static final String TABLE_COLUMN_REJECTER = "Bill.rejecter";
    public static final String TABLE_COLUMN_REJECT_TIME = "Bill.rejectTime";
    public static final String TABLE_COLUMN_PAY_TIME = "Bill.payTime";
    public static final String TABLE_COLUMN_PAY_WAGE = "Bill.payWage";
    public static final String TABLE_COLUMN_PAY_TRACE = "Bill.payTrace";
    public static final String TABLE_COLUMN_TRANSFER_ESTIMATE = "Bill.transferEstimate";
    public static final String TABLE_COLUMN_TRANSFER_TRACE = "Bill.transferTrace";
    public static final String TABLE_COLUMN_TYPE = "Bill.type";
    public static final String TABLE_COLUMN_FUND_NAME = "Bill.fundName";
    public static final String TABLE_COLUMN_ACCOUNT_OWNER = "Bill.accountOwner";
    public static final String TABLE_COLUMN_IBAN = "Bill.iban";
    public static final String TABLE_COLUMN_CREATED = "Bill.created";
    public static final String TABLE_COLUMN_MODIFIED = "Bill.modified";
    public static final String TABLE_COLUMN_DISPLAY = "Bill.display";
    /**
     * The ProcDisp names keep their leading capital in both forms; SQLite matches column names
     * without regard to ASCII case, so the mixed case does not change lookups.
     */
    public static final String TABLE_COLUMN_PROC_DISP_DAY_OF_WEEK = "Bill.ProcDispDayOfWeek";
    public static final String TABLE_COLUMN_PROC_DISP_DAY_OF_MONTH = "Bill.ProcDispDayOfMonth";
    public static final String TABLE_COLUMN_PROC_DISP_MONTH = "Bill.ProcDispMonth";
    public static final String TABLE_COLUMN_PROC_DISP_YEAR = "Bill.ProcDispYear";

    /**
     * _id is a plain INTEGER here rather than the primary key, so SQLite neither fills it in nor
     * keeps it unique; Android's CursorAdapter looks for a column with exactly this name.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BILL_ID = "billId";
    public static final String COLUMN_CODE = "code";
    /**
     * fundId is half of the composite primary key with billId, so the same billId may appear once
     * under each fund, and inserting a second row with an existing pair fails the constraint.
     */
    public static final String COLUMN_FUND_ID = "fundId";
    /**
     * amount is created as INTEGER in this table, while the Form table declares its amount as
     * TEXT, so code moving amounts between the two must convert them.
     */
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_NOTE = "note";
    public static final String COLUMN_PAYER_NUMBER = "payerNumber";
    public static final String COLUMN_PAYER_NAME = "payerName";
    public static final String COLUMN_REQUESTER = "requester";
    public static final String COLUMN_REQUEST_TIME = "requestTime";
    /**
     * state and type are stored as plain INTEGER columns; the schema puts no range or check on
     * their values.
     */
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_REJECTER = "rejecter";
    public static final String COLUMN_REJECT_TIME = "rejectTime";
    public static final String COLUMN_PAY_TIME = "payTime";
    public static final String COLUMN_PAY_WAGE = "payWage";
    public static final String COLUMN_PAY_TRACE = "payTrace";
    public static final String COLUMN_TRANSFER_ESTIMATE = "transferEstimate";
    public static final String COLUMN_TRANSFER_TRACE = "transferTrace";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_FUND_NAME = "fundName";
    public static final String COLUMN_ACCOUNT_OWNER = "accountOwner";
    public static final String COLUMN_IBAN = "iban";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_DISPLAY = "display";
    public static final String COLUMN_PROC_DISP_DAY_OF_WEEK = "ProcDispDayOfWeek";
    public static final String COLUMN_PROC_DISP_DAY_OF_MONTH = "ProcDispDayOfMonth";
    public static final String COLUMN_PROC_DISP_MONTH = "ProcDispMonth";
    public static final String COLUMN_PROC_DISP_YEAR = "ProcDispYear";

    /*package*/ static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER," +
            COLUMN_BILL_ID + " INTEGER," +
            COLUMN_CODE + " TEXT," +
            COLUMN_FUND_ID + " INTEGER," +
            COLUMN_AMOUNT + " INTEGER," +
            COLUMN_NOTE + " TEXT," +
            COLUMN_PAYER_NUMBER + " TEXT," +
            COLUMN_PAYER_NAME + " TEXT," +
            COLUMN_REQUESTER + " TEXT," +
            COLUMN_REQUEST_TIME + " INTEGER," +
            COLUMN_STATE + " INTEGER," +
            COLUMN_REJECTER + " TEXT," +
            COLUMN_REJECT_TIME + " INTEGER," +
            COLUMN_PAY_TIME + " INTEGER," +
            COLUMN_PAY_WAGE + " INTEGER," +
            COLUMN_PAY_TRACE + " TEXT," +
            COLUMN_TRANSFER_ESTIMATE + " INTEGER," +
            COLUMN_TRANSFER_TRACE + " TEXT," +
            COLUMN_TYPE + " INTEGER," +
            COLUMN_FUND_NAME + " TEXT," +
            COLUMN_ACCOUNT_OWNER + " TEXT," +
            COLUMN_IBAN + " TEXT," +
            COLUMN_CREATED + " INTEGER," +
            COLUMN_MODIFIED + " INTEGER," +
            COLUMN_DISPLAY + " INTEGER," +
            COLUMN_PROC_DISP_DAY_OF_WEEK + " INTEGER," +
            COLUMN_PROC_DISP_DAY_OF_MONTH + " INTEGER," +
            COLUMN_PROC_DISP_MONTH + " INTEGER," +
            COLUMN_PROC_DISP_YEAR + " INTEGER," +
            " CONSTRAINT pk_ PRIMARY KEY (" +
                COLUMN_BILL_ID + "," +
                COLUMN_FUND_ID + ")" +
            ")";
}
