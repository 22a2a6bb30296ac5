/*
 * Collects a bank account's IBAN, the account owner, a nid and a birth date, and turns them into a
 * request that creates a new fund or modifies an existing one. setData reads the arguments,
 * onCreate prepares the progress dialog and title, and setupView fills the widgets and wires the
 * buttons. Whenever a complete, checksum-valid IBAN is present, getIbanInfoClient fills the owner,
 * nid and birth date. accountOwnerStatus records where that lookup stands, and createFund and
 * modifyFund read it to decide whether to send the request, which is guarded by markBusy. Results
 * are reported to the listener through interactToListener, either as success data carrying the
 * fund fields or as a failure.
 */
package com.syrodor.view.account;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrodor.SyrodorApp;
import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.cloud.fund.AddFundResponse;
import com.syrodor.cloud.iban.IbanInfoResponse;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.storage.model.Fund;
import com.syrodor.util.Iban;
import com.syrodor.util.Notifier;
import com.syrodor.util.Util;
import com.syrodor.util.ui.IbanField;
import com.syrodor.view.SyrodorFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import my.library.GeneralUtil;
import my.library.ui.SeparatedDigitsWatcher;
import my.library.ui.UiUtil;

import org.jetbrains.annotations.Contract;

/**
 * a fragment class for getting IBAN account information.
 */

public class IbanFragment extends SyrodorFragment implements SeparatedDigitsWatcher.FieldChangeListener {

    // result codes
    public final static int FAILURE_CODE_SKIPPED = 500;

    // data keys
    public static final String DATA_FUND_ID = "FundId";
    /**
     * Keys of the extra bundle sent to the listener; addFundClient fills every one, while
     * modifyFundClient sets only DATA_IS_NEW, DATA_FUND_ID, DATA_IBAN and DATA_ACCOUNT_OWNER.
     */
    public static final String DATA_IS_NEW = "IsNew";
    public static final String DATA_IBAN = "Iban";
    public static final String DATA_ACCOUNT_OWNER = "AccountOwner";
    public static final String DATA_NID = "Nid";
    public static final String DATA_BIRTH_DATE = "BirthDate";
    public static final String DATA_NAME = "Name";
    public static final String DATA_SUBTITLE = "Subtitle";

    /**
     * Argument keys read by setData; the values they name are trimmed and kept in the arg fields
     * below.
     */
    public static final String ARG_LET_USER_SKIP = "LetUserSkip";
    public static final String ARG_FUND_ID = "FundId";
    public static final String ARG_IBAN = "Iban";
    public static final String ARG_ACCOUNT_OWNER = "AccountOwner";
    public static final String ARG_NID = "Nid";
    public static final String ARG_BIRTH_DATE = "BirthDate";
    public static final String ARG_IS_TERMINAL_EDITABLE = "IsTerminalEditable";
    public static final String ARG_ACTION_TITLE = "ActionTitle";

    private static final String LOG_TAG = "IbanFragment";

    /**
     * States of the account owner lookup: set to NEED_TO_FETCH by any IBAN edit, to
     * IS_BEING_FETCHED when a request is sent, and to one of the last two by the getIbanInfoClient
     * callbacks.
     */
    private static final int STATUS_NEED_TO_FETCH = 0;
    private static final int STATUS_IS_BEING_FETCHED = 1;
    private static final int STATUS_SUCCESSFULLY_FETCHED = 2;
    private static final int STATUS_FAILED_TO_FETCH = 3;

    /**
     * Results of verifyData, which checks one field after another and returns the code of the
     * first check that fails.
     */
    private final int ERROR_NO_ERROR = 0;
    private final int ERROR_EMPTY_ACCOUNT_OWNER = 1;
    private final int ERROR_EMPTY_IBAN = 2;
    private final int ERROR_INVALID_IBAN = 3;
    private final int ERROR_EMPTY_NID = 4;
    private final int ERROR_INVALID_NID = 5;
    private final int ERROR_EMPTY_BIRTHDATE = 6;
    private final int ERROR_INVALID_BIRTHDATE = 7;

