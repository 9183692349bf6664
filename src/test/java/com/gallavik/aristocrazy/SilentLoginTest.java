/*
 * Checks that a customer remembered through ActivityLogin.silentLogin is fetched again from the
 * store at the next launch. The test creates a customer and keeps a local copy of it. It then
 * changes the last name in the store and adds an address there, bypassing the app. After a fresh
 * launch of ActivityMain, both the account tab and LocalData must show the store's new values.
 */
package com.gallavik.aristocrazy;

import android.content.Context;
import android.view.View;

import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCustomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A launch with a remembered customer fetches the customer and its addresses again. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SilentLoginTest {

    @Test
    public void aRememberedCustomerIsFetchedAgainAtLaunch() throws Exception {
        Host.launchMain();
        Context context = RuntimeEnvironment.getApplication();
        // nanoTime keeps the email unique from one run to the next.
        String email = "silent" + System.nanoTime() + "@example.com";
        int id = AccountTest.newCustomer(email, "Gil");
        // As a login leaves it: the customer kept in LocalData.
        ActivityLogin.silentLogin(context, Meets.customer(id).setEmail(email).setFirstName("Luis").setLastName("Gil"));
        // Meanwhile the store changes.
        Host.soap("customerCustomerUpdate", "customerId", id, "customerData", AccountTest.map("lastname", "Roca"));
        AccountTest.newAddress(id, "Calle Silenciosa", true, true);

        // The next launch.
        ActivityMain main = Host.launchMain();
        // The address count reaching 1 marks the refetch as done, because that address exists only
        // in the store.
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return State.customer.getAddresses().size() == 1;
            }
        }, 20000));
        Host.idle(200);
        View account = AccountTest.accountTab(main);
        // Roca in place of Gil shows that the name came from the store, not from the copy kept at
        // login.
        assertEquals("Luis Roca", AccountTest.text(account, R.id.customerName));
        assertEquals(Arrays.asList("Calle Silenciosa"), AccountTest.streets(account));
        MeetsCustomer kept = LocalData.loadCustomer(context);
        assertEquals("Roca", kept.getLastName());
        assertEquals("Calle Silenciosa", kept.getAddresses().get(0).getStreet());
    }
}
