/*
 * Keeps app settings in a private SharedPreferences file and mirrors each one in a field, so reads
 * come from memory while every setter writes the file and then the field. initialize must run once
 * before getInstance, which otherwise returns null; the constructor opens the file named by
 * Constants.APP_PREFERENCES_NAME and loads every field through readPreferences. The support
 * contact label, the support contact number and the toman flag also tell registered Observers when
 * their cached value changes, passing a Bundle keyed by the preference key. clearPreferences
 * removes stored keys and reloads, putting the fields back to their defaults.
 */
package com.syrodor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * A class that manages keys/values in the application shared preferences.
 * Also keeps the values in fields for later use.
 */
public class Preferences {

    /**
     * Observers are kept in registration order; the same observer added twice is called twice, and
     * each removeObserver call drops one occurrence.
     */
    private ArrayList<Observer> observerList = new ArrayList<>();

    /**
     * The application preferences.
     */
    private SharedPreferences pref;
    /**
     * DEFAULT_DOMAIN is the fallback for urlPrefix both when nothing is stored and, in
     * getUrlPrefix, when the cached value is null or empty; DEFAULT_API_URL is only the read
     * default for remoteConfigApiUrl.
     */
    private static final String DEFAULT_API_URL = "https://api.syrodor.com";
    private static final String DEFAULT_DOMAIN = "https://syrodor.com";

    // Preferences keys
    public static final String PREF_ON_BOARDING_STATUS = "OnBoardingStatus";
    public static final String PREF_REQUEST_TOKEN = "RequestToken";
    public static final String PREF_ACCESS_TOKEN = "AccessToken";
    public static final String PREF_PHONE_NUMBER = "PhoneNumber";
    public static final String PREF_LAST_UPDATE_TIME = "LastUpdateTime";
    public static final String PREF_LAST_CHECK_TIME = "LastCheckTime";
    public static final String PREF_SUPPORT_CONTACT_LABEL = "SupportContactLabel";
    public static final String PREF_SUPPORT_CONTACT_NUMBER = "SupportContactNumber";
    public static final String PREF_BILL_AMOUNT_LIMIT_MIN = "BillAmountLimitMin";
    public static final String PREF_BILL_AMOUNT_LIMIT_MAX = "BillAmountLimitMax";
    public static final String PREF_BILL_AMOUNT_LIMIT_GENERIC_MAX = "BillAmountLimitGenericMax";
    public static final String PREF_IS_SINGLE_CONTACT_SELECT_MODE = "IsSingleContactSelectMode";
    public static final String PREF_IS_PERMISSIONS_CHECKED = "IsPermissionsChecked";
    public static final String PREF_IS_NOTIF_REGISTERED = "IsNotifRegistered";
    public static final String PREF_NOTIF_TOKEN = "NotifToken";
    public static final String PREF_SHOULD_USE_TOMAN = "ShouldUseToman";
    public static final String PREF_URL_PREFIX = "UrlPrefix";
    public static final String PREF_REMOTE_CONFIG_LAST_TRY = "RemoteConfigLastTry";
    public static final String PREF_REMOTE_CONFIG_API_URL = "RemoteConfigApiUrl";
    public static final String PREF_REMOTE_CONFIG_URL = "RemoteConfigUrl";


    /**
     * Each cached field mirrors one PREF_* key and is refreshed only by readPreferences or the
     * matching setter, so writes made to the same file by other code are not seen until
     * clearPreferences reloads.
     */
    @Nullable
    private String onBoardingStatus;
    @Nullable
    private String requestToken;
    @Nullable
    private String accessToken;
    @Nullable
    private String userPhoneNumber;
    @Nullable
    private String lastUpdateTime;
    private long lastCheckTime;
    private String supportContactLabel;
    private String supportContactNumber;
    private long billAmountLimitMin;
    private long billAmountLimitMax;
    private long billAmountLimitGenericMax;
    private boolean isPermissionsChecked;
    private boolean isNotificationRegistered;
    @Nullable
    private String notificationToken;
    private boolean shouldUseToman;
    private String urlPrefix;
    private long remoteConfigLastTry;
    @Nullable
    private String remoteConfigApiUrl;
    @Nullable
    private String remoteConfigUrl;

    /**
     * sInstance stays null until initialize runs; getInstance never creates it.
     */
    private static Preferences sInstance;

