package com.gallavik.aristocrazy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * This view draws a circle to form a ring special shape
 *
 */
public class RingCircleView extends View
{
	private float realRadius;
	private Paint paint= new Paint();
	private Rect canvasBounds = new Rect();
	
	public RingCircleView(Context context)
	{
		super(context);
		// Sets realRadius before the first draw. Size 1 gives a radius of about 6.53 mm.
		setSpainSize(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// The shader is created with fixed arguments 150, 150, not from the view's size.
		paint.setShader(AristoGradientBackground.createAristoGradient(150, 150));
	}
	
	public RingCircleView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		setSpainSize(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(AristoGradientBackground.createAristoGradient(150, 150));
	}
	
	public RingCircleView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		setSpainSize(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(AristoGradientBackground.createAristoGradient(150, 150));
	}
	
	/**
	 * Converts the pi based ISO size to the normal diameter of a circle in millimiters
	 * @param isoSize The ISO size of the circle
	 * @return The converted size to diameter in millimiters
	 */
	public static float converIsoSizeToDiameterMm(final float isoSize)
	{
		// Dividing by π treats the size as a circumference in millimetres. Example: 54 gives about
		// 17.19 mm.
		return (float) (isoSize / Math.PI);
	}
	
	/**
	 * Converts the spanish french ISO size to diameter
	 * @param spanishFrenchISOSize The spanish ISO size of the circle
	 * @return The diameter in millimeters of a circle with that size
	 */
	public static float converSpainSizeToDiameterMm(final float spanishFrenchISOSize)
	{
		// Example: size 14 becomes 54, about 17.19 mm. The default size 1 becomes 41, about 13.05
		// mm.
		return converIsoSizeToDiameterMm(spanishFrenchISOSize + 40);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.getClipBounds(canvasBounds);
		// The radius is not limited to the view size, so a small view clips the circle.
		canvas.drawCircle(canvasBounds.exactCenterX(), canvasBounds.exactCenterY(), realRadius, paint);
	}

	/**
	 * Sets the radius in millimeters
	 * @param radiusMm The radius in millimiters
	 */
	public RingCircleView setRadiusMm(final float radiusMm)
	{
		// Converts millimetres through the display metrics. The physical size relies on the dpi
		// the device reports.
		realRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, radiusMm, getResources().getDisplayMetrics());
		invalidate();
		
		return this;
	}
	
	/**
	 * Sets a diameter for this circle in millimeters
	 * @param diameterMm The diameter in millimeters
	 */
	public RingCircleView setDiameterMm(final float diameterMm)
	{
		setRadiusMm(diameterMm / 2.0f);
		
		return this;
	}
	
	/**
	 * Sets this view to be one of the Iso size circles
	 * @param isoSize The ISO size based on Pi
	 */
	public RingCircleView setIsoSize(final float isoSize)
	{
		setRadiusMm(converIsoSizeToDiameterMm(isoSize) / 2.0f);
	
		return this;
	}
	
	/**
	 * Sets this view to be one of the spanish french iso size circles
	 * @param spainSize The spanish french iso size circle
	 */
	public RingCircleView setSpainSize(final float spainSize)
	{
		setRadiusMm(converSpainSizeToDiameterMm(spainSize) / 2.0f);
		
		return this;
	}
}
