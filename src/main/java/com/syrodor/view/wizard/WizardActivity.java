/*
 * Runs first-time setup in two steps: asking for a user name, then for an IBAN. The caller's
 * extras supply a known name and a fund count. A known non-empty name skips the name step, and the
 * IBAN step follows only when the fund count is zero or less. A submitted name is verified, sent
 * to the cloud wrapper, and saved to storage once the request succeeds; success then either pushes
 * the IBAN step or ends the wizard. Finishing with RESULT_OK tells the caller the setup is
 * complete; backing out, or an IBAN error other than a skip, finishes with RESULT_CANCELED.
 */
package com.syrodor.view.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;
import com.syrodor.view.account.IbanFragment;
import com.syrodor.view.general.DataVerification;
import com.syrodor.view.general.GetInputFragment;

public class WizardActivity extends SinglePaneMultiFragmentActivity {
    /**
     * Extra keys read in onCreate; SplashScreen uses the same keys both to read the login result
     * and to start the wizard.
     */
    public static final String ARG_USER_NAME = "UserName";
    public static final String ARG_NUMBER_OF_FUNDS = "NumberOfFunds";

    /**
     * Ids the fragments report with in onInteraction, and tags under which they are found again on
     * restore.
     */
    public final int GET_INPUT_FRAGMENT_ID = 1;
    public final int IBAN_FRAGMENT_ID = 2;
    private static final String TAG_GET_INPUT_FRAGMENT = "GetInputFragment";
    private static final String TAG_IBAN_FRAGMENT = "IbanFragment";

    @Nullable private GetInputFragment inputFrag;
    @Nullable private IbanFragment ibanFrag;

    /**
     * userName starts as the caller's value and is replaced by each submitted name.
     * numberOfIssuingFunds decides whether the IBAN step is needed. hasInitialUserName records
     * whether the caller supplied a name and does not change afterwards.
     */
    @Nullable private String userName;
    private int numberOfIssuingFunds;
    private boolean hasInitialUserName;

