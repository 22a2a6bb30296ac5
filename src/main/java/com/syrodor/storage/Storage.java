/*
 * Keeps the app's local copy of server data in a SQLite database reached through DbWrapper, keeps
 * a cache of device contacts keyed by phone number, and builds the cursors that list bills, funds,
 * forms and contacts. A single Storage instance comes from getInstance, but initialize must run
 * first, because the constructor's contact rebuild writes through dbWrapper and getPermissionName
 * reads resources. updateDataBy applies one server diff. It writes memberships, funds, users,
 * terminals, bills and forms in that order, reports progress to a Handler, and then notifies data
 * observers. Contact lookups share one static cache guarded by the Storage.class lock.
 */
package com.syrodor.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import com.syrodor.Constants;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.cloud.diff.data.RBill;
import com.syrodor.cloud.diff.data.RForm;
import com.syrodor.cloud.diff.data.RFund;
import com.syrodor.cloud.diff.data.RMembership;
import com.syrodor.cloud.diff.data.RTerminal;
import com.syrodor.cloud.diff.data.RUser;
import com.syrodor.storage.database.DbWrapper;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Contact;
import com.syrodor.storage.model.Form;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.storage.model.Terminal;
import com.syrodor.storage.model.User;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

public class Storage {
    /**
     * Order codes passed as the order argument of getFundCursor.
     */
    public static final int FUND_ORDER_NAME = 1;
    public static final int FUND_ORDER_LAST_ISSUED_BILL = 2;
    public static final int FUND_ORDER_MOST_PAID_BILL = 3;
    /**
     * Each bill is left-joined to the current user's membership row of the bill's fund. The ? is
     * bound to the user's phone number as selectionArgs[0] in getBillCursor. Bills of funds where
     * the user has no membership still appear, with NULL Membership columns.
     */
    private static final String BILL_TABLE =
            "Bill LEFT JOIN Membership ON (Bill.fundId = Membership.fundId AND Membership.number = ?)";
    /**
     * Always part of getBillCursor's selection, so only bills of types 1, 2 and 4 are ever listed.
     */
    private static final String NORMAL_FILTER = "((Bill.type = 1 OR Bill.type = 2 OR Bill.type = 4))";
    /**
     * Applies when the filter selects no state. States 1 and 2 always pass. State 4, which the
     * filter's canceled flag also maps to, passes only when the joined membership is missing (NULL
     * created) or was created before the bill was last modified.
     */
    private static final String DEFAULT_USER_FILTER = "(Bill.state = 1 OR Bill.state = 2 OR (Bill.state = 4 AND "
            + "(Membership.created is NULL  OR Membership.created < Bill.modified)))";
    /**
     * Holds nine placeholders, bound by selectionArgs[1..9] in getBillCursor. The second
     * payerNumber test gets a prefix pattern. The last test matches bills whose payer number
     * belongs to a contact whose name matches.
     */
    private static final String SEARCH_PATTERN = "((Bill.payerNumber LIKE ?) OR (Bill.payerNumber LIKE ?) "
            + "OR (Bill.note LIKE ?) OR (Bill.fundId LIKE ?) OR (Bill.billId LIKE ?) OR (Bill.payTrace LIKE ?) "
            + "OR (Bill.transferTrace LIKE ?) OR (Bill.accountOwner LIKE ?) "
            + "OR Bill.payerNumber IN (SELECT number FROM Contact WHERE name LIKE ? ))";

    /**
     * Called from updateUser after a written user row carries the device user's own number.
     */
    public interface ProfileObserver {
        void onProfileChanged();
    }

    /**
     * Called after updateDataBy has applied a diff that reported at least one record.
     */
    public interface DataObserver {
        void onDataChanged();
    }

