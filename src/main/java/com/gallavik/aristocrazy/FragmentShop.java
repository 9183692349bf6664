/*
 * Shows one shop's details and a map of where it is, for a shop passed in through build. onCreate
 * reads the shop from the arguments. onCreateView fills the text views and embeds a child
 * SupportMapFragment, a hybrid map centred on the shop at zoom 18. onResume sets up the action bar
 * and asks the map for a callback, and onMapReady places a marker at the shop's coordinates. The
 * order matters: the shop must be read before the views are filled, and mapFragment must exist
 * before onResume uses it.
 */
package com.gallavik.aristocrazy;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;

import org.apache.commons.lang3.text.WordUtils;

public class FragmentShop extends BaseFragment implements OnMapReadyCallback {

    private static final String ARG_SHOP = "ARG_SHOP";

    private SectionShops.Shop shop;

    private SupportMapFragment mapFragment;

    public static FragmentShop build(SectionShops.Shop shop) {
        FragmentShop fragment = new FragmentShop();

        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_SHOP, shop);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments set by build; this shop instance is used by every later
        // callback.
        this.shop = (SectionShops.Shop) getArguments().getSerializable(ARG_SHOP);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_shop, container, false);

        setupUi(v);

        v.findViewById(R.id.shopInfoContainer).setBackgroundColor(Color.TRANSPARENT);
        ((TextView) v.findViewById(R.id.shopLocation)).setText(
                (shop.city + " · " + shop.country).toUpperCase());

        // The distance is shown only when it is positive; it is divided by 1000 and printed with
        // two decimals and a "Km" label, and otherwise the view keeps its layout text.
        if (shop.calculatedDistance > 0) {
            ((TextView) v.findViewById(R.id.shopDistance)).setText(
                    String.format("%.2f Km", shop.calculatedDistance / 1000));
        }

        ((TextView) v.findViewById(R.id.shopTitle)).setText(WordUtils.capitalizeFully(shop.title));
        ((TextView) v.findViewById(R.id.shopStreet)).setText(shop.street);
        // The plain phone view is hidden, and the number goes into the highlighted view with a
        // "Tel: " prefix.
        v.findViewById(R.id.shopPhone).setVisibility(View.GONE);
        TextView shopPhone = (TextView) v.findViewById(R.id.shopPhoneHighlighted);
        shopPhone.setText("Tel: " + shop.phone);

        // The camera starts centred on the shop at zoom 18, so the map opens already on the shop.
        GoogleMapOptions options = new GoogleMapOptions()
                .mapType(GoogleMap.MAP_TYPE_HYBRID)
                .camera(CameraPosition.fromLatLngZoom(
                        new LatLng(shop.latitude, shop.longitude), 18));

        mapFragment = SupportMapFragment.newInstance(options);

        // The map is hosted as a child fragment in shopMapContainer, replacing anything already in
        // that container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.shopMapContainer, mapFragment)
                .commit();

        return v;
    }

    /**
     * Empty hook, called before any fields are filled.
     */
    protected void setupUi(View v) {
    }

    private void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();

        activity.showBackButton();
        activity.setActionBarTitle(getString(R.string.title_shopDetails), false);

        initActionBarIfPossible();
        showActionBarIfPossible(activity.getSupportActionBar());
    }

    private void showActionBarIfPossible(ActionBar actionBar) {
        if (actionBar != null) actionBar.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
        // The map is asked for again on each resume, and every resulting onMapReady call adds a
        // marker.
        mapFragment.getMapAsync(FragmentShop.this);
    }

    @Override
    public String getViewName() {
        return getString(R.string.viewName_storeDetails, WordUtils.capitalizeFully(shop.title));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A marker is added only when a map object is actually delivered.
        if (googleMap != null) {
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(shop.latitude, shop.longitude)));
        }
    }
}
