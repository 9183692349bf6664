/*
 * Shows the order summary between shipping and payment. It fetches the cart by the shared State
 * cart's id into its own MeetsCart and shows a progress dialog until the fetch settles. When the
 * fetch is done, it fills a table with the top-level items and the subtotal, shipping, taxes and
 * total. The shipping method arrives in the intent and is passed on to ActivityPayment unchanged.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.AristoToolbar;

public class ActivityOrderReview extends BaseActivity implements View.OnClickListener {
    public static final String ARG_SHIPPING_METHOD = "SHIPPING_METHOD";

    /**
     * A MeetsCart of its own, filled by fetch with State.cart's id; this class reads State.cart
     * but never assigns it.
     */
    private MeetsCart cart = Meets.cart();

    private CartGettingReviewListener gettingReviewListener = new CartGettingReviewListener();

    private MeetsCart.Shipping shippingMethod;

    private TableLayout table;
    private TextView subtotalTextView;
    private TextView shippingPriceTextView;
    private TextView taxesTextView;
    private TextView totalTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_review);

        // The shipping method must be in the extras; both its price and the handoff to payment
        // depend on it.
        shippingMethod = (MeetsCart.Shipping) getIntent().getExtras().get(ARG_SHIPPING_METHOD);

        // The progress dialog stays up until onAlways dismisses it, after success or failure.
        AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.retrievingCheckoutBrief));
        cart.fetch(State.cart.getId());

        setupUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.title_activity_order).toUpperCase(), false);
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
    }

    private void setupUi() {
        ViewGroup globalCartInfo = (ViewGroup) findViewById(R.id.cartGlobalInfoContainer);
        globalCartInfo.addView(View.inflate(this, R.layout.partial_cart_global_info_full, null));

        table = (TableLayout) findViewById(R.id.shoppingTable);

        subtotalTextView = (TextView) findViewById(R.id.subtotal);
        shippingPriceTextView = (TextView) findViewById(R.id.shippingPrice);
        taxesTextView = (TextView) findViewById(R.id.taxesPrice);
        totalTextView = (TextView) findViewById(R.id.total);

        Button confirmButton = (Button) findViewById(R.id.checkout);
        confirmButton.setText(getString(R.string.next));
        confirmButton.setOnClickListener(this);

        toolbar = (AristoToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The listener is removed in onDestroy, so it stops receiving results after the activity
        // is gone.
        cart.await(gettingReviewListener);
    }

    @Override
    protected void onDestroy() {
        cart.noLongerWait(gettingReviewListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(ActivityOrderReview.this, ActivityPayment.class);
        // Forwards the same shipping method under the same key to the payment screen.
        i.putExtra(ARG_SHIPPING_METHOD, shippingMethod);
        startActivity(i);
    }

    class CartGettingReviewListener implements MeetsListener<MeetsCart> {
        @Override
        public void onFail(MeetsCart model, Exception error) { }

        @Override
        public void onDone(MeetsCart model) {
            // Populate table
            TableRow row = null;
            for (MeetsCart.Item cartItem : cart.getItems()) {
                // Items with a parent id above 0 are children of another item and are skipped, so
                // only top-level lines are listed.
                if (cartItem.getParentItemId() > 0) continue;

                row = (TableRow) View.inflate(ActivityOrderReview.this, R.layout.partial_cart_list_item_row_short, null);
                ((TextView) row.findViewById(R.id.productName)).setText(cartItem.getName());
                ((TextView) row.findViewById(R.id.productPrice)).setText(String.format("€%.2f", cartItem.getPrice()));
                ((TextView) row.findViewById(R.id.productQuantity)).setText(String.format("%.0f", cartItem.getQuantity()));
                table.addView(row);
            }
            // Only the last row gets the golden bottom border; with no top-level items, row stays
            // null and nothing is styled.
            if (row != null) row.setBackgroundResource(R.drawable.golden_bottom_border);

            // Populate prices
            subtotalTextView.setText(String.format("€%.2f", cart.getSubtotal()));
            // The shipping price comes from the intent's shipping method, not from the fetched
            // cart.
            shippingPriceTextView.setText(String.format("€%.2f", shippingMethod.getPrice()));
            // Taxes are not read directly but derived as total − shipping − subtotal. For example,
            // 120.00 − 5.00 − 100.00 shows €15.00.
            taxesTextView.setText(String.format("€%.2f",
                    (cart.getTotal() - shippingMethod.getPrice() - cart.getSubtotal())));
            totalTextView.setText(String.format("€%.2f", cart.getTotal()));

        }

        @Override
        public void onAlways(MeetsCart model, Exception error) {
            // Runs after both success and failure, so the dialog always closes. On failure onFail
            // does nothing and the table and prices stay empty.
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
        }
    }
}
