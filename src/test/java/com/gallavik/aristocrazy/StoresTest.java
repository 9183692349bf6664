/*
 * Checks the stores tab. The shop list loaded from the feed is sorted by city, re-sorted by
 * distance once a location arrives, and a tapped row opens a shop detail with one map marker. A
 * second test drives SectionShops.ShopsFetcher directly with a hand-built feed, so sorting is
 * checked without the UI. The helpers build a Location, read a TextView from a row by id, and
 * collect row titles. They assume the adapter's position 0 is a header with no item behind it.
 */
package com.gallavik.aristocrazy;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoresTest {

    static Location location(double latitude, double longitude) {
        // Only latitude and longitude are set; accuracy, time and the other fields stay at their
        // defaults.
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    static String text(View row, int id) {
        // A wrong id fails loudly: a ClassCastException if the view is not a TextView, or a
        // NullPointerException if the row lacks it.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The shop titles of the list's rows, below its header row. */
    static List<String> titles(ListView list) {
        // Position 0 must be the header, with no item and view type 0. Titles therefore start at
        // 1, so a list of n shops has a count of n + 1.
        assertNull(list.getAdapter().getItem(0));
        assertEquals(0, list.getAdapter().getItemViewType(0));
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.shopTitle));
        }
        return titles;
    }

    @Test
    public void shopsByCityThenByDistanceAndATapShowsTheShopOnAMap() throws Exception {
        ActivityMain activity = Host.launchMain();
        activity.setCurrentTabByTag("stores");
        Host.idle(200);
        // The fragment is looked up by the same tag that selected the tab, after an idle so that
        // it has been added.
        SectionShops section = (SectionShops) activity.getSupportFragmentManager().findFragmentByTag("stores");
        final ListView list = (ListView) section.getView().findViewById(android.R.id.list);
        // Waits up to 20000 ms for the feed to fill the adapter. The result of idleUntil is
        // ignored, so on a timeout the title assertion below fails and shows what the list holds.
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getCount() > 0;
            }
        }, 20000);
        assertEquals(Arrays.asList("Tienda Passeig De Gràcia", "Loja Chiado", "Tienda Serrano", "Tienda Fuencarral",
                "Loja Santa Catarina"), titles(list));
        // Before any location arrives the order is by city, so the Barcelona shop, whose location
        // line row 1 shows, comes first.
        assertEquals("BARCELONA · ESPAÑA", text(list.getAdapter().getView(1, null, list), R.id.shopLocation));

        // A fix near Porto, as the location service reports it.
        section.onLocationChanged(location(41.16, -8.62));
        // After the fix at 41.16, -8.62 the rows re-sort by distance, putting the Porto shop
        // first.
        Host.idle(200);
        assertEquals(Arrays.asList("Loja Santa Catarina", "Loja Chiado", "Tienda Fuencarral", "Tienda Serrano",
                "Tienda Passeig De Gràcia"), titles(list));
        View lisbon = list.getAdapter().getView(2, null, list);
        // Row 2 is the second nearest shop to the fix. The pattern accepts a dot or a comma as the
        // decimal mark, so the check passes under either number style.
        assertTrue(text(lisbon, R.id.shopDistance).matches("2\\d\\d[.,]\\d\\d Km"));

        // Clicking position 1 with id 1 opens the nearest shop, Porto, in a child fragment of the
        // section.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.idle(300);
        Fragment shop = section.getChildFragmentManager().findFragmentById(R.id.fragmentsContainer);
        assertTrue(Host.texts(shop.getView()).containsAll(Arrays.asList("PORTO · PORTUGAL", "Loja Santa Catarina",
                "Rua de Santa Catarina 150", "Tel: +351 220 000 005")));
        // A one-element array lets the anonymous callback hand the map back, because a local
        // captured by the callback must be final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shop.getChildFragmentManager().findFragmentById(R.id.shopMapContainer))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        Host.idle(200);
        // There must be exactly one marker, at the shop's own coordinates rather than the reported
        // fix. The 1e-9 tolerance demands an exact match.
        assertEquals(1, map[0].getMarkers().size());
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        assertEquals(41.1486, marker.latitude, 1e-9);
        assertEquals(-8.6066, marker.longitude, 1e-9);
    }

    static SectionShops.Shop shop(String city, double latitude, double longitude) {
        // Builds a bare shop with only the city and coordinates set.
        SectionShops.Shop shop = new SectionShops.Shop();
        shop.city = city;
        shop.latitude = latitude;
        shop.longitude = longitude;
        return shop;
    }

    static List<String> cities(SectionShops.ShopsList feed, SectionShops.ShopsList list) {
        // Runs the fetcher's success path on the feed, as if the request had answered.
        // ShopsAdapter is an inner class, so it needs an outer SectionShops instance.
        new SectionShops.ShopsFetcher(list, new SectionShops().new ShopsAdapter(list)).onRequestSuccess(feed);
        List<String> cities = new ArrayList<>();
        for (SectionShops.Shop shop : list.items) cities.add(shop.city);
        return cities;
    }

    /** The feed is sorted by city ignoring case, or by distance when a location came before it. */
    @Test
    public void feedSortedByCityOrByALocationKnownBeforeIt() {
        SectionShops.ShopsList feed = new SectionShops.ShopsList();
        feed.items = Arrays.asList(shop("Porto", 41.15, -8.61), shop("lisboa", 38.71, -9.14),
                shop("Madrid", 40.42, -3.70));
        // A case-sensitive compare would put lisboa last, because lowercase letters sort after
        // uppercase ones.
        assertEquals(Arrays.asList("lisboa", "Madrid", "Porto"), cities(feed, new SectionShops.ShopsList()));

        SectionShops.ShopsList located = new SectionShops.ShopsList();
        // The location is set on the empty list before the feed arrives. Seen from 40.0, -4.0,
        // Madrid is about half a degree away, Porto about 3.7 and Lisboa about 4.1, which gives
        // Madrid, Porto, lisboa.
        located.sortByDistance(location(40.0, -4.0));
        assertEquals(Arrays.asList("Madrid", "Porto", "lisboa"), cities(feed, located));
    }
}
