/*
 * Unpacks the raw PDUs from an incoming SMS broadcast and hands each decoded message to the
 * SmsDetector singleton, doing nothing when the detector has not been initialized.
 */
package my.library.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = "SmsReceiver";

    public static final String SMS_BUNDLE = "pdus";
    public static final String SMS_FORMAT = "format";

    @Override
    public void onReceive(Context context, @NonNull Intent intent) {
        Bundle extras = intent.getExtras();

        SmsDetector smsDetector = SmsDetector.getInstance();
        if (smsDetector == null) {
            return;
        }

        if (extras != null) {
            Object[] pdus = (Object[]) extras.get(SMS_BUNDLE);
            if (pdus != null) {
                // Each PDU is decoded and checked on its own, so a pattern split across the parts
                // of a long message is not found.
                for (Object pdu : pdus) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                    smsDetector.onSmsReceived(sms);
                }
            }
        }
    }

}
