/*
 * Runs the sign-in flow in one pane by stacking a registration screen, an activation-code screen
 * and, when activation answers 423, a password screen. onCreate picks the starting stack from
 * preferences. When an access token is stored it pushes nothing. Otherwise it pushes the
 * registration screen, and adds the activation screen on top when a request token is already
 * stored. Each fragment reports through onInteraction using the id it was created with, and the
 * handlers save tokens to preferences and either push the next screen or finish with a result.
 * goBack removes one screen at a time and clears the request token when leaving the code step.
 */
package com.syrodor.view.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.syrodor.R;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;

public class LoginActivity extends SinglePaneMultiFragmentActivity{
    /**
     * Extras keys of the result Intent sent back to the caller after a successful activation.
     */
    public static final String DATA_USER_NAME = "UserName";
    public static final String DATA_NUMBER_OF_FUNDS = "NumberOfFunds";

    /**
     * Interaction ids handed to each fragment's newInstance; onInteraction switches on them to
     * pick a handler.
     */
    public final int REGISTER_FRAGMENT_ID = 1;
    public final int ACTIVATION_FRAGMENT_ID = 2;
    public final int TWO_STEPS_FRAGMENT_ID = 3;
    @Nullable
    private RegisterFragment registerFrag;
    @Nullable
    private ActivationFragment activationFrag;
    @Nullable
    private TwoStepsActivationFragment twoStepFrag;

