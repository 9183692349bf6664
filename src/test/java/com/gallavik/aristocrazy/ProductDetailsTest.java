/*
 * Robolectric tests of the product details screen, reached from a category grid. They cover a
 * configurable ring with size options, surcharges and stock kept per size; a simple product whose
 * stock comes from its stock item list; and a wishlist tap that asks for login first. openProduct
 * taps a grid cell and returns the details view once stock is known. tabShows polls a tab's label
 * for a bag or wishlist count. A refused add is recognised by the over-stock dialog held in the
 * details fragment's own child fragment manager.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavik.aristoMeets.magento.models.AristoMeetsMageProduct;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProductDetailsTest {

    /** Taps the product at a grid position and waits until its add button has heard about stock. */
    static View openProduct(final ActivityMain activity, GridView grid, int position) {
        // getChildAt(position) treats the position as a child index, which equals the adapter
        // position only while the grid is scrolled to the top.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                View add = activity.findViewById(R.id.addButton);
                // The add button reads gettingStock until the stock answer arrives, so any other
                // text means stock is known; the wait's result is ignored, and after 20 seconds
                // the method carries on anyway.
                return add != null && !activity.getString(R.string.gettingStock).equals(((TextView) add).getText().toString());
            }
        }, 20000);
        // The details live in fragmentsContainer of the visible fragment's child fragment manager,
        // not in the activity's own manager.
        return activity.getVisibleFragment().getChildFragmentManager().findFragmentById(R.id.fragmentsContainer).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns false if the count does not appear on the tab within 20 seconds.
     */
    static boolean tabShows(final ActivityMain activity, final String tab, final String count) {
        return Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return Host.texts(activity.getTabViewBySectionCode(tab)).contains(count);
            }
        }, 20000);
    }

    private static boolean overStockDialogShown(View details) {
        Fragment fragment = ((ActivityMain) details.getContext()).getVisibleFragment().getChildFragmentManager()
                .findFragmentById(R.id.fragmentsContainer);
        // The dialog is looked up only in the details fragment's child manager, so a dialog shown
        // elsewhere does not count.
        AristoDialog dialog = AristoDialog.getPreviousDialog(fragment.getChildFragmentManager());
        return dialog != null && Host.texts(dialog.getView()).contains(
                details.getContext().getString(R.string.cantAddMoreProductsToCart_message));
    }

    @Test
    public void configurableProductShowsOptionsAndAddsToBag() throws Exception {
        ActivityMain activity = Host.launchMain();
        final View details = openProduct(activity, ProductGridTest.openCategory(activity, 11), 0);
        assertTrue(text(details, R.id.productDescription).contains(activity.getString(R.string.sku_text, "SOL-101")));
        assertEquals(String.format("€%.2f", 390.0), text(details, R.id.productPrice));
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                // android.R.id.empty turning GONE marks the moment the options have loaded.
                return details.findViewById(android.R.id.empty).getVisibility() == View.GONE;
            }
        }, 10000));
        assertEquals(View.VISIBLE, details.findViewById(R.id.ringSizerButton).getVisibility());

        // Size 12 has no stock; 14 and 16 cost more.
        Spinner options = (Spinner) details.findViewById(R.id.productOptions);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getCount(); i++) {
            // Each label is taken from the adapter's getView, because a Spinner shows only the
            // selected entry; trim drops surrounding whitespace.
            labels.add(((TextView) options.getAdapter().getView(i, null, options)).getText().toString().trim());
        }
        // Size 12 is missing from the list, and each surcharge shows with its sign: %+.2f of 10.0
        // prints +10.00.
        assertEquals(Arrays.asList("Talla 10", String.format("Talla 14 (€%+.2f)", 10.0),
                String.format("Talla 16 (€%+.2f)", 20.0)), labels);
        // Index 2 is Talla 16, so the price must become 390 + 20 = 410.
        options.setSelection(2);
        Host.idle(300);
        assertEquals(String.format("€%.2f", 410.0), text(details, R.id.productPrice));

        // Size 16: one in stock, so the second add is refused with a dialog.
        details.findViewById(R.id.addButton).performClick();
        assertTrue(tabShows(activity, "shopping", "1"));
        details.findViewById(R.id.addButton).performClick();
        // Idling lets the refusal dialog commit before it is looked for.
        Host.idle(300);
        assertTrue(overStockDialogShown(details));
        // Another size is another bag line with its own stock.
        options.setSelection(0);
        Host.idle(300);
        details.findViewById(R.id.addButton).performClick();
        // The count reaches 2 because size 10 is a separate bag line from size 16.
        assertTrue(tabShows(activity, "shopping", "2"));

        // With no size among its attributes, the options still add to the bag, with no ring sizer.
        View earrings = openProduct(activity, ProductGridTest.openCategory(activity, 32), 0);
        assertEquals(View.GONE, earrings.findViewById(R.id.ringSizerButton).getVisibility());
        earrings.findViewById(R.id.addButton).performClick();
        // The bag count keeps adding up across products, 2 + 1 = 3.
        assertTrue(tabShows(activity, "shopping", "3"));
    }

    @Test
    public void simpleProductStockComesFromTheStockItemList() throws Exception {
        ActivityMain activity = Host.launchMain();
        // Pulsera Charm: one in stock.
        View details = openProduct(activity, ProductGridTest.openCategory(activity, 40), 0);
        // The SKU is taken as the part after the first ": " in the description.
        assertEquals("PUL-402", text(details, R.id.productDescription).split(": ")[1]);
        assertEquals(activity.getString(R.string.add), text(details, R.id.addButton));
        details.findViewById(R.id.addButton).performClick();
        assertTrue(tabShows(activity, "shopping", "1"));
        assertFalse(overStockDialogShown(details));
        details.findViewById(R.id.addButton).performClick();
        Host.idle(300);
        // With one in stock, the second add of the same product is refused.
        assertTrue(overStockDialogShown(details));

        // Aros Oro: out of stock.
        details = openProduct(activity, ProductGridTest.openCategory(activity, 31), 0);
        assertEquals(String.format("€%.2f", 89.0), text(details, R.id.productPrice));
        // Out of stock, the price still shows, but the button reads noStock and is disabled.
        assertEquals(activity.getString(R.string.noStock), text(details, R.id.addButton));
        assertFalse(details.findViewById(R.id.addButton).isEnabled());
    }

    @Test
    public void wishlistAsksForLoginFirst() throws Exception {
        ActivityMain activity = Host.launchMain();
        View details = openProduct(activity, ProductGridTest.openCategory(activity, 11), 0);
        details.findViewById(R.id.wishlistButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent login = shadow.getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // With no one logged in, the wishlist tap opens ActivityLogin and saves nothing yet.
        assertEquals(0, LocalData.loadWishlist(activity).getSize());

        // The login is built from the very intent the main activity started, so its result can be
        // matched back to it.
        final ActivityLogin loginActivity = Robolectric.buildActivity(ActivityLogin.class, login).setup().get();
        ((EditText) loginActivity.findViewById(R.id.email)).setText("ana@example.com");
        ((EditText) loginActivity.findViewById(R.id.password)).setText("secret123");
        loginActivity.findViewById(R.id.loginButton).performClick();
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return loginActivity.isFinishing();
            }
        }, 20000));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The content children are counted before the result arrives, so the flying image copy
        // shows up as exactly one extra view.
        int views = content.getChildCount();
        // The login's own result code is passed back; the final assert checks that it was
        // RESULT_OK.
        shadow.receiveResult(login, shadowOf(loginActivity).getResultCode(), null);

        // A copy of the image flies to the tab, and is gone when it lands.
        assertEquals(views + 1, content.getChildCount());
        // Two seconds of looper time let the flight end, and its copy is removed when it lands.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(views, content.getChildCount());
        assertTrue(tabShows(activity, "wishlist", "1"));
        MeetsCollection<MeetsProduct> saved = LocalData.loadWishlist(activity);
        assertEquals(1, saved.getSize());
        assertTrue(saved.get(0) instanceof AristoMeetsMageProduct);
        // The saved entry is the Magento product model with id 101, the product opened from
        // category 11.
        assertEquals(101, saved.get(0).getId());
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
    }
}
