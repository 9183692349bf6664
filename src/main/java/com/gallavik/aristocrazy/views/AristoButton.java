package com.gallavik.aristocrazy.views;

import android.content.Context;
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

	/**
	 * Runs after the super constructor, so these colors override any background or text color set
	 * in XML.
	 */
	private void init() {
        setBackgroundColor(0xFF000000);
        setTextColor(0xFFFFFFFF);
	}

}
