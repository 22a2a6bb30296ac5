/*
 * Hosts a form-editing fragment and a fund-picking fragment in one pane, and finishes with a
 * result once the form reports back. Launch extras are read into fields, which are copied into the
 * form fragment's arguments; the fund id is also copied into the picker's. A form success with
 * code 201 pushes the picker, and a picker success hands the chosen fund to the form and pops
 * back. Any other form success, or any form error, ends the screen.
 */
package com.syrodor.view.form;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;
import com.syrodor.view.general.SelectAccountFragment;

public class FormActivity extends SinglePaneMultiFragmentActivity {
    /**
     * Extra keys read from the launching intent and reused as keys in both fragments' arguments.
     */
    public static final String PARAM_EDIT_MODE = "EditMode";
    public static final String PARAM_FORM_ID = "FormId";
    public static final String PARAM_FUND_ID = "FundId";
    public static final String PARAM_AMOUNT = "Amount";
    public static final String PARAM_NOTE = "Note";
    public static final String PARAM_REMARK = "Remark";
    private static final String TAG_FORM_FRAGMENT = "FormFragment";
    private static final String TAG_FUND_FRAGMENT = "SelectAccountFragment";
    /**
     * Ids given to the fragments when they are created; onInteraction switches on them to tell the
     * callers apart.
     */
    public final int FORM_FRAGMENT_ID = 1;
    public final int FUND_FRAGMENT_ID = 2;
    private boolean isEditMode;
    private int formId;
    private int fundId;
    private long amount;
    private String note;
    private String remark;
    private SelectAccountFragment fundFrag;
    @Nullable
    private FormFragment formFrag;

    /**
     * Defaults for a new form: not editing, no form or fund (-1), zero amount and empty texts.
     * readIntent falls back to these same values when an extra is missing.
     */
    public FormActivity() {
        isEditMode = false;
        formId = -1;
        fundId = -1;
        amount = 0;
        note = "";
        remark = "";
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are read before any fragment is built, because createMissedFragments copies them
        // into the arguments.
        readIntent();
        // Only on a first creation are the fragments built and the form pushed; otherwise
        // restoreInstance looks them up by tag.
        if (savedInstanceState == null) {
            createMissedFragments();
            pushFragment(formFrag, TAG_FORM_FRAGMENT);
        }
    }

    private void createMissedFragments() {
        // A fragment is built only when none is held, so one found again by tag keeps its own
        // state.
        if (formFrag == null) {
            formFrag = FormFragment.newInstance(FORM_FRAGMENT_ID);
            Bundle data = formFrag.getArguments();
            data.putBoolean(PARAM_EDIT_MODE, isEditMode);
            data.putInt(PARAM_FORM_ID, formId);
            data.putInt(PARAM_FUND_ID, fundId);
            data.putLong(PARAM_AMOUNT, amount);
            data.putString(PARAM_NOTE, note);
            data.putString(PARAM_REMARK, remark);
            formFrag.setData(data);
            formFrag.setInputMode(0);
            formFrag.setListener(this);
        }

        if (fundFrag == null) {
            fundFrag = SelectAccountFragment.newInstance(FUND_FRAGMENT_ID);
            Bundle data = fundFrag.getArguments();
            data.putInt(PARAM_FUND_ID, fundId);
            fundFrag.setData(data);
            fundFrag.setListener(this);
        }
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        formFrag = (FormFragment) fm.findFragmentByTag(TAG_FORM_FRAGMENT);
        fundFrag = (SelectAccountFragment) fm.findFragmentByTag(TAG_FUND_FRAGMENT);
        createMissedFragments();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showFragment();
    }

    private void readIntent() {
        Intent intent = getIntent();
        isEditMode = intent.getBooleanExtra(PARAM_EDIT_MODE, false);
        formId = intent.getIntExtra(PARAM_FORM_ID, -1);
        fundId = intent.getIntExtra(PARAM_FUND_ID, -1);
        amount = intent.getLongExtra(PARAM_AMOUNT, 0);
        note = intent.getStringExtra(PARAM_NOTE);
        remark = intent.getStringExtra(PARAM_REMARK);
        // A missing note or remark becomes an empty string, and a present one loses surrounding
        // whitespace, e.g. "  rent " becomes "rent".
        note = note != null ? note.trim() : "";
        remark = remark != null ? remark.trim() : "";
    }

    @Override
    public void onInteraction(int fragmentId, @NonNull SyrodorFragment.InteractionData data) {
        switch (fragmentId) {
            case FORM_FRAGMENT_ID:
                handleFormResult(data);
                break;
            case FUND_FRAGMENT_ID:
                handleFundResult(data);
                break;
        }
    }

    private void createForm() {
        formFrag.createForm();
    }

    private void handleFormResult(@NonNull SyrodorFragment.InteractionData data) {
        switch (data.type) {
            // Only success and error are handled; other types are ignored.
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
                // Code 201 asks for choosing another fund
                if (data.code == 201) {
                    goMoreFund();
                } else {
                    // Any other success code counts as a saved form, so history is flagged as
                    // changed and RESULT_OK is returned.
                    flagNewChangeHistory();
                    setResult(getSpecificResult(RESULT_OK));
                    finish();
                }
                break;
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                handleFragmentReportedFailure(data);
                setResult(getSpecificResult(RESULT_CANCELED));
                finish();
                break;
        }
    }

    private void handleFundResult(@NonNull SyrodorFragment.InteractionData data) {
        switch (data.type) {
            case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
                // A reply without the fund id leaves -1, which is still passed to the form.
                fundId = data.extra.getInt(PARAM_FUND_ID, -1);
                formFrag.setFund(fundId);
                // Popping returns to the form fragment that lies beneath the picker.
                popFragment();
                break;
            case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
                toastError(data.message);
                break;
        }
    }

    private void goMoreFund() {
        // The picker's arguments get the current fund id each time, since an earlier pick may have
        // changed it.
        Bundle data = fundFrag.getArguments();
        data.putInt(PARAM_FUND_ID, fundId);
        fundFrag.setData(data);
        pushFragment(fundFrag);
    }

    @Override
    protected void goBack() {
        // Back on the form, or with no fragment, cancels the whole screen; back on the picker only
        // returns to the form.
        SyrodorFragment frag = getCurrentFragment();
        if (frag == null) {
            setResult(getSpecificResult(RESULT_CANCELED));
            finish();
        } else if (frag == formFrag) {
            formFrag = null;
            setResult(getSpecificResult(RESULT_CANCELED));
            finish();
        } else if (frag == fundFrag) {
            popFragment();
        }
    }

    @Override
    @Nullable
    protected String getSharingText() {
        // Both sharing hooks return null for this screen.
        return null;
    }

    @Override
    @Nullable
    protected String getSharingTitle() {
        return null;
    }
}
