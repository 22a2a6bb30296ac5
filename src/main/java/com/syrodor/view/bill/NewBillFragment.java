/*
 * Collects a bill amount and note from the user, checks them against limits from preferences and
 * from the fund passed in setData, and hands them to the listener. setupView wires the fields so
 * that the Request button and the keyboard Go action both call passData. passData reads the fields
 * through prepareData and validates them with verifyData, then either shows an error or sends
 * Amount and Note with result code 200 through interactToListener. initialize must run before
 * setData, because setData clears the payer list that initialize creates.
 */
package com.syrodor.view.bill;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.storage.model.Fund;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.ui.AmountField;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.CounterFragment;

import java.util.ArrayList;

import my.library.ui.UiUtil;

import org.jetbrains.annotations.Contract;

/**
 * This class is responsible for requesting a bill. The Parameters for new bill request
 * are set by
 * {@link SyrodorFragment#setData(Bundle)}
 * method. The "FundId" entry identifies the fund that raises this request.
 * <p>
 * After clicking on 'Request' button, the amount and note are returned to the container
 * (the activity), which is responsible for sending data to the server.
 * <p>
 * Note that Listener interface increases cohesion between this fragment and the container
 * activity (or fragment). Generally, this is not recommended.
 */

public class NewBillFragment extends CounterFragment implements AmountField.AmountChangeListener {
    private static final String LOG_TAG = "NewBillFragment";

    private static final String SAVE_STATE_AMOUNT = "Amount";
    private static final String SAVE_STATE_NOTE = "Note";

    /**
     * Result codes of verifyData; getVerificationErrorMsg turns each code other than VALIDITY_OK
     * into a message.
     */
    private static final int VALIDITY_OK = 0;
    private static final int VALIDITY_NO_AMOUNT = 1;
    private static final int VALIDITY_INVALID_AMOUNT = 2;
    private static final int VALIDITY_LESS_THAN_MIN_AMOUNT = 3;
    private static final int VALIDITY_MORE_THAN_MAX_AMOUNT = 4;
    private static final int VALIDITY_EMPTY_NOTE = 5;
    private static final int VALIDITY_TOO_LONG_NOTE = 6;

    @NonNull
    @Contract(" -> !null")
    public static NewBillFragment newInstance() {
        return new NewBillFragment();
    }

    /**
     * Stores the interaction id in the arguments so the host can tell this fragment's results
     * apart.
     */
    @NonNull
    public static NewBillFragment newInstance(int interactionId) {
        NewBillFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parsed from the amount field by prepareData just before validation; not kept in step with
     * typing.
     */
    private long amount = 0;

    @NonNull
    private String note = "";

    /**
     * Fund raising the request; null means there is no upper amount limit.
     */
    @Nullable
    Fund fund;

    /**
     * Payers parsed from the PayerList strings given to setData; created in initialize.
     */
    ArrayList<ContactUtil.Contact> payerList;

    // Graphic controls
    private AmountField vtAmount;
    private ImageView icUnit;
    private EditText vtNote;
    private View vRequest;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The raw field texts are saved rather than the parsed values, so restore puts back
        // exactly what was typed.
        outState.putString(SAVE_STATE_AMOUNT, vtAmount.getText().toString());
        outState.putString(SAVE_STATE_NOTE, vtNote.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        vtAmount.setText(savedInstanceState.getString(SAVE_STATE_AMOUNT));
        vtNote.setText(savedInstanceState.getString(SAVE_STATE_NOTE));
    }

    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);
        // Bundle.getInt returns 0 when the key is absent. The fund is looked up only for an id
        // other than -1 while the activity and storage are available; otherwise it is null.
        int fundId = data.getInt("FundId");
        fund = fundId != -1 && activity != null && getStorage() != null ?
                getStorage().getFund(fundId) : null;

        ArrayList<String> payers = data.getStringArrayList("PayerList");

