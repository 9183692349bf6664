/*
 * Robolectric tests of ActivityLogin. One test logs in from the billing step of checkout: the
 * login returns RESULT_OK, keeps the customer in State and in LocalData, and the billing form then
 * fills from that customer. Another test checks that a wrong password and an unknown email each
 * get the loginFailed toast. A third toggles the guest checkbox and follows the create-account
 * link. The finishing helper builds the poll condition used to wait for the login activity to
 * close.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import static com.gallavik.aristocrazy.BagTest.next;
import static com.gallavik.aristocrazy.BagTest.started;
import static com.gallavik.aristocrazy.BagTest.text;
import static com.gallavik.aristocrazy.CheckoutTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, and the password check it rests on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginTest {

    @Test
    public void loginAtCheckoutFillsBillingFromCustomer() throws Exception {
        ActivityMain main = Host.launchMain();
        // A bag with one item is needed so that the checkout button leads on to the billing
        // address screen.
        BagTest.addToBag(BagTest.product(40, 401), 1);
        BagTest.showBag(main);
        main.findViewById(R.id.checkout).performClick();
        ActivityCartAddress billing = next(main, ActivityCartAddress.class);

        // The intent the billing screen started is used both to build the login and later to hand
        // the result back, because receiveResult matches the request it is given.
        Intent request = started(billing);
        final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, request).setup().get();
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "secret123");
        login.findViewById(R.id.loginButton).performClick();
        // A successful login ends by finishing the activity, so waiting for that covers the round
        // trip to the store.
        assertTrue(Host.idleUntil(finishing(login), 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("ana@example.com", State.customer.getEmail());
        assertEquals("ana@example.com", LocalData.loadCustomer(login).getEmail());

        // Handing RESULT_OK back to the billing screen is what fills the form from the logged-in
        // customer, as the asserts below check.
        shadowOf(billing).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Ana", text(billing, R.id.name));
        assertEquals("Calle Mayor 1", text(billing, R.id.address));
        assertEquals("Madrid", text(billing, R.id.region));
        assertEquals("ana@example.com", text(billing, R.id.email));
        // The email field is locked once it comes from the logged-in customer.
        assertFalse(billing.findViewById(R.id.email).isEnabled());
    }

    /** The store keeps md5(salt + password):salt; a wrong password and an unknown email are both refused. */
    @Test
    public void wrongPasswordOrUnknownEmailIsRefused() throws Exception {
        ActivityMain main = Host.launchMain();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, new Intent(main, ActivityLogin.class))
                .setup().get();
        for (String[] attempt : new String[][]{{"ana@example.com", "secret12"}, {"nadie@example.com", "secret123"}}) {
            // Both attempts share one login activity, so the toast record is cleared first;
            // otherwise the first attempt's toast would satisfy the second wait at once.
            ShadowToast.reset();
            type(login, R.id.email, attempt[0]);
            type(login, R.id.password, attempt[1]);
            login.findViewById(R.id.loginButton).performClick();
            assertTrue(Host.idleUntil(new Host.Condition() {
                @Override
                public boolean met() {
                    return ShadowToast.getLatestToast() != null;
                }
            }, 20000));
            assertEquals(main.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
            // A refused login keeps the screen open and leaves no one logged in.
            assertFalse(login.isFinishing());
            assertFalse(ActivityLogin.isLoggedIn());
        }
    }

    @Test
    public void guestCheckboxLocksFieldsAndCreateAccountLinkOpensForm() throws Exception {
        ActivityMain main = Host.launchMain();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, new Intent(main, ActivityLogin.class))
                .setup().get();
        CheckBox guest = (CheckBox) login.findViewById(R.id.continueAsGuest);
        guest.performClick();
        assertFalse(login.findViewById(R.id.email).isEnabled());
        assertFalse(login.findViewById(R.id.password).isEnabled());
        // The second click checks that the lock turns off again, not only on.
        guest.performClick();
        assertTrue(login.findViewById(R.id.email).isEnabled());
        assertTrue(login.findViewById(R.id.password).isEnabled());

        login.findViewById(R.id.createAccountText).performClick();
        // The link opens account creation and closes the login with RESULT_CANCELED, so a caller
        // waiting for a login sees no success.
        assertEquals(ActivityCreateEditAccount.class.getName(), started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    /**
     * Wraps isFinishing as a poll condition for Host.idleUntil.
     */
    static Host.Condition finishing(final Activity activity) {
        return new Host.Condition() {
            @Override
            public boolean met() {
                return activity.isFinishing();
            }
        };
    }
}
