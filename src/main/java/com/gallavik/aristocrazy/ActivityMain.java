/*
 * Runs the app's main screen. It first shows a splash and loading view, then gets a country code,
 * either from the activity's private preferences or from a country dialog. Next it checks the
 * network, preloads the main categories through a data fragment, and only then builds a five-tab
 * host and a category navigation drawer. Control flows onCreate → ensureCountry →
 * initWithCountryAndGoOnWithNetwork → ensureNetwork → ensureInit → setupUI, and the dialogs
 * re-enter this chain through onDialogButtonClick. The static firstInit flag is shared by every
 * instance in the process and skips app init and preloading once categories have loaded. The
 * wishlist and shopping tab badges follow the shared State collections through listeners added in
 * setupUI and removed in onDestroy.
 */
package com.gallavik.aristocrazy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.gallavik.aristoUtils.Products;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.aristocrazy.datafragments.DataFragmentCategories;
import com.gallavik.aristocrazy.dialog.AristoCountryDialog;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.aristocrazy.views.AristoTabView;
import com.gallavik.aristocrazy.views.LoadingOrEmptyView;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.DataFragmentCallback;

import java.util.List;

public class ActivityMain extends BaseActivity implements AristoDialog.OnDialogButtonClickListener, Drawer.OnDrawerItemClickListener {
    public static final String ARG_INITIAL_TAB_INDEX = "INITIAL_TAB_INDEX";
    public static final String PREF_USER_COUNTRY_CODE = "UserCountry";

    /**
     * A tab index waiting to be selected; -1 means none. onNewIntent sets it and onStart applies
     * it and resets it to -1.
     */
    private int initial_tab_index = -1;
    private FragmentTabHost mTabHost;
    private AristoTabView shoppingTabView;
    private AristoTabView wishlistTabView;
    /**
     * Lets toggleTabHost return early when the tab bar is already in the requested state, so the
     * same animation never starts twice.
     */
    private boolean tabIsVisible = true;

    /**
     * Static, so it outlives activity recreation within the process; only a successful category
     * preload sets it to false.
     */
    private static boolean firstInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first means a recreated activity reuses the one the
        // fragment manager already holds instead of adding a second copy.
        mDataFragment = (DataFragmentCategories) fm.findFragmentByTag(DataFragmentCategories.TAG);
        // If the fragment is null, instantiate it and add it to the activity
        if (mDataFragment == null) {
            mDataFragment = new DataFragmentCategories();
            fm.beginTransaction().add(mDataFragment, DataFragmentCategories.TAG).commit();
        }

