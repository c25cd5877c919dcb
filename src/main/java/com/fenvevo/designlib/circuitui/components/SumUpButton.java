/*
 * The constructor reads the style and the extra-options flag from the layout's attributes. It then
 * applies the style's background and text colour at once, and reports the same colour to
 * BaseButton through getTextColorRes.
 */
package com.fenvevo.designlib.circuitui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.notification.R;
import app.notification.dialog.BaseButton;
import app.notification.model.ButtonStyle;
import app.notification.model.ButtonStyleMapperKt;

/**
 * The design library's button. Its style, set by a layout attribute, gives its background and text
 * colour.
 */
public class SumUpButton extends BaseButton {

    private final ButtonStyle style;

    public SumUpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SumUpButton);
        // An unset attribute reads as 0. ButtonStyleMapperKtTest maps 1 and 2 to SECONDARY and
        // TERTIARY, and maps -1 back to PRIMARY.
        style = ButtonStyleMapperKt.fromValue(attributes.getInt(R.styleable.SumUpButton_exampleButtonStyle, 0));
        setWithExtraOptions(attributes.getBoolean(R.styleable.SumUpButton_exampleButtonWithExtraOptions, false));
        // The TypedArray is recycled after the last read; nothing reads it after this point.
        attributes.recycle();
        applyBackground(style.getBackgroundRes());
        applyTextColor(style.getTextRes());
    }

    /**
     * Answers with the same style read in the constructor, so the colour BaseButton asks for
     * matches the one applied there.
     */
    @Override
    public int getTextColorRes() {
        return style.getTextRes();
    }
}
