/*
 * Shows a grid of products for one category, loading the first page when the fragment is created
 * and later pages through the endless adapter. onCreate reads the category from the arguments, or
 * from the saved state if there are no arguments, and starts a page-1 fetch on the products
 * collection. onCreateView builds and wires the grid, then registers collectionListener, which
 * refreshes the adapter and switches to the empty state when the fetch brings nothing.
 * ProductGridAdapter reads straight from products, and its refreshData fetches further pages while
 * animating the pageLoadingView bar in and out. Vertical drags over the grid toggle the activity's
 * tab host, and the protected hooks let subclasses swap the collection, layout, UI setup and
 * title.
 */
package com.gallavik.aristocrazy;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.gallavik.aristoMeets.models.AristoMeetsProduct;
import com.gallavik.aristoUtils.Products;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.aristocrazy.views.LoadingOrEmptyView;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.Endless;
import com.gallavik.utils.scroll.ExtendedGridView;

public class FragmentProductGrid extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Key under which build stores the category and initializeProductCollection reads it back.
     */
    public static final String ARG_CATEGORY = "ARG_CATEGORY";
    protected ExtendedGridView productsGridView;
    /**
     * Both the grid adapter and the listeners read this collection; subclasses may replace it in
     * initializeProductCollection, which runs in onCreate before any view exists.
     */
    protected MeetsCollection<MeetsProduct> products = Meets.products();
    private ProductGridAdapter productsGridAdapter = new ProductGridAdapter();
    private Endless.ScrollListener productsScrollListener = new Endless.ScrollListener();
    /**
     * Set only from a bundle in initializeProductCollection; getTitle dereferences it, so it must
     * be set before the action bar is set up.
     */
    private transient ModelCategory category;
    private LoadingOrEmptyView pageLoadingView;
    /**
     * Listener for the initial fetch, registered in onCreateView and removed in onDestroyView;
     * onDone and onFail are empty, so all of its work is in onAlways.
     */
    private MeetsListener<MeetsCollection<MeetsProduct>> collectionListener =
            new MeetsListener<MeetsCollection<MeetsProduct>>() {
                @Override
                public void onDone(MeetsCollection<MeetsProduct> meetsProductMeetsCollection) {

                }

                @Override
                public void
                onFail(MeetsCollection<MeetsProduct> meetsProductMeetsCollection, Exception e) {

                }

                @Override
                public void onAlways(MeetsCollection<MeetsProduct> collection, Exception e) {
                    productsGridAdapter.notifyDataSetChanged();
                    // A size of 0 once the fetch ends switches the empty view from the loading
                    // state that setupUi gave it to its empty message.
                    if (collection.getSize() == 0) {
                        ((LoadingOrEmptyView) productsGridView.getEmptyView()).showEmpty();
                    }
                    collection.ignoreGlobalListener();
                }
            };
    /**
     * Each time the finger has moved more than TOL since the last reference point, toggleTabHost
     * gets true for a downward drag and false for an upward one. For example: down at y=100 and a
     * move to 115 gives an offset of 15, so nothing happens; a move to 125 gives 25, which calls
     * toggleTabHost(true) and sets lastY to 125.
     */
    private View.OnTouchListener productsTouchListener = new View.OnTouchListener() {

        // Minimum vertical travel, in the pixel units of MotionEvent.getY, before the tab host is
        // toggled.
        private static final float TOL = 20.f;
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float y = event.getY();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each new gesture resets the reference point, so it is never compared with where
                // the previous gesture ended.
                lastY = y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float offset = y - lastY;
                if (Math.abs(offset) > TOL) {
                    ((ActivityMain) getActivity()).toggleTabHost(offset > 0);
                    // Resetting after each toggle makes a long drag fire once for every 20 px of
                    // travel, not on every move event.
                    lastY = y;
                }
            }
            // The event is left unconsumed, so the grid still scrolls and still receives item
            // clicks.
            return false;
        }
    };

    /**
     * Passes the category through the fragment arguments as a Serializable, so onCreate can read
     * it again when the fragment is recreated.
     */
    public static FragmentProductGrid build(ModelCategory category) {

        FragmentProductGrid productGrid = new FragmentProductGrid();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORY, category);
        productGrid.setArguments(args);

        return productGrid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeProductCollection(getArguments(), savedInstanceState);
    }

    /**
     * Arguments take priority over saved state. With neither bundle, category stays null and no
     * fetch is started.
     */
    protected void initializeProductCollection(Bundle arguments, Bundle savedInstanceState) {

        Bundle bundle = arguments;
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            category = (ModelCategory) bundle.getSerializable(ARG_CATEGORY);

            // Starts the page-1 fetch of 50 items with the category's params; its result is
            // handled later by collectionListener, once onCreateView registers it.
            products
                    .setParams(Products.buildCollectionParamsForCategory(category))
                    .setPage(1)
                    .setPageSize(50)
                    .fetch();
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // FRAGMENT BEHAVIOR
    // ------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createRootView and setupUi are the hooks that subclasses override to change the layout
        // and the wiring.
        View v = createRootView(inflater, container, savedInstanceState);

        setupUi(v);

        // Registered only after setupUi, because onAlways reads productsGridView and its empty
        // view.
        products.await(collectionListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering keeps onAlways from touching the grid of a view that has been torn down.
        products.noLongerWait(collectionListener);
    }

    protected View createRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_grid, container, false);
    }

    @SuppressWarnings("deprecation")
    protected void setupUi(View v) {
        pageLoadingView = (LoadingOrEmptyView) v.findViewById(R.id.pageLoading);
        pageLoadingView.setLoadingBarSize(LoadingOrEmptyView.ContentSize.SMALL);
        pageLoadingView.setBackgroundColor(Color.parseColor("#dddddd"));

        // The bar starts collapsed, with its pivot at its bottom edge (its layout height), so
        // scaling to 1 in refreshData grows it upward from the bottom.
        ViewHelper.setScaleY(pageLoadingView, 0);
        ViewHelper.setPivotY(pageLoadingView, pageLoadingView.getLayoutParams().height);
        ViewHelper.setTranslationY(pageLoadingView, 0);

        productsGridView = (ExtendedGridView) v.findViewById(R.id.productsGrid);
        // The grid shows this view while the adapter is empty; it stays in its loading state until
        // collectionListener runs.
        productsGridView.setEmptyView(v.findViewById(android.R.id.empty));
        productsGridView.setOnItemClickListener(this);
        productsGridView.setAdapter(productsGridAdapter);
        productsGridView.setOnScrollListener(productsScrollListener);
        productsGridView.setOnTouchListener(productsTouchListener);

        ((LoadingOrEmptyView) productsGridView.getEmptyView()).showLoading();
    }

    /**
     * Shows the back button, puts getTitle in the title and shows the action bar if the activity
     * has one; it runs from onResume, so the title is restored each time the fragment comes back.
     */
    protected void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        activity.showBackButton();
        activity.setActionBarTitle(getTitle(), false);

        if (actionBar != null) actionBar.show();
    }

    @Override
    public String getViewName() {
        return getString(R.string.viewName_productsGrid, getTitle());
    }

    protected String getTitle() {
        return category.getName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the Endless scroll listener still reports a page load in progress when the fragment
        // restarts, it is told to force a refresh.
        if (productsScrollListener.isLoading()) {
            productsScrollListener.forceRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
    }

    @Override
    public void onStop() {
        ((ActivityMain) getActivity()).toggleTabHost(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    // ------------------------------------------------------------------------------------------------------
    // GRID
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes products directly, because the adapter maps positions to the
        // collection one to one.
        startFragment(R.id.fragmentsContainer, FragmentProductDetails.build(products.get(position)));
    }

    /**
     * Default grid adapter implementation.
     */
    public class ProductGridAdapter extends Endless.Adapter {

        @Override
        public int getCount() {
            // The count is the collection's current size, so each notifyDataSetChanged picks up
            // whatever the latest fetch added.
            return products.getSize();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return products.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast is needed for getPrice and getImageUrl, so the collection must hold
            // AristoMeetsProduct items.
            AristoMeetsProduct product = (AristoMeetsProduct) products.get(position);
            // A recycled convertView is reused when one is given; otherwise the layout from
            // getLayout is inflated, which is the hook the wishlist adapter overrides.
            ViewGroup view = (convertView == null)
                    ? (ViewGroup) View.inflate(getActivity(), getLayout(), null)
                    : (ViewGroup) convertView;

            LoadingOrEmptyView loadingOrEmptyView = (LoadingOrEmptyView) view.findViewById(android.R.id.empty);
            loadingOrEmptyView.setLoadingBarSize(LoadingOrEmptyView.ContentSize.MEDIUM);

            TextView priceView = (TextView) view.findViewById(R.id.productPrice);
            ImageView imageView = (ImageView) view.findViewById(R.id.productImage);

            // Euro sign and two decimals in the default locale: 12.5 becomes "€12.50", or "€12,50"
            // in a locale that uses a decimal comma.
            priceView.setText(String.format("€%.2f", product.getPrice()));

            // Loads the "small_image" URL into the image view, sized to the grid item's image
            // dimensions.
            Resources res = getResources();
            ((App) getActivity().getApplication()).imageFactory.loadFromUrlForImageView(
                    res,
                    product.getImageUrl("small_image"),
                    imageView,
                    res.getDimensionPixelSize(R.dimen.productGridItemImageWidth),
                    res.getDimensionPixelSize(R.dimen.productGridItemImageHeight)
            );

            return view;
        }

        protected int getLayout() {
            return R.layout.partial_product_grid_item;
        }

        @Override
        protected void refreshData(final Endless.DataListener dataListener, int pageData) {
            // The size before the fetch lets onDone tell whether the page added anything: 50
            // before and 80 after gives 30, so dataIsReady is called; 50 and 50 gives 0, so
            // noMoreData is called.
            final int lastProductCount = products.getSize();

            pageLoadingView.showLoading();
            // Grows the bar from scale 0 to 1 around the bottom pivot that setupUi set.
            ViewPropertyAnimator.animate(pageLoadingView).scaleY(1);

            // Only the page is changed; the params and the page size set in
            // initializeProductCollection stay as they were.
            products
                    .setPage(pageData)
                    .fetch()
                    .await(new MeetsListener<MeetsCollection<MeetsProduct>>() {

                        @Override
                        public void onDone(MeetsCollection<MeetsProduct> meetsProductMeetsCollection) {
                            if (products.getSize() - lastProductCount > 0) {
                                dataListener.dataIsReady();
                            } else {
                                dataListener.noMoreData();
                            }
                        }

                        // On failure neither dataListener callback is made; onAlways still
                        // collapses the bar.
                        @Override
                        public void onFail(MeetsCollection<MeetsProduct> meetsProductMeetsCollection, Exception e) {

                        }

                        @Override
                        public void onAlways(MeetsCollection<MeetsProduct> meetsProductMeetsCollection, Exception e) {
                            // Collapses the bar back to scale 0 after every fetch, whatever its
                            // outcome.
                            ViewPropertyAnimator.animate(pageLoadingView).scaleY(0);
                        }
                    });

        }
    }
}
