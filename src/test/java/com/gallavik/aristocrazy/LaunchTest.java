/*
 * Robolectric tests of how ActivityMain launches: the country dialog on a first run, the tabs and
 * drawer that follow, the Exit/Retry stop when offline, a failed category load, and the alert left
 * by a request failure that nothing handles. Each test builds the activity and then polls with
 * Host.idleUntil until the main screen or a dialog appears. The static helpers read the drawer
 * names, look up the dialog on show after a short idle, and reset static launch state so a second
 * activity in the same JVM starts like a new process.
 */
package com.gallavik.aristocrazy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.gallavik.aristocrazy.dialog.AristoCountryDialog;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.meets.Meets;
import com.gallavik.persistence.api.APIClients;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTest {

    /**
     * Reads the name text of each item getDrawerItems returns, in order; the cast assumes every
     * such item is Nameable.
     */
    static List<String> drawerNames(ActivityMain activity) throws Exception {
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : Host.drawer(activity).getDrawerItems()) {
            names.add(((Nameable) item).getName().getText().toString());
        }
        return names;
    }

    /** A new process: its first launch to come and no catalogue client built (both static). */
    static void newProcess() throws Exception {
        // Both fields are static, so passing null as the target to set works and the reset holds
        // for every later activity in this JVM.
        for (Field field : new Field[]{ActivityMain.class.getDeclaredField("firstInit"),
                APIClients.class.getDeclaredField("catalogClient")}) {
            field.setAccessible(true);
            // The value is picked by field type: the boolean firstInit goes back to true, and
            // catalogClient goes back to null.
            field.set(null, field.getType() == boolean.class ? (Object) true : null);
        }
    }

    static AristoDialog shownDialog(ActivityMain activity) {
        // The 200 ms idle lets a dialog committed during setup attach before the fragment manager
        // is asked; when no dialog is shown the result is null, as the second launch below relies
        // on.
        Host.idle(200);
        return AristoDialog.getPreviousDialog(activity.getSupportFragmentManager());
    }

    /** First run asks the country; the store of the chosen one fills the main screen; a later run does not ask. */
    @Test
    public void countryAskedOnceThenMainScreenWithTabsAndDrawer() throws Exception {
        Host.prepare();
        ActivityMain first = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AristoDialog dialog = shownDialog(first);
        assertTrue(dialog instanceof AristoCountryDialog);
        assertTrue(Host.texts(dialog.getView()).containsAll(Arrays.asList("España", "Portugal")));
        // Country rows are found by their code tag; picking PT should load the Portuguese store,
        // which the Portuguese drawer names below confirm.
        dialog.getView().findViewWithTag("PT").performClick();
        assertTrue(Host.idleUntil(Host.mainScreenShows(first), 30000));

        List<String> tabs = new ArrayList<>();
        // The tab labels are expected in Spanish even though the Portuguese store was picked,
        // while the drawer names come in Portuguese.
        for (String tag : new String[]{"home", "wishlist", "shopping", "account", "stores"}) {
            tabs.addAll(Host.texts(first.getTabViewBySectionCode(tag)));
        }
        assertEquals(Arrays.asList("Inicio", "Favoritos", "Cesta", "Mi cuenta", "Tiendas"), tabs);
        assertEquals(Arrays.asList("ANÉIS", "COLARES", "BRINCOS", "PULSEIRAS", "NOVIDADES"), drawerNames(first));

        // A new process: the stored country is used without asking.
        newProcess();
        // Without newProcess, the static launch state left by the first activity would carry into
        // this one, and the missing dialog would prove nothing.
        ActivityMain second = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNull(shownDialog(second));
        assertTrue(Host.idleUntil(Host.mainScreenShows(second), 30000));
        // A first drawer entry of ANÉIS, in Portuguese, shows that the PT choice was remembered.
        assertEquals("ANÉIS", drawerNames(second).get(0));
    }

    /** Offline, the launch stops at an Exit/Retry dialog; Retry once online goes on to the main screen. */
    @Test
    public void offlineShowsExitRetryThenRetryGoesOn() throws Exception {
        Host.prepare();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is saved before it is cleared so that it can be put back before
        // Retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The shadow reports no connection when the active network is null.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The country dialog still comes first, so it is answered before the network dialog can be
        // checked.
        Host.pickFirstCountry(activity);
        AristoDialog dialog = shownDialog(activity);
        // subList(1, 4) skips the dialog's first text; the next three must be the no-network
        // message and the two buttons.
        assertEquals(Arrays.asList(activity.getString(R.string.noNetwork), "Salir", "Reintentar"),
                Host.texts(dialog.getView()).subList(1, 4));
        // No tab host means the main screen was not built while offline.
        assertNull(activity.findViewById(android.R.id.tabhost));

        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.getView().findViewWithTag(R.string.retry).performClick();
        assertTrue(Host.idleUntil(Host.mainScreenShows(activity), 30000));
    }

    /** When the categories fail to load, the main screen still comes, with an empty drawer. */
    @Test
    public void failedCategoriesStillShowMainScreen() throws Exception {
        Host.prepare();
        // Pointing the property at a path under Host.BASE that serves nothing makes the category
        // load fail, and it is set before the activity is built.
        System.setProperty("theam.url", Host.BASE + "/nothing");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.pickFirstCountry(activity);
        assertTrue(Host.idleUntil(Host.mainScreenShows(activity), 30000));
        assertTrue(drawerNames(activity).isEmpty());
    }

    /** A failed request that no listener handles ends in an alert with the store's error on the current screen. */
    @Test
    public void unhandledFailureShowsAlert() throws Exception {
        final ActivityMain activity = Host.launchMain();
        // fetch is started with no listener attached, so the failure for this id is left
        // unhandled, which is the case under test.
        Meets.product(999999).fetch();
        // This polls the fragment manager directly because shownDialog idles only a fixed 200 ms,
        // which may be too short for the store's answer.
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return AristoDialog.getPreviousDialog(activity.getSupportFragmentManager()) != null;
            }
        }, 20000));
        View alert = shownDialog(activity).getView();
        String text = Host.texts(alert).toString();
        assertTrue(text, text.contains("Product not exists."));
        // The alert's single button is found by its string resource id tag.
        assertNotNull(alert.findViewWithTag(R.string.accept));
    }
}
