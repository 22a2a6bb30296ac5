/*
 * Routes the app's launch: on each resume it decides, from the launching intent's action and from
 * stored preferences and state, which screen to open next. Bill and message actions go straight to
 * MainActivity and end this activity. Otherwise the order is onboarding, then login, then the
 * setup wizard, then MainActivity, each started for a result. onActivityResult records each
 * outcome in preferences or in the fields userName, numberOfFunds, isWizardDone and
 * hasJustPassedLoggedIn, and the onResume that follows calls drive() again to pick the next step.
 * Returning from MainActivity, or cancelling onboarding or the wizard, ends the activity.
 */
package com.syrodor.view.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.syrodor.R;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.util.Util;
import com.syrodor.view.SyrodorActivity;
import com.syrodor.view.login.LoginActivity;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.onboarding.OnBoardingActivity;
import com.syrodor.view.wizard.WizardActivity;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.text.ParseException;
import java.util.Date;

public class SplashScreen extends SyrodorActivity {
    private static final String LOG_TAG = "SplashScreen";
    /**
     * Request codes let onActivityResult tell which child screen returned; REQUEST_CODE_BILL is
     * the one used for MainActivity.
     */
    private static final int REQUEST_CODE_ONBOARDING = 1;
    private static final int REQUEST_CODE_LOGIN = 2;
    private static final int REQUEST_CODE_WIZARD = 3;
    private static final int REQUEST_CODE_BILL = 4;

    /**
     * Intent actions that drive() checks before it falls back to the normal launch sequence.
     */
    private static final String ACTION_SHOW_BILL_DETAIL = "com.syrodor.SHOW_BILL_DETAIL";
    private static final String ACTION_SHOW_MESSAGE = "com.syrodor.SHOW_MESSAGE";

    /**
     * userName is reloaded from storage on every resume; numberOfFunds is set only from the login
     * result and stays 0 otherwise.
     */
    private String userName;
    private int numberOfFunds;
    /**
     * Together these stop the wizard from running again after it has completed following a fresh
     * login, unless the user name is still blank; both start false.
     */
    private boolean isWizardDone = false;
    private boolean hasJustPassedLoggedIn = false;

    /**
     * Left empty; onCreate sets the layout itself, and no toolbar is set up.
     */
    @Override
    protected void setupView() {
    }

    @Override
    protected void setupToolbar() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // to let cloudWrapper know about user credentials
        getCloudWrapper().setUserPhoneNumber(getPreferences().getUserPhoneNumber());
        getCloudWrapper().useAccessToken(getPreferences().getAccessToken());

        setContentView(R.layout.activity_splash_screen);

