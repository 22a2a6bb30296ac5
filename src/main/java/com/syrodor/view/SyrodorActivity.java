/*
 * Abstract base activity that the app's screens extend, combining lifecycle setup, a toolbar
 * subtitle used as a status line, background sync, bill cancellation, push-style notices and small
 * intent and UI helpers. onCreate makes sure the central com.syrodor.System singleton is ready and
 * calls initialize() for the network listener, popups and progress dialog. It then runs the create
 * or restore hooks and builds the view. Sync starts in sync(), which posts a loading message and
 * sends a cloud request through diffClient. The outcome reaches the UI through three Handlers
 * (subtitle, sync, network) that swap transient status text in and out while keeping the caller's
 * stored subtitle. flagNewChangeHistory and the synced flag decide, through getSpecificResult,
 * which extended result code goBack returns to the caller.
 */
package com.syrodor.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syrodor.SyrodorApp;
import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.CloudMessageCenter;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.BrowseEvent;
import com.syrodor.firebase.analytics.CancelBillEvent;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.firebase.messaging.SyrodorNotification;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Bill;
import com.syrodor.util.PermissionChecker;
import com.syrodor.util.Util;
import com.syrodor.util.ui.SyrodorPopup;
import com.syrodor.util.ui.HtmlMessagePopup;
import com.syrodor.view.bill.BillDetailActivity;
import com.syrodor.view.general.NewsPopup;

import java.util.Timer;
import java.util.TimerTask;

import my.library.network.NetworkListener;
import my.library.network.NetworkUtil;
import my.library.ui.CustomTypefaceSpan;
import my.library.ui.Toaster;

/**
 * Implements the fragment listener with no-op action and interaction callbacks, and exposes the
 * sharedData bundle to fragments through getSharedData.
 */
public abstract class SyrodorActivity extends AppCompatActivity implements SyrodorFragment.Listener {

    // Protected static fields
    protected static final int RESULT_OK_DB_NOT_SYNCED = 2;
    /**
     * These codes, with RESULT_OK_DB_NOT_SYNCED above, extend Activity.RESULT_OK (-1) and
     * RESULT_CANCELED (0) with values 2 to 5, which clash with neither. getSpecificResult picks
     * one of them when changes were flagged.
     */
    protected static final int RESULT_OK_DB_HAS_NEW_CHANGES = 3;
    protected static final int RESULT_CANCELED_DB_NOT_SYNCED = 4;
    protected static final int RESULT_CANCELED_DB_HAS_NEW_CHANGES = 5;

    // Private static fields
    private static final String LOG_TAG = "SyrodorActivity";
    /**
     * Delay in milliseconds before the loading-done message is posted after a diff response;
     * Timer.schedule reads it as milliseconds.
     */
    private static final int DELAY_CLEAR_SUBTITLE = 500;
    /**
     * Static, so every instance of every subclass shares one counter of loading processes still
     * running. subtitleHandler keeps it from going below zero.
     */
    private static int loadingProcessCount;

    // Protected fields
    protected SyrodorApp app;
    /**
     * Set in initialize from the application object, and used for the system services in
     * hideSoftKeyboard, sendSms and playSound.
     */
    protected Context context;
    @Nullable
    protected ActionBar actionBar;
    /**
     * Stays null until setSupportActionBar receives a non-null toolbar; while it is null every
     * subtitle write is skipped.
     */
    protected Toolbar toolbar;
    /**
     * Registered with NetworkUtil in initialize and removed in releaseResources, so the register
     * and remove calls must stay paired.
     */
    protected NetworkListener netListener;
    protected NewsPopup newsPopup;
    /**
     * Holds the most recently built bill-cancel dialog; each createCancelAlertDialog call replaces
     * it, and dismissAlert and releaseResources close it.
     */
    protected AlertDialog alertDialog;
    /**
     * At most one player is kept; playSound releases the previous one before creating the next.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Wall-clock milliseconds of the last sync request actually sent. It stays 0 until a sync runs
     * while connected, because offline sync() calls do not touch it.
     */
    protected long lastSyncTime;

    // Private fields
    private boolean hasNewChangeHistory;
    /**
     * Set true only by onDataUpdated and reset by flagNewChangeHistory, so it records whether a
     * data update finished after the latest flagged change.
     */
    private boolean isDbSynced;
    /**
     * Built non-cancelable in initialize, so only dismissWaiting can close it, for example after
     * the cancel-bill request answers.
     */
    private ProgressDialog waitingProgress;
    /**
     * initialize replaces it with an empty bundle on each onCreate, so fragments read whatever the
     * share* methods wrote after that.
     */
    private Bundle sharedData;
    /**
     * The subtitle chosen by callers through setSubtitle. Transient texts (offline, loading, sync
     * progress) are shown without changing it, and it is written back once they clear.
     */
    @NonNull
    private String subtitle = "";

