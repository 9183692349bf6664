/*
 * Walks the wishlist from its empty guest view through a save, a relaunch and a removal. With
 * nothing saved, the tab shows its empty text and a login button that starts ActivityLogin. Two
 * products from a product grid are then put into State.wishlist and written with
 * LocalData.saveWishlist. After a new launch the tab badge and grid show both products, and
 * deleting one updates both the badge and the stored list. The stored value is readable only
 * through ObscuredSharedPreferences.
 */
package com.gallavik.aristocrazy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.utils.ObscuredSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WishlistTest {

    /**
     * Switches to the tab, idles so its fragment is shown, and returns the view of whichever
     * fragment is visible at that point.
     */
    private static View showWishlist(ActivityMain activity) {
        activity.setCurrentTabByTag("wishlist");
        Host.idle(300);
        return activity.getVisibleFragment().getView();
    }

    @Test
    public void wishlistIsKeptAcrossLaunchesAndLosesARemovedProduct() throws Exception {
        ActivityMain activity = Host.launchMain();
        // Saved as the product screen saves it: Pulsera Charm and Pulsera Cadena from their grid.
        GridView grid = ProductGridTest.openCategory(activity, 40);
        View wishlist = showWishlist(activity);
        assertEquals(View.VISIBLE, wishlist.findViewById(R.id.loginButton).getVisibility());
        assertTrue(Host.texts(wishlist).contains(activity.getString(R.string.wishListEmptyText)));
        wishlist.findViewById(R.id.loginButton).performClick();
        // Under Robolectric the click only records an intent, so the started activity is read from
        // the shadow instead of from a new screen.
        assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 2; i++) State.wishlist.insert((MeetsProduct) grid.getAdapter().getItem(i));
        // The relaunch below reads the list from preferences. Without this save its badge would
        // not show 2.
        LocalData.saveWishlist(activity, State.wishlist);

        activity = Host.launchMain();
        assertTrue(ProductDetailsTest.tabShows(activity, "wishlist", "2"));
        wishlist = showWishlist(activity);
        final GridView saved = (GridView) wishlist.findViewById(R.id.productsGrid);
        // Waits up to 5000 ms for both products to be laid out as grid children, because
        // getChildAt reads views, not adapter items.
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return saved.getChildCount() == 2;
            }
        }, 5000);
        // The expected text is built with String.format in the default locale, for example €60.00,
        // so it uses the same decimal mark as the host's locale.
        assertEquals(String.format("€%.2f", 60.0), ((TextView) saved.getChildAt(0).findViewById(R.id.productPrice)).getText());

        saved.getChildAt(0).findViewById(R.id.deleteProduct).performClick();
        assertTrue(ProductDetailsTest.tabShows(activity, "wishlist", "1"));
        // The product left has id 401. This shows the delete removed the first child and that the
        // change was stored, not just shown.
        assertEquals(401, LocalData.loadWishlist(activity).get(0).getId());
        assertEquals(1, LocalData.loadWishlist(activity).getSize());

        // Stored obscured: the plain preferences do not show the product's name.
        SharedPreferences raw = activity.getSharedPreferences(LocalData.FILE_LOCAL_DATA, Context.MODE_PRIVATE);
        assertFalse(raw.getString(LocalData.KEY_WISHLIST, "").contains("Pulsera"));
        assertTrue(new ObscuredSharedPreferences(activity, raw).getString(LocalData.KEY_WISHLIST, "").contains("Pulsera Cadena"));
        // Saving null clears the stored wishlist, and loading afterwards gives an empty list
        // rather than null.
        LocalData.saveWishlist(activity, null);
        assertEquals(0, LocalData.loadWishlist(activity).getSize());
    }
}
