/*
 * Maps a form record onto snake_case fields that line up with JSON keys under Gson's default field
 * naming, and exposes them through getters. An instance comes either from a raw JSON string
 * through fromJson or from the nested Deserializer, which can be registered as a Gson type
 * adapter.
 */
package com.syrodor.cloud.diff.data;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RForm {
    public int form_id;
    public int code;
    public int fund_id;
    public String amount;
    public String note;
    public String remark;
    public boolean active;
    public String url;
    public String created;
    public String modified;

    public int getFormId() {
        return form_id;
    }

    public int getCode() {
        return code;
    }

    public int getFundId() {
        return fund_id;
    }

    public String getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isActive() {
        return active;
    }

    public String getUrl() {
        return url;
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
        // Shows only the id and code, so form 7 with code 42 prints as "7 [42]".
        return form_id + " [" + code +"]";
    }

    public static RForm fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, RForm.class);
    }


    public static class Deserializer implements JsonDeserializer<RForm> {
        @Override
        public RForm deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Parses with a new Gson that has no adapters rather than with the context, because
            // asking the context for RForm would send the element back into this same
            // deserializer.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, RForm.class);
        }
    }


}
