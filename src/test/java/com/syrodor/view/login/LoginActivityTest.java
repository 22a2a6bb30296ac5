/*
 * Robolectric tests that drive LoginActivity through its screens against the test `server` and
 * check what ends up in Preferences. Each test builds the activity, enters input with the Screens
 * helpers, and then polls with waitUntil until the next screen or toast appears, because the
 * requests finish asynchronously. The flow runs from the phone number to the code screen,
 * sometimes through a password screen, and ends with the activity finishing with RESULT_OK. Some
 * tests set up server state first, such as a moved API, a password, an existing bill or ten
 * earlier code requests, so that a particular branch of the flow is taken.
 */
package com.syrodor.view.login;

import static com.syrodor.Screens.askCode;
import static com.syrodor.Screens.click;
import static com.syrodor.Screens.find;
import static com.syrodor.Screens.shown;
import static com.syrodor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.view.wizard.WizardActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void signUpTakesTheNumberInItsFormsAndRefusesAWrongOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // country code field, number field: 0912..., +98 912..., 98 912...
        String[][] forms = {{"+98", "0"}, {"+98", ""}, {"98", ""}};
        // Each pass enters the same kind of number in a different form, and every form must be
        // stored as exactly the value newNumber returned.
        for (String[] form : forms) {
            String number = newNumber();
            type(login, R.id.txtCountryCode, form[0]);
            // The first two characters of the number are dropped and the form's prefix is put in
            // front, so a "0" prefix rebuilds the leading-zero form and an empty prefix leaves the
            // bare digits.
            type(login, R.id.txtPhoneNumber, form[1] + number.substring(2));
            click(login, R.id.actionContinue);
            waitUntil("the code screen", () -> find(login, R.id.txtCode) != null);
            assertEquals(number, Preferences.getInstance().getUserPhoneNumber());
            assertNotNull(server.codeFor(number));
            assertEquals(32, Preferences.getInstance().getRequestToken().length());
            // Going back to the number screen is what clears the request token, as the check after
            // the loop confirms.
            login.onBackPressed();
        }
        assertEquals("", Preferences.getInstance().getRequestToken());
        type(login, R.id.txtCountryCode, "+98");
        type(login, R.id.txtPhoneNumber, "0812345678");
        click(login, R.id.actionContinue);
        // This is checked straight after the click, with no wait, so the number must be refused
        // locally before any request is made.
        assertEquals(login.getString(R.string.message_invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(find(login, R.id.txtCode));
    }

    @Test
    public void signUpAfterTheApiMovedFindsItThroughTheRemoteConfig() {
        // The first request fails at the old base, which makes the app fetch the new API base from
        // the remote config.
        server.moveApi();
        String number = newNumber();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        askCode(login, number);
        waitUntil("the new API base", () -> server.apiUrl().equals(Preferences.getInstance().getRemoteConfigApiUrl("")));
        // The failed attempt does not reach the code screen; only the second click, made through
        // the new base, does.
        assertNull(find(login, R.id.txtCode));
        click(login, R.id.actionContinue);
        waitUntil("the code screen", () -> find(login, R.id.txtCode) != null);
    }

    @Test
    public void theServersCodeSignsInAndAWrongCodeIsRefused() throws Exception {
        String number = newNumber();
        // An account is created on the server for this number before it signs in, and the result
        // later expects 1 for ARG_NUMBER_OF_FUNDS.
        new OtherUser(server, number, "Reza").issueBill(newNumber(), 20000, "rent");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        askCode(login, number);
        waitUntil("the code screen", () -> find(login, R.id.txtCode) != null);
        // The wrong code is chosen so it can never equal the real one: "111111" when the real code
        // is "000000", and "000000" otherwise.
        String code = server.codeFor(number), wrong = code.equals("000000") ? "111111" : "000000";
        type(login, R.id.txtCode, wrong);
        click(login, R.id.actionContinue);
        String refused = String.format(login.getString(R.string.message_wrong_activation_code), wrong);
        waitUntil("the wrong-code message", () -> refused.equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.txtCode, code);
        click(login, R.id.actionContinue);
        waitUntil("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("Reza", result.getStringExtra(WizardActivity.ARG_USER_NAME));
        assertEquals(1, result.getIntExtra(WizardActivity.ARG_NUMBER_OF_FUNDS, 0));
        assertEquals(32, Preferences.getInstance().getAccessToken().length());
    }

    @Test
    public void aPasswordUserGetsThePasswordStepAndGoSignsIn() {
        String number = newNumber();
        server.signIn(number, "Ali");
        server.setPassword(number, "sesame");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        askCode(login, number);
        waitUntil("the code screen", () -> find(login, R.id.txtCode) != null);
        type(login, R.id.txtCode, server.codeFor(number));
        click(login, R.id.actionContinue);
        waitUntil("the password screen", () -> find(login, R.id.txtPassword) != null);

        type(login, R.id.txtPassword, "sesame");
        ((EditText) shown(login, R.id.txtPassword)).onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Ali", shadowOf(login).getResultIntent().getStringExtra(WizardActivity.ARG_USER_NAME));
        assertEquals(32, Preferences.getInstance().getAccessToken().length());
    }

    @Test
    public void aNumberAskedForTooOftenIsToldUntilWhen() throws Exception {
        String number = newNumber();
        // Ten code requests are sent straight to the endpoint, each with the number as a JSON
        // string body, so the app's own request comes after the limit is reached.
        for (int i = 0; i < 10; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v2/" + number + "/request-tokens")
                    .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(("\"" + number + "\"").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        askCode(login, number);
        // The server's "until" shown as a Jalali date and time, e.g. 1403/05/12 14:20
        String blocked = String.format(login.getString(R.string.message_blocked), "14\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d");
        // String.valueOf turns a missing toast into "null", which never matches, so the wait keeps
        // polling.
        waitUntil("the blocked message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(blocked));
        assertNull(find(login, R.id.txtCode));
    }
}
