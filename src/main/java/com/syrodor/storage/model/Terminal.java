/*
 * Holds one terminal record: account and identity strings, a state string, and creation and
 * modification dates. It is built either from an RTerminal, whose date strings are parsed, or from
 * raw values. toBundle and from use the same DATA_ keys and carry dates as epoch milliseconds, so
 * a Terminal can pass through a Bundle and come back with equal fields.
 */
package com.syrodor.storage.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syrodor.cloud.diff.data.RTerminal;

import java.text.ParseException;
import java.util.Date;

public class Terminal {
    final private String LOG_TAG = getClass().getSimpleName();

    /**
     * Possible values of state; from falls back to STATE_CREATED when the Bundle has no state.
     */
    public static final String STATE_REQUESTED = "requested";
    public static final String STATE_CREATED = "created";
    public static final String STATE_REGISTERED = "registered";
    public static final String STATE_REJECTED = "rejected";

    /**
     * Keys shared by toBundle and from, so a change to one must be made for both directions.
     */
    public static final String DATA_NUMBER = "Number";
    public static final String DATA_IBAN = "Iban";
    public static final String DATA_NID = "Nid";
    public static final String DATA_BIRTH_DATE = "BirthDate";
    public static final String DATA_TERMINAL = "Terminal";
    public static final String DATA_STATE = "State";
    public static final String DATA_CREATED = "Created";
    public static final String DATA_MODIFIED = "Modified";

    /**
     * Starts at -1 and no constructor or method in this class assigns it, so getId returns -1.
     */
    private int id = -1;
    private String number, iban, nid;
    private String birthDate;
    private String terminal, state;
    private Date created, modified;

    public Terminal(@NonNull RTerminal rTerminal) {
        this.number = rTerminal.getNumber();
        this.iban = rTerminal.getIban();
        this.nid = rTerminal.getNid();
        this.birthDate = rTerminal.getBirthDate();
        this.terminal = rTerminal.getTerminal();
        this.state = rTerminal.getState();
        // A ParseException ends the block at the failing date: if created fails, modified is never
        // parsed and both stay null; if only modified fails, created keeps its value.
        try {
            String created = rTerminal.getCreated();
            // The fully qualified name is needed because an unqualified System resolves to
            // java.lang.System.
            this.created = com.syrodor.System.dateTimeFormat.parse(created);
            String modified = rTerminal.getModified();
            this.modified = com.syrodor.System.dateTimeFormat.parse(modified);
        } catch (ParseException ignore) {
        }
    }

    /**
     * Dates arrive as epoch milliseconds, the form toBundle writes and from reads.
     */
    public Terminal(String number, String iban, String nid, String birthDate, String terminal, String state, long created, long modified) {
        this.number = number;
        this.iban = iban;
        this.nid = nid;
        this.birthDate = birthDate;
        this.terminal = terminal;
        this.state = state;
        this.created = new Date(created);
        this.modified = new Date(modified);
    }

    /**
     * Missing keys become empty strings and missing dates 0, which gives the epoch rather than
     * null.
     */
    @NonNull
    public static Terminal from(@NonNull Bundle bundle) {
        String number = bundle.getString(DATA_NUMBER, "");
        String iban = bundle.getString(DATA_IBAN, "");
        String nid = bundle.getString(DATA_NID, "");
        String birthDate = bundle.getString(DATA_BIRTH_DATE, "");
        String state = bundle.getString(DATA_STATE, STATE_CREATED);
        String terminal = bundle.getString(DATA_TERMINAL, "");
        long created = bundle.getLong(DATA_CREATED, 0);
        long modified = bundle.getLong(DATA_MODIFIED, 0);
        return new Terminal(number, iban, nid, birthDate, terminal, state, created, modified);
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        toBundle(bundle);
        return bundle;
    }

    /**
     * Writes into the caller's Bundle and leaves its other keys alone; created and modified are
     * read through getTime, so both must be set.
     */
    public void toBundle(@NonNull Bundle bundle) {
        bundle.putString(DATA_NUMBER, number);
        bundle.putString(DATA_IBAN, iban);
        bundle.putString(DATA_NID, nid);
        bundle.putString(DATA_BIRTH_DATE, birthDate);
        bundle.putString(DATA_TERMINAL, terminal);
        bundle.putString(DATA_STATE, state);
        bundle.putLong(DATA_CREATED, created.getTime());
        bundle.putLong(DATA_MODIFIED, modified.getTime());
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getIban() {
        return iban;
    }

    public String getNid() {
        return nid;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getState() {
        return state;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }
}
