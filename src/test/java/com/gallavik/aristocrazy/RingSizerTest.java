/*
 * Opens the ring sizer from a ring's details screen, reached through the grid and details helpers.
 * It checks that one label is shown per size from ringSizeMin to ringSizeMax, and that tapping a
 * size shows that size and its diameter.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RingSizerTest {

    @Test
    public void ringSizerShowsTheTappedSizeAndItsDiameter() throws Exception {
        ActivityMain activity = Host.launchMain();
        View details = ProductDetailsTest.openProduct(activity, ProductGridTest.openCategory(activity, 11), 0);
        details.findViewById(R.id.ringSizerButton).performClick();
        // The sizer is built from the intent that the details button started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityRingSizer sizer = Robolectric.buildActivity(ActivityRingSizer.class, intent).setup().get();

        ViewGroup sizes = (ViewGroup) sizer.findViewById(R.id.sizesContainer);
        int min = sizer.getResources().getInteger(R.integer.ringSizeMin);
        int max = sizer.getResources().getInteger(R.integer.ringSizeMax);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < sizes.getChildCount(); i++) labels.add(((TextView) sizes.getChildAt(i)).getText().toString());
        // There is one label per whole size with both ends included; for example, min 10 and max
        // 20 would give 11 labels.
        assertEquals(max - min + 1, labels.size());
        assertEquals(String.valueOf(min), labels.get(0));
        assertEquals(String.valueOf(max), labels.get(labels.size() - 1));

        // indexOf finds the child that shows 14, wherever it sits in the row.
        sizes.getChildAt(labels.indexOf("14")).performClick();
        // The millimetre label must then show the diameter, which is the circumference over π: 54
        // / π ≈ 17.19, printed to two decimals.
        assertEquals("14", ((TextView) sizer.findViewById(R.id.currentSizeLabel)).getText().toString());
        // Spanish size 14 is a 54 mm circumference.
        assertEquals(String.format("%.2f mm", 54 / Math.PI),
                ((TextView) sizer.findViewById(R.id.currentMillisLabel)).getText().toString());
    }
}
