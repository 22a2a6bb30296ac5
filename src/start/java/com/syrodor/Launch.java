package com.syrodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.syrodor.view.login.LoginActivity;
import com.syrodor.view.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import stubserver.StubServer;

/**
 * The start: does the host's part under Robolectric. It starts the stand-in server, points the
 * app's settings at it, launches the manifest's launcher activity (the application class from the
 * manifest comes first), follows each screen that the app opens and hands each finished screen's
 * result back, as Android does, and writes a PNG of the screen it reaches to target/launch.png.
 * With -Dlaunch.number=09121234567 it also acts as a new user: finishes onboarding and signs that
 * number up on the login screen, which then asks for the code that the server prints.
 * Run: mvn -B test -Dtest=Launch [-Dlaunch.number=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Constants.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Preferences.PREF_REMOTE_CONFIG_API_URL, server.baseUrl())
                .putString(Preferences.PREF_URL_PREFIX, server.urlPrefix())
                .putString(Preferences.PREF_REMOTE_CONFIG_URL, server.remoteConfigUrl())
                .commit();
        String number = java.lang.System.getProperty("launch.number", "");

        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        while (true) {
            Activity screen = screens.peek().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screens.push(start(next));
            } else if (screen.isFinishing() && screens.size() > 1) {
                screens.pop();
                ActivityController<? extends Activity> parent = screens.peek();
                parent.pause().stop();
                shadowOf(parent.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                        shadowOf(screen).getResultIntent());
                parent.restart().resume();
            } else if (!number.isEmpty() && screen instanceof OnBoardingActivity) {
                ((OnBoardingActivity) screen).onFinishButtonPressed();
            } else if (!number.isEmpty() && screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.txtPhoneNumber)).setText(number);
                screen.findViewById(R.id.actionContinue).performClick();
                for (long end = java.lang.System.currentTimeMillis() + 20000;
                     screen.findViewById(R.id.txtCode) == null && java.lang.System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                number = "";
            } else {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity screen = screens.peek().get();
        java.lang.System.out.println("launch: reached " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launch.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        java.lang.System.out.println("launch: screen written to " + out.getAbsolutePath());
        server.stop();
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().visible();
    }
}
