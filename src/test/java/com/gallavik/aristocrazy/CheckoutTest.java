/*
 * Runs the checkout screens end to end under Robolectric, against the store server that
 * Host.prepare starts on this machine. The first test places a guest order with separate billing
 * and shipping addresses and reads the resulting quote back from the server. It then checks the
 * order, the purchase hit and the return to the main screen. The other two tests check the address
 * form's and the payment form's validation messages one field at a time. Screens are chained
 * through the Intent each one started and handed results with receiveResult. Background requests
 * are awaited with Host.idleUntil.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;

import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.meets.Meets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import static com.gallavik.aristocrazy.BagTest.next;
import static com.gallavik.aristocrazy.BagTest.started;
import static com.gallavik.aristocrazy.BagTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout, and the form checks it rests on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CheckoutTest {

    @Test
    @Config(shadows = PaidStripe.class, instrumentedPackages = {"com.stripe.android"})
    public void guestOrdersToSeparateShippingAddress() throws Exception {
        Host.prepare();   // Host.launchMain, keeping the controller to hand the main screen its new Intent
        // The main screen is built here rather than through Host.launchMain so that the controller
        // is kept; it is needed later to hand the main screen its new Intent.
        ActivityController<ActivityMain> mainScreen = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = mainScreen.get();
        Host.pickFirstCountry(main);
        Host.idleUntil(Host.mainScreenShows(main), 30000);
        // One unit of this product gives a subtotal below 150, so the shipping list that follows
        // offers no free option.
        BagTest.addToBag(BagTest.product(40, 401), 1);   // Pulsera Cadena, 75
        BagTest.showBag(main);
        main.findViewById(R.id.checkout).performClick();
        ActivityCartAddress billing = next(main, ActivityCartAddress.class);

        // The login screen is offered first: the user goes on as a guest.
        Intent loginRequest = started(billing);
        // The login screen is built from the exact Intent that the billing form started, so its
        // result can be matched to that request when it is passed back.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginRequest).setup().get();
        ((CheckBox) login.findViewById(R.id.continueAsGuest)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        // Passing the login result back to the billing form stands in for Android's return to the
        // caller; without it the form would still be waiting on login.
        shadowOf(billing).receiveResult(loginRequest, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // nanoTime makes the address differ on each run, so repeated runs against the same server
        // never reuse a guest email.
        String email = "guest" + System.nanoTime() + "@example.com";
        type(billing, R.id.email, email);
        type(billing, R.id.nif, "12345678Z");
        fillAddress(billing, "Calle Colón 3", "Valencia");
        billing.findViewById(R.id.nextButton).performClick();

        ActivityCartAddress shipping = next(billing, ActivityCartAddress.class);
        // This is the second address form, and it only collects the shipping address. Both the
        // email field and the "billing is shipping" choice are hidden on it.
        assertEquals(View.GONE, shipping.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, shipping.findViewById(R.id.billingAddressIsShipping).getVisibility());
        fillAddress(shipping, "Calle Sierpes 9", "Sevilla");
        shipping.findViewById(R.id.nextButton).performClick();

        ActivityShipping methods = next(shipping, ActivityShipping.class);
        // The quote is read from the server, not from the app, which proves that both addresses
        // and the guest flag were sent.
        Map<String, Object> quote = BagTest.quote(State.cart.getId());
        assertEquals(1, quote.get("customer_is_guest"));
        assertEquals(email, quote.get("customer_email"));
        assertEquals("Valencia", ((Map<?, ?>) quote.get("billing_address")).get("region"));
        assertEquals("Calle Sierpes 9", ((Map<?, ?>) quote.get("shipping_address")).get("street"));
        // The shipping address carries the billing email even though the shipping form hid the
        // email field.
        assertEquals(email, ((Map<?, ?>) quote.get("shipping_address")).get("email"));

        final ListView list = (ListView) methods.findViewById(R.id.listView);
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null;
            }
        }, 20000));
        // There are exactly two methods, and row 0 is the flat rate one, chosen below.
        assertEquals(2, list.getAdapter().getCount());   // no free shipping under 150
        View flatRate = list.getAdapter().getView(0, null, list);
        assertEquals("€4.95", Host.texts(flatRate).get(1));
        list.performItemClick(flatRate, 0, 0);

        final ActivityOrderReview review = next(methods, ActivityOrderReview.class);
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return text(review, R.id.total).length() > 0;
            }
        }, 20000));
        TableLayout table = (TableLayout) review.findViewById(R.id.shoppingTable);
        assertTrue(Host.texts(table).containsAll(Arrays.asList("Pulsera Cadena", "1", "€75.00")));
        // The figures add up: 75.00 + 4.95 + 15.75 = 95.70. The taxes are 21% of the 75.00
        // subtotal.
        assertEquals(Arrays.asList("€75.00", "€4.95", "€15.75", "€95.70"), Arrays.asList(text(review, R.id.subtotal),
                text(review, R.id.shippingPrice), text(review, R.id.taxesPrice), text(review, R.id.total)));
        review.findViewById(R.id.checkout).performClick();

        ActivityPayment payment = next(review, ActivityPayment.class);
        // The quote id is read before paying so that the quote can still be found on the server
        // once the order is placed.
        int quoteId = State.cart.getId();
        // The year is written as two digits two years ahead. A year ending in 24 gives 26; %02d
        // keeps a small result two wide, so 5 becomes "05".
        fillCard(payment, "4242424242424242", "12", String.format("%02d", (thisYear() + 2) % 100), "123");
        payment.findViewById(R.id.checkout).performClick();

        ActivityOrderFinished finished = next(payment, ActivityOrderFinished.class);
        String orderId = text(finished, R.id.orderId);
        quote = BagTest.quote(quoteId);
        assertEquals(orderId, quote.get("reserved_order_id"));
        // An ordered quote is marked inactive and holds the order number shown on the finished
        // screen.
        assertEquals(0, quote.get("is_active"));
        boolean tracked = false;
        for (Map<String, String> hit : ((App) RuntimeEnvironment.getApplication()).getDefaultTracker().getHits()) {
            // Matches are ORed over every hit, so one purchase hit with this order id and product
            // name is enough.
            tracked |= "purchase".equals(hit.get("&pa")) && orderId.equals(hit.get("&ti"))
                    && "Pulsera Cadena".equals(hit.get("&pr1nm"));
        }
        assertTrue(tracked);

        // Next leads back to the main screen, which takes the Intent in onNewIntent and shows the
        // home tab, with a new, empty bag.
        finished.findViewById(R.id.nextButton).performClick();
        Intent home = started(finished);
        // CLEAR_TOP on the Intent is what lets the existing main screen receive it instead of one
        // stacked above.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue("ActivityMain would be created again, without its categories",
                main.getPackageManager().getActivityInfo(home.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE);
        // This replays how Android delivers an Intent to a running activity: it pauses and stops,
        // takes the Intent, then restarts and resumes.
        mainScreen.pause().stop().newIntent(home).restart().resume();
        assertEquals("home", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        BagTest.showBag(main);
        // A disabled checkout button shows the bag is empty after the order.
        assertTrue(!main.findViewById(R.id.checkout).isEnabled());
    }

    @Test
    public void addressFormFlagsMissingAndBadFields() throws Exception {
        ActivityMain main = Host.launchMain();
        // Opening the address form with no signed-in user first starts the login screen. Its
        // country is preset to "España".
        final ActivityCartAddress form = Robolectric.buildActivity(ActivityCartAddress.class,
                new Intent(main, ActivityCartAddress.class)).setup().get();
        assertEquals(ActivityLogin.class.getName(), started(form).getComponent().getClassName());
        assertEquals("España", text(form, R.id.country));

        // With every field empty, the first field, name, reports that it is required.
        form.findViewById(R.id.nextButton).performClick();
        assertEquals("Campo obligatorio", error(form, R.id.name));

        type(form, R.id.name, "Lucía");
        type(form, R.id.surname, "Pérez");
        type(form, R.id.phone, "600111222");
        type(form, R.id.email, "lucia.example.com");
        form.findViewById(R.id.nextButton).performClick();
        assertEquals("El email no es válido", error(form, R.id.email));

        type(form, R.id.email, "lucia@example.com");
        type(form, R.id.nif, "12345678Z");
        type(form, R.id.address, "Calle Colón 3");
        type(form, R.id.city, "Valencia");
        type(form, R.id.postalCode, "46004");
        form.findViewById(R.id.nextButton).performClick();
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        }, 10000));
        // Every field is filled but the province. That omission comes back as a toast prefixed
        // with the field's label, not as an error on a field, and no next screen starts.
        assertEquals("Provincia: Campo obligatorio", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void paymentFormFlagsBadCardFieldsAndStandInAnswersUnpaid() throws Exception {
        ActivityMain main = Host.launchMain();
        // The payment screen is given a shipping method in its Intent.
        Intent intent = new Intent(main, ActivityPayment.class)
                .putExtra(ActivityPayment.ARG_SHIPPING_METHOD, Meets.cartShipping());
        ActivityPayment form = Robolectric.buildActivity(ActivityPayment.class, intent).setup().get();
        String nextYear = String.format("%02d", (thisYear() + 1) % 100);

        form.findViewById(R.id.checkout).performClick();
        // With every field empty, the first error found is on the card holder.
        assertEquals("Demasiado corto", error(form, R.id.cardHolder));

        type(form, R.id.cardHolder, "Ana García");
        fillCard(form, "4242424242424241", "13", nextYear, "123");
        form.findViewById(R.id.checkout).performClick();
        // Month 13 is stopped by the form's own rules before the card checks run.
        assertEquals("Introduce un mes del 1 al 12", error(form, R.id.expirationMonth));

        // Past the form's rules, the card's own checks flag one field at a time.
        fillCard(form, "4242424242424241", "7", nextYear, "123");
        form.findViewById(R.id.checkout).performClick();
        assertEquals("El número de tarjeta no es válido", error(form, R.id.creditCard));
        // A valid one-digit month is rewritten two wide: "7" becomes "07".
        assertEquals("07", text(form, R.id.expirationMonth));

        // Last year's two digits give an expiry in the past.
        fillCard(form, "4242424242424242", "07", String.format("%02d", (thisYear() - 1) % 100), "123");
        form.findViewById(R.id.checkout).performClick();
        assertEquals("La fecha de caducidad no es válida", error(form, R.id.expirationYear));

        // A two-digit security code is flagged on its own field.
        fillCard(form, "4242424242424242", "07", nextYear, "12");
        form.findViewById(R.id.checkout).performClick();
        assertEquals("El código de seguridad no es válido", error(form, R.id.verificationNumber));

        // A valid card: the stand-in answers unpaid, so no order is placed.
        fillCard(form, "4242424242424242", "07", nextYear, "123");
        form.findViewById(R.id.checkout).performClick();
        // A valid card ends in a toast starting "Token error". No activity starts and the cart
        // gets no order id.
        Host.idle(500);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Token error"));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(State.cart.getOrderId());
    }

    // ---- Helpers

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The error the field shows, once the (possibly background) validation has run. */
    static String error(Activity screen, int id) {
        // The wait is bounded. If no error appears in 10 seconds, String.valueOf turns the null
        // error into the text "null", so the caller's assertion fails with that text.
        final EditText field = (EditText) screen.findViewById(id);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return field.getError() != null;
            }
        }, 10000);
        String error = String.valueOf(field.getError());
        // The error is cleared so that the next call waits for a fresh error rather than returning
        // this one again.
        field.setError(null);
        return error;
    }

    /** Fills an address form, picking the city's province from the list the form opens. */
    static void fillAddress(ActivityCartAddress form, String street, String city) {
        type(form, R.id.name, "Lucía");
        type(form, R.id.surname, "Pérez");
        type(form, R.id.phone, "600111222");
        type(form, R.id.address, street);
        type(form, R.id.city, city);
        type(form, R.id.postalCode, "46004");
        // Tapping the region field opens the provinces list. Its result is passed back below, the
        // same way the login result is.
        form.findViewById(R.id.region).performClick();
        Intent request = started(form);
        ActivityProvinces provinces = Robolectric.buildActivity(ActivityProvinces.class, request).setup().get();
        ListView list = (ListView) provinces.findViewById(R.id.listView);
        int row = 0;
        while (!city.equals(((ActivityProvinces.Province) list.getAdapter().getItem(row)).code)) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(form).receiveResult(request, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
        // Once the result is received, the region field shows the chosen province's code.
        assertEquals(city, text(form, R.id.region));
    }

    static void fillCard(ActivityPayment form, String number, String month, String year, String cvc) {
        // The holder is always overwritten, so a holder typed before calling this does not
        // survive.
        type(form, R.id.cardHolder, "Lucía Pérez");
        type(form, R.id.creditCard, number);
        type(form, R.id.expirationMonth, month);
        type(form, R.id.expirationYear, year);
        type(form, R.id.verificationNumber, cvc);
    }

    static int thisYear() {
        // This is the current year from the default Calendar. Callers use its last two digits to
        // build expiry years around it.
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
