/*
 * Holds one process-wide detector that checks incoming SMS against a body pattern and a
 * sender-address pattern and passes matches to a single listener. initialize must run first: until
 * then getInstance returns null and SmsReceiver drops every message. enableReceiver and
 * disableReceiver switch the SmsReceiver component on or off in the package manager, and the
 * receiver then calls onSmsReceived once for each PDU.
 */
package my.library.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SmsMessage;

/**
 * Detect contents of incoming sms
 */
public class SmsDetector {

    private final static String LOG_TAG = "SmsDetector";

    private SmsDetectorListener listener;

    private Context context;
    private String bodyLookingFor;
    private String addressLookingFor;

    @Nullable
    private static SmsDetector sInstance;

    private SmsDetector(Context context) {
        this.context = context;
        // An empty pattern switches that check off; with both empty, nothing is ever reported.
        bodyLookingFor = "";
        addressLookingFor = "";
    }

    public static void initialize(Context context) {
        sInstance = new SmsDetector(context);
    }

    @Nullable
    public static SmsDetector getInstance() {
        return sInstance;
    }

    public void setLookingForInBody(String word) {
        bodyLookingFor = word;
    }

    public void setLookingForInAddress(String word) {
        addressLookingFor = word;
    }

    public void setListener(SmsDetectorListener listener) {
        this.listener = listener;
    }

    public void enableReceiver() {
        setSmsReceiverEnabled(true);
    }

    public void disableReceiver() {
        setSmsReceiverEnabled(false);
    }

    /**
     * Enable or disable SmsReceiver
     * @param enable    true for enable
     */
    private void setSmsReceiverEnabled(boolean enable) {
        ComponentName receiver = new ComponentName(context, SmsReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP stops this change from killing the running app.
        pm.setComponentEnabledSetting(receiver,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Called by SmsReceiver when sms received
     * @param sms   the received sms
     */
    public void onSmsReceived(@NonNull SmsMessage sms) {
        String body = sms.getMessageBody();
        String address = sms.getOriginatingAddress();
        // Case-sensitive substring match on either field; e.g. bodyLookingFor "code" matches the
        // body "Your code is 1234" whatever the sender.
        if (    (!"".equals(bodyLookingFor) && body.contains(bodyLookingFor)) ||
                (!"".equals(addressLookingFor) && address.contains(addressLookingFor))
                ) {
            // Without a listener, a match is dropped silently.
            if (listener != null) {
                listener.onSmsDetected(sms);
            }
        }
    }
}
