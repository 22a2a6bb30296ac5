/*
 * Issues a bill for an amount and note passed in the launching intent. The user first picks
 * payers, then either picks a fund or enters an IBAN, and the request then goes to the cloud. The
 * contact fragment is pushed first, and onInteraction routes each fragment's result by interaction
 * id to a handler that fills payerList and fundId; those handlers call checkAndIssueBill once
 * enough is known. checkAndIssueBill validates the shared fields and calls issueBill, whose
 * callback addBillClient stores the returned bills and finishes with RESULT_OK. The isInProgress
 * flag spans from validation to the cloud callback, so a second submit is ignored while one is
 * pending.
 */
package com.syrodor.view.bill;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.syrodor.R;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.ListResponseClient;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Fund;
import com.syrodor.util.PermissionChecker;
import com.syrodor.util.Util;
import com.syrodor.util.ui.DismissingHtmlAlertDialog;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;
import com.syrodor.view.account.IbanFragment;
import com.syrodor.view.general.SelectAccountFragment;
import com.syrodor.view.general.SelectContactFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment stack of the single-pane host, used through pushFragment, popFragment and
 * getCurrentFragment, holds the three steps. Every step reports back through onInteraction because
 * the activity implements the fragment listener.
 */
public class IssueActivity extends SinglePaneMultiFragmentActivity implements SyrodorFragment.Listener {
    private static final String LOG_TAG = "IssueActivity";
    private static final String TAG_SELECT_CONTACT_FRAGMENT = "SelectContactFragment";
    private static final String TAG_SELECT_ACCOUNT_FRAGMENT = "SelectAccountFragment";
    private static final String TAG_IBAN_FRAGMENT = "IbanFragment";

    /**
     * Interaction ids handed to each fragment's newInstance; onInteraction uses them to tell which
     * step reported a result, so they must stay distinct.
     */
    private static final int SELECT_CONTACT_FRAGMENT_ID = 1;
    private static final int SELECT_ACCOUNT_FRAGMENT_ID = 2;
    private static final int IBAN_FRAGMENT_ID = 3;

    private static final int PERMISSION_CODE_READ_CONTACTS = 1;

    /**
     * Result codes of validateData, turned into user messages by getMessage; only VALIDITY_OK lets
     * issueBill run.
     */
    private static final int VALIDITY_OK = 0;
    private static final int VALIDITY_NO_AMOUNT = 1;
    private static final int VALIDITY_INVALID_AMOUNT = 2;
    private static final int VALIDITY_LESS_THAN_MIN_AMOUNT = 3;
    private static final int VALIDITY_MORE_THAN_MAX_AMOUNT = 4;
    private static final int VALIDITY_NO_FUND = 5;
    private static final int VALIDITY_NO_PAYER = 6;
    private static final int VALIDITY_EMPTY_NOTE = 7;
    private static final int VALIDITY_INVALID_DATE = 8;

    /**
     * Date string sent to the server when formatting the current date throws.
     */
    private static final String INVALID_DATE = "//";

