package com.syrodor.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syrodor.AppTestBase;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Web links: the URL prefix and a path joined with one slash. */
public class UtilLinksTest extends AppTestBase {

    @Test
    public void upgradeOpensTheDownloadPage() {
        signIn(newNumber(), "Me");
        server.setAndroidMin("9.9.9");
        try {
            MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
            // The diff is answered 426; with no app store installed the app opens its download page.
            waitUntil("the download page", () -> shadowOf(main).peekNextStartedActivity() != null);
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(server.urlPrefix() + "/download", page.getDataString());
        } finally {
            server.setAndroidMin("3.0.0");
        }
    }

    @Test
    public void everyLinkHasOneSlashAfterThePrefix() {
        com.syrodor.System.initialize(app);
        for (String prefix : new String[]{"https://example.com/p", "https://example.com/p/"}) {
            Preferences.getInstance().setUrlPrefix(prefix);
            assertEquals("https://example.com/p/download", Util.makeFullUrl(app.getString(R.string.syrodor_download_relative)));
            assertEquals("https://example.com/p/download", Util.makeFullUrl("/download"));
        }
        // Elsewhere the stored prefix has no trailing slash and the path strings bring their own.
        for (int path : new int[]{R.string.faq_url, R.string.terms_and_conditions_url, R.string.iban_help_url, R.string.form_help_url}) {
            assertEquals("/", app.getString(path).substring(0, 1));
            assertEquals(-1, app.getString(path).indexOf("//"));
        }
    }
}
