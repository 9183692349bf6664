/*
 * Reuses the product grid for the wishlist: it puts State.wishlist in place of the category fetch
 * and uses its own layout and adapter. The adapter adds a delete button to each item and does no
 * paging, so the page loading bar is hidden. A login button and the empty text follow the login
 * state, which is checked again after any activity result. Deleting an item removes it from the
 * collection, redraws the grid and saves the wishlist locally.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.aristocrazy.views.LoadingOrEmptyView;
import com.gallavik.utils.Endless;

public class FragmentWishlistGrid extends FragmentProductGrid {

    private static final int LOGIN_REQUEST_CODE = 1;
    private WishlistProductGridAdapter wishlistProductGridAdapter =
            new WishlistProductGridAdapter();
    private Button loginButton;

    @Override
    protected void initializeProductCollection(Bundle arguments, Bundle savedInstanceState) {
        // Replaces the category fetch: no bundle is read and category stays null, which is why
        // getTitle is overridden. The base onCreateView still registers collectionListener on this
        // collection.
        this.products = State.wishlist;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wishlist_grid, container, false);
    }

    @Override
    protected void setupUi(View v) {
        super.setupUi(v);

        // Takes the place of the adapter that super.setupUi assigned.
        productsGridView.setAdapter(wishlistProductGridAdapter);
        LoadingOrEmptyView loadingOrEmptyView = (LoadingOrEmptyView)
                v.findViewById(android.R.id.empty);
        // Shows the empty state at once, in place of the base loading state, because no fetch is
        // started here.
        loadingOrEmptyView.showEmpty();
        loadingOrEmptyView.setEmptyText(R.string.wishListEmptyText);
        loadingOrEmptyView.setEmptyTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelOffset(R.dimen.textSize_xlarge));

        // Hidden because refreshData here never loads pages.
        v.findViewById(R.id.pageLoading).setVisibility(View.GONE);

        loginButton = (Button) v.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login request goes through the parent fragment with LOGIN_REQUEST_CODE.
                ActivityLogin.askForLoginIfNeeded(FragmentWishlistGrid.this.getParentFragment(), LOGIN_REQUEST_CODE);
            }
        });

        // Runs last, so the empty text matches the login state and not the default set just above.
        refreshUi();
    }

    /**
     * Unlike the base version, it shows no back button and turns off the home and up display.
     */
    @Override
    protected void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();

        activity.setActionBarTitle(getTitle(), false);

        initActionBarIfPossible();

        showActionBarIfPossible(activity.getSupportActionBar());
    }

    private void showActionBarIfPossible(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.show();
        }
    }

    /**
     * Logged in: the button is hidden and the generic empty text is used. Logged out: the button
     * is shown with the wishlist-specific text.
     */
    private void refreshUi() {
        if (ActivityLogin.isLoggedIn()) {
            loginButton.setVisibility(View.GONE);
            ((LoadingOrEmptyView) productsGridView.getEmptyView()).setEmptyText(R.string.emptyText);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            ((LoadingOrEmptyView) productsGridView.getEmptyView())
                    .setEmptyText(R.string.wishListEmptyText);

        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wishlist_section).toUpperCase();
    }

    @Override
    public String getViewName() {
        return getString(R.string.wishlist_section);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the request and result codes; any result checks the login state again.
        refreshUi();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startFragment(R.id.fragmentsContainer, FragmentProductDetails.build(products.get(position)));
    }

    /**
     * products is State.wishlist here, so the extract by the id of the item at position changes
     * the same list that is then saved.
     */
    private void onDeleteItem(int position) {
        products.extract(products.get(position).getId());
        wishlistProductGridAdapter.notifyDataSetChanged();

        LocalData.saveWishlist(getActivity(), State.wishlist);
    }

    public class WishlistProductGridAdapter extends FragmentProductGrid.ProductGridAdapter {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);
            View deleteButton = v.findViewById(R.id.deleteProduct);
            // The listener is set again on every bind, so a recycled view deletes the item it
            // currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteItem(position);
                }
            });

            return v;
        }

        @Override
        protected int getLayout() {
            return R.layout.partial_removable_product_grid_item;
        }

        /**
         * Left empty, so the endless adapter never loads further wishlist pages.
         */
        @Override
        protected void refreshData(Endless.DataListener dataListener, int pageData) {

        }
    }
}
