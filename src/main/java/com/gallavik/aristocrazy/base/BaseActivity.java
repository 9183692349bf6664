/*
 * Common base for the app's activities, handling toolbar, navigation drawer, back navigation and
 * analytics. On start each activity becomes the application's current activity and sends a screen
 * view named after its manifest label. A toolbar must be installed through initActionBar or
 * initActionBarFromView before initNavigationDrawer, after which category items are added one at a
 * time. The back, hamburger and hide switches decide whether the toolbar's navigation button
 * toggles the drawer or acts as back, and back presses unwind nested fragment stacks before
 * reaching the activity.
 */
package com.gallavik.aristocrazy.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;
import com.mikepenz.materialdrawer.model.BaseDescribeableDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.gallavik.aristocrazy.R;
import com.gallavik.aristocrazy.datafragments.DataFragmentCategories;
import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.meets.utils.StringUtils;
import com.gallavik.utils.AristoToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity implements TrackedView {
    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    /**
     * Headless fragment retained across configuration changes, so its key to object map survives
     * while the activity is recreated; set and remove return the fragment for chaining.
     */
    public static class DataFragment extends Fragment {
        Map<String, Object> data = new HashMap<>();
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
        public DataFragment set(String key, Object item) {
            data.put(key, item);
            return this;
        }
        public Object get(String key) {
            return data.get(key);
        }
        public DataFragment remove(String key) {
            data.remove(key);
            return this;
        }
    }

    public DataFragmentCategories mDataFragment = null;

    protected AristoToolbar toolbar;
    protected Drawer navigationDrawer;
    protected View mainView;
    private boolean hamburguerButtonShowed;
    protected Bundle savedInstance;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart, which runs after onCreate, sends hits through it.
        App application = (App) getApplication();
        mTracker = application.getDefaultTracker();

    }

    /**
     * Replaces the navigation click handler on each call. The handler reads the hamburger flag at
     * click time, toggling the drawer in hamburger mode and acting as back otherwise, so later
     * mode switches apply without calling this again.
     */
    public void setActionBarTitle(String title, Boolean inHome) {
        if (toolbar != null) {
            toolbar.setTitle(title, getSupportActionBar(), inHome);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(hamburguerButtonShowed){
                        if(navigationDrawer.isDrawerOpen()){
                            navigationDrawer.closeDrawer();
                        }else {
                            navigationDrawer.openDrawer();
                        }
                    }else{
                        onBackPressed();
                    }

                }
            });
        }
    }

    /**
     * Reads the label resource declared for this activity in the manifest; an unknown component
     * gives an empty string, which suppresses the screen view in onStart.
     */
    @Override
    public String getViewName() {
        String viewName = "";
        try {
            viewName = getString(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return viewName;

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ((App) getApplication()).setCurrentActivity(this);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // safeValueOf guards against a null name; only a non-empty name is sent.
        if (StringUtils.safeValueOf(getViewName()).length()>0) {
            mTracker.setScreenName(getViewName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case (android.R.id.home):

                // Goes to the manifest parent when one is declared, otherwise finishes; the
                // superclass result is returned for every item.
                if(NavUtils.getParentActivityName(this) != null){
                    NavUtils.navigateUpFromSameTask(this);
                }  else {
                    finish();
                }

            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // A pop inside a nested fragment consumes the key; default handling runs only when nothing
        // was popped.
        if (!returnBackStackImmediate(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    /**
     * Acts on the first visible fragment whose child manager has entries: pops that stack and, if
     * the pop did nothing, recurses into the child manager. Later fragments are not checked once
     * one qualifies; returns false when none has nested entries.
     */
    private boolean returnBackStackImmediate(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment.isVisible()) {
                        FragmentManager childFm = fragment.getChildFragmentManager();
                        if (childFm.getBackStackEntryCount() > 0) {
                            return childFm.popBackStackImmediate()
                                    ? true
                                    : returnBackStackImmediate(childFm);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the retained fragment by tag or adds a new one; the commit is asynchronous, so a new
     * fragment is returned before it is attached.
     */
    protected DataFragment getDataFragment() {
        FragmentManager fm = getSupportFragmentManager();
        DataFragment dataFragment = (DataFragment) fm.findFragmentByTag("DataFragment");
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, "DataFragment").commit();
        }
        return dataFragment;
    }



    protected void initActionBarFromView(View view) {
        toolbar = (AristoToolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Installs the toolbar from mainView only when no action bar exists; returns true just then,
     * false when mainView is null or a bar is already set.
     */
    public boolean initActionBar() {
        boolean result = false;
        if (mainView != null) {
            if (getSupportActionBar() == null) {

                toolbar = (AristoToolbar) mainView.findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                result = true;
            }

        }
        return result;
    }


    /**
     * toolbar must be set first so the drawer toggle attaches to it; the drawer starts empty and
     * is filled by addNavigationDrawerItem.
     */
    public void initNavigationDrawer(Bundle savedInstanceNavigationDrawer) {
        this.navigationDrawer = new DrawerBuilder().withActivity(this)
                .withToolbar(this.toolbar)
                .withSavedInstance(savedInstanceNavigationDrawer)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(true)
                .addDrawerItems()
                .build();

        showHamburgerButton();

    }

    /**
     * Writes the drawer's state into the given bundle, so the drawer must already be built.
     */
    public void changeNavigationDrawerSavedinstance(Bundle savedInstance){
        navigationDrawer.saveInstanceState(savedInstance);
    }

    public void setNavigationDrawerListener(Drawer.OnDrawerItemClickListener listener){
        this.navigationDrawer.setOnDrawerItemClickListener(listener);
    }

    public void addNavigationDrawerItem(ModelCategory category, int depth){
        if(navigationDrawer != null){
            this.navigationDrawer.addItem(createDrawerItem(category, depth));
        }

    }

    /**
     * Leaf categories become primary items at depth 1 and secondary ones deeper; categories with
     * children become non-selectable expandable items. Each item is tagged with the category id
     * and named with its upper-cased name when non-empty. Children are built one level deeper, so
     * a depth 1 parent gets depth 2 secondary sub-items.
     */
    private IDrawerItem createDrawerItem(ModelCategory category, int depth){
        BaseDescribeableDrawerItem item;
        if(category.getChildren() == null || category.getChildren().isEmpty()){
            AbstractBadgeableDrawerItem badgeableItem;
            if(depth == 1){
                badgeableItem = new PrimaryDrawerItem();
            }else{
                badgeableItem = new SecondaryDrawerItem();
            }
            ((AbstractBadgeableDrawerItem)badgeableItem.withLevel(depth)).withTag(category.getId());
            if(category.getName() != null && !category.getName().isEmpty()){
                badgeableItem.withName(category.getName().toUpperCase());
            }
            item = badgeableItem;
        }else{
            ExpandableDrawerItem expandableItem = new ExpandableDrawerItem().withSelectable(false).withLevel(depth).withTag(category.getId());
            item = expandableItem;

            if(category.getName() != null && !category.getName().isEmpty()){
                expandableItem.withName(category.getName().toUpperCase());
            }

            if(category.getChildren() != null && !category.getChildren().isEmpty()){
                expandableItem.withSubItems(createDrawerItemList(category.getChildren(), depth));
            }
        }

        return item;
    }

    /**
     * At depth 0 each category yields a divider; otherwise each is built at depth plus one.
     */
    private List<IDrawerItem> createDrawerItemList(List<ModelCategory> categories, int depth){
        List<IDrawerItem> subItems = new ArrayList<>();
        for(ModelCategory category : categories){
            if(depth == 0){
                subItems.add(new DividerDrawerItem());
            }else{
                subItems.add(createDrawerItem(category, depth + 1));
            }
        }
        return subItems;
    }

    /**
     * Depth-first pre-order search: a node is checked before its children and the first match is
     * returned, so if A's child and a later sibling B both have id 5, A's child wins. A null list
     * ends its branch with null.
     */
    public ModelCategory findCategoryById(List<ModelCategory> list, int id){
        ModelCategory result = null;
            if (list != null) {
                for(int i = 0; i < list.size(); i++){
                    if(list.get(i).getId() == id){
                        return list.get(i);
                    }else{
                        result = findCategoryById(list.get(i).getChildren(), id);
                        if(result != null){
                            return result;
                        }
                    }
                }
            }else{
                return null;
            }
        return result;
    }

    /**
     * Shows the up arrow, hides the drawer indicator and locks the drawer closed so it cannot be
     * swiped open; requires an action bar.
     */
    public void showBackButton(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (navigationDrawer != null) {
            hamburguerButtonShowed = false;
            navigationDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            navigationDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Reverses showBackButton; with no drawer built it does nothing and the flag stays unchanged.
     */
    public void showHamburgerButton(){
        if (navigationDrawer != null) {
            hamburguerButtonShowed = true;
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            navigationDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            navigationDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }


    /**
     * Hides both the up arrow and the indicator and locks the drawer, leaving the mode flag the
     * navigation handler reads as it was.
     */
    public void hideUpButton(){
        if(navigationDrawer != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            navigationDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            navigationDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    public void openDrawer(){
        if(navigationDrawer != null){
            navigationDrawer.openDrawer();
        }
    }


    public void closeDrawer(){
        if(navigationDrawer != null){
            navigationDrawer.closeDrawer();
            // Deselect the drawer
            navigationDrawer.deselect();
        }
    }

}
