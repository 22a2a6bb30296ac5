package com.syrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.syrodor.cloud.CloudMessageCenter;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    private final List<Activity> started = new ArrayList<>();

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
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { started.add(activity); }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { started.remove(activity); }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        app.getSharedPreferences(Constants.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Preferences.PREF_REMOTE_CONFIG_API_URL, server.baseUrl())
                .putString(Preferences.PREF_URL_PREFIX, server.urlPrefix())
                .putString(Preferences.PREF_REMOTE_CONFIG_URL, server.remoteConfigUrl())
                .commit();
    }

    /**
     * The screens a test leaves open are stopped, as when the user leaves the app, so that their
     * timers (MainActivity's periodic sync) do not run on into the next test.
     */
    @After
    public void stopScreens() {
        for (Activity activity : new ArrayList<>(started)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        }
    }

    /** A phone number no other test has used, in the app's form (98 + 10 digits). */
    protected static synchronized String newNumber() {
        return String.format("98912%07d", ++numbers + (java.lang.System.nanoTime() / 1000) % 9000000);
    }

    /** A user who went through onboarding and activation and has a name; the app starts initialized. */
    protected void signIn(String number, String name) {
        String token = server.signIn(number, name);
        com.syrodor.System.initialize(app);
        Preferences.getInstance().setOnBoardingStatus("done");
        Preferences.getInstance().setUserPhoneNumber(number);
        Preferences.getInstance().setAccessToken(token);
        CloudWrapper.getInstance().setUserPhoneNumber(number);
        CloudWrapper.getInstance().useAccessToken(token);
        Storage.getInstance().setUserName(name);
    }

    /**
     * Runs the main looper, letting network replies arrive, until the condition holds. The app's
     * clock moves on with each round, as a device's does while it waits.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = java.lang.System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
