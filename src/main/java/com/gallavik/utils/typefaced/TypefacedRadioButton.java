/*
 * RadioButton that gets its font from asset files through TypefacedView. The font comes from XML
 * attributes when inflated, or from the name passed to setTypeface.
 */
package com.gallavik.utils.typefaced;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import org.jetbrains.annotations.Nullable;

@SuppressLint("AppCompatCustomView")
public class TypefacedRadioButton extends RadioButton {

    public TypefacedRadioButton(Context context) {
        super(context);
        TypefacedView.setStyles(this);
    }

    public TypefacedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedView.setStyles(this, attrs);
    }

    /**
     * A null style_name means only the file without a style suffix is tried.
     */
    public void setTypeface(String typeface_name, @Nullable String style_name) {
        TypefacedView.setTypeface(this, typeface_name, style_name);
    }
}
