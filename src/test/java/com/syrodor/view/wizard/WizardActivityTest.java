/*
 * Checks the name step of the wizard that the splash opens for a signed-in user with no name. The
 * first test expects blank and over-long names to be rejected with toasts, a valid name to be
 * stored, and the IBAN step to follow, whose skip ends the wizard with RESULT_OK. The second test
 * expects a user who already issues bills from a fund to leave the wizard right after the name,
 * with no IBAN step.
 */
package com.syrodor.view.wizard;

import static com.syrodor.Screens.click;
import static com.syrodor.Screens.find;
import static com.syrodor.Screens.returnTo;
import static com.syrodor.Screens.signInOn;
import static com.syrodor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.view.login.LoginActivity;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WizardActivityTest extends AppTestBase {

    @Test
    public void theNameIsCheckedAndSentThenTheIbanStepFollows() {
        // An empty name is what makes the splash open the wizard instead of main.
        signIn(newNumber(), "");
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        WizardActivity wizard = next(splash.get(), WizardActivity.class);
        assertEquals(wizard.getString(R.string.get_user_name), wizard.getSupportActionBar().getTitle().toString());
        type(wizard, R.id.txtInput, "  ");
        click(wizard, R.id.actionContinue);
        assertEquals(wizard.getString(R.string.verification_empty_user_name), ShadowToast.getTextOfLatestToast());
        // 51 NUL chars each replaced by 'x' give 51 x's, one more than the limit of 50 passed to
        // the toast format below.
        type(wizard, R.id.txtInput, new String(new char[51]).replace('\0', 'x'));
        click(wizard, R.id.actionContinue);
        assertEquals(String.format(wizard.getString(R.string.verification_too_long_user_name), 50),
                ShadowToast.getTextOfLatestToast());
        // Neither rejected name may reach storage.
        assertEquals("", Storage.getInstance().getUserName());

        type(wizard, R.id.txtInput, "Sara");
        click(wizard, R.id.actionContinue);
        waitUntil("the IBAN step", () -> find(wizard, R.id.lblSkip) != null);
        assertEquals("Sara", Storage.getInstance().getUserName());
        click(wizard, R.id.lblSkip);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void aUserWithAnIssuingFundEndsTheWizardWithTheName() throws Exception {
        String number = newNumber();
        // The number signing in here is the issuer, so its account already has a fund it bills
        // from.
        new OtherUser(server, number, "").issueBill(newNumber(), 20000, "rent");
        Preferences.initialize(app);
        // Marking onboarding done makes the splash go straight to login.
        Preferences.getInstance().setOnBoardingStatus("done");
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        LoginActivity login = next(splash.get(), LoginActivity.class);
        signInOn(login, number);
        returnTo(splash, login);

        WizardActivity wizard = next(splash.get(), WizardActivity.class);
        type(wizard, R.id.txtInput, "Nima");
        click(wizard, R.id.actionContinue);
        waitUntil("the end of the wizard", wizard::isFinishing);
        // The IBAN step never appeared before the wizard finished.
        assertNull(find(wizard, R.id.lblSkip));
        assertEquals("Nima", Storage.getInstance().getUserName());
        returnTo(splash, wizard);
        next(splash.get(), MainActivity.class);
    }
}
