package com.syrodor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syrodor.view.login.LoginActivity;

import org.robolectric.android.controller.ActivityController;

/** Working a screen as its user does: the views shown (a fragment stack hides the lower ones), and returning. */
public final class Screens {

    private Screens() {
    }

    /** The shown view with this id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) find(activity.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        if (!view.isShown())
            return null;
        if (view.getId() == id)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static <T extends View> T shown(Activity activity, int id) {
        T view = find(activity, id);
        assertNotNull("not shown: " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) shown(activity, id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        shown(activity, id).performClick();
    }

    /** The child has finished: the parent, stopped meanwhile, gets its result and resumes, as on a device. */
    public static void returnTo(ActivityController<? extends Activity> parent, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " has not finished", child.isFinishing());
        parent.pause().stop();
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        parent.restart().resume();
    }

    /** Asks for a code for a number (98 + 10 digits) on the login screen, typed in its local form (0912...). */
    public static void askCode(LoginActivity login, String number) {
        type(login, R.id.txtPhoneNumber, "0" + number.substring(2));
        click(login, R.id.actionContinue);
    }

    /** Signs a number in on the login screen: the number, then the code the server sent. */
    public static void signInOn(LoginActivity login, String number) {
        askCode(login, number);
        AppTestBase.waitUntil("the code screen", () -> find(login, R.id.txtCode) != null);
        type(login, R.id.txtCode, AppTestBase.server.codeFor(number));
        click(login, R.id.actionContinue);
        AppTestBase.waitUntil("sign-in", login::isFinishing);
    }
}
