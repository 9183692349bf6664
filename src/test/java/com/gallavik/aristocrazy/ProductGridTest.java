/*
 * Robolectric tests of the category product grid and its paging. openCategory finds the drawer
 * item tagged with the category id, walking expandable sub-items recursively, clicks it through
 * the activity's own onItemClick, and waits for the grid to get children. The first test scrolls
 * the grid so that later pages load. The second calls the adapter's refreshData directly and
 * records whether its Endless listener heard dataIsReady or noMoreData.
 */
package com.gallavik.aristocrazy;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.imageFetcher.AsyncDrawable;
import com.gallavik.utils.Endless;
import com.mikepenz.fastadapter.IExpandable;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProductGridTest {

    /** Opens a leaf category from the drawer, as the user does, and waits for its grid to fill. */
    static GridView openCategory(ActivityMain activity, int categoryId) throws Exception {
        click(activity, Host.drawer(activity).getDrawerItems(), categoryId);
        // The short idle lets the fragment for the clicked category replace the previous one
        // before productsGrid is looked up.
        Host.idle(100);
        final GridView grid = (GridView) activity.findViewById(R.id.productsGrid);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return grid.getChildCount() > 0;
            }
        }, 20000);
        // The grid is returned even if it is still empty after 20 seconds, because the wait's
        // result is ignored.
        return grid;
    }

    private static void click(ActivityMain activity, List<IDrawerItem> items, int categoryId) {
        for (IDrawerItem item : items) {
            // Tags are compared as Integer objects; every item with a matching tag is clicked, and
            // the walk goes on after a match.
            if (Integer.valueOf(categoryId).equals(item.getTag())) activity.onItemClick(null, 0, item);
            // Items without sub-items, or with a null list, are not descended into.
            if (item instanceof IExpandable && ((IExpandable) item).getSubItems() != null) {
                click(activity, ((IExpandable) item).getSubItems(), categoryId);
            }
        }
    }

    @Test
    public void gridShowsFirstPageThenPagesToTheEnd() throws Exception {
        ActivityMain activity = Host.launchMain();
        final GridView grid = openCategory(activity, 20);
        // The first page holds 50 products.
        assertEquals(50, grid.getAdapter().getCount());
        View first = grid.getChildAt(0);
        // Newest first (order entity_id dsc): Collar Luna 56, 49.00.
        assertEquals(String.format("€%.2f", 49.0), ((TextView) first.findViewById(R.id.productPrice)).getText());
        final ImageView image = (ImageView) first.findViewById(R.id.productImage);
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                // The image counts as loaded only once it is a BitmapDrawable that is not an
                // AsyncDrawable.
                return image.getDrawable() instanceof BitmapDrawable && !(image.getDrawable() instanceof AsyncDrawable);
            }
        }, 10000));

        // Index 49 is the last row of the first page, which makes the grid ask for page 2: 50 + 7
        // = 57 products.
        grid.setSelection(49);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return grid.getAdapter().getCount() == 57;
            }
        }, 20000);
        assertEquals(57, grid.getAdapter().getCount());
        // Reaching the new last row asks again, but nothing comes, so the count stays 57 after a
        // second of idling.
        grid.setSelection(56);
        Host.idle(1000);
        assertEquals(57, grid.getAdapter().getCount());
    }

    @Test
    public void pagingStopsWhenAPageBringsNothingNew() throws Exception {
        ActivityMain activity = Host.launchMain();
        GridView grid = openCategory(activity, 20);
        FragmentProductGrid.ProductGridAdapter adapter = (FragmentProductGrid.ProductGridAdapter) grid.getAdapter();
        // Page 2 of category 20 brings 7 more, so 50 + 7 = 57.
        assertEquals("more", page(adapter, 2));
        assertEquals(57, adapter.getCount());
        // The same page again adds none of the products already held; past the end comes [].
        assertEquals("none", page(adapter, 2));
        assertEquals("none", page(adapter, 3));
        assertEquals(57, adapter.getCount());
    }

    private static String page(FragmentProductGrid.ProductGridAdapter adapter, int page) {
        // The one-slot array lets the anonymous listener write its answer back; null means no
        // answer yet.
        final String[] answer = new String[1];
        adapter.refreshData(new Endless.DataListener() {
            @Override
            public void dataIsReady() {
                answer[0] = "more";
            }

            @Override
            public void noMoreData() {
                answer[0] = "none";
            }
        }, page);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return answer[0] != null;
            }
        }, 20000);
        // Returns null if neither listener method is called within 20 seconds.
        return answer[0];
    }
}
