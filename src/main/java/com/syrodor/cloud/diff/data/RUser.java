/*
 * Represents a user as four public string fields that also have getters, deserialized through the
 * nested Deserializer; unlike the form, fund and terminal types, it has no fromJson helper.
 */
package com.syrodor.cloud.diff.data;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Data class of a Syrodor user
 */

public class RUser {

    public String number;
    public String created;
    public String modified;
    public String name;

    public String getNumber() {
        return number;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    @Override
    @NonNull
    public String toString() {
        // Formats as "name : number"; a missing value prints as "null".
        return name + " : " + number;
    }

    public static class Deserializer implements JsonDeserializer<RUser> {
        @Override
        public RUser deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Uses a default Gson rather than the context, since the context would route RUser
            // back to this adapter.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, RUser.class);
        }
    }
}
