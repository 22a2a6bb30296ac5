/*
 * Sets up the app's shared services and holds a singleton that fetches remote configuration.
 * initialize creates the instance, reads the package version and initializes each subsystem in a
 * fixed sequence, setting the initialized flag only at the end. readRemoteConfig uses timestamps
 * kept in Preferences to limit fetches to one per interval; a successful result stores the new API
 * URL and resets the cloud wrapper. The class also exposes two GMT date formatters and shortcut
 * getters for other singletons. readRemoteConfig uses Preferences.getInstance, so it should run
 * after initialize.
 */
package com.syrodor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Log;

import com.syrodor.cloud.CloudMessageCenter;
import com.syrodor.cloud.CloudWrapper;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.messaging.SyrodorNotification;
import com.syrodor.storage.Storage;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Notifier;
import com.syrodor.util.RemoteConfigReader;
import com.syrodor.view.general.DataVerification;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import my.library.network.NetworkUtil;
import my.library.ui.UiUtil;

public class System implements RemoteConfigReader.Listener {

	private static final String REMOTE_CONFIG_URL = "https://203.0.113.10/remote-config.json";
	/**
	 * Minimum gap between remote-config fetches: 30 × 60,000 = 1,800,000 ms.
	 */
	private static final long REMOTE_RETRY_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 30;
	/**
	 * Timestamp with milliseconds and a literal Z suffix; the suffix matches the real zone only
	 * because the static block below sets both formatters to GMT.
	 */
	private static final String TIMEZONE_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String TIMEZONE_DATE_FORMAT = "yyyy-MM-dd";
	private static final String LOG_TAG = System.class.getSimpleName();


	@NonNull
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(TIMEZONE_DATE_TIME_FORMAT, Locale.US);

	@NonNull
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(TIMEZONE_DATE_FORMAT, Locale.US);

	static {
		// Without these calls the formatters would use the device's default time zone.
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Stays empty, and the version code stays 0, until initialize runs or if the package lookup
	 * fails.
	 */
	private static String sAppVersionName = "";
	private static int sAppVersionCode;
	@Nullable
	private static System sInstance;
	/**
	 * Set only after every subsystem call returns, so if one throws, sInstance exists but this
	 * stays false.
	 */
	private static boolean sIsInitialized;

	@Nullable
	public static System getInstance() {
		return sInstance;
	}

	public static void initialize(@NonNull Context context) {
		// Repeated calls keep the first instance but still rerun the version lookup and every
		// subsystem initialize.
		if (sInstance == null) {
			sInstance = new System();
		}

		try {
			// Flag 0 asks for no extra package data; only version name and code are read.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sAppVersionName = pInfo.versionName;
			sAppVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Crashlytics.log("Failed to get package information:\n" + e.getMessage());
		}

		Crashlytics.log("Called to 'System.initialize'");

		Preferences.initialize(context);

		SyrodorAnalytics.initialize(context);

		CloudMessageCenter.initialize(context);

		NetworkUtil.initialize(context);

		Storage.initialize(context);

		SharingMessageCenter.initialize(context);

		UiUtil.initialize(context);

		ContactUtil.initialize(context);

		DataVerification.initialize(context);

		Notifier.initialize(context);

		SyrodorNotification.initialize(context);

		sIsInitialized = true;
	}

	public static String getVersionName() {
		return sAppVersionName;
	}

	public static int getVersionCode() {
		return sAppVersionCode;
	}

	/**
	 * Reports only whether the instance exists, unlike isInitialized, which reports whether
	 * initialize finished.
	 */
	public static boolean shouldReinitialize() {
		return sInstance == null;
	}

	public static boolean isInitialized() {
		return sIsInitialized;
	}

	public void readRemoteConfig() {
		Preferences preferences = Preferences.getInstance();
		long now = java.lang.System.currentTimeMillis();

		// Strict comparison: if the last try was 20 minutes ago, 1,200,000 is not greater than
		// 1,800,000 and nothing is fetched; after 31 minutes the fetch runs; at exactly 30 minutes
		// it still waits.
		if (now - preferences.getRemoteConfigLastTry() > REMOTE_RETRY_INTERVAL) {
			RemoteConfigReader<DynamicConfig> remoteConfig = new RemoteConfigReader<>(DynamicConfig.class);
			remoteConfig.setListener(this);
			// The constant is passed to Preferences.getRemoteConfigUrl, which returns the base
			// URL; the appended current time makes each request URL distinct.
			remoteConfig.readAsync(preferences.getRemoteConfigUrl(REMOTE_CONFIG_URL) + "?t=" + now);
			// Recorded when the request starts, not when it succeeds, so a failed read also waits
			// the full interval before another attempt.
			preferences.setRemoteConfigLastTry(now);
		}
	}

	@Override
	public void onSuccess(Object data) {
		DynamicConfig configs = (DynamicConfig) data;
		if (configs != null) {
			Preferences.getInstance().setRemoteConfigApiUrl(configs.api.trim());

			// Runs only after the new API URL has been stored.
			CloudWrapper.getInstance().resetCloud();
		}
	}

	@Override
	public void onFailure(String message) {
		// A failure is only logged; nothing retries until readRemoteConfig is called again after
		// the interval.
		android.util.Log.d(LOG_TAG, "Failed to read remote configuration: " + message);
	}

	/**
	 * These getters hold no state; each returns the other class's own singleton.
	 */
	@NonNull
	public static Storage getStorage() {
		return Storage.getInstance();
	}

	public static Preferences getPreferences() {
		return Preferences.getInstance();
	}

	public static CloudWrapper getCloudWrapper() {
		return CloudWrapper.getInstance();
	}

	public static CloudMessageCenter getCmc() {
		return CloudMessageCenter.getInstance();
	}

	public static NetworkUtil getNetUtil() {
		return NetworkUtil.getInstance();
	}

	@SuppressWarnings("unused")
	private class DynamicConfig {
		String api;
		String prefix;
	}

}
