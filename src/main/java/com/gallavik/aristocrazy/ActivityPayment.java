/*
 * Takes card details, checks them in two stages and places the order for the shared cart. First
 * the Saripaar annotations on the fields are checked. Then Stripe's Card checks run, and the card
 * is turned into a Stripe token. The token is attached to State.cart as the payment method, and
 * the order is sent. CartOrderListener waits for the result, reports the purchase to Google
 * Analytics and AppsFlyer, resets the cart and opens the order-finished screen. The
 * orderInProgress flag is saved across recreation so that a rebuilt activity registers its
 * listener again. A text watcher, attached only between onStart and onStop, updates the card-brand
 * image while the number is typed.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.Config;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.AristoToolbar;

import java.util.HashMap;
import java.util.Map;

public class ActivityPayment extends BaseActivity implements View.OnClickListener, Validator.ValidationListener {
    /**
     * Bundle key under which orderInProgress survives recreation, so onCreate knows to re-register
     * the order listener.
     */
    private static final String ARG_ORDER_IN_PROGRESS = "ARG_ORDER_IN_PROGRESS";

    public static final String ARG_SHIPPING_METHOD = "SHIPPING_METHOD";
    /**
     * Read from the launching intent's ARG_SHIPPING_METHOD extra in onCreate.
     */
    private MeetsCart.Shipping shippingMethod;
    private FrameLayout paymentData;

    /**
     * Saripaar reports one failing view and rule per onValidationFailed call, so the order values
     * across all fields decide which problem the user sees first: holder, card number, CVC, year,
     * then month.
     */
    @TextRule(order = 1, minLength = 4, messageResId = R.string.validation_too_short)
    private EditText cardHolder;

    @Required(order = 2, messageResId = R.string.validation_required)
    @NumberRule(order = 3, messageResId = R.string.validation_numeric, type = NumberRule.NumberType.INTEGER, gt = 0)
    private EditText creditCard;

    @NumberRule(order = 5, messageResId = R.string.validation_numeric, type = NumberRule.NumberType.INTEGER, gt = 0)
    @Required(order = 4, messageResId = R.string.validation_required)
    private EditText verificationNumber;

    /**
     * The year must be exactly two digits and positive, for example "27"; a four-digit year fails
     * the length rule before the numeric rule.
     */
    @Required(order = 6, messageResId = R.string.validation_required)
    @TextRule(order = 7, minLength = 2, maxLength = 2, messageResId = R.string.validation_invalid_length)
    @NumberRule(order = 8, messageResId = R.string.validation_numeric, type = NumberRule.NumberType.INTEGER, gt = 0)
    private EditText expirationYear;

    /**
     * The gt/lt bounds limit the month to 1 through 12.
     */
    @Required(order = 9, messageResId = R.string.validation_required)
    @NumberRule(order = 10, messageResId = R.string.validation_numeric_month, type = NumberRule.NumberType.INTEGER, gt = 0, lt = 13)
    private EditText expirationMonth;

    private ImageView creditCardImage;

    private Validator validator;

    /**
     * Kept as a single instance so that the same object is passed to both await and noLongerWait
     * on the cart.
     */
    CartOrderListener orderListener = new CartOrderListener();

    private boolean orderInProgress = false;

    private TextWatcher creditCardWatcher = new CreditCardWatcher();
    /**
     * Receives the result of Stripe's createToken call made in onValidationSucceeded, and
     * dismisses the gateway progress dialog in both outcomes.
     */
    private TokenCallback tokenListener = new TokenCallback() {
        @Override
        public void onSuccess(Token token) {
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
            MeetsCart.Payment payment = Meets.cartPayment();
            payment.setCode("stripe").setPaymentToken(token.getId());
            // The payment carries the code "stripe" and the token id; the order request is chained
            // on the shared cart through nextWaitForPrevious, and its result reaches
            // orderListener, which waitOrder registers.
            State.cart.attachPaymentMethod(payment).nextWaitForPrevious().order();
            AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.confirmingCheckout));
            waitOrder();
        }

        @Override
        public void onError(Exception error) {
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
            showGenericError("Token error: "+ error.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to its current orientation, so that turning the device during payment
        // does not recreate the activity.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_payment);
        // Requires the launching intent to carry extras; if there are none, getExtras() returns
        // null and this line throws.
        shippingMethod = (MeetsCart.Shipping) getIntent().getExtras().get(ARG_SHIPPING_METHOD);
        setupUi();
        validator = new Validator(this);
        validator.setValidationListener(this);
        // If the previous instance was waiting on the order when it was destroyed, its listener
        // was removed in onDestroy, so this instance registers again.
        if(savedInstanceState != null && savedInstanceState.getBoolean(ARG_ORDER_IN_PROGRESS)) {
            waitOrder();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_ORDER_IN_PROGRESS, orderInProgress);
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState has already stored the flag before this point, so clearing it here
        // does not lose the restored state; unregistering keeps the cart from calling into a
        // destroyed activity.
        noLongerWaitOrder();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.title_activity_payment).toUpperCase(), false);
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
    }

    @Override
    protected void onStop() {
        // The watcher is attached only while the activity is started; it is paired with the add
        // call in onStart.
        creditCard.removeTextChangedListener(creditCardWatcher);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        creditCard.addTextChangedListener(creditCardWatcher);
    }

    /**
     * Sets the flag that onSaveInstanceState persists, then subscribes orderListener to the cart's
     * pending operation.
     */
    private void waitOrder() {
        orderInProgress = true;
        State.cart.await(orderListener);
    }

    private void noLongerWaitOrder() {
        orderInProgress = false;
        State.cart.noLongerWait(orderListener);
    }

    private void setupUi() {
        paymentData = (FrameLayout) findViewById(R.id.paymentData);
        findViewById(R.id.checkout).setOnClickListener(this);
        // The card fields live in this inflated partial, so the findViewById calls below work only
        // after the addView call.
        paymentData.addView(View.inflate(this, R.layout.partial_cc_payment_data, null));
        cardHolder = (EditText) findViewById(R.id.cardHolder);
        creditCard = (EditText)findViewById(R.id.creditCard);
        creditCardImage = (ImageView) findViewById(R.id.creditCardImage);
        verificationNumber = (EditText)findViewById(R.id.verificationNumber);
        expirationYear = (EditText)findViewById(R.id.expirationYear);
        expirationMonth = (EditText)findViewById(R.id.expirationMonth);
        super.toolbar = (AristoToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(super.toolbar);
    }

    @Override
    public void onClick(View v) {
        // Only runs the annotation checks; further work happens in onValidationSucceeded or
        // onValidationFailed.
        validator.validate();
    }

    private Card createCard() {
        String expMonthText = String.valueOf(expirationMonth.getText());
        String expYearText = String.valueOf(expirationYear.getText());
        // Empty text becomes 0 instead of being passed to parseInt, because the watcher builds a
        // card while other fields may still be blank.
        Integer expMonth = expMonthText.length() > 0 ? Integer.parseInt(expMonthText) : 0;
        Integer expYear = expYearText.length() > 0 ? Integer.parseInt(expYearText) : 0;
        // The address-related Card arguments are all passed as empty strings; only number, expiry,
        // CVC and name come from the form.
        return new Card(String.valueOf(creditCard.getText()), expMonth, expYear,
                String.valueOf(verificationNumber.getText()),  String.valueOf(cardHolder.getText()),
                "", "", "", "", "", "");
    }

    @Override
    public void onValidationSucceeded() {
        String monthText = String.valueOf(expirationMonth.getText());
        // Pads a one-digit month in the field, for example "5" becomes "05"; the parsed value in
        // createCard is still 5.
        if(monthText.length() <= 1) {
            expirationMonth.setText("0" + monthText);
        }
        Card card = createCard();
        if(validateCardFields(card)) {
            // The token request runs asynchronously; the dialog shown next is dismissed by
            // tokenListener when the result arrives.
            new Stripe().createToken(card, Config.paymentPublicKey, tokenListener);
            AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.conectingToPaymentGateway));
        }
    }

    /**
     * Runs Stripe's card checks in a fixed order and stops at the first one that fails, putting
     * the error on that field and focusing it. An expiry failure on month and year together marks
     * both fields. Returns true only when every check passes.
     */
    private boolean validateCardFields(Card card) {
        boolean valid = false;
        if(!card.validateNumber()) {
            creditCard.setError(getString(R.string.validation_invalid_card_number));
            creditCard.requestFocus();
        } else if(!card.validateExpMonth()) {
            expirationMonth.setError(getString(R.string.validation_invalid_expiration_date));
            expirationMonth.requestFocus();
        } else if(!card.validateExpYear()) {
            expirationYear.setError(getString(R.string.validation_invalid_expiration_date));
            expirationYear.requestFocus();
        } else if(!card.validateExpiryDate()) {
            expirationYear.setError(getString(R.string.validation_invalid_expiration_date));
            expirationMonth.setError(getString(R.string.validation_invalid_expiration_date));
            expirationMonth.requestFocus();
        } else if(!card.validateCVC()) {
            verificationNumber.setError(getString(R.string.validation_invalid_verification_number));
            verificationNumber.requestFocus();
        } else valid = true;
        return valid;
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // Field failures show inline on the EditText; a failure on any other view falls back to a
        // toast.
        String message = failedRule.getFailureMessage();
        if(failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else showGenericError(message);
    }

    private void showGenericError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from CartOrderListener.onDone, before the cart is reset.
     */
    public void trackPurchase(MeetsCart cart) {
        trackAnalyticsEvent(cart);
        trackAppsFlyerEvent(cart);
    }

    private void trackAppsFlyerEvent(MeetsCart cart) {
        Map<String, Object> eventValue = new HashMap<>();
        // Revenue is the cart total; the currency is fixed to EUR.
        eventValue.put("af_revenue", cart.getTotal());
        eventValue.put("af_content_type", "orderID");
        eventValue.put("af_content_id", cart.getOrderId());
        eventValue.put("af_currency", "EUR");
        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);
    }

    private void trackAnalyticsEvent(MeetsCart cart) {
        Tracker tracker = ((App) getApplication()).getDefaultTracker();
        // A single ProductAction carrying the whole transaction is attached to every per-item hit.
        // A cart with three items therefore sends three events that share one transaction id,
        // revenue and shipping price. Tax is fixed at 0.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(cart.getOrderId())
                .setTransactionAffiliation("Aristocrazy " + Config.country_name + " Android App")
                .setTransactionTax(0d)
                .setTransactionShipping(cart.getAttachedShippingMethod().getPrice())
                .setTransactionRevenue(cart.getTotal());
        for (MeetsCart.Item item : cart.getItems()) {
            Product product = new Product();
            product.setName(item.getName());
            product.setPrice(item.getPrice());
            // The item's quantity is cast to int, which drops any fractional part.
            product.setQuantity((int) item.getQuantity());
            product.setCategory("Collections");
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            tracker.send(eventBuilder.addProduct(product)
                    .setProductAction(productAction)
                    .set("&cu", "EUR")
                    .build());
        }
    }

    /**
     * Handles the outcome of the order request registered by waitOrder.
     */
    class CartOrderListener implements MeetsListener<MeetsCart> {

        @Override
        public void onDone(MeetsCart model) {
            // Tracking reads State.cart's items and totals, so it has to run before create()
            // resets the cart; the order id for the next screen comes from the callback's model.
            trackPurchase(State.cart);
            State.cart.create();
            Intent intent = new Intent(ActivityPayment.this, ActivityOrderFinished.class);
            intent.putExtra(ActivityOrderFinished.ARG_ORDER_ID, model.getOrderId());
            startActivity(intent);
        }

        @Override
        public void onFail(MeetsCart model, Exception e) {
            // On failure only the stack trace is printed, so the user stays on this screen;
            // onAlways still clears the dialog and the flag.
            e.printStackTrace();
        }

        @Override
        public void onAlways(MeetsCart model, Exception e) {
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
            // Runs after either outcome, which clears the saved flag so that a later recreation
            // does not wait again.
            noLongerWaitOrder();

        }
    }

    class CreditCardWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Builds a full Card on each edit only to read the brand that Stripe derives from the
            // number.
            Card c = createCard();
            creditCardImage.setImageResource(getImageIdByCardType(c.getType()));
        }

        /**
         * Compares against literal strings, so a null or unrecognised type falls through to the
         * placeholder image.
         */
        private int getImageIdByCardType(String type){
            int id;
            if("American Express".equals(type)) {
                id = R.drawable.card_american_express;
            } else if("Discover".equals(type)) {
                id = R.drawable.card_discover;
            } else if("JCB".equals(type)) {
                id = R.drawable.card_jcb;
            } else if("Diners Club".equals(type)) {
                id = R.drawable.card_diners_club;
            } else if("Visa".equals(type)) {
                id = R.drawable.card_visa;
            } else if("MasterCard".equals(type)) {
                id = R.drawable.card_mastercard;
            } else {
                id = R.drawable.card_placeholder;
            }
            return id;
        }
    }
}
