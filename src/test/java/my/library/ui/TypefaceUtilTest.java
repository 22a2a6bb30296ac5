/*
 * Checks which font files the app's screens use, read through Robolectric's shadow typeface. The
 * serif family itself is expected to be replaced process-wide by the Persian-digits font, which
 * the amount field and name label use. The IBAN field is expected to use the plain font file.
 */
package my.library.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.syrodor.AppTestBase;
import com.syrodor.R;
import com.syrodor.util.ui.AmountField;
import com.syrodor.util.ui.IbanField;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app font: the application replaces the serif family that the theme draws text in; the amount and IBAN fields set their own. */
public class TypefaceUtilTest extends AppTestBase {

    /**
     * Robolectric records the asset path a typeface was loaded from as its family name, which the
     * assertions compare.
     */
    private static String font(Typeface typeface) {
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    @Test
    public void screensUseTheAppFonts() {
        signIn(newNumber(), "Me");
        MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        // Typeface.SERIF itself is expected to have been swapped after the app started.
        assertEquals("font/vazir-persian-digits.ttf", font(Typeface.SERIF));
        assertEquals("font/vazir-persian-digits.ttf", font(((AmountField) main.findViewById(R.id.txtAmount)).getTypeface()));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        assertEquals("font/vazir-persian-digits.ttf", font(((TextView) main.findViewById(R.id.txtName)).getTypeface()));
        // A fresh IbanField is built here, so this is the font it sets on itself.
        assertEquals("font/vazir.ttf", font(new IbanField(main).getTypeface()));
    }
}
