package com.syrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syrodor.cloud.CloudMessageCenter;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.storage.Storage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import my.library.network.NetworkUtil;
import my.library.sms.SmsDetector;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server (one per test JVM). The app keeps
 * its singletons in static fields, which outlive a Robolectric test's application: they are
 * dropped before each test so that the app initializes itself again as on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    protected static StubServer server;
    private static int numbers;
    protected Application app;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start();
        }
    }

    @Before
    public void pointAppAtServer() throws Exception {
        for (Class<?> c : new Class<?>[]{com.syrodor.System.class, Preferences.class, Storage.class,
                CloudWrapper.class, CloudMessageCenter.class, SyrodorAnalytics.class, NetworkUtil.class,
                SmsDetector.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field initialized = com.syrodor.System.class.getDeclaredField("sIsInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Constants.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Preferences.PREF_REMOTE_CONFIG_API_URL, server.baseUrl())
                .putString(Preferences.PREF_URL_PREFIX, server.urlPrefix())
                .putString(Preferences.PREF_REMOTE_CONFIG_URL, server.remoteConfigUrl())
                .commit();
    }

    /** A phone number no other test has used, in the app's form (98 + 10 digits). */
    protected static synchronized String newNumber() {
        return String.format("98912%07d", ++numbers + (java.lang.System.nanoTime() / 1000) % 9000000);
    }

    /** A user who went through onboarding and activation and has a name; the app starts initialized. */
    protected void signIn(String number, String name) {
        String token = server.signIn(number, name);
        app.getSharedPreferences(Constants.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Preferences.PREF_ON_BOARDING_STATUS, "done")
                .putString(Preferences.PREF_PHONE_NUMBER, number)
                .putString(Preferences.PREF_ACCESS_TOKEN, token)
                .commit();
        com.syrodor.System.initialize(app);
        CloudWrapper.getInstance().setUserPhoneNumber(number);
        CloudWrapper.getInstance().useAccessToken(token);
        Storage.getInstance().setUserName(name);
    }

    /** Runs the main looper, letting network replies arrive, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = java.lang.System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (java.lang.System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the given one started last, created and resumed as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
