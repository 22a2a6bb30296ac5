/*
 * Wraps a Retrofit-generated Cloud service in one shared instance that holds the caller's phone
 * number and access token and adds them to each request. The constructor builds a single
 * OkHttpClient with timeouts, a restricted TLS connection spec and a User-Agent interceptor.
 * resetCloud then builds the Retrofit service on that client, using a base URL read from
 * Preferences. Each API method builds a parameter object where needed and calls the matching Cloud
 * method. It runs the call on a new thread, delivers the outcome on the Android main thread, and
 * hands it to an observer wrapper that forwards success or a converted error to the caller's
 * callback. The token and phone number are read from fields when a method is called, so they must
 * be set before the call is made.
 */
package com.syrodor.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.Constants;
import com.syrodor.Preferences;
import com.syrodor.cloud.accessToken.AccessTokenParam;
import com.syrodor.cloud.accessToken.AccessTokenResponse;
import com.syrodor.cloud.bill.AddBillParam;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.cloud.clients.ClientsResponse;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.cloud.form.AddFormParam;
import com.syrodor.cloud.form.AddFormResponse;
import com.syrodor.cloud.form.EditFormParam;
import com.syrodor.cloud.fund.AddFundParam;
import com.syrodor.cloud.fund.AddFundResponse;
import com.syrodor.cloud.fund.CloseFundParam;
import com.syrodor.cloud.iban.IbanInfoResponse;
import com.syrodor.cloud.member.AddMemberParam;
import com.syrodor.cloud.registerNotification.RegisterNotificationParam;
import com.syrodor.cloud.requestToken.RequestTokenErrorResponse;
import com.syrodor.cloud.requestToken.RequestTokenResponse;
import com.syrodor.cloud.user.ChangeUserParam;
import com.syrodor.storage.model.Membership;
import com.syrodor.util.Util;
import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class CloudWrapper {
    /**
     * Appended after the base URL has been given a trailing slash, so "X/api" and "X/api/" both
     * become "X/api/v2/".
     */
    private static final String CLOUD_END_POINT_RELATIVE = "v2/";
    /**
     * Timeouts are in seconds and are applied to the OkHttpClient built in the constructor.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 10L;
    private static final long DEFAULT_READ_TIMEOUT = 20L;

    /**
     * setMode keeps only these two values; any other value is replaced by DEFAULT_MODE.
     */
    private static final int CALLBACK_MODE = 1;
    private static final int OBSERVE_MODE = 2;
    private static final int DEFAULT_MODE = OBSERVE_MODE;

    /**
     * Replaced each time resetCloud runs; every API method calls through whatever instance is
     * current.
     */
    private Cloud cloud;
    /**
     * Passed as the first argument of each authenticated call, so a change through useAccessToken
     * affects the next call but not calls already sent.
     */
    private String accessToken;
    /**
     * sync returns without making a request, and without calling its client, while this is null.
     */
    private String userPhoneNumber;

    public static final String LOG_TAG = "CloudWrapper";

    private int mode;
    private String clientVersion;
    /**
     * Built once and reused by every Retrofit instance that resetCloud creates, so the timeouts,
     * TLS rules and User-Agent header stay in place after a reset.
     */
    private OkHttpClient okHttpClient;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    @Nullable
    private static CloudWrapper sInstance;

    /**
     * Reads the phone number and token from Preferences on every call, so each call also refreshes
     * both on the shared instance.
     */
    @NonNull
    public static CloudWrapper getInstance() {
        final Preferences pref = Preferences.getInstance();
        return getInstance(pref.getUserPhoneNumber(), pref.getAccessToken());
    }

    /**
     * The first call fixes the mode, the client version and the timeouts for the life of the
     * instance. Later calls only overwrite the phone number and the token, and they do so even
     * when the new values are null.
     */
    @NonNull
    public static CloudWrapper getInstance(String accessPhoneNumber, String accessToken) {
        if (sInstance == null) {
            sInstance = new CloudWrapper(DEFAULT_MODE, Constants.CLIENT_VERSION, accessPhoneNumber, accessToken);
        } else {
            sInstance.setUserPhoneNumber(accessPhoneNumber);
            sInstance.useAccessToken(accessToken);
        }
        return sInstance;
    }

    /**
     * Uses the default timeouts: 10 seconds to connect and 20 seconds to read.
     */
    private CloudWrapper(int mode, String clientVersion, String userPhoneNumber, String accessToken) {
        this(mode, clientVersion, userPhoneNumber, accessToken, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * The fields are set before the HTTP client is built, and resetCloud runs last because it
     * needs okHttpClient to be non-null.
     */
    private CloudWrapper(int mode, String clientVersion, String userPhoneNumber, String accessToken, long connectionTimeOutSeconds, long readTimeOutSeconds) {
        this.setMode(mode);
        this.setUserPhoneNumber(userPhoneNumber);
        this.useAccessToken(accessToken);
        this.setClientVersion(clientVersion);

        // Produces "syrodor <version> / <os version> on <device name>". The same text is sent as
        // the User-Agent header and set as the Crashlytics user name.
        final StringBuffer agent = new StringBuffer();
        agent.append("syrodor ");
        agent.append(clientVersion);
        agent.append(" / ");
        agent.append(Util.getOsVersion());
        agent.append(" on ");
        agent.append(Util.getDeviceName());
        Crashlytics.setUserName(agent.toString());

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE means the logging interceptor writes nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Only TLS 1.2, 1.1 and 1.0 with these four ECDHE_ECDSA suites are allowed. Because this
        // is the only spec passed to the client, a server that supports none of them fails the
        // handshake, and plain-HTTP URLs are refused by OkHttp.
        final ConnectionSpec spec =
                new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .cipherSuites(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
                        .build();

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectionTimeOutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeOutSeconds, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(spec))
                .addInterceptor(logging)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // addHeader appends the header to the request rather than replacing one
                        // that is already there.
                        request = request.newBuilder()
                                .addHeader("User-Agent", agent.toString())
                                .build();
                        return chain.proceed(request);
                    }
                }).build();

        resetCloud();
    }

    /**
     * Can be called again later to rebuild the service from the current API URL in Preferences.
     * The trailing slash is added because Retrofit rejects a base URL that does not end in "/".
     */
    public void resetCloud(){
        String baseUrl = Preferences.getInstance().getRemoteConfigApiUrl("").trim();
        if (!baseUrl.endsWith("/"))
            baseUrl = baseUrl + "/";
        baseUrl += CLOUD_END_POINT_RELATIVE;
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        cloud = retrofit.create(Cloud.class);
    }

    private void setMode(int mode) {
        switch (mode) {
            case CALLBACK_MODE:
            case OBSERVE_MODE:
                this.mode = mode;
                break;
            default:
                this.mode = DEFAULT_MODE;
        }
    }

    public void setUserPhoneNumber(final String phoneNumber) {
        this.userPhoneNumber = phoneNumber;
    }

    public void useAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setClientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * synchronized only covers issuing the request. The request itself runs asynchronously, so the
     * response can arrive after the lock is released.
     */
    public synchronized void sync(final String lastUpdateTime, @NonNull final Client<DiffResponse, ErrorResponse> client) {
        if (userPhoneNumber != null)
            this.diff(userPhoneNumber, lastUpdateTime, client);
    }

    /**
     * Resumes from the last update time stored in Preferences.
     */
    public synchronized void sync(@NonNull final Client<DiffResponse, ErrorResponse> client) {
        this.sync(Preferences.getInstance().getLastUpdateTime(), client);
    }

    public void getClients(@NonNull final Client<ClientsResponse, ErrorResponse> client) {
        // Sends no access token.
        cloud.getClients()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<ClientsResponse, ErrorResponse>(client));
    }

    public void requestToken(String id, @NonNull final Client<RequestTokenResponse, RequestTokenErrorResponse> client) {
        // The same id is passed as both arguments, and no access token is sent.
        cloud.getRequestToken(id, id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<RequestTokenResponse, RequestTokenErrorResponse>(client));
    }

    /**
     * code and password go into the request body. id and requestToken are passed as separate
     * arguments, and the stored access token is not used.
     */
    public void getAccToken(String id, String requestToken, String code, String password, @NonNull final Client<AccessTokenResponse, ErrorResponse> client) {
        AccessTokenParam param = new AccessTokenParam(code, password);
        cloud.getAccessToken(id, requestToken, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<AccessTokenResponse, ErrorResponse>(client));
    }

    /**
     * The date is passed through unchanged. On success, ObserverWrapper sets responseCode to 200
     * on the DiffResponse.
     */
    public void diff(String id, String date, @NonNull final Client<DiffResponse, ErrorResponse> client) {
        cloud.getDiff(accessToken, id, date)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<DiffResponse, ErrorResponse>(client));
    }

    /**
     * Does not clear the local accessToken field; call useAccessToken to change it.
     */
    public void deleteAccToken(String id, @NonNull final VoidResponseClient<ErrorResponse> client) {
        cloud.deleteAccToken(accessToken, id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    public void changeUser(String id, String name, @NonNull final VoidResponseClient<ErrorResponse> client) {
        ChangeUserParam param = new ChangeUserParam(name);
        cloud.changeUser(accessToken, id, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    public void addFund(String id, String iban, String subtitle, String nid, String birthDate, @NonNull final Client<AddFundResponse, ErrorResponse> client) {
        AddFundParam param = new AddFundParam(iban, subtitle, nid, birthDate);
        cloud.addFund(accessToken, id, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<AddFundResponse, ErrorResponse>(client));
    }

    /**
     * Reuses AddFundParam with the same four fields as addFund. The fund to change is chosen by
     * the fundId argument.
     */
    public void modifyFund(String id, int fundId, String iban, String subtitle, String nid, String birthDate, @NonNull final VoidResponseClient<ErrorResponse> client) {
        AddFundParam param = new AddFundParam(iban, subtitle, nid, birthDate);
        cloud.modifyFund(accessToken, id, fundId, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    /**
     * Unlike modifyFund, the fund id is sent inside the request body, and the result arrives as a
     * plain Response.
     */
    public void closeFund(String id, int fundId, @NonNull final Client<Response, ErrorResponse> client) {
        CloseFundParam param = new CloseFundParam(fundId);
        cloud.closeFund(accessToken, id, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<Response, ErrorResponse>(client));
    }

    /**
     * Sends one request carrying one AddBillParam per payer. Every entry shares the same amount,
     * due date and note, and the per-entry results come back as a list.
     */
    public void addBill(String userId, int fundId, @NonNull ArrayList<String> payers, long amount, String due, String note, @NonNull final ListResponseClient<AddBillResponse, ErrorResponse> client) {
        // The note is cut to its first 100 characters; a note of 100 characters or fewer is sent
        // as it is.
        final String shortNote = (note.length() > 100) ? (note.substring(0, 100)) : (note);
        ArrayList<AddBillParam> params = new ArrayList<>();
        // each entry is "number,name"
        for (String payer : payers) {
            // The name is everything after the first comma, cut to 50 characters. For example,
            // "5551234,Alex" has its comma at 7 and length 12, giving the name "Alex" and the
            // number "5551234". With "5551234," the check 8 < 8 fails, so the name stays "".
            String payerName = "";
            final int payerLen = payer.length();
            int commaPos = payer.indexOf(",");
            if (commaPos + 1 < payerLen) {
                payerName = payer.substring(commaPos + 1);
                if (payerName.length() > 50)
                    payerName = payerName.substring(0, 50);
            }

            // The amount is sent as a decimal string, and the last flag is always false.
            AddBillParam addBillSingle = new AddBillParam(payer.substring(0, commaPos), payerName, Long.toString(amount), due, shortNote, false);
            params.add(addBillSingle);
        }
        cloud.addBill(accessToken, userId, fundId, params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ListResponseObserverWrapper<AddBillResponse, ErrorResponse>(client));
    }

    /**
     * Identified only by the user, fund and bill ids; there is no request body.
     */
    public void cancelBill(String userId, int fundId, int billId, @NonNull final VoidResponseClient<ErrorResponse> client) {
        cloud.cancelBill(accessToken, userId, fundId, billId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    public void addForm(String id, int fundId, long amount, String note, String remark, boolean active, @NonNull final Client<AddFormResponse, ErrorResponse> client) {
        AddFormParam param = new AddFormParam(fundId, amount, note, remark, active);
        cloud.addForm(accessToken, id, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<AddFormResponse, ErrorResponse>(client));
    }

    public void modifyForm(String userId, int formId, int fundId, long amount, String note, String remark, boolean active, @NonNull final VoidResponseClient<ErrorResponse> client) {
        // Sends every form field, while activeForm sends only the active flag.
        EditFormParam param = new EditFormParam(fundId, amount, note, remark, active);
        cloud.editForm(accessToken, userId, formId, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    public void activeForm(String userId, int formId, boolean active, @NonNull final VoidResponseClient<ErrorResponse> client) {
        // Built from the active flag alone, so the same edit endpoint can toggle a form without
        // resending its other fields.
        EditFormParam param = new EditFormParam(active);
        cloud.editForm(accessToken, userId, formId, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    public void addMember(String id, int fundId, String memberNumber, int permission, @NonNull final VoidResponseClient<ErrorResponse> client) {
        // A permission value that matches none of the four Membership constants leaves roleName as
        // "" and sends it as it is.
        String roleName = "";
        switch (permission) {
            case Membership.PERMISSION_EDITOR :
                roleName = Membership.PERMISSION_EDITOR_STR;
                break;
            case Membership.PERMISSION_NONE :
                roleName = Membership.PERMISSION_NONE_STR;
                break;
            case Membership.PERMISSION_OWNER :
                roleName = Membership.PERMISSION_OWNER_STR;
                break;
            case Membership.PERMISSION_VIEWER :
                roleName = Membership.PERMISSION_VIEWER_STR;
                break;
        }
        AddMemberParam param = new AddMemberParam(roleName);
        cloud.addMember(accessToken, id, fundId, memberNumber, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

    public void getIbanInfo(String id, String iban, @NonNull final Client<IbanInfoResponse, ErrorResponse> client) {
        cloud.getIbanInfo(accessToken, id, iban)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverWrapper<IbanInfoResponse, ErrorResponse>(client));
    }

    public void registerNotification(String id, String token, @NonNull final VoidResponseClient<ErrorResponse> client) {
        // The platform name is always the literal "android", sent with the caller's push token.
        RegisterNotificationParam param = new RegisterNotificationParam("android", token);
        cloud.registerNotification(accessToken, id, param)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VoidResponseObserverWrapper<ErrorResponse>(client));
    }

}
