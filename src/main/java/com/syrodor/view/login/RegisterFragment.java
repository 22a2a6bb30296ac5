/*
 * Collects a country code and a phone number, joins them into one number and asks the cloud
 * wrapper for a request token. The keyboard Go action and the continue button both run register.
 * register checks the network and the number's format, takes the busy flag, saves the number to
 * preferences and sends the request. requestTokenClient releases the busy flag and reports either
 * the request token or a failure message to the listener. Part of the terms label is also turned
 * into a link that opens the terms page through a view intent.
 */
package com.syrodor.view.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.requestToken.RequestTokenErrorResponse;
import com.syrodor.cloud.requestToken.RequestTokenResponse;
import com.syrodor.util.ContactUtil;
import com.syrodor.view.SyrodorFragment;

import my.library.network.NetworkUtil;
import my.library.ui.UiUtil;

import org.jetbrains.annotations.Contract;

/**
 * A simple {@link SyrodorFragment} subclass.
 * Use the factory method {@link #newInstance(int)} to create an instance of
 * this fragment.
 */
public class RegisterFragment extends SyrodorFragment {
    /**
     * Extras key holding the request token on success; LoginActivity reads it, stores it and
     * passes it to the code screen.
     */
    public static final String DATA_REQUEST_TOKEN = "RequestToken";

    @Contract(" -> !null")
    @NonNull
    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @NonNull
    public static RegisterFragment newInstance(int interactionId) {
        // Stores the interaction id under "InteractionId", the id LoginActivity switches on in
        // onInteraction.
        RegisterFragment fragment = newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public RegisterFragment() {
    }

    private EditText vCountryCode;
    private EditText vNumber;

    /**
     * The client given to requestToken. Both callbacks clear the busy flag taken in register
     * before telling the listener.
     */
    @NonNull
    Client<RequestTokenResponse, RequestTokenErrorResponse> requestTokenClient =
            new Client<RequestTokenResponse, RequestTokenErrorResponse>() {
                @Override
                public void onSuccess(@NonNull RequestTokenResponse response) {
                    clearBusy();
                    InteractionData data = SyrodorFragment.makeSuccessData(response.responseCode);
                    // The token is passed up unchanged; LoginActivity saves it and opens the code
                    // screen with it.
                    data.extra.putString(DATA_REQUEST_TOKEN, response.getRequestToken());
                    interactToListener(data);
                }

                @Override
                public void onFailure(@NonNull RequestTokenErrorResponse errorContent) {
                    clearBusy();
                    // The number that was sent, saved by register, not the fields as they are now.
                    InteractionData data = SyrodorFragment.makeFailureData(
                            errorContent.responseCode,
                            cmc.makeRegistrationFailureMessage(errorContent,
                                    getPreferences().getUserPhoneNumber()));
                    interactToListener(data);
                }

                @Override
                public RequestTokenErrorResponse getErrorResponse(Throwable throwable) {
                    // Wraps a thrown error in the failure type this client reports.
                    return new RequestTokenErrorResponse(throwable);
                }
            };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_register_fragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        setupView(view);
        return view;
    }

    private void setupView(@NonNull View view) {
        vCountryCode = (EditText) view.findViewById(R.id.txtCountryCode);
        vNumber = (EditText) view.findViewById(R.id.txtPhoneNumber);
        TextView register = (TextView) view.findViewById(R.id.actionContinue);
        vNumber.setFocusableInTouchMode(true);

        String accepted = getResourceString(R.string.lbl_terms_acceptance_assumption);
        String action = getResourceString(R.string.lbl_terms_acceptance_assumption_clickable);
        String urlPrefix = getPreferences().getUrlPrefix();
        // The link URL is the prefix from preferences followed by the terms path resource; it is
        // final because the click handler captures it.
        final String url = urlPrefix + getResourceString(R.string.terms_and_conditions_url);
        TextView vAcceptTerms = (TextView) view.findViewById(R.id.lblAcceptTerms);
        // makeHyperLink is given the full label and its clickable part. A tap opens the URL with
        // an ACTION_VIEW intent.
        UiUtil.makeHyperLink(vAcceptTerms, accepted, action, new UiUtil.OnHyperLinkClick() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        vNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionContinue();
                    return true;
                }
                return false;
            }
        });

        vNumber.requestFocus();
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionContinue();
            }
        });
    }

    private void actionContinue() {
        register();
    }

    /**
     * The network check comes first, then format validation, then the busy check. The phone number
     * is saved only for a request that is sent, so activation can later read it from preferences
     * for its label and request.
     */
    public void register() {
        String phone = getPhoneNumber();
        NetworkUtil network = NetworkUtil.getInstance();

        if (network.getPreferredNetwork() == null) {
            toastError(getResourceString(R.string.message_no_network_available));
        } else if (validatePhoneNumber(phone)){
            if (!markBusy()){
                return;
            }
            getPreferences().setUserPhoneNumber(phone);
            getCloudWrapper().requestToken(phone, requestTokenClient);
        } else {
            toastError(getInvalidNumberMessage(phone));
        }
    }

    @NonNull
    private String getPhoneNumber() {
        String countryCode = vCountryCode.getText().toString();
        String number = vNumber.getText().toString();
        // Drops one leading "+" from the country code and one leading "0" from the local number
        // before joining them. For example, "+1" and "0123" give "1123", while "00123" keeps one
        // zero and gives "10123".
        return countryCode.replaceAll("^\\+", "") + number.replaceAll("^0", "");
    }

    private boolean validatePhoneNumber(@NonNull String number) {
        // matches needs the whole joined string to fit the sInternationalPhoneNumber pattern, not
        // just a part of it.
        return ContactUtil.sInternationalPhoneNumber.matcher(number).matches();
    }

    @NonNull
    private String getInvalidNumberMessage(String phoneNumber) {
        return getResourceString(R.string.message_invalid_phone_number);
    }
}
