/*
 * Exercises my.library UI classes directly on a bare Activity, without the app's test base. It
 * checks an avatar with no image view, a typeface span rebuilt from a parcel, a dialog shown
 * twice, and a chips picker whose adapter is set to null.
 */
package my.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.syrodor.Constants;
import com.syrodor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** my.library's views and dialogs as their callers use them: optional parts left out, reuse, state carried in a parcel. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUiTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void avatarShowsTheInitialWithoutAnImageView() {
        TextView initial = new TextView(activity);
        // The null image view leaves the avatar only the TextView for the initial.
        Avatar avatar = new Avatar(activity, null, initial);
        avatar.setFullName("Sara");
        assertEquals(View.VISIBLE, initial.getVisibility());
        assertEquals("S", initial.getText().toString());
    }

    @Test
    public void typefaceSpanKeepsItsFontThroughAParcel() {
        // UiUtil must be initialized before getTypeface can resolve the font name.
        UiUtil.initialize(activity);
        Parcel parcel = Parcel.obtain();
        new CustomTypefaceSpan("serif", Constants.DEFAULT_FONT_NAME).writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the first value written.
        parcel.setDataPosition(0);
        TextPaint paint = new TextPaint();
        CustomTypefaceSpan.CREATOR.createFromParcel(parcel).updateDrawState(paint);
        parcel.recycle();
        Typeface font = UiUtil.getTypeface(Constants.DEFAULT_FONT_NAME);
        // Checks identity, not equality: the rebuilt span must apply the very Typeface that UiUtil
        // returns for the name.
        assertTrue(font != null && paint.getTypeface() == font);
    }

    @Test
    public void htmlAlertDialogShowsAgain() {
        HtmlAlertDialog dialog = new HtmlAlertDialog(activity, R.layout.html_message_popup, R.id.txtHtmlMessage);
        dialog.show("<b>first</b>");
        // The second show uses the same dialog instance as the first.
        dialog.show("<b>second</b>");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chipsPickerLetsGoOfItsAdapter() {
        MultiChipsPicker picker = new MultiChipsPicker(activity);
        picker.setHint("Who?");
        // Removing the adapter must leave the hint on the search field.
        picker.setAdapter(null);
        assertEquals("Who?", ((TextView) picker.getSearchPatternView()).getHint().toString());
    }
}
