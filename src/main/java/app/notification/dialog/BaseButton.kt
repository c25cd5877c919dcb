/*
 * Styles an AppCompatButton with fixed text, width and centring rules, and leaves the text colour
 * resource to subclasses. The size property drives two things: horizontal padding when it is
 * assigned, and the exact height forced in onMeasure. All compound drawable changes pass through
 * the setCompoundDrawables override, including the chevron and the re-tinted left icon. That
 * override only permits a left icon, or a right chevron when withExtraOptions is on. Every measure
 * pass re-applies icon padding and tint, so icon colour follows getTextColorRes.
 */
package app.notification.dialog

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import app.notification.ButtonColors
import app.notification.ButtonDimens
import app.notification.Dimens
import app.notification.log.Log2
import app.notification.theme.ResourceUtilsKt.getThemeDimension
import app.notification.theme.ResourceUtilsKt.getThemeDrawable
import app.notification.theme.ResourceUtilsKt.getVectorDrawable
import app.notification.theme.ResourceUtilsKt.pxToSp
import app.notification.theme.ResourceUtilsKt.tintDrawable
import app.notification.util.DimensionUtilsKt.getDimensionAsInt
import java.util.Locale

/**
 * Base component for buttons, providing a custom style.
 *
 * Please note:
 * - Icons are only supported on the left, or a chevron on the right when extra options are enabled.
 * - We don't support more than 20 characters.
 */
abstract class BaseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : AppCompatButton(context, attrs) {

    enum class ButtonSize(val dimenRes: Int) {
        GIGA(ButtonDimens.gigaPadding), KILO(ButtonDimens.kiloPadding)
    }

    /**
     * Assigning a size resets left and right padding to that size's dimension and zeroes top and
     * bottom padding through setPadding(Int).
     */
    open var size: ButtonSize = ButtonSize.GIGA
        set(value) {
            field = value
            setPadding(getDimensionAsInt(context, value.dimenRes))
        }

    var withExtraOptions = false
        set(value) {
            field = value
            // Only a true value applies the chevron here. applyLeftIconTint checks the flag again
            // on each measure.
            if (value) applyChevronIcon()
        }

    init {
        isAllCaps = false
        maxLines = 1
        // This sees only the text set while the superclass was constructed. Later setText calls
        // are not length-checked.
        if (text.length > 20) Log2.warn("Button text cannot exceed 20 characters")
        // The theme dimension is in pixels, while the textSize property expects sp, so it is
        // converted first.
        textSize = pxToSp(context.resources, getThemeDimension(context, Dimens.textSize))
        typeface = Typeface.DEFAULT_BOLD
        maxWidth = getThemeDimension(context, Dimens.maxWidth).toInt()
        setButtonMinWidth(getDimensionAsInt(context, ButtonDimens.minWidth))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removing the state list animator drops the platform's press and elevation animation,
            // which exists only from Lollipop on.
            stateListAnimator = null
        }
        gravity = Gravity.CENTER
    }

    abstract fun getTextColorRes(): Int

    fun setPadding(padding: Int) {
        setPadding(padding, 0, padding, 0)
    }

    /**
     * Sets both minimum width properties of the button.
     *
     * @param width Minimum width allowed
     */
    fun setButtonMinWidth(width: Int) {
        this.minWidth = width
        // minWidth limits the TextView's width and minimumWidth is View's own minimum; both take
        // part in measuring.
        this.minimumWidth = width
    }

    /**
     * Sets the background from the themed drawable for [res].
     */
    fun applyBackground(res: Int) {
        background = getThemeDrawable(context, res)
    }

    fun applyIconLayout(@ColorRes textColorRes: Int) {
        compoundDrawablePadding = getDimensionAsInt(context, ButtonDimens.iconPadding)
        applyLeftIconTint(textColorRes)
    }

    fun applyTextColor(@ColorRes textColorRes: Int) {
        setTextColor(AppCompatResources.getColorStateList(context, textColorRes))
    }

    fun applyLeftIconTint(@ColorRes textColorRes: Int) {
        if (withExtraOptions) {
            applyChevronIcon()
        } else {
            // Index 0 is the left drawable. Re-setting it tinted passes null for the other sides,
            // which clears any right icon.
            compoundDrawables[0]?.let {
                super.setCompoundDrawablesWithIntrinsicBounds(
                    tintDrawable(context, it, textColorRes), null, null, null
                )
            }
        }
    }

    fun applyChevronIcon() {
        super.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            getVectorDrawable(
                context,
                ButtonColors.chevronIcon,
                getTextColorRes()
            ),
            null
        )
    }

    /**
     * Rejected calls only log, and the previous drawables stay in place. The KILO check comes
     * first, so a KILO button refuses even the chevron.
     */
    override fun setCompoundDrawables(
        left: Drawable?,
        top: Drawable?,
        right: Drawable?,
        bottom: Drawable?
    ) {
        if (size == ButtonSize.KILO) {
            Log2.warn("Cannot use icon for buttons with Kilo size")
        } else if (top != null) {
            Log2.warn("Cannot use an icon at the top of a button")
        } else if (bottom != null) {
            Log2.warn("Cannot use an icon at the bottom of a button")
        } else if (right != null && !withExtraOptions) {
            Log2.warn("Cannot use an icon at the right of a button. " +
                "If you want to show a chevron for more options use the `exampleButtonWithExtraOptions` attribute.")
        } else {
            super.setCompoundDrawables(left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = when (size) {
            ButtonSize.GIGA -> Dimens.gigaHeight
            ButtonSize.KILO -> Dimens.kiloHeight
        }
        // The width spec passes through unchanged, but the height is forced to the exact themed
        // value for the current size.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(getThemeDimension(context, height).toInt(), MeasureSpec.EXACTLY)
        )
        // This runs on every measure, so icon padding and tint are recomputed each time.
        applyIconLayout(getTextColorRes())
    }

    /**
     * Converts all-caps text to lower case and trims it before setting it; null clears it.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        // A null text becomes empty. Text equal to its upper-case form is lowered and then
        // trimmed: " OK " becomes "ok", "SAVE" becomes "save", and "Save" stays as it is.
        var str = text?.toString() ?: ""
        val upper = str.uppercase(Locale.getDefault())
        if (upper == str) str = str.lowercase(Locale.getDefault())
        super.setText(str.trim(), type)
    }
}
