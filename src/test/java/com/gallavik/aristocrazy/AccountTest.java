/*
 * Robolectric tests that drive the account tab's screens by clicks and typed text, then check both
 * the views and what the store returns through Host.soap. Each screen that another one starts is
 * built from the recorded Intent by started, and finished waits for it to close and, where a
 * caller is given, delivers its result back so the caller refreshes. Customers and addresses are
 * set up directly in the store, and e-mails are made unique per run so that lookups by e-mail find
 * exactly one match.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.aristocrazy.dialog.AristoDialog;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab: the customer's profile and addresses, against what the store holds. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {

    /**
     * Builds an ordered map from alternating keys and values, e.g. map("a", 1, "b", 2) gives {a=1,
     * b=2}; keys must be strings and the argument count even, or the cast or index fails.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** A customer the store holds, Luis with the password secret123. */
    public static int newCustomer(String email, String lastName) {
        // Creates the customer through the store's customerCustomerCreate call and returns the id
        // it answers with; the password is the one login types.
        return (Integer) Host.soap("customerCustomerCreate", "customerData", map("email", email, "firstname", "Luis",
                "lastname", lastName, "taxvat", "12345678Z", "password", "secret123", "website_id", 1, "store_id", 1));
    }

    public static int newAddress(int customerId, String street, boolean billing, boolean shipping) {
        // Creates an address for the customer, the two flags making it default billing and/or
        // shipping, and returns its id.
        return (Integer) Host.soap("customerAddressCreate", "customerId", customerId, "addressData", map(
                "firstname", "Luis", "lastname", "Gil", "street", street, "city", "Madrid", "region_id", 1,
                "postcode", "28001", "country_id", "ES", "telephone", "600100200",
                "is_default_billing", billing, "is_default_shipping", shipping));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> storedCustomer(String email) {
        // Filters the customer list by e-mail; the assertion that exactly one customer matches
        // relies on each test using an e-mail made unique by System.nanoTime.
        List<Object> found = (List<Object>) Host.soap("customerCustomerList", "filters",
                map("filter", Arrays.asList(map("key", "email", "value", email))));
        assertEquals(1, found.size());
        return (Map<String, Object>) found.get(0);
    }

    /** The streets of the customer's addresses, as the store holds them. */
    @SuppressWarnings("unchecked")
    static List<String> storedStreets(int customerId) {
        List<String> streets = new ArrayList<>();
        // Keeps the store's own order, so tests can compare it with what the tab shows.
        for (Object a : (List<Object>) Host.soap("customerAddressList", "customerId", customerId)) {
            streets.add((String) ((Map<String, Object>) a).get("street"));
        }
        return streets;
    }

    static View accountTab(ActivityMain main) {
        main.setCurrentTabByTag("account");
        // Lets the tab switch settle before the fragment registered under the same tag is asked
        // for its view.
        Host.idle(100);
        return main.getSupportFragmentManager().findFragmentByTag("account").getView();
    }

    /** Starts the screen that the last click asked for, as Android does. */
    static <A extends Activity> A started(Activity from, Class<A> type) {
        // Takes the next Intent the activity started from the shadow's queue, so each call
        // consumes one, and checks it targets the expected class before building that screen with
        // setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void finished(final Activity screen) {
        // Fails if the screen has not begun finishing within the 20000 limit.
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return screen.isFinishing();
            }
        }, 20000));
    }

    /** Waits until the screen finishes and hands its result back to the screen that started it. */
    static void finished(Activity screen, Activity caller) {
        finished(screen);
        // Order matters: the result code and Intent are read only once the screen is finishing,
        // then handed to the caller as an activity result.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idle(100);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches the window's decor view, so any view of the screen can be found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Logs in through the login screen that the account tab opens. */
    static void login(ActivityMain main, View account, String email) {
        // While no customer is logged in this button opens the login screen; finished then returns
        // the login result to the main screen.
        account.findViewById(R.id.loginButton).performClick();
        ActivityLogin login = started(main, ActivityLogin.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "secret123");
        login.findViewById(R.id.loginButton).performClick();
        finished(login, main);
    }

    @Test
    public void createAccountThenEditProfileWithAndWithoutPasswordThenLogout() throws Exception {
        ActivityMain main = Host.launchMain();
        View account = accountTab(main);
        // Logged out: the generic customer text shows, the button reads login and profile editing
        // is hidden.
        assertEquals(main.getString(R.string.customerUnidentified), text(account, R.id.customerInformation));
        assertEquals(main.getString(R.string.login), text(account, R.id.loginButton));
        assertEquals(View.GONE, account.findViewById(R.id.editProfileButton).getVisibility());

        // Login screen, then its create-account link.
        account.findViewById(R.id.loginButton).performClick();
        ActivityLogin login = started(main, ActivityLogin.class);
        login.findViewById(R.id.createAccountText).performClick();
        ActivityCreateEditAccount create = started(login, ActivityCreateEditAccount.class);
        // Unique per run, so the account can be created again against the same store and
        // storedCustomer still finds one match.
        String email = "eva" + System.nanoTime() + "@example.com";
        type(create, R.id.name, "Eva");
        type(create, R.id.surname, "Soler");
        type(create, R.id.email, email);
        type(create, R.id.nif, "11111111H");
        type(create, R.id.password, "first1");
        type(create, R.id.confirm_password, "first1");
        create.findViewById(R.id.nextButton).performClick();
        // The create screen closes first, then the login screen closes and returns its result to
        // the main screen, which is what refreshes the tab.
        finished(create);
        finished(login, main);

        // The store holds the new surname, and the tab shows full name and e-mail with the button
        // now reading logout.
        assertEquals("Soler", storedCustomer(email).get("lastname"));
        assertEquals("Eva Soler", text(account, R.id.customerName));
        assertEquals(email, text(account, R.id.customerEmail));
        assertEquals(main.getString(R.string.logout), text(account, R.id.loginButton));
        // A new account has no addresses, so the empty message shows.
        assertEquals(View.VISIBLE, account.findViewById(R.id.noAddressesMessage).getVisibility());

        // Edit profile: first without a password change, then with one.
        account.findViewById(R.id.editProfileButton).performClick();
        ActivityCreateEditAccount edit = started(main, ActivityCreateEditAccount.class);
        assertEquals("Eva", text(edit, R.id.name));
        // Taken before the edit, so the following assertions show that saving without ticking
        // changePassword keeps the password.
        String hash = (String) storedCustomer(email).get("password_hash");
        type(edit, R.id.surname, "Mas");
        edit.findViewById(R.id.nextButton).performClick();
        finished(edit, main);
        assertEquals("Mas", storedCustomer(email).get("lastname"));
        assertEquals(hash, storedCustomer(email).get("password_hash"));
        assertEquals("Eva Mas", text(account, R.id.customerName));

        account.findViewById(R.id.editProfileButton).performClick();
        edit = started(main, ActivityCreateEditAccount.class);
        ((CheckBox) edit.findViewById(R.id.changePassword)).setChecked(true);
        type(edit, R.id.password, "second2");
        type(edit, R.id.confirm_password, "second2");
        edit.findViewById(R.id.nextButton).performClick();
        finished(edit, main);
        // The stored value is read as hash:salt and checked as md5(salt + new password) == hash;
        // for a stored "h:s", md5 of "s" followed by "second2" must equal "h".
        String[] stored = ((String) storedCustomer(email).get("password_hash")).split(":");
        assertEquals(DigestUtils.md5Hex(stored[1] + "second2"), stored[0]);

        // Now labelled logout, the same button logs out: the customer text is generic again, the
        // e-mail is hidden and the locally saved customer is new.
        account.findViewById(R.id.loginButton).performClick();
        assertEquals(main.getString(R.string.customerUnidentified), text(account, R.id.customerInformation));
        assertEquals(View.GONE, account.findViewById(R.id.customerEmail).getVisibility());
        assertTrue(LocalData.loadCustomer(RuntimeEnvironment.getApplication()).isNew());
    }

    @Test
    public void addressesShowDefaultsFirstAndAreAddedEditedRemoved() throws Exception {
        ActivityMain main = Host.launchMain();
        String email = "luis" + System.nanoTime() + "@example.com";
        // Two plain addresses, then default shipping, then default billing, created in that order
        // so the tab has to reorder them.
        final int id = newCustomer(email, "Gil");
        newAddress(id, "Calle Uno", false, false);
        newAddress(id, "Calle Dos", false, false);
        newAddress(id, "Calle Envio", false, true);
        newAddress(id, "Calle Factura", true, false);
        View account = accountTab(main);
        // Logs in through the screens so the tab loads this customer's addresses.
        login(main, account, email);
        // Default billing first, then default shipping, then the rest as the store lists them.
        assertEquals(Arrays.asList("Calle Factura", "Calle Envio", "Calle Uno", "Calle Dos"), streets(account));
        // Child 0 of the container is not an address row; rows start at index 1, the same offset
        // streets uses.
        ViewGroup rows = (ViewGroup) account.findViewById(R.id.addressesContainer);
        // The default billing row shows only the billing label, and the default shipping row its
        // own label.
        assertEquals(main.getString(R.string.defaultBillingAddress), text(rows.getChildAt(1), R.id.defaultBillingText));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.defaultShippingText).getVisibility());
        assertEquals(main.getString(R.string.defaultShippingAddress), text(rows.getChildAt(2), R.id.defaultShippingText));

        // Add a new default billing address, its province picked from the list.
        account.findViewById(R.id.addAddress).performClick();
        ActivityCreateEditAddress add = started(main, ActivityCreateEditAddress.class);
        type(add, R.id.name, "Luis");
        type(add, R.id.surname, "Gil");
        type(add, R.id.phone, "600100300");
        type(add, R.id.address, "Calle Nueva");
        type(add, R.id.city, "Sevilla");
        type(add, R.id.postalCode, "41001");
        // The region field opens the province list; clicking position 4 and delivering the list's
        // result fills the field.
        add.findViewById(R.id.region).performClick();
        ActivityProvinces provinces = started(add, ActivityProvinces.class);
        ListView list = (ListView) provinces.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(4), 4, 4);
        finished(provinces, add);
        assertEquals("Sevilla", text(add, R.id.region));
        ((CheckBox) add.findViewById(R.id.isDefaultBilling)).setChecked(true);
        // Ticking default billing on the new address puts it first; the former billing address
        // then falls among the plain ones, last in store order.
        add.findViewById(R.id.nextButton).performClick();
        finished(add, main);
        // Rows are now 1 Calle Nueva, 2 Calle Envio, 3 Calle Uno, 4 Calle Dos, 5 Calle Factura,
        // which is why the next steps click rows 3 and 4.
        assertEquals(Arrays.asList("Calle Nueva", "Calle Envio", "Calle Uno", "Calle Dos", "Calle Factura"), streets(account));

        // Edit "Calle Uno": the form comes filled, its default boxes as the address has them.
        rows.getChildAt(3).findViewById(R.id.editAddressButton).performClick();
        ActivityCreateEditAddress edit = started(main, ActivityCreateEditAddress.class);
        assertEquals("Calle Uno", text(edit, R.id.address));
        // The form shows the address as stored, its default shipping box unticked since it was
        // created without defaults.
        assertEquals("Madrid", text(edit, R.id.region));
        assertFalse(((CheckBox) edit.findViewById(R.id.isDefaultShipping)).isChecked());
        type(edit, R.id.address, "Calle Uno Bis");
        edit.findViewById(R.id.nextButton).performClick();
        finished(edit, main);
        assertTrue(storedStreets(id).contains("Calle Uno Bis"));
        // The edited address keeps its place: index 2 of streets is row 3.
        assertEquals("Calle Uno Bis", streets(account).get(2));

        // Remove "Calle Dos" after the confirmation.
        rows.getChildAt(4).findViewById(R.id.removeAddressButton).performClick();
        Host.idle(100);
        // Row 4's remove button asked for confirmation; the dialog is held by the account
        // fragment's child fragment manager.
        AristoDialog dialog = AristoDialog.getPreviousDialog(
                main.getSupportFragmentManager().findFragmentByTag("account").getChildFragmentManager());
        // The dialog's yes button is found by its tag, the string resource id.
        dialog.getView().findViewWithTag(R.string.yes).performClick();
        // Removal is asynchronous, so this polls the store until five addresses have become four.
        assertTrue(Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return storedStreets(id).size() == 4;
            }
        }, 20000));
        assertFalse(storedStreets(id).contains("Calle Dos"));
        assertFalse(streets(account).contains("Calle Dos"));
    }

    static List<String> streets(View account) {
        List<String> streets = new ArrayList<>();
        ViewGroup container = (ViewGroup) account.findViewById(R.id.addressesContainer);
        for (int i = 1; i < container.getChildCount(); i++) {
            // Skips child 0 like the rows above and takes the second line of each row's address
            // text, the street.
            streets.add(text(container.getChildAt(i), R.id.addressText).split("\n")[1]);
        }
        return streets;
    }
}
