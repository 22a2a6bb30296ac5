/*
 * Reads phone contacts through the ContentResolver and formats phone numbers. initialize must run
 * first, because the static context and resolver it sets back every query, and each query returns
 * null when READ_CONTACTS is not granted. getAllContact and getContact both turn cursor rows into
 * Contact objects through readFromCursor, which reduces numbers to digits. getContactTitle falls
 * back to a locally formatted number when no contact matches, and Contact converts to and from a
 * Bundle and a "number,name" string.
 */
package com.syrodor.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactUtil {

    private static final String LOG_TAG = ContactUtil.class.getSimpleName();

    private static final String QUERY_COLUMN_PHONE_ID = ContactsContract.CommonDataKinds.Phone._ID;
    private static final String QUERY_COLUMN_LOOKUP_KEY = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY;
    private static final String QUERY_COLUMN_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String QUERY_COLUMN_NORMALIZED_NUMBER = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
    private static final String QUERY_COLUMN_DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    private static final String QUERY_COLUMN_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    private static final String QUERY_COLUMN_PHOTO_ID = ContactsContract.CommonDataKinds.Phone.PHOTO_ID;
    private static final String QUERY_COLUMN_PHOTO_THUMBNAIL_URI = ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI;
    private static final String QUERY_COLUMN_DISPLAY_NAME_PRIMARY = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY;
    private static final String QUERY_COLUMN_HAS_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
    private static final String QUERY_COLUMN_STARRED = ContactsContract.CommonDataKinds.Phone.STARRED;

    /**
     * readFromCursor looks up columns by name, so every column it reads must stay in this array.
     */
    private static final String[] QUERY_COLUMNS = {
            QUERY_COLUMN_PHONE_ID,
            QUERY_COLUMN_LOOKUP_KEY,
            QUERY_COLUMN_NUMBER,
            QUERY_COLUMN_NORMALIZED_NUMBER,
            QUERY_COLUMN_DISPLAY_NAME,
            QUERY_COLUMN_DISPLAY_NAME_PRIMARY,
            QUERY_COLUMN_PHOTO_THUMBNAIL_URI
    };

    private static final String DATA_NUMBER = "Number";
    private static final String DATA_NAME = "Name";
    private static final String DATA_THUMBNAIL_URI = "ThumbnailUri";
    private static final String DATA_ID = "Id";

    /**
     * Set only by initialize; every query method uses them without a null check.
     */
    private static Context context;
    private static ContentResolver resolver;

    public static void initialize(@NonNull Context _context) {
        context = _context;
        resolver = context.getContentResolver();
    }

    /**
     * Bit flags for formatNumber that can be combined with |; whatever the combination, they apply
     * in the order NORMALIZED, SEPARATED, LOCAL, NO_PLUS.
     */
    public static final int FORMAT_NORMALIZED = 0x01;
    public static final int FORMAT_SEPARATED = 0x02;
    public static final int FORMAT_NO_PLUS = 0x04;
    public static final int FORMAT_LOCAL = 0x08;

    /**
     * The international form is an optional + followed by 989 and nine digits, e.g. +989121234567.
     */
    public static final String PATTERN_PHONE_NUMBER_INTERNATIONAL = "^\\+?989[0-9]{9}$";
    public static final Pattern sInternationalPhoneNumber = Pattern.compile(PATTERN_PHONE_NUMBER_INTERNATIONAL);
    public static final String PATTERN_PHONE_NUMBER_LOCAL = "^09[0-9]{9}$";
    public static final Pattern sLocalPhoneNumber = Pattern.compile(PATTERN_PHONE_NUMBER_LOCAL);
    /**
     * Dial accepts either the international or the 09 form; any also accepts ten digits starting
     * with 9, such as 9121234567.
     */
    public static final String PATTERN_PHONE_NUMBER_DIAL = "^(\\+?989|09)[0-9]{9}$";
    public static final Pattern sDialPhoneNumber = Pattern.compile(PATTERN_PHONE_NUMBER_DIAL);
    public static final String PATTERN_PHONE_NUMBER_ANY = "^(\\+?989|0?9)[0-9]{9}$";
    public static final Pattern sAnyPhoneNumber = Pattern.compile(PATTERN_PHONE_NUMBER_ANY);

    /**
     * One Matcher reused through reset; a Matcher holds state, which is why formatNumber is
     * synchronized.
     */
    private static final Matcher matcher_international_phone_number =
            ContactUtil.sInternationalPhoneNumber.matcher("");

    /**
     * Returns every phone row whose digits-only number fully matches the regex pattern, such as
     * PATTERN_PHONE_NUMBER_ANY. It returns null without READ_CONTACTS and an empty list when there
     * is no cursor or no rows.
     */
    @Nullable
    synchronized public static ArrayList<Contact> getAllContact(@NonNull String pattern) {
        ArrayList<Contact> contacts = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return null;

        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, QUERY_COLUMNS,
                null, null, null);
        contacts = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Contact contact = readFromCursor(cursor);
                // getNumber never returns null, so a row with no number is tested as an empty
                // string.
                if (contact.getNumber().matches(pattern))
                    contacts.add(contact);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return contacts;
    }

    /**
     * Without a matching contact, the number is put in local form first, e.g. +989121234567
     * becomes 09121234567.
     */
    @NonNull
    public static String getContactTitle(@NonNull String number) {
        Contact contact = getContact(number);
        return contact != null ? contact.getName() : Util.getNormalizedPersian(formatNumber(number, FORMAT_LOCAL));
    }

    /**
     * Reads only the first matching row and closes the cursor that _getContact leaves open.
     */
    @Nullable
    public static Contact getContact(@NonNull String number) {
        Cursor cursor = _getContact(number);
        Contact contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = readFromCursor(cursor);
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Returns null without READ_CONTACTS, which makes getContact return null and getContactTitle
     * fall back to the formatted number.
     */
    @Nullable
    synchronized private static Cursor _getContact(@NonNull String number) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return null;

        // Match the number's tail both as typed and grouped as "xxx xxx xxxx"
        String local = number.replaceFirst("^\\+?98", "").replaceFirst("^0", "");
        // Example: "+989121234567", "989121234567" or "09121234567" all reduce to "9121234567".
        // That gives plain "%9121234567" and separated "%912 123 4567". The leading % makes LIKE
        // match on the tail, so stored prefixes such as +98, 0098 or 0 don't matter.
        String plain = "%" + local;
        String separated;
        // Tails of six digits or fewer are not split into groups, so both LIKE arguments use the
        // plain tail.
        if (local.length() > 6) {
            separated = "%" + local.substring(0, 3) + " " + local.substring(3, 6) + " " + local.substring(6);
        } else {
            separated = plain;
        }

        // The four arguments bind in order: separated and plain against NUMBER, then the same two
        // against NORMALIZED_NUMBER.
        return resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, QUERY_COLUMNS,
                QUERY_COLUMN_NUMBER + " LIKE ? OR " + QUERY_COLUMN_NUMBER + " LIKE ? OR " +
                        QUERY_COLUMN_NORMALIZED_NUMBER + " LIKE ? OR " + QUERY_COLUMN_NORMALIZED_NUMBER + " LIKE ?",
                new String[]{separated, plain, separated, plain}, null);
    }

    @NonNull
    synchronized private static Contact readFromCursor(@NonNull Cursor cursor) {
        // An empty raw number falls back to the normalized one; the index check covers a cursor
        // without that column.
        String number = cursor.getString(cursor.getColumnIndex(QUERY_COLUMN_NUMBER));
        if (number == null || number.equals("")) {
            int index = cursor.getColumnIndex(QUERY_COLUMN_NORMALIZED_NUMBER);
            if (index >= 0)
                number = cursor.getString(index);
        }
        // Keeps digits only and turns a leading 980 into 98, e.g. "+98 (0) 912 123 4567" becomes
        // 9809121234567 and then 989121234567; a null number stays null.
        number = number != null ? number.replaceAll("[^0-9]", "").replaceFirst("^980", "98") : number;
        String name = cursor.getString(cursor.getColumnIndex(QUERY_COLUMN_DISPLAY_NAME_PRIMARY));
        if (name == null || "".equals(name)) {
            name = cursor.getString(cursor.getColumnIndex(QUERY_COLUMN_DISPLAY_NAME));
            if (name == null)
                name = "";
        }
        String thumbnailUri = cursor.getString(cursor.getColumnIndex(QUERY_COLUMN_PHOTO_THUMBNAIL_URI));
        long id = cursor.getLong(cursor.getColumnIndex(QUERY_COLUMN_PHONE_ID));
        return new Contact(id, number, name, thumbnailUri);
    }

    /**
     * Returns the number unchanged unless, with spaces removed, it matches the international
     * pattern, so 09121234567 comes back as given.
     */
    public synchronized static String formatNumber(@NonNull String number, int format) {
        matcher_international_phone_number.reset(number.replaceAll(" ", ""));
        if (matcher_international_phone_number.matches()) {
            if ((format & FORMAT_NORMALIZED) == FORMAT_NORMALIZED) {
                number = number.replaceAll(" ", "");
            }
            if ((format & FORMAT_SEPARATED) == FORMAT_SEPARATED) {
                // The groups are cut at fixed places, so any spaces already in the number go first.
                number = number.replaceAll(" ", "");
                // Adding the + fixes the cut points, e.g. 989121234567 becomes +989121234567 and
                // then "+98 912 123 4567".
                if (number.indexOf('+') != 0) {
                    number = "+" + number;
                }
                // The leading U+200E left-to-right mark keeps the groups in order inside
                // right-to-left text.
                number = '\u200E' + number.substring(0, 3)
                        + " " + number.substring(3, 6)
                        + " " + number.substring(6, 9)
                        + " " + number.substring(9);
            }
            if ((format & FORMAT_LOCAL) == FORMAT_LOCAL) {
                // Also works after SEPARATED, since the optional space after 98 is consumed: "+98
                // 912 123 4567" becomes "0912 123 4567" with the mark still in front.
                number = number.replaceFirst("\\+?98 ?", "0");
            }
            if ((format & FORMAT_NO_PLUS) == FORMAT_NO_PLUS) {
                // Removes only the first +; after LOCAL none is left.
                number = number.replaceFirst("\\+", "");
            }
        }
        return number;
    }

    /**
     * A contact's row id, number, name and thumbnail URI; the getters turn a null number or name
     * into an empty string.
     */
    public static class Contact {

        private long id;
        private String number;
        private String name;
        private String thumbnailUri;

        public Contact(@NonNull String number, @NonNull String name, String thumbnailUri) {
            this(-1, number, name, thumbnailUri);
        }

        public Contact(long id, String number, String name, String thumbnailUri) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.thumbnailUri = thumbnailUri;
        }

        /**
         * Strips spaces, then a leading +, then a leading 00, and turns a leading 0 into 98: "0912
         * 123 4567" becomes 989121234567 and 0098912... becomes 98912...; null gives an empty
         * string.
         */
        @NonNull
        static String normalize(@Nullable String number) {
            return number != null ? number.replaceAll(" ", "")
                    .replaceFirst("^\\+", "")
                    .replaceFirst("^00", "")
                    .replaceFirst("^0", "98") : "";
        }

        @NonNull
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putLong(DATA_ID, id);
            bundle.putString(DATA_NUMBER, number);
            bundle.putString(DATA_NAME, name);
            bundle.putString(DATA_THUMBNAIL_URI, thumbnailUri);
            return bundle;
        }

        /**
         * Missing values give -1 and empty strings. Bundle.getString also returns the default for
         * a stored null, so a null thumbnail URI comes back as an empty string.
         */
        @NonNull
        public static Contact fromBundle(@NonNull Bundle bundle) {
            long id = bundle.getLong(DATA_ID, -1);
            String number = bundle.getString(DATA_NUMBER, "");
            String name = bundle.getString(DATA_NAME, "");
            String thumbnailUri = bundle.getString(DATA_THUMBNAIL_URI, "");
            return new Contact(id, number, name, thumbnailUri);
        }

        public long getId() {
            return id;
        }

        @NonNull
        public String getNumber() {
            return number != null ? number : "";
        }

        @NonNull
        public String getName() {
            return name != null ? name : "";
        }

        public String getThumbnailUri() {
            return thumbnailUri;
        }

        /**
         * Parses the toString form and normalizes the number; commas after the first are put back
         * into the name, and with no comma the name is the normalized number. String.split drops
         * trailing empty parts, so input made only of commas yields null, and trailing commas in a
         * name are lost.
         */
        @Nullable
        public static Contact fromString(@NonNull String str) {
            Contact contact = null;
            String[] strings = str.split(",");
            if (strings.length >= 1) {
                String number = normalize(strings[0]);
                StringBuilder name = new StringBuilder();
                if (strings.length < 2) {
                    name.append(number);
                } else {
                    name.append(strings[1]);
                    for (int i = 2; i < strings.length; i++) {
                        name.append(",");
                        name.append(strings[i]);
                    }
                }
                contact = new Contact(number, name.toString(), null);
            }
            return contact;
        }

        @NonNull
        @Override
        public String toString() {
            return getNumber() + "," + getName();
        }
    }
}
