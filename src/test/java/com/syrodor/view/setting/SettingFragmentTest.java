/*
 * Drives the settings page end to end for one signed-in user who has one incoming bill of 150000.
 * It checks the shown name, version and support number, the dial and link intents, the name edit
 * round trip and the toman switch. The bill must be issued before the splash starts so the bill
 * list has it to show. The edit screen's result is handed to MainActivity by hand, because
 * Robolectric does not deliver activity results on its own.
 */
package com.syrodor.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;
import com.syrodor.view.user.EditUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: profile and name edit, toman display, support call, links and version. */
public class SettingFragmentTest extends AppTestBase {

    @Test
    public void settingsTab() throws Exception {
        String number = newNumber();
        signIn(number, "Old Name");
        new OtherUser(server, newNumber(), "Payee").issueBill(number, 150000, "rent");
        MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page 3 is where the test expects the bill list.
        pager.setCurrentItem(3);
        ListView bills = main.findViewById(R.id.elstList);
        waitUntil("the bill", () -> bills.getCount() == 1);
        // The toman check at the end polls this same view, so the row has to be updated in place
        // for that wait to end.
        TextView amount = bills.getChildAt(0).findViewById(R.id.txtAmount);
        // U+066C is the Arabic thousands separator, so 150000 is expected as 150 and 000 joined by
        // it.
        assertEquals("150\u066c000", amount.getText().toString());
        pager.setCurrentItem(4);
        // The support label is read only after the support number has arrived in Preferences.
        waitUntil("clients", () -> !"".equals(Preferences.getInstance().getSupportContactNumber()));
        TextView name = main.findViewById(R.id.txtName);
        assertEquals("Old Name", name.getText().toString());
        assertEquals("Version 3.3.2", ((TextView) main.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Support phone: 021-12345678", ((TextView) main.findViewById(R.id.txtSupport)).getText().toString());
        // Empties Robolectric's queue of started activities, so that the first intent left after
        // the support click is the dial intent.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the contacts permission request
        main.findViewById(R.id.imgSupportPhone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The shown "021-12345678" becomes "+982112345678": the dash goes, and the leading 0 is
        // replaced by the country code 98.
        assertEquals("tel:+982112345678", dial.getDataString());
        main.findViewById(R.id.loFaq).performClick();
        assertEquals(server.urlPrefix() + "/faq", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.loTerms).performClick();
        assertEquals(server.urlPrefix() + "/terms", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.imgEdit).performClick();
        EditUserActivity edit = next(main, EditUserActivity.class);
        ((TextView) edit.findViewById(R.id.txtInput)).setText("  ");
        edit.findViewById(R.id.actionContinue).performClick();
        assertEquals(edit.getString(R.string.verification_empty_user_name), ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.txtInput)).setText("New Name");
        edit.findViewById(R.id.actionContinue).performClick();
        waitUntil("edit done", edit::isFinishing);
        ShadowActivity done = shadowOf(edit);
        // Robolectric matches the request by this intent's component. It passes the edit screen's
        // result code and data to main as if the edit screen had returned.
        shadowOf(main).receiveResult(new Intent(main, EditUserActivity.class), done.getResultCode(), done.getResultIntent());
        waitUntil("new name", () -> name.getText().toString().equals("New Name"));

        main.findViewById(R.id.chkUseToman).performClick();
        assertTrue(Preferences.getInstance().shouldUseToman());
        pager.setCurrentItem(3);
        // With toman on, the amount is a tenth of the rial figure: 150000 is shown as 15 and 000
        // around the separator.
        waitUntil("toman", () -> amount.getText().toString().equals("15\u066c000"));
    }
}
