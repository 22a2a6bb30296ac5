/*
 * Runs the main tabbed screen. Five page fragments sit in a ViewPager. Requests from the fragments
 * open other activities for a result, and the results start a sync or redraw the pages. On each
 * start it hands the stored phone number and access token to the cloud wrapper, finishes if there
 * is no token, and registers a notification token if needed. It also fetches client configuration
 * at most once per CHECK_INTERVAL, checks Play services and starts a periodic background sync that
 * onStop cancels. Search text for the bill list passes through a debouncer and a main-thread
 * Handler, and filter settings come back from FilterActivity. createFragments or restoreFragments
 * must run before setupView, because setupViewPager dereferences every fragment field.
 */
package com.syrodor.view.main;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.clients.ClientsResponse;
import com.syrodor.cloud.clients.SupportContact;
import com.syrodor.cloud.clients.SupportedVersions;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.DownloadEvent;
import com.syrodor.firebase.analytics.GmsUpdateRequiredEvent;
import com.syrodor.firebase.analytics.NotificationNotRegisteredEvent;
import com.syrodor.firebase.messaging.SyrodorFIIS;
import com.syrodor.firebase.messaging.SyrodorNotification;
import com.syrodor.storage.Filter;
import com.syrodor.storage.Storage;
import com.syrodor.util.Debouncer;
import com.syrodor.util.PermissionChecker;
import com.syrodor.util.Util;
import com.syrodor.view.SyrodorActivity;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.CounterFragment;
import com.syrodor.view.account.AccountActivity;
import com.syrodor.view.account.AccountListFragment;
import com.syrodor.view.bill.BillDetailActivity;
import com.syrodor.view.bill.BillListFragment;
import com.syrodor.view.bill.IssueActivity;
import com.syrodor.view.bill.NewBillFragment;
import com.syrodor.view.filter.FilterActivity;
import com.syrodor.view.form.FormActivity;
import com.syrodor.view.form.FormListFragment;
import com.syrodor.view.general.CounterPagerAdapter;
import com.syrodor.view.setting.SettingFragment;
import com.syrodor.view.user.EditUserActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.library.VersionDetail;
import my.library.ui.Toaster;

/**
 * Acts as the listener for its fragments, the search view and the debouncer, so all their
 * callbacks land in the methods below.
 */
public class MainActivity extends SyrodorActivity implements SyrodorFragment.Listener, SearchView.OnQueryTextListener, Debouncer.Listener {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Passed to requestPermission and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CODE_READ_CONTACTS = 1;

    /**
     * These indices must match the order in which setupViewPager adds pages. They drive menu
     * visibility, the tab custom views and the routing in onInteraction.
     */
    private static final int ACCOUNT_LIST_FRAGMENT_IDX = 0;
    private static final int FORM_LIST_FRAGMENT_IDX = 1;
    private static final int NEW_BILL_FRAGMENT_IDX = 2;
    private static final int BILL_LIST_FRAGMENT_IDX = 3;
    private static final int SETTING_FRAGMENT_IDX = 4;

    /**
     * Used only by restoreFragments. A lookup that finds nothing leaves the field null, and
     * createMissedFragments then builds a fresh instance.
     */
    private static final String ACCOUNT_LIST_FRAGMENT_TAG = "MainActivity.AccountListFragment";
    private static final String FORM_LIST_FRAGMENT_TAG = "MainActivity.FormListFragment";
    private static final String NEW_BILL_FRAGMENT_TAG = "MainActivity.NewBillFragment";
    private static final String BILL_LIST_FRAGMENT_TAG = "MainActivity.BillListFragment";
    private static final String SETTING_FRAGMENT_TAG = "MainActivity.SettingFragment";

    /**
     * Intent extras read in readIntent. The bill detail opens only when both the bill id and the
     * fund id are present, because a missing id defaults to -1.
     */
    public static final String PARAM_BILL_ID_TO_SHOW = "billId";
    public static final String PARAM_FUND_ID_TO_SHOW = "fundId";
    public static final String PARAM_MESSAGE_TO_SHOW = "messageToShow";

    /**
     * Minimum gap, in milliseconds, between client-configuration fetches in checkDynamicInfo.
     */
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000;            // 1 day
    /**
     * 120,000 ms. It is both the timer period and the base for the first delay computed in
     * startPeriodicSync.
     */
    private static final int SYNC_INTERVAL = 120 * 1000;
    /**
     * Delay handed to the Debouncer built below.
     */
    private static final int DEBOUNCE_DELAY = 250;
    /**
     * With zero, any parsed latest-version date strictly earlier than now triggers the upgrade
     * suggestion.
     */
    private static final long LATEST_VERSION_PASSED_THRESHOLD = 0;

