/*
 * Loads the shipping methods for the shared cart and lists each one with its title and euro price.
 * Tapping a row attaches that method to the cart and waits for the cart to confirm, then opens the
 * order review with the attached method. One listener handles the fetch and one the send. The
 * send-in-progress flag is saved so that a recreated activity subscribes again, and both listeners
 * are removed on destroy.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.AristoToolbar;

import java.util.List;

public class ActivityShipping extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String ARG_IN_PROGRESS = "IN_PROGRESS";

    private ListView list;

    private boolean inProgress = false;

    /**
     * Fills the list when the fetch finishes; the progress dialog is dismissed in onAlways
     * whatever the outcome.
     */
    private MeetsListener<MeetsCart> getShippingMethodsListener = new MeetsListener<MeetsCart>() {

        @Override
        public void onDone(MeetsCart model) {
            list.setAdapter(new ShippingAdapter(model.getShippingMethods()));
        }

        // A failed fetch leaves the list without an adapter; only the dialog is cleared.
        @Override
        public void onFail(MeetsCart model, Exception e) {

        }

        @Override
        public void onAlways(MeetsCart model, Exception e) {
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
        }
    };

    /**
     * Follows the request started by onItemClick after attaching a method.
     */
    private MeetsListener<MeetsCart> sendShippingMethodsListener = new MeetsListener<MeetsCart>() {

        @Override
        public void onDone(MeetsCart model) {
            Intent intent = new Intent(ActivityShipping.this, ActivityOrderReview.class);
            // Passes the method as the cart now holds it after the send completes, rather than the
            // tapped row's object.
            intent.putExtra(ActivityOrderReview.ARG_SHIPPING_METHOD, State.cart.getAttachedShippingMethod());
            startActivity(intent);
        }

        @Override
        public void onFail(MeetsCart model, Exception e) {

        }

        @Override
        public void onAlways(MeetsCart model, Exception e) {
            // Clears the flag and removes both listeners before the dialog goes away, whether the
            // send succeeded or failed.
            noLongerWaitProgress();
            AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        // The fetch is issued on every onCreate, including recreation, and is chained behind any
        // earlier cart operation.
        State.cart.nextWaitForPrevious().fetchShippingMethods();
        setupUi();
        // When restored mid-send, only the send listener is re-registered; the retrieving dialog
        // is shown only on a fresh start.
        if(savedInstanceState != null && savedInstanceState.getBoolean(ARG_IN_PROGRESS)) {
            waitForProgress();
        } else {
            AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.retrievingShippingMethod));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.title_activity_shipping).toUpperCase(), false);
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState runs before this, so clearing the flag here does not affect what was
        // saved.
        noLongerWaitProgress();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_IN_PROGRESS, inProgress);
    }

    private void waitForProgress() {
        inProgress = true;
        State.cart.await(sendShippingMethodsListener);
    }

    private void noLongerWaitProgress() {
        inProgress = false;
        State.cart.noLongerWait(sendShippingMethodsListener);
        // Also removes the fetch listener, so a late fetch result cannot set an adapter on a
        // destroyed activity.
        State.cart.noLongerWait(getShippingMethodsListener);
    }

    private void setupUi() {
        list = (ListView) findViewById(R.id.listView);
        list.setOnItemClickListener(this);
        // Registers for the fetch issued just before setupUi in onCreate.
        State.cart.await(getShippingMethodsListener);
        super.toolbar = (AristoToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(super.toolbar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag is the Shipping object bound in getView.
        State.cart.attachShippingMethod((MeetsCart.Shipping)view.getTag());
        waitForProgress();
        AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.sendingShippingMethod));
    }

    private class ShippingAdapter extends BaseAdapter {
        private List<MeetsCart.Shipping> shippingMethods;

        public ShippingAdapter(List<MeetsCart.Shipping> shippingMethods) {
            this.shippingMethods = shippingMethods;
        }

        @Override
        public int getCount() {
            return shippingMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return shippingMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MeetsCart.Shipping shipping = shippingMethods.get(position);
            ViewGroup view;
            if(convertView == null) {
                view = (ViewGroup) View.inflate(ActivityShipping.this, R.layout.generic_list_item, null);
            } else {
                view = (ViewGroup)convertView;
            }
            view.setTag(shipping);
            final TextView titleView = (TextView) view.findViewById(android.R.id.text1);
            titleView.setText(shipping.getTitle());
            final TextView priceView = (TextView)view.findViewById(android.R.id.text2);
            // Price with a euro sign and two decimals; in an English locale, 4.5 shows as "€4.50".
            priceView.setText(String.format("\u20ac%.2f", shipping.getPrice()));
            return view;
        }
    }
}
