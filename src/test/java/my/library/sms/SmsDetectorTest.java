/*
 * Builds raw SMS-DELIVER PDUs and broadcasts them as SMS_RECEIVED_ACTION, as Android does, to
 * check the detector's filters and its receiver switch. One message matches on body, one on
 * address, and one matches neither. The receiver component's enabled state is read from the
 * PackageManager before and after each switch.
 */
package my.library.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;

import com.syrodor.AppTestBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The SMS detector as a library user drives it: its public calls, then SMS_RECEIVED broadcasts as Android sends them. */
public class SmsDetectorTest extends AppTestBase {

    /** An incoming GSM SMS-DELIVER PDU (international sender, GSM 7-bit text). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A zero service centre length means no service centre address follows.
        o.write(0);
        o.write(0x04);
        // The address length counts digits, not bytes.
        o.write(from.length());
        o.write(0x91);
        // Digits are packed two per byte, so an odd count is padded with F: "123" becomes "123F".
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            o.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        // Protocol id 0, then data coding 0 for the GSM 7-bit default alphabet.
        o.write(0);
        o.write(0);
        o.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user data length counts septets, which here is one per character.
        o.write(text.length());
        // Packs the 7-bit codes least significant bit first, writing each full byte. "Hi" (0x48,
        // 0x69) gives 0xC8, and the 6 bits left over are flushed as 0x34.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
                o.write(acc & 0xff);
        }
        if (bits > 0)
            o.write(acc);
        return o.toByteArray();
    }

    private void receive(String from, String text) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu(from, text)});
        // Tells the platform to parse the PDU as GSM rather than CDMA.
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectsMatchingSmsOnceEnabled() {
        List<String> detected = new ArrayList<>();
        SmsDetector.initialize(app);
        SmsDetector detector = SmsDetector.getInstance();
        detector.setLookingForInBody("Syrodor");
        detector.setLookingForInAddress("98200");
        detector.setListener(sms -> detected.add(sms.getOriginatingAddress() + " " + sms.getMessageBody()));
        ComponentName receiver = new ComponentName(app, SmsReceiver.class);
        // The receiver stays at its manifest default until enableReceiver is called.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(receiver));
        detector.enableReceiver();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        receive("989121111111", "Syrodor code 123456");
        receive("989121111111", "Hello there");
        receive("98200123", "Your code 654321");
        // "Hello there" matches neither filter and is dropped. Addresses come back with a plus
        // sign because the PDU marks them international.
        assertEquals("[+989121111111 Syrodor code 123456, +98200123 Your code 654321]", detected.toString());
        detector.disableReceiver();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