    /**
     * Time of the last successful configuration fetch. It is persisted in preferences and compared
     * in checkDynamicInfo.
     */
    private long lastCheckTime;
    private Filter filter;
    /**
     * Set by readIntent, then consumed and cleared in onStart so the detail opens once per
     * delivered intent.
     */
    private boolean shouldShowBillDetail;
    private int billIdToShow;
    private int fundIdToShow;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AccountListFragment accountFrag;
    private FormListFragment formFrag;
    private NewBillFragment newBillFrag;
    private BillListFragment billListFrag;
    private SettingFragment settingFrag;
    private MenuItem searchMenu;
    private MenuItem filterMenu;
    private Timer syncTimer;
    private TimerTask syncTask;
    private CounterPagerAdapter adapter;
    private PermissionChecker permissionChecker;

    /**
     * Notification payload taken from the intent. It is shown once in onStart and then cleared.
     */
    @Nullable
    private Bundle messageToShow;

    /**
     * Compared against the server's minimum and latest versions in checkClient.
     */
    @NonNull
    private VersionDetail currentVersion = new VersionDetail(Constants.CLIENT_VERSION);

    /**
     * Callback for getClients. On success it stores limits, the support contact and the URL
     * prefix, then decides whether to force or suggest an upgrade.
     */
    @NonNull
    private Client<ClientsResponse, ErrorResponse> checkClient = new Client<ClientsResponse, ErrorResponse>() {

        @Override
        public void onSuccess(@NonNull ClientsResponse response) {

            // Recording the time here makes the next checkDynamicInfo wait a full interval from
            // this success.
            long currentTime = System.currentTimeMillis();
            lastCheckTime = currentTime;

            SupportContact supportContact = response.getSupportContact();

            getPreferences().setLastCheckTime(lastCheckTime);
            getPreferences().setSupportContactLabel(supportContact.getLabel());
            getPreferences().setSupportContactNumber(supportContact.getNumber());
            getPreferences().setBillAmountLimitMin(response.getBillLimits().getMin());
            getPreferences().setBillAmountLimitMax(response.getBillLimits().getMax());
            getPreferences().setBillAmountLimitGenericMax(response.getBillLimits().getGenericMax());
            // Strips one or more trailing slashes, plus any whitespace after them, so "prefix/x//
            // " becomes "prefix/x". Paths such as "/download" can then be appended with a single
            // slash.
            getPreferences().setUrlPrefix(response.getUrlPrefix().replaceFirst("/+\\s*$", ""));

            SupportedVersions supportedVersions = response.getAndroid();
            VersionDetail minVer = new VersionDetail(supportedVersions.getMin());
            VersionDetail latestVer = new VersionDetail(supportedVersions.getLatest());

            // Being below the minimum forces the exit dialog. Otherwise being below the latest
            // leads to the release-date check. An invalid minimum skips straight to the latest
            // comparison.
            if (minVer.isValid() && currentVersion.compare(minVer) < 0) {

                exitFromTooOldClient();

            } else if (latestVer.isValid() && currentVersion.compare(latestVer) < 0) {

                // The date is parsed as yyyy-MM-dd in the default locale and time zone. An
                // unparseable date leaves null and suppresses the suggestion.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date latestVersionDate = null;

                try {
                    latestVersionDate = df.parse(supportedVersions.getDate());
                } catch (ParseException ignored) { }

                // A date such as "2000-01-01" parses to that day's midnight. Any later current
                // time gives a positive difference above the zero threshold, so the suggestion
                // shows. A future date gives a negative difference and nothing is shown.
                if (latestVersionDate != null && currentTime - latestVersionDate.getTime() > LATEST_VERSION_PASSED_THRESHOLD) {

                    suggestForUpgrade();
                }
            }
        }

        @Override
        public void onFailure(@NonNull ErrorResponse errorDto) {

            handleGeneralFailure(errorDto);
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable throwable) {
            return new ErrorResponse(throwable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stores intent extras now so onStart can act on them once the screen is running.
        readIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An empty default means no number is stored, and checkNotification then skips
        // registration.
        String mobileNumber = getPreferences().getUserPhoneNumber("");

        getCloudWrapper().setUserPhoneNumber(mobileNumber);
        getCloudWrapper().useAccessToken(getPreferences().getAccessToken());

        // finish() does not return early, so the remaining steps in this method still run when the
        // token is empty.
        checkActivation();
        checkNotification(mobileNumber);
        SyrodorAnalytics.setUserId(mobileNumber);

        // Fetches only when more than CHECK_INTERVAL has passed since lastCheckTime.
        checkDynamicInfo();
        checkGooglePlayServiceAvailability();
        // Restarts the timer on every start. onStop cancels it, so no timer runs while the screen
        // is stopped.
        startPeriodicSync();

        // The flag is cleared after use so a later onStart without a new intent does not reopen
        // the detail.
        if (shouldShowBillDetail) {

            showBillDetail(billIdToShow, fundIdToShow);
            shouldShowBillDetail = false;
        }

        if (messageToShow != null) {

            showNotification(SyrodorNotification.create(messageToShow));

            messageToShow = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the title on every resume and, on the bill-list page, re-checks the contacts
        // permission.
        updatePage();
    }

    @Override
    protected void onStop() {

        // Cancels the sync timer and its task before the base class stops.
        stopPeriodicSync();

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        // Inflate the menu to use in the action bar
        getMenuInflater().inflate(R.menu.main, menu);

        searchMenu = menu.findItem(R.id.action_search);
        filterMenu = menu.findItem(R.id.action_filter);

        // Assumes R.menu.main contains action_search with a SearchView as its action view.
        SearchView searchView = (SearchView) searchMenu.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("جستجو");

        // Recolors the SearchView's internal text field, found by its framework id.
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(getResources().getColor(R.color.syrodor));
        searchText.setHintTextColor(getResources().getColor(R.color.hint));

        // The menu can be created after the pager has settled on a page, so visibility is synced
        // to the current page here. updateMenu null-checks because page changes can happen before
        // the menu exists.
        updateMenu(viewPager.getCurrentItem());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_filter:

                Intent intent = new Intent(this, FilterActivity.class);
                Bundle bundle = new Bundle();

                // Copies the current filter into the extras. FilterActivity's result is read back
                // into the same object in onActivityResult.
                filter.putToBundle(bundle);

                intent.putExtras(bundle);

                // request code: filter setting
                startActivityForResult(intent, Constants.ACTION_CODE_FILTER);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Each creation starts from the default filter. It is not restored from saved state here.
        filter = Filter.getDefault();

        lastCheckTime = getPreferences().getLastCheckTime();
        // With no stored time (zero or less), the value is set exactly one interval in the past.
        // Once any further time passes, the strict comparison in checkDynamicInfo is true and the
        // first start fetches.
        if (lastCheckTime <= 0) {

            lastCheckTime = System.currentTimeMillis() - CHECK_INTERVAL;
        }

        permissionChecker = new PermissionChecker(this);
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_main);

        // setup view pager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // getFragment and updatePage depend on this adapter, so it must exist before any page
        // callback.
        adapter = new CounterPagerAdapter(getSupportFragmentManager());
        setupViewPager(viewPager, adapter);

        // setup tab layout to the viewpager
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs take titles from the adapter. updateTabIcons then replaces each tab with a
        // custom view, which needs all five tabs to exist.
        tabLayout.setupWithViewPager(viewPager);

        // update the menu/toolbar as page changes
        updatePage();
        updateTabIcons();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // getFragment casts the page to CounterFragment, and each page then sets its own
                // keyboard visibility.
                getFragment(position).setKeyboardVisibility();

                updateMenu(position);
                updatePage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    @Override
    protected void createFragments() {

        // Builds fresh fragments for a first creation. restoreFragments covers recreation.
        accountFrag = AccountListFragment.newInstance(ACCOUNT_LIST_FRAGMENT_IDX);
        formFrag = FormListFragment.newInstance(FORM_LIST_FRAGMENT_IDX);
        newBillFrag = NewBillFragment.newInstance(NEW_BILL_FRAGMENT_IDX);
        billListFrag = BillListFragment.newInstance(BILL_LIST_FRAGMENT_IDX);
        settingFrag = SettingFragment.newInstance(SETTING_FRAGMENT_IDX);
    }

    @Override
    protected void restoreFragments(Bundle savedInstanceState) {

        FragmentManager fm = getSupportFragmentManager();

        accountFrag = (AccountListFragment) fm.findFragmentByTag(ACCOUNT_LIST_FRAGMENT_TAG);
        formFrag = (FormListFragment) fm.findFragmentByTag(FORM_LIST_FRAGMENT_TAG);
        newBillFrag = (NewBillFragment) fm.findFragmentByTag(NEW_BILL_FRAGMENT_TAG);
        billListFrag = (BillListFragment) fm.findFragmentByTag(BILL_LIST_FRAGMENT_TAG);
        settingFrag = (SettingFragment) fm.findFragmentByTag(SETTING_FRAGMENT_TAG);

        // Builds a new instance for any tag that was not found, so setupViewPager never sees a
        // null fragment.
        createMissedFragments();
    }

    private void createMissedFragments() {

        if (accountFrag == null)
            accountFrag = AccountListFragment.newInstance(ACCOUNT_LIST_FRAGMENT_IDX);

        if (formFrag == null)
            formFrag = FormListFragment.newInstance(FORM_LIST_FRAGMENT_IDX);

        if (newBillFrag == null)
            newBillFrag = NewBillFragment.newInstance(NEW_BILL_FRAGMENT_IDX);

        if (billListFrag == null)
            billListFrag = BillListFragment.newInstance(BILL_LIST_FRAGMENT_IDX);

        if (settingFrag == null)
            settingFrag = SettingFragment.newInstance(SETTING_FRAGMENT_IDX);
    }

    @Nullable
    protected CounterFragment getFragment(int pageIdx) {

        // Casts whatever the adapter holds at that index. A page that is not a CounterFragment
        // would throw ClassCastException.
        return (CounterFragment) adapter.getItem(pageIdx);
    }

    @Override
    protected void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void updateMenu(int pageIdx) {

        if (searchMenu != null) {
            // Search and filter appear only on the bill-list page.
            searchMenu.setVisible(pageIdx == BILL_LIST_FRAGMENT_IDX);
        }

        if (filterMenu != null) {
            filterMenu.setVisible(pageIdx == BILL_LIST_FRAGMENT_IDX);
        }
    }

    private void updatePage() {
        // Requires viewPager and adapter to be set up. It is called from setupView, onResume and
        // page changes.
        int page = viewPager.getCurrentItem();

        setTitle(adapter.getPageTitle(page));

        if (page == BILL_LIST_FRAGMENT_IDX) {

            // Re-checks the contacts permission every time the bill-list page becomes current.
            checkReadContactPermission();
        }
    }

    private void checkReadContactPermission() {

        String rationalMessage = getString(R.string.rational_message_permission_read_contacts);

        // Any result other than granted or denied does nothing here.
        switch (permissionChecker.checkPermission(Manifest.permission.READ_CONTACTS)) {

            // granted
            case PermissionChecker.CHANGED_TO_GRANTED:

                // Turns on contact observation and refills the contact table.
                onReadContactsGranted();
                break;

            // denied
            case PermissionChecker.CHANGED_TO_DENIED:

                // Clears contact data first, then asks again with a rationale. The user's answer
                // arrives in onRequestPermissionsResult.
                onReadContactsDenied();
                requestPermission(Manifest.permission.READ_CONTACTS, rationalMessage, PERMISSION_CODE_READ_CONTACTS);

                break;
        }

    }

    private void updateTabIcons() {

        // getTabAt returns null for a missing index, so this needs exactly the five pages added in
        // setupViewPager. It is re-run from onDataUpdated.
        tabLayout.getTabAt(ACCOUNT_LIST_FRAGMENT_IDX).setCustomView(R.layout.tab_layout_account);
        tabLayout.getTabAt(FORM_LIST_FRAGMENT_IDX).setCustomView(R.layout.tab_layout_form);
        tabLayout.getTabAt(NEW_BILL_FRAGMENT_IDX).setCustomView(R.layout.tab_layout_new_bill);
        tabLayout.getTabAt(BILL_LIST_FRAGMENT_IDX).setCustomView(R.layout.tab_layout_log);
        tabLayout.getTabAt(SETTING_FRAGMENT_IDX).setCustomView(R.layout.tab_layout_setting);
    }

    private void setupViewPager(@NonNull ViewPager viewPager, @NonNull CounterPagerAdapter adapter) {

        // Each listener is set before the page is added, so interactions reach onInteraction. The
        // order of addPage calls fixes the index constants.
        accountFrag.setListener(this);
        adapter.addPage(accountFrag, "حساب بانکی");

        formFrag.setListener(this);
        adapter.addPage(formFrag, "درگاه شخصی");

        newBillFrag.setListener(this);
        adapter.addPage(newBillFrag, "باهمتا");

        billListFrag.setListener(this);
        adapter.addPage(billListFrag, "تراکنش\u200cها");

        settingFrag.setListener(this);
        adapter.addPage(settingFrag, "تنظیمات");

        viewPager.setAdapter(adapter);

        // Opens on the new-bill page.
        viewPager.setCurrentItem(NEW_BILL_FRAGMENT_IDX);
    }

    /**
     * The request code is returned to onActivityResult. ACTION_CODE_NEW_ACCOUNT_BY_FORM chains
     * into addForm there.
     */
    private void addAccount(int addAccountCode) {

        Intent activityIntent = new Intent(MainActivity.this, AccountActivity.class);

        startActivityForResult(activityIntent, addAccountCode);
    }

    private void addForm() {

        Intent activityIntent = new Intent(MainActivity.this, FormActivity.class);

        startActivityForResult(activityIntent, Constants.ACTION_CODE_NEW_FORM);
    }

    @Override
    public void onInteraction(int pageIdx, @NonNull SyrodorFragment.InteractionData interactionData) {

        // only requests (success data) are handled
        if (interactionData.type == SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS) {

            // Routes by the page that raised the request, then by its code. Codes not listed are
            // ignored.
            switch (pageIdx) {

                case ACCOUNT_LIST_FRAGMENT_IDX:

                    switch (interactionData.code) {

                        case Constants.ACTION_CODE_NEW_ACCOUNT:

                            addAccount(Constants.ACTION_CODE_NEW_ACCOUNT);
                            break;

                        case Constants.ACTION_CODE_REFRESH:

                            // A refresh request from the account list starts a background sync.
                            syncInBackground();

                            break;
                    }

                    break;

                case FORM_LIST_FRAGMENT_IDX:

                    switch (interactionData.code) {

                        case Constants.ACTION_CODE_NEW_FORM:

                            addForm();
                            break;

                        case Constants.ACTION_CODE_NEW_ACCOUNT_BY_FORM:

                            // When this activity returns, onActivityResult calls addForm whatever
                            // the result code.
                            addAccount(Constants.ACTION_CODE_NEW_ACCOUNT_BY_FORM);
                            break;
                    }

                    break;

                // Any request from the new-bill page opens the issue screen with the fragment's
                // extras. Its result comes back as request ACTION_CODE_NEW_BILL.
                case NEW_BILL_FRAGMENT_IDX:

                    Intent activityIntent = new Intent(MainActivity.this, IssueActivity.class);

                    activityIntent.putExtras(interactionData.extra);

                    startActivityForResult(activityIntent, Constants.ACTION_CODE_NEW_BILL);

                    break;

                case BILL_LIST_FRAGMENT_IDX:

                    switch (interactionData.code) {

                        case Constants.ACTION_CODE_SHOW_BILL_DETAIL:

                            // The keys "BillId" and "FundId" match the extras that showBillDetail
                            // writes. getInt gives 0 if a key is absent.
                            showBillDetail(interactionData.extra.getInt("BillId"), interactionData.extra.getInt("FundId"));

                            break;
                    }

                    break;

                case SETTING_FRAGMENT_IDX:

                    switch (interactionData.code) {

                        case Constants.ACTION_CODE_EDIT_USER:

                            editUser();
                            break;

                        case Constants.ACTION_CODE_DEACTIVATE:

                            // Deactivation happens only after the confirmation dialog.
                            deactivateUponConfirm();
                            break;
                    }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // filter setting
            case Constants.ACTION_CODE_FILTER:

                // The filter is updated in place and pushed to the bill list. A canceled result
                // leaves it unchanged.
                if (resultCode == Activity.RESULT_OK) {

                    filter.readFromIntent(data);
                    billListFrag.applyFilterSetting(filter);
                }

                return;

            // bill issue
            case Constants.ACTION_CODE_NEW_BILL:

                if (resultCode == Activity.RESULT_OK) {

                    // clear input fields of the bill request page

                    newBillFrag.reset();

                    // Syncs after a new bill so the lists pick it up.
                    syncInBackground();

                    Toaster.toastInfo(this, R.string.new_bill_success, Toast.LENGTH_LONG);
                }

                return;

            // account added from the form page, continue with adding a form
            case Constants.ACTION_CODE_NEW_ACCOUNT_BY_FORM:

                // Runs whether or not the account activity succeeded, and then falls through to
                // the result-code handling below.
                addForm();

                break;

            // These codes have no step of their own and go straight to the result-code handling
            // below.
            case Constants.ACTION_CODE_SHOW_BILL_DETAIL:
            case Constants.ACTION_CODE_NEW_ACCOUNT:
            case Constants.ACTION_CODE_VIEW_ACCOUNT:
            case Constants.ACTION_CODE_NEW_FORM:
            case Constants.ACTION_CODE_VIEW_FORM:
            case Constants.ACTION_CODE_EDIT_USER:

                break;

            default:

                // Unknown request codes stop here without syncing or redrawing.
                return;
        }

        // Reached only for ACTION_CODE_NEW_ACCOUNT_BY_FORM and the pass-through codes. The
        // DB_NOT_SYNCED results start a sync, the DB_HAS_NEW_CHANGES results only redraw from the
        // stored data, and any other code does nothing.
        if (resultCode != Activity.RESULT_OK) {

            // These RESULT_* values come from the base activity.
            switch (resultCode) {

                case RESULT_OK_DB_NOT_SYNCED:
                case RESULT_CANCELED_DB_NOT_SYNCED:

                    syncInBackground();

                    break;

                case RESULT_OK_DB_HAS_NEW_CHANGES:
                case RESULT_CANCELED_DB_HAS_NEW_CHANGES:

                    // update all UI contents from new DB (no sync)

                    onDataUpdated();

                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);

        // Must come before readIntent, because readIntent reads the ids and the message through
        // getIntent().
        setIntent(intent);

        readIntent(intent);
    }

    private void readIntent(@NonNull Intent intent) {

        // -1 marks a missing id. For example, a bill id of 5 with no fund id leaves
        // shouldShowBillDetail false.
        billIdToShow = getIntent().getIntExtra(PARAM_BILL_ID_TO_SHOW, -1);
        fundIdToShow = getIntent().getIntExtra(PARAM_FUND_ID_TO_SHOW, -1);

        shouldShowBillDetail = billIdToShow != -1 && fundIdToShow != -1;

        messageToShow = getIntent().getBundleExtra(PARAM_MESSAGE_TO_SHOW);

        // Get the intent, verify the action and get the query
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The query from a search intent goes straight to the bill list without the debouncer.
            String query = intent.getStringExtra(SearchManager.QUERY);

            setSearchPattern(query);
        }
    }

    /**
     * Starts BillDetailActivity with the ids under "BillId" and "FundId". The result returns as
     * ACTION_CODE_SHOW_BILL_DETAIL and passes through to the result-code handling.
     */
    public void showBillDetail(int billId, int fundId) {

        Intent activityIntent = new Intent(MainActivity.this, BillDetailActivity.class);

        activityIntent.putExtra("BillId", billId);
        activityIntent.putExtra("FundId", fundId);

        startActivityForResult(activityIntent, Constants.ACTION_CODE_SHOW_BILL_DETAIL);
    }

    private void startPeriodicSync() {

        // Cancels any earlier timer, so repeated starts never leave two timers running.
        stopPeriodicSync();

        syncTimer = new Timer();

        syncTask = new TimerTask() {

            @Override
            public void run() {

                // Each tick starts a new thread that runs sync, so the timer thread only launches
                // work.
                Runnable backgroundJob = new Runnable() {

                    @Override
                    public void run() {

                        MainActivity.this.sync();
                    }
                };

                new Thread(backgroundJob).start();
            }
        };

        // lastSyncTime comes from the base class. For example, a sync 30,000 ms ago gives a delay
        // of 90,000 ms, and one 200,000 ms ago gives 0, with ticks every 120,000 ms after that.
        long dt = System.currentTimeMillis() - lastSyncTime;
        long delay = dt < SYNC_INTERVAL ? SYNC_INTERVAL - dt : 0;

        syncTimer.schedule(syncTask, delay, SYNC_INTERVAL);
    }

    private void stopPeriodicSync() {

        // A cancelled Timer cannot be scheduled again, so both fields are nulled and
        // startPeriodicSync creates new ones.
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer.purge();
        }

        if (syncTask != null) {
            syncTask.cancel();
        }

        syncTimer = null;
        syncTask = null;
    }

    @Override
    protected void onDataUpdated() {
        // After the base redraw, the tab custom views are re-applied.
        super.onDataUpdated();

        updateTabIcons();
    }

    private void editUser() {

        Intent activityIntent = new Intent(MainActivity.this, EditUserActivity.class);

        // Passes the stored user name under "UserName" to prefill the edit screen.
        activityIntent.putExtra("UserName", getStorage().getUserName());

        startActivityForResult(activityIntent, Constants.ACTION_CODE_EDIT_USER);
    }

    private void checkDynamicInfo() {

        long currentTime = System.currentTimeMillis();

        // Uses a strict comparison against CHECK_INTERVAL. The result arrives in checkClient.
        if (currentTime - lastCheckTime > CHECK_INTERVAL) {

            getCloudWrapper().getClients(checkClient);
        }
    }

    @Override
    protected void onSuccessDiff(DiffResponse response) {
        super.onSuccessDiff(response);

        // Each successful diff also re-runs the configuration check, which fetches only if the
        // interval has passed.
        checkDynamicInfo();
    }

    @Override
    protected void onDiffDone(boolean success) {
        super.onDiffDone(success);

        // Tells the current page that refreshing is finished, whether or not the diff succeeded.
        getFragment(viewPager.getCurrentItem()).onRefreshingDone();
    }

    /**
     * The dialog cannot be dismissed, so the user must either upgrade or leave the screen.
     */
    private void exitFromTooOldClient() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        String message = getString(R.string.message_too_old_client) + " " + getString(R.string.message_do_you_want_to_do_it_now);

        builder.setMessage(message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        upgrade();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        finish();
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The confirmation can be dismissed by back or by an outside touch. Only the positive button
     * deactivates.
     */
    private void deactivateUponConfirm() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.message_deactivation_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        deactivateApp();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, but the negative button just
     * closes it and the user stays.
     */
    private void suggestForUpgrade() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.message_newer_client_is_available)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        upgrade();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void checkActivation() {
        // An empty access token means the app is not activated, so the screen closes.
        if (getPreferences().getAccessToken().equals("")) {

            finish();
        }
    }

    private void checkNotification(@NonNull String mobileNumber) {

        // Registers only when nothing is registered yet and a phone number is known. An empty
        // stored token is logged and then fetched from SyrodorFIIS. A null token skips
        // registration.
        if (!getPreferences().isNotificationRegistered() && !"".equals(mobileNumber)) {

            String token = getPreferences().getNotificationToken("");

            if (token.equals("")) {

                SyrodorAnalytics.logEvent(new NotificationNotRegisteredEvent(mobileNumber));

                token = SyrodorFIIS.getToken();
            }

            if (token != null) {

                SyrodorFIIS.registerNotificationToken(token);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks the array lengths before reading index 0, because the result arrays can be empty.
        if (requestCode == PERMISSION_CODE_READ_CONTACTS && permissions.length > 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                onReadContactsGranted();
            } else {

                onReadContactsDenied();
            }
        }
    }

    private void onReadContactsGranted() {

        // Enables contact observation, then rebuilds the stored contact table.
        Storage.observeContacts(getApplicationContext(), true);

        getStorage().updateContactTable();
    }

    private void onReadContactsDenied() {

        // Disables contact observation and empties the stored contact table.
        Storage.observeContacts(getApplicationContext(), false);

        getStorage().clearContactTable();
    }

    /**
     * Intentionally empty; action requests are not used by this screen.
     */
    @Override
    public void onActionRequest(int pageIdx, int code) {
    }

    /**
     * Returning false lets the SearchView run its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing
        return false;
    }

    /**
     * Calls back onCall once triggered by onQueryTextChange.
     */
    @NonNull
    Debouncer debouncer = new Debouncer(DEBOUNCE_DELAY, this);
    /**
     * Holds the latest normalized query. The handler reads it at delivery time, so the newest text
     * wins.
     */
    String searchPattern = "";

    @Override
    public boolean onQueryTextChange(String newText) {

        // Normalizes the text through the two Util helpers before storing it, then triggers the
        // debouncer instead of updating the list directly.
        searchPattern = Util.toLatinDigits(Util.getNormalizedPersianLettersOnly(newText));

        debouncer.trig();

        return true;
    }

    @Override
    public void onCall() {

        // A no-argument Handler binds to the looper of the thread that creates the activity, so
        // this moves the update onto that thread whichever thread calls onCall.
        debounceHandler.sendEmptyMessage(0);
    }

    @NonNull
    private Handler debounceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            setSearchPattern(searchPattern);
        }
    };

    private void setSearchPattern(String searchPattern) {

        // Requires billListFrag to be set. The fragment applies the pattern to its list.
        billListFrag.setSearchPattern(searchPattern);
    }

    private void checkGooglePlayServiceAvailability() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // Any result other than SUCCESS logs an event and blocks the screen with one of two
        // dialogs.
        int connResult = apiAvailability.isGooglePlayServicesAvailable(this);
        if (connResult != ConnectionResult.SUCCESS) {

            SyrodorAnalytics.logEvent(new GmsUpdateRequiredEvent());

            String xyz;

            try {
                // Reads the installed Play services version. If the package is missing, the
                // fallback derives the name from the SDK level and ABI.
                PackageInfo gmsPackageInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);

                xyz = obtainXYZ(gmsPackageInfo);
            } catch (PackageManager.NameNotFoundException nnfe) {

                xyz = obtainXYZ();
            }

            // With no file name available, the only choice is OK, which finishes the screen.
            if (xyz == null || xyz.equals("")) {

                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(getString(R.string.message_play_service_unavailable))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                finish();
                            }
                        });

