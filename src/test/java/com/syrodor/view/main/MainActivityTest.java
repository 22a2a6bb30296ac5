/*
 * Robolectric tests for MainActivity when it is reached through SplashScreen: the client info and
 * version check, how API errors are handled, and logout. launch() sets the last check time to 1 so
 * that the check runs at startup, and tests detect that it finished when the stored time rises
 * above 1. dialogSaying polls the shown dialogs for a given message, because a sync may show its
 * own dialogs at the same time. Tests that change server settings put the usual values back in a
 * finally block.
 */
package com.syrodor.view.main;

import static com.syrodor.Screens.click;
import static com.syrodor.Screens.find;
import static com.syrodor.Screens.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.view.general.CounterPagerAdapter;
import com.syrodor.view.onboarding.OnBoardingActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Client info and the version check, the error policy of the API answers, and logout. */
public class MainActivityTest extends AppTestBase {

    /**
     * The splash controller is kept so the logout test can return to it and then check whether it
     * finishes.
     */
    private ActivityController<SplashScreen> splash;

    /** Opens the app as a user who last checked client info long ago, so the check runs at start. */
    private MainActivity launch() {
        Preferences.getInstance().setLastCheckTime(1);
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        return next(splash.get(), MainActivity.class);
    }

    /** The shown dialog with this message (a sync may show its own dialogs meanwhile). */
    private static AlertDialog dialogSaying(int message) {
        // A one-element array holds the result, because the lambda can only capture effectively
        // final locals.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("a dialog", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.findViewById(android.R.id.message);
                if (dialog instanceof AlertDialog && dialog.isShowing() && text != null
                        && text.getText().toString().startsWith(dialog.getContext().getString(message))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void clientInfoIsStored() {
        server.setBillLimits(12000, 400000000, 1900000000);
        try {
            signIn(newNumber(), "Reza");
            // A stale prefix is stored first, so the check can only pass if client info replaces
            // it with the server's prefix.
            Preferences.getInstance().setUrlPrefix("https://old.example");
            launch();
            Preferences preferences = Preferences.getInstance();
            waitUntil("client info", () -> preferences.getLastCheckTime() > 1);
            assertFalse(preferences.getSupportContactLabel().isEmpty());
            assertFalse(preferences.getSupportContactNumber().isEmpty());
            assertEquals(12000, preferences.getBillAmountLimitMin());
            assertEquals(400000000, preferences.getBillAmountLimitGenericMax());
            assertEquals(1900000000, preferences.getBillAmountLimitMax());
            assertEquals(server.urlPrefix(), preferences.getUrlPrefix());
        } finally {
            server.setBillLimits(10000, 500000000, 2000000000);
        }
    }

    @Test
    public void aGenericMaximumTheAppCannotReadLimitsNothing() {
        // The generic maximum is set to 5000000000, which is above Integer.MAX_VALUE while the
        // other limits fit; it must be stored as Long.MAX_VALUE, meaning no limit.
        server.setBillLimits(10000, 5000000000L, 2000000000);
        try {
            signIn(newNumber(), "Reza");
            launch();
            waitUntil("client info", () -> Preferences.getInstance().getLastCheckTime() > 1);
            assertEquals(Long.MAX_VALUE, Preferences.getInstance().getBillAmountLimitGenericMax());
        } finally {
            server.setBillLimits(10000, 500000000, 2000000000);
        }
    }

    /** Told of a change, the tab pager keeps each page where it stands instead of making it again. */
    @Test
    public void thePagesStayWhenThePagerIsToldOfAChange() {
        signIn(newNumber(), "Reza");
        ViewPager pager = launch().findViewById(R.id.viewpager);
        CounterPagerAdapter pages = (CounterPagerAdapter) pager.getAdapter();
        // POSITION_UNCHANGED for every page means notifyDataSetChanged keeps the existing pages
        // instead of destroying and recreating them.
        for (int i = 0; i < pages.getCount(); i++)
            assertEquals(PagerAdapter.POSITION_UNCHANGED, pages.getItemPosition(pages.getItem(i)));
    }

    @Test
    public void aMinimumAboveTheAppForcesTheUpgradeAnd426OpensTheStore() {
        // The minimum version is set above the app's version, so the check has to force an
        // upgrade.
        server.setAndroidMin("3.4.0");
        try {
            signIn(newNumber(), "Reza");
            MainActivity main = launch();
            AlertDialog dialog = dialogSaying(R.string.message_too_old_client);
            // The dialog can't be cancelled, so it can only be left through its buttons.
            assertFalse(shadowOf(dialog).isCancelable());
            // The sync meanwhile got 426: the store page (the site's download page here) opens.
            waitUntil("the store page", () -> {
                Intent store = shadowOf(main).getNextStartedActivity();
                // The store intent must be an ACTION_VIEW whose data begins with the server's URL
                // prefix, since here that prefix stands for the download page.
                return store != null && Intent.ACTION_VIEW.equals(store.getAction())
                        && store.getDataString().startsWith(server.urlPrefix());
            });
            // The negative button on the forced-upgrade dialog closes the app.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitUntil("the app to close", main::isFinishing);
        } finally {
            server.setAndroidMin("3.0.0");
        }
    }

    @Test
    public void aNewerVersionIsSuggested() {
        server.setAndroidLatest("3.3.3", "2018-01-01");
        try {
            signIn(newNumber(), "Reza");
            MainActivity main = launch();
            AlertDialog dialog = dialogSaying(R.string.message_newer_client_is_available);
            // Unlike the forced upgrade, declining this suggestion only closes the dialog and the
            // activity stays open.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitUntil("the dialog to close", () -> !dialog.isShowing());
            assertFalse(main.isFinishing());
        } finally {
            server.setAndroidLatest("3.3.2", "2018-01-01");
        }
    }

    @Test
    public void anUnknownAccessTokenForcesLogout() {
        signIn(newNumber(), "Reza");
        // The token has the right shape (32 hex characters), but the server has never issued it,
        // so the server rejects it.
        Preferences.getInstance().setAccessToken("0123456789abcdef0123456789abcdef");
        MainActivity main = launch();
        AlertDialog dialog = dialogSaying(R.string.b_general_message_invalid_access_token);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("logout", main::isFinishing);
        assertEquals("", Preferences.getInstance().getAccessToken());
        assertEquals("", Preferences.getInstance().getUserPhoneNumber());
    }

    @Test
    public void aMovedApiIsFoundThroughTheRemoteConfig() {
        server.moveApi();
        signIn(newNumber(), "Reza");
        MainActivity main = launch();
        waitUntil("the new API base", () -> server.apiUrl().equals(Preferences.getInstance().getRemoteConfigApiUrl("")));
        // The first request fails at the old base and shows the network error toast while the new
        // base is being looked up.
        assertEquals(main.getString(R.string.b_network_connection_error_message), ShadowToast.getTextOfLatestToast());
        // The sync is started again by hand, and both it and the client info check must then
        // succeed through the new base.
        main.syncInBackground();
        waitUntil("a sync through the new base", () -> !Preferences.getInstance().getLastUpdateTime().isEmpty());
        waitUntil("client info through the new base", () -> Preferences.getInstance().getLastCheckTime() > 1);
    }

    @Test
    public void logoutFromSettingsClearsEverythingAndTheNextLaunchStartsOver() throws Exception {
        String number = newNumber();
        signIn(number, "Reza");
        MainActivity main = launch();
        String token = Preferences.getInstance().getAccessToken();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        waitUntil("the settings tab", () -> find(main, R.id.actionLogout) != null);
        click(main, R.id.actionLogout);
        dialogSaying(R.string.message_deactivation_alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("logout", main::isFinishing);

        assertEquals("", Preferences.getInstance().getAccessToken());
        assertFalse(Preferences.getInstance().isOnBoardingDone());
        assertNull(Storage.getInstance().getUser(number));
        // The old token is sent to the diff endpoint, and a 401 shows that logout also revoked it
        // on the server.
        HttpURLConnection diff = (HttpURLConnection) new URL(server.baseUrl() + "/v2/" + number + "/diff?since=")
                .openConnection();
        diff.setRequestProperty("access-token", token);
        assertEquals(401, diff.getResponseCode());

        returnTo(splash, main);
        assertTrue(splash.get().isFinishing());
        // Onboarding is no longer marked done, so a fresh launch goes to onboarding instead of
        // straight to the main screen.
        next(Robolectric.buildActivity(SplashScreen.class).setup().get(), OnBoardingActivity.class);
    }
}
