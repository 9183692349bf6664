/*
 * Exercises the meets models against Host's store server. The tests cover one-shot and contextual
 * listeners, the order in which a model's listeners and the global one hear of a failure, requests
 * chained with nextWaitForPrevious, and session renewal. They also cover Config field lookup and
 * obscured local storage of the customer. Each test records listener events as name:event strings
 * in the told list through Log, then compares that list or waits for it to reach a count. Before
 * every test Host.prepare runs and the app is initialised for es, so Meets has a connector and
 * Config has values.
 */
package com.gallavik.meets;

import android.content.Context;

import com.gallavik.aristocrazy.AccountTest;
import com.gallavik.aristocrazy.Host;
import com.gallavik.aristocrazy.R;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.config.Config;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.magento.connector.MeetsMageConnector;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.ResourcesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of the meets models that the app's screens rest on, against the store's replacement. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@SuppressWarnings({"unchecked", "rawtypes"})
public class MeetsRulesTest {
    // JUnit makes a new instance for each test, so this list starts empty every time. Tests call
    // clear() between phases.
    private final List<String> told = new ArrayList<>();

    /** Writes what it is told, under its name, to the test's list. */
    class Log extends MeetsListener.Collection.Empty<Object, Object> {
        final String name;
        /**
         * Holds the exception from the latest onFail so tests can inspect its message or SOAP
         * fault cause; it is null until a failure.
         */
        Exception failure;

        Log(String name) {
            this.name = name;
        }

        @Override
        public void onDone(Object model) {
            told.add(name + ":done");
        }

        @Override
        public void onFail(Object model, Exception e) {
            failure = e;
            told.add(name + ":fail");
        }

        @Override
        public void onAlways(Object model, Exception e) {
            told.add(name + ":always");
        }

        @Override
        public void onReset(Object collection) {
            told.add(name + ":reset");
        }

        @Override
        public void onPush(Object collection, Object model) {
            told.add(name + ":push");
        }

        @Override
        public void onExtract(Object collection, Object model) {
            told.add(name + ":extract");
        }
    }

