/*
 * Checks the splash's routing. A fresh install goes in turn to onboarding, login and the name
 * wizard, and then reaches main. A signed-in user who has a name goes straight to main. After each
 * screen finishes, the test hands control back to the splash with returnTo, and the next screen
 * asserted is the one the splash picks from what has been stored so far.
 */
package com.syrodor.view.splash;

import static com.syrodor.Screens.click;
import static com.syrodor.Screens.find;
import static com.syrodor.Screens.returnTo;
import static com.syrodor.Screens.signInOn;
import static com.syrodor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.view.login.LoginActivity;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.onboarding.OnBoardingActivity;
import com.syrodor.view.wizard.WizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenTest extends AppTestBase {

    @Test
    public void newInstallGoesThroughOnboardingLoginAndWizardToMain() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        OnBoardingActivity onboarding = next(splash.get(), OnBoardingActivity.class);
        // Calls the finish callback directly instead of paging through the onboarding.
        onboarding.onFinishButtonPressed();
        returnTo(splash, onboarding);

        LoginActivity login = next(splash.get(), LoginActivity.class);
        String number = newNumber();
        signInOn(login, number);
        returnTo(splash, login);

        WizardActivity wizard = next(splash.get(), WizardActivity.class);
        type(wizard, R.id.txtInput, "Sara");
        click(wizard, R.id.actionContinue);
        // The skip label marks the IBAN step, which appears only after the name has been sent.
        waitUntil("the IBAN step", () -> find(wizard, R.id.lblSkip) != null);
        click(wizard, R.id.lblSkip);
        returnTo(splash, wizard);

        next(splash.get(), MainActivity.class);
        // Both the login number and the wizard name must be stored by the time main opens.
        assertEquals(number, Preferences.getInstance().getUserPhoneNumber());
        assertEquals("Sara", Storage.getInstance().getUserName());
    }

    @Test
    public void signedInUserWithANameGoesStraightToMain() {
        signIn(newNumber(), "Reza");
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        MainActivity main = next(splash.get(), MainActivity.class);
        // When main closes and control returns to the splash, the test expects the splash to
        // finish too, rather than show again.
        main.finish();
        returnTo(splash, main);
        assertTrue(splash.get().isFinishing());
    }
}
