package com.syrodor.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Reads a JSON document from a URL into an object of type T. The request runs on its own thread
 * and the listener is called on the main thread, with the object or with the reason of the
 * failure.
 */
public class RemoteConfigReader<T> {

    private static final String LOG_TAG = RemoteConfigReader.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    public interface Listener {
        void onSuccess(Object data);

        void onFailure(String message);
    }

    @NonNull
    private final Class<T> type;
    @Nullable
    private Listener listener;
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemoteConfigReader(@NonNull Class<T> type) {
        this.type = type;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Sends a GET to url. Any answer other than 2xx, and any body that is not JSON of type T,
     * ends in onFailure.
     */
    public void readAsync(@NonNull final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setUseCaches(false);

                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        postFailure("HTTP " + code + " from " + url);
                        return;
                    }

                    T data;
                    Reader reader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
                    try {
                        data = new Gson().fromJson(reader, type);
                    } finally {
                        reader.close();
                    }
                    postSuccess(data);
                } catch (Exception e) {
                    postFailure(e.getClass().getSimpleName() + ": " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, LOG_TAG).start();
    }

    private void postSuccess(final T data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }
        });
    }

    private void postFailure(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(message);
                }
            }
        });
    }
}
