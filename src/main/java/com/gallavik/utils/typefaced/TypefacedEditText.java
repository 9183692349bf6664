/*
 * EditText that applies an asset font through TypefacedView, using typeface_name and textStyle
 * from XML or a name given to setTypeface.
 */
package com.gallavik.utils.typefaced;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.jetbrains.annotations.Nullable;

@SuppressLint("AppCompatCustomView")
public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context) {
        super(context);
        TypefacedView.setStyles(this);
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedView.setStyles(this, attrs);
    }

    /**
     * If neither candidate file loads, the current typeface is left unchanged.
     */
    public void setTypeface(String typeface_name, @Nullable String style_name) {
        TypefacedView.setTypeface(this, typeface_name, style_name);
    }
}
