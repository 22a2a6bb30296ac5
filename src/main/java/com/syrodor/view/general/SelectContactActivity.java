/*
 * Activity that hosts one contact-selection fragment and returns the chosen numbers to its caller.
 * Intent extras for title, action label, single mode and preselected numbers are read in
 * initialize and copied into the fragment's arguments when the fragment is first created; after
 * recreation the fragment is found again by its tag. On each resume the READ_CONTACTS permission
 * is rechecked. A grant or denial turns contact observation on or off, refills or clears the
 * stored contact table, and refreshes the fragment. When the fragment reports its payer list, a
 * non-empty list is returned as RESULT_OK under "UserNumber" and the activity finishes, while an
 * empty one shows an error toast.
 */
package com.syrodor.view.general;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.util.PermissionChecker;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectContactActivity extends SinglePaneMultiFragmentActivity {

    public static final String PARAM_ACTION_LABEL = "ActionLabel";
    /**
     * The key's value is "UserNumber", yet it carries the list of numbers both in the incoming
     * intent and in the returned result.
     */
    public static final String PARAM_CONTACT_LIST = "UserNumber";
    public static final String PARAM_DATA_BUNDLE = "DataBundle";
    public static final String PARAM_FUND_ID = "FundId";
    public static final String PARAM_IS_SINGLE_MODE = "IsSingleMode";
    public static final String PARAM_TITLE = "Title";
    public static final String LOG_TAG = "SelectContactActivity";
    /**
     * Accepts a mobile number that is 9 followed by nine digits, optionally preceded by one
     * prefix: +98, 0098, 98 or 0, which group 1 captures. For example, "+989121234567" gives group
     * 1 "+98".
     */
    private static final String PATTERN_USER_INPUT_PHONE_NUMBER = "^((?:\\+|00)?98|0)?9[0-9]{9}$";
    private static final int PERMISSION_CODE_READ_CONTACTS = 1;
    private static final int SELECT_CONTACT_FRAGMENT_ID = 1;
    private static final String TAG_SELECT_CONTACT_FRAGMENT = "SelectContactFragment";
    private static final Pattern pattern_phone_number = Pattern.compile(PATTERN_USER_INPUT_PHONE_NUMBER);
    private String title;
    private String actionLabel;
    private boolean isSingleMode;
    private ArrayList<String> passedNumberList;
    private SelectContactFragment fragContact;
    private PermissionChecker permissionChecker;
    @Nullable
    private ArrayList<String> contactList;

    @Nullable
    @Override
    protected String getSharingText() {
        return null;
    }

    @Nullable
    @Override
    protected String getSharingTitle() {
        return null;
    }

    @Override
    protected void createInstance() {
        super.createInstance();

        // The fragment is created only if none exists yet, then pushed under the tag that
        // restoreInstance later searches for.
        createMissedFragments();
        pushFragment(fragContact, TAG_SELECT_CONTACT_FRAGMENT);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The activity title follows the current fragment each time fragments resume.
        showFragment();
    }

    @Override
    protected void initialize() {
        super.initialize();

        Intent intent = getIntent();
        title = intent.getStringExtra(PARAM_TITLE);
        actionLabel = intent.getStringExtra(PARAM_ACTION_LABEL);
        isSingleMode = intent.getBooleanExtra(PARAM_IS_SINGLE_MODE, false);
        passedNumberList = intent.getStringArrayListExtra(PARAM_CONTACT_LIST);

        permissionChecker = new PermissionChecker(this);
    }

    private void createMissedFragments() {
        if (fragContact == null) {
            fragContact = SelectContactFragment.newInstance(SELECT_CONTACT_FRAGMENT_ID);
            fragContact.setInputMode(SyrodorFragment.AUTO_FOCUS_ON);

            Bundle data = fragContact.getArguments();
            data.putString("Title", title);
            data.putBoolean(PARAM_IS_SINGLE_MODE, isSingleMode);
            // The preselected numbers are passed to the fragment under "ContactList", not under
            // this activity's "UserNumber" extra key.
            data.putStringArrayList("ContactList", passedNumberList);
            data.putString("ActionLabel", actionLabel);
            fragContact.setData(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecking on every resume means a permission change made while the activity was paused
        // is acted on when it returns.
        checkReadContactPermission();
    }

    private void checkReadContactPermission() {
        String rational = getString(R.string.rational_message_permission_read_contacts);

        // A change to granted runs the granted path and a change to denied requests the permission
        // with a rationale. Any other result does nothing here.
        switch (permissionChecker.checkPermission(Manifest.permission.READ_CONTACTS)) {
            case PermissionChecker.CHANGED_TO_GRANTED:
                onReadContactsGranted();
                break;
            case PermissionChecker.CHANGED_TO_DENIED:
                requestPermission(Manifest.permission.READ_CONTACTS, rational, PERMISSION_CODE_READ_CONTACTS);
                break;
            default:
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grant) {
        // Only the first entry is examined, because this request code asks for a single
        // permission.
        if (requestCode == PERMISSION_CODE_READ_CONTACTS && perms.length > 0 && grant.length > 0) {
            if (grant[0] == PackageManager.PERMISSION_GRANTED) {
                onReadContactsGranted();
            } else {
                onReadContactsDenied();
            }
        }
    }

    private void onReadContactsGranted() {
        // Granting starts contact observation and repopulates the contact table before the
        // fragment re-queries it.
        Storage.observeContacts(getApplicationContext(), true);
        getStorage().updateContactTable();

        if (fragContact != null) {
            fragContact.refresh();
        }
    }

    private void onReadContactsDenied() {
        // Denial stops observation and empties the table, so previously read contacts no longer
        // appear in the list.
        Storage.observeContacts(getApplicationContext(), false);
        getStorage().clearContactTable();

        if (fragContact != null)
            fragContact.refresh();
    }

    @Override
    protected void showFragment() {
        super.showFragment();

        SyrodorFragment fragment = getCurrentFragment();
        if (fragment != null)
            setTitle(fragment.getTitle());
    }

    @Override
    public void onInteraction(int interactionId, @NonNull SyrodorFragment.InteractionData data) {
        Log.d(LOG_TAG, "Listener is called. The interactionId is " + interactionId);
        switch (interactionId) {
            case SELECT_CONTACT_FRAGMENT_ID:
                handleSelectPayerResult(data);
                break;
            default:
                break;
        }

    }

    private void handleSelectPayerResult(@NonNull SyrodorFragment.InteractionData data) {

        // "PayerList" is the key under which the fragment reports the chosen numbers; a null or
        // empty list counts as no choice.
        contactList = data.extra.getStringArrayList("PayerList");

        if (contactList != null && contactList.size() > 0) {
            returnSelected();
        } else {
            //User is about to continue without any payer selected
            toastError(getString(R.string.b_select_contact_message_select_a_contact));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void restoreInstance(@NonNull Bundle bundle) {
        super.restoreInstance(bundle);

        fragContact = (SelectContactFragment) getSupportFragmentManager().findFragmentByTag(TAG_SELECT_CONTACT_FRAGMENT);
        createMissedFragments();
    }

    public void onPatternChanged(@NonNull String pattern) {
        Matcher patternMatcher = pattern_phone_number.matcher(pattern);
        // Example: "09121234567" gives group 1 "0", which leaves "9121234567" and then
        // "989121234567". With no prefix typed, group 1 is null and the input is used as it
        // stands. Escaping "+" stops replaceFirst from reading it as a regex quantifier.
        if (patternMatcher.find() && patternMatcher.groupCount() >= 1) {
            // Strip the matched prefix and put the number in the 98 country code form
            String operatorNumber = patternMatcher.group(1);
            String phoneNumber = (operatorNumber != null) ?
                    pattern.replaceFirst(operatorNumber.replace("+", "\\+"), "") : pattern;
            phoneNumber = "98" + phoneNumber;
        }
    }


    private void returnSelected() {

        // contactList is non-null here, because handleSelectPayerResult calls this only after
        // checking it.
        if (contactList.size() > 0) {
            Intent intent = new Intent();
            // The numbers go back under "UserNumber", the same key used to pass them in.
            intent.putExtra(PARAM_CONTACT_LIST, contactList);
            setResult(RESULT_OK, intent);
            finish();

        } else {
            toastError(R.string.b_select_contact_message_select_a_contact);
        }
    }


}
