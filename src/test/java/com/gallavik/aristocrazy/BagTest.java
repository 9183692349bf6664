/*
 * Robolectric tests of the bag tab: items are added straight through State.cart, then the tab's
 * table, subtotal and reward text are checked against sums worked out by hand and against the
 * quote the store holds. Adding and fetching are asynchronous, so settle runs the looper until a
 * model's pending requests end, and showBag waits for the table to fill.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.gallavik.aristoMeets.models.AristoMeetsProduct;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.imageFetcher.AsyncDrawable;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.meets.models.base.MeetsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bag tab, and the bag's totals. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BagTest {

    @Test
    public void bagListsRowsAndRemovesOneAfterConfirm() throws Exception {
        final ActivityMain main = Host.launchMain();
        // With an empty bag checkout is disabled and no reward text shows; showBag's wait is not
        // asserted, so here it returns when its limit runs out.
        showBag(main);
        assertFalse(main.findViewById(R.id.checkout).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.tummiesText).getVisibility());

        addToBag(configured(101, 203), 1);   // Solitario Oro Blanco, size 14: 390 + 10
        addToBag(product(40, 401), 1);       // Pulsera Cadena, 75
        // Leaving for home and coming back shows the bag as it now is.
        main.setCurrentTabByTag("home");
        final TableLayout table = showBag(main);
        // Child 0 is not a line, so three children are two lines; the ring costs 390 + 10 for its
        // size, and the subtotal is 400 + 75 = 475.
        assertEquals(3, table.getChildCount());
        assertEquals(Arrays.asList("Solitario Oro Blanco", "Talla 14", "1", "€400.00"), Host.texts(table.getChildAt(1)));
        assertEquals(Arrays.asList("Pulsera Cadena", "1", "€75.00"), Host.texts(table.getChildAt(2)));
        assertEquals("€475.00", text(main, R.id.subtotal));
        assertEquals("Con esta compra ganas 2 tummies.", text(main, R.id.tummiesText));
        assertTrue(main.findViewById(R.id.checkout).isEnabled());
        // The thumbnail counts as loaded once it has a drawable that is no longer an
        // AsyncDrawable.
        final ImageView thumbnail = (ImageView) table.getChildAt(1).findViewById(R.id.productImage);
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return thumbnail.getDrawable() != null && !(thumbnail.getDrawable() instanceof AsyncDrawable);
            }
        }, 10000));

        // Removing the 75 line first shows a confirmation, found by its tag in the visible
        // fragment's child fragment manager.
        table.getChildAt(2).findViewById(R.id.productRemove).performClick();
        Host.idle(200);
        AristoDialog confirm = (AristoDialog) main.getVisibleFragment().getChildFragmentManager()
                .findFragmentByTag("removeProdDiagTag");
        assertTrue(Host.texts(confirm.getView()).contains(main.getString(R.string.removeAllProductItemsConfirm)));
        confirm.getView().findViewWithTag(R.string.yes).performClick();
        // Removal is asynchronous: waits for one line left and a subtotal back to 400.
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return table.getChildCount() == 2 && "€400.00".equals(text(main, R.id.subtotal));
            }
        }, 10000));
        assertEquals("Solitario Oro Blanco", Host.texts(table.getChildAt(1)).get(0));
        // Only the store's lines with no parent_item_id are compared, which leaves one name per
        // bag line.
        assertEquals(Arrays.asList("Solitario Oro Blanco"), topLevelNames(quote(State.cart.getId())));
    }

    /** The same product and option make one line; another option its own; the reward joins its kinds. */
    @Test
    public void sameLinesMergeAndTotalsAddUp() throws Exception {
        ActivityMain main = Host.launchMain();
        AristoMeetsProduct ring = configured(101, 203);
        // The same configured ring added twice merges into one line of quantity 2, while size 16
        // gets its own line.
        addToBag(ring, 1);
        addToBag(ring, 1);
        addToBag(configured(101, 204), 1);   // size 16: 390 + 20
        addToBag(product(40, 401), 5);
        TableLayout table = showBag(main);
        // Header plus three lines. Quantities 2 + 1 + 5 = 8; subtotal 2 × 400 + 410 + 5 × 75 = 800
        // + 410 + 375 = 1585, matching the text and the store's quote.
        assertEquals(4, table.getChildCount());
        assertEquals(Arrays.asList("Solitario Oro Blanco", "Talla 14", "2", "€400.00"), Host.texts(table.getChildAt(1)));
        assertEquals(Arrays.asList("Solitario Oro Blanco", "Talla 16", "1", "€410.00"), Host.texts(table.getChildAt(2)));
        assertEquals(8.0, State.cart.getItemsTotalQuantity(), 0);
        assertEquals("€1585.00", text(main, R.id.subtotal));
        assertEquals("Con esta compra ganas 1 tummy de plata y 3 tummies.", text(main, R.id.tummiesText));
        Map<String, Object> quote = quote(State.cart.getId());
        assertEquals(1585.0, (Double) quote.get("subtotal"), 0.001);
        assertEquals(8.0, (Double) quote.get("items_qty"), 0.001);
    }

    // ---- Shared by the checkout and login tests

    /** Shows the bag tab and waits until it has rendered the cart. */
    static TableLayout showBag(final ActivityMain main) {
        // The wait's result is not checked; it ends once the table exists with more than its first
        // child, or at the limit.
        main.setCurrentTabByTag("shopping");
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                TableLayout table = (TableLayout) main.findViewById(R.id.shoppingTable);
                return table != null && table.getChildCount() > 1;
            }
        }, 10000);
        return (TableLayout) main.findViewById(R.id.shoppingTable);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the looper until the model's pending requests end. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void settle(MeetsModel model) {
        // A one-element array lets the anonymous listener set the flag from its onAlways callback;
        // the assertion fails if that takes over 20000.
        final boolean[] done = {false};
        model.await(new MeetsListener.Empty() {
            @Override
            public void onAlways(Object m, Exception e) {
                done[0] = true;
            }
        });
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return done[0];
            }
        }, 20000));
    }

    /** A product as the category's grid holds it. */
    static AristoMeetsProduct product(int categoryId, int productId) {
        Map<String, Object> params = new HashMap<>();
        params.put("category_id", categoryId);
        // Only page 1 with 50 products is searched, so a product further down the category ends in
        // the AssertionError below.
        MeetsCollection<MeetsProduct> page = Meets.products().setParams(params).setPage(1).setPageSize(50).fetch();
        settle(page);
        for (int i = 0; i < page.getSize(); i++) {
            if (page.get(i).getId() == productId) return (AristoMeetsProduct) page.get(i);
        }
        throw new AssertionError("No product " + productId);
    }

    /** A ring of Solitarios with its size option chosen, as the details screen sets it. */
    static AristoMeetsProduct configured(int productId, int optionId) {
        AristoMeetsProduct ring = product(11, productId);
        // forceNextCacheToBe(false) is set before the configurations are fetched, and settle waits
        // for them.
        settle(ring.forceNextCacheToBe(false).fetchConfigurationsData());
        for (MeetsProduct.Configuration c : ring.getConfigurationData().getConfigurations()) {
            // The configuration whose attribute options include optionId is chosen; if several do,
            // the last one wins, and if none does, none is set.
            if (c.getAttributeOptionMap().containsValue(optionId)) ring.setConfiguration(c);
        }
        return ring;
    }

    static void addToBag(MeetsProduct product, double quantity) {
        // Waits for the add request, so the next step sees the updated cart.
        settle(State.cart.addItem(product, quantity));
    }

    /** The Intent the given activity starts next, waiting for it. */
    static Intent started(final Activity from) {
        final Intent[] started = {null};
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                // Polls the shadow's queue of started Intents; the assignment inside the condition
                // keeps the one found, and null comes back if none appears within the limit.
                return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
            }
        }, 20000);
        return started[0];
    }

    /** The activity the given one starts next, created from its Intent as Android would create it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from);
        // Checks that the Intent targets the expected class, then builds that activity from it
        // with setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The quote as the store holds it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> quote(int quoteId) {
        // Reads the quote through the store's shoppingCartInfo call, cast to a map of its fields.
        return (Map<String, Object>) Host.soap("shoppingCartInfo", "quoteId", quoteId);
    }

    @SuppressWarnings("unchecked")
    static List<Object> topLevelNames(Map<String, Object> quote) {
        List<Object> names = new ArrayList<>();
        for (Object item : (List<Object>) quote.get("items")) {
            Map<String, Object> line = (Map<String, Object>) item;
            // Keeps only lines without a parent_item_id, so each name appears once per bag line.
            if (line.get("parent_item_id") == null) names.add(line.get("name"));
        }
        return names;
    }
}
