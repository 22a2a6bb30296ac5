/*
 * Drives the screen for creating or editing a form that binds a fund to an optional amount, note
 * and remark, and sends it to the cloud. Arguments arrive through setData, and the views are built
 * in onCreateView. showForm copies the field values into the views and runs again on each resume.
 * The create and save actions go through prepareData, then verifyData, then addForm or modifyForm.
 * Those methods guard the request with markBusy and report the result through addFormClient or
 * modifyFormClient, which clear the busy state and notify the listener with InteractionData.
 */
package com.syrodor.view.form;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.cloud.form.AddFormResponse;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.storage.model.Form;
import com.syrodor.storage.model.Fund;
import com.syrodor.util.Util;
import com.syrodor.util.ui.AmountField;
import com.syrodor.util.ui.FundNameView;
import com.syrodor.view.SyrodorFragment;

import my.library.ui.Avatar;

import org.jetbrains.annotations.Contract;

public class FormFragment extends SyrodorFragment
        implements AmountField.AmountChangeListener {

    /**
     * Argument keys that setData reads. A missing key falls back to false, 0 or null.
     */
    public static final String ARG_EDIT_MODE = "EditMode";
    public static final String ARG_FORM_ID = "FormId";
    public static final String ARG_FUND_ID = "FundId";
    public static final String ARG_AMOUNT = "Amount";
    public static final String ARG_NOTE = "Note";
    public static final String ARG_REMARK = "Remark";
    /**
     * Request code sent to the listener when the user taps the fund row and asks to pick a fund.
     */
    private static final int CODE_MORE_FUND = 201;
    // Validity codes
    private static final int VALIDITY_OK = 0;
    /**
     * verifyData returns one of these codes, and getVerificationErrorMsg maps each non-OK code to
     * a message string.
     */
    private static final int VALIDITY_ERROR_NO_AMOUNT_PROVIDED = 1;
    private static final int VALIDITY_ERROR_NO_NOTE_PROVIDED = 2;
    private static final int VALIDITY_ERROR_NO_REMARK_PROVIDED = 3;
    private static final int VALIDITY_NO_FUND_SELECTED = 4;
    private static final int VALIDITY_LESS_THAN_MIN_AMOUNT = 5;
    private static final int VALIDITY_MORE_THAN_MAX_AMOUNT = 6;
    private static final int VALIDITY_TOO_LONG_NOTE = 7;
    private static final int VALIDITY_TOO_LONG_REMARK = 8;
    private static final String LOG_TAG = "FormFragment";
    /**
     * The field values below are the screen's model. showForm writes them into the views, and
     * prepareData reads them back before validation.
     */
    private boolean isEditMode = false;
    private int formId = 0;
    private int fundId = 0;
    private long amount = 0;
    @Nullable
    private String note = null;
    @Nullable
    private String remark = null;
    /**
     * Set in setupView, so showForm and prepareData may only run after onCreateView.
     */
    private AmountField txtAmount = null;
    private EditText txtNote;
    private EditText txtRemark;
    private RelativeLayout loFund;
    private RelativeLayout loFundInfo;
    private FundNameView vtFundName;
    private TextView vtFundId;
    private TextView txtSelectFund;
    private LinearLayout loSelectFund;
    private ImageView imgAvatar;
    private TextView txtAvatar;
    private TextView txtAction;
    private TextView lblHelp;
    private ImageView imgHelp;
    private ImageView icUnit;

    /**
     * The amount and note switches are on when the value is left out, and their rows are then
     * hidden. The remark switch is the reverse: on means a remark is given.
     */
    private SwitchCompat amountSwitch;
    private SwitchCompat noteSwitch;
    private SwitchCompat remarkSwitch;

    @NonNull
    @Contract(" -> !null")
    public static FormFragment newInstance() {
        return new FormFragment();
    }

    @NonNull
    public static FormFragment newInstance(int interactionId) {
        final FormFragment formFragment = newInstance();
        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        formFragment.setArguments(args);
        return formFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_new_form_fragment);
    }

    @Override
    public void setData(@NonNull Bundle arguments) {
        super.setData(arguments);
        isEditMode = arguments.getBoolean(ARG_EDIT_MODE);
        formId = arguments.getInt(ARG_FORM_ID);
        fundId = arguments.getInt(ARG_FUND_ID);
        amount = arguments.getLong(ARG_AMOUNT);
        note = arguments.getString(ARG_NOTE);
        remark = arguments.getString(ARG_REMARK);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_form_fragment, container, false);
        setupView(view);
        showForm();
        return view;
    }

    private void setupView(@NonNull View view) {
        txtAmount = (AmountField) view.findViewById(R.id.txtAmount);
        icUnit = (ImageView) view.findViewById(R.id.icUnit);
        txtNote = (EditText) view.findViewById(R.id.txtNote);
        txtRemark = (EditText) view.findViewById(R.id.txtRemark);

        txtSelectFund = (TextView) view.findViewById(R.id.lblSelectFund);
        loSelectFund = (LinearLayout) view.findViewById(R.id.loSelectFund);
        loFund = (RelativeLayout) view.findViewById(R.id.loFund);
        loFundInfo = (RelativeLayout) view.findViewById(R.id.loFundInfo);

        // The icon and the field both follow the toman-or-rial preference, so the unit shown
        // matches how the field reads the amount.
        icUnit.setImageResource(getPreferences().shouldUseToman() ?
                R.drawable.toman_black : R.drawable.rial_black);
        txtAmount.setUnitType(getPreferences().shouldUseToman() ?
                AmountField.UNIT_TYPE_TOMAN : AmountField.UNIT_TYPE_RIAL);
        txtAmount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        txtAmount.setListener(this);
        // Animates the unit icon whenever the amount field gains focus.
        txtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    bounceUnit();
            }
        });

        lblHelp = (TextView) view.findViewById(R.id.lblHelp);
        imgHelp = (ImageView) view.findViewById(R.id.imgHelp);
        lblHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormFragment.this.helpOnForm();
            }
        });
        imgHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormFragment.this.helpOnForm();
            }
        });

        loFund.setOnClickListener(onSelectFund);
        vtFundName = (FundNameView) view.findViewById(R.id.txtFundName);
        vtFundId = (TextView) view.findViewById(R.id.txtFundId);
        imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
        txtAvatar = (TextView) view.findViewById(R.id.txtAvatar);
        txtAmount.setOnEditorActionListener(editorActionListener);
        txtNote.setOnEditorActionListener(editorActionListener);
        txtRemark.setOnEditorActionListener(editorActionListener);
        // Puts the starting focus on the fund selector rather than on one of the text fields.
        loSelectFund.requestFocus();

        amountSwitch = (SwitchCompat) view.findViewById(R.id.amountSwitch);
        noteSwitch = (SwitchCompat) view.findViewById(R.id.noteSwitch);
        remarkSwitch = (SwitchCompat) view.findViewById(R.id.remarkSwitch);

        final View loAmount = view.findViewById(R.id.loAmount);
        final View loNote = view.findViewById(R.id.loNote);
        final View loRemark = view.findViewById(R.id.loRemark);

        // The switch states and hidden rows set here come before any listener is attached, so they
        // fire no callbacks. Later changes made by showForm do fire, but CompoundButton only
        // notifies when the state actually changes.
        amountSwitch.setChecked(true);
        noteSwitch.setChecked(true);
        remarkSwitch.setChecked(false);

        loAmount.setVisibility(View.GONE);
        loNote.setVisibility(View.GONE);
        loRemark.setVisibility(View.GONE);

        amountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {
                // Turning the amount switch off expands the amount row and focuses its field.
                final boolean isExpanded = !on;
                setDetailExpansion(loAmount, isExpanded);
                if (isExpanded)
                    txtAmount.requestFocus();
            }
        });

        noteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {
                final boolean isExpanded = !on;
                setDetailExpansion(loNote, isExpanded);
                if (isExpanded)
                    txtNote.requestFocus();
            }
        });

        remarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {
                // Not inverted like the other two: turning the remark switch on expands the remark
                // row.
                final boolean isExpanded = on;
                setDetailExpansion(loRemark, isExpanded);
                if (isExpanded)
                    txtRemark.requestFocus();
            }
        });

        txtAction = (TextView) view.findViewById(R.id.actionCreate);
        txtAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction();
            }
        });
    }

    /**
     * Sends to updateForm or createForm depending on whether setData asked for edit mode.
     */
    private void doAction() {
        if (isEditMode)
            updateForm();
        else
            createForm();
    }

    private void setDetailExpansion(@NonNull View view, boolean isExpanded) {
        view.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    }

    @NonNull
    View.OnClickListener onSelectFund = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InteractionData data = new InteractionData(INTERACTION_DATA_TYPE_SUCCESS, CODE_MORE_FUND);
            interactToListener(data);
        }
    };

    @NonNull
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                doAction();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        final String adminNumber = getStorage().getUserPhoneNumber();
        final int[] funds = getStorage().getIssuableFund(adminNumber);
        if (fundId <= 0) {
            fundId = (funds != null && funds.length == 1) ? funds[0] : -1;
            if (fundId > 0 && !adminNumber.equals(getStorage().getFundAdminNumber(fundId)))
                fundId = -1;
        }
        showForm();
    }

    @Override
    public void onAmountChanged() {
        // A text length of exactly 1 means the first character was just typed, so the unit icon
        // bounces only at the start of entry.
        if (txtAmount.getText().length() == 1) {
            bounceUnit();
        }
    }

    private void bounceUnit() {
        Animation shakeAnim = AnimationUtils.loadAnimation(activity, R.anim.bounce);
        icUnit.startAnimation(shakeAnim);
    }

    @NonNull
    Client<AddFormResponse, ErrorResponse> addFormClient = new Client<AddFormResponse, ErrorResponse>() {
        @Override
        public void onSuccess(@NonNull AddFormResponse response) {
            clearBusy();
            getStorage().updateForm(new Form(response));
            InteractionData data = makeSuccessData(200);
            data.extra.putInt(ARG_FORM_ID, response.getFormId());
            interactToListener(data);
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            clearBusy();
            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "add form"));
            FormFragment.this.toastError(cmc.makeFormFailureMessage(response));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable t) {
            return new ErrorResponse(t);
        }
    };

    @NonNull
    VoidResponseClient<ErrorResponse> modifyFormClient =
            new VoidResponseClient<ErrorResponse>() {
                @Override
                public void onSuccess() {
                    FormFragment.this.clearBusy();
                    InteractionData data = makeSuccessData(200);
                    interactToListener(data);
                }

                @Override
                public void onFailure(@NonNull ErrorResponse response) {
                    FormFragment.this.clearBusy();
                    toastError(cmc.makeFormFailureMessage(response));
                }

                @Override
                public ErrorResponse getErrorResponse(Throwable t) {
                    return new ErrorResponse(t);
                }
            };

    private void showForm() {
        // Rebuilds every view from the model fields. Because setupView already set the amount and
        // note switches on, a non-zero amount or a non-empty note turns its switch off, and the
        // listener then expands that row and focuses it.
        setTitle(isEditMode ? R.string.title_edit_form_fragment : R.string.title_new_form_fragment);
        txtAction.setText(isEditMode ? R.string.action_save : R.string.action_create);
        showFund();
        amountSwitch.setChecked(amount == 0);
        txtAmount.setText(Util.formatCurrency(amount,
                getPreferences().shouldUseToman() ? Util.FORMAT_TOMAN_N_UNIT : Util.FORMAT_RIAL_N_UNIT));
        noteSwitch.setChecked(note == null || note.equals(""));
        txtNote.setText(note == null ? "" : note.trim());
        // A null or empty remark leaves the remark switch off. Any other value turns it on and
        // expands the remark row.
        remarkSwitch.setChecked(remark != null && !remark.equals(""));
        txtRemark.setText(remark == null ? "" : remark.trim());
    }

    private void showFund() {
        // A positive fundId that has no stored fund leaves the fund area as it is and only shows a
        // sync error toast.
        if (fundId > 0) {
            final Fund fund = getStorage().getFund(fundId);
            if (fund != null) {
                hideFundInfo(false);
                showFundInfo(fund);
            } else
                toastError(R.string.error_message_looks_like_not_sync_data);
        } else {
            hideFundInfo(true);
        }
    }

    /**
     * Builds the avatar from the fund's name, with a bank thumbnail taken from the three IBAN
     * characters at index 4 to 6. An IBAN longer than 7 characters gives the drawable resource
     * "bank_" plus those three characters. A shorter IBAN gets no thumbnail.
     */
    private void showFundInfo(@NonNull Fund fund) {
        if (vtFundName != null)
            vtFundName.setFund(fund);
        vtFundId.setText(String.format(getResourceString(
                R.string.b_fund_detail_id_present), fund.getFundId()));
        if (imgAvatar != null && txtAvatar != null) {
            Avatar avatar = new Avatar(activity, imgAvatar, txtAvatar);
            avatar.setFullName(fund.getGeneralName());
            final String iban = fund.getIban();
            if (iban.length() > 7) {
                final String bankThumbnail = "bank_" + iban.substring(4, 7);
                avatar.setThumbnailUri(Uri.parse(
                        ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://com.syrodor/drawable/" + bankThumbnail).toString());
            }
        }
    }

    private void hideFundInfo(boolean hide) {
        // When hidden, the fund details become INVISIBLE and keep their space, while the "select
        // fund" label only shows in that state.
        loFundInfo.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        txtSelectFund.setVisibility(hide ? View.VISIBLE : View.GONE);
    }

    public void setFund(int fundId) {
        this.fundId = fundId;
        showFund();
    }

    /**
     * Reads values only from the rows whose switches mean "included". Leaving a value out stores 0
     * or "", so after this call note and remark are never null, which the length checks in
     * verifyData depend on.
     */
    protected void prepareData() {
        amount = amountSwitch.isChecked() ?
                0 : txtAmount.getAmountInNationalUnit();
        note = noteSwitch.isChecked() ?
                "" : txtNote.getText().toString();
        remark = !remarkSwitch.isChecked() ?
                "" : txtRemark.getText().toString();
    }

    /**
     * Sends the request only when validation passes. Otherwise the first failing check's message
     * is shown as a toast.
     */
    public void createForm() {
        prepareData();
        final int validity = verifyData();
        if (validity == VALIDITY_OK) {
            final String adminNumber = getStorage().getUserPhoneNumber();
            addForm(adminNumber, fundId, amount, note, remark, true);
        } else
            toastError(getVerificationErrorMsg(validity));
    }

    private void addForm(String adminNumber, int fundId, long amount, String note,
                         String remark, boolean isEnabled) {
        // If markBusy fails, the request is not sent, so a repeated tap cannot send a second
        // request. Both client callbacks call clearBusy.
        if (!markBusy())
            return;
        getCloudWrapper().addForm(adminNumber, fundId, amount, note,
                remark, isEnabled, addFormClient);
    }

    public void updateForm() {
        prepareData();
        final int validity = verifyData();
        if (validity == VALIDITY_OK) {
            final String adminNumber = getStorage().getUserPhoneNumber();
            modifyForm(adminNumber, formId, fundId,
                    amount, note, remark, true);
        } else
            toastError(getVerificationErrorMsg(validity));
    }

    private void modifyForm(String adminNumber, int formId, int fundId, long amount, String note,
                            String remark, boolean isEnabled) {
        if (!markBusy())
            return;
        getCloudWrapper().modifyForm(adminNumber, formId, fundId,
                amount, note, remark, isEnabled, modifyFormClient);
    }

    private int verifyData() {
        // The checks run in order and the first failure wins: fund, a missing amount or note or
        // remark for an included row, minimum amount, maximum amount, note longer than 100
        // characters, then remark longer than 300. The minimum only applies when amount > 0, so a
        // left-out amount of 0 passes. Must run after prepareData.
        return (fundId <= 0) ? VALIDITY_NO_FUND_SELECTED :
                (!amountSwitch.isChecked() && amount == -1) ?
                        VALIDITY_ERROR_NO_AMOUNT_PROVIDED :
                        (!noteSwitch.isChecked() && (note == null || note.equals(""))) ?
                                VALIDITY_ERROR_NO_NOTE_PROVIDED :
                                (remarkSwitch.isChecked() && (remark == null || remark.equals(""))) ?
                                        VALIDITY_ERROR_NO_REMARK_PROVIDED :
                                        amount > 0 && (amount < getMinAcceptedAmount()) ?
                                                VALIDITY_LESS_THAN_MIN_AMOUNT :
                                                amount > getMaxAcceptedAmount() ?
                                                        VALIDITY_MORE_THAN_MAX_AMOUNT :
                                                        note.length() > 100 ? VALIDITY_TOO_LONG_NOTE :
                                                                remark.length() > 300 ? VALIDITY_TOO_LONG_REMARK : VALIDITY_OK;
    }

    private long getMinAcceptedAmount() {
        // The lower bound comes from preferences and applies to every fund type.
        return getPreferences().getBillAmountLimitMin();
    }

    private long getMaxAcceptedAmount() {
        final Fund fund = getStorage().getFund(fundId);
        // Without a stored fund, the ceiling is Integer.MAX_VALUE (2147483647). A generic fund uses
        // the generic maximum.
        return fund == null ? Integer.MAX_VALUE :
                (fund.getType() == Fund.TYPE_GENERIC)
                        ? getPreferences().getBillAmountLimitGenericMax()
                        : getPreferences().getBillAmountLimitMax();
    }

    /**
     * Gives an empty string for VALIDITY_OK or an unknown code. Limits are kept in rial and
     * divided by 10 for toman display with integer division, so a 10005 rial minimum shows as 1000
     * toman.
     */
    private String getVerificationErrorMsg(int error) {
        String msg = "";
        switch (error) {
            case VALIDITY_ERROR_NO_AMOUNT_PROVIDED:
                msg = getResourceString(R.string.b_form_message_no_amount_provided);
                break;
            case VALIDITY_ERROR_NO_NOTE_PROVIDED:
                msg = getResourceString(R.string.b_form_message_no_note_provided);
                break;
            case VALIDITY_TOO_LONG_NOTE:
                msg = getResourceString(R.string.b_form_message_too_long_note);
                break;
            case VALIDITY_TOO_LONG_REMARK:
                msg = getResourceString(R.string.b_form_message_too_long_remark);
                break;
            case VALIDITY_ERROR_NO_REMARK_PROVIDED:
                msg = getResourceString(R.string.b_form_message_no_remark_provided);
                break;
            case VALIDITY_NO_FUND_SELECTED:
                msg = getResourceString(R.string.b_form_message_no_fund_selected);
                break;
            case VALIDITY_LESS_THAN_MIN_AMOUNT:
                long minimumAmount = getMinAcceptedAmount();
                minimumAmount = getPreferences().shouldUseToman()
                        ? minimumAmount / 10 : minimumAmount;
                final String currencyUnit = getPreferences().shouldUseToman() ?
                        getResourceString(R.string.currency_in_toman) :
                        getResourceString(R.string.currency_in_rial);
                msg = String.format(getResourceString(R.string.b_form_message_less_than_bill_amount_limit),
                        minimumAmount, currencyUnit);
                break;
            case VALIDITY_MORE_THAN_MAX_AMOUNT:
                long maximumAmount = getMaxAcceptedAmount();
                maximumAmount = getPreferences().shouldUseToman()
                        ? maximumAmount / 10 : maximumAmount;
                final String unit = getPreferences().shouldUseToman() ?
                        getResourceString(R.string.currency_in_toman) :
                        getResourceString(R.string.currency_in_rial);
                msg = String.format(getResourceString(R.string.b_form_message_more_than_bill_amount_limit),
                        maximumAmount, unit);
                break;
        }
        return msg;
    }

    private void helpOnForm() {
        // Opens the help page built from the preference URL prefix and the form help path, with
        // "Form" as the title argument.
        browseUrl(getPreferences().getUrlPrefix() +
                getResourceString(R.string.form_help_url), "Form");
    }
}
