/*
 * Ring-size picker: one tappable label is built for each size in the inclusive range given by two
 * integer resources. Tapping a label sets the current size, which is pushed to RingCircleView and
 * to the size and diameter-in-millimetres labels. The size is saved in the instance state and
 * restored before the first display.
 */
package com.gallavik.aristocrazy;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.views.RingCircleView;

public class ActivityRingSizer extends BaseActivity {
    private static final String ARG_RING_SIZE = "ARG_RING_SIZE";

    /**
     * Default size used on a fresh start or when the saved bundle lacks the key.
     */
    private int currentRingSize = 1;

    private RingCircleView ringCircleView;
    private ViewGroup sizesContainer;
    private TextView currentSizeLabel;
    private TextView currentMillisLabel;

    private View.OnClickListener ringSizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer stored in setupUi, so the cast unboxes it to the size.
            setRingSize((int)v.getTag());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_sizer);
        setupUi();
        if(savedInstanceState != null) {
            // Restored before setRingSize below, so the first display already shows the saved
            // size.
            currentRingSize = savedInstanceState.getInt(ARG_RING_SIZE, 1);
        }
        setRingSize(currentRingSize);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_RING_SIZE, currentRingSize);
    }

    private void setupUi() {
        ringCircleView = (RingCircleView) findViewById(R.id.circle);
        sizesContainer = (ViewGroup) findViewById(R.id.sizesContainer);
        currentSizeLabel = (TextView) findViewById(R.id.currentSizeLabel);
        currentMillisLabel = (TextView)findViewById(R.id.currentMillisLabel);
        final Resources res = getResources();
        final int maxRingSize = res.getInteger(R.integer.ringSizeMax);
        // Both bounds are inclusive; for example, min 8 and max 10 produce labels 8, 9 and 10.
        for(int size =  res.getInteger(R.integer.ringSizeMin); size <= maxRingSize; size++) {
            TextView ringSizeView = (TextView) View.inflate(this, R.layout.partial_ring_size_label, null);
            ringSizeView.setText(String.valueOf(size));
            ringSizeView.setTag(size);
            ringSizeView.setOnClickListener(ringSizeListener);
            sizesContainer.addView(ringSizeView);
        }
    }

    private void setRingSize(int size) {
        this.currentRingSize = size;
        ringCircleView.setSpainSize(size);
        currentSizeLabel.setText(String.valueOf(size));
        // Diameter shown with two decimals in the default locale, for example "17.35 mm".
        currentMillisLabel.setText(String.format("%.2f mm", RingCircleView.converSpainSizeToDiameterMm(size)));
    }
}