    @NonNull
    public static Preferences getInstance() {
        return sInstance;
    }

    /**
     * Later calls keep the existing instance and ignore their Context.
     */
    public static void initialize(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new Preferences(context);
        }
    }

    private Preferences(@NonNull Context context) {
        // MODE_PRIVATE keeps the file to this app; readPreferences must follow so the getters see
        // stored values rather than Java field defaults.
        pref = context.getSharedPreferences(Constants.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        readPreferences();
    }

    /**
     * Missing string keys load as empty strings, which the getters turn into the caller's default;
     * missing longs load as 0, missing amount limits as Long.MAX_VALUE, and missing booleans as
     * false.
     */
    private void readPreferences() {
        if (pref != null) {
            onBoardingStatus = pref.getString(PREF_ON_BOARDING_STATUS, "");
            requestToken = pref.getString(PREF_REQUEST_TOKEN, "");
            accessToken = pref.getString(PREF_ACCESS_TOKEN, "");
            userPhoneNumber = pref.getString(PREF_PHONE_NUMBER, "");
            lastUpdateTime = pref.getString(PREF_LAST_UPDATE_TIME, "");
            lastCheckTime = pref.getLong(PREF_LAST_CHECK_TIME, 0);
            // The support contact values and the toman flag go through their setters, which write
            // the value back to the file and notify observers when it differs from the cached one;
            // at construction the observer list is empty, so only a later reload from
            // clearPreferences can fire notifications.
            setSupportContactLabel(pref.getString(PREF_SUPPORT_CONTACT_LABEL, ""));
            setSupportContactNumber(pref.getString(PREF_SUPPORT_CONTACT_NUMBER, ""));
            // getLong throws ClassCastException when a key holds a non-long value; any such
            // failure resets all three limits together, in the file and in the fields, even if
            // earlier reads in this block succeeded.
            try {
                billAmountLimitMin = pref.getLong(PREF_BILL_AMOUNT_LIMIT_MIN, 0);
                billAmountLimitMax = pref.getLong(PREF_BILL_AMOUNT_LIMIT_MAX, Long.MAX_VALUE);
                billAmountLimitGenericMax = pref.getLong(PREF_BILL_AMOUNT_LIMIT_GENERIC_MAX, Long.MAX_VALUE);
            } catch (ClassCastException e) {
                pref.edit().remove(PREF_BILL_AMOUNT_LIMIT_MIN)
                        .remove(PREF_BILL_AMOUNT_LIMIT_MAX)
                        .remove(PREF_BILL_AMOUNT_LIMIT_GENERIC_MAX)
                        .apply();
                billAmountLimitMin = 0;
                billAmountLimitMax = Long.MAX_VALUE;
                billAmountLimitGenericMax = Long.MAX_VALUE;
            }
            isPermissionsChecked = pref.getBoolean(PREF_IS_PERMISSIONS_CHECKED, false);
            isNotificationRegistered = pref.getBoolean(PREF_IS_NOTIF_REGISTERED, false);
            notificationToken = pref.getString(PREF_NOTIF_TOKEN, "");
            setUseToman(pref.getBoolean(PREF_SHOULD_USE_TOMAN, false));
            urlPrefix = pref.getString(PREF_URL_PREFIX, DEFAULT_DOMAIN);
            remoteConfigLastTry = pref.getLong(PREF_REMOTE_CONFIG_LAST_TRY, 0);
            remoteConfigApiUrl = pref.getString(PREF_REMOTE_CONFIG_API_URL, DEFAULT_API_URL);
            remoteConfigUrl = pref.getString(PREF_REMOTE_CONFIG_URL, "");
            // The Crashlytics user identifier follows the stored phone number, which is empty when
            // none is saved.
            Crashlytics.setUserIdentifier(userPhoneNumber);
        }
    }

    /**
     * Every key read here is removed except PREF_REMOTE_CONFIG_URL, so remoteConfigUrl keeps its
     * value across a clear; PREF_IS_SINGLE_CONTACT_SELECT_MODE is removed although this class
     * never reads it.
     */
    public void clearPreferences() {
        pref.edit()
                .remove(PREF_ON_BOARDING_STATUS)
                .remove(PREF_PHONE_NUMBER)
                .remove(PREF_REQUEST_TOKEN)
                .remove(PREF_ACCESS_TOKEN)
                .remove(PREF_LAST_UPDATE_TIME)
                .remove(PREF_LAST_CHECK_TIME)
                .remove(PREF_SUPPORT_CONTACT_LABEL)
                .remove(PREF_SUPPORT_CONTACT_NUMBER)
                .remove(PREF_BILL_AMOUNT_LIMIT_MIN)
                .remove(PREF_BILL_AMOUNT_LIMIT_MAX)
                .remove(PREF_BILL_AMOUNT_LIMIT_GENERIC_MAX)
                .remove(PREF_IS_SINGLE_CONTACT_SELECT_MODE)
                .remove(PREF_IS_PERMISSIONS_CHECKED)
                .remove(PREF_IS_NOTIF_REGISTERED)
                .remove(PREF_NOTIF_TOKEN)
                .remove(PREF_SHOULD_USE_TOMAN)
                .remove(PREF_URL_PREFIX)
                .remove(PREF_REMOTE_CONFIG_LAST_TRY)
                .remove(PREF_REMOTE_CONFIG_API_URL)
                .apply();
        // apply() updates the in-memory map at once, so this reload already sees the removals and
        // restores every cached field to its default; observers hear of support contact values
        // that become empty and of the toman flag going from true to false.
        readPreferences();
    }

    //GETTER METHODS
    public boolean isOnBoardingDone() {
        // Any status other than the empty string, null included, counts as done.
        return !"".equals(onBoardingStatus);
    }

    @NonNull
    public String getRequestToken() {
        return getRequestToken("");
    }

    /**
     * Null and empty both yield defaultValue; for example getRequestToken("none") returns "none"
     * before any token is saved. The other String getters with a defaultValue parameter follow the
     * same rule.
     */
    @NonNull
    public String getRequestToken(@NonNull String defaultValue) {
        return requestToken == null || requestToken.equals("")
                ? defaultValue : requestToken;
    }

    @NonNull
    public String getAccessToken() {
        return getAccessToken("");
    }

    @NonNull
    public String getAccessToken(@NonNull String defaultValue) {
        return accessToken == null || accessToken.equals("")
                ? defaultValue : accessToken;
    }

    @NonNull
    public String getUserPhoneNumber() {
        return getUserPhoneNumber("");
    }

    @NonNull
    public String getUserPhoneNumber(@NonNull String defaultValue) {
        return userPhoneNumber == null || userPhoneNumber.equals("")
                ? defaultValue : userPhoneNumber;
    }

    @NonNull
    public String getLastUpdateTime() {
        return getLastUpdateTime("");
    }

    @NonNull
    public String getLastUpdateTime(@NonNull String defaultValue) {
        return lastUpdateTime == null || lastUpdateTime.equals("")
                ? defaultValue : lastUpdateTime;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    @NonNull
    public String getSupportContactLabel() {
        return getSupportContactLabel("");
    }

    @NonNull
    public String getSupportContactLabel(@NonNull String defaultValue) {
        return supportContactLabel == null || supportContactLabel.equals("")
                ? defaultValue : supportContactLabel;
    }

    @NonNull
    public String getSupportContactNumber() {
        return getSupportContactNumber("");
    }

    @NonNull
    public String getSupportContactNumber(String defaultValue) {
        return supportContactNumber == null || supportContactNumber.equals("")
                ? defaultValue : supportContactNumber;
    }

    public long getBillAmountLimitMin() {
        return billAmountLimitMin;
    }

    public long getBillAmountLimitMax() {
        return billAmountLimitMax;
    }

    public long getBillAmountLimitGenericMax() {
        return billAmountLimitGenericMax;
    }

    public boolean isPermissionsChecked() {
        return isPermissionsChecked;
    }

    public boolean isNotificationRegistered() {
        return isNotificationRegistered;
    }

    @NonNull
    public String getNotificationToken(@NonNull String defaultValue) {
        return notificationToken == null || notificationToken.equals("")
                ? defaultValue : notificationToken;
    }

    public boolean shouldUseToman() {
        return shouldUseToman;
    }

    /**
     * Unlike the other String getters, this one takes no default and falls back to DEFAULT_DOMAIN.
     */
    @NonNull
    public String getUrlPrefix() {
        return urlPrefix == null || urlPrefix.equals("")
                ? Preferences.DEFAULT_DOMAIN : urlPrefix;
    }

    public long getRemoteConfigLastTry() {
        return remoteConfigLastTry;
    }

    @NonNull
    public String getRemoteConfigApiUrl(@NonNull String defaultValue) {
        return remoteConfigApiUrl == null || remoteConfigApiUrl.equals("")
                ? defaultValue : remoteConfigApiUrl;
    }

    @NonNull
    public String getRemoteConfigUrl(@NonNull String defaultValue) {
        return remoteConfigUrl == null || remoteConfigUrl.equals("")
                ? defaultValue : remoteConfigUrl;
    }

    //SETTER METHODS
    public void setOnBoardingStatus(String onBoardingStatus) {
        // Each setter writes with apply(), which returns before the disk write finishes, then
        // updates the cached field; a reader in this process sees the new value at once either
        // way.
        pref.edit().putString(PREF_ON_BOARDING_STATUS, onBoardingStatus).apply();
        this.onBoardingStatus = onBoardingStatus;
    }

    public void setRequestToken(String requestToken) {
        pref.edit().putString(PREF_REQUEST_TOKEN, requestToken).apply();
        this.requestToken = requestToken;
    }

    public void setAccessToken(String accessToken) {
        pref.edit().putString(PREF_ACCESS_TOKEN, accessToken).apply();
        this.accessToken = accessToken;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        pref.edit().putString(PREF_PHONE_NUMBER, userPhoneNumber).apply();
        this.userPhoneNumber = userPhoneNumber;
        // Keeps the crash-report user identifier in step with the stored phone number.
        Crashlytics.setUserIdentifier(userPhoneNumber);
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        pref.edit().putString(PREF_LAST_UPDATE_TIME, lastUpdateTime).apply();
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLastCheckTime(long lastCheckTime) {
        pref.edit().putLong(PREF_LAST_CHECK_TIME, lastCheckTime).apply();
        this.lastCheckTime = lastCheckTime;
    }

    /**
     * The value is always written, but observers are told only when it differs from the cached
     * one; equals is called on the argument, so it must not be null.
     */
    public void setSupportContactLabel(@NonNull String supportContactLabel) {
        pref.edit().putString(PREF_SUPPORT_CONTACT_LABEL, supportContactLabel).apply();
        if (!supportContactLabel.equals(this.supportContactLabel)) {
            this.supportContactLabel = supportContactLabel;
            Bundle bundle = new Bundle();
            // Observers receive a Bundle holding just this key and the new value.
            bundle.putString(PREF_SUPPORT_CONTACT_LABEL, supportContactLabel);
            notifyObservers(bundle);
        }
    }

    public void setSupportContactNumber(@NonNull String supportContactNumber) {
        pref.edit().putString(PREF_SUPPORT_CONTACT_NUMBER, supportContactNumber).apply();
        if (!supportContactNumber.equals(this.supportContactNumber)) {
            this.supportContactNumber = supportContactNumber;
            Bundle bundle = new Bundle();
            bundle.putString(PREF_SUPPORT_CONTACT_NUMBER, supportContactNumber);
            notifyObservers(bundle);
        }
    }

    /**
     * Integer.parseInt accepts only int-range decimal text, so null, "abc" or "3000000000" fall
     * back to 0, while "1000" stores 1000.
     */
    public void setBillAmountLimitMin(String billAmountLimitMinString) {
        long billAmountLimitMin;
        try {
            billAmountLimitMin = Integer.parseInt(billAmountLimitMinString);
        } catch (NumberFormatException ignored) {
            billAmountLimitMin = 0;
        }
        setBillAmountLimitMin(billAmountLimitMin);
    }

    public void setBillAmountLimitMin(long billAmountLimitMin) {
        pref.edit().putLong(PREF_BILL_AMOUNT_LIMIT_MIN, billAmountLimitMin).apply();
        this.billAmountLimitMin = billAmountLimitMin;
    }

    public void setBillAmountLimitMax(String billAmountLimitMaxString) {
        long billAmountLimitMax;
        try {
            billAmountLimitMax = Integer.parseInt(billAmountLimitMaxString);
        } catch (NumberFormatException ignored) {
            // Unparseable or out-of-int-range text stores Integer.MAX_VALUE (2147483647), not the
            // Long.MAX_VALUE that readPreferences uses when no maximum was saved.
            billAmountLimitMax = Integer.MAX_VALUE;
        }
        setBillAmountLimitMax(billAmountLimitMax);
    }

    public void setBillAmountLimitMax(long billAmountLimitMax) {
        pref.edit().putLong(PREF_BILL_AMOUNT_LIMIT_MAX, billAmountLimitMax).apply();
        this.billAmountLimitMax = billAmountLimitMax;
    }

    public void setBillAmountLimitGenericMax(String billAmountLimitGenericMaxString) {
        long billAmountLimitGenericMax;
        try {
            // Unparseable or out-of-int-range input stores Long.MAX_VALUE, the limit when none
            // was read.
            billAmountLimitGenericMax = Integer.parseInt(billAmountLimitGenericMaxString);
        } catch (NumberFormatException ignored) {
            billAmountLimitGenericMax = Long.MAX_VALUE;
        }
        setBillAmountLimitGenericMax(billAmountLimitGenericMax);
    }

    /**
     * The long overloads store the value as given with no range check; the String overloads funnel
     * into them.
     */
    public void setBillAmountLimitGenericMax(long billAmountLimitGenericMax) {
        pref.edit().putLong(PREF_BILL_AMOUNT_LIMIT_GENERIC_MAX, billAmountLimitGenericMax).apply();
        this.billAmountLimitGenericMax = billAmountLimitGenericMax;
    }

    public void setPermissionsChecked(boolean isPermissionsChecked) {
        pref.edit().putBoolean(PREF_IS_PERMISSIONS_CHECKED, isPermissionsChecked).apply();
        this.isPermissionsChecked = isPermissionsChecked;
    }

    public void setNotificationRegistered(boolean isNotificationRegistered) {
        pref.edit().putBoolean(PREF_IS_NOTIF_REGISTERED, isNotificationRegistered).apply();
        this.isNotificationRegistered = isNotificationRegistered;
    }

    public void setNotificationToken(String notificationToken) {
        pref.edit().putString(PREF_NOTIF_TOKEN, notificationToken).apply();
        this.notificationToken = notificationToken;
    }

    public void setUseToman(boolean shouldUse) {
        pref.edit().putBoolean(PREF_SHOULD_USE_TOMAN, shouldUse).apply();
        // Notifies only on a real change, so reading false at startup, when the field is already
        // false, fires nothing.
        if (shouldUseToman != shouldUse) {
            this.shouldUseToman = shouldUse;
            Bundle bundle = new Bundle();
            bundle.putBoolean(PREF_SHOULD_USE_TOMAN, shouldUse);
            notifyObservers(bundle);
        }
    }

    /**
     * A null or empty prefix is cached as given; getUrlPrefix then returns DEFAULT_DOMAIN in its
     * place.
     */
    public void setUrlPrefix(String urlPrefix) {
        pref.edit().putString(PREF_URL_PREFIX, urlPrefix).apply();
        this.urlPrefix = urlPrefix;
    }

    public void setRemoteConfigLastTry(long remoteConfigLastTry) {
        pref.edit().putLong(PREF_REMOTE_CONFIG_LAST_TRY, remoteConfigLastTry).apply();
        this.remoteConfigLastTry = remoteConfigLastTry;
    }

    public void setRemoteConfigApiUrl(String remoteConfigApiUrl) {
        pref.edit().putString(PREF_REMOTE_CONFIG_API_URL, remoteConfigApiUrl).apply();
        this.remoteConfigApiUrl = remoteConfigApiUrl;
    }

    public void setRemoteConfigUrl(String remoteConfigUrl) {
        pref.edit().putString(PREF_REMOTE_CONFIG_URL, remoteConfigUrl).apply();
        this.remoteConfigUrl = remoteConfigUrl;
    }

    public void addObserver(Observer observer) {
        observerList.add(observer);
    }

    public void removeObserver(Observer observer) {
        observerList.remove(observer);
    }

    private void notifyObservers(Bundle bundle) {
        // The loop runs over a copy, so an observer added or removed from inside a callback does
        // not disturb this round.
        for (Observer observer : new ArrayList<>(observerList)) {
            observer.onPreferencesChanged(bundle);
        }
    }

    /**
     * Callbacks run synchronously on the thread that called the setter, one after another in
     * registration order, before the setter returns.
     */
    public interface Observer {
        void onPreferencesChanged(Bundle bundle);
    }
}