    // widgets
    private ImageView imgBankLogo;
    private IbanField txtIban;
    private TextView txtAccountOwner;
    private EditText txtNid;
    private Spinner spnDay;
    private Spinner spnMonth;
    private Spinner spnYear;

    // some of the arguments or their default values
    private String argIban;
    private String argAccountOwner;
    private String argNid;
    private String argBirthDate;
    private boolean argIsTerminalEditable;
    private String actionTitle;

    // data
    @Nullable
    private String iban = null;
    @Nullable
    private String accountOwner = null;
    @Nullable
    private String nid = null;
    @Nullable
    private String birthdate = null;
    @Nullable
    private String userPhoneNumber = null;
    private boolean argCanUserSkip = false;
    /**
     * -1 means no existing fund, so actionContinue creates a new one and onCreate picks the "new"
     * title.
     */
    private int argFundId = -1;

    /**
     * Boxed, but the switch statements in createFund and modifyFund unbox it; every write goes
     * through setAccountOwnerStatus while holding the fragment's lock.
     */
    private Integer accountOwnerStatus = STATUS_NEED_TO_FETCH;
    @Nullable
    private ProgressDialog progress;

    @NonNull
    Client<AddFundResponse, ErrorResponse> addFundClient
            = new Client<AddFundResponse, ErrorResponse>() {
        @Override
        public void onSuccess(@NonNull AddFundResponse response) {
            clearBusy();

            InteractionData data = makeSuccessData(200);
            data.extra.putBoolean(DATA_IS_NEW, true);
            data.extra.putInt(DATA_FUND_ID, response.getFundId());
            data.extra.putString(DATA_IBAN, response.getIban());
            data.extra.putString(DATA_SUBTITLE, response.getSubtitle());
            data.extra.putString(DATA_NAME, response.getName());
            data.extra.putString(DATA_ACCOUNT_OWNER, response.getAccountOwner());

            interactToListener(data);
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            // clearBusy runs first, which releases the markBusy guard so the user can retry after
            // the error toast.
            clearBusy();
            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "add fund"));

