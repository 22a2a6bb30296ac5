/*
 * Checks the messages that CloudMessageCenter builds from answer codes. These are activation
 * failures for the sign-in screens and general failures, the latter also with no active network.
 * Each test initializes the app first so that the center's singleton exists.
 */
package com.syrodor.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.R;

import org.junit.Before;
import org.junit.Test;

/** The messages that the sign-in screens and the error policy show for each answer code. */
public class CloudMessageCenterTest extends AppTestBase {

    private CloudMessageCenter cmc;

    @Before
    public void initialize() {
        // The base class drops the singletons before each test, so System must be initialized
        // again before getInstance can hand out a center.
        com.syrodor.System.initialize(app);
        cmc = CloudMessageCenter.getInstance();
    }

    @Test
    public void activationFailures() {
        Preferences.getInstance().setRequestToken("abc");
        // A 403 means a wrong code: the typed code is formatted into the message, and the request
        // token stays as it was.
        assertEquals(String.format(app.getString(R.string.message_wrong_activation_code), "123456"),
                cmc.makeActivationFailureMessage(new ErrorResponse(403), "123456"));
        assertEquals("abc", Preferences.getInstance().getRequestToken());
        assertEquals(app.getString(R.string.message_expired_request_token),
                cmc.makeActivationFailureMessage(new ErrorResponse(410), "123456"));
        // An invalid request token is dropped, so the next start asks for the number again.
        assertEquals(app.getString(R.string.message_invalid_token_code),
                cmc.makeActivationFailureMessage(new ErrorResponse(400), "123456"));
        assertEquals("", Preferences.getInstance().getRequestToken());
        assertEquals(app.getString(R.string.b_general_message_invalid_access_token),
                cmc.makeActivationFailureMessage(new ErrorResponse(401), "123456"));
    }

    @Test
    public void generalFailuresByCodeAndConnection() {
        // Pairs of answer code and expected string resource. 404 falls to the unknown-error
        // message, and 420 and 499 count as connection errors while a network is active.
        int[][] expected = {{400, R.string.b_general_message_invalid_parameter},
                {401, R.string.b_general_message_invalid_access_token}, {426, R.string.message_too_old_client},
                {500, R.string.b_general_message_server_error}, {404, R.string.b_general_message_unknown_error},
                {420, R.string.b_network_connection_error_message}, {499, R.string.b_network_connection_error_message}};
        for (int[] e : expected)
            assertEquals("code " + e[0], app.getString(e[1]), cmc.makeGeneralFailureMessage(new ErrorResponse(e[0])));
        // With no active network info, the same 499 yields the disconnected message instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.b_network_disconnected_message),
                cmc.makeGeneralFailureMessage(new ErrorResponse(499)));
    }
}
