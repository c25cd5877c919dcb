/*
 * Robolectric tests of BaseButton through SumUpButton at xhdpi. Buttons inflated from the
 * horizontal modal layout take their style's colours and background, and their text size and
 * widths from the theme. setText trims the text, lower-cases the all-capital label but keeps a
 * mixed-case one, and turns null into empty text. The height is forced to the button's size
 * whatever the measure spec asks. setCompoundDrawables drops the whole call when the icons break a
 * rule or the size is KILO, logging under Log2's tag. With extra options on, the chevron stays on
 * the right.
 */
package app.notification.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.fenvevo.designlib.circuitui.components.SumUpButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.notification.ButtonColors;
import app.notification.NotificationLayoutRes;
import app.notification.NotificationViewIds;
import app.notification.R;

// xhdpi: density 2, so px and dp/sp differ
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BaseButtonTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One icon drawable is reused in every slot, which lets assertSame check that the button keeps
     * the very instance passed in.
     */
    private final Drawable icon = activity.getDrawable(ButtonColors.confirmKind);

    /**
     * Converts dp or sp to pixels the way Android does, truncating to int; at density 2, 48 dp
     * gives 96 px.
     */
    private int px(int unit, float value) {
        return (int) TypedValue.applyDimension(unit, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * The attribute set holds only the extra-options flag, so the style reads as unset and the
     * sizes come from the theme.
     */
    private SumUpButton button(boolean extraOptions) {
        return new SumUpButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.exampleButtonWithExtraOptions, String.valueOf(extraOptions)).build());
    }

    private int measuredHeight(SumUpButton button) {
        // The width is AT_MOST 500 and the height EXACTLY 500 px. The height checks pass only
        // because the button replaces an exact height with its own size.
        button.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        return button.getMeasuredHeight();
    }

    @Test
    public void layoutButtonsTakeTheirStyleThemeSizesAndTextRules() {
        View modal = LayoutInflater.from(activity).inflate(NotificationLayoutRes.horizontalModal, null);
        SumUpButton primary = modal.findViewById(NotificationViewIds.positiveButton);
        SumUpButton secondary = modal.findViewById(NotificationViewIds.negativeButton);
        // White is the primary style's text colour and near-black is the secondary style's.
        assertEquals(0xFFFFFFFF, primary.getCurrentTextColor());
        assertEquals(R.drawable.button_background_primary, shadowOf(primary.getBackground()).getCreatedFromResId());
        assertEquals(0xFF1A1A1A, secondary.getCurrentTextColor());
        assertEquals(R.drawable.button_background_secondary, shadowOf(secondary.getBackground()).getCreatedFromResId());
        // These come from the theme attributes in Dimens. At density 2 and font scale 1, 16 sp is
        // 32 px, 320 dp is 640 px and 88 dp is 176 px.
        assertEquals(px(TypedValue.COMPLEX_UNIT_SP, 16), (int) primary.getTextSize());
        assertEquals(px(TypedValue.COMPLEX_UNIT_DIP, 320), primary.getMaxWidth());
        assertEquals(px(TypedValue.COMPLEX_UNIT_DIP, 88), primary.getMinWidth());

        // Leading and trailing spaces are removed and the all-capital label is lower-cased; the
        // mixed-case label below keeps its case.
        primary.setText("  PAY NOW ");
        assertEquals("pay now", primary.getText().toString());
        primary.setText(" Pay Now ");
        assertEquals("Pay Now", primary.getText().toString());
        primary.setText(null);
        assertEquals("", primary.getText().toString());
    }

    @Test
    public void heightIsForcedPerSize() {
        SumUpButton button = button(false);
        // The default size gives 48 dp (96 px) and KILO gives 32 dp (64 px), both despite the
        // exact 500 px height in the spec.
        assertEquals(px(TypedValue.COMPLEX_UNIT_DIP, 48), measuredHeight(button));
        button.setSize(BaseButton.ButtonSize.KILO);
        assertEquals(px(TypedValue.COMPLEX_UNIT_DIP, 32), measuredHeight(button));
    }

    @Test
    public void anyBrokenIconRuleAndKiloSizeDropTheWholeCall() {
        SumUpButton button = button(false);
        Drawable[] none = new Drawable[4];
        // The three calls set left with top, left with bottom, and left with right. Each call
        // breaks a rule, so each is dropped entirely and leaves all four slots empty.
        button.setCompoundDrawables(icon, icon, null, null);
        button.setCompoundDrawables(icon, null, null, icon);
        button.setCompoundDrawables(icon, null, icon, null);
        assertArrayEquals(none, button.getCompoundDrawables());
        // Exactly one warning is logged per rejected call.
        assertEquals(3, ShadowLog.getLogsForTag("Notification").size());

        // A lone left icon is accepted and stored as the same Drawable instance.
        button.setCompoundDrawables(icon, null, null, null);
        assertSame(icon, button.getCompoundDrawables()[0]);

        SumUpButton kilo = button(false);
        // At KILO size even a lone left icon is refused.
        kilo.setSize(BaseButton.ButtonSize.KILO);
        kilo.setCompoundDrawables(icon, null, null, null);
        assertArrayEquals(none, kilo.getCompoundDrawables());
    }

    @Test
    public void extraOptionsShowTheChevronInsteadOfTheLeftIcon() {
        SumUpButton button = button(true);
        // With extra options on, the right slot is filled from construction.
        assertNotNull(button.getCompoundDrawables()[2]);
        // The left icon given here does not survive a measure pass, while the right slot stays
        // filled.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        measuredHeight(button);
        assertNull(button.getCompoundDrawables()[0]);
        assertNotNull(button.getCompoundDrawables()[2]);
    }
}
