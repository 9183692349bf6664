/*
 * Typefaced button with a fixed look. Both constructors call init after super, so a background or
 * text color set in XML is replaced by black and white.
 */
package com.gallavik.aristocrazy.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.gallavik.utils.typefaced.TypefacedButton;

public class AristoButton extends TypefacedButton {

	public AristoButton(Context context) {
		super(context);
		init();
	}

	public AristoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
	}

}