        // Replaces any previous payers; null entries and strings that ContactUtil cannot parse are
        // dropped.
        payerList.clear();
        if (payers != null)
            for (String payer : payers) {
                if (payer != null) {
                    ContactUtil.Contact contact = ContactUtil.Contact.fromString(payer);
                    if (contact != null)
                        payerList.add(contact);
                }
            }
    }

    @Override
    protected void initialize() {
        super.initialize();
        payerList = new ArrayList<>();
    }

    /**
     * Clears both fields and returns focus to the amount so another bill can be entered; fields
     * whose view is not created yet are skipped.
     */
    public void reset() {
        if (vtAmount != null) {
            vtAmount.setText("");
            vtAmount.requestFocus();
        }
        if (vtNote != null)
            vtNote.setText("");
    }

    @Override
    public void setKeyboardVisibility() {
        super.setKeyboardVisibility();
        hideSoftKeyboard();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_bill_fragment, container, false);
        setupView(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareForInputIfAny();
    }

    @Override
    protected void setupView(@NonNull View rootView) {
        super.setupView(rootView);

        vtAmount = (AmountField) rootView.findViewById(R.id.txtAmount);
        icUnit = (ImageView) rootView.findViewById(R.id.icUnit);
        vtNote = (EditText) rootView.findViewById(R.id.txtNote);
        vtNote.setTypeface(UiUtil.getNormalTypeface());

        // The unit icon and the field's unit type both follow the Toman preference, so the typed
        // amount and its shown unit match.
        icUnit.setImageResource(getPreferences().shouldUseToman() ? R.drawable.toman_black : R.drawable.rial_black);
        vtAmount.setUnitType(getPreferences().shouldUseToman() ? AmountField.UNIT_TYPE_TOMAN : AmountField.UNIT_TYPE_RIAL);
        vtAmount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        vtAmount.setFocusableInTouchMode(true);
        vtAmount.setListener(this);
        // Focusing the amount field bounces the unit icon as a cue.
        vtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    bounceUnit();
            }
        });

        vtNote.setFocusableInTouchMode(true);
        vtNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Go action on the note submits like the Request button; other
                // actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionRequest();
                    return true;
                }
                return false;
            }
        });

        vtAmount.requestFocus();

        vRequest = rootView.findViewById(R.id.actionRequest);
        vRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionRequest();
            }
        });
    }

    private void actionRequest() {
        passData();
    }

    @Override
    public void onAmountChanged() {
        // Bounces only when the text reaches one character, so the cue fires on the first digit
        // and not on every keystroke.
        if (vtAmount.getText().length() == 1)
            bounceUnit();
    }

    private void bounceUnit() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bounce);
        icUnit.startAnimation(animation);
    }

    private void prepareData() {
        // The note is trimmed, so whitespace alone, such as three spaces, becomes empty and fails
        // the empty-note check.
        amount = vtAmount.getAmountInNationalUnit();
        note = vtNote.getText().toString().trim();
    }

    /**
     * Checks the input before
     * {@link #interactToListener(SyrodorFragment.InteractionData)}
     * is called. If the input data is not valid, displays an error and returns.
     */
    public void passData() {
        // According to the fact that the user couldn't remove focus from some edit text fields,
        // convert its text to the value here.
        prepareData();

        int checkResult = verifyData();
        if (checkResult != VALIDITY_OK)
            toastError(getVerificationErrorMsg(checkResult));
        else {
            // 200 is the success code reported to the listener together with Amount and Note.
            InteractionData data = makeSuccessData(200);
            data.extra.putLong("Amount", amount);
            data.extra.putString("Note", note);

            interactToListener(data);
        }
    }

    /**
     * The first failing check wins: sign, zero, minimum, maximum, empty note, then length. A note
     * of 101 characters gives VALIDITY_TOO_LONG_NOTE, while one of 100 passes.
     */
    private int verifyData() {
        return amount < 0 ? VALIDITY_INVALID_AMOUNT
                : amount == 0 ? VALIDITY_NO_AMOUNT
                : amount >= 0 && amount < getMinAcceptedAmount() ? VALIDITY_LESS_THAN_MIN_AMOUNT
                : amount > getMaxAcceptedAmount() ? VALIDITY_MORE_THAN_MAX_AMOUNT
                : note.equals("") ? VALIDITY_EMPTY_NOTE
                : (note.length() > 100
                ? VALIDITY_TOO_LONG_NOTE : VALIDITY_OK);
    }

    private long getMinAcceptedAmount() {
        return getPreferences().getBillAmountLimitMin();
    }

    /**
     * A null fund means no upper limit; generic funds use the generic maximum.
     */
    private long getMaxAcceptedAmount() {
        return fund != null ? (fund.getType() ==
                Fund.TYPE_GENERIC ? getPreferences().getBillAmountLimitGenericMax() :
                getPreferences().getBillAmountLimitMax()) :
                Long.MAX_VALUE;
    }

    /**
     * Unknown codes give an empty message. In Toman mode, limits are divided by 10 before display;
     * for example, a maximum of 50000000 is shown as 5000000 with the Toman label.
     */
    private String getVerificationErrorMsg(int code) {
        String msg = "";
        switch (code) {
            case VALIDITY_NO_AMOUNT:
                msg = getResourceString(R.string.b_issue_bill_message_no_amount);
                break;
            case VALIDITY_INVALID_AMOUNT:
                msg = getResourceString(R.string.b_issue_bill_message_invalid_amount);
                break;
            case VALIDITY_LESS_THAN_MIN_AMOUNT: {
                long minAmount = getMinAcceptedAmount();
                if (getPreferences().shouldUseToman())
                    minAmount /= 10L;
                String unit = getPreferences().shouldUseToman() ? getResourceString(R.string.currency_in_toman)
                        : getResourceString(R.string.currency_in_rial);
                msg = String.format(getResourceString(R.string.b_issue_bill_message_less_than_bill_amount_limit),
                        minAmount, unit);
            }
            break;
            case VALIDITY_MORE_THAN_MAX_AMOUNT: {
                long maxAmount = getMaxAcceptedAmount();
                if (getPreferences().shouldUseToman())
                    maxAmount /= 10L;
                String unit = getPreferences().shouldUseToman() ? getResourceString(R.string.currency_in_toman)
                        : getResourceString(R.string.currency_in_rial);
                msg = String.format(getResourceString(R.string.b_issue_bill_message_more_than_bill_amount_limit),
                        maxAmount, unit);
            }
            break;
            case VALIDITY_EMPTY_NOTE:
                msg = getResourceString(R.string.b_issue_bill_message_empty_note);
                break;
            case VALIDITY_TOO_LONG_NOTE:
                msg = getResourceString(R.string.b_issue_bill_message_too_long_note);
                break;
        }
        return msg;
    }
}
