/*
 * Lets the user change their name on a single GetInputFragment pane prefilled with the stored
 * name. When the fragment's done action fires, the fragment hands its input back through
 * onInteraction. The name is checked by DataVerification and sent to the cloud wrapper along with
 * the phone number from preferences. On success the change history is flagged and the activity
 * finishes with an OK result; on failure an error is toasted and the screen stays open. Backing
 * out finishes with a cancelled result.
 */
package com.syrodor.view.user;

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
import com.syrodor.view.general.DataVerification;
import com.syrodor.view.general.GetInputFragment;

public class EditUserActivity extends SinglePaneMultiFragmentActivity {
    /**
     * Id the fragment reports with, used to route its actions and data back to this activity.
     */
    public final int GET_INPUT_FRAGMENT_ID = 1;
    private static final String TAG_GET_INPUT_FRAGMENT = "GetInputFragment";
    public static final String PARAM_USER_NAME = "UserName";

    @Nullable private GetInputFragment inputFrag;

    @NonNull
    VoidResponseClient<ErrorResponse> changeUserClient = new VoidResponseClient<ErrorResponse>() {
        @Override
        public void onSuccess() {
            dismissWaiting();
            flagNewChangeHistory();
            setResult(getSpecificResult(RESULT_OK));
            finish();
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

        if (savedInstanceState == null) { // then onResumeFragments() calls showFragment();
            createMissedFragments();
            pushFragment(inputFrag, TAG_GET_INPUT_FRAGMENT);
        }
    }

    /**
     * Builds the input fragment only when none exists, filling its argument bundle with the
     * layout, the title and the stored name as initial value. restoreInstance calls it after
     * looking the fragment up by tag, so a restored fragment is reused rather than duplicated.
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
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        inputFrag = (GetInputFragment) fm.findFragmentByTag(TAG_GET_INPUT_FRAGMENT);
        createMissedFragments();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Shows whichever fragment is current once fragments are resumed, which covers both a
        // fresh start and a restore.
        showFragment();
    }

    @Override
    public void onActionRequest(int fragmentId, int actionId) {
        super.onActionRequest(fragmentId, actionId);

        if (fragmentId == GET_INPUT_FRAGMENT_ID) {
            // ACTION_DONE makes the fragment pass its data back, which arrives in onInteraction.
            if (actionId == GetInputFragment.ACTION_DONE) {
                inputDone();
            }
        }
    }

    @Override
    public void onInteraction(int fragmentId, @NonNull SyrodorFragment.InteractionData interactionData) {
        if (fragmentId == GET_INPUT_FRAGMENT_ID) {
            handleUserNameResult(interactionData);
        }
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

    private void inputDone() {
        inputFrag.passData();
    }

    private void handleUserNameResult(@NonNull SyrodorFragment.InteractionData dataPack) {
        // Only success (submitted input) is handled; any other type is ignored.
        if (dataPack.type == SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS) {
            // The fragment packs its text under the "Input" key. A non-null fault message means
            // the name failed verification, and nothing is sent.
            String name = dataPack.extra.getString("Input");
            String nameFaultMessage = DataVerification.verifyUserName(name);

            if (nameFaultMessage != null) {
                toastError(nameFaultMessage);
            } else {
                changeUserName(name);
            }
        }
    }

    private void changeUserName(String newName) {
        showWaiting();
        // The phone number that identifies the user comes from preferences, not from the input.
        Preferences preferences = Preferences.getInstance();
        String phoneNumber = preferences.getUserPhoneNumber();
        getCloudWrapper().changeUser(phoneNumber, newName, changeUserClient);
    }

    /**
     * Back finishes with a cancelled result when no fragment is shown or the input fragment is
     * current; with any other fragment on top it does nothing.
     */
    @Override
    protected void goBack() {
        SyrodorFragment currentFrag = getCurrentFragment();
        if (currentFrag == null) {
            setResult(getSpecificResult(RESULT_CANCELED));
            finish();
        } else {
            if (currentFrag == inputFrag) {
                inputFrag = null;
                setResult(getSpecificResult(RESULT_CANCELED));
                finish();
            }
        }
    }

    @Override
    protected void showFragment(int enterAnim, int exitAnim) {
        super.showFragment(enterAnim, exitAnim);
    }
}