            toastError(cmc.makeModifyFundFailureMessage(response));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable throwable) {
            return new ErrorResponse(throwable);
        }
    };

    @NonNull
    VoidResponseClient<ErrorResponse> modifyFundClient
            = new VoidResponseClient<ErrorResponse>() {
        @Override
        public void onSuccess() {
            clearBusy();

            InteractionData data = makeSuccessData(200);
            data.extra.putBoolean(DATA_IS_NEW, false);
            data.extra.putInt(DATA_FUND_ID, argFundId);
            data.extra.putString(DATA_IBAN, iban);
            data.extra.putString(DATA_ACCOUNT_OWNER, accountOwner);
            interactToListener(data);
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            clearBusy();
            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "modify fund"));

            toastError(cmc.makeModifyFundFailureMessage(response));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable t) {
            return new ErrorResponse(t);
        }
    };

    @NonNull
    Client<IbanInfoResponse, ErrorResponse> getIbanInfoClient
            = new Client<IbanInfoResponse, ErrorResponse>() {
        @Override
        public void onSuccess(@NonNull IbanInfoResponse response) {
            progress.dismiss();

            txtAccountOwner.setText(response.getAccountOwner());
            updateBankLogoForIban(iban);

            txtNid.setText(response.getNid());

            showBirthdate(response.getBirthDate());
            setAccountOwnerStatus(STATUS_SUCCESSFULLY_FETCHED);

            // The response alone decides whether the user can edit the nid and birth date after a
            // successful lookup.
            boolean isTerminalEditable = response.isTerminalEditable();
            txtNid.setEnabled(isTerminalEditable);
            spnDay.setEnabled(isTerminalEditable);
            spnMonth.setEnabled(isTerminalEditable);
            spnYear.setEnabled(isTerminalEditable);
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            progress.dismiss();
            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "get IBAN info"));

            setAccountOwnerStatus(STATUS_FAILED_TO_FETCH);
            txtAccountOwner.setText("");
            toastError(cmc.makeIbanInfoFailureMessage(response));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable t) {
            return new ErrorResponse(t);
        }
    };

    /**
     * makes an instance of the fragment.
     *
     * @return returns an instance of {@link IbanFragment}
     */
    @NonNull
    @Contract(" -> !null")
    public static IbanFragment newInstance() {
        return new IbanFragment();
    }

    @NonNull
    public static IbanFragment newInstance(int interactionId) {
        IbanFragment fragment = newInstance();

        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The phone number is read once here and used for every IBAN info request.
        userPhoneNumber = Preferences.getInstance().getUserPhoneNumber();
        // The dialog cannot be cancelled by the user; only the two getIbanInfoClient callbacks
        // dismiss it.
        progress = new ProgressDialog(activity);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        // argFundId comes from setData, so the edit title appears only if setData ran before
        // onCreate; otherwise the default of -1 selects the new-fund title.
        setTitle(argFundId == -1 ?
                R.string.title_iban_fragment_new :
                R.string.title_iban_fragment_edit);
    }

    @Override
    public void setData(@NonNull Bundle arguments) {
        super.setData(arguments);

        // Defaults: skipping is allowed, no fund id, empty trimmed strings and no action title, in
        // which case the layout's own continue label is kept.
        argCanUserSkip = arguments.getBoolean(ARG_LET_USER_SKIP, true);
        argFundId = arguments.getInt(ARG_FUND_ID, -1);
        argIban = arguments.getString(ARG_IBAN, "").trim();
        argAccountOwner = arguments.getString(ARG_ACCOUNT_OWNER, "").trim();
        argNid = arguments.getString(ARG_NID, "").trim();
        argBirthDate = arguments.getString(ARG_BIRTH_DATE, "").trim();
        argIsTerminalEditable = arguments.getBoolean(ARG_IS_TERMINAL_EDITABLE, true);
        actionTitle = arguments.getString(ARG_ACTION_TITLE, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_iban, container, false);

        setupView(view);

        return view;
    }

    private void setupView(@NonNull View view) {
        // The help, continue and skip views are only needed for their click listeners here, so
        // they stay local.
        final TextView lblHelp = view.findViewById(R.id.lblHelp);
        final ImageView imgHelp = view.findViewById(R.id.imgHelp);
        imgBankLogo = view.findViewById(R.id.imgBankLogo);
        txtIban = view.findViewById(R.id.txtIban);
        txtAccountOwner = view.findViewById(R.id.txtAccountOwner);
        txtNid = view.findViewById(R.id.txtNid);
        spnDay = view.findViewById(R.id.spnDay);
        spnMonth = view.findViewById(R.id.spnMonth);
        spnYear = view.findViewById(R.id.spnYear);
        final TextView lblContinue = view.findViewById(R.id.actionContinue);
        final TextView lblSkip = view.findViewById(R.id.lblSkip);

        // Thirty-one day labels; readBirthdate turns the selected position plus one into the day
        // number.
        final String[] days = {
                "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹",
                "۱۰", "۱۱", "۱۲", "۱۳", "۱۴", "۱۵", "۱۶", "۱۷", "۱۸", "۱۹", "۲۰",
                "۲۱", "۲۲", "۲۳", "۲۴", "۲۵", "۲۶", "۲۷", "۲۸", "۲۹", "۳۰", "۳۱",
        };

        // Twelve month labels; the selected position plus one is the month number.
        final String[] months = {
                "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
                "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        };

        final String[] years = new String[111];
        // Fills position i with the year Constants.START_YEAR + i, so for any year the spinner
        // position equals the year minus START_YEAR, which readBirthdate and showBirthdate depend
        // on.
        for (int i = 0, year = Constants.START_YEAR; year <= Constants.END_YEAR; ++year, ++i) {
            years[i] = Util.toPersianDigits(Integer.toString(year));
        }

        // ArrayAdapter built with only a layout resource requires that layout's root to be a
        // TextView, which makes the casts below valid; both the closed and the drop-down rows get
        // the normal typeface.
        ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(SyrodorApp.getInstance(), R.layout.spinner_list, days) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setTypeface(UiUtil.getNormalTypeface());

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setTypeface(UiUtil.getNormalTypeface());

                return view;
            }
        };
        spnDay.setAdapter(daysAdapter);

        // Same typeface override as the day adapter, applied to the month labels.
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(SyrodorApp.getInstance(), R.layout.spinner_list, months) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setTypeface(UiUtil.getNormalTypeface());

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setTypeface(UiUtil.getNormalTypeface());

                return view;
            }
        };
        spnMonth.setAdapter(monthsAdapter);

        // Same typeface override again, for the year labels.
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(SyrodorApp.getInstance(), R.layout.spinner_list, years) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setTypeface(UiUtil.getNormalTypeface());

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setTypeface(UiUtil.getNormalTypeface());

                return view;
            }
        };
        spnYear.setAdapter(yearAdapter);

        lblSkip.setVisibility(argCanUserSkip ? View.VISIBLE : View.GONE);

        // The IBAN field is left-aligned no matter what the layout direction is.
        txtIban.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        // initialize fields
        if (Iban.isMatched(argIban)) {
            // The field holds the IBAN without its first two characters, because prepareData puts
            // "IR" back in front of txtIban.getIban().
            txtIban.getEditableText().clear();
            txtIban.getEditableText().append(Util.formatIban(argIban.substring(2), Util.IBAN_FORMAT_NORMALIZED));
            updateBankLogoForIban(argIban);
            // Selecting all of the text lets the user overwrite the given IBAN by typing.
            txtIban.setSelection(0, txtIban.length());
        }

        // A given owner counts as already fetched; onStart still refetches when the field holds an
        // IBAN that passes verifyIban.
        if (!argAccountOwner.trim().equals("")) {
            txtAccountOwner.setText(argAccountOwner);
            setAccountOwnerStatus(STATUS_SUCCESSFULLY_FETCHED);
        } else {
            setAccountOwnerStatus(STATUS_NEED_TO_FETCH);
        }

        // The nid and date spinners always start disabled whatever the argument was; only a
        // successful info response can enable them.
        argIsTerminalEditable = false;
        txtNid.setEnabled(argIsTerminalEditable);
        txtNid.setText(argNid.trim());

        spnDay.setEnabled(argIsTerminalEditable);
        spnMonth.setEnabled(argIsTerminalEditable);
        spnYear.setEnabled(argIsTerminalEditable);
        showBirthdate(argBirthDate);

        txtIban.setFocusableInTouchMode(true);
        // The listener is attached after the field's initial text is set, and routes later edits
        // to onFieldChanged and onMaxDigits.
        txtIban.setChangeListener(this);

        lblHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOnIban();
            }
        });

        imgHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOnIban();
            }
        });

        lblSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping is reported to the listener as a failure carrying FAILURE_CODE_SKIPPED.
                InteractionData data = makeFailureData(FAILURE_CODE_SKIPPED);
                interactToListener(data);
            }
        });

        if (actionTitle != null) {
            lblContinue.setText(actionTitle);
        }

        lblContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionContinue();
            }
        });

        txtIban.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();

        // prepareData takes the IBAN from the field; if the field is empty it is just "IR",
        // verifyIban rejects it and nothing is fetched.
        prepareData();
        updateAccountOwner(iban);
    }

    @Override
    public void onFieldChanged() {
        // Any IBAN edit invalidates the fetched data, so the owner, logo, nid and birth date are
        // reset and continuing is blocked until a new fetch succeeds.
        txtAccountOwner.setText("");
        imgBankLogo.setVisibility(View.INVISIBLE);

        txtNid.setText("");
        showBirthdate("");

        setAccountOwnerStatus(STATUS_NEED_TO_FETCH);
    }

    @Override
    public void onMaxDigits() {
        // The field gives the IBAN without its country prefix, so "IR" is prepended before
        // checking. A pattern mismatch is ignored silently, while a failed checksum shows an error
        // and vibrates.
        String ibanStr = "IR" + txtIban.getIban();
        if (Iban.isMatched(ibanStr)) {
            if (Iban.verifyIban(ibanStr)) {
                updateAccountOwner(ibanStr);
            } else {
                toastError(getResourceString(R.string.b_fund_form_message_invalid_given_iban));

                Notifier.vibrate(Constants.VIBRATE_DURATION_MISTAKE);
            }
        }
    }

    private void updateAccountOwner(@Nullable String iban) {
        // Only a verifiable IBAN triggers a request and is stored in this.iban; for null or
        // invalid input only the owner text is cleared.
        if (iban != null) {
            if (Iban.verifyIban(iban)) {
                progress.show();
                this.iban = iban;

                setAccountOwnerStatus(STATUS_IS_BEING_FETCHED);
                getCloudWrapper().getIbanInfo(userPhoneNumber, iban, getIbanInfoClient);
            }
        }
        txtAccountOwner.setText("");
    }

    private void helpOnIban() {
        // The help URL is the configured prefix followed by a path stored in the resources.
        final String IBAN_HELP_URL = getPreferences().getUrlPrefix()
                + getResourceString(R.string.iban_help_url);

        browseUrl(IBAN_HELP_URL, "IBAN");
    }

    private void updateBankLogoForIban(@Nullable String ibanStr) {
        boolean visible = false;

        if (Iban.isMatched(ibanStr)) {
            // Only digits are kept, so "IR" and any separators are dropped; a full IBAN must then
            // have exactly 24 digits.
            ibanStr = ibanStr.replaceAll("[^0-9]", "");

            if (ibanStr.length() == 24) {
                // Digits at indexes 2 to 4 form the bank code, e.g. digits "12017..." give "017"
                // and the drawable name "bank_017".
                String bankCode = ibanStr.substring(2, 5);

                String bankImgName = "bank_" + bankCode;
                Resources res = getResources();
                int resId = res.getIdentifier(bankImgName, "drawable", activity.getPackageName());
                // getIdentifier returns 0 when no such drawable exists, and in that case the logo
                // stays hidden.
                if (resId != 0) {
                    imgBankLogo.setImageDrawable(res.getDrawable(resId));
                    visible = true;
                }
            }
        }

        imgBankLogo.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void actionContinue() {
        // An id other than -1 means an existing fund is being edited.
        if (argFundId != -1) {
            modifyFund(argFundId);
        } else {
            createFund();
        }
    }

    protected void prepareData() {
        // An empty field gives exactly "IR", which verifyData reports as ERROR_EMPTY_IBAN.
        iban = "IR" + txtIban.getIban();
        accountOwner = txtAccountOwner.getText().toString().trim();
        nid = txtNid.getText().toString().trim();
        birthdate = readBirthdate();
    }

    public void createFund() {
        // Runs under the same lock as setAccountOwnerStatus, so the status read here cannot change
        // during the switch.
        synchronized (this) {
            prepareData();
            int dataErrorCode = verifyData();

            switch (accountOwnerStatus) {
                case STATUS_NEED_TO_FETCH:
                    // While a fetch is still needed, only validation errors are shown and no
                    // request is sent.
                    if (dataErrorCode != ERROR_NO_ERROR) {
                        toastError(getVerificationErrorMsg(dataErrorCode));
                    }

                    break;
                case STATUS_IS_BEING_FETCHED:
                    toast(getResourceString(R.string.account_owner_is_being_fetched));
                    break;
                case STATUS_SUCCESSFULLY_FETCHED:
                    if (dataErrorCode == ERROR_NO_ERROR) {
                        String userPhoneNumber = getStorage().getUserPhoneNumber();
                        // A new fund is sent with a null subtitle.
                        addFund(userPhoneNumber, iban, null, nid, birthdate);
                    } else {
                        toastError(getVerificationErrorMsg(dataErrorCode));
                    }
                    break;
                case STATUS_FAILED_TO_FETCH:
                    toastError(getResourceString(R.string.cannot_find_account_owner));
                    break;
            }
        }
    }

    private void addFund(String userPhoneNumber, String iban, String subtitle, String nid,
                         String birthdate) {
        // markBusy returning false means a request is already pending, so this call is dropped;
        // the client callbacks call clearBusy.
        if (!markBusy()) {
            return;
        }

        // Both the nid and the birth date are converted to Latin digits before they are sent.
        nid = GeneralUtil.toLatinDigits(nid);
        birthdate = GeneralUtil.toLatinDigits(birthdate);

        getCloudWrapper().addFund(userPhoneNumber, iban, subtitle, nid,
                birthdate, addFundClient);
    }

    private void modifyFund(int fundId) {
        synchronized (this) {
            prepareData();
            int dataErrorCode = verifyData();

            switch (accountOwnerStatus) {
                case STATUS_NEED_TO_FETCH:
                    if (dataErrorCode != ERROR_NO_ERROR) {
                        toastError(getVerificationErrorMsg(dataErrorCode));
                    }

                    break;
                case STATUS_IS_BEING_FETCHED:
                    toast(getResourceString(R.string.account_owner_is_being_fetched));
                    break;
                case STATUS_SUCCESSFULLY_FETCHED:
                    if (dataErrorCode == ERROR_NO_ERROR) {
                        String userPhoneNumber = getStorage().getUserPhoneNumber();
                        // The stored fund supplies the subtitle, so the edit keeps it unchanged;
                        // if the fund is missing, a generic error is shown and the id is logged to
                        // Crashlytics.
                        Fund fund = getStorage().getFund(fundId);
                        if (fund != null) {
                            String subtitle = fund.getSubtitle();
                            modifyFund(userPhoneNumber, fundId, iban, subtitle, nid, birthdate);
                        } else {
                            toastError(R.string.b_general_message_unknown_error);
                            Crashlytics.log("Cannot retrieve the fund with id = " + fundId);
                        }
                    } else {
                        toastError(getVerificationErrorMsg(dataErrorCode));
                    }
                    break;
                case STATUS_FAILED_TO_FETCH:
                    toastError(getResourceString(R.string.cannot_find_account_owner));
                    break;
            }
        }
    }

    private void modifyFund(String userPhoneNumber, int fundId,
                            String iban, String subtitle, String nid,
                            String birthdate) {
        // Same single-request guard and digit conversion as addFund.
        if (!markBusy()) {
            return;
        }

        nid = GeneralUtil.toLatinDigits(nid);
        birthdate = GeneralUtil.toLatinDigits(birthdate);

        getCloudWrapper().modifyFund(userPhoneNumber, fundId, iban, subtitle, nid,
                birthdate, modifyFundClient);
    }

    private int verifyData() {
        int errorCode;

        // Depends on prepareData having run, since a null field would throw here; the IBAN checks
        // run first, e.g. an empty IBAN is reported before an empty owner.
        if (iban.trim().equals("IR")) {
            errorCode = ERROR_EMPTY_IBAN;
        } else if (!Iban.verifyIban(iban)) {
            errorCode = ERROR_INVALID_IBAN;
        } else if (accountOwner.trim().equals("")) {
            errorCode = ERROR_EMPTY_ACCOUNT_OWNER;
        } else if (nid.trim().equals("")) {
            errorCode = ERROR_EMPTY_NID;
        } else if (!Util.verifyNid(nid)) {
            errorCode = ERROR_INVALID_NID;
        } else if (birthdate.trim().equals("")) {
            errorCode = ERROR_EMPTY_BIRTHDATE;
        } else if (!Util.verifyBirthDate(birthdate)) {
            errorCode = ERROR_INVALID_BIRTHDATE;
        } else {
            errorCode = ERROR_NO_ERROR;
        }

        return errorCode;
    }

    private String getVerificationErrorMsg(int errorCode) {
        // ERROR_NO_ERROR and any code not listed here give an empty message.
        String msg = "";

        switch (errorCode) {
            case ERROR_NO_ERROR:
                break;
            case ERROR_EMPTY_ACCOUNT_OWNER:
                msg = getResourceString(R.string.b_fund_form_message_empty_account_owner);
                break;
            case ERROR_EMPTY_IBAN:
                msg = getResourceString(R.string.b_fund_form_message_empty_iban);
                break;
            case ERROR_INVALID_IBAN:
                msg = getResourceString(R.string.b_fund_form_message_invalid_given_iban);
                break;
            case ERROR_EMPTY_NID:
                msg = getResourceString(R.string.b_account_info_message_empty_nid);
                break;
            case ERROR_INVALID_NID:
                msg = getResourceString(R.string.b_account_info_message_invalid_nid);
                break;
            case ERROR_EMPTY_BIRTHDATE:
                msg = getResourceString(R.string.b_account_info_message_empty_birthdate);
                break;
            case ERROR_INVALID_BIRTHDATE:
                msg = getResourceString(R.string.b_account_info_message_invalid_birthdate);
                break;
        }

        return msg;
    }

    private void setAccountOwnerStatus(int status) {
        // Locks on the fragment, the same monitor held by createFund and modifyFund.
        synchronized (this) {
            accountOwnerStatus = status;
        }
    }

    @NonNull
    private String readBirthdate() {
        int year, month, day;
        // Reverses the spinner mapping, e.g. positions 5, 0 and 9 give START_YEAR+5, month 1 and
        // day 10, formatted as yyyy/mm/dd with a zero-padded month and day.
        year = Constants.START_YEAR + spnYear.getSelectedItemPosition();
        month = 1 + spnMonth.getSelectedItemPosition();
        day = 1 + spnDay.getSelectedItemPosition();

        return String.format(Locale.US, "%4d/%02d/%02d", year, month, day);
    }

    private void showBirthdate(String birthdate) {
        // Expects the yyyy/mm/dd form written by readBirthdate; an empty string splits to one
        // empty part, and Integer.valueOf throws on it, which leads to the fallback date.
        String[] parts = birthdate.trim().split("/");
        int year, month, day;

        try {
            year = Integer.valueOf(parts[0]);
            month = Integer.valueOf(parts[1]);
            day = Integer.valueOf(parts[2]);
        } catch (NumberFormatException e) {
            year = Constants.SUGGESTED_YEAR;
            month = 1;
            day = 1;
        }

        // Values outside the spinner ranges, such as month 13, reset all three parts to
        // SUGGESTED_YEAR/1/1; day 31 is accepted for any month.
        if (year < Constants.START_YEAR || year > Constants.END_YEAR || month < 1 || month > 12 || day < 1 || day > 31) {
            year = Constants.SUGGESTED_YEAR;
            month = 1;
            day = 1;
        }

        // Spinner positions are derived the same way readBirthdate reads them back: the year minus
        // START_YEAR, and the month and day minus one.
        spnYear.setSelection(year - Constants.START_YEAR);
        spnMonth.setSelection(month - 1);
        spnDay.setSelection(day - 1);
    }
}
