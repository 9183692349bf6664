/*
 * Collects a checkout address in a Saripaar-validated form, and the same activity class serves two
 * steps. Without a billing-address extra it is the billing step: it may ask the user to log in and
 * prefills from State.customer. If the "billing is shipping" box is unchecked, it relaunches
 * itself with the billing address and customer as extras to collect the shipping address. On
 * success it attaches the customer and both addresses to State.cart, shows a progress dialog and
 * registers cartListener, whose completion opens ActivityShipping. inProgress and the chosen
 * province survive recreation.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.Validator.ValidationListener;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.gallavik.aristoMeets.models.AristoMeetsAddress;
import com.gallavik.aristocrazy.ActivityProvinces.Province;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.Config;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.meets.utils.StringUtils;
import com.gallavik.utils.AristoToolbar;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class ActivityCartAddress extends BaseActivity implements OnClickListener, ValidationListener {

    /**
     * Extras passed when the billing step relaunches this activity for the shipping step; their
     * presence switches the mode.
     */
    private static final String ARG_BILLING_ADDRESS = "BILLING_ADDRESS";
    private static final String ARG_CUSTOMER = "CUSTOMER";
    private static final String ARG_SELECTED_REGION = "ARG_SELECTED_REGION";
    private static final String ARG_IN_PROGRESS = "IN_PROGRESS";

    /**
     * Request codes routed in onActivityResult to the province picker and the login screen.
     */
    public static final int PROVINCE_REQUEST_CODE = 1;
    public static final int LOGIN_REQUEST_CODE = 2;

    // @see ValidationListener
    private Validator validator;

    /**
     * Saripaar checks the annotated views in ascending order and reports a failing view and rule
     * to onValidationFailed.
     */
    @Required(order = 1, messageResId = R.string.validation_required)
    private EditText name;
    @Required(order = 2, messageResId = R.string.validation_required)
    private EditText surname;
    @Required(order = 3, messageResId = R.string.validation_required)
    private EditText phone;
    @Required(order = 5, messageResId = R.string.validation_required)
    @Email(order = 6, messageResId = R.string.validation_email)
    private EditText email;
    @Required(order = 7, messageResId = R.string.validation_required)
    private EditText nif;
    @Required(order = 8, messageResId = R.string.validation_required)
    private EditText address;
    @Required(order = 9, messageResId = R.string.validation_required)
    private EditText country;
    @Required(order = 10, messageResId = R.string.validation_required)
    private EditText city;
    /**
     * Filled only through the province picker or prefill; its tag holds the chosen Province, which
     * createAddressModel reads.
     */
    @Required(order = 11, messageResId = R.string.validation_required)
    private TextView region;
    @Required(order = 12, messageResId = R.string.validation_required)
    private EditText postalCode;
    private CheckBox billingAddressIsShippingCheckbox;

    private ProvinceListener provinceListener = new ProvinceListener();
    private CartModelListener cartListener = new CartModelListener();

    /**
     * True while cartListener is registered with State.cart; it is saved so a recreated activity
     * registers again.
     */
    private boolean inProgress = false;

    /**
     * Null means this instance is the billing step; isBillingData reloads it from the intent
     * extras on every call.
     */
    private AristoMeetsAddress billingAddress;
    private MeetsCustomer createdCustomer;

    /**
     * Parsed lazily from a raw JSON resource the first time a customer address needs its region
     * resolved.
     */
    private List<Province> provinces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        initAddresses();
        setupUi();

        // Created after setupUi, so the annotated fields already reference their views.
        validator = new Validator(this);
        validator.setValidationListener(this);

        // On recreation, restore the picked province and resume waiting on the cart if a
        // submission was pending.
        if (savedInstanceState != null) {
            Province p = (Province) savedInstanceState.getSerializable(ARG_SELECTED_REGION);
            if (p != null) {
                region.setText(p.code);
                region.setTag(p);
            }
            if (savedInstanceState.getBoolean(ARG_IN_PROGRESS)) {
                waitForProgress();
            }
        } else {
            // Only a fresh billing step asks for login; the login result triggers a second prefill
            // in onActivityResult.
            if (isBillingData()) {
                ActivityLogin.askForLoginIfNeeded(this, ActivityCartAddress.LOGIN_REQUEST_CODE);
            }
            fillFromCustomer(State.customer);
        }

    }

    private void initAddresses() {
        // Without extras both values become null, which puts the activity in billing mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            billingAddress = (AristoMeetsAddress) bundle.getSerializable(ARG_BILLING_ADDRESS);
            createdCustomer = (MeetsCustomer) bundle.getSerializable(ARG_CUSTOMER);
        } else {
            billingAddress = null;
            createdCustomer = null;
        }
    }

    @Override
    public String getViewName() {
        return isBillingData() ? getString(R.string.title_activity_address) : getString(
                R.string.title_activity_address_shipping);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupActionBar();
        // Email, NIF and the "billing is shipping" box are shown only in the billing step; the
        // shipping step reuses the billing email.
        if (isBillingData()) {
            billingAddressIsShippingCheckbox.setVisibility(View.VISIBLE);
            email.setVisibility(View.VISIBLE);
            nif.setVisibility(View.VISIBLE);
            setActionBarTitle(getString(R.string.title_activity_address), false);
        } else {
            billingAddressIsShippingCheckbox.setVisibility(View.GONE);
            email.setVisibility(View.GONE);
            nif.setVisibility(View.GONE);
            setActionBarTitle(getString(R.string.title_activity_address_shipping), false);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // onResume replaces this uppercase title straight after this call returns.
        setActionBarTitle(getString(R.string.title_activity_address).toUpperCase(), false);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_IN_PROGRESS, inProgress);
        // The tag may be null if no province was picked; onCreate checks for that before restoring
        // it.
        outState.putSerializable(ARG_SELECTED_REGION, (Serializable) region.getTag());
    }

    @Override
    protected void onDestroy() {
        // Unregisters cartListener so the cart no longer calls back into this instance.
        noLongerWaitProgress();
        super.onDestroy();
    }

    private void setupUi() {
        this.name = (EditText) this.findViewById(R.id.name);
        this.surname = (EditText) this.findViewById(R.id.surname);
        this.phone = (EditText) this.findViewById(R.id.phone);
        this.email = (EditText) this.findViewById(R.id.email);
        this.nif = (EditText) this.findViewById(R.id.nif);
        this.address = (EditText) this.findViewById(R.id.address);
        this.country = (EditText) this.findViewById(R.id.country);
        this.country.setText(Config.country_name);
        this.city = (EditText) this.findViewById(R.id.city);
        this.region = (TextView) this.findViewById(R.id.region);
        this.postalCode = (EditText) this.findViewById(R.id.postalCode);
        this.billingAddressIsShippingCheckbox = (CheckBox) this.findViewById(R.id.billingAddressIsShipping);

        toolbar = (AristoToolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Tapping the region opens the province picker, and the next button starts validation.
        this.region.setOnClickListener(provinceListener);
        findViewById(R.id.nextButton).setOnClickListener(this);
    }

    private void fillFromCustomer(MeetsCustomer customer) {
        nif.setText(customer.getVatNumber());
        email.setText(customer.getEmail());
        // For a logged-in user, the email and NIF come from the account and are locked against
        // edits.
        if (ActivityLogin.isLoggedIn()) {
            nif.setEnabled(false);
            email.setEnabled(false);
        }
        MeetsAddress customerAddress;
        // Billing mode prefills from the default billing address, shipping mode from the default
        // shipping address; without one, only email and NIF are set.
        if (isBillingData()) {
            customerAddress = customer.getDefaultBillingAddress();
        } else {
            customerAddress = customer.getDefaultShippingAddress();
        }
        if (customerAddress != null) {
            if (provinces == null) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    provinces = objectMapper
                            .readValue(getResources().openRawResource(Config.provinces_file_id),
                                    new TypeReference<List<Province>>() {
                                    });
                } catch (IOException e) {
                    // A failure to read the bundled provinces resource is rethrown unchecked and
                    // ends the activity.
                    throw new RuntimeException(e);
                }
            }
            name.setText(customerAddress.getFirstName());
            surname.setText(customerAddress.getLastName());
            phone.setText(customerAddress.getTelephone());
            address.setText(customerAddress.getStreet());
            city.setText(customerAddress.getCity());
            // Matches on region_id; if several provinces match, the last wins, and with no match
            // the region is left unchanged.
            for (Province province : provinces) {
                if (province.region_id == customerAddress.getRegionId()) {
                    region.setText(province.code);
                    region.setTag(province);
                }
            }
            postalCode.setText(customerAddress.getPostCode());
        }
    }

    private boolean isBillingData() {
        // Reloading the extras here replaces any billingAddress or createdCustomer assigned since,
        // with the intent's values.
        initAddresses();
        return billingAddress == null;
    }

    @Override
    public void onClick(View v) {
        // Results arrive later in onValidationSucceeded or onValidationFailed.
        validator.validateAsync();
    }

    @Override
    public void onValidationSucceeded() {
        if (isBillingData()) {
            // The billing step snapshots the form; with the box unchecked it hands both objects to
            // a new shipping-step instance and stops here.
            billingAddress = createAddressModel();
            createdCustomer = createCustomer();
            if (!billingAddressIsShippingCheckbox.isChecked()) {
                Intent i = new Intent(this, getClass());
                i.putExtra(ARG_BILLING_ADDRESS, billingAddress);
                i.putExtra(ARG_CUSTOMER, createdCustomer);
                startActivity(i);
                return;
            }
        }
        // Built from this form: the billing form again when the box is checked, otherwise the
        // shipping step's form. The email comes from billing because the shipping step hides its
        // email field.
        AristoMeetsAddress shippingAddress = createAddressModel();
        shippingAddress.setEmail(billingAddress.getEmail());
        // Logged-in users attach the customer to the cart directly; everyone else goes through the
        // guest attach call.
        if (ActivityLogin.isLoggedIn()) {
            State.cart.attachCustomer(createdCustomer);
        } else {
            State.cart.attachCustomerAsGuest(createdCustomer);
        }
        State.cart.attachAddresses(billingAddress, shippingAddress);
        AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.sendingAddresses));
        // Registers cartListener, whose onAlways unregisters it and dismisses this dialog.
        waitForProgress();
    }

    private void waitForProgress() {
        inProgress = true;
        State.cart.await(cartListener);
    }

    private void noLongerWaitProgress() {
        inProgress = false;
        State.cart.noLongerWait(cartListener);
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        // Edit fields get an inline error and focus. Other views, such as the region TextView, get
        // a toast prefixed by their hint, e.g. "Province: " plus the message.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            if (failedView instanceof TextView) {
                String hint = StringUtils.safeValueOf(((TextView) failedView).getHint());
                if (hint.length() > 0) {
                    message = hint + ": " + message;
                }
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private AristoMeetsAddress createAddressModel() {
        AristoMeetsAddress meetsAddress = (AristoMeetsAddress) Meets.address();
        // Requires a Province in region's tag; each place that sets region's text also sets this
        // tag, and the Required rule on region ensures text is present.
        Province province = (Province) region.getTag();
        meetsAddress
                .setEmail(String.valueOf(email.getText())).setFirstName(String.valueOf(name.getText()))
                .setLastName(String.valueOf(surname.getText())).setCountryId(Config.country_code)
                .setStreet(String.valueOf(address.getText())).setCity(String.valueOf(city.getText()))
                .setRegionId(province.region_id).setRegion(province.code)
                .setPostCode(String.valueOf(postalCode.getText()))
                .setTelephone(String.valueOf(phone.getText()));
        return meetsAddress;
    }

    private MeetsCustomer createCustomer() {
        MeetsCustomer meetsCustomer = Meets.customer();
        // A new customer is built from the form, while an existing one is referenced only by id.
        if (State.customer.isNew()) {
            meetsCustomer
                    .setEmail(String.valueOf(email.getText()))
                    .setFirstName(String.valueOf(name.getText()))
                    .setLastName(String.valueOf(surname.getText()))
                    .setVatNumber(String.valueOf(nif.getText()));
        } else {
            meetsCustomer.setId(State.customer.getId());
        }
        return meetsCustomer;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PROVINCE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Province province = (Province) data.getExtras().getSerializable(ActivityProvinces.RESULT_PROVINCE);
                    region.setText(province.code);
                    region.setTag(province);
                }
                break;
            case LOGIN_REQUEST_CODE:
                // Refills the form whatever the login result was, using the possibly updated
                // State.customer.
                fillFromCustomer(State.customer);
                break;
            default:
                break;
        }

    }

    /**
     * Called back by State.cart after attachAddresses: onDone moves on to shipping selection,
     * onFail clears the billing address, and onAlways runs in both cases to stop waiting and close
     * the progress dialog.
     */
    class CartModelListener implements MeetsListener<MeetsCart> {

        @Override
        public void onDone(MeetsCart model) {
            Intent i = new Intent(ActivityCartAddress.this, ActivityShipping.class);
            startActivity(i);
        }

        @Override
        public void onFail(MeetsCart model, Exception err) {
            billingAddress = null;
        }

        @Override
        public void onAlways(MeetsCart model, Exception error) {
            noLongerWaitProgress();
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
        }
    }

    class ProvinceListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The chosen Province comes back through onActivityResult with PROVINCE_REQUEST_CODE.
            Intent i = new Intent(ActivityCartAddress.this, ActivityProvinces.class);
            startActivityForResult(i, PROVINCE_REQUEST_CODE);
        }
    }
}