    private void waitFor(final int entries) {
        // Polls for up to 20000 ms and fails, showing the list, if too few entries arrive. Extra
        // entries still pass, so exact comparisons follow each wait.
        assertTrue(told.toString(), Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return told.size() >= entries;
            }
        }, 20000));
    }

    private static String email() {
        // nanoTime gives each call a different address, so a new customer does not clash with one
        // created earlier on the same server.
        return "rules" + System.nanoTime() + "@example.com";
    }

    @Before
    public void countryChosen() throws Exception {
        Host.prepare();
        ((App) RuntimeEnvironment.getApplication()).init(App.ENVIRONMENT, "es");
    }

    @Test
    public void oneShotListenersEndWithTheRequestContextualOnesStayUntilNoLongerWait() {
        MeetsCustomer customer = Meets.customer(AccountTest.newCustomer(email(), "Once"));
        Log once = new Log("once");
        Log always = new Log("always");
        // With no request running, awaiting tells the listener at once: done, then always.
        customer.await((MeetsListener) once);
        assertEquals(Arrays.asList("once:done", "once:always"), told);

        told.clear();
        // once hears only this fetch, while always, added with true, stays for later requests. The
        // expected list shows the contextual listener is told first even though it was added
        // second.
        customer.fetch().await((MeetsListener) once).await((MeetsListener) always, true);
        waitFor(4);
        assertEquals("Once", customer.getLastName());
        // This fetch has no one-shot listener, so only always adds entries, bringing the count to
        // six.
        customer.fetch();
        waitFor(6);
        // After noLongerWait only once hears the third fetch, bringing eight entries. The idle
        // then confirms no late always entries appear.
        customer.noLongerWait((MeetsListener) always).fetch().await((MeetsListener) once);
        waitFor(8);
        Host.idle(300);
        assertEquals(Arrays.asList("always:done", "always:always", "once:done", "once:always",
                "always:done", "always:always", "once:done", "once:always"), told);

        // A collection also tells its contextual listeners of every insert, extract and reset.
        told.clear();
        MeetsCollection<MeetsProduct> products = Meets.products();
        Log changes = new Log("changes");
        products.await((MeetsListener) changes, true);
        // insert, extract and reset each give one event. The insert after noLongerWait gives none.
        products.insert(Meets.product(201)).extract(201).reset();
        products.noLongerWait((MeetsListener) changes).insert(Meets.product(201));
        assertEquals(Arrays.asList("changes:push", "changes:extract", "changes:reset"), told);
    }

    @Test
    public void aFailureTellsTheModelsListenersThenTheGlobalOneUnlessIgnored() throws Exception {
        // The app's global listener is read by reflection so the finally block can restore it;
        // otherwise later tests would report to this Log.
        Field field = ApiMethodModelHelper.class.getDeclaredField("globalListener");
        field.setAccessible(true);
        Object appListener = field.get(null);
        Meets.setGlobalListener(new Log("global"));
        try {
            Log own = new Log("own");
            Meets.customer(999999).fetch().await((MeetsListener) own);
            waitFor(4);
            // The model's own listener hears fail and always before the global listener does.
            assertEquals(Arrays.asList("own:fail", "own:always", "global:fail", "global:always"), told);
            // The exception carries the server's SoapFault as its cause, here code 102 for a
            // customer that does not exist.
            SoapFault fault = (SoapFault) own.failure.getCause();
            assertEquals("102", fault.faultcode);
            assertEquals("Customer not exists.", fault.faultstring);

            told.clear();
            final MeetsCustomer missing = Meets.customer(999999);
            missing.fetch().await((MeetsListener) new Log("ignoring") {
                @Override
                public void onFail(Object model, Exception e) {
                    // Even when called from inside onFail, ignoreGlobalListener keeps this failure
                    // from the global listener, since only the two ignoring entries appear.
                    missing.ignoreGlobalListener();
                    super.onFail(model, e);
                }
            });
            waitFor(2);
            Host.idle(300);
            assertEquals(Arrays.asList("ignoring:fail", "ignoring:always"), told);
            // The ignore held for that failure only.
            missing.fetch();
            // This fetch has no listener of its own, so entries 2 and 3 come from the global
            // listener alone.
            waitFor(4);
            assertEquals(Arrays.asList("global:fail", "global:always"), told.subList(2, 4));
        } finally {
            Meets.setGlobalListener((MeetsListener) appListener);
        }
    }

    @Test
    public void nextWaitForPreviousFetchesAddressesAfterTheLoginAndFailsWithIt() {
        String email = email();
        int id = AccountTest.newCustomer(email, "Chain");
        AccountTest.newAddress(id, "Calle Cadena", true, true);
        // The customer starts without an id. nextWaitForPrevious holds fetchAddresses until the
        // login has ended, so the address fetch runs for the customer the login found.
        MeetsCustomer customer = Meets.customer();
        customer.fetchByEmailAndCheckPassword(email, "secret123").nextWaitForPrevious().fetchAddresses()
                .await((MeetsListener) new Log("login"));
        // The listener at the end of the chain is told once, covering both requests.
        waitFor(2);
        assertEquals(Arrays.asList("login:done", "login:always"), told);
        assertEquals(id, customer.getId());
        assertEquals("Calle Cadena", customer.getAddresses().get(0).getStreet());

        told.clear();
        MeetsCustomer wrong = Meets.customer();
        Log failed = new Log("failed");
        wrong.fetchByEmailAndCheckPassword(email, "wrong").nextWaitForPrevious().fetchAddresses()
                .await((MeetsListener) failed);
        // With the wrong password the chained fetch fails along with the login, giving one fail
        // and one always; the idle lets any late entry show up.
        waitFor(2);
        Host.idle(500);
        assertEquals(Arrays.asList("failed:fail", "failed:always"), told);
        assertEquals("Wrong email or password", failed.failure.getMessage());
        // The refused login leaves the customer new, and no addresses were loaded.
        assertTrue(wrong.isNew());
        assertTrue(wrong.getAddresses().isEmpty());
    }

    @Test
    public void anExpiredSessionLogsInOnceMoreAndARefusedLoginFails() {
        int id = AccountTest.newCustomer(email(), "Session");
        MeetsMageConnector connector = (MeetsMageConnector) Meets.getConnector();
        Meets.customer(id).fetch().await((MeetsListener) new Log("first"));
        waitFor(2);
        // Kept so the comparison below can show that a fresh login replaced the session.
        String session = connector.getSoapSessionId();

        // After the server drops its sessions the fetch still succeeds, because the connector logs
        // in once more.
        Host.server.expireSessions();
        MeetsCustomer customer = Meets.customer(id).fetch().await((MeetsListener) new Log("again"));
        waitFor(4);
        assertEquals(Arrays.asList("first:done", "first:always", "again:done", "again:always"), told);
        assertEquals("Session", customer.getLastName());
        assertNotEquals(session, connector.getSoapSessionId());

        told.clear();
        // With a wrong API key the renewed login is refused and the fetch fails with fault code 2.
        // The finally block restores Config.soapApiPass so later tests can log in.
        connector.setSoapApiPass("wrong-key");
        try {
            Host.server.expireSessions();
            Log refused = new Log("refused");
            Meets.customer(id).fetch().await((MeetsListener) refused);
            waitFor(2);
            assertEquals("refused:fail", told.get(0));
            assertEquals("2", ((SoapFault) refused.failure.getCause()).faultcode);
        } finally {
            connector.setSoapApiPass(Config.soapApiPass);
        }
    }

    // Target for fillStatic: its public static strings are filled from string resources whose
    // names join a prefix and the field name. DontFill keeps accept at its initial value.
    public static class Fill {
        public static String tummies;
        public static String baseUrl;
        @ResourcesUtils.DontFill
        public static String accept = "kept";
    }

    @Test
    public void configTakesEachFieldFromItsMostSpecificName() {
        Context context = RuntimeEnvironment.getApplication();
        Config.initFor(context, "production", "PT");
        assertEquals(Integer.valueOf(2), Config.storeId);
        assertEquals("Portugal", Config.country_name);
        assertEquals(Host.BASE, Config.baseUrl);
        assertEquals("PT", Config.country_code);
        assertEquals(R.raw.pt_provinces, Config.provinces_file_id);
        // Resets Config to production es, so later code sees the country set up in the Before
        // method.
        Config.initFor(context, "production", "es");

        // <country>_<env>_<field>, <country>_<field>, <env>_<field>, <field>, as initFor passes them.
        ResourcesUtils.fillStatic(context, Fill.class, "silver_gold", "silver", "gold", "");
        assertEquals(context.getString(R.string.silver_gold_tummies), Fill.tummies);
        // No silver_x resource is expected, so the lookup falls back to silver_tummies.
        ResourcesUtils.fillStatic(context, Fill.class, "silver_x", "silver", "gold", "");
        assertEquals(context.getString(R.string.silver_tummies), Fill.tummies);
        // Neither x_gold nor x supplies it, so the environment prefix gold does.
        ResourcesUtils.fillStatic(context, Fill.class, "x_gold", "x", "gold", "");
        assertEquals(context.getString(R.string.gold_tummies), Fill.tummies);
        ResourcesUtils.fillStatic(context, Fill.class, "x_y", "x", "y", "");
        assertEquals(context.getString(R.string.gold_tummies), Fill.tummies);
        assertEquals(Host.BASE, Fill.baseUrl);
        // DontFill keeps accept at its initial value through all four fills.
        assertEquals("kept", Fill.accept);
    }

    @Test
    public void localDataKeepsTheCustomerObscuredAndForgetsIt() {
        Context context = RuntimeEnvironment.getApplication();
        // Each setter returns the customer, so the whole customer is built in one chain.
        MeetsCustomer customer = Meets.customer(7).setEmail("kept@example.com").setFirstName("Rosa");
        customer.getAddresses().add(Meets.address(3).setStreet("Calle Guardada").setDefaultBilling(true));
        LocalData.saveCustomerData(context, customer);
        String stored = context.getSharedPreferences(LocalData.FILE_LOCAL_DATA, Context.MODE_PRIVATE)
                .getString(LocalData.KEY_CUSTOMER, null);
        // The raw stored string must not contain the plain email.
        assertFalse(stored.contains("kept@example.com"));

        MeetsCustomer back = LocalData.loadCustomer(context);
        assertEquals(7, back.getId());
        assertEquals("kept@example.com", back.getEmail());
        assertEquals("Rosa", back.getFirstName());
        // The address comes back as the same class that Meets.address() creates, and the customer
        // is attached to the current connector.
        assertEquals(Meets.address().getClass(), back.getAddresses().get(0).getClass());
        assertEquals("Calle Guardada", back.getAddresses().get(0).getStreet());
        assertTrue(back.getAddresses().get(0).isDefaultBilling());
        assertSame(Meets.getConnector(), back.getConnector());

        // Saving null removes the stored customer, and loading then gives a new customer rather
        // than null.
        LocalData.saveCustomerData(context, null);
        assertTrue(LocalData.loadCustomer(context).isNew());
    }
}
