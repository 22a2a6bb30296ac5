/*
 * Holds the code and text of a failed call. The code is either the HTTP status or one of the
 * reserved codes used for timeouts and network failures. The Throwable constructor sorts the error
 * by type. An HttpException supplies its status, its parsed body and the body's "message" field. A
 * SocketTimeoutException gets 498, and any other IOException gets 499. A throwable of any other
 * type leaves the fields unset, so responseCode stays -1 and the text fields stay null.
 */
package com.syrodor.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class ErrorResponse extends Response {
    // some reserved error codes!
    public static final int ERROR_REQUEST_TIMEOUT = 498;
    public static final int ERROR_NETWORK_PROBLEM = 499;
    public static final int ERROR_NULL_RESPONSE = 420;
    public String reason;
    public String detailedMessage;
    public JSONObject responseJson;

    private static final String LOG_TAG = "ErrorResponse";

    public ErrorResponse(int code) {
        this(code, "", "");
    }

    public ErrorResponse(int code, String reason) {
        this(code, reason, "");
    }

    public ErrorResponse(int code, String reason, String detailedMessage) {
        super();
        this.responseCode = code;
        this.reason = reason;
        this.detailedMessage = detailedMessage;
        this.responseJson = null;
    }

    /**
     * Copies the code and the two text fields but not responseJson, which is reset to null.
     */
    public ErrorResponse(@NonNull ErrorResponse response) {
        this.responseCode = response.responseCode;
        this.reason = response.reason;
        this.detailedMessage = response.detailedMessage;
        this.responseJson = null;
    }

    public ErrorResponse(@NonNull Throwable error) {
        super();
        updateFromRetrofitError(error);
    }

    public void log(final String position) {
        // Formats with Locale.US so the code is always written with ASCII digits.
        Crashlytics.log(String.format(Locale.US, "[%s] code:%d reason: %s [ detail: %s ]", position, responseCode, reason, detailedMessage));
    }

    /**
     * reason is not set for HTTP errors. SocketTimeoutException must be checked before IOException
     * because it is a subclass and would otherwise be reported as a network problem.
     */
    protected void updateFromRetrofitError(@NonNull Throwable error) {
        if (error instanceof HttpException) {
            final HttpException httpError = HttpException.class.cast(error);
            // actual json within is something like this : {"message":"Message text"} a simple object.
            final ResponseBody errorBody = httpError.response().errorBody();
            this.responseCode = httpError.code();
            this.responseJson = getResponseJson(errorBody);
            try {
                // A body without a "message" key makes getString throw, so detailedMessage becomes
                // "".
                this.detailedMessage = this.responseJson.getString("message");
            } catch (Exception ignore) {
                this.detailedMessage = "";
            }
        } else if (error instanceof SocketTimeoutException) {
            this.responseCode = ERROR_REQUEST_TIMEOUT;
            this.reason = "Timeout";
            this.detailedMessage = "Request timed out!";
        } else if (error instanceof IOException) {
            this.responseCode = ERROR_NETWORK_PROBLEM;
            this.reason = "Network/Data error.";
            this.detailedMessage = "Either network is disconnected, or failed to extract detailed message!";
        }
    }

    @NonNull
    private JSONObject getResponseJson(@Nullable final ResponseBody errorBody) {
        JSONObject responseJson = null;
        if (errorBody != null) {
            try {
                responseJson = new JSONObject(errorBody.string());
            } catch (JSONException | IOException ignore) {
            }
        }
        if (responseJson == null)
            responseJson = new JSONObject();
        return responseJson;
    }
}
