/*
 * Robolectric tests for the onboarding flow that starts from SplashScreen. The first test clicks
 * through the five pages, finishes and checks that the splash then routes to login; the second
 * checks that back closes the app without marking onboarding done. pagerIn looks for the ViewPager
 * in the view tree because the tests have no direct reference to it.
 */
package com.syrodor.view.onboarding;

import static com.syrodor.Screens.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.view.login.LoginActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class OnBoardingActivityTest extends AppTestBase {

    @Test
    public void fivePagesThenFinishMarksOnboardingDoneAndLoginFollows() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        OnBoardingActivity onboarding = next(splash.get(), OnBoardingActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its English text, so the same button must show "Next" and later
        // "Finish".
        onboarding.getWindow().getDecorView().findViewsWithText(found, "Next", View.FIND_VIEWS_WITH_TEXT);
        Button next = (Button) found.get(0);
        ViewPager pager = pagerIn(onboarding.getWindow().getDecorView());
        assertEquals(5, pager.getAdapter().getCount());
        // Four clicks move from page 0 to page 4, and the activity's current position must follow
        // each click.
        for (int page = 1; page < 5; page++) {
            next.performClick();
            assertEquals(page, onboarding.currentPagePosition);
        }
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        // Returning to the splash screen makes it route again, now with onboarding marked done.
        returnTo(splash, onboarding);
        assertTrue(Preferences.getInstance().isOnBoardingDone());
        next(splash.get(), LoginActivity.class);
    }

    @Test
    public void backOnOnboardingClosesTheApp() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        OnBoardingActivity onboarding = next(splash.get(), OnBoardingActivity.class);
        onboarding.onBackPressed();
        returnTo(splash, onboarding);
        assertTrue(splash.get().isFinishing());
        assertFalse(Preferences.getInstance().isOnBoardingDone());
    }

    /**
     * A depth-first search that returns the first ViewPager found, or null when the tree has none;
     * views that are not groups skip the loop.
     */
    private static ViewPager pagerIn(View view) {
        if (view instanceof ViewPager)
            return (ViewPager) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = pagerIn(((ViewGroup) view).getChildAt(i));
            if (pager != null)
                return pager;
        }
        return null;
    }
}
