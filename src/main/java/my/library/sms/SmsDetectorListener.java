package my.library.sms;

import android.telephony.SmsMessage;

/**
 * Receives each incoming SMS whose body or sender matched SmsDetector's search words.
 */
public interface SmsDetectorListener {

    /**
     * Called when sms detected right after sms received
     * @param sms   the sms itself
     */
    void onSmsDetected(SmsMessage sms);
}
