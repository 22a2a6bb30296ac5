/*
 * Base class for responses. responseCode is -1 until something sets it. fromStream reads a whole
 * stream into text.
 */
package com.syrodor.cloud;

import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Response {
    public int responseCode = RESP_UNDEFINED;

    private static final int RESP_UNDEFINED = -1;

    @NonNull
    public static String fromStream(@NonNull final InputStream stream) {
        // Reads with the platform's default charset and appends the line separator after every
        // line, including the last. On an IOException it appends a marker and returns whatever was
        // read before the error.
        final BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        final StringBuilder respBuilder = new StringBuilder();
        try {
            final String newLine = System.getProperty("line.separator");
            for (String line; (line = r.readLine()) != null; ) {
                respBuilder.append(line).append(newLine);
            }
        } catch (IOException e) {
            respBuilder.append("-terminated due to error!");
        }
        return respBuilder.toString();
    }
}
