/*
 * Launches the main activity through Host, prints the text of the five bottom tabs, the named
 * drawer items and the home highlights list, then saves a PNG of the window's decor view under
 * target. It is a single test with no assertions, so its only results are the console listing and
 * the image file. The qualifiers fix the screen at 360 by 640 dp at xhdpi, which gives the
 * screenshot a fixed size. Native graphics mode lets the view draw real pixels into the bitmap.
 */
package com.gallavik.aristocrazy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in its host (Robolectric) as a user would, picks the first country,
 * and prints what the main screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ActivityMain activity = Host.launchMain();
        // The idle comes before any view is read, so the lists have time to fill from the
        // activity's startup work.
        Host.idle(1500);
        print(activity);
        screenshot(activity.getWindow().getDecorView(), new File("target/main-screen.png"));
    }

    /**
     * Each tab is read by its section code, so the five codes must match the tags ActivityMain
     * uses for its tabs.
     */
    private static void print(ActivityMain activity) throws Exception {
        System.out.println("Tabs:");
        for (String tag : new String[]{"home", "wishlist", "shopping", "account", "stores"}) {
            System.out.println("  " + Host.texts(activity.getTabViewBySectionCode(tag)));
        }
        System.out.println("Drawer:");
        for (IDrawerItem item : Host.drawer(activity).getDrawerItems()) {
            // Only Nameable items with a name are printed; other drawer items are skipped, which
            // also avoids calling getText on a null name.
            if (item instanceof Nameable && ((Nameable) item).getName() != null) {
                System.out.println("  " + ((Nameable) item).getName().getText());
            }
        }
        System.out.println("Home highlights:");
        View highlights = activity.findViewById(R.id.highlightsList);
        for (String text : Host.texts(highlights)) System.out.println("  " + text);
    }

    private static void screenshot(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size. A view with zero width or height makes
        // createBitmap throw, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs creates target if it is absent. Its result is ignored, and the stream below fails
        // if the folder still cannot be made.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The quality value of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getPath());
    }
}
