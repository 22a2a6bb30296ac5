package com.syrodor.firebase.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.firebase.iid.FirebaseInstanceId;
import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The push token: the instance-id service hands a new token to the app, which registers it with PUT notification. */
public class SyrodorFIISTest extends AppTestBase {

    @Test
    public void refreshedTokenIsRegistered() {
        String number = newNumber();
        signIn(number, "Me");
        Robolectric.buildService(SyrodorFIIS.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil("the token on the server", () -> token.equals(server.notificationToken(number)));
        waitUntil("the token kept", () -> token.equals(Preferences.getInstance().getNotificationToken("")));
    }

    @Test
    public void tokenFromBeforeStartIsRegisteredByTheMainScreen() throws Exception {
        // The token comes before the app has initialized: it is kept once the app is up, and not registered.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(SyrodorFIIS.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        String number = newNumber();
        signIn(number, "Me");
        waitUntil("the token kept", () -> token.equals(Preferences.getInstance().getNotificationToken("")));
        assertFalse(Preferences.getInstance().isNotificationRegistered());
        assertNull(server.notificationToken(number));

        next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        waitUntil("the token on the server", () -> token.equals(server.notificationToken(number)));
        waitUntil("registered", () -> Preferences.getInstance().isNotificationRegistered());
    }
}