    /**
     * Tags the fragments are pushed under; restoreInstance uses them to find the fragments again.
     */
    private static final String TAG_REGISTER_FRAGMENT = "RegisterFragment";
    private static final String TAG_ACTIVATION_FRAGMENT = "ActivationFragment";
    private static final String TAG_TWO_STEPS_FRAGMENT = "TwoStepsFragment";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the fragments are found again by tag in
        // restoreInstance.
        if (savedInstanceState == null) {
            if (!isActivated()) {
                registerFrag = RegisterFragment.newInstance(REGISTER_FRAGMENT_ID);
                pushFragment(registerFrag, TAG_REGISTER_FRAGMENT);

                if (isRegistered()) {
                    activationFrag = ActivationFragment.newInstance(ACTIVATION_FRAGMENT_ID);
                    // The arguments bundle made by newInstance is reused to carry the stored
                    // request token, and setData copies the token into the fragment.
                    Bundle bundle = activationFrag.getArguments();
                    bundle.putString(
                            ActivationFragment.ARG_REQUEST_TOKEN,
                            getPreferences().getRequestToken());
                    activationFrag.setData(bundle);

                    pushFragment(activationFrag, TAG_ACTIVATION_FRAGMENT);
                }
            }
        }
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);

        FragmentManager manager = getSupportFragmentManager();
        // Re-binds the fields so that goBack's identity checks against the current fragment still
        // match after recreation; a tag not held by the manager leaves its field null.
        registerFrag = (RegisterFragment) manager.findFragmentByTag(TAG_REGISTER_FRAGMENT);
        activationFrag = (ActivationFragment) manager.findFragmentByTag(TAG_ACTIVATION_FRAGMENT);
        twoStepFrag = (TwoStepsActivationFragment) manager.findFragmentByTag(TAG_TWO_STEPS_FRAGMENT);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Keeps the activity title in step with whichever fragment is current once fragments
        // resume; each fragment sets its own title in onCreate.
        showFragment();
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPaneId(R.id.fragmentFrame);
    }

    @Override
    @Nullable
    protected String getSharingTitle() {
        return null;
    }

    @Override
    @Nullable
    protected String getSharingText() {
        return null;
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_login);
    }

    private boolean isRegistered() {
        // A token stored as the empty string means absent, and goBack writes "" to clear the
        // request token. Any other value, null included, counts as present.
        return !"".equals(getPreferences().getRequestToken());
    }

    private boolean isActivated() {
        return !"".equals(getPreferences().getAccessToken());
    }

    @Override
    protected void showFragment() {
        super.showFragment();

        SyrodorFragment fragment = getCurrentFragment();
        if (fragment != null) {
            setTitle(fragment.getTitle());
        }
    }

    @Override
    public void onInteraction(int interactionId, @NonNull SyrodorFragment.InteractionData data) {
        // Ids that match none of the three are ignored.
        switch (interactionId) {
            case REGISTER_FRAGMENT_ID:
                handleRegistrationResult(data);
                break;
            case ACTIVATION_FRAGMENT_ID:
                handleActivationResult(data);
                break;
            case TWO_STEPS_FRAGMENT_ID:
                handleTwoStepsResult(data);
                break;
            default:
                break;
        }
    }

    private void handleRegistrationResult(@NonNull SyrodorFragment.InteractionData data) {
        switch (data.type) {
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
                String requestToken = data.extra.getString(RegisterFragment.DATA_REQUEST_TOKEN);
                // The token is saved before the code screen is pushed, so a later onCreate finds
                // it and opens the code screen directly. An existing activationFrag is reused,
                // with its arguments overwritten by the new token.
                getPreferences().setRequestToken(requestToken);

                if (activationFrag == null) {
                    activationFrag = ActivationFragment.newInstance(ACTIVATION_FRAGMENT_ID);
                }
                Bundle bundle = activationFrag.getArguments();
                bundle.putString(ActivationFragment.ARG_REQUEST_TOKEN, requestToken);
                activationFrag.setData(bundle);

                pushFragment(activationFrag, TAG_ACTIVATION_FRAGMENT);
                break;
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                // 420 and 499 read the remote config, so a moved API is found before the retry.
                handleFragmentReportedFailure(data);
                break;
            default:
                break;
        }
    }

    private void handleActivationResult(@NonNull SyrodorFragment.InteractionData data) {
        switch (data.type) {
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
                String accessToken = data.extra.getString(ActivationFragment.DATA_ACCESS_TOKEN);
                String userName = data.extra.getString(ActivationFragment.DATA_USER_NAME);
                int numberOfFunds = data.extra.getInt(ActivationFragment.DATA_NUMBER_OF_FUNDS);

                // The access token is saved and handed to the cloud wrapper along with the saved
                // phone number. The activity then returns RESULT_OK with the name and fund count.
                // A missing fund count reads as 0.
                getPreferences().setAccessToken(accessToken);
                getCloudWrapper().setUserPhoneNumber(getPreferences().getUserPhoneNumber());
                getCloudWrapper().useAccessToken(accessToken);

                Intent resultIntent = new Intent();
                resultIntent.putExtra(DATA_USER_NAME, userName);
                resultIntent.putExtra(DATA_NUMBER_OF_FUNDS, numberOfFunds);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                break;
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                if (data.code == 423) {
                    // Two step case (HTTP 423 Locked).
                    if (twoStepFrag == null) {
                        twoStepFrag = TwoStepsActivationFragment.newInstance(TWO_STEPS_FRAGMENT_ID);
                    }
                    // The password screen gets the stored request token and the code from the
                    // failure extras. An existing twoStepFrag is reused, with its arguments
                    // overwritten.
                    Bundle bundle = twoStepFrag.getArguments();
                    bundle.putString(
                            TwoStepsActivationFragment.ARG_REQUEST_TOKEN,
                            getPreferences().getRequestToken());
                    bundle.putString(
                            TwoStepsActivationFragment.ARG_USER_GIVEN_CODE,
                            data.extra.getString(ActivationFragment.DATA_USER_GIVEN_CODE));
                    twoStepFrag.setData(bundle);
                    pushFragment(twoStepFrag, TAG_TWO_STEPS_FRAGMENT);
                } else {
                    // Any other failure only shows the message the fragment built, and the current
                    // screen stays in place for another try.
                    toastError(data.message);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onActionRequest(int interactionId, int actionId) {
        super.onActionRequest(interactionId, actionId);
        // The password step's keyboard Go signs in as its continue button does.
        if (interactionId == TWO_STEPS_FRAGMENT_ID && actionId == ActivationFragment.ACTION_DONE) {
            twoStepFrag.activate();
        }
    }

    private void handleTwoStepsResult(@NonNull SyrodorFragment.InteractionData data) {
        // Password results take the same path as code results: success finishes with RESULT_OK,
        // and another 423 goes through the 423 branch again.
        handleActivationResult(data);
    }

    @Override
    protected void goBack() {
        // Back behaviour depends on the current screen. With no fragment, or on the registration
        // screen, the activity finishes as cancelled. The password screen is popped and forgotten.
        // The code screen is popped after the stored request token is cleared, so the next
        // onCreate starts at registration. A current fragment that matches none of the fields is
        // ignored.
        SyrodorFragment fragment = getCurrentFragment();
        if (fragment == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (fragment == twoStepFrag) {
            popFragment();
            twoStepFrag = null;
        } else if (fragment == activationFrag) {
            getPreferences().setRequestToken("");
            popFragment();
            activationFrag = null;
        } else if (fragment == registerFrag) {
            getPreferences().setRequestToken("");
            registerFrag = null;

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
