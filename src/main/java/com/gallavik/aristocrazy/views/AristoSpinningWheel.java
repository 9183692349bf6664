/*
 * Loading indicator that stacks four image layers and fades each one through the alpha stops 0,
 * 255, 128, 0 once per duration. Layer starts are staggered by duration divided by the layer
 * count. The first draw records the start time. Each draw then sets the alpha of every started
 * layer, draws the stack and schedules its own redraw one frame period later.
 */
package com.gallavik.aristocrazy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.gallavik.aristocrazy.R;

public class AristoSpinningWheel extends LayerDrawable {

    private int[] alphaStops = new int[] {0, 255, 128, 0};
    /**
     * Fraction of a cycle between adjacent stops, which is 1/3 for four stops.
     */
    private float alphaStopsDistanceRatio = 1.f/(alphaStops.length-1);
    private static int framePeriod = 16;

    private long startTime = 0;
    private long duration;
    private final int nImages;
    private final long delayOffset;

    private Runnable redraw = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };


    public AristoSpinningWheel(Context context, long durationInMillis) {
        super(new Drawable[] {
                ContextCompat.getDrawable(context, R.drawable.hud1),
                ContextCompat.getDrawable(context, R.drawable.hud2),
                ContextCompat.getDrawable(context, R.drawable.hud3),
                ContextCompat.getDrawable(context, R.drawable.hud4),
        });

        this.duration = durationInMillis;
        this.nImages = getNumberOfLayers();
        // With the default 1000 ms and four layers, each layer starts 250 ms after the one before
        // it.
        this.delayOffset = duration/nImages;
    }

    public AristoSpinningWheel(Context context) {
        this(context, 1000);
    }


	@Override
	public void draw(Canvas canvas) {
        if (startTime <= 0) {
            startTime = SystemClock.uptimeMillis();
        }

        for (int i=0; i<nImages; i++) {
            Drawable layer = getDrawable(i);

            long delay = i*delayOffset;
            long passedTime = SystemClock.uptimeMillis() - (startTime + delay);
            float timeRatio = ((float)(passedTime))/duration; //Ratio 0-1 of the passed time in cycle

            // A layer whose staggered start has not yet come keeps its current alpha.
            if (timeRatio < 0) {
                continue;
            }

            // Wraps to the fractional part so that each layer repeats its cycle, for example 2.4
            // becomes 0.4; exactly 1 is left as it is.
            if (timeRatio > 1) {
                timeRatio -= (int) timeRatio;
            }

            int alpha = getAlphaValue(timeRatio);
            layer.setAlpha(alpha);
        }

        super.draw(canvas);
        // Queues another invalidation one frame period from now, so the animation keeps going
        // without outside calls.
        scheduleSelf(redraw, SystemClock.uptimeMillis() + framePeriod);
	}

    /**
     * Interpolates linearly between neighboring stops. For example, timeRatio 0.5 gives 1.5, which
     * lies between 255 and 128 with equal weights, so alpha is 191. At exactly 1 both indices are
     * 3, which gives 0.
     */
    private int getAlphaValue(float timeRatio) {
        float allAlphasRatio = timeRatio/alphaStopsDistanceRatio;
        int firstStopAlpha = alphaStops[(int) allAlphasRatio];
        int secondStopAlpha = alphaStops[(int) Math.ceil(allAlphasRatio)];
        float secondWeight = allAlphasRatio - (int)allAlphasRatio;
        float firstWeight = 1 - secondWeight;

        return (int) (firstStopAlpha*firstWeight + secondStopAlpha*secondWeight);
    }
}
