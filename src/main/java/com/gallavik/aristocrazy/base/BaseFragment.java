/*
 * Base for fragments that report screen views and open other fragments in containers. Each takes
 * the application's shared tracker in onCreate and sends a screen view in onStart when getViewName
 * is non-empty. All startFragment overloads end in one method that replaces a container's content
 * and records it on a back stack, using either the manager this fragment belongs to or its own
 * child manager.
 */
package com.gallavik.aristocrazy.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gallavik.aristocrazy.R;
import com.gallavik.meets.utils.StringUtils;

import java.util.List;

public abstract class BaseFragment extends Fragment implements TrackedView {
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Requires an activity whose application is App; the tracker is used in onStart.
        App application = (App) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The host must be a BaseActivity; see initActionBar for when this returns true.
     */
    protected boolean initActionBarIfPossible() {
        BaseActivity activity = ((BaseActivity) getActivity());
        return activity.initActionBar();
    }

    protected void initActionBarFromView(View view){
        ((BaseActivity) getActivity()).initActionBarFromView(view);
    }

    @Override
    public void onStart(){
        super.onStart();
        if (StringUtils.safeValueOf(getViewName()).length()>0) {
            mTracker.setScreenName(getViewName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Pops the top entry of this fragment's nested back stack and reports the press as
            // handled.
            case android.R.id.home:
                getChildFragmentManager().popBackStack(null, 0);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Passes results on to nested fragments, so children see results delivered to this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward the result to the nested fragments
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            List<Fragment> fragments = manager.getFragments();
            if (fragments != null && fragments.size() != 0) {
                for (Fragment fragment : fragments) {
                    // Detached fragments and those being removed are skipped.
                    if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }


    /**
     * Uses the manager this fragment belongs to, no back stack name, animation on.
     */
    public void startFragment(int id, Fragment fragment) {
        startFragment(id, fragment, null, true);
    }

    public void startFragment(int id, Fragment fragment, String name, boolean animated) {
        startFragment(getFragmentManager(), id, fragment, name, animated);
    }

    public void startNestedFragment(int id, Fragment fragment) {
        startNestedFragment(id, fragment, null, true);
    }

    public void startNestedFragment(int id, Fragment fragment, String name, boolean animated) {
        startFragment(getChildFragmentManager(), id, fragment, name, animated);
    }

    /**
     * Skips the transaction when the container already holds an instance of the new fragment's
     * class or a subclass, so a container showing class A ignores another A even with different
     * arguments. Otherwise replaces the content and adds it to the back stack under name, with
     * slide animations whose pop pair runs in reverse.
     */
    public void startFragment(FragmentManager senderFragmentManager, int id, Fragment fragment, String name, boolean animated) {
        boolean shouldReplace = true;

        Fragment f = senderFragmentManager.findFragmentById(id);
        if (f != null) {
            if (fragment.getClass().isAssignableFrom(f.getClass())) {
                shouldReplace = false;
            }
        }

        if (shouldReplace) {
            FragmentTransaction ft = senderFragmentManager.beginTransaction();
            if (animated) {
                ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
            ft.replace(id, fragment).addToBackStack(name);
            ft.commit();
        }
    }
}