    /**
     * Formats the issue date as year-month-day in the device's default locale and time zone; being
     * static, it is shared by every instance of the activity.
     */
    @NonNull
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    static {
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Payer identifiers returned by the contact fragment; saved and restored across recreation and
     * passed to addBill.
     */
    @Nullable
    private ArrayList<String> payerList;
    /**
     * Funds the user may issue from, as returned by storage for the user's phone number; null when
     * storage returns none.
     */
    @Nullable
    private int[] fundIdList;
    /**
     * Fund to bill from, or -1 when none is chosen yet; validateData rejects -1.
     */
    private int fundId;
    private long amount;
    @Nullable
    private String note;

    /**
     * Length of fundIdList, or 0 when it is null; a value of 1 enables the shortcut that skips
     * fund selection.
     */
    private int issuableFundCount;

    private SelectContactFragment fragContact;
    private SelectAccountFragment fragAccount;
    private IbanFragment fragIban;
    /**
     * Arguments reused each time the account fragment is reset, so it always shows the done
     * action.
     */
    private Bundle fragFundData;

    /**
     * Set while a bill request is being validated or awaiting the server; cleared on validation
     * failure or by either cloud callback.
     */
    private boolean isInProgress;

    private PermissionChecker permissionChecker;

    @Override
    @Nullable
    protected String getSharingText() {
        return null;
    }

    @Override
    @Nullable
    protected String getSharingTitle() {
        return null;
    }

    @Override
    protected void createInstance() {
        super.createInstance();

        // Builds any step fragment not yet present; the contact fragment must exist before it is
        // pushed as the first step.
        createMissedFragments();

        pushFragment(fragContact, TAG_SELECT_CONTACT_FRAGMENT);

        // Precondition: the launching intent carries extras with Amount and Note, since getExtras
        // returns null when there are none.
        Bundle extras = getIntent().getExtras();
        amount = extras.getLong("Amount");

        note = extras.getString("Note");

        // The subtitle shows the amount in Toman or Rial per the user's preference and is
        // published through shareString under the key Subtitle.
        int unit = getPreferences().shouldUseToman() ? Util.FORMAT_TOMAN_N_UNIT : Util.FORMAT_RIAL_N_UNIT;
        String amountStr = Util.formatCurrency(amount, unit);
        String msg = String.format(getString(R.string.b_select_contact_subtitle), amountStr, note);
        shareString("Subtitle", msg);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the gathered inputs are saved; the fragments themselves are recovered by tag in
        // restoreInstance.
        outState.putInt("FundId", fundId);
        outState.putStringArrayList("PayerList", payerList);
        outState.putLong("Amount", amount);
        outState.putString("Note", note);
    }

    @Override
    protected void restoreInstance(@NonNull Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);
        // Defaults apply when a key is absent: no fund (-1), amount 0 and an empty note, all of
        // which validateData would reject.
        fundId = savedInstanceState.getInt("FundId", -1);
        payerList = savedInstanceState.getStringArrayList("PayerList");
        amount = savedInstanceState.getLong("Amount", 0);
        note = savedInstanceState.getString("Note", "");

        // The fragment manager recreates pushed fragments itself, so existing ones are found by
        // tag before createMissedFragments builds only the missing ones.
        FragmentManager fm = getSupportFragmentManager();
        fragAccount = (SelectAccountFragment) fm.findFragmentByTag(TAG_SELECT_ACCOUNT_FRAGMENT);
        fragContact = (SelectContactFragment) fm.findFragmentByTag(TAG_SELECT_CONTACT_FRAGMENT);
        fragIban = (IbanFragment) fm.findFragmentByTag(TAG_IBAN_FRAGMENT);

        createMissedFragments();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Refreshes the title from the current fragment once fragments resume, including after
        // recreation.
        showFragment();
    }

    @Override
    protected void initialize() {
        super.initialize();

        isInProgress = false;
        payerList = new ArrayList<>();

        // Exactly one issuable fund preselects it; with none or several, fundId stays -1 until a
        // later step sets it. For example, a list of {7} gives fundId 7, while {3, 5} gives -1
        // with a count of 2.
        fundIdList = getStorage().getIssuableFund(getStorage().getUserPhoneNumber());
        issuableFundCount = fundIdList == null ? 0 : fundIdList.length;
        fundId = issuableFundCount == 1 ? fundIdList[0] : -1;

        fragFundData = new Bundle();
        fragFundData.putString("ActionTitle", getString(R.string.action_done));

        permissionChecker = new PermissionChecker(this);
    }

