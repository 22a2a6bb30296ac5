/*
 * Carries a terminal record tied to an IBAN, with identity fields such as nid and birthdate and a
 * state string, all private and read-only through getters. Instances come from fromJson or from
 * the nested Deserializer once it is registered with a Gson builder.
 */
package com.syrodor.cloud.diff.data;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RTerminal {
    private String created;
    private String modified;
    private String iban;
    private String number;
    private String nid;
    private String birthdate;
    private String terminal;
    private String state;

    public String getIban() {
        return iban;
    }


    public String getNumber() {
        return number;
    }

    public String getNid() {
        return nid;
    }

    /**
     * The getter is spelled BirthDate, but the backing field, and so the JSON key, is the
     * lowercase birthdate.
     */
    public String getBirthDate() {
        return birthdate;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getState() {
        return state;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    @Override
    @NonNull
    public String toString() {
        return iban + " [" + terminal +"]";
    }

    public static RTerminal fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RTerminal.class);
    }


    public static class Deserializer implements JsonDeserializer<RTerminal> {
        @Override
        public RTerminal deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // A fresh Gson avoids re-entering this deserializer, which delegating through the
            // context for RTerminal would do.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, RTerminal.class);
        }
    }
}
