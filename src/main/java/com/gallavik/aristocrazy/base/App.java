/*
 * Sets up process-wide services at application start and connects the shopping backend once an
 * environment and locale are chosen. The framework calls attachBaseContext and then onCreate,
 * which starts crash reporting, fills the section titles, starts image loading and registers a
 * global failure listener. init must run afterwards to load configuration, build the connector and
 * start install tracking. Activities register through setCurrentActivity, so failures can show a
 * dialog over the screen in front.
 */
package com.gallavik.aristocrazy.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gallavik.aristoMeets.AristoMeetsMageFactory;
import com.gallavik.aristocrazy.R;
import com.gallavik.aristocrazy.config.Config;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.imageFetcher.ImageFactory;
import com.gallavik.meets.Meets;
import com.gallavik.meets.android.request.MeetsAndroidRequestStrategy;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.connector.MeetsMageConnector;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.typefaced.TypefacedView;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.SoapFault;

public class App extends Application {

    public enum Environment {
        production_and_tracking,
        production,
        staging,
        test;

        /**
         * Splits on underscores and keeps the first piece, so production_and_tracking gives
         * production and staging stays staging.
         */
        public String getEnvName() {
            return name().split("_")[0];
        }
    }

    public static final Environment ENVIRONMENT = Environment.production;

    public static final String SECTION_HOME = "home";
    public static final String SECTION_WISHLIST = "wishlist";
    public static final String SECTION_SHOPPING = "shopping";
    public static final String SECTION_ACCOUNT = "account";
    public static final String SECTION_STORES = "stores";

    /**
     * Static and insertion ordered, so iteration yields home, wishlist, shopping, account, stores;
     * empty until onCreate fills it from string resources.
     */
    public static Map<String, String> sectionTitles = new LinkedHashMap<>();

    public ImageFactory imageFactory = new ImageFactory();
    public MeetsAndroidRequestStrategy androidRequestStrategy;
    private WeakReference<Activity> weakCurrentActivity;

    private Tracker mTracker;

    /**
     * Installs multidex before onCreate runs code that may live in secondary dex files.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        fillSectionTitles();
        TypefacedView.TYPEFACE_DEFAULT_NAME = "Raleway";
        imageFactory.start(getApplicationContext());

        // globalListener is already set here because field initialisers run during construction,
        // before onCreate.
        Meets.setGlobalListener(globalListener);
    }

    private void fillSectionTitles() {
        sectionTitles.put(SECTION_HOME, getString(R.string.home_section));
        sectionTitles.put(SECTION_WISHLIST, getString(R.string.wishlist_section));
        sectionTitles.put(SECTION_SHOPPING, getString(R.string.shopping_section));
        sectionTitles.put(SECTION_ACCOUNT, getString(R.string.account_section));
        sectionTitles.put(SECTION_STORES, getString(R.string.stores_section));
    }

    /**
     * Config.initFor must run first because every connector setting below is read from the static
     * Config fields it fills.
     */
    public void init(Environment environment, String locale) {
        Config.initFor(getApplicationContext(), environment.getEnvName(), locale);
        // The regex strips one trailing slash from the proxy base, so both base/ and base lead to
        // base followed by restPath.
        MeetsConnector connector = new MeetsMageConnector<>(Config.baseUrl)
                .setCustomFactory(new AristoMeetsMageFactory())
                .setRestUrl(Config.restProxyBaseUrl.replaceAll("/$", "") + MeetsMageConnector.restPath)
                .setSoapApiUser(Config.soapApiUser)
                .setSoapApiPass(Config.soapApiPass)
                .setStoreId(Config.storeId)
                .setWebsiteId(Config.websiteId);
        androidRequestStrategy = new MeetsAndroidRequestStrategy(this);
        Meets.init(connector, androidRequestStrategy);

        AppsFlyerLib.getInstance().startTracking(this, getResources().getString(R.string.appsflyer_dev_key));
    }

    /**
     * Joins the exception message and, when present, the cause message with a period, e.g. Timeout
     * and Refused give Timeout. Refused. The alert appears only over a current activity that is
     * not finishing; otherwise the failure is dropped.
     */
    private MeetsListener globalListener = new MeetsListener.Empty() {
        @Override
        public void onFail(Object caller, Exception e) {
            String title = "Error";
            String message = e.getMessage();
            Throwable cause = e.getCause();
            if (cause != null) {
                message += ". " + cause.getMessage();
                if (cause instanceof SoapFault) {
                    title += " " + ((SoapFault) e.getCause()).faultcode;
                }
            }
            BaseActivity current = (BaseActivity)getCurrentActivity();
            if (current != null && !current.isFinishing()) {
                AristoDialog.alert(current.getSupportFragmentManager(), message, R.string.accept); // TODO title?
            }
        }
    };

    /**
     * Returns null when no activity was registered or it has been garbage collected; the weak
     * reference keeps the application from holding a destroyed activity.
     */
    public Activity getCurrentActivity() {
        return weakCurrentActivity != null ? weakCurrentActivity.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        weakCurrentActivity = new WeakReference<>(activity);
    }

    public MeetsAndroidRequestStrategy getAndroidRequestStrategy(){
        return androidRequestStrategy;
    }

    /**
     * Synchronized so concurrent first calls create a single tracker that every later caller
     * shares.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }



}