    /**
     * Creates only the fragments that are still null, so calling it on first creation and again
     * after restore does not replace recovered fragments.
     */
    private void createMissedFragments() {
        if (fragAccount == null) {
            fragAccount = SelectAccountFragment.newInstance(SELECT_ACCOUNT_FRAGMENT_ID);
            fragAccount.setInputMode(SyrodorFragment.AUTO_FOCUS_ON);
            fragAccount.resetArguments(fragFundData);
        }

        if (fragContact == null) {
            fragContact = SelectContactFragment.newInstance(SELECT_CONTACT_FRAGMENT_ID);
            fragContact.setInputMode(SyrodorFragment.AUTO_FOCUS_ON);

            String phone = getStorage().getUserPhoneNumber();
            // The contact step ends the flow only when the user has exactly one issuable fund and
            // is its admin, because handleSelectPayerResult then issues at once. In that case the
            // button reads done; otherwise it reads continue.
            boolean adminedFund = issuableFundCount == 1 && phone.equals(getStorage().getFundAdminNumber(fundId));
            int actionLabel = adminedFund ? R.string.action_done : R.string.action_continue;

            Bundle data = fragContact.getArguments();
            data.putString("Title", getString(R.string.title_select_payer));
            data.putString("ActionLabel", getString(actionLabel));
            fragContact.setData(data);
        }

        if (fragIban == null) {
            fragIban = IbanFragment.newInstance(IBAN_FRAGMENT_ID);

            Bundle data = fragIban.getArguments();
            // The IBAN step may not be skipped; its result supplies the fund id used for the bill.
            data.putBoolean("LetUserSkip", false);
            data.putString("ActionTitle", getString(R.string.action_done));
            fragIban.setData(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so granting the permission elsewhere and returning refreshes
        // the contact list. An unchanged permission changes nothing.
        checkReadContactPermission();
    }

    /**
     * Acts only when the permission state changed since the last check: a change to granted loads
     * contacts, and a change to denied asks again with the rationale text. Any other result does
     * nothing.
     */
    private void checkReadContactPermission() {
        String rational = getString(R.string.rational_message_permission_read_contacts);
        String readContactPermission = Manifest.permission.READ_CONTACTS;
        int result = permissionChecker.checkPermission(readContactPermission);
        switch (result) {
            case PermissionChecker.CHANGED_TO_GRANTED:
                onReadContactsGranted();
                break;
            case PermissionChecker.CHANGED_TO_DENIED: // not granted yet
                requestPermission(readContactPermission, rational, PERMISSION_CODE_READ_CONTACTS);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_CODE_READ_CONTACTS) {
            if (permissions.length > 0 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onReadContactsGranted();
                else
                    onReadContactsDenied();
            }
        }
    }

    /**
     * Starts contact observation and reloads the contact table, so a newly granted permission
     * shows device contacts in the list at once.
     */
    private void onReadContactsGranted() {
        Storage.observeContacts(getApplicationContext(), true);
        getStorage().updateContactTable();
        if (fragContact != null)
            fragContact.refresh();
    }

    /**
     * Stops observation and empties the contact table, so the list no longer shows device contacts
     * after a denial.
     */
    private void onReadContactsDenied() {
        Storage.observeContacts(getApplicationContext(), false);
        getStorage().clearContactTable();
        if (fragContact != null)
            fragContact.refresh();
    }

    @Override
    protected void showFragment() {
        super.showFragment();

        SyrodorFragment currentFragment = getCurrentFragment();
        if (currentFragment != null)
            setTitle(currentFragment.getTitle());
    }

    @Override
    public void onInteraction(int interactionId, @NonNull SyrodorFragment.InteractionData data) {
        Log.d(LOG_TAG, "Listener is called. The interactionId is " + interactionId);
        // Routes each result by the interaction id its fragment was created with; unknown ids are
        // ignored.
        switch (interactionId) {
            case SELECT_CONTACT_FRAGMENT_ID:
                handleSelectPayerResult(data);
                break;
            case SELECT_ACCOUNT_FRAGMENT_ID:
                handleSelectFundResult(data);
                break;
            case IBAN_FRAGMENT_ID:
                handleIbanResult(data);
                break;
        }
    }

    private void handleSelectFundResult(@NonNull SyrodorFragment.InteractionData data) {
        // -1 means the account step returned without a chosen fund; the user gets an error and
        // stays on that step.
        fundId = data.extra.getInt("FundId");
        if (fundId != -1)
            checkAndIssueBill();
        else
            toastError(getString(R.string.b_select_fund_message_select_a_fund));
    }

    private void handleSelectPayerResult(@NonNull SyrodorFragment.InteractionData data) {
        payerList = data.extra.getStringArrayList("PayerList");
        // An empty or missing selection keeps the user on the contact step with an error.
        if (payerList == null || payerList.size() <= 0) {
            toastError(getString(R.string.b_select_contact_message_select_a_contact));
            return;
        }
        // With no issuable fund, the user is asked whether to create one through the IBAN step.
        if (issuableFundCount <= 0) {
            fundId = -1;
            goForIbanUponConfirm();
        } else {
            // The first fund is preselected. If it is the only one and the user is its admin, the
            // bill is sent straight away; otherwise the user picks a fund on the account step.
            fundId = fundIdList[0];
            String fundAdminPhone = getStorage().getFundAdminNumber(fundId);
            if (issuableFundCount == 1 && fundAdminPhone != null && fundAdminPhone.equals(getStorage().getUserPhoneNumber())) {
                checkAndIssueBill();
            } else {
                fragAccount.resetArguments(fragFundData);
                pushFragment(fragAccount, TAG_SELECT_ACCOUNT_FRAGMENT);
            }
        }
    }

    private void handleIbanResult(@NonNull SyrodorFragment.InteractionData data) {
        // The IBAN step reports the fund to bill from; validation still rejects -1.
        fundId = data.extra.getInt("FundId");
        checkAndIssueBill();
    }

    /**
     * Asks whether to create a first fund: yes pushes the IBAN step, and no leaves the user on the
     * contact step. The do-not-show-again checkbox is hidden, so the question is asked every time.
     */
    private void goForIbanUponConfirm() {
        DismissingHtmlAlertDialog dialog = new DismissingHtmlAlertDialog(this);
        dialog.setNotShowAnyMoreCheckVisible(false);

        dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pushFragment(fragIban, TAG_IBAN_FRAGMENT);
            }
        });
        dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });

        dialog.show(R.string.b_issue_bill_alert_should_create_first_fund);
    }

    private void checkAndIssueBill() {
        // The flag is tested and set under the activity's lock, so a second submit while one is
        // pending returns without effect.
        synchronized (this) {
            if (isInProgress)
                return;
            isInProgress = true;
        }

        int validity = validateData();
        if (validity != VALIDITY_OK) {
            String msg = getMessage(validity);
            toastError(msg);
            // Cleared here because no server call follows a failed check.
            isInProgress = false;
        } else
            issueBill();
    }

    private void issueBill() {
        // The waiting indicator is dismissed in addBillClient's callbacks.
        showWaiting();
        String myPhone = getStorage().getUserPhoneNumber();
        String date;
        try {
            // The formatter uses the default locale, whose digits may be non-Latin, so
            // toLatinDigits converts them before sending; a runtime failure sends INVALID_DATE
            // instead.
            date = dateFormat.format(new Date());
            date = Util.toLatinDigits(date);
        } catch (RuntimeException e) {
            date = INVALID_DATE;
        }

        getCloudWrapper().addBill(myPhone, fundId, payerList, amount, date, note, addBillClient);
    }

    @Override
    protected void goBack() {
        // The contact step is the bottom of the stack, so backing out of it, or having no
        // fragment, cancels the activity; the account and IBAN steps, pushed from the contact
        // step, pop back to it.
        SyrodorFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (currentFragment == fragContact) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (currentFragment == fragAccount) {
            popFragment();
        } else if (currentFragment == fragIban) {
            popFragment();
        }
    }

    /**
     * Receives the cloud response to addBill; both outcomes dismiss the waiting indicator and
     * clear isInProgress.
     */
    @NonNull
    ListResponseClient<AddBillResponse, ErrorResponse> addBillClient = new ListResponseClient<AddBillResponse, ErrorResponse>() {

        @Override
        public void onSuccess(@NonNull List<AddBillResponse> response) {
            dismissWaiting();

            // Each returned bill is stored locally before the activity closes with RESULT_OK.
            int size = response.size();
            for (int i = 0; i < size; ++i) {
                AddBillResponse billResponse = response.get(i);
                Bill bill = new Bill(billResponse);
                Storage.getInstance().updateBill(bill);
            }

            isInProgress = false;
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            dismissWaiting();
            // The failure is logged to analytics and shown as a message, and the flag is cleared
            // so the user can submit again from the current step.
            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "add bill"));
            toastError(getCmc().makeAddBillFailureMessage(response));

            isInProgress = false;
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable t) {
            return new ErrorResponse(t);
        }
    };


    /**
     * Checks run in order and the first failure wins: sign, zero, minimum, maximum, fund, payers,
     * then note. For example, with a minimum of 10000, an amount of 5000 gives
     * VALIDITY_LESS_THAN_MIN_AMOUNT even when no fund is chosen.
     */
    private int validateData() {
        return amount < 0 ? VALIDITY_INVALID_AMOUNT
                : amount == 0 ? VALIDITY_NO_AMOUNT
                : amount >= 0 && amount < getMinAcceptedAmount() ? VALIDITY_LESS_THAN_MIN_AMOUNT
                : amount > getMaxAcceptedAmount() ? VALIDITY_MORE_THAN_MAX_AMOUNT
                : fundId == -1 ? VALIDITY_NO_FUND
                : (payerList == null || payerList.size() == 0) ? VALIDITY_NO_PAYER
                : (note == null || note.equals("")) ? VALIDITY_EMPTY_NOTE
                : VALIDITY_OK;
    }

    /**
     * The minimum comes from preferences alone and does not depend on the fund.
     */
    private long getMinAcceptedAmount() {
        return getPreferences().getBillAmountLimitMin();
    }

    /**
     * Generic funds use the generic maximum. With no fund, or an unknown fund id, the limit is
     * Long.MAX_VALUE, so there is no upper bound.
     */
    private long getMaxAcceptedAmount() {
        Fund fund = fundId != -1 ? getStorage().getFund(fundId) : null;
        return fund != null ? (fund.getType() ==
                Fund.TYPE_GENERIC ? getPreferences().getBillAmountLimitGenericMax() :
                getPreferences().getBillAmountLimitMax()) :
                Long.MAX_VALUE;
    }

    /**
     * Maps a validity code to a message; an unmatched code, VALIDITY_OK included, gives an empty
     * string.
     */
    private String getMessage(int code) {
        String msg = "";
        switch (code) {
            case VALIDITY_NO_AMOUNT:
                msg = getResources().getString(R.string.b_issue_bill_message_no_amount);
                break;
            case VALIDITY_INVALID_AMOUNT:
                msg = getResources().getString(R.string.b_issue_bill_message_invalid_amount);
                break;
            case VALIDITY_LESS_THAN_MIN_AMOUNT: {
                long minAmount = getMinAcceptedAmount();
                // Limits are held in Rial and shown in Toman, a tenth of the value, when that is
                // preferred: a minimum of 10000 appears as 1000 with the Toman label.
                if (getPreferences().shouldUseToman())
                    minAmount /= 10L;
                String unit = getPreferences().shouldUseToman() ? getString(R.string.currency_in_toman) : getString(R.string.currency_in_rial);
                msg = String.format(getResources().getString(R.string.b_issue_bill_message_less_than_bill_amount_limit), minAmount, unit);
                break;
            }
            case VALIDITY_MORE_THAN_MAX_AMOUNT: {
                long maxAmount = getMaxAcceptedAmount();
                if (getPreferences().shouldUseToman())
                    maxAmount /= 10L;
                String unit = getPreferences().shouldUseToman() ? getString(R.string.currency_in_toman) : getString(R.string.currency_in_rial);
                msg = String.format(getResources().getString(R.string.b_issue_bill_message_more_than_bill_amount_limit), maxAmount, unit);
                break;
            }
            case VALIDITY_NO_FUND:
                msg = getResources().getString(R.string.b_issue_bill_message_no_fund);
                break;
            case VALIDITY_NO_PAYER:
                msg = getResources().getString(R.string.b_issue_bill_message_no_payer);
                break;
            case VALIDITY_EMPTY_NOTE:
                msg = getResources().getString(R.string.b_issue_bill_message_empty_note);
                break;
            case VALIDITY_INVALID_DATE:
                msg = getResources().getString(R.string.b_issue_bill_message_invalid_date);
        }
        return msg;
    }
}
