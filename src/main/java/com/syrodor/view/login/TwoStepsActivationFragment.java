/*
 * Password step of activation: it reuses ActivationFragment's request, sending the code the user
 * gave earlier together with a password typed here. The request token and that code come from the
 * fragment's arguments, which onCreate passes to setData each time the fragment is created. The
 * continue button calls activate directly. The keyboard Go action goes through requestAction
 * instead, and the hosting activity then calls activate.
 */
package com.syrodor.view.login;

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

import org.jetbrains.annotations.Contract;

/**
 * A simple {@link ActivationFragment} subclass.
 * Use the factory method {@link #newInstance(int)} to create an instance of this class.
 */
public class TwoStepsActivationFragment extends ActivationFragment {

    /**
     * Arguments key for the activation code, which LoginActivity fills from the failed
     * activation's extras.
     */
    public static final String ARG_USER_GIVEN_CODE = "UserGivenCode";

    @NonNull
    @Contract(" -> !null")
    public static TwoStepsActivationFragment newInstance() {
        return new TwoStepsActivationFragment();
    }

    @NonNull
    public static TwoStepsActivationFragment newInstance(int interactionId) {
        TwoStepsActivationFragment fragment = newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public TwoStepsActivationFragment() {
    }

    private EditText vPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loading from the arguments here reads the token and code again whenever a fragment
        // instance is created, not only when the host calls setData.
        setData(getArguments());
        setTitle(R.string.title_password_fragment);
    }

    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);
        // Reads the code from the arguments, not from data. LoginActivity passes the arguments
        // bundle itself to setData, so there both hold the same values.
        Bundle bundle = getArguments();
        userGivenCode = bundle.getString(ARG_USER_GIVEN_CODE);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        setupView(view);
        return view;
    }

    private void setupView(@NonNull View view) {
        vPassword = (EditText) view.findViewById(R.id.txtPassword);
        vPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Does not activate here: it sends ACTION_DONE to the host, and LoginActivity
                    // answers by calling activate on this fragment.
                    requestAction(ACTION_DONE);
                    return true;
                }
                return false;
            }
        });

        vPassword.requestFocus();
        TextView actionContinue = (TextView) view.findViewById(R.id.actionContinue);
        actionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activate();
            }
        });
    }

    @Override
    public void activate() {
        // The stored code goes through the base class's six-digit check again before it is sent
        // with the password typed here.
        activate(userGivenCode, getPassword());
    }

    private String getPassword() {
        return vPassword.getText().toString();
    }
}
