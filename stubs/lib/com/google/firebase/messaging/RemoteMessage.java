/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging), which no registry serves
 * for this pre-AndroidX app: a push as delivered, with its data map and an optional notification
 * part (title and body). Built with the public constructor wherever a push is simulated.
 */
package com.google.firebase.messaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A null title and a null body make a message without a notification part. */
    public RemoteMessage(@Nullable Map<String, String> data, @Nullable String title, @Nullable String body) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Nullable
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
