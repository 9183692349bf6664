package com.gallavik.aristocrazy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.imageFetcher.ImageSpiceService;
import com.gallavik.meets.android.spice.MeetsSpiceService;
import com.gallavik.persistence.api.APIClients;
import com.gallavik.utils.JsonSpiceService;
import com.mikepenz.materialdrawer.Drawer;
import com.octo.android.robospice.SpiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import magento.replacement.MagentoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start, as Android does it on a device: the store's replacement runs on
 * this machine, the two addresses point at it, and each SpiceService is bound when the app asks.
 */
public class Host {
    public static final String PACKAGE = "com.gallavik.aristocrazy";
    public static final String BASE = "http://127.0.0.1:8089";
    public static MagentoServer server;
    private static final String RUNNING_SERVER = "host.runningMagentoServer";

    public interface Condition {
        boolean met();
    }

    public static void prepare() throws Exception {
        // A test class with shadows of its own runs in a sandbox of its own, with its own copy of
        // this class; the port is shared, so the server another sandbox started is stopped first.
        Object running = System.getProperties().get(RUNNING_SERVER);
        if (server == null || running != server) {
            if (running != null) running.getClass().getMethod("stop").invoke(running);
            server = new MagentoServer().start();
            System.getProperties().put(RUNNING_SERVER, server);
        }
        System.setProperty("theam.url", BASE + "/api/rest/theam");
        System.setProperty("shops.url", BASE + "/shops.json");
        // A process starts with its first launch still to come, and no session state.
        Field firstInit = ActivityMain.class.getDeclaredField("firstInit");
        firstInit.setAccessible(true);
        firstInit.set(null, true);
        State.cart = null;
        State.customer = null;
        State.wishlist = null;
        // ... with no catalogue client built yet and the shops' spice manager not started (both static).
        Field catalogClient = APIClients.class.getDeclaredField("catalogClient");
        catalogClient.setAccessible(true);
        catalogClient.set(null, null);
        SectionShops.ShopsFetcher.spiceManager = new SpiceManager(JsonSpiceService.class);

        // Robolectric does not start a bound Service, so each is bound to a created instance.
        // The bindings are made before the application exists (@LazyApplication), since App
        // starts binding in its onCreate.
        // Each create runs the looper, which connects what App has bound so far: ImageSpiceService.
        Class<?>[] services = {ImageSpiceService.class, MeetsSpiceService.class, JsonSpiceService.class};
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Method bind = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                Intent.class, ComponentName.class, IBinder.class);
        bind.setAccessible(true);
        List<ServiceController<Service>> controllers = new ArrayList<>();
        for (Class<?> serviceClass : services) {
            Service service = (Service) serviceClass.newInstance();
            Intent intent = new Intent().setClassName(PACKAGE, serviceClass.getName());
            bind.invoke(instrumentation, intent, intent.getComponent(), service.onBind(intent));
            controllers.add(ServiceController.of(service, intent));
        }
        RuntimeEnvironment.getApplication();
        for (ServiceController<Service> controller : controllers) controller.create();
    }

    /** Launches the app as its launcher icon does, picks the first country, and waits for the main screen. */
    public static ActivityMain launchMain() throws Exception {
        prepare();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        pickFirstCountry(activity);
        idleUntil(mainScreenShows(activity), 30000);
        return activity;
    }

    public static void pickFirstCountry(ActivityMain activity) {
        idle(200);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null) {
                String first = activity.getResources().getStringArray(R.array.supported_countries)[0]
                        .split(activity.getString(R.string.country_code_separator_pattern))[0];
                fragment.getView().findViewWithTag(first).performClick();
            }
        }
    }

    public static Condition mainScreenShows(final ActivityMain activity) {
        return new Condition() {
            @Override
            public boolean met() {
                return activity.findViewById(android.R.id.tabhost) != null;
            }
        };
    }

    public static Drawer drawer(BaseActivity activity) throws Exception {
        Field field = BaseActivity.class.getDeclaredField("navigationDrawer");
        field.setAccessible(true);
        return (Drawer) field.get(activity);
    }

    /** Runs the main looper while background requests end, until the condition holds. */
    public static boolean idleUntil(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void idle(long millis) {
        idleUntil(new Condition() {
            @Override
            public boolean met() {
                return false;
            }
        }, millis);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static View findByTag(View root, Object tag) {
        return root.findViewWithTag(tag);
    }

    /** Calls a SOAP operation on the store itself, in a session of its own: sets up or reads what the store holds. */
    public static Object soap(String operation, Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("username", "mobileapp");
        params.put("apiKey", "mobileapp-key");
        Object session = server.getStore().call("login", params);
        params.clear();
        params.put("sessionId", session);
        for (int i = 0; i < keysAndValues.length; i += 2) params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return server.getStore().call(operation, params);
    }
}
