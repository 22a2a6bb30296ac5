/*
 * Holds bill amount limits as three strings: min, generic max and max. A Gson deserializer lets
 * the type be read as a nested object. toString shrinks to a dash when all three are empty.
 */
package com.syrodor.cloud.clients;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BillLimits {

    private String min         = "";
    private String generic_max = "";
    private String max         = "";

    public String getMin() {
        return min;
    }
    public String getGenericMax() {
        return generic_max;
    }
    public String getMax() {
        return max;
    }

    @NonNull
    @Override
    public String toString() {
        // The fields start as empty strings, and Gson replaces only those present in the JSON. So
        // if the limits object has none of the three keys, the output is "-".
        if ("".equals(min) && "".equals(generic_max) && "".equals(max)) {
            return "-";
        } else {
            return "min:[" + min + "] generic_max:[" + generic_max + "] max:[" + max + "]";
        }
    }

    public static class Deserializer implements JsonDeserializer<BillLimits> {
        @Override
        public BillLimits deserialize(final JsonElement jsonElement,
                                      final Type type,
                                      final JsonDeserializationContext context) throws JsonParseException {
            // A new Gson parses the element instead of the context, which would call back into
            // this deserializer.
            Gson gson = new Gson();
            return gson.fromJson(jsonElement, BillLimits.class);
        }
    }
}
