/*
 * Shows one stored form and carries out the actions its detail fragment asks for: editing in
 * FormActivity, sharing, opening the form's URL, and removal after a yes/no dialog. The form id
 * comes from the launching intent. The form is loaded in initialize and reloaded in onDataUpdated.
 * Removal goes to the cloud through deactivateClient: success ends the screen with RESULT_OK, and
 * failure is logged and shown as a toast.
 */
package com.syrodor.view.form;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.SharingMessageCenter;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.storage.model.Form;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;

public class FormDetailActivity extends SinglePaneMultiFragmentActivity {
    public static final String PARAM_FORM_ID = "FormId";

    private final static String LOG_TAG = "FormDetailActivity";
    private static final String TAG_FORM_DETAIL_FRAGMENT = "FormDetailFragment";
    private static final int FORM_DETAIL_FRAGMENT_ID = 1;
    /**
     * Built in createMissedFragments or found again by tag in restoreInstance;
     * FORM_DETAIL_FRAGMENT_ID routes its callbacks to handleFormResult.
     */
    FormDetailFragment formFrag;
    @Nullable
    private Form form;
    private int formId = -1;
    @NonNull
    VoidResponseClient<ErrorResponse> deactivateClient = new VoidResponseClient<ErrorResponse>() {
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
            // The failure is logged as an analytics event tagged with the action name before the
            // user sees the message.
            SyrodorAnalytics.logEvent(new FailResponseEvent(error, "deactivate form"));
            toastError(getCmc().activeFormFailureMessage(error));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable t) {
            return new ErrorResponse(t);
        }
    };

    @NonNull
    @Override
    protected String getSharingTitle() {
        return getString(R.string.form_detail_sharing_title);
    }

    @NonNull
    @Override
    protected String getSharingText() {
        // Returns an empty string rather than null when no form is loaded, which keeps the NonNull
        // promise.
        return form != null ? form.getUrl() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is pushed on every creation; createMissedFragments builds a new one only
        // when none is held.
        createMissedFragments();
        pushFragment(formFrag, TAG_FORM_DETAIL_FRAGMENT);
    }

    @Override
    protected void initialize() {
        super.initialize();
        context = getApplicationContext();
        // The value -1 is used when the intent has no form id, and storage is then asked for that
        // id like any other.
        formId = getIntent().getIntExtra(PARAM_FORM_ID, -1);
        form = getStorage().getForm(formId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The form id is written into the fragment's arguments on every start.
        Bundle data = formFrag.getArguments();
        data.putInt(PARAM_FORM_ID, formId);
        formFrag.setData(data);
    }

    private void createMissedFragments() {
        if (formFrag == null) {
            formFrag = FormDetailFragment.newInstance(FORM_DETAIL_FRAGMENT_ID);
            formFrag.setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        formFrag = (FormDetailFragment) fm.findFragmentByTag(TAG_FORM_DETAIL_FRAGMENT);

        createMissedFragments();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showFragment();
    }

    @Override
    public void onInteraction(int fragmentId, @NonNull SyrodorFragment.InteractionData data) {
        if (fragmentId == FORM_DETAIL_FRAGMENT_ID) {
            handleFormResult(data);
        }
    }

    private void handleFormResult(@NonNull SyrodorFragment.InteractionData data) {
        switch (data.type) {
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
                // ACTION_CODE_REMOVE_FORM asks for removing the form
                if (data.code == Constants.ACTION_CODE_REMOVE_FORM) {
                    removeFormUponConfirm();
                }
                // Other success codes need no action here.
                break;
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                // Any error from the fragment closes the screen as canceled.
                setResult(getSpecificResult(RESULT_CANCELED));
                finish();
                break;
        }
    }

    @Override
    public void onActionRequest(int fragmentId, int actionCode) {
        super.onActionRequest(fragmentId, actionCode);
        if (fragmentId == FORM_DETAIL_FRAGMENT_ID) {
            switch (actionCode) {
                // This is also the request code for the edit screen, matched in onActivityResult.
                case Constants.ACTION_CODE_EDIT_FORM:
                    editForm();
                    break;
                case Constants.ACTION_CODE_SHARE:
                    // The panel gets the sharing title and a message built from the form, and is
                    // then toggled.
                    setSharingPanelData(getString(R.string.form_detail_sharing_title),
                            SharingMessageCenter.getSharingMessage(form));
                    toggleSharing();
                    break;
                case Constants.ACTION_CODE_REMOVE_FORM:
                    removeFormUponConfirm();
                    break;
                case Constants.ACTION_CODE_BROWSE_FORM:
                    // browseUrl ignores the null URL of a form that is not stored.
                    browseUrl(form != null ? form.getUrl() : null, "FormDetail");
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The sync and the change flag run whatever resultCode the edit screen returned, whether
        // saved or canceled.
        if (requestCode == Constants.ACTION_CODE_EDIT_FORM) {
            syncInBackground();
            flagNewChangeHistory();
        }
    }

    @Override
    protected void onDataUpdated() {
        super.onDataUpdated();
        // Re-reads the form by the same id so later actions use fresh data, then redraws the
        // fragment if it exists.
        form = getStorage().getForm(formId);
        if (formFrag != null) {
            formFrag.refresh();
        }
    }

    private void editForm() {
        // Without a stored form there is nothing to prefill, so only a debug line is logged.
        if (form == null) {
            Log.d(LOG_TAG, "Failed to edit form! [Form is null]");
        } else {
            Intent intent = new Intent(this, FormActivity.class);
            // Each extra matches a key that FormActivity.readIntent reads, with edit mode set to
            // true.
            intent.putExtra(FormActivity.PARAM_FORM_ID, form.getFormId());
            intent.putExtra(FormActivity.PARAM_FUND_ID, form.getFundId());
            intent.putExtra(FormActivity.PARAM_EDIT_MODE, true);
            intent.putExtra(FormActivity.PARAM_AMOUNT, form.getAmount());
            intent.putExtra(FormActivity.PARAM_NOTE, form.getNote());
            intent.putExtra(FormActivity.PARAM_REMARK, form.getRemark());
            startActivityForResult(intent, Constants.ACTION_CODE_EDIT_FORM);
        }
    }

    private void removeFormUponConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.b_form_detail_message_form_remove_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int id) {
                        removeForm();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        // Back presses and outside taps close the dialog like the No button, without removing
        // anything.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void removeForm() {
        showWaiting();
        String phoneNumber = getStorage().getUserPhoneNumber();
        // The stored phone number and form id go to the cloud with false and deactivateClient,
        // which handles the reply.
        getCloudWrapper().activeForm(phoneNumber, formId, false, deactivateClient);
    }

}