        // When the user launch the app, add a Loading or Empty view
        // that will disappear asynchronously when the data has finally been fetched.
        LoadingOrEmptyView loading = new LoadingOrEmptyView(this);
        ImageView splashIV = loading.getBgImageView();
        splashIV.setImageResource(R.drawable.splash);
        splashIV.setVisibility(View.VISIBLE);
        ImageView loadingView = loading.getLoadingView();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) loadingView.getLayoutParams();
        // Pushes the spinner down from the top by a dimension resource so it sits below the splash
        // artwork.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.initial_loading_offset_top);
        loadingView.requestLayout();
        setContentView(loading);

        // Kept for initNavigationDrawer, which runs in setupUI, at once inside ensureCountry when
        // the init was already done.
        savedInstance = savedInstanceState;
        // May only show a dialog, so the real layout replaces the loading view later, from a
        // callback.
        ensureCountry();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String getViewName() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing extra falls back to 0, the home tab. The index is only stored here;
            // onStart selects it.
            initial_tab_index = bundle.getInt(ARG_INITIAL_TAB_INDEX, 0);
        }
    }

    private void setupUI() {

        // Inflated detached and only set as content at the end of setupUI, so the loading view
        // stays until every tab and listener is in place.
        mainView = View.inflate(this, R.layout.activity_main, null);
        mTabHost = (FragmentTabHost) mainView.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call; tab fragments are placed in the realtabcontent
        // container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.setBackgroundColor(getResources().getColor(R.color.aristoTabBackground));

        // Each typeface is loaded from assets once and shared by all five tabs.
        Typeface normalTf = Typeface.createFromAsset(getAssets(), "fonts/Raleway.ttf");
        Typeface selectedTf = Typeface.createFromAsset(getAssets(), "fonts/Raleway-semiBold.ttf");
        int normalColor = getResources().getColor(R.color.aristoTabLabel);
        int selectedColor = getResources().getColor(R.color.aristoTabLabelSelected);

        // home tab
        AristoTabView homeTabView = new AristoTabView(this)
                .setLabel(App.sectionTitles.get(App.SECTION_HOME))
                .setImages(R.drawable.aristocrazybutton_off, R.drawable.aristocrazybutton_on)
                .setLabelTypeface(normalTf, selectedTf)
                .setLabelColor(normalColor, selectedColor);
        // The view tag matches the tab spec tag, so getTabViewBySectionCode can find this
        // indicator with findViewWithTag.
        homeTabView.setTag(App.SECTION_HOME);

        //wishlist tab
        wishlistTabView = new AristoTabView(this)
                .setLabel(App.sectionTitles.get(App.SECTION_WISHLIST))
                .setImages(R.drawable.wishlistbutton_off, R.drawable.wishlistbutton_push_on, R.drawable.wishlistbutton_push_off, R.drawable.wishlistbutton_push_on)
                .setLabelTypeface(normalTf, selectedTf)
                .setLabelColor(normalColor, selectedColor)
                .setCountPos(0.25f, 0.17f)
                .setCountTextSize(0.18f)
                .setCount(State.wishlist.getSize());
        wishlistTabView.setTag(App.SECTION_WISHLIST);

        // shopping tab
        shoppingTabView = new AristoTabView(this)
                .setLabel(App.sectionTitles.get(App.SECTION_SHOPPING))
                .setImages(R.drawable.shoppingbutton_off, R.drawable.shoppingbutton_push_on, R.drawable.shoppingbutton_push_off, R.drawable.shoppingbutton_push_on)
                .setLabelTypeface(normalTf, selectedTf)
                .setLabelColor(normalColor, selectedColor)
                .setCountPos(0.5f, 0.37f)
                .setCountTextSize(0.18f)
                .setCount((int) State.cart.getItemsTotalQuantity());
        shoppingTabView.setTag(App.SECTION_SHOPPING);

        // account tab
        AristoTabView accountTabView = new AristoTabView(this)
                .setLabel(App.sectionTitles.get(App.SECTION_ACCOUNT))
                .setImages(R.drawable.accountbutton_off, R.drawable.accountbutton_on)
                .setLabelTypeface(normalTf, selectedTf)
                .setLabelColor(normalColor, selectedColor);
        accountTabView.setTag(App.SECTION_ACCOUNT);

        // shops tab
        AristoTabView shopsTabView = new AristoTabView(this)
                .setLabel(App.sectionTitles.get(App.SECTION_STORES))
                .setImages(R.drawable.shopsbutton_off, R.drawable.shopsbutton_on)
                .setLabelTypeface(normalTf, selectedTf)
                .setLabelColor(normalColor, selectedColor);
        shopsTabView.setTag(App.SECTION_STORES);

        // and add them all
        mTabHost.addTab(mTabHost.newTabSpec(App.SECTION_HOME).setIndicator(homeTabView),
                SectionHome.class, null);
        // The order of addTab calls fixes the tab indices: home 0, this wishlist tab 1, shopping
        // 2, account 3, stores 4. ARG_INITIAL_TAB_INDEX refers to these indices.
        mTabHost.addTab(mTabHost.newTabSpec(App.SECTION_WISHLIST).setIndicator(wishlistTabView),
                SectionWishlist.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(App.SECTION_SHOPPING).setIndicator(shoppingTabView),
                SectionMyCart.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(App.SECTION_ACCOUNT).setIndicator(accountTabView),
                SectionAccount.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(App.SECTION_STORES).setIndicator(shopsTabView),
                SectionShops.class, null);

        // now that it is displayed, immediately register to wish list listener in order to track products added
        State.wishlist.await(wishlistListener, true);
        // Keeps the shopping badge in step with the shared cart; onDestroy removes both listeners
        // again.
        State.cart.await(cartListener, true);

        initActionBarFromView(mainView);
        // Substitute loading view with the full view
        setContentView(mainView);

        // Uses the Bundle kept from onCreate, so the drawer can restore its own state after
        // recreation.
        initNavigationDrawer(savedInstance);
        setNavigationDrawerListener(this);
        // Must follow initNavigationDrawer, because it adds items to the drawer.
        fillMenu();
    }

    @Override
    public void onBackPressed() {
        // With no visible BaseFragment the default back handling runs. A visible fragment whose
        // child back stack is empty sends the task to the background instead of finishing.
        // Otherwise the default handling runs, which pops a nested fragment.
        if (getVisibleFragment() == null) {
            super.onBackPressed();
        } else if (getVisibleFragment().getChildFragmentManager().getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The drawer writes its state into the bundle only when both the bundle and the drawer
        // exist; otherwise outState passes through unchanged.
        super.onSaveInstanceState(outState != null && navigationDrawer != null ?
                navigationDrawer.saveInstanceState(outState) : outState);
    }

    public void setCurrentTabByTag(String tabTag) {
        // mTabHost is assigned only in setupUI, so this needs the UI to be built first.
        mTabHost.setCurrentTabByTag(tabTag);
    }

    public View getTabViewBySectionCode(String sectionCode) {
        return mTabHost.findViewWithTag(sectionCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the UI is not built yet, the pending index stays set and a later onStart applies it.
        if (initial_tab_index >= 0 && mTabHost != null) {
            mTabHost.setCurrentTab(initial_tab_index);
            initial_tab_index = -1;
        }
    }

    @Override
    protected void onDestroy() {
        // The State fields are checked because the activity can be destroyed before
        // internalEnsureInit has created them.
        if (State.wishlist != null)
            State.wishlist.noLongerWait(wishlistListener);
        if (State.cart != null)
            State.cart.noLongerWait(cartListener);
        super.onDestroy();
    }

    /**
     * Every change to the wishlist (reset, push, extract) shows the collection's current size on
     * the wishlist badge.
     */
    private MeetsListener.Collection<MeetsCollection<MeetsProduct>, MeetsProduct> wishlistListener = new MeetsListener.Collection.Empty<MeetsCollection<MeetsProduct>, MeetsProduct>() {
        @Override
        public void onReset(MeetsCollection<MeetsProduct> modelCollection) {
            wishlistTabView.setCount(modelCollection.getSize());
        }

        @Override
        public void onPush(MeetsCollection<MeetsProduct> modelCollection, MeetsProduct product) {
            wishlistTabView.setCount(modelCollection.getSize());
        }

        @Override
        public void onExtract(MeetsCollection<MeetsProduct> modelCollection, MeetsProduct product) {
            wishlistTabView.setCount(modelCollection.getSize());
        }
    };

    /**
     * Refreshes the shopping badge from the cart's total quantity; the exception argument is not
     * used.
     */
    private MeetsListener<MeetsCart> cartListener = new MeetsListener.Empty<MeetsCart>() {
        @Override
        public void onAlways(MeetsCart meetsCart, Exception exception) {
            shoppingTabView.setCount((int) meetsCart.getItemsTotalQuantity());
        }
    };

    /**
     * Slides the tab bar in or out. To hide it, the bar animates down by its own height, and at
     * the end a negative bottom margin of that height lets the layout reclaim the space. To show
     * it, the margin is cleared first, then the bar animates back up. For example, with height 120
     * and a hidden top of 1920, the show target is 1920 − 120 = 1800.
     */
    public void toggleTabHost(final boolean show) {
        if (show == tabIsVisible) return;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTabHost.getLayoutParams();
        float absY;
        if (show) {
            // Math.abs because the margin is negative while the bar is hidden.
            absY = mTabHost.getTop() - Math.abs(params.bottomMargin);
            params.bottomMargin = 0;
            mTabHost.requestLayout();
            tabIsVisible = true;
        } else {
            absY = mTabHost.getTop() + mTabHost.getHeight();
            tabIsVisible = false;
        }
        // Uses the medium system animation duration. Only the hide path changes layout when the
        // animation ends.
        ViewPropertyAnimator.animate(mTabHost)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .y(absY)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!show) {
                            params.bottomMargin = -mTabHost.getHeight();
                            mTabHost.requestLayout();
                        }
                    }
                });
    }

    // --- Managing network and preloading stuff

    void ensureCountry() {
        // getPreferences uses this activity's own preferences file, the same one
        // onDialogButtonClick writes the chosen country to.
        String countryCode = getPreferences(MODE_PRIVATE).getString(PREF_USER_COUNTRY_CODE, null);
        if (countryCode != null) {
            // With no stored country, the country dialog is shown instead and its answer returns
            // through onDialogButtonClick.
            initWithCountryAndGoOnWithNetwork(countryCode);
        } else AristoCountryDialog.createAndShow(getSupportFragmentManager(), this);
    }

    private void ensureNetwork() {
        // When offline, checkConnection has already shown the exit/retry dialog, and retry calls
        // this method again.
        if (!checkConnection()) return;
        // The UI is built on preload failure as well as success; fillMenu then simply finds no
        // categories.
        ensureInit(new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setupUI();
            }

            @Override
            public void onRequestSuccess(Object o) {
                setupUI();
            }
        });
    }

    void ensureInit(final RequestListener listener) {
        // After a successful first load, nothing is preloaded and success is reported
        // synchronously.
        if (!firstInit) {
            listener.onRequestSuccess(null);
            return;
        }
        preloadCategories(new DataFragmentCallback<List<ModelCategory>>() {
            @Override
            public void onSuccess(List<ModelCategory> response) {
                super.onSuccess(response);
                // Must run before the listener, because setupUI reads State.wishlist and
                // State.cart. A preload that failed before may have set them up already.
                if (State.cart == null) internalEnsureInit();
                firstInit = false;
                listener.onRequestSuccess(null);
            }
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                // setupUI reads State.wishlist and State.cart on failure too, so they are set up
                // once here as well. firstInit stays true, so the next call preloads again. The
                // listener gets a null exception.
                if (State.cart == null) internalEnsureInit();
                listener.onRequestFailure(null);
            }
        });
    }

    private void preloadCategories(DataFragmentCallback<List<ModelCategory>> dataFragmentCallback) {
        // fillMenu and onItemClick later read the categories from mDataFragment.mCategories.
        mDataFragment.loadMainCategories(this, dataFragmentCallback);
    }

    /**
     * Creates the shared cart, then loads the customer and wishlist from local data. State.cart is
     * assigned first, and it is the field ensureInit checks to avoid running this twice. For a
     * customer that is not new, it fetches the profile and addresses and then performs a silent
     * login.
     */
    private void internalEnsureInit() {
        // Init cart
        State.cart = Meets.cart().create();
        // Init customer
        State.customer = LocalData.loadCustomer(getApplicationContext());
        // Init wishlist
        State.wishlist = LocalData.loadWishlist(getApplicationContext());
        // Silent login
        if (!State.customer.isNew())
            State.customer.forceNextCacheToBe(false).fetch().forceNextCacheToBe(false).fetchAddresses().await(
                    new MeetsListener.Empty<MeetsCustomer>() {
                        @Override
                        public void onDone(MeetsCustomer model) {
                            // Runs after the chained fetch of profile and addresses completes.
                            ActivityLogin.silentLogin(getApplicationContext(), State.customer);
                        }
                    }
            );
    }

    /**
     * Requests the first page of up to 50 products for each category given.
     */
    private void preloadCategoryCollections(List<ModelCategory> categories) {
        for (ModelCategory category : categories)
            Meets.products().setParams(Products.buildCollectionParamsForCategory(category)).setPage(1).setPageSize(50).fetch();
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private boolean checkConnection() {
        boolean netOk = isOnline();
        if (!netOk) {
            // Dismissing any earlier dialog keeps repeated retries from stacking several
            // no-network dialogs.
            AristoDialog.dismissPreviousDialog(getSupportFragmentManager());
            new AristoDialog<>().setMessage(getString(R.string.noNetwork))
                    .addButton(R.string.exit)
                    .addButton(R.string.retry)
                    .setClosable(false)
                    .show(getSupportFragmentManager());
        }
        return netOk;
    }

    @Override
    public void onDialogButtonClick(AristoDialog dialog, int buttonTextId) {
        // Buttons are identified by their text resource id. Any other id is treated as a choice
        // from the country dialog.
        switch (buttonTextId){
            case R.string.exit:
                finish();
                break;
            case R.string.retry:
                ensureNetwork();
                break;
            default:
                if (dialog instanceof AristoCountryDialog) {
                    String countryCode = ((AristoCountryDialog) dialog).getResultExtras();
                    // Store so the app does not ask every time
                    SharedPreferences pref = getPreferences(MODE_PRIVATE);
                    // commit writes synchronously, so the country is stored before init continues.
                    pref.edit().putString(PREF_USER_COUNTRY_CODE, countryCode).commit();
                    initWithCountryAndGoOnWithNetwork(countryCode);
                }
        }
    }

    private void initWithCountryAndGoOnWithNetwork(String countryCode) {
        // App init runs only while firstInit is true, so a process that has already loaded
        // categories does not initialise again.
        if (firstInit) ((App) getApplication()).init(App.ENVIRONMENT, countryCode);
        ensureNetwork();
    }

    private void fillMenu() {
        // Drawer categories are added only when loaded and non-empty; after a failed preload the
        // drawer has none.
        if (mDataFragment != null
                && mDataFragment.mCategories != null
                && mDataFragment.mCategories.size() != 0) {
            addCategories(mDataFragment.mCategories);
        }
    }

    private void addCategories(List<ModelCategory> categories) {
        for (ModelCategory cat : categories) {
            // Each category's level is passed along with it when the drawer item is added.
            addNavigationDrawerItem(cat, cat.getLevel());
        }
    }

    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        if (mDataFragment != null
                && mDataFragment.mCategories != null) {
            // Drawer item tags hold category ids as Integer, and the id is matched against the
            // loaded categories.
            ModelCategory category = findCategoryById(mDataFragment.mCategories, (Integer) drawerItem.getTag());
            // Only leaf categories open a product grid and close the drawer. A category with
            // children leaves the drawer open.
            if ((category.getChildren() == null || category.getChildren().isEmpty())
                    && getVisibleFragment() != null) {
                getVisibleFragment().startNestedFragment(R.id.fragmentsContainer, FragmentProductGrid.build(category));
                closeDrawer();
            }
        }
        // Reports every click as handled, whether or not a grid was opened.
        return true;
    }

    public BaseFragment getVisibleFragment(){
        // getFragments can return null or hold null entries. The first visible BaseFragment found
        // is returned.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for(Fragment fragment : fragments){
                if (fragment != null && fragment.isVisible()
                        && fragment instanceof BaseFragment)
                    return (BaseFragment) fragment;
            }
        }
        return null;
    }

}
