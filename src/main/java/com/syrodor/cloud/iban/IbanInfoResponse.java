/*
 * Holds the result of an IBAN lookup: an account owner plus an optional nested terminal record,
 * whose fields the getters flatten out and replace with fallbacks when the terminal is null.
 */
package com.syrodor.cloud.iban;

import android.support.annotation.NonNull;

import com.syrodor.cloud.Response;

public class IbanInfoResponse extends Response {
    private String account_owner;
    private Terminal terminal;

    public IbanInfoResponse() {
        clear();
    }

    public void clear() {
        account_owner = "";
        terminal = null;
    }

    @Override
    @NonNull
    public String toString() {
        return "account_owner: [" + account_owner + "]";
    }

    public String getAccountOwner() {
        return account_owner;
    }

    public @NonNull String getIban() {
        // With no terminal, each string getter returns "" rather than null.
        return (terminal != null ? terminal.iban : "");
    }

    public @NonNull String getNid() {
        return (terminal != null ? terminal.nid : "");
    }

    public @NonNull String getBirthDate() {
        return (terminal != null ? terminal.birthdate : "");
    }

    public @NonNull String getTerminal() {
        return (terminal != null ? terminal.terminal : "");
    }

    public @NonNull String getState() {
        return (terminal != null ? terminal.state : "");
    }

    public boolean isTerminalEditable() {
        // Without a terminal, the record counts as editable, so the fallback is true rather than
        // false.
        return (terminal != null ? terminal.editable : true);
    }

    class Terminal
    {
        String iban;
        String nid;
        String birthdate;
        String terminal;
        String state;
        boolean editable;
    }
}
