/*
 * Plain data for one fund preview, with public fields named in snake case and matching getters. It
 * offers two Gson entry points: fromJson parses a JSON string, and the nested Deserializer
 * converts a JSON element that is already parsed. Both build a new default Gson, so adapters
 * registered elsewhere are not applied inside them.
 */
package com.syrodor.cloud.accessToken.data;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RFundPreview {

    public int fund_id;
    public String name;
    public String subtitle;
    public String type;
    public String permission;
    public String last_bill_created;

    public int getFundId() { return fund_id; }
    public String getName() { return name; }
    public String getSubtitle() { return subtitle; }
    public String getType() { return type; }
    public String getPermission() { return permission; }
    public String getLastBillCreated() { return last_bill_created; }

    @NonNull
    @Override
    public String toString() {
        return name + " [" + subtitle + "]";
    }

    public static RFundPreview fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RFundPreview.class);
    }

    public static class Deserializer implements JsonDeserializer<RFundPreview> {
        @Override
        public RFundPreview deserialize(final JsonElement jsonElement,
                                        final Type type,
                                        final JsonDeserializationContext context) throws JsonParseException {
            // A new Gson is used instead of the passed context because the context would route
            // this type back into this same deserializer and recurse without end.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, RFundPreview.class);
        }
    }
}