        // Updates the device security provider through Google Play services before routing starts
        // in onResume. If that fails, whether repairable or unavailable, a dialog that cannot be
        // cancelled is shown, and its OK button closes the activity.
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_play_service_problem))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            // Both flags are cleared so the OK button is the only way to dismiss the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (GooglePlayServicesNotAvailableException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_play_service_problem))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "onNewIntent is called.");
        Util.logBundle(LOG_TAG, intent.getExtras());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause is called.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume is called.");
        // Refreshed on each resume so that a name saved by the login result or by the wizard is
        // what drive() sees.
        userName = getStorage().getUserName();
        drive();
    }

    private void drive() {
        // The action and extras come from the intent that started the activity; onNewIntent only
        // logs and does not replace it, so a later intent does not change the route.
        String action = getIntent().getAction();
        Bundle extras = getIntent().getExtras();
        // Missing extras become an empty Bundle so the handlers can read from it without null
        // checks.
        if (extras == null) {
            extras = new Bundle();
        }

        Log.d(LOG_TAG, "Action: " + action);
        if (action != null && action.equals(ACTION_SHOW_BILL_DETAIL)) {
            goForBillDetail(extras);
        } else if (action != null && action.equals(ACTION_SHOW_MESSAGE)) {
            startAndShowMessage(extras);
        } else {
            if (shouldShowOnBoarding()) {
                playOnBoarding();
            } else if (!isLoggedIn()) {
                login();
            } else {
                // Example: login returns OK with a name and 0 funds, so hasJustPassedLoggedIn is
                // true, isWizardDone is false, and shouldRunWizard() is true because numberOfFunds
                // <= 0, so the wizard runs. Once it returns OK, isWizardDone is true and the next
                // resume shows main. Without a fresh login, the wizard runs only if the stored
                // name is blank.
                if (noUserName() || (hasJustPassedLoggedIn && !isWizardDone && shouldRunWizard())) {
                    runWizard();
                } else {
                    showMain();
                }
            }
        }
    }

    /**
     * Opens MainActivity on one bill, first bringing local data up to date from the intent extras.
     * Both ids must parse. A missing or non-numeric value leaves that id at -1, since parseInt
     * also throws NumberFormatException on null, and MainActivity then opens without bill extras.
     */
    private void goForBillDetail(@NonNull Bundle data) {
        int billId = -1;
        int fundId = -1;
        try {
            billId = Integer.parseInt(data.getString("bill_id"));
            fundId = Integer.parseInt(data.getString("fund_id"));
        } catch (NumberFormatException e) {
            // Do nothing
        }
        Intent intent = new Intent(this, MainActivity.class);
        if (billId != -1 && fundId != -1) {
            try {
                String modifiedText = data.getString("modified");
                Bill bill = Storage.getInstance().getBill(billId, fundId);
                Date newModifiedTime;
                // Without a "modified" extra the current time is used, so an existing bill is
                // refreshed unless its own modified time is later than now.
                if (modifiedText != null) {
                    newModifiedTime = com.syrodor.System.dateTimeFormat.parse(modifiedText);
                } else {
                    newModifiedTime = new Date();
                }
                // Local data is updated only when the bill is not stored yet or the received time
                // is strictly newer. For example, a stored 1000 ms and a received 2000 ms triggers
                // an update; an equal 1000 ms does not.
                if (bill == null || (newModifiedTime != null &&
                        newModifiedTime.getTime() > bill.getModified().getTime())) {
                    DiffResponse receivedData = DiffResponse.fromData(data);
                    Storage.getInstance().updateDataBy(receivedData, null, true);
                }
            } catch (ParseException e) {
                // ignore
            }
            // Also reached when the date fails to parse, so the bill is still opened, only without
            // a local update.
            intent.putExtra("billId", billId);
            intent.putExtra("fundId", fundId);
        }
        startActivity(intent);
        // The splash ends after handing over, so Back from MainActivity does not return here.
        finish();
    }

    /**
     * Forwards the whole extras Bundle as a single extra for MainActivity to display, then ends
     * the splash.
     */
    private void startAndShowMessage(Bundle data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("messageToShow", data);
        startActivity(intent);
        finish();
    }

    private boolean shouldShowOnBoarding() {
        return !getPreferences().isOnBoardingDone();
    }

    /**
     * Logged in means the stored access token differs from the empty string; it is the same token
     * handed to the cloud wrapper in onCreate.
     */
    private boolean isLoggedIn() {
        return !"".equals(getPreferences().getAccessToken());
    }

    private boolean noUserName() {
        return userName == null || userName.trim().equals("");
    }

    /**
     * True when the name is blank or no fund count above zero is known.
     */
    private boolean shouldRunWizard() {
        return noUserName() || numberOfFunds <= 0;
    }

    private void playOnBoarding() {
        startActivityForResult(new Intent(this, OnBoardingActivity.class), REQUEST_CODE_ONBOARDING);
    }

    private void login() {
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
    }

    private void runWizard() {
        Intent intent = new Intent(this, WizardActivity.class);
        intent.putExtra(WizardActivity.ARG_USER_NAME, userName);
        intent.putExtra(WizardActivity.ARG_NUMBER_OF_FUNDS, numberOfFunds);
        startActivityForResult(intent, REQUEST_CODE_WIZARD);
    }

    private void showMain() {
        // Started for a result so that, when MainActivity returns, onActivityResult finishes the
        // splash.
        startActivityForResult(new Intent(this, MainActivity.class), REQUEST_CODE_BILL);
    }

    /**
     * Android calls this before the onResume that follows the child's return, so the state set
     * here is what drive() sees next. Result codes other than OK and CANCELED leave the fields
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ONBOARDING:
                switch (resultCode) {
                    case RESULT_OK:
                        getPreferences().setOnBoardingStatus("done");
                        break;
                    case RESULT_CANCELED:
                        finish();
                        break;
                }
                break;
            case REQUEST_CODE_LOGIN:
                switch (resultCode) {
                    case RESULT_OK:
                        if (data != null) {
                            // Login passes the name and fund count back under the wizard's extra
                            // keys. A non-empty name is saved so that the reload in onResume keeps
                            // it.
                            userName = data.getStringExtra(WizardActivity.ARG_USER_NAME);
                            numberOfFunds = data.getIntExtra(WizardActivity.ARG_NUMBER_OF_FUNDS, 0);
                            if (userName != null && !userName.equals("")) {
                                getStorage().setUserName(userName);
                            }
                        }
                        hasJustPassedLoggedIn = true;
                        break;
                    case RESULT_CANCELED:
                        // Cancelling login clears the onboarding status, which
                        // shouldShowOnBoarding() reads through isOnBoardingDone() on the next
                        // resume.
                        getPreferences().setOnBoardingStatus("");
                        break;
                }
                break;
            case REQUEST_CODE_WIZARD:
                switch (resultCode) {
                    case RESULT_OK:
                        isWizardDone = true;
                        break;
                    case RESULT_CANCELED:
                        finish();
                        break;
                }
                break;
            case REQUEST_CODE_BILL:
                finish();
                break;
        }
    }
}