    @NonNull
    VoidResponseClient<ErrorResponse> changeUserClient = new VoidResponseClient<ErrorResponse>() {
        @Override
        public void onSuccess() {
            dismissWaiting();
            // Saves the name that was verified and sent; handleEditUserResult set userName just
            // before the request.
            getStorage().setUserName(userName);
            // The IBAN step follows the name only when there is no issuing fund; otherwise the
            // wizard ends here as it does after the IBAN step.
            if (hasNoIssuingFund()) {
                pushFragment(ibanFrag, TAG_IBAN_FRAGMENT);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onFailure(@NonNull ErrorResponse error) {
            dismissWaiting();
            SyrodorAnalytics.logEvent(new FailResponseEvent(error, "change user"));
            toastError(getCmc().makeChangeUserInfoFailureMessage(error));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable throwable) {
            return new ErrorResponse(throwable);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            userName = intent.getStringExtra(ARG_USER_NAME);
            numberOfIssuingFunds = intent.getIntExtra(ARG_NUMBER_OF_FUNDS, 0);
        }

        // A null or empty name counts as no initial name, so the name step is shown first.
        hasInitialUserName = userName != null && !userName.equals("");

        if (savedInstanceState == null) { // then onResumeFragments() calls showFragment();
            createMissedFragments();
            if (!hasInitialUserName) {
                pushFragment(inputFrag, TAG_GET_INPUT_FRAGMENT);
            } else if (hasNoIssuingFund()) {
                pushFragment(ibanFrag, TAG_IBAN_FRAGMENT);
            } else {
                // With a name already known and at least one fund there is nothing to ask, so the
                // wizard ends at once without setting a result.
                finish();
            }
        }
    }

    /**
     * Creates whichever fragments are missing: the name fragment prefilled with the stored name,
     * and the IBAN fragment with its LetUserSkip argument set to true. It runs both at first start
     * and after restore, so fragments found again by tag are kept.
     */
    private void createMissedFragments() {
        if (inputFrag == null) {
            inputFrag = GetInputFragment.newInstance(GET_INPUT_FRAGMENT_ID);

            Bundle arg = inputFrag.getArguments();
            String userName = getStorage().getUserName();

            arg.putInt("LayoutRes", R.layout.fragment_get_user_name);
            arg.putString("Title", getString(R.string.get_user_name));
            arg.putString("InitialValue", userName);

            inputFrag.setData(arg);
        }

        if (ibanFrag == null) {
            ibanFrag = IbanFragment.newInstance(IBAN_FRAGMENT_ID);

            Bundle arg = ibanFrag.getArguments();
            arg.putBoolean("LetUserSkip", true);

            ibanFrag.setData(arg);
        }
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        inputFrag = (GetInputFragment) fm.findFragmentByTag(TAG_GET_INPUT_FRAGMENT);
        ibanFrag = (IbanFragment) fm.findFragmentByTag(TAG_IBAN_FRAGMENT);
        createMissedFragments();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showFragment();
    }

    /**
     * The pane id names the frame in the activity_wizard layout that holds the fragments pushed
     * here.
     */
    @Override
    protected void initialize() {
        super.initialize();
        setPaneId(R.id.fragmentFrame);
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_wizard);
    }

    /**
     * Zero or a negative count both mean the IBAN step is needed; the default 0 applies when the
     * caller passed no count.
     */
    private boolean hasNoIssuingFund() {
        return numberOfIssuingFunds <= 0;
    }

    @Nullable
    @Override
    protected String getSharingTitle() {
        return null;
    }

    @Nullable
    @Override
    protected String getSharingText() {
        return null;
    }

    @Override
    public void onInteraction(int fragmentId, @NonNull SyrodorFragment.InteractionData interactionData) {
        switch (fragmentId) {
            case GET_INPUT_FRAGMENT_ID:
                handleEditUserResult(interactionData);
                break;
            case IBAN_FRAGMENT_ID:
                handleIbanResult(interactionData);
                break;
        }
    }

    private void handleEditUserResult(@NonNull SyrodorFragment.InteractionData dataPack) {
        // Any waiting indicator still showing is cleared before the result is handled.
        dismissWaiting();
        switch (dataPack.type) {
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS: {
                // The field takes the submitted text before verification; a failing name is only
                // toasted, and the user stays on the name step.
                userName = dataPack.extra.getString("Input");
                String nameFaultMessage = DataVerification.verifyUserName(userName);
                if (nameFaultMessage != null) {
                    toastError(nameFaultMessage);
                } else {
                    changeUserName(userName);
                }
                break;
            }
            // An error carries a message to show.
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                toastError(dataPack.message);
                break;
        }
    }

    private void handleIbanResult(@NonNull SyrodorFragment.InteractionData dataPack) {
        switch (dataPack.type) {
            // Success ends the wizard with RESULT_OK.
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
                setResult(RESULT_OK);
                finish();
                break;
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                // FAILURE_CODE_SKIPPED ends the wizard with RESULT_OK, as success does. Any other
                // error is shown and the wizard ends with the default RESULT_CANCELED.
                if (dataPack.code != IbanFragment.FAILURE_CODE_SKIPPED) {
                    toastError(dataPack.message);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    private void changeUserName(String newName) {
        showWaiting();
        Preferences preferences = Preferences.getInstance();
        String phoneNumber = preferences.getUserPhoneNumber();
        getCloudWrapper().changeUser(phoneNumber, newName, changeUserClient);
    }

    /**
     * Back from the IBAN step returns to the name step only if the name was entered in this
     * wizard; when the caller supplied the name there is no step to return to, so it cancels. Back
     * from the name step always cancels, and with any other fragment on top nothing happens.
     */
    @Override
    protected void goBack() {
        SyrodorFragment currentFrag = getCurrentFragment();
        if (currentFrag == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (currentFrag == ibanFrag) {
                if (!hasInitialUserName) {
                    popFragment();
                } else {
                    ibanFrag = null;
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else if (currentFrag == inputFrag) {
                inputFrag = null;
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Keeps the up arrow in step with goBack: it is hidden on the name step and, on the IBAN step,
     * shown only when Back would pop to the name step.
     */
    @Override
    protected void showFragment(int enterAnim, int exitAnim) {
        super.showFragment(enterAnim, exitAnim);
        SyrodorFragment currFrag = getCurrentFragment();
        if (currFrag == inputFrag) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else if (currFrag == ibanFrag) {
            actionBar.setDisplayHomeAsUpEnabled(!hasInitialUserName);
        }
    }
}
