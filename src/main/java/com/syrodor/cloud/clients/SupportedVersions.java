/*
 * Holds the minimum version, latest version and date as strings, with a Gson deserializer for use
 * as a nested object. toString shrinks to a dash when all three are empty.
 */
package com.syrodor.cloud.clients;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SupportedVersions {

    private String min = "";
    private String latest = "";
    private String date = "";

    public String getMin() {
        return min;
    }
    public String getLatest() {
        return latest;
    }
    public String getDate() {
        return date;
    }

    @NonNull
    @Override
    public String toString() {
        // The empty-string initializers are what this checks. Gson overwrites only the keys
        // present, so an object with none of the three keys prints "-".
        if ("".equals(min) && "".equals(latest) && "".equals(date)) {
            return "-";
        } else {
            return "min:[" + min + "] latest:[" + latest + "] date:[" + date + "]";
        }
    }

    public static class Deserializer implements JsonDeserializer<SupportedVersions> {
        @Override
        public SupportedVersions deserialize(final JsonElement jsonElement,
                                             final Type type,
                                             final JsonDeserializationContext context) throws JsonParseException {
            // A new Gson is used rather than the context, which would route this type back into
            // this same deserializer.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, SupportedVersions.class);
        }
    }
}
