/*
 * Shows a caller-chosen layout with a text field, fills the field with an initial value and
 * reports the entered text to the listener. setData must run before onCreateView, because it
 * supplies the layout resource that onCreateView inflates, along with the title and initial value.
 * Both the continue action and the keyboard's Go action call passData, which sends success data
 * with the text under DATA_INPUT.
 */
package com.syrodor.view.general;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.view.SyrodorFragment;

import org.jetbrains.annotations.Contract;

/**
 * Show an interface for getting input from the user on a view which could be provided through arguments.
 *
 * @see GetInputActivity
 */
public class GetInputFragment extends SyrodorFragment {
    public static final int ACTION_DONE = 100;

    public static final String DATA_INPUT = "Input";
    public static final String ARG_LAYOUT_RES = "LayoutRes";
    public static final String ARG_TITLE = "Title";
    public static final String ARG_INITIAL_VALUE = "InitialValue";

    protected int layoutRes;
    @Nullable
    protected String title;
    @Nullable
    protected String initialValue;
    protected String userInput;

    private EditText vInput;

    //===== Instantiating =====//
    @NonNull
    @Contract(" -> !null")
    public static GetInputFragment newInstance() {
        return new GetInputFragment();
    }

    @NonNull
    public static GetInputFragment newInstance(int interactionId) {
        GetInputFragment fragment = newInstance();

        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);

        return fragment;
    }

    //===== Setting data =====//
    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);

        // A bundle without ARG_LAYOUT_RES gives layoutRes 0. The title is also passed to setTitle,
        // and GetInputActivity sets its own title from the current fragment's getTitle.
        layoutRes = data.getInt(ARG_LAYOUT_RES);
        title = data.getString(ARG_TITLE);
        setTitle(title);
        initialValue = data.getString(ARG_INITIAL_VALUE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated layout must contain txtInput and actionContinue, because setupView looks
        // both up without null checks.
        View view = inflater.inflate(layoutRes, container, false);

        setupView(view);

        return view;
    }

    private void setupView(@NonNull View view) {
        // Input
        vInput = (EditText) view.findViewById(R.id.txtInput);
        vInput.setFocusableInTouchMode(true);
        vInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        vInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is consumed; returning false for other actions lets the field
                // handle them as usual.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionContinue();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The text is set before select-all-on-focus and requestFocus, so when the field takes
        // focus the whole prefilled value is selected and typing replaces it.
        vInput.setText(initialValue);
        vInput.setSelectAllOnFocus(true);
        vInput.requestFocus();

        /// Continue Action
        TextView actionContinue = (TextView) view.findViewById(R.id.actionContinue);
        actionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionContinue();
            }
        });
    }

    private void actionContinue() {
        passData();
    }

    public void passData() {
        // The text is taken exactly as typed, without trimming, and is also kept in userInput.
        userInput = vInput.getText().toString();

        InteractionData data = makeSuccessData(200);
        data.extra.putString(DATA_INPUT, userInput);
        interactToListener(data);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