                // 3. Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            } else {

                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // 2. Chain together various setter methods to set the dialog characteristics
                final String xyzApk = xyz + ".apk";
                builder.setMessage(getString(R.string.message_download_play_service))
                        .setPositiveButton(R.string.button_download_from_syrodor, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // Builds the stored URL prefix (trailing slashes trimmed in
                                // checkClient), then "/download/gms/" and the file name. For "440"
                                // the path ends in "/download/gms/440.apk".
                                String url = getPreferences().getUrlPrefix() + "/download";
                                url += "/gms/" + xyzApk;

                                SyrodorAnalytics.logEvent(new DownloadEvent(url));

                                browseUrl(url, "Popup");

                                // Finishes right after opening the browser, whichever button is
                                // pressed.
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                finish();
                            }
                        });

                // 3. Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    /**
     * Applies sXYZPattern to versionName and takes the first match. The three digits come from
     * group 1 or group 2. A leading 7 then becomes 4, and on SDK 21 or 22 a leading 4 becomes 2.
     * For example, "(723-" gives "723", then "423", and "223" on SDK 22. No match returns "".
     */
    private String obtainXYZ(@NonNull PackageInfo gmsPackageInfo) {
        String xyzStr = "";

        Matcher matcher = sXYZPattern.matcher(gmsPackageInfo.versionName);

        if (matcher.find()) {

            // groupCount is always 2 for this pattern, so both inner checks run whenever find
            // succeeds.
            if (matcher.groupCount() >= 1) {

                xyzStr = matcher.group(1);

                // Only one side of the alternation takes part in a match, so group 1 is null when
                // the "- ddd)" form matched.
                if (xyzStr == null && matcher.groupCount() >= 2) {

                    xyzStr = matcher.group(2);
                }

                if (xyzStr == null) {

                    xyzStr = "";
                }
            }
        }

        xyzStr = xyzStr.replaceFirst("^7", "4");
        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            xyzStr = xyzStr.replaceFirst("^4", "2");
        }

        return xyzStr;
    }

    @NonNull
    private String obtainXYZ() {
        String xyzStr = "";

        String xx = "";
        String y = "";
        String z = "0";

        // The three branches cover every SDK level and z is always "0", so the result is empty
        // only when the ABI is not listed.
        if (Build.VERSION.SDK_INT < 21)                     // Ice Cream Sandwich - Jelly Bean - KitKat
            xx = "0";
        else if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22)      // Lollipop
            xx = "2";
        else if (Build.VERSION.SDK_INT > 22)                  // Marshmallow and later
            xx = "4";

        // An ABI not listed here leaves y empty, the method returns "", and the caller shows the
        // dialog without a download.
        switch (Build.CPU_ABI) {

            case "armeabi":
                y = "1";
                break;
            case "armeabi-v7a":
                y = "3";
                break;
            case "arm64-v8a":
                y = "4";
                break;
            case "mips":
                y = "5";
                break;
            case "x86":
                y = "7";
                break;
            case "x86_64":
                y = "8";
                break;
        }

        if (!xx.equals("") && !y.equals("") && !z.equals(""))
            xyzStr = xx + y + z;

        return xyzStr;
    }

    /**
     * Matches "(" then three digits, optional spaces and "-", or "-" then optional spaces, three
     * digits and ")". For example, "a (123 -" captures "123" in group 1, and "- 456)" captures
     * "456" in group 2.
     */
    public static final String PATTERN_XYZ = "\\((\\d\\d\\d) *-|- *(\\d\\d\\d)\\)";
    public static final Pattern sXYZPattern = Pattern.compile(PATTERN_XYZ);
}
