/*
 * Robolectric tests of ResourceUtilsKt. getThemeDimension resolves a theme attribute to pixels, or
 * gives -1 when the theme leaves it unset. pxToSp divides by the scaled density, using 1 when that
 * density is zero.
 */
package app.notification.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notification.Dimens;
import app.notification.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsKtTest {

    @Test
    public void getThemeDimensionReturnsMinusOneWhenTheThemeLeavesTheAttributeUnset() {
        Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The default activity theme does not set exampleButtonStyle, hence -1.
        assertEquals(-1f, ResourceUtilsKt.getThemeDimension(context, R.attr.exampleButtonStyle), 0f);
        // gigaHeight resolves to 48 dp, scaled by the display density into pixels.
        assertEquals(48f * context.getResources().getDisplayMetrics().density,
                ResourceUtilsKt.getThemeDimension(context, Dimens.gigaHeight), 0.01f);
    }

    @Test
    public void pxToSpTreatsAScaledDensityOfZeroAsOne() {
        Resources resources = Robolectric.buildActivity(android.app.Activity.class).get().getResources();
        resources.getDisplayMetrics().scaledDensity = 0f;
        // With a scaled density of 0, dividing by it would fail, so 1 is used and 42 px stays 42.
        assertEquals(42f, ResourceUtilsKt.pxToSp(resources, 42f), 0f);
        resources.getDisplayMetrics().scaledDensity = 1.5f;
        // At scaled density 1.5, 42 px is 42 / 1.5 = 28 sp.
        assertEquals(28f, ResourceUtilsKt.pxToSp(resources, 42f), 0f);
    }
}
