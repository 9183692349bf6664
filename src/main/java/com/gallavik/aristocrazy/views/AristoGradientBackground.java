/*
 * Drawable that paints a four-color gold gradient across its bounds. It draws in full color when
 * its state is empty or includes enabled, and in greyscale at 40% alpha otherwise. The static
 * factories supply the rectangle drawable and its shader, and the ShaderFactory rebuilds the
 * shader whenever the drawable is resized.
 */
package com.gallavik.aristocrazy.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;

public class AristoGradientBackground extends StateListDrawable {

	private Drawable gradient = createAristoGradientDrawable();
	private ColorMatrix colorMatrix = new ColorMatrix();
	private ColorMatrix scaleColorMatrix = new ColorMatrix();
	
	public static Drawable createAristoGradientDrawable() {
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return createAristoGradient(width, height);
			}
		};
		PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        return p;
	}
	
	/**
	 * The gradient axis ends at (width, y1), where y1 is the rise of a 25-degree slope over 30% of
	 * the width. For example, width 200 gives w1 = 60 and y1 ≈ 60 × 0.466 ≈ 28. MIRROR reflects
	 * the colors past that end.
	 */
	public static Shader createAristoGradient(int width, int height) {
		int w1 = (int) (width*0.3); // 30% of the width
		double maxAngleY = 25*Math.PI/180; // 25 degrees in radians
		float y1 = (float) (w1*Math.tan(maxAngleY));
		int[] colors = new int[] {
			Color.argb(255, 234, 163, 8),
			Color.argb(255, 250, 244, 208),
			Color.argb(255, 227, 167, 24),
			Color.argb(255, 191, 104, 26)
		};
		// Each stop pairs with the color at the same index, as a fraction from 0 to 1 along the
		// axis.
		float[] stops = new float[] {0, 0.24f, 0.77f, 1f};
		return new LinearGradient(0, 0, width, y1, colors, stops, Shader.TileMode.MIRROR);
	}
	
	@Override
	public void draw(Canvas canvas) {

		// An empty state set counts as enabled; a non-empty one counts as enabled only if it
		// contains state_enabled.
		boolean enabledState = true;
		int[] states = getState();
		if (states.length > 0) {
			enabledState = false;
			for (int s : states) {
				if (s == android.R.attr.state_enabled) {
					enabledState = true;
					break;
				}
			}
		}

		Drawable drawable = createAristoGradientDrawable();
		// A fresh drawable is built on each draw and sized to getBounds().
		drawable.setBounds(getBounds());

		if (enabledState) {
			drawable.draw(canvas);
		} else {
			// Greyscale at 40% alpha
			colorMatrix.reset();
			colorMatrix.setSaturation(0);
			scaleColorMatrix.reset();
			scaleColorMatrix.setScale(1, 1, 1, 0.4f);
			// postConcat applies the alpha scale after the desaturation, so the combined matrix
			// first removes color and then multiplies alpha by 0.4, turning 255 into 102.
			colorMatrix.postConcat(scaleColorMatrix);
			drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			drawable.draw(canvas);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

}
