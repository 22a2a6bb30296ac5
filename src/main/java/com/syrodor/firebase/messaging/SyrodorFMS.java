/*
 * Handles incoming push messages. Each message becomes a SyrodorNotification, and its sound plays
 * on the app's current activity. For bill notifications, the data is applied to local storage as a
 * diff. The activity then shows the notification. The current activity is used without a null
 * check, so the handler expects one to exist.
 */
package com.syrodor.firebase.messaging;

import android.support.annotation.NonNull;

import com.syrodor.SyrodorApp;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.storage.Storage;
import com.syrodor.view.SyrodorActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SyrodorFMS extends FirebaseMessagingService
{
    private static final String LOG_TAG = "SyrodorFMS";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message)
    {
        SyrodorNotification notification = SyrodorNotification.create(message);
        SyrodorActivity activity = ((SyrodorApp) getApplication()).getCurrentActivity();
        activity.playSound(notification.getSoundId());

        if(notification.getType() == SyrodorNotification.NOTIFICATION_TYPE_BILL)
        {
            DiffResponse diff = DiffResponse.fromData(notification.getData());
            Storage.getInstance().updateDataBy(diff, null, false);
        }

        activity.showNotification(notification);
    }
}
