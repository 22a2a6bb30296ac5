/*
 * Collects the six-digit code sent to the user's phone and trades it for an access token through
 * the cloud wrapper, together with the stored request token and phone number. The label shows the
 * phone number taken from preferences. The keyboard Go action and the continue button both lead to
 * activate, which checks the network and the code before sending. The answer comes back through
 * accessTokenClient, which releases the busy flag and reports success data or failure data to the
 * listener. On failure the code that was sent is passed along, so a later step can reuse it.
 * requestToken arrives through setData, and userGivenCode is set when a request goes out.
 */
package com.syrodor.view.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.accessToken.AccessTokenResponse;
import com.syrodor.util.ContactUtil;
import com.syrodor.view.SyrodorFragment;

import my.library.network.NetworkUtil;

/**
 * A simple {@link SyrodorFragment} subclass.
 * Use the factory method {@link #newInstance(int)} to create an instance of this class.
 */
public class ActivationFragment extends SyrodorFragment{
    /**
     * Action id that a subclass passes to requestAction; LoginActivity answers it by calling
     * activate on the password step.
     */
    public static final int ACTION_DONE = 100;
    /**
     * Keys of the extras bundle this fragment fills for the listener; LoginActivity reads them
     * back with these same constants.
     */
    public static final String DATA_USER_NAME = "UserName";
    public static final String DATA_ACCESS_TOKEN = "AccessToken";
    public static final String DATA_USER_GIVEN_CODE = "UserGivenCode";
    public static final String DATA_NUMBER_OF_FUNDS = "NumberOfFund";

    /**
     * Key under which the host puts the request token in the bundle it hands to setData.
     */
    public static final String ARG_REQUEST_TOKEN = "RequestToken";
    @Nullable
    protected String requestToken;
    @Nullable
    protected String userGivenCode;

    private EditText vCode;

    @NonNull
    public static ActivationFragment newInstance() {
        return new ActivationFragment();
    }

    @NonNull
    public static ActivationFragment newInstance(int interactionId) {
        ActivationFragment fragment = newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ActivationFragment() {
    }

    /**
     * The access token receiver.
     */
    @NonNull
    private Client<AccessTokenResponse, ErrorResponse> accessTokenClient =
            new Client<AccessTokenResponse, ErrorResponse>() {
                // In both callbacks clearBusy runs before the listener is told, releasing the flag
                // that markBusy took in activate.
                @Override
                public void onSuccess(@NonNull AccessTokenResponse response) {
                    clearBusy();
                    InteractionData data = SyrodorFragment.makeSuccessData(response.responseCode);
                    // The token, user name and fund count are copied into the success extras,
                    // where LoginActivity reads them with the matching keys.
                    data.extra.putString(DATA_ACCESS_TOKEN, response.getAccessToken());
                    data.extra.putString(DATA_USER_NAME, response.getName());
                    int numberOfIssuingFunds = response.getNumberOfIssuingFunds();
                    data.extra.putInt(DATA_NUMBER_OF_FUNDS, numberOfIssuingFunds);
                    interactToListener(data);
                }

                @Override
                public void onFailure(@NonNull ErrorResponse response) {
                    clearBusy();
                    InteractionData data = SyrodorFragment.makeFailureData(
                            response.responseCode,
                            cmc.makeActivationFailureMessage(response, userGivenCode));
                    // The code that was sent is added so that, on a 423 reply, LoginActivity can
                    // hand it to the password step.
                    data.extra.putString(DATA_USER_GIVEN_CODE, userGivenCode);
                    interactToListener(data);
                }

                @Override
                public ErrorResponse getErrorResponse(Throwable throwable) {
                    return new ErrorResponse(throwable);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activation_fragment);
    }

    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);
        // Only the request token is read from the bundle here; a missing key leaves requestToken
        // null.
        requestToken = data.getString(ARG_REQUEST_TOKEN);
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activation, container, false);
        setupView(view);
        return view;
    }

    private void setupView(@NonNull View view) {
        vCode = (EditText) view.findViewById(R.id.txtCode);
        setupLabels(view);

        vCode.setFocusableInTouchMode(true);
        vCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionContinue();
                    return true;
                }
                return false;
            }
        });

        vCode.requestFocus();
        TextView actionContinue = (TextView) view.findViewById(R.id.actionContinue);
        actionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionContinue();
            }
        });
    }

    private void setupLabels(@NonNull View view) {
        TextView msg1 = (TextView) view.findViewById(R.id.txtMessage1);
        TextView msg2 = (TextView) view.findViewById(R.id.txtMessage2);

        // The number comes from preferences, where RegisterFragment saved it when it sent the
        // registration request. It is shown in separated local format inside activation_message_1.
        String phoneNumber = getPreferences().getUserPhoneNumber();
        String formattedPhoneNumber = ContactUtil.formatNumber(phoneNumber, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL);
        msg1.setText(
                String.format(getResourceString(R.string.activation_message_1),
                        formattedPhoneNumber));

        msg2.setText(getResourceString(R.string.activation_message_2));
    }

    private void actionContinue() {
        activate();
    }

    /**
     * Checks run in order. With no preferred network a toast is shown. With a valid code and a
     * free busy flag the request is sent. With an invalid code a toast is shown and the busy flag
     * is left alone. password may be null, as the one-argument form passes.
     */
    protected void activate(@NonNull String userGivenCode, String password) {
        String phoneNumber = getPreferences().getUserPhoneNumber();
        NetworkUtil network = NetworkUtil.getInstance();

        if (network.getPreferredNetwork() == null) {
            toastError(getResourceString(R.string.message_no_network_available));
        } else if (validateCode(userGivenCode)){
            // When markBusy refuses, nothing is sent and no message is shown.
            if (!markBusy()) {
                return;
            }
            // Stored once the request is sent, so that onFailure reports the code that was sent.
            this.userGivenCode = userGivenCode;
            getCloudWrapper().getAccToken(phoneNumber, requestToken,
                    userGivenCode, password, accessTokenClient);
        } else {
            toastError(getInvalidCodeMessage(userGivenCode));
        }
    }

    public void activate() {
        // Reads the code field as typed and sends no password; TwoStepsActivationFragment
        // overrides this to send its stored code and a password.
        activate(vCode.getText().toString(), null);
    }

    private boolean validateCode(@NonNull String code) {
        // matches needs the whole string to fit, so "123456" passes while "12345", "1234567" or
        // "12 3456" fail.
        return code.matches("[0-9]{6}");
    }

    @NonNull
    private String getInvalidCodeMessage(String code) {
        return getResourceString(R.string.message_invalid_activation_code);
    }
}
