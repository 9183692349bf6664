/*
 * Tests the home tab's highlights list and the navigation drawer under Robolectric, with the app
 * launched through Host.launchMain. Tapping a highlight opens a web page, switches tab, or fills
 * the product grid with a category's products; assertGridOf checks the toolbar title and the
 * product count. Drawer rows are tapped through their RecyclerView holders, with position finding
 * a row by name. One test builds a category tree by hand and checks how the title visitor resolves
 * category ids and section codes, empty when not found.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.highlihgts.HighlightCategory;
import com.gallavik.aristocrazy.highlihgts.HighlightDoActionVisitor;
import com.gallavik.aristocrazy.highlihgts.HighlightGetTitleVisitor;
import com.gallavik.aristocrazy.highlihgts.HighlightSection;
import com.gallavik.aristocrazy.models.ModelCategory;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTest {

    static ListView highlights(ActivityMain activity) {
        // The short idle lets the home tab finish laying out the list before it is looked up.
        Host.idle(200);
        return (ListView) activity.findViewById(R.id.highlightsList);
    }

    static void tap(ListView list, int position) {
        // The row view comes from the adapter, because Robolectric may not have laid rows out. The
        // idle lets the click's effects run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle(300);
    }

    /** The grid shown in the home tab: the toolbar names its category, and it fills with that category's products. */
    static void assertGridOf(final ActivityMain activity, String title, int products) {
        Host.idle(300);
        assertTrue(Host.texts(activity.findViewById(R.id.toolbar)).contains(title));
        final GridView grid = (GridView) activity.findViewById(R.id.productsGrid);
        // The result of the wait is ignored; if it times out, the count assertion below reports
        // the mismatch.
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return grid.getAdapter().getCount() > 0;
            }
        }, 20000);
        assertEquals(products, grid.getAdapter().getCount());
    }

    @Test
    public void highlightsShowTitlesAndOpenTheirTargets() throws Exception {
        ActivityMain activity = Host.launchMain();
        ListView list = highlights(activity);
        List<String> titles = new ArrayList<>();
        // Each highlight row contributes one text, so the six rows give the six titles in order.
        for (int i = 0; i < list.getCount(); i++) {
            titles.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        }
        assertEquals(Arrays.asList("COLLARES", "SOLITARIOS", "NOVEDADES", "TIENDAS", "CUIDADO DE TUS JOYAS",
                "LOOKBOOK"), titles);

        // The web highlight opens the web screen on its page, which the store serves, titled by its string resources.
        tap(list, 4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        assertEquals(web.getString(R.string.highlight_web_url),
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(Host.texts(web.findViewById(R.id.toolbar)).contains("CUIDADO DE TUS JOYAS"));
        URL page = new URL(web.getString(R.string.highlight_web_url));
        // This makes a real HTTP request to the page's URL and expects a 200 response.
        assertEquals(200, ((HttpURLConnection) page.openConnection()).getResponseCode());

        // The section highlight switches to its tab.
        tap(list, 3);
        FragmentTabHost tabs = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals("stores", tabs.getCurrentTabTag());

        // Back home, a category highlight (a child category) opens that category's grid.
        // (Robolectric's TabHost keeps no tab bar to tap, so the tab is chosen by its tag.)
        activity.setCurrentTabByTag("home");
        // Row 1 is "SOLITARIOS", whose grid holds one product.
        tap(highlights(activity), 1);
        assertGridOf(activity, "Solitarios", 1);

        // Back on the list, the highlights' action visitor opens a child category's grid as well.
        BaseFragment home = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        // Popping the home fragment's child back stack removes the grid and shows the highlights
        // list again.
        home.getChildFragmentManager().popBackStackImmediate();
        Host.idle(300);
        HighlightCategory aros = new HighlightCategory();
        aros.setCategoryId(31);
        // The visitor gets the activity, the loaded categories and the home fragment. Category 31
        // opens the "Aros" grid with two products.
        aros.accept(new HighlightDoActionVisitor(activity, activity.mDataFragment.mCategories, home, activity));
        assertGridOf(activity, "Aros", 2);
    }

    static int position(Drawer drawer, String name) {
        // A linear scan matches only items that have a name, and returns -1 when no row carries
        // that name.
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            IDrawerItem item = drawer.getAdapter().getItem(i);
            if (item instanceof Nameable && name.equals(((Nameable) item).getName().getText().toString())) return i;
        }
        return -1;
    }

    static void tap(Drawer drawer, String name) {
        // Laid out again so that rows just expanded have views to tap.
        RecyclerView list = drawer.getRecyclerView();
        // The list is measured at its current size and laid out again, so holders exist for the
        // rows added by expanding.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position(drawer, name)).itemView.performClick();
        Host.idle(300);
    }

    @Test
    public void drawerParentExpandsAndLeafOpensGrid() throws Exception {
        ActivityMain activity = Host.launchMain();
        Drawer drawer = Host.drawer(activity);
        drawer.openDrawer();
        // "ALIANZAS" has no row before its parent expands. Afterwards it sits two rows below
        // "ANILLOS", one child row away.
        assertEquals(-1, position(drawer, "ALIANZAS"));
        tap(drawer, "ANILLOS");
        assertEquals(position(drawer, "ANILLOS") + 2, position(drawer, "ALIANZAS"));

        tap(drawer, "ALIANZAS");
        assertGridOf(activity, "Alianzas", 2);
    }

    static ModelCategory category(int id, String name, ModelCategory... children) {
        // The third argument is 1 for a category with no children and 2 otherwise.
        return new ModelCategory(id, name, children.length == 0 ? 1 : 2, Arrays.asList(children));
    }

    /** Titles: a category is found at any depth past earlier subtrees, else empty; a section by its code, else empty. */
    @Test
    public void titleVisitorSearchesTheTreeAndSections() {
        // Id 33 sits two levels down under Pendientes, after the whole Anillos subtree. Id 10 is a
        // top-level category, and 99 is absent.
        List<ModelCategory> tree = Arrays.asList(
                category(10, "Anillos", category(11, "Solitarios")),
                category(30, "Pendientes", category(31, "Aros", category(33, "Criollas"))));
        Map<String, String> sections = new HashMap<>();
        sections.put("stores", "Tiendas");
        HighlightGetTitleVisitor visitor = new HighlightGetTitleVisitor(null, tree, sections);
        List<String> titles = new ArrayList<>();
        for (int id : new int[]{33, 10, 99}) {
            HighlightCategory highlight = new HighlightCategory();
            highlight.setCategoryId(id);
            titles.add(highlight.accept(visitor));
        }
        // "stores" is in the sections map and gives "Tiendas"; "blog" is not and gives an empty
        // title.
        for (String code : new String[]{"stores", "blog"}) {
            HighlightSection highlight = new HighlightSection();
            highlight.setSectionCode(code);
            titles.add(highlight.accept(visitor));
        }
        assertEquals(Arrays.asList("Criollas", "Anillos", "", "Tiendas", ""), titles);
    }
}