    // Handler for notifications
    @NonNull
    public final Handler showNotificationHandler = new Handler() {

        // A bill notice shows a snackbar and then starts a background sync so that local data can
        // pick up the change the notice reports. A news notice shows a popup. Any other type code
        // is ignored.
        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {

                case SyrodorNotification.NOTIFICATION_TYPE_BILL:
                    showBillNotification(msg);
                    syncInBackground();
                    break;

                case SyrodorNotification.NOTIFICATION_TYPE_NEWS:
                    showNewsNotification(msg);
                    break;
            }
        }
    };

    // Network handler
    @NonNull
    private final Handler networkChangeHandler = new Handler() {

        // NetworkListener callbacks arrive here as messages, so the toolbar is touched on this
        // handler's thread. Going offline shows the disconnected text without overwriting the
        // stored subtitle, and reconnecting restores it.
        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {

                case Constants.MESSAGE_NET_CONNECTED:
                    _setSubtitle(subtitle);
                    onNetworkConnected();
                    break;

                case Constants.MESSAGE_NET_DISCONNECTED:
                    _setSubtitle(R.string.b_network_disconnected_title);
                    onNetworkDisconnected();
                    break;
            }
        }
    };

    // Handler for subtitle
    @NonNull
    protected final Handler subtitleHandler = new Handler() {

        // Example: two syncs start and the count becomes 2, so the loading title shows. One
        // finishes and the count becomes 1, so the loading title stays. The second finishes and
        // the count becomes 0, so the stored subtitle returns. An extra done message is clamped to
        // 0, and any other code simply re-applies the current state.
        @Override
        public void handleMessage(@NonNull Message msg) {

            // Counts the loading processes as they start and stop
            if (msg.what == Constants.MESSAGE_LOADING_STARTED)
                loadingProcessCount++;
            else if (msg.what == Constants.MESSAGE_LOADING_DONE &&
                    --loadingProcessCount < 0) loadingProcessCount = 0;

            if (loadingProcessCount != 0) {
                String loadingTitle = getString(R.string.b_bill_loading_title);
                _setSubtitle(loadingTitle);
            }
            else
                _setSubtitle(subtitle);
        }
    };

    // Sync handler
    @NonNull
    protected final Handler syncHandler = new Handler() {

        // Messages come from Storage.updateDataBy through updateData. The two finish codes are
        // tested before the 0..100 range, so they take precedence over the progress branch. Values
        // outside all three cases are ignored.
        @Override
        public void handleMessage(@NonNull Message msg) {

            // Finished with data updated, finished with no data to update, or progress 0..100
            if (msg.what == Constants.MESSAGE_PROGRESS_FINISHED)
                onDataUpdated();
            else if (msg.what == Constants.MESSAGE_PROGRESS_FINISHED_NO_DATA)
                onNoDataToUpdate();
            else if (msg.what >= 0 && msg.what <= 100)
                onSyncProgress(msg.what);
        }
    };

    // Cloud client for diff
    @NonNull
    final Client<DiffResponse, ErrorResponse> diffClient =
            new Client<DiffResponse, ErrorResponse>() {

        // Storage work runs on a new worker thread, so onDiffDone and onSuccessDiff overrides also
        // run off the UI thread and must not touch views directly. UI updates reach the screen
        // only through the handlers. onDiffDone(true) is called before storage is updated, and
        // onSuccessDiff is called after it.
        @Override
        public void onSuccess(final DiffResponse response) {

            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    onDiffDone(true);
                    updateData(response);
                    // This balances the MESSAGE_LOADING_STARTED sent in sync(). The failure path
                    // does the same, so the loading title never stays up after a response.
                    clearLoadingSubTitleWithDelay();
                    onSuccessDiff(response);
                }
            };
            new Thread(runnable).start();
        }

        // Logs the failure, tells subclasses the diff ended, schedules the loading-done message
        // and then calls onFailureDiff, whose default is handleGeneralFailure.
        @Override
        public void onFailure(@NonNull ErrorResponse response) {

            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "diff"));
            onDiffDone(false);
            // Remove subtitle loading if failed
            clearLoadingSubTitleWithDelay();
            onFailureDiff(response);
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable e) {
            return new ErrorResponse(e);
        }
    };

    // Bill to cancel
    @Nullable
    Bill cancelingBill = null;

    // Cloud client for bill cancellation
    @NonNull
    final VoidResponseClient<ErrorResponse> cancelBillClient =
            new VoidResponseClient<ErrorResponse>() {

        // cancelingBill was set to a non-null bill by cancelBill before the request went out. On
        // success it is marked STATE_REJECT in local storage and the field is cleared before the
        // subclass hook runs.
        @Override
        public void onSuccess() {

            dismissWaiting();
            SyrodorAnalytics.logEvent(new CancelBillEvent(cancelingBill));

            // Set bill state to canceled
            cancelingBill.setState(Bill.STATE_REJECT);
            getStorage().updateBill(cancelingBill);
            cancelingBill = null;
            onSuccessCancel();
        }

        // The bill is left unchanged locally; only the pending reference is cleared before
        // onFailureCancel reports the error.
        @Override
        public void onFailure(@NonNull ErrorResponse response) {

            dismissWaiting();
            cancelingBill = null;
            onFailureCancel(response);
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable e) {
            return new ErrorResponse(e);
        }
    };

    // News popup listener
    @NonNull
    private final SyrodorPopup.PopupListener popupListener = new SyrodorPopup.PopupListener() {

        // Command ids other than close and browse are only logged.
        @Override
        public void onCommand(int commandId, @NonNull Bundle params) {

            Log.d(LOG_TAG, "News popup command: " + commandId);
            switch (commandId) {

                // COMMAND_CLOSE closes the popup, and COMMAND_BROWSE_LINK opens the "href"
                // parameter. A missing href reaches browseUrl as null and is dropped there.
                case NewsPopup.COMMAND_CLOSE:
                    newsPopup.dismiss();
                    break;

                case NewsPopup.COMMAND_BROWSE_LINK:
                    browseUrl(params.getString("href"), "Popup");
                    break;
            }
        }
    };

    // Cloud client for access token deletion
    @NonNull
    final VoidResponseClient<ErrorResponse> deleteAccessClient =
            new VoidResponseClient<ErrorResponse>() {

        // The server dropped the access token, so local preferences and stored data are wiped and
        // the activity closes. On failure only an error toast appears and nothing local changes.
        @Override
        public void onSuccess() {

            doDeactivation();
            finish();
        }

        @Override
        public void onFailure(ErrorResponse response) {

            String msg = getCmc().makeGeneralFailureMessage(response);
            toastError(msg);
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable e) {
            return new ErrorResponse(e);
        }
    };

    // Subclass hook
    protected void onSuccessDiff(DiffResponse response) {}

    // Subclass hook
    protected void onFailureDiff(@NonNull ErrorResponse response) { handleGeneralFailure(response);}

    // Subclass hook
    protected void onDiffDone(boolean isSuccessful) {}

    // Void methods related to network change
    protected void onNetworkConnected() {}
    /**
     * Called after the disconnected text is shown; subclasses override it to react to losing the
     * network.
     */
    protected void onNetworkDisconnected() {}

    // Void methods related to canceling bill
    protected void onSuccessCancel() {}

    // Void method
    protected void createInstance() {}

    // Void method
    protected void restoreInstance(Bundle bundle) {}

    // Void method
    protected void createFragments() {}

    // Void method
    protected void restoreFragments(Bundle bundle) {}

    // Listener Implementation

    @Override
    public void onActionRequest(int actionId, int extra) {}

    /**
     * Subclasses override these listener callbacks to handle requests from their fragments.
     */
    @Override
    public void onInteraction(int eventType, SyrodorFragment.InteractionData data) {}

    // Protected methods

    protected void flagNewChangeHistory() {
        // Subclasses call this after changing data. It also clears isDbSynced, so only a later
        // onDataUpdated can mark the changes as synced.
        hasNewChangeHistory = true;
        isDbSynced = false;
    }

    protected boolean hasNewChangeHistory() { return hasNewChangeHistory; }

    protected boolean isDbSynced() { return isDbSynced; }

    // Returns the specific result considering other conditions
    protected int getSpecificResult(int parentResult) {

        // Example: RESULT_OK with changes flagged and a finished data update gives 3
        // (RESULT_OK_DB_HAS_NEW_CHANGES), and without that update gives 2. With no flagged
        // changes, RESULT_OK stays -1. Any code other than OK or CANCELED is returned unchanged.
        int result = parentResult;
        switch(parentResult) {
            case Activity.RESULT_CANCELED:
                if (hasNewChangeHistory) {
                    if (isDbSynced) result = RESULT_CANCELED_DB_HAS_NEW_CHANGES;
                    else result = RESULT_CANCELED_DB_NOT_SYNCED;
                }
                break;

            case Activity.RESULT_OK:
                if (hasNewChangeHistory) {
                    if (isDbSynced) result = RESULT_OK_DB_HAS_NEW_CHANGES;
                    else result = RESULT_OK_DB_NOT_SYNCED;
                }
                break;

            default:
                result = parentResult;
        }

        return result;
    }

    // Protected methods
    protected Storage getStorage() { return com.syrodor.System.getStorage();}
    /**
     * Each getter reads the central com.syrodor.System singleton. The name is fully qualified
     * because an unqualified System in this file means java.lang.System, which sync() uses for the
     * clock.
     */
    protected Preferences getPreferences() { return com.syrodor.System.getPreferences();}
    protected CloudWrapper getCloudWrapper() { return com.syrodor.System.getCloudWrapper();}
    protected CloudMessageCenter getCmc() { return com.syrodor.System.getCmc(); }
    protected NetworkUtil getNetUtil() { return com.syrodor.System.getNetUtil(); }

    // View setup
    protected void setupView() { setContentView(R.layout.general_syrodor_activity); }

    /**
     * Runs after setupView so that the toolbar lookup finds the view in the layout that was just
     * set.
     */
    protected void setupViewDone() {

        setupToolbar();
    }

    protected void setupToolbar() {

        // This local variable shadows the field; the field is filled by the overridden
        // setSupportActionBar. A null toolbar skips the super call, so the action bar may be
        // absent, hence the null check.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The percentage is written into the format string, for example progress 40 fills the
     * placeholder with 40. The stored subtitle is left untouched so that it can be restored later.
     */
    protected void onSyncProgress(int progress) {

        _setSubtitle(String.format(
                getString(R.string.b_bill_sync_in_progress_title), progress));
    }

    /**
     * Reached from syncHandler when storage reports a finished update with new data.
     */
    protected void onDataUpdated() {

        isDbSynced = true;
        _setSubtitle(subtitle);
    }

    protected void onNoDataToUpdate() {

        _setSubtitle(subtitle);
    }

    // Override methods

    @Override
    protected void onCreate(@Nullable Bundle savedInstance) {

        // Order matters: initialize must run before the create or restore hooks because they may
        // use app, netListener or sharedData. The hooks run before setupView, so views from the
        // layout are not yet available inside them.
        super.onCreate(savedInstance);

        // Initializing central singleton class
        if (com.syrodor.System.shouldReinitialize())
            com.syrodor.System.initialize(getApplicationContext());

        initialize();
        // A null bundle means a fresh start; otherwise state saved before the activity was
        // recreated is restored.
        if (savedInstance == null) {

            createInstance();
            createFragments();
        } else {

            restoreInstance(savedInstance);
            restoreFragments(savedInstance);
        }

        setupView();
        setupViewDone();
        forceLtrIfSupported();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {

        // Fragments restored during super.onCreate can attach before onCreate's own singleton
        // check runs, so the check is repeated here.
        super.onAttachFragment(fragment);
        // Initializing central singleton class
        if (com.syrodor.System.shouldReinitialize())
            com.syrodor.System.initialize(getApplicationContext());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceLtrIfSupported() {
        // On API 17 and above the whole window is laid out left to right regardless of locale;
        // older releases skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    @Override
    protected void onDestroy() {

        // Releases the listener, dialog and player after the framework teardown; see
        // releaseResources.
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Shows the disconnected notice when offline, and the stored subtitle otherwise.
        _setSubtitle(getNetUtil().isConnected() ? subtitle : getString(R.string.b_network_disconnected_title));
    }

    @Override
    protected void onResume() {

        // Re-checks the singleton in case it needs reinitializing. Then, if the application flags
        // a return from background and a non-empty access token is stored, a background sync
        // starts. The transition timer started in onPause is stopped here, so moving between
        // activities pairs each start with a stop.
        super.onResume();

        // Initializing central singleton class
        if (com.syrodor.System.shouldReinitialize())
            com.syrodor.System.initialize(getApplicationContext());

        app.setCurrentActivity(this);
        if (app.wasInBackground &&
                !"".equals(getPreferences().getAccessToken())) {

            syncInBackground();
        }

        app.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {

        super.onPause();

        app.startActivityTransitionTimer();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {

        super.onNewIntent(intent);
        // Only logs the extras. setIntent is not called, so getIntent() keeps returning the intent
        // that created the activity.
        Log.d(LOG_TAG, "onNewIntent is called.");
        Util.logBundle(LOG_TAG, intent.getExtras());
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {

        // The field is assigned before the null check, so passing null clears it and then skips
        // both the styling and the framework call.
        this.toolbar = toolbar;
        if (this.toolbar != null) {

            this.toolbar.setTitleTextAppearance(this, R.style.AppTheme_ToolbarTitle);
            this.toolbar.setSubtitleTextAppearance(this, R.style.AppTheme_ToolbarSubtitle);
            super.setSupportActionBar(toolbar);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Forward navigation slides in from the left, and finish() uses the matching right-hand
        // slide. The chooser and browser intents started elsewhere in this class go through this
        // override as well.
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Calls made before a toolbar exists are dropped entirely, including the stored value, so
     * subtitles should be set after setupViewDone.
     */
    public void setSubtitle(@NonNull CharSequence newSubtitle) {

        if (this.toolbar != null) {

            this.subtitle = newSubtitle.toString();
            _setSubtitle(newSubtitle);
        }
    }

    public void setSubtitle(int newSubtitle) {

        this.setSubtitle(getString(newSubtitle));
    }

    /**
     * Shows text without storing it; used for transient statuses that must later give way to the
     * stored subtitle.
     */
    private void _setSubtitle(CharSequence newSubtitle) {

        if (this.toolbar != null)
            this.toolbar.setSubtitle(newSubtitle);
    }

    private void _setSubtitle(int newSubtitle) {

        this._setSubtitle(getString(newSubtitle));
    }

    /**
     * Each call starts its own thread, so overlapping calls each run sync() and each send a cloud
     * request.
     */
    public void syncInBackground() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                sync();
            }
        };
        new Thread(runnable).start();
    }

    // Protected Methods

    protected void initialize() {

        // Called once from onCreate before the create or restore hooks; the app and context fields
        // are only valid after this.
        app = (SyrodorApp) getApplication();
        context = app.getContext();

        sharedData = new Bundle();

        // Listener callbacks are forwarded as messages so that networkChangeHandler does the
        // toolbar work on its own thread.
        netListener = new NetworkListener() {

            @Override
            public void onConnect() {

                networkChangeHandler.sendEmptyMessage(Constants.MESSAGE_NET_CONNECTED);
            }

            @Override
            public void onDisconnect() {

                networkChangeHandler.sendEmptyMessage(Constants.MESSAGE_NET_DISCONNECTED);
            }
        };
        getNetUtil().addListener(netListener);

        // Prepare news popup
        newsPopup = new NewsPopup(this);
        // popupListener handles the close and browse commands coming from the news popup.
        newsPopup.setListener(popupListener);

        // Progressions
        waitingProgress = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so the flow that calls showWaiting must
        // always end in dismissWaiting.
        waitingProgress.setCancelable(false);
        waitingProgress.setCanceledOnTouchOutside(false);

        // Reset change history flag
        hasNewChangeHistory = false;

        // Last sync time
        lastSyncTime = 0L;
    }

    /**
     * When offline nothing happens, so no loading message is posted and the counter stays
     * balanced. When online, the count is raised here and the diffClient callbacks lower it after
     * DELAY_CLEAR_SUBTITLE.
     */
    protected void sync() {

        if (getNetUtil().isConnected()) {

            subtitleHandler.sendEmptyMessage(Constants.MESSAGE_LOADING_STARTED);
            lastSyncTime = System.currentTimeMillis();
            getCloudWrapper().sync(diffClient);
        }
    }

    /**
     * requestFocus returns false when the view cannot take focus, and in that case the keyboard is
     * not shown.
     */
    protected void requestFocusAndKeyboard(@NonNull View input) {

        boolean requested = input.requestFocus();
        if (requested) {

            showSoftKeyboard(input);
        }
    }

    protected void showSoftKeyboard(View input) {

        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideSoftKeyboard() {

        // Hides the keyboard only if some view has focus. HIDE_IMPLICIT_ONLY leaves a keyboard the
        // user opened explicitly, which pairs with the SHOW_IMPLICIT request in showSoftKeyboard.
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null && imm != null)
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * An installed package is detected by getPackageInfo succeeding; NameNotFoundException means
     * it is not installed and yields false.
     */
    public boolean isAppAvailable(@NonNull Context context, String packageName) {

        PackageManager pckManager = context.getPackageManager();
        try {

            pckManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }

    /**
     * The message/rfc822 type limits the chooser to apps that handle email-style content.
     */
    public void sendEmail(String message, String subject) {

        Uri uri = Uri.parse("mailto:");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(uri, "message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.b_general_send_to_title)));
    }

    /**
     * From KitKat onward the intent is pinned to the default SMS app's package with a plain-text
     * type; older releases use the legacy SMS MIME type instead.
     */
    public void sendSms(String message) {

        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SEND, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            intent.setPackage(defaultSmsPackageName);
            intent.setType("text/plain");
        } else {
            intent.setType("vnd.android-dir/mms-sms");
        }
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.b_general_send_to_title)));
    }

    /**
     * Same plain-text share as send, but setPackage restricts the target to one fixed app package.
     */
    public void sendTelegram(String text) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage("org.telegram.messenger");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.b_general_send_to_title)));
    }

    /**
     * Generic plain-text share through the system chooser, with no target restriction.
     */
    public void send(String text) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.b_general_send_to_title)));
    }

    /**
     * Builds a new dialog on each call and stores it in alertDialog. The yes button starts the
     * cancellation, and both buttons close the dialog through that field.
     */
    private void createCancelAlertDialog(int billId, int fundId) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(R.string.b_bill_detail_message_bill_cancel_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        cancelBill(billId, fundId);
                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        alertDialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Nothing is sent until the user confirms; yes leads to cancelBill.
     */
    protected void cancelBillUponConfirm(int billId, int fundId) {

        createCancelAlertDialog(billId, fundId);
        alertDialog.show();
    }

    /**
     * The waiting dialog opens before the local lookup. If the bill is not in storage, no request
     * is sent and the dialog closes at once. Otherwise cancelBillClient closes it when the server
     * answers.
     */
    private void cancelBill(int billId, int fundId) {

        String userPhone = getPreferences().getUserPhoneNumber();
        showWaiting();
        cancelingBill = getStorage().getBill(billId, fundId);
        if (cancelingBill != null)
            getCloudWrapper().cancelBill(userPhone, fundId, billId, cancelBillClient);
        else
            dismissWaiting();
    }

    /**
     * Default failure reaction; subclasses can override it to add their own handling.
     */
    protected void onFailureCancel(@NonNull ErrorResponse response) {

        SyrodorAnalytics.logEvent(new FailResponseEvent(response, "cancel bill"));
        toastError(getCmc().makeCancelBillFailureMessage(response));
    }

    protected void dismissAlert() {

        if (alertDialog != null)
            alertDialog.dismiss();
    }

    /**
     * Waits 100 ms with a new Timer, then checks on a new thread whether the window has a decor
     * view. If it does, the notice goes to showNotificationHandler; if not, showNotification is
     * called again, which waits another 100 ms.
     */
    public void showNotification(@NonNull SyrodorNotification notification) {

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        if (getWindow().getDecorView() != null) {

                            Message msg = new Message();
                            msg.setData(notification.getData());
                            // The notification type becomes the message code, so only bill and
                            // news types are shown.
                            msg.what = notification.getType();
                            showNotificationHandler.sendMessage(msg);
                        } else
                            showNotification(notification);
                    }
                };

                new Thread(runnable).start();
            }
        };
        timer.schedule(task, 100);
    }

    protected void showBillNotification(@NonNull final Message msg) {

        showBillNotification(msg.getData());
    }

    /**
     * The snackbar anchors to the loRoot view when the layout has one, else to the decor view. A
     * missing title or body becomes an empty string.
     */
    private void showBillNotification(@NonNull final Bundle data) {

        // Get view to show snackbar
        View view = getWindow().findViewById(R.id.loRoot);
        if (view == null)
            view = getWindow().getDecorView();

        String state = data.getString("state");
        String title = data.getString("__suggested_title__");
        String body = data.getString("__suggested_body__");

        // Title and body
        if (title == null)
            title = "";
        if (body == null)
            body = "";

        // Set color
        int color = R.color.request;
        // The state match ignores case, so "PAY" selects the pay color. Any other value, including
        // a missing state, keeps the request color.
        if ("pay".equalsIgnoreCase(state))
            color = R.color.pay;
        else if ("reject".equalsIgnoreCase(state))
            color = R.color.reject;

        // Create snackbar
        Snackbar snackbar = Snackbar.make(view, "-", Snackbar.LENGTH_LONG);
        // Set background to color
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(getResources().getColor(color));
        // Hide the default text
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        // Inflate our own view.
        View snackView = this.getLayoutInflater().inflate(R.layout.notification_snackbar, null);
        // Configure the view
        TextView txtTitle = (TextView) snackView.findViewById(R.id.txtTitle);
        TextView txtBody = (TextView) snackView.findViewById(R.id.txtBody);

        // Removes leading and trailing runs of line breaks, for example "\n\nHi\r\n" becomes "Hi".
        title = title.replaceFirst("^[\n\r]+", "");
        title = title.replaceFirst("[\n\r]+$", "");
        body = body.replaceFirst("^[\n\r]+", "");
        body = body.replaceFirst("[\n\r]+$", "");

        txtTitle.setText(title);
        txtBody.setText(body);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Util.logBundle(LOG_TAG, data);

                // A missing or non-numeric bill_id or fund_id makes parseInt throw
                // NumberFormatException, so the tap does nothing.
                try {

                    int billId = Integer.parseInt(data.getString("bill_id"));
                    int fundId = Integer.parseInt(data.getString("fund_id"));

                    Intent intent = new Intent(SyrodorActivity.this, BillDetailActivity.class);
                    intent.putExtra("BillId", billId);
                    intent.putExtra("FundId", fundId);
                    startActivity(intent);
                } catch(NumberFormatException ex) {
                    // Ignore
                }
            }
        });
        // Index 0 puts the custom view ahead of the hidden default text inside the snackbar
        // layout.
        layout.addView(snackView, 0);

        // Set it and show
        snackbar.show();
    }

    protected void showNewsNotification(@NonNull final Message msg) {

        showNewsNotification(msg.getData());
    }

    /**
     * An html_message key selects an HTML popup with an OK button; otherwise the whole bundle
     * feeds the full-screen news popup.
     */
    private void showNewsNotification(Bundle params) {

        if (params.containsKey("html_message")) {
            final HtmlMessagePopup popup = new HtmlMessagePopup(SyrodorActivity.this);
            popup.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popup.dismiss();
                }
            });
            popup.show(params.getString("html_message"), false);
        } else {
            newsPopup.setData(params);
            newsPopup.showFullScreen(getWindow().getDecorView());
        }

    }


    /**
     * A null URL returns before logging. Otherwise the browse is logged with its referrer and
     * handed to whatever app handles ACTION_VIEW for that URI.
     */
    protected void browseUrl(String url, String referrer) {

        if (url == null)
            return;

        SyrodorAnalytics.logEvent(new BrowseEvent(url, referrer));
        Intent browse = new Intent(Intent.ACTION_VIEW) ;
        browse.setData(Uri.parse(url));
        startActivity(browse);
    }

    /**
     * Volume is the notification stream's current level divided by its maximum, for example 3 of 7
     * gives about 0.43 for both channels. The previous player is reset and released before the new
     * one is created.
     */
    public void playSound(int res) {

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        float volume = actualVolume / maxVolume;

        mediaPlayer = MediaPlayer.create(context, res);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
    }

    /**
     * Removing the listener stops NetworkUtil from calling back into a destroyed activity. The
     * dialog is closed, and the player is released and nulled so playSound starts fresh.
     */
    protected void releaseResources() {

        getNetUtil().removeListener(netListener);
        if (alertDialog != null)
            alertDialog.dismiss();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returns early if the permission is already granted, and does nothing below Android M. When a
     * rationale should be shown, the explanation dialog's button triggers the request; otherwise
     * the request is made directly. Results arrive in onRequestPermissionsResult with requestCode.
     */
    public void requestPermission(final String permission, final String explanation, final int requestCode) {

        if (PermissionChecker.hasPermission(permission, this))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final String[] permList = {permission};

            if (shouldShowRequestPermissionRationale(permission)) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setPositiveButton(R.string.button_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permList, requestCode);
                    }
                });
                dialogBuilder.setMessage(explanation);
                dialogBuilder.create().show();
            } else {
                requestPermissions(permList, requestCode);
            }
        }
    }

    /**
     * All four toast helpers use the long duration and differ only in info or error style and in
     * taking a resource id or a string.
     */
    public void toast(int messageResourceId) {

        Toaster.toastInfo(this, messageResourceId, Toast.LENGTH_LONG);
    }

    public void toastError(int messageResourceId) {

        Toaster.toastError(this, messageResourceId, Toast.LENGTH_LONG);
    }

    public void toast(String message) {

        Toaster.toastInfo(this, message, Toast.LENGTH_LONG);
    }

    public void toastError(String message) {

        Toaster.toastError(this, message, Toast.LENGTH_LONG);
    }

    /**
     * Uses the shared waiting text; the overload below takes a custom message.
     */
    protected void showWaiting() { showWaiting(getString(R.string.b_general_message_waiting)); }

    protected void showWaiting(String message) {

        waitingProgress.setMessage(message);
        waitingProgress.show();
    }

    protected void dismissWaiting() { waitingProgress.dismiss();}

    /**
     * The dialog can only be closed with OK, which wipes local preferences and data and closes the
     * activity.
     */
    protected void forceDeactivate() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(getResources().getString(R.string.b_general_message_invalid_access_token))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        doDeactivation();
                        finish();
                    }
                });

        AlertDialog alert = mBuilder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Asks the server to delete the access token for the stored phone number; deleteAccessClient
     * does the local wipe only when that request succeeds.
     */
    protected void deactivateApp() {

        String userPhone = getPreferences().getUserPhoneNumber();
        getCloudWrapper().deleteAccToken(userPhone, deleteAccessClient);
    }

    /**
     * Wraps the full title in a span with a custom font loaded from assets; inclusive bounds cover
     * the whole text.
     */
    protected void applyFontToMenuItem(@NonNull MenuItem mi) {

        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", "font/vazir-persian-digits.ttf"),
                0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    // Private Methods

    private void doDeactivation() {

        // Clears preferences and all stored data; it is called only after the token is gone, from
        // forceDeactivate or deleteAccessClient.
        getPreferences().clearPreferences();
        getStorage().deleteAllData();
    }

    protected String makeGeneralFailureMessage(@NonNull ErrorResponse response) {

        return getCmc().makeGeneralFailureMessage(response);
    }

    /**
     * Example: code 401 forces deactivation and 426 opens an upgrade link. A null response or
     * network problem shows the message and re-reads remote config when the singleton exists. Any
     * other code shows the message only if it is non-empty. The message is built first even when a
     * branch does not use it.
     */
    protected void handleGeneralFailure(@NonNull ErrorResponse response) {

        String msg = makeGeneralFailureMessage(response);
        if (response.responseCode == 401) {
            forceDeactivate();
        } else if (response.responseCode == 426) {
            upgrade();
        } else if (response.responseCode == ErrorResponse.ERROR_NULL_RESPONSE
                || response.responseCode == ErrorResponse.ERROR_NETWORK_PROBLEM) {
            toastError(msg);

            // Read new remote server config
            com.syrodor.System system = com.syrodor.System.getInstance();
            if (system != null)
                system.readRemoteConfig();

        } else if (!msg.equals("")) {
            toastError(msg);
        }
    }

    /**
     * Checks two store app packages in order and links to the first one installed; if neither is
     * installed, it falls back to a full download URL built from a relative path.
     */
    protected void upgrade() {

        String marketUrl;
        if (isAppAvailable(this, "com.farsitel.bazaar"))
            marketUrl = getString(R.string.bazaar_app_link);
        else if (isAppAvailable(this, "com.android.vending"))
            marketUrl = getString(R.string.play_store_app_link);
        else
            marketUrl = Util.makeFullUrl(getString(R.string.syrodor_download_relative));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        startActivity(intent);
    }

    /**
     * Runs on the diff worker thread, and passes syncHandler so that storage can report progress
     * and finish codes to the UI.
     */
    private void updateData(DiffResponse response) { getStorage().updateDataBy(response, syncHandler, true); }

    protected void clearLoadingSubTitleWithDelay() { clearLoadingSubTitleAfter(DELAY_CLEAR_SUBTITLE); }

    /**
     * Each call uses a new Timer; after the delay it posts LOADING_DONE, which lowers the shared
     * loading count by one.
     */
    private void clearLoadingSubTitleAfter(int milliSec) {

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                subtitleHandler.sendEmptyMessage(Constants.MESSAGE_LOADING_DONE);
            }
        };
        timer.schedule(task, milliSec);
    }

    /**
     * Shows an error toast instead of copying when the clipboard service is unavailable.
     */
    public void copyToClipBoard(String label, String text) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);
        if (clipboard != null)
            clipboard.setPrimaryClip(clipData);
        else
            Toaster.toastError(this, R.string.b_general_message_unknown_error, Toast.LENGTH_LONG);
    }

    // Getters and Setters
    @Override
    public Bundle getSharedData() { return sharedData; }

    // Shared Data
    protected void shareInt(String key, int value) {

        // The share* setters write into the bundle that fragments read through getSharedData, and
        // a repeated key overwrites the earlier value.
        sharedData.putInt(key, value);
    }
    protected void shareLong(String key, long value) {

        sharedData.putLong(key, value);
    }
    protected void shareString(String key, String value) {

        sharedData.putString(key, value);
    }
    protected void shareBoolean(String key, boolean value) {

        sharedData.putBoolean(key, value);
    }
    /**
     * The getters return the given default when the key is absent or holds a value of another
     * type.
     */
    public int getSharedInt(String key, int defaultValue) {

        return sharedData.getInt(key, defaultValue);
    }
    public long getSharedLong(String key, long defaultValue) {

        return sharedData.getLong(key, defaultValue);
    }
    public String getSharedString(String key, String defaultValue) {

        return sharedData.getString(key, defaultValue);
    }
    public boolean getSharedBoolean(String key, boolean defaultValue) {

        return sharedData.getBoolean(key, defaultValue);
    }

    // Menu
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The toolbar's up button hides the keyboard before leaving, so it does not stay open over
        // the previous screen.
        switch (item.getItemId()) {

            case android.R.id.home:
                hideSoftKeyboard();
                goBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: after flagNewChangeHistory with no later data update, the result is 4
     * (RESULT_CANCELED_DB_NOT_SYNCED); with no flagged change, it stays RESULT_CANCELED.
     */
    protected void goBack() {

        int result = getSpecificResult(RESULT_CANCELED);
        setResult(result);
        finish();
    }
}
