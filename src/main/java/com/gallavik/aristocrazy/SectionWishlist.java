/*
 * Hosts the wishlist grid as a child fragment and keeps the action bar titled for the wishlist
 * whenever this section is at its root. onCreateView sets up the bar, inflates the layout, places
 * a grid into fragmentsContainer on first creation only, and registers for back stack changes.
 * Those changes and onResume reapply the bar once the child back stack is empty again.
 */
package com.gallavik.aristocrazy;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;

/**
 * SectionWishlist.java
 * <p>
 * Wishlist section.
 *
 */
public class SectionWishlist extends BaseFragment implements FragmentManager.OnBackStackChangedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupActionBar();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.section_wishlist, container, false);

        // Just inserts the wishlist fragment in the fragments container
        if (null == savedInstanceState) {
            // Skipped when state is restored, because the child fragment manager then recreates
            // the grid itself.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragmentsContainer, new FragmentWishlistGrid())
                    .commit();
        }

        // Register the backstack change listener to be notified when back is pressed
        getChildFragmentManager().addOnBackStackChangedListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBarIfNeeded();
    }

    @Override
    public String getViewName() {
        return null;
    }

    private void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.wishlist_section).toUpperCase(), false);
        activity.hideUpButton();

        initActionBarIfPossible();
        showActionBarIfPossible(activity.getSupportActionBar());
    }

    private void showActionBarIfPossible(ActionBar actionBar) {
        if(actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void onBackStackChanged() {
        setupActionBarIfNeeded();
    }

    /**
     * Only at the root of the child back stack, so a nested fragment's own action bar setup is not
     * overwritten.
     */
    private void setupActionBarIfNeeded() {
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
            setupActionBar();
    }
}