    /**
     * Columns of the bill cursor. Membership.created is aliased to Membership_created so it does
     * not clash with Bill.created among the cursor's column names.
     */
    @NonNull
    private static String[] BILL_PROJECTION = {
            "Bill._id",
            "Bill.billId",
            "Bill.code",
            "Bill.fundId",
            "Bill.amount",
            "Bill.note",
            "Bill.payerNumber",
            "Bill.payerName",
            "Bill.requester",
            "Bill.requestTime",
            "Bill.state",
            "Bill.rejecter",
            "Bill.rejectTime",
            "Bill.payTime",
            "Bill.payWage",
            "Bill.payTrace",
            "Bill.transferEstimate",
            "Bill.transferTrace",
            "Bill.type",
            "Bill.fundName",
            "Bill.accountOwner",
            "Bill.iban",
            "Bill.created",
            "Bill.modified",
            "Bill.display",
            "Bill.ProcDispDayOfWeek",
            "Bill.ProcDispDayOfMonth",
            "Bill.ProcDispMonth",
            "Bill.ProcDispYear",
            "Membership.created AS Membership_created"};
    /**
     * Set by initialize and read by getPermissionName.
     */
    @NonNull
    private static Resources resources;
    /**
     * Registered and unregistered through observeContacts. Any change to device contacts rebuilds
     * the Contact table through the singleton. The Handler binds to the looper of the thread that
     * loads this class, so onChange runs on that thread.
     */
    @NonNull
    private static ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getInstance().updateContactTable();
        }
    };
    /**
     * Maps a phone number to its Contact. Numbers with no device contact map to a placeholder
     * Contact, so a miss is cached too. It is read and written under the Storage.class lock
     * through the static synchronized methods.
     */
    @NonNull
    private static HashMap<String, Contact> cache = new HashMap<>();
    /**
     * Created on the first getInstance call.
     */
    @Nullable
    private static Storage sInstance = null;
    /**
     * Run on a new thread by refreshContactCache.
     */
    @NonNull
    private static Runnable refreshContactCacheTask = new Runnable() {
        @Override
        public void run() {
            _refreshContactCache();
        }
    };
    /**
     * Opened by initialize. Every read and write in this class goes through it.
     */
    @Nullable
    private static DbWrapper dbWrapper = null;
    /**
     * Plain lists, walked by index in the notify methods in registration order.
     */
    @NonNull
    private ArrayList<DataObserver> dataObserverList = new ArrayList<>();
    @NonNull
    private ArrayList<ProfileObserver> profileObserverList = new ArrayList<>();
    /**
     * Staging lists. Each update method fills one list from the server records, hands it to
     * dbWrapper, then clears it. memList is the exception: it stays filled after updateMembership
     * so that updateBill can read its fund ids, and updateBill then clears it.
     */
    private CopyOnWriteArrayList<Contact> contactList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<User> userList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Bill> billList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Fund> fundList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Form> formList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Membership> memList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Terminal> termList = new CopyOnWriteArrayList<>();
    /**
     * Set by updateUser when a written user has the device user's number.
     */
    private boolean mayProfileChange;
    /**
     * Loaded from Preferences. It is replaced and saved again whenever a diff carries a non-blank
     * until value.
     */
    private String lastUpdateTime;
    /**
     * Progress bookkeeping for countUpdatingRecord. The total comes from the diff, and the count
     * grows by one per converted record.
     */
    private int totalUpdatingRecord;
    private int countedUpdatingRecord;
    /**
     * The handler last passed to updateDataBy. It is kept after the sync ends, so later record
     * counting can still reach it.
     */
    @Nullable
    private Handler uiHandler;

    /**
     * Must run before getInstance, since the constructor's contact rebuild uses dbWrapper.
     */
    public static void initialize(@NonNull Context context) {
        dbWrapper = new DbWrapper(context);
        dbWrapper.open();
        resources = context.getResources();
    }

    /**
     * Passing true registers for the contacts URI and its descendants. Passing false unregisters
     * the same shared observer.
     */
    public static void observeContacts(@NonNull Context context, boolean observe) {
        ContentResolver contentResolver = context.getContentResolver();
        if (observe) {
            contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    true, mObserver);
            return;
        }

        contentResolver.unregisterContentObserver(mObserver);
    }

    @NonNull
    public static Storage getInstance() {
        if (sInstance == null) {
            sInstance = new Storage();
        }
        return sInstance;
    }

    /**
     * The first getInstance call reads every device contact and rewrites the Contact table on the
     * calling thread.
     */
    private Storage() {
        lastUpdateTime = Preferences.getInstance().getLastUpdateTime();
        totalUpdatingRecord = 0;
        countedUpdatingRecord = 0;

        updateContactTable();
    }

    /**
     * Empties the Contact table and the number cache without reading device contacts again.
     */
    public void clearContactTable() {
        dbWrapper.removeContacts();
        cache.clear();
    }

    /**
     * Rebuilds the Contact table from the device's contacts and normalizes matching numbers to the
     * 98 form. The cache refresh then runs in the background, so this method returns before the
     * refresh finishes.
     */
    public void updateContactTable() {
        dbWrapper.removeContacts();
        contactList.clear();
        ArrayList<ContactUtil.Contact> allContact = ContactUtil.getAllContact(ContactUtil.PATTERN_PHONE_NUMBER_ANY);

        // One matcher, created once and reset for each number, so no new Matcher is allocated per
        // contact.
        Matcher matcher = ContactUtil.sAnyPhoneNumber.matcher("");
        if (allContact != null) {
            for (ContactUtil.Contact deviceContact : allContact) {
                Contact contact = new Contact(deviceContact);
                String number = contact.getNumber();
                matcher.reset(number);
                if (matcher.matches()) {
                    // A matching number such as 09121234567 becomes 989121234567. A matching
                    // number without a leading 09 is kept as it is.
                    number = number.replaceFirst("^09", "989");
                    contact.setNumber(number);
                }
                contactList.add(contact);
            }
        }
        // The staging list is emptied only after the DB write has taken its rows.
        dbWrapper.updateContacts(contactList);
        refreshContactCache();
        contactList.clear();
    }

    @NonNull
    public String getContactDisplayName(@NonNull String number) {
        return getContactDisplayName(number, true);
    }

    @NonNull
    public synchronized String getContactDisplayName(@NonNull String number, boolean numberIfNoName) {
        String name = "";
        // A number not yet cached triggers a device lookup, and the result or a placeholder is
        // stored in the cache.
        Contact contact = getCachedContact(number);
        if (contact != null) {
            name = contact.getName();
        }
        // When numberIfNoName is true and no name is cached, the formatted number is returned
        // instead of "".
        if (numberIfNoName && "".equals(name)) {
            return ContactUtil.formatNumber(number, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL);
        }
        return name;
    }

    @NonNull
    public synchronized String getContactPhotoThumbnailUri(@Nullable String number) {
        String thumbnailUri = "";
        Contact contact = getCachedContact(number);
        if (contact != null) {
            thumbnailUri = contact.getThumbnailUri();
        }
        return thumbnailUri;
    }

    /**
     * Static, so it holds the same class lock as the refresh thread that rebuilds the cache.
     */
    @Nullable
    private static synchronized Contact getCachedContact(@Nullable String number) {
        if (number != null) {
            return _getCachedContact(number);
        }
        return null;
    }

    /**
     * The caller must hold the Storage.class lock. On a miss it queries the device contacts. If
     * none is found it stores a Contact with only the number, so later lookups of that number skip
     * the device query.
     */
    @Nullable
    private static Contact _getCachedContact(@NonNull String number) {
        Contact contact;
        if (cache.containsKey(number)) {
            contact = cache.get(number);
        } else {
            contact = null;
            ContactUtil.Contact deviceContact = ContactUtil.getContact(number);
            if (deviceContact != null) {
                contact = new Contact(deviceContact);
            }
            if (contact == null) {
                contact = new Contact(number, null, null);
            }
            cache.put(number, contact);
        }
        return contact;
    }

    /**
     * Holding the class lock keeps getCachedContact callers waiting until this method returns.
     */
    private static synchronized void _refreshContactCache() {
        Set<String> keySet = cache.keySet();
        cache.clear();
        for (String number : keySet) {
            _getCachedContact(number);
        }
    }

    /**
     * Starts a new thread on every call, and nothing waits for it to finish.
     */
    private static void refreshContactCache() {
        new Thread(refreshContactCacheTask).start();
    }

    @NonNull
    public String getUserPhoneNumber() {
        return Preferences.getInstance().getUserPhoneNumber();
    }

    @NonNull
    public String getUserName() {
        User user = getUser(getUserPhoneNumber());
        return user != null ? user.getName() : "";
    }

    /**
     * Goes through the sync path with a one-record array and replace set to true. The number
     * equals the device user's own, so profile observers are notified. The record is also added to
     * the progress count left over from the last updateDataBy.
     */
    public void setUserName(String name) {
        RUser[] rUsers = new RUser[1];
        rUsers[0] = new RUser();
        rUsers[0].number = getUserPhoneNumber();
        rUsers[0].name = name;
        updateUser(rUsers, true);
    }

    private void setTotalUpdatingRecord(int total) {
        totalUpdatingRecord = total;
    }

    private void resetCountedUpdatingRecord() {
        countedUpdatingRecord = 0;
    }

    /**
     * Sends a percentage only when the count reaches a multiple of five. With a total of 40, five
     * records send 12 (500 / 40 with integer division) and ten send 25. The total > 0 check
     * prevents division by zero.
     */
    private void countUpdatingRecord(int count) {
        countedUpdatingRecord += count;
        if (uiHandler != null && totalUpdatingRecord > 0 && countedUpdatingRecord % 5 == 0) {
            uiHandler.sendEmptyMessage(
                    (countedUpdatingRecord * 100) / totalUpdatingRecord);
        }
    }

    /**
     * Synchronized, so two diffs never interleave. The handler first receives MESSAGE_IN_PROGRESS,
     * then percentage messages, then exactly one finish message.
     */
    public synchronized void updateDataBy(@Nullable DiffResponse diffResponse, @Nullable Handler handler, boolean replace) {
        // Stored so that countUpdatingRecord can report progress during the writes below.
        uiHandler = handler;
        int recordCount = 0;
        if (handler != null) {
            handler.sendEmptyMessage(Constants.MESSAGE_IN_PROGRESS);
        }
        // A null diff writes nothing and finishes with MESSAGE_PROGRESS_FINISHED_NO_DATA, because
        // recordCount stays 0.
        if (diffResponse != null) {
            String until = diffResponse.getUntil();
            // A null or blank until value keeps the previous last update time.
            if (!(until == null || until.trim().equals(""))) {
                lastUpdateTime = until;
                Preferences.getInstance().setLastUpdateTime(lastUpdateTime);
            }
            recordCount = diffResponse.getTotalRecordCount();
            // A count of zero skips every write and every data observer notification.
            if (recordCount > 0) {
                setTotalUpdatingRecord(recordCount);
                resetCountedUpdatingRecord();
                RMembership[] memberships = diffResponse.getMemberships();
                // Memberships must be written before bills, because updateBill reads the fund ids
                // that updateMembership leaves in memList.
                updateMembership(memberships, replace);
                updateFund(diffResponse.getFunds(), replace);
                // Profile observers can fire here, before bills and forms of the same diff are
                // written.
                updateUser(diffResponse.getUsers(), replace);
                updateTerminal(diffResponse.getTerminals(), replace);
                updateBill(diffResponse.getBills(), replace);
                updateForm(diffResponse.getForms(), replace);
                if (memberships != null) {
                    String userPhoneNumber = getUserPhoneNumber();
                    int length = memberships.length;
                    int i = 0;

                    boolean lostFund = false;
                    // Looks for a membership that gives the device user no permission (compared
                    // ignoring case). One such membership is enough to purge those funds.
                    while (i < length) {
                        RMembership rMembership = memberships[i];
                        if (rMembership.getPermission().equalsIgnoreCase(Membership.PERMISSION_NONE_STR)
                                && rMembership.getNumber().equals(userPhoneNumber)) {
                            lostFund = true;
                            break;
                        }
                        i++;
                    }
                    if (lostFund) {
                        purgeNonePermissionFunds();
                    }
                }

                notifyDataObservers();
            }
        }
        // Any positive count gives MESSAGE_PROGRESS_FINISHED, even if every array in the diff was
        // null.
        if (handler != null) {
            handler.sendEmptyMessage(recordCount == 0 ? Constants.MESSAGE_PROGRESS_FINISHED_NO_DATA
                    : Constants.MESSAGE_PROGRESS_FINISHED);
        }
    }

    /**
     * Writes the incoming bills. Then, for each distinct fund among the memberships just received,
     * it reloads, retypes and rewrites that fund's stored bills. The SparseIntArray acts as a set:
     * memberships for funds 7, 7 and 9 reload funds 7 and 9 once each.
     */
    private void updateBill(@Nullable RBill[] rBills, boolean replace) {
        billList.clear();
        if (rBills != null) {
            for (RBill rBill : rBills) {
                Bill bill = new Bill(rBill);
                billList.add(bill);
                countUpdatingRecord(1);
            }
        }
        dbWrapper.updateBills(billList, replace);
        billList.clear();
        SparseIntArray fundIds = new SparseIntArray();
        for (Membership membership : memList) {
            int fundId = membership.getFundId();
            fundIds.put(fundId, fundId);
        }
        int size = fundIds.size();
        for (int i = 0; i < size; i++) {
            // These rewrites always use replace = true, whatever replace the caller passed.
            updateBill(fundIds.valueAt(i));
        }
        fundIds.clear();
        // Clearing memList here ends the hand-off that updateMembership started.
        memList.clear();
    }

    private void updateBill(int fundId) {
        updateBill(fundId, true);
    }

    /**
     * Reloads the stored bills of fund fundId, recomputes each bill's type, and writes them back.
     */
    private void updateBill(int fundId, boolean replace) {
        ArrayList<Bill> billList = dbWrapper.getBillList(fundId);
        for (Bill bill : billList) {
            bill.refreshType();
        }
        updateBill(billList, replace);
    }

    /**
     * Copies the bills into a CopyOnWriteArrayList, the same list type the sync path hands to
     * updateBills.
     */
    private void updateBill(@NonNull ArrayList<Bill> bills, boolean replace) {
        dbWrapper.updateBills(new CopyOnWriteArrayList(bills), replace);
    }

    public void updateBill(@NonNull Bill bill) {
        updateBill(bill, true);
    }

    public void updateBill(@NonNull Bill bill, boolean replace) {
        dbWrapper.updateBill(bill, replace);
    }

    public void updateFund(@Nullable RFund[] rFunds) {
        updateFund(rFunds, true);
    }

    /**
     * Same staging pattern as the other sync writers. An empty or null array still calls
     * updateFunds with an empty list.
     */
    public void updateFund(@Nullable RFund[] rFunds, boolean replace) {
        fundList.clear();
        if (rFunds != null) {
            for (RFund rFund : rFunds) {
                Fund fund = new Fund(rFund);
                fundList.add(fund);
                countUpdatingRecord(1);
            }
        }
        dbWrapper.updateFunds(fundList, replace);
        fundList.clear();
    }

    public void updateFund(@NonNull Fund fund) {
        updateFund(fund, true);
    }

    public void updateFund(@NonNull Fund fund, boolean replace) {
        dbWrapper.updateFund(fund, replace);
    }

    public void updateTerminal(@Nullable RTerminal[] rTerminals) {
        updateTerminal(rTerminals, true);
    }

    /**
     * Same staging pattern as updateFund, for terminals.
     */
    public void updateTerminal(@Nullable RTerminal[] rTerminals, boolean replace) {
        termList.clear();
        if (rTerminals != null) {
            for (RTerminal rTerminal : rTerminals) {
                Terminal terminal = new Terminal(rTerminal);
                termList.add(terminal);
                countUpdatingRecord(1);
            }
        }
        dbWrapper.updateTerminals(termList, replace);
        termList.clear();
    }

    public void updateTerminal(@NonNull Terminal terminal) {
        updateTerminal(terminal, true);
    }

    public void updateTerminal(@NonNull Terminal terminal, boolean replace) {
        dbWrapper.updateTerminal(terminal, replace);
    }

    /**
     * Same staging pattern, for forms.
     */
    private void updateForm(@Nullable RForm[] rForms, boolean replace) {
        formList.clear();
        if (rForms != null) {
            for (RForm rForm : rForms) {
                Form form = new Form(rForm);
                formList.add(form);
                countUpdatingRecord(1);
            }
        }
        dbWrapper.updateForms(formList, replace);
        formList.clear();
    }

    public void updateForm(@NonNull Form form) {
        updateForm(form, true);
    }

    public void updateForm(@NonNull Form form, boolean replace) {
        dbWrapper.updateForm(form, replace);
    }

    /**
     * Unlike the other writers, this leaves memList filled, because updateBill reads it next and
     * clears it.
     */
    private void updateMembership(@Nullable RMembership[] rMemberships, boolean replace) {
        memList.clear();
        if (rMemberships != null) {
            for (RMembership rMembership : rMemberships) {
                Membership membership = new Membership(rMembership);
                memList.add(membership);
                countUpdatingRecord(1);
            }
        }
        dbWrapper.updateMemberships(memList, replace);
    }

    public void updateMembership(@NonNull Membership membership) {
        updateMembership(membership, true);
    }

    public void updateMembership(@NonNull Membership membership, boolean replace) {
        dbWrapper.updateMembership(membership, replace);
    }

    /**
     * mayProfileChange is reset on each call, so only users in this batch can trigger a
     * notification. Observers run after the DB write, so they read the new rows.
     */
    private void updateUser(@Nullable RUser[] rUsers, boolean replace) {
        userList.clear();
        mayProfileChange = false;
        if (rUsers != null) {
            String userPhoneNumber = getUserPhoneNumber();
            for (RUser rUser : rUsers) {
                User user = new User(rUser);
                userList.add(user);
                countUpdatingRecord(1);
                if (user.getNumber().equals(userPhoneNumber)) {
                    mayProfileChange = true;
                }
            }
        }
        dbWrapper.updateUsers(userList, replace);
        if (mayProfileChange) {
            notifyProfileObservers();
        }
        userList.clear();
    }

    private void purgeNonePermissionFunds() {
        dbWrapper.purgeNonePermissionFunds();
    }

    @Nullable
    public Bill getBill(int billId, int fundId) {
        return dbWrapper.getBill(billId, fundId);
    }

    /**
     * In the compiled SQL the join's ? comes before the WHERE placeholders, so selectionArgs[0] is
     * always the user's number. Grouping by billId and fundId gives one row per bill. Rows are
     * ordered by display, highest first.
     */
    public Cursor getBillCursor(@Nullable Filter filter, @Nullable String search) {
        String selection = NORMAL_FILTER;
        String[] selectionArgs = {getUserPhoneNumber()};
        if (filter != null) {
            String billFilter = createBillFilter(filter);
            if (!billFilter.equals("")) {
                selection = NORMAL_FILTER + " AND (" + billFilter + ")";
            }
        }
        if (search != null && !search.trim().equals("")) {
            selection = selection + " AND (" + SEARCH_PATTERN + ")";
            // For search "0912", numberPrefix is "98912". Argument 2 becomes "98912%" and the
            // other eight patterns become "%0912%".
            String numberPrefix = search.replaceFirst("^0", "98");
            selectionArgs = new String[10];
            selectionArgs[0] = getUserPhoneNumber();
            selectionArgs[1] = "%" + search + "%";
            selectionArgs[2] = numberPrefix + "%";
            selectionArgs[3] = "%" + search + "%";
            selectionArgs[4] = "%" + search + "%";
            selectionArgs[5] = "%" + search + "%";
            selectionArgs[6] = "%" + search + "%";
            selectionArgs[7] = "%" + search + "%";
            selectionArgs[8] = "%" + search + "%";
            selectionArgs[9] = "%" + search + "%";
        }
        return dbWrapper.query(BILL_TABLE, BILL_PROJECTION, selection, selectionArgs, "Bill.billId, Bill.fundId", null, "Bill.display DESC", null);
    }

    /**
     * The states selected in the filter are ORed. Selecting not-paid and paid gives "(((Bill.state
     * = 1)) OR (Bill.state = 2))". With no state selected, DEFAULT_USER_FILTER is used, so the
     * result is never empty.
     */
    @NonNull
    private String createBillFilter(@NonNull Filter filter) {
        String stateFilter;
        String states = "";
        String fundFilter = "";
        if (filter.isSelectedNotPaid()) {
            if (states.trim().length() > 0) {
                states = states + " OR ";
            }
            states = states + "(" + "(Bill.state = 1)" + ")";
        }
        if (filter.isSelectedPaid()) {
            if (states.trim().length() > 0) {
                states = states + " OR ";
            }
            states = states + "(Bill.state = 2)";
        }
        if (filter.isSelectedCanceled()) {
            if (states.trim().length() > 0) {
                states = states + " OR ";
            }
            states = states + "(Bill.state = 4)";
        }
        int selectedFundId = filter.getSelectedFundId();
        // A fund id of -1 means all funds. Any other id is written into the SQL as a literal, for
        // example "AND (Bill.fundId = 12)".
        if (selectedFundId != -1) {
            fundFilter = "(Bill.fundId = " + selectedFundId + ")";
        }
        if (!states.equals("")) {
            stateFilter = "(" + states + ")";
        } else {
            stateFilter = DEFAULT_USER_FILTER;
        }
        return !fundFilter.equals("") ? stateFilter + " AND " + fundFilter : stateFilter;
    }

    /**
     * Arguments are: name contains search, number contains search, and number starts with search
     * after a leading 0 is turned into 98.
     */
    public Cursor getContactCursor(@NonNull String search) {
        // For search "0912" the patterns are "%0912%", "%0912%" and "98912%". Rows are sorted by
        // name with Android's LOCALIZED collation.
        String numberPrefix = search.replaceFirst("^0", "98");
        return dbWrapper
                .query("Contact", null,
                        "Contact.name LIKE ? OR Contact.number LIKE ? OR Contact.number LIKE ?",
                        new String[]{"%" + search + "%", "%" + search + "%", numberPrefix + "%"}, null, null,
                        "Contact.name COLLATE LOCALIZED", null);
    }

    /**
     * Lists contacts plus users whose number is not already a Contact. Each row counts the unpaid
     * or paid bills in fund fundId. Binding order: fundId first, because its ? is in the subquery,
     * then the minimum count minBillCount, then the three search patterns.
     */
    public Cursor getContactOfFundCursor(@NonNull String search, int fundId, int minBillCount) {
        // Users whose number already has a Contact row are skipped and get '' as their thumbnail.
        // bill_count counts only STATE_REQUEST and STATE_PAY bills. The bound count is cast to
        // INTEGER so that SQLite compares it to bill_count as a number, not as text. With
        // minBillCount 0, every name or number matching the search is listed.
        String sql = "SELECT _id, number, name, thumbnailUri, ( " +
                "        SELECT COUNT(*) " +
                "        FROM Bill " +
                "        WHERE fundId" + " = ? AND payerNumber" + " = number AND " +
                "             (state" + " = " + Bill.STATE_REQUEST +
                " OR state" + " = " + Bill.STATE_PAY + ") " +
                "    ) AS bill_count " +
                "FROM " +
                "    ( " +
                "        SELECT _id, number, name, thumbnailUri " +
                "        FROM Contact " +
                "        UNION ALL " +
                "        SELECT _id, number, name, '' as thumbnailUri " +
                "        FROM User " +
                "        WHERE NOT EXISTS ( " +
                "            SELECT 1 " +
                "            FROM Contact " +
                "            WHERE Contact.number = User.number " +
                "            ) " +
                "    ) " +
                "WHERE (bill_count >= CAST (? AS INTEGER) ) AND (name LIKE ? OR number LIKE ? OR number LIKE ?) " +
                "ORDER BY bill_count DESC, name COLLATE LOCALIZED ";
        String numberPrefix = search.replaceFirst("^0", "98");
        return dbWrapper.rawQuery(sql, new String[]{Integer.toString(fundId), Integer.toString(minBillCount),
                "%" + search + "%", "%" + search + "%", numberPrefix + "%"});
    }

    /**
     * Same shape as getContactOfFundCursor, but it counts only paid bills across all funds.
     * Binding order: minimum count minBillCount, then the three search patterns.
     */
    public Cursor getMostPaidContactCursor(@NonNull String search, int minBillCount) {
        String sql = "SELECT _id, number, name, thumbnailUri, ( " +
                "        SELECT COUNT(*) " +
                "        FROM Bill " +
                "        WHERE payerNumber = number AND " +
                "             state" + " = " + Bill.STATE_PAY +
                "    ) AS bill_count " +
                "FROM " +
                "    ( " +
                "        SELECT _id, number, name, thumbnailUri " +
                "        FROM Contact " +
                "        UNION ALL " +
                "        SELECT _id, number, name, '' as thumbnailUri " +
                "        FROM User " +
                "        WHERE NOT EXISTS ( " +
                "            SELECT 1 " +
                "            FROM Contact " +
                "            WHERE Contact.number = User.number " +
                "            ) " +
                "    ) " +
                "WHERE (bill_count >= CAST (? AS INTEGER) ) AND (name LIKE ? OR number LIKE ? OR number LIKE ?) " +
                "ORDER BY bill_count DESC, name COLLATE LOCALIZED ";
        // The same 0-to-98 prefix rewrite as the other contact searches, for example "0912"
        // becomes "98912%".
        String numberPrefix = search.replaceFirst("^0", "98");
        return dbWrapper.rawQuery(sql, new String[]{Integer.toString(minBillCount), "%" + search + "%", "%" + search + "%",
                numberPrefix + "%"});
    }

    @Nullable
    public User getUser(@NonNull String number) {
        return dbWrapper.getUser(number);
    }

    /**
     * Only active forms of funds where user number is owner, editor or viewer, newest first.
     */
    public Cursor getFormCursor(String number) {
        // The visible fund ids are written into the SQL as a set, so no argument is bound.
        return dbWrapper.query("Form", null, "fundId in " + Util.arrayToSqlSet(getVisibleFund(number)) + " AND active = 1", null, null, null, "created DESC", null);
    }

    @Nullable
    public Form getForm(int formId) {
        return dbWrapper.getForm(formId);
    }

    /**
     * Permission codes are written into the SQL as integer literals; only number is bound. Any
     * order value other than FUND_ORDER_LAST_ISSUED_BILL sorts by name.
     */
    public Cursor getFundCursor(String number, @NonNull int[] permissions, int order) {
        String[] columns = null;
        String orderBy = "Fund.name COLLATE LOCALIZED";
        if (order == FUND_ORDER_LAST_ISSUED_BILL) {
            // The select-all column also brings in the joined Membership columns. Funds without
            // bills get a NULL last_created, which SQLite sorts last in descending order.
            columns = new String[]{"*",
                    "(SELECT MAX(Bill.created) FROM Bill WHERE Bill.fundId = Fund.fundId) AS last_created"};
            orderBy = "last_created DESC";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Membership.number = ? ");
        stringBuilder.append(" AND ");
        stringBuilder.append("Membership.permission IN (");
        boolean first = true;
        int length = permissions.length;
        int i = 0;
        // Builds a comma-separated list, so permissions {a, b} yield "IN (a, b)".
        while (i < length) {
            stringBuilder.append(first ? "" : ", ").append(permissions[i]);
            i++;
            first = false;
        }
        stringBuilder.append(")");

        return dbWrapper.query("Fund INNER JOIN Membership ON Fund.fundId = Membership.fundId", columns, stringBuilder.toString(), new String[]{number}, null, null, orderBy, null);
    }

    /**
     * Counts paid bills per fund, limited to funds where number holds one of the given
     * permissions, with the fund with the most paid bills first.
     */
    public Cursor getFilteringAccountCursor(String number, @NonNull int[] permissions) {
        String[] columns = new String[]{"Bill.fundId", "Fund.*", "COUNT(Bill.fundId) as bill_count"};
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Bill.fundId");
        stringBuilder.append(" IN (SELECT DISTINCT ");
        stringBuilder.append("Fund.fundId");
        stringBuilder.append(" FROM (");
        stringBuilder.append("Fund");
        stringBuilder.append(" INNER JOIN ");
        stringBuilder.append("Membership");
        stringBuilder.append(" ON ");
        stringBuilder.append("Fund.fundId");
        stringBuilder.append(" = ");
        stringBuilder.append("Membership.fundId");
        stringBuilder.append(") WHERE ");
        stringBuilder.append("Membership.number");
        stringBuilder.append(" = ? AND ");
        stringBuilder.append("Membership.permission");
        stringBuilder.append(" IN (");
        boolean first = true;
        int length = permissions.length;
        int i = 0;
        while (i < length) {
            stringBuilder.append(first ? "" : ", ").append(permissions[i]);
            i++;
            first = false;
        }
        stringBuilder.append(")");
        // The paid-bill condition sits outside the IN subquery and applies to the counted Bill
        // rows.
        stringBuilder.append(") AND ").append("Bill.state").append(" = 2");

        // Grouping by Bill.fundId gives one row per fund, with its paid-bill count.
        return dbWrapper.query("Bill LEFT JOIN Fund ON Bill.fundId = Fund.fundId", columns, stringBuilder.toString(), new String[]{number}, "Bill.fundId", null, "bill_count DESC", null);
    }

    /**
     * Funds holding at least one bill whose payer is payerNumber, by name.
     */
    public Cursor getFundToPayCursor(String payerNumber) {
        return dbWrapper.query("Fund", null, new StringBuilder().append("Fund.fundId").append(" IN (").append(" SELECT DISTINCT ").append("Bill.fundId").append(" FROM ").append("Bill").append(" WHERE ").append("Bill.payerNumber").append(" = ? ").append(")").toString(), new String[]{payerNumber}, null, null, "Fund.name COLLATE LOCALIZED", null);
    }


    @Nullable
    public int[] getIssuableFund(String number) {
        return dbWrapper.getFundIdByPermission(number, new int[]{Membership.PERMISSION_OWNER, Membership.PERMISSION_EDITOR});
    }

    @Nullable
    public int[] getVisibleFund(String number) {
        return dbWrapper.getFundIdByPermission(number,
                new int[]{Membership.PERMISSION_OWNER, Membership.PERMISSION_EDITOR, Membership.PERMISSION_VIEWER});
    }

    @Nullable
    public Fund getFund(int fundId) {
        return dbWrapper.getFund(fundId);
    }

    @Nullable
    public String getFundAdminNumber(int fundId) {
        return dbWrapper.getFundAdminNumber(fundId);
    }

    /**
     * Rows are ordered by permission, then by creation time.
     */
    public Cursor getMembershipOfFund(int fundId, int[] permissions) {
        return dbWrapper.getMembershipOfFund(fundId, permissions, "permission,created");
    }

    /**
     * Ordered only by created, ascending, so the earliest membership comes first.
     */
    private Cursor getTimeOrderedMembershipOfFund(int fundId, int[] permissions) {
        return dbWrapper.getMembershipOfFund(fundId, permissions, "created");
    }

    /**
     * Returns PERMISSION_NONE when no membership row exists for that fund and number.
     */
    public int getMembershipPermission(int fundId, String number) {
        Membership membership = dbWrapper.getMembership(fundId, number);
        if (membership != null) {
            return membership.getPermission();
        }
        return Membership.PERMISSION_NONE;
    }

    @Nullable
    public Terminal getTerminal(String number, String iban) {
        return dbWrapper.getTerminal(number, iban);
    }

    /**
     * True when a terminal row exists for the device user and iban and its terminal value is not
     * the empty string.
     */
    public boolean isTerminalRegisteredFor(@NonNull String iban) {
        Terminal terminal = getTerminal(getUserPhoneNumber(), iban);
        return terminal != null && !"".equals(terminal.getTerminal());
    }

    public void deleteAllData() {
        dbWrapper.deleteAllData();
    }

    @NonNull
    public static String getPermissionName(int permission) {
        String name;
        switch (permission) {
            case Membership.PERMISSION_NONE:
                name = resources.getString(R.string.b_general_permission_none);
                break;
            case Membership.PERMISSION_OWNER:
                name = resources.getString(R.string.b_general_permission_owner);
                break;
            case Membership.PERMISSION_EDITOR:
                name = resources.getString(R.string.b_general_permission_editor);
                break;
            case Membership.PERMISSION_VIEWER:
                name = resources.getString(R.string.b_general_permission_viewer);
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    @Nullable
    public String getOldestOwnerNumber(int fundId) {
        String number = null;
        Cursor cursor = getTimeOrderedMembershipOfFund(fundId, new int[]{Membership.PERMISSION_OWNER});
        if (cursor.moveToFirst()) {
            number = cursor.getString(cursor.getColumnIndex("number"));
        }
        // Closed whether or not a row was found.
        cursor.close();
        return number;
    }

    public void addDataObserver(DataObserver dataObserver) {
        dataObserverList.add(dataObserver);
    }

    public void removeDataObserver(DataObserver dataObserver) {
        dataObserverList.remove(dataObserver);
    }

    private void notifyDataObservers() {
        // Observers are called on the thread that called updateDataBy, in registration order.
        for (int i = 0, size = dataObserverList.size(); i < size; i++) {
            dataObserverList.get(i).onDataChanged();
        }
    }

    public void addProfileObserver(ProfileObserver profileObserver) {
        profileObserverList.add(profileObserver);
    }

    public void removeProfileObserver(ProfileObserver profileObserver) {
        profileObserverList.remove(profileObserver);
    }

    private void notifyProfileObservers() {
        // Called from updateUser, on whatever thread is running the write.
        for (int i = 0, size = profileObserverList.size(); i < size; i++) {
            profileObserverList.get(i).onProfileChanged();
        }
    }
}
