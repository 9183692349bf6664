/*
 * Shows the signed-in customer's account: name, email and a list of saved addresses, or a prompt
 * to log in when no one is signed in. refreshUi is the single place that rebuilds every view from
 * State.customer and ActivityLogin.isLoggedIn(), and it runs on view creation, when the customer
 * model reports done, after any of the three child activities returns, after logout and after an
 * address is removed. Login, profile edit and address create or edit all go through
 * startActivityForResult with distinct request codes. Address removal goes through a confirm
 * dialog whose data carries the address back to onDialogButtonClick. The action bar is reapplied
 * only while no nested fragment sits on the child back stack.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.meets.utils.StringUtils;
import com.gallavik.utils.ActivityUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SectionAccount extends BaseFragment implements AristoDialog.OnDialogButtonClickListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Request codes let onActivityResult tell which child activity returned; each one currently
     * leads to the same refresh.
     */
    private static final int LOGIN_REQUEST_CODE = 1;
    private static final int EDIT_PROFILE_REQUEST_CODE = 2;
    private static final int CREATE_OR_EDIT_ADDRESS_REQUEST_CODE = 3;

    private Button loginButton;
    private Button editProfileButton;
    private TextView customerInformation;
    private TextView customerName;
    private TextView customerEmail;
    private TextView noAddressesMsg;
    private ViewGroup addressesContainer;
    private View rootView;

    /**
     * Orders addresses as default billing first, then default shipping, then all others. For
     * example, lhs shipping against rhs billing returns 1, so billing sorts ahead; two plain
     * addresses return 0 and keep their relative order.
     */
    private Comparator<? super MeetsAddress> addressesComparator = new Comparator<MeetsAddress>() {
        @Override
        public int compare(MeetsAddress lhs, MeetsAddress rhs) {
            // A billing default wins regardless of rhs, so this check must stay ahead of the
            // shipping check.
            if (lhs.isDefaultBilling()) {
                return -1;
            }
            if (lhs.isDefaultShipping()) {
                return (rhs.isDefaultBilling()) ? 1 : -1;
            }
            return (rhs.isDefaultBilling() || rhs.isDefaultShipping()) ? 1 : 0;
        }
    };
    /**
     * Shared by the add button and every row's edit button. A MeetsAddress tag, set on edit
     * buttons in fillAddresses, becomes the address to edit; any other tag sends null as that
     * extra.
     */
    private View.OnClickListener createOrEditAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            MeetsAddress addr = null;
            if (tag instanceof MeetsAddress) {
                addr = (MeetsAddress) tag;
            }
            Intent i = new Intent(getActivity(), ActivityCreateEditAddress.class);
            i.putExtra(ActivityCreateEditAddress.ARG_ADDRESS_TO_EDIT, addr);
            startActivityForResult(i, CREATE_OR_EDIT_ADDRESS_REQUEST_CODE);
        }
    };
    /**
     * The tag is cast without a check, so this listener must only be attached to views tagged with
     * a MeetsAddress, as fillAddresses does.
     */
    private View.OnClickListener removeAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MeetsAddress addressToRemove = (MeetsAddress) v.getTag();
            // The address rides along as the dialog's data and is read back in
            // onDialogButtonClick, so no field has to hold the pending removal.
            AristoDialog.confirm(getChildFragmentManager(), getString(R.string.removeAddressConfirm),
                    R.string.yes, R.string.no).setData(addressToRemove);
        }
    };
    /**
     * Only onDone reacts: a completed customer load redraws the screen, while failures leave the
     * current views as they are.
     */
    private MeetsListener<MeetsCustomer> customerListener = new MeetsListener<MeetsCustomer>() {
        @Override
        public void onDone(MeetsCustomer model) {
            refreshUi();
        }

        @Override
        public void onFail(MeetsCustomer model, Exception e) {
        }

        @Override
        public void onAlways(MeetsCustomer model, Exception e) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        setupActionBarIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before inflation so the title and buttons are in place even on first display.
        setupActionBar();
        rootView = inflater.inflate(R.layout.section_account, container, false);

        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        editProfileButton = (Button) rootView.findViewById(R.id.editProfileButton);
        customerName = (TextView) rootView.findViewById(R.id.customerName);
        customerEmail = (TextView) rootView.findViewById(R.id.customerEmail);
        customerInformation = (TextView) rootView.findViewById(R.id.customerInformation);
        noAddressesMsg = (TextView) rootView.findViewById(R.id.noAddressesMessage);
        addressesContainer = (ViewGroup) rootView.findViewById(R.id.addressesContainer);
        rootView.findViewById(R.id.addAddress)
                .setOnClickListener(createOrEditAddressClickListener);


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOrLogout();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile();
            }
        });

        // Lets the action bar be restored when a nested fragment is popped.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // Draws from whatever State.customer holds now; the listener registered next triggers
        // another refresh when the model finishes.
        refreshUi();

        State.customer.await(customerListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops refreshUi from touching views that no longer exist after the
        // view is destroyed.
        State.customer.noLongerWait(customerListener);
        super.onDestroyView();
    }

    @Override
    public String getViewName() {
        return getString(R.string.account_section);
    }

    private void refreshUi() {
        // Views tagged with the needs-login tag are toggled first, then the individual fields are
        // filled for the current state.
        showHideLoggedViews(rootView);

        if (ActivityLogin.isLoggedIn()) {
            customerName.setVisibility(View.VISIBLE);
            customerInformation.setVisibility(View.GONE);
            // safeValueOf is applied to each part before joining them with a space.
            customerName.setText(StringUtils.safeValueOf(State.customer.getFirstName())
                    + " " + StringUtils.safeValueOf(State.customer.getLastName()));
            loginButton.setText(getString(R.string.logout));

            customerEmail.setText(State.customer.getEmail());

            // Addresses are only rebuilt when logged in; in the logged-out branch the container
            // keeps its last contents, and visibility is left to showHideLoggedViews.
            fillAddresses();
        } else {
            customerName.setVisibility(View.GONE);
            customerInformation.setVisibility(View.VISIBLE);
            customerInformation.setText(R.string.customerUnidentified);
            loginButton.setText(getString(R.string.login));
            customerEmail.setVisibility(View.GONE);
        }
    }

    private void fillAddresses() {
        List<MeetsAddress> addresses = State.customer.getAddresses();
        // The first child is the "no addresses" message; everything after it is rebuilt
        addressesContainer.removeViews(1, addressesContainer.getChildCount() - 1);
        // An empty list shows only the message, since every earlier row was removed above.
        if (addresses.size() == 0) {
            addressesContainer.findViewById(R.id.noAddressesMessage).setVisibility(View.VISIBLE);
        } else {
            addressesContainer.findViewById(R.id.noAddressesMessage).setVisibility(View.GONE);
            // Sorts the list returned by getAddresses in place before rows are inflated.
            Collections.sort(addresses, addressesComparator);
            Activity activity = getActivity();
            for (MeetsAddress address : addresses) {
                // Inflated with a null parent, so the row is attached only by addView at the end
                // of each pass.
                ViewGroup addressView = (ViewGroup) View.inflate(activity,
                        R.layout.partial_address_list_item,
                        null);
                ((TextView) addressView.findViewById(R.id.addressText)).setText(address.toString());
                TextView defaultBillingTextView = (TextView) addressView
                        .findViewById(R.id.defaultBillingText);
                TextView defaultShippingTextView = (TextView) addressView
                        .findViewById(R.id.defaultShippingText);
                // Each default label shows text only when the flag holds and is otherwise hidden,
                // so a row can show both labels, one or none.
                if (address.isDefaultBilling()) {
                    defaultBillingTextView.setText(activity.getString(R.string.defaultBillingAddress));
                } else {
                    defaultBillingTextView.setVisibility(View.GONE);
                }
                if (address.isDefaultShipping()) {
                    defaultShippingTextView.setText(activity.getString(R.string.defaultShippingAddress));
                } else {
                    defaultShippingTextView.setVisibility(View.GONE);
                }
                View editAddress = addressView.findViewById(R.id.editAddressButton);
                editAddress.setTag(address);
                editAddress.setOnClickListener(createOrEditAddressClickListener);
                View removeAddress = addressView.findViewById(R.id.removeAddressButton);
                removeAddress.setTag(address);
                removeAddress.setOnClickListener(removeAddressClickListener);
                addressesContainer.addView(addressView);
            }
        }
    }

    /**
     * Visibility is the same for every tagged view: VISIBLE when logged in, GONE otherwise.
     */
    private void showHideLoggedViews(View rootView) {
        int visibilityValue;
        if (ActivityLogin.isLoggedIn()) {
            visibilityValue = View.VISIBLE;
        } else {
            visibilityValue = View.GONE;
        }
        List<View> needsLoginViews = ActivityUtils.findViewsByTag((ViewGroup) rootView,
                getString(R.string.needsLoginTag));
        for (View v : needsLoginViews) {
            v.setVisibility(visibilityValue);
        }
    }

    private void setupActionBar() {
        // Assumes the hosting activity is a BaseActivity; the cast fails otherwise.
        BaseActivity activity = ((BaseActivity) getActivity());
        activity.setActionBarTitle(getString(R.string.account_section).toUpperCase(), false);
        activity.hideUpButton();
        initActionBarIfPossible();
        showActionBarIfPossible(activity.getSupportActionBar());
    }

    private void showActionBarIfPossible(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void onBackStackChanged() {
        setupActionBarIfNeeded();
    }

    /**
     * Logout redraws at once, while login waits for the login activity to return and
     * onActivityResult to refresh.
     */
    private void loginOrLogout() {
        if (ActivityLogin.isLoggedIn()) {
            ActivityLogin.logoutCurrentCustomer(getActivity());
            refreshUi();
        } else {
            Intent i = new Intent(getActivity(), ActivityLogin.class);
            startActivityForResult(i, LOGIN_REQUEST_CODE);
        }
    }

    private void editProfile() {
        Intent i = new Intent(getActivity(), ActivityCreateEditAccount.class);
        // The true flag tells the account activity it is updating an existing account.
        i.putExtra(ActivityCreateEditAccount.ARG_UPDATING_ACCOUNT, true);
        startActivityForResult(i, EDIT_PROFILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, so a cancelled child activity still triggers a refresh;
        // unknown request codes do nothing.
        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
            case EDIT_PROFILE_REQUEST_CODE:
            case CREATE_OR_EDIT_ADDRESS_REQUEST_CODE:
                refreshUi();
                break;
        }
    }

    @Override
    public void onDialogButtonClick(AristoDialog dialog, int buttonTextId) {
        // Any button other than yes, including no, leaves the address in place.
        if (buttonTextId == R.string.yes) {
            MeetsAddress address = (MeetsAddress) dialog.getData();
            // Removes the address from the in-memory customer by id, then passes that customer to
            // silentLogin before the screen redraws.
            State.customer.removeAddress(address.getId());
            ActivityLogin.silentLogin(getActivity(), State.customer);
            refreshUi();
        }
    }

    private void setupActionBarIfNeeded() {
        // A non-zero count means a nested fragment is showing and owns the action bar, so it is
        // left alone.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            setupActionBar();
        }
    }
}
