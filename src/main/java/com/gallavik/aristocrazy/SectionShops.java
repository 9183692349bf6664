/*
 * Shows a list of shops downloaded as JSON and, once the device location is known, reorders them
 * nearest first. onCreate builds one ShopsList and one ShopsAdapter over it and hands both to a
 * ShopsFetcher. The fetcher's success callback fills that shared list, sorts it by city or by
 * distance, and invalidates the adapter. Location runs on a separate path: setupLocation builds
 * the Play services client, onStart connects it, onConnected checks or requests permission, and
 * checkLocation uses the last known fix or asks the GPS provider for updates. Both location paths
 * end in handleLocation, which re-sorts the same list. The adapter shows a contact-info header row
 * above the shops, and tapping a row opens a nested detail fragment.
 */
package com.gallavik.aristocrazy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.meets.utils.StringUtils;
import com.gallavik.utils.JsonSpiceService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Acts as its own listener for the location client, GPS updates, the child back stack, the
 * settings dialog and list taps, so every callback works on the same fields below.
 */
public class SectionShops extends BaseFragment
            implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            LocationListener,
            FragmentManager.OnBackStackChangedListener, AristoDialog.OnDialogButtonClickListener,
            AdapterView.OnItemClickListener {
    /**
     * Assigned once in onCreate and shared with the adapter and the fetcher; the same instance is
     * filled, sorted and displayed.
     */
    private ShopsList shopsList;
    private ShopsAdapter shopsAdapter;
    /**
     * Stays null, like locationRequest and locationManager, when Play services are unavailable;
     * onStart and onStop check for that before using it.
     */
    private GoogleApiClient locationClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;

    private static final int PERMISSION_ACCESS_LOCATION = 1;
    /**
     * Used as seconds for the GPS minimum time (multiplied by 1000 in checkLocation) and passed
     * unchanged to the fused request's interval.
     */
    private static final long UPDATE_INTERVAL = 5;
    private static final long FASTEST_UPDATE_INTERVAL = 2;
    /**
     * Static, so the prompt to enable location providers appears at most once per process rather
     * than once per fragment instance.
     */
    private static boolean alreadyAskedForProviders = false;

    /**
     * Kept in the row view's tag so that a recycled shop row reuses its text views instead of
     * calling findViewById again.
     */
    static class ShopHolder {
        private final TextView location;
        private final TextView distance;
        private final TextView title;
        private final TextView street;
        private final TextView phone;

        ShopHolder(TextView location, TextView distance, TextView title, TextView street, TextView phone) {
            this.location = location;
            this.distance = distance;
            this.title = title;
            this.street = street;
            this.phone = phone;
        }
    }

    public class ShopsAdapter extends BaseAdapter {
        ShopsList shopsList;

        ShopsAdapter(ShopsList shopsList) {
            this.shopsList = shopsList;
        }

        public ShopsList getShopsList() { return shopsList; }

        /**
         * Adds one header row, but only when shops exist; an empty list reports 0 so the ListView
         * shows its empty view instead. Example: 3 shops give a count of 4.
         */
        @Override
        public int getCount() {
            int count = shopsList.items.size();
            if(count > 0) {
               count++;
            }
            return count;
        }

        /**
         * Position 0 is the header and has no shop; the other positions shift down by one, so
         * position 1 maps to items index 0.
         */
        @Override
        public Object getItem(int position) {
            return (position == 0) ? null : shopsList.items.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types keep header and shop rows in separate recycling pools, which lets getView
         * assume a recycled view already has the layout and tag for its position.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Shop shop;
            if(position == 0) {
                view = (convertView == null)
                        ? View.inflate(getActivity(), R.layout.partial_shops_contact_info, null)
                        : convertView;
            } else {
                // Subtracts one to skip the header row, mirroring getItem.
                shop = shopsList.items.get(position - 1);
                ShopHolder holder;
                if(convertView == null) {
                    view = View.inflate(getActivity(), R.layout.partial_shop_list_item, null);
                    holder = new ShopHolder(
                            (TextView) view.findViewById(R.id.shopLocation),
                            (TextView) view.findViewById(R.id.shopDistance),
                            (TextView) view.findViewById(R.id.shopTitle),
                            (TextView) view.findViewById(R.id.shopStreet),
                            (TextView) view.findViewById(R.id.shopPhone));
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ShopHolder)view.getTag();
                }
                holder.location.setText((shop.city + " · " + shop.country).toUpperCase());
                // Distance stays zero until a distance sort has run; metres are shown as
                // kilometres with two decimals, e.g. 1534 becomes 1.53 Km.
                if(shop.calculatedDistance > 0)
                    holder.distance.setText(String.format("%.2f Km", (shop.calculatedDistance/1000f)));
                holder.title.setText(WordUtils.capitalizeFully(shop.title));
                holder.street.setText(shop.street);
                holder.phone.setText("Tel: " + shop.phone);
            }

            return view;
        }
    }

    /**
     * One shop record as read by Jackson, which maps JSON keys onto these public fields by name.
     */
    public static class Shop implements Serializable {
        public int location_id;
        public String custom_marker;
        public double longitude;
        public String title;
        public int status;
        public int zoom;
        public String description;
        public int priority;
        public String street;
        public String state;
        public String zip;
        public String phone;
        public String city;
        public String country;
        public String image;
        public String store_ids;
        public double latitude;
        /**
         * Zero means no distance has been computed yet; the adapter then skips setting the
         * distance text.
         */
        public float calculatedDistance = 0;
        /**
         * Builds a Location with an empty provider name from the shop's coordinates and returns
         * the distance to the given point in metres, also caching it in calculatedDistance.
         */
        public float distanceTo(Location location) {
            Location shopLocation = new Location("");
            shopLocation.setLatitude(latitude);
            shopLocation.setLongitude(longitude);
            calculatedDistance = shopLocation.distanceTo(location);
            return calculatedDistance;
        }
    }

    /**
     * Serves both as the JSON target of the fetch (items and totalRecords) and as the mutable list
     * behind the adapter; location keeps the last point used for sorting.
     */
    public static class ShopsList implements Serializable {
        private Location location = null;
        public List<Shop> items = new ArrayList<>();
        public int totalRecords = 0;

        public Location getLocation() { return location; }

        /**
         * Copies into the existing list rather than replacing it, because the adapter reads this
         * same items list directly.
         */
        public void setItems(List<Shop> list) {
            items.clear();
            for(Shop shop : list) items.add(shop);
            totalRecords = items.size();
        }

        /**
         * Sorts in place by a Shop field looked up by name through reflection: String fields
         * compare case-insensitively, and every other type goes through DoubleComparator. An
         * unknown name throws NoSuchFieldException. Returns this for chaining.
         */
        public ShopsList sortBy(String fieldName) throws NoSuchFieldException {
            Field field = Shop.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Comparator<Shop> shopComparator;
            if(field.getType() == String.class) {
                shopComparator = new StringComparator(field);
            } else {
                shopComparator = new DoubleComparator(field);
            }

            Collections.sort(items, shopComparator);

            return this;
        }

        /**
         * Remembers the location so that a fetch result arriving later is also sorted by distance,
         * then orders the shops nearest first.
         */
        public void sortByDistance(Location location) {
            this.location = location;
            Collections.sort(items, new DistanceComparator(location));
        }

        /**
         * Because compare calls distanceTo, a sort also fills each shop's calculatedDistance for
         * the adapter to display.
         */
        static class DistanceComparator implements Comparator<Shop> {
            private Location location;
            DistanceComparator(Location currentLocation) { location = currentLocation; }
            @Override
            public int compare(Shop lhs, Shop rhs) {
                // Each comparison recomputes both distances.
                return Float.compare(lhs.distanceTo(location), rhs.distanceTo(location));
            }
        }

        /**
         * Uses compareToIgnoreCase, so "lisboa" and "Lisboa" rank equal; both field values must be
         * non-null.
         */
        static class StringComparator implements Comparator<Shop> {
            private Field field;
            StringComparator(Field fieldToCompare) {
                field = fieldToCompare;
            }

            @Override
            public int compare(Shop lhs, Shop rhs) {
                try {
                    String left = (String)field.get(lhs);
                    String right = (String)field.get(rhs);
                    return left.compareToIgnoreCase(right);
                } catch (IllegalAccessException e) {
                    // Reflection access errors are rethrown unchecked because Comparator.compare
                    // cannot declare checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Orders ascending with Double.compare after reading the field value reflectively.
         */
        static class DoubleComparator implements Comparator<Shop> {
            private Field field;
            DoubleComparator(Field fieldToCompare) {
                field = fieldToCompare;
            }

            @Override
            public int compare(Shop lhs, Shop rhs) {
                try {
                    double left = (double)field.get(lhs);
                    double right = (double)field.get(rhs);
                    return Double.compare(left, right);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * Acts as both the RoboSpice request and its own listener: fetch submits this object,
     * loadDataFromNetwork runs in the spice service, and onRequestSuccess writes into the shared
     * list and adapter.
     */
    static class ShopsFetcher extends SpiceRequest<ShopsList> implements RequestListener<ShopsList> {
        /**
         * Static and shared by every fetcher; the fragment starts it in onAttach and stops it in
         * onDetach, so fetch must be called while the fragment is attached.
         */
        public static SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);

        /**
         * Set by fetch before execution and read by loadDataFromNetwork.
         */
        private URL url = null;
        private ShopsList shopsList = null;
        private ShopsAdapter shopsAdapter = null;

        public ShopsFetcher(ShopsList shopsList, ShopsAdapter shopsAdapter) {
            super(ShopsList.class);
            this.shopsList = shopsList;
            this.shopsAdapter = shopsAdapter;
        }

        public void fetch(URL url) {
            this.url = url;
            // Results are cached under the key "shopsFetch" for one day.
            spiceManager.execute(this, "shopsFetch", DurationInMillis.ONE_DAY, this);
        }

        /**
         * Opens the URL and lets Jackson read the response directly into a ShopsList, ignoring
         * JSON properties that have no matching field.
         */
        @Override
        public ShopsList loadDataFromNetwork() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
            return objectMapper.readValue(conn.getInputStream(),  ShopsList.class);
        }

        /**
         * Failures are only logged, so the list stays empty and the empty view remains visible.
         */
        @Override
        public void onRequestFailure(SpiceException e) {
            e.printStackTrace();
        }

        /**
         * Sorts by distance if a location arrived before the data, otherwise alphabetically by
         * city. "city" is a declared String field, so the catch branch is not reached for it.
         */
        @Override
        public void onRequestSuccess(ShopsList shops) {
            shopsList.setItems(shops.items);
            try {
                if(shopsList.getLocation() == null)
                    shopsList.sortBy("city");
                else
                    shopsList.sortByDistance(shopsList.getLocation());
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            // Invalidated rather than merely changed because the whole content was replaced.
            shopsAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Runs setupLocation first, then starts the fetch here, so data loads once per fragment
     * instance rather than on every view creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLocation();

        // Create the shops list and the adapter that manages them
        shopsList = new ShopsList();
        shopsAdapter = new ShopsAdapter(shopsList);

        getChildFragmentManager().addOnBackStackChangedListener(this);

        try {
            ShopsFetcher shopsFetcher = new ShopsFetcher(shopsList, shopsAdapter);
            // The shops.url system property overrides the default address when set; a malformed
            // URL is caught by the IOException handler.
            shopsFetcher.fetch(new URL(System.getProperty("shops.url", "https://s3-us-west-2.amazonaws.com/aristocrazy/shops.json")));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBarIfNeeded();
    }

    /**
     * Binds the shared adapter, so a recreated view immediately shows any shops already loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setupActionBar();
        View v = inflater.inflate(R.layout.section_shops, container, false);
        ListView listView = (ListView)v.findViewById(android.R.id.list);
        // Shown by the ListView while getCount is 0, that is, until shops arrive.
        listView.setEmptyView(v.findViewById(android.R.id.empty));
        listView.setAdapter(shopsAdapter);

        listView.setOnItemClickListener(this);
        return v;
    }

    /**
     * Starts the shared SpiceManager with the application context so that it is already running
     * when onCreate calls fetch.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ShopsFetcher.spiceManager.start(getActivity().getApplicationContext());
    }

    @Override
    public void onDetach() {
        ShopsFetcher.spiceManager.shouldStop();
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.stores_section).toUpperCase(), false);
        activity.hideUpButton();
        initActionBarIfPossible();
        showActionBarIfPossible(activity.getSupportActionBar());
    }

    private void showActionBarIfPossible(ActionBar actionBar) {
        if(actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void onBackStackChanged() {
        setupActionBarIfNeeded();
    }

    @Override
    public String getViewName() {
        return getString(R.string.stores_section);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connect GoogleAPIClient for accessing the current location
        if(!alreadyAskedForProviders && !providersEnabled()) {
            // Offers to open the location settings when no provider is enabled; the answer arrives
            // in onDialogButtonClick.
            AristoDialog.confirm(getChildFragmentManager(), getString(R.string.confirm_shop_location), R.string.yes, R.string.no);
            alreadyAskedForProviders = true;
        }
        // Connecting leads to onConnected, which continues the location flow.
        if(locationClient != null) {
            locationClient.connect();
        }
    }

    /**
     * Treats an empty allowed-providers setting as meaning that no location provider is enabled.
     */
    private boolean providersEnabled() {
        final String allowedProviders = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return StringUtils.safeValueOf(allowedProviders).length() > 0;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disconnect GoogleAPIClient for accessing the current location
        if(locationClient != null && locationClient.isConnected() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        ActivityCompat.checkSelfPermission(
                                getContext(),
                                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(
                                getContext(),
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Runs only below Android M or with a location permission granted, the same condition
            // under which updates could have been requested.
            locationManager.removeUpdates(this);
            locationClient.disconnect();
        }
    }

    /**
     * Opens the tapped shop's detail fragment inside fragmentsContainer, relying on the adapter's
     * getItem mapping from position to shop.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Navigate to the shop's fragment
        startNestedFragment(R.id.fragmentsContainer,
                FragmentShop.build((Shop)parent.getAdapter().getItem(position)));
    }

    private boolean servicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Does nothing when Play services are unavailable, which leaves the whole location flow
     * disabled.
     */
    private void setupLocation() {
        if(servicesAvailable()) {
            locationClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Create the location request used when querying the GoogleAPIClient
            locationRequest = LocationRequest.create();
            // Use high accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Set the update interval
            locationRequest.setInterval(UPDATE_INTERVAL);
            // Set the fastest update interval
            locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        }
    }

    /**
     * On Android M and later, if neither location permission is granted, requests both and resumes
     * in onRequestPermissionsResult; otherwise goes straight to checkLocation.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION },
                    PERMISSION_ACCESS_LOCATION);
        } else {
            checkLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Both location paths end here; the re-sort also fills calculatedDistance, and
     * notifyDataSetChanged redraws the rows with their distances.
     */
    private void handleLocation(Location location) {
        shopsAdapter.getShopsList().sortByDistance(location);
        shopsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogButtonClick(AristoDialog dialog, int buttonTextId) {
        // Only the yes button acts, opening the system location settings.
        if(buttonTextId == R.string.yes) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ACCESS_LOCATION:
                // Only the first result is checked, which belongs to the coarse permission as
                // ordered in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocation();
                }
            default:
                break;
        }
    }

    /**
     * Prefers the fused client's last known fix; if there is none, asks the GPS provider for
     * updates no more often than every 5000 ms and 10 metres, which are delivered to
     * onLocationChanged.
     */
    private void checkLocation() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ActivityCompat.checkSelfPermission(
                        getContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                        getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            if (lastLocation == null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        UPDATE_INTERVAL * 1000, 10, this);
            } else {
                handleLocation(lastLocation);
            }
        }

    }

    private void setupActionBarIfNeeded() {
        // While nested fragments sit on the child back stack, the action bar is left to them; it
        // is reset only when this section is back at its root.
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
            setupActionBar();
    }
}
