/*
 * Reacts to Firebase instance-id token refreshes. onTokenRefresh saves the new token into
 * preferences, marking notifications as unregistered, and tries to register it with the cloud
 * service. The cloud callback then sets the registered flag on success or clears it on failure.
 * Saving waits through keepToken's polling. Registration instead returns at once if the app isn't
 * initialized or any needed value is empty. renewToken deletes the instance id on a background
 * thread and then requests a new token.
 */
package com.syrodor.firebase.messaging;

import android.support.annotation.Nullable;

import com.syrodor.Preferences;
import com.syrodor.System;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SyrodorFIIS extends FirebaseInstanceIdService
{
    private static final String LOG_TAG = "SyrodorFIIS";

    @Override
    public void onTokenRefresh()
    {
        // getToken may return null here; registerNotificationToken checks for that itself.
        String token = FirebaseInstanceId.getInstance().getToken();
        // keepToken writes on a timer thread at least 100 ms later, so the registration call below
        // starts before the token and flag are saved.
        keepToken(token);
        registerNotificationToken(token);
    }

    // Stores the token once the app is initialized, retrying every 100 ms until then
    private void keepToken(final String token)
    {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Each try has its own timer, whose thread ends once this run is done.
                timer.cancel();
                // If the app is not yet initialized, another one-shot timer is scheduled. Polling
                // thus continues every 100 ms with no upper limit.
                if(System.isInitialized())
                {
                    // The flag is cleared before the token is stored, so the stored token counts
                    // as unregistered until a registration succeeds.
                    Preferences.getInstance().setNotificationRegistered(false);
                    Preferences.getInstance().setNotificationToken(token);
                }
                else
                    keepToken(token);
            }
        }, 100);
    }

    @Nullable
    public static String getToken()
    { return FirebaseInstanceId.getInstance().getToken(); }

    public static void renewToken()
    {
        // deleteInstanceId blocks on network I/O and must not run on the main thread, hence the
        // separate thread. The getToken call afterwards asks for a fresh token.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    FirebaseInstanceId.getInstance().getToken();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Crashlytics.log("Failed to delete Firebase Instance Id: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Requires an initialized app, a stored phone number and access token, and a non-empty push
     * token. If any is missing, it returns silently and leaves the registered flag untouched.
     */
    public static void registerNotificationToken(@Nullable final String token)
    {
        if(!System.isInitialized()) return;

        final String number = Preferences.getInstance().getUserPhoneNumber();
        final String accessToken = Preferences.getInstance().getAccessToken();

        if(number.equals("") || accessToken.equals("")) return;
        if(token == null || token.equals("")) return;

        CloudWrapper cloud = CloudWrapper.getInstance(number, accessToken);

        // The callback only updates the stored flag: true on success, false on failure.
        // getErrorResponse wraps any thrown error in a plain ErrorResponse.
        cloud.registerNotification(number, token, new VoidResponseClient<ErrorResponse>()
        {
            @Override
            public void onSuccess()
            {
                Preferences.getInstance().setNotificationRegistered(true);
            }

            @Override
            public ErrorResponse getErrorResponse(Throwable error)
            { return new ErrorResponse(error); }

            @Override
            public void onFailure(ErrorResponse errorResponse)
            {
                Preferences.getInstance().setNotificationRegistered(false);
            }
        });
    }
}
