/*
 * Holds a support contact label and number, with a Gson deserializer for use as a nested object.
 * toString shrinks to a dash when both fields are empty.
 */
package com.syrodor.cloud.clients;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SupportContact {

    private String label = "";
    private String number = "";

    public String getLabel() {
        return label;
    }
    public String getNumber() {
        return number;
    }

    @NonNull
    @Override
    public String toString() {
        // Both fields start empty, so if the contact has neither key, label "" and number "" give
        // "-". If only the number is set, the output is "label:[] number:[...]".
        if ("".equals(label) && "".equals(number)) {
            return "-";
        } else {
            return "label:[" + label + "] number:[" + number + "]";
        }
    }

    public static class Deserializer implements JsonDeserializer<SupportContact> {
        @Override
        public SupportContact deserialize(final JsonElement jsonElement,
                                          final Type type,
                                          final JsonDeserializationContext context) throws JsonParseException {
            // A new Gson parses the element, so the context does not send this type back into this
            // deserializer.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, SupportContact.class);
        }
    }
}
