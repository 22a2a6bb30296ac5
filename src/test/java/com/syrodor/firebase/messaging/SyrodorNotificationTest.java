/*
 * Checks how SyrodorNotification.create classifies a push from a single data key, giving its type,
 * subtype and sound id.
 */
package com.syrodor.firebase.messaging;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;
import com.syrodor.AppTestBase;
import com.syrodor.R;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** How a push is told apart: bill (by state) or news (by href), and which sound it plays. */
public class SyrodorNotificationTest extends AppTestBase {

    private static SyrodorNotification push(String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put(key, value);
        // The data carries its own suggested title, yet getData must return the message title
        // 'Title', so the message's title wins.
        data.put("__suggested_title__", "from the data");
        return SyrodorNotification.create(new RemoteMessage(data, "Title", "Body"));
    }

    @Test
    public void typesAndSounds() {
        // Rows are key, value, type, subtype and sound. A state key gives type 1 whatever its case
        // (PAY), and an href gives type 2 even when it is empty. Pay and reject get their own
        // sounds, while the other rows play the issue sound.
        Object[][] cases = {
                {"state", "PAY", 1, 2, R.raw.pay},
                {"state", "reject", 1, 3, R.raw.cancel},
                {"state", "request", 1, 1, R.raw.issue},
                {"href", "", 2, 5, R.raw.issue},
                {"subject", "News", 2, 4, R.raw.issue}};
        for (Object[] c : cases) {
            SyrodorNotification note = push((String) c[0], (String) c[1]);
            assertEquals((String) c[1], c[2], note.getType());
            assertEquals((String) c[1], c[3], note.getSubtype());
            assertEquals((String) c[1], c[4], note.getSoundId());
            assertEquals("Title", note.getData().getString("__suggested_title__"));
        }
    }
}
