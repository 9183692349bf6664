package com.gallavik.utils.typefaced;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.jetbrains.annotations.Nullable;

/**
 * TextView whose XML constructor applies the typeface given in the typeface_name attribute.
 */
@SuppressLint("AppCompatCustomView")
public class TypefacedTextView extends TextView {

    /**
     * Creates a new TextView; no typeface is applied.
     *
     * @param context The Context the view is running in.
     */
    public TypefacedTextView(Context context) {
        super(context);
        TypefacedView.setStyles(this);
    }

    /**
     * Creates a new TextView according to the attributes passed as arguments.
     * The typeface will be obtained using the typeface_name attribute if set.
     * Otherwise it falls back to the default typeface name, if any.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Also reads android:textStyle; bold or italic makes the suffixed font file the first
        // choice, ahead of the plain one.
        TypefacedView.setStyles(this, attrs);
    }

    /**
     * The styled file is tried first and then the plain one. If neither loads, the current
     * typeface stays.
     */
    public void setTypeface(String typeface_name, @Nullable String style_name) {
        TypefacedView.setTypeface(this, typeface_name, style_name);
    }
}
