/*
 * Maps a fund record onto private snake_case fields that Gson fills by reflection from matching
 * JSON keys. Getters expose them read-only, with no setters, and parsing goes through fromJson or
 * the nested Deserializer.
 */
package com.syrodor.cloud.diff.data;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RFund {
    private int fund_id;
    private String created;
    private String modified;
    private String iban;
    private String account_owner;
    private String name;
    private String subtitle;
    private String type;


    public int getFundId() {
        return fund_id;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    public String getIban() {
        return iban;
    }

    public String getAccountOwner() {
        return account_owner;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getType() {
        return type;
    }


    @Override
    @NonNull
    public String toString() {
        // Prints the name with the owner in brackets, as "name [owner]"; an unset value shows as
        // "null".
        return name + " [" + account_owner + "]";
    }

    public static RFund fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RFund.class);
    }


    public static class Deserializer implements JsonDeserializer<RFund> {
        @Override
        public RFund deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Delegates to a plain Gson rather than to the context, so the call does not loop back
            // into this deserializer for the same type.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, RFund.class);
        }
    }

}
