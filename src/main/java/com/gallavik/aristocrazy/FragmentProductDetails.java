/*
 * Shows one shop product: its image with pinch zoom, description, price, stock-driven add button,
 * option picker and wishlist button. build stores the product in the arguments, onCreate reads it
 * back, and setupUi wires the views and starts asynchronous loads. For a configurable product it
 * fetches configuration data, which fills the option spinner; otherwise it fetches a stock list.
 * Those callbacks, together with option selection, set productStock, which checkStockBeforeAdd
 * later compares against the cart. A successful add or wishlist insert copies the product image
 * and animates it into the matching main tab. onDestroyView stops pending callbacks so they no
 * longer touch the released views.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.gallavik.aristoMeets.models.AristoMeetsProduct;
import com.gallavik.aristoUtils.Products;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.aristocrazy.views.LoadingOrEmptyView;
import com.gallavik.imageFetcher.ImageFactory;
import com.gallavik.imageFetcher.ImageFetcherListener;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.MeetsStock;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.utils.AnimationUtils;
import com.gallavik.utils.drawables.ImageViewZoom;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentProductDetails extends BaseFragment implements View.OnClickListener {
    public static final String ARG_PRODUCT_OBJECT = "ARG_PRODUCT_OBJECT";
    /**
     * Milliseconds per animation step; the first step uses half of it.
     */
    private static final int productAnimStepDuration = 500;
    private AristoMeetsProduct product;
    private RelativeLayout containerView;
    private TextView priceView;
    private Spinner options;
    private LoadingOrEmptyView loadingOptions;
    /**
     * Reused for the stock fetch of a non-configurable product and released in onDestroyView.
     */
    private MeetsStock.ItemList stockInfoList = Meets.stockItems().setModelCache(false);

    /**
     * Stock of the simple product, or of the configuration currently picked in the spinner; stays
     * 0 until a callback or selection sets it.
     */
    private double productStock;

    private ImageViewZoom productImage;
    private LoadingOrEmptyView productImageEmpty;
    private View productImageContainer;
    private TextView addButton;
    private View ringSizerView;
    private View touchedView;

    public static FragmentProductDetails build(MeetsProduct product) {
        FragmentProductDetails f = new FragmentProductDetails();

        Bundle args = new Bundle();

        args.putSerializable(ARG_PRODUCT_OBJECT, product);

        f.setArguments(args);

        return f;
    }

    /**
     * Request code that routes the login result back into onActivityResult.
     */
    private static final int LOGIN_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold an AristoMeetsProduct; build accepts any MeetsProduct, but this
        // cast needs the subtype.
        this.product = (AristoMeetsProduct) getArguments().getSerializable(ARG_PRODUCT_OBJECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = null;
        // Without a product no view is built and the fragment shows nothing.
        if (product == null) {
            return result;
        }
        result = inflater.inflate(R.layout.fragment_product_details, container, false);

        setupUi(result);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        // Stop pending callbacks before the view goes away
        product.allNoLongerWait();
        stockInfoList.allNoLongerWait();

        super.onDestroyView();
    }

    /**
     * A product counts as configurable only when its type string is exactly "configurable".
     */
    public boolean isConfigurableProduct(MeetsProduct product) {
        return ("configurable").equals(product.getType());
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
    }

    private void setupUi(View v) {
        productImageContainer = v.findViewById(R.id.productImageContainer);
        productImage = (ImageViewZoom) v.findViewById(R.id.productImage);
        productImageEmpty = (LoadingOrEmptyView) v.findViewById(android.R.id.empty);
        TextView description = (TextView) v.findViewById(R.id.productDescription);
        View wishButton = v.findViewById(R.id.wishlistButton);
        wishButton.setOnClickListener(this);
        priceView = (TextView) v.findViewById(R.id.productPrice);
        addButton = (TextView) v.findViewById(R.id.addButton);
        options = (Spinner) v.findViewById(R.id.productOptions);
        loadingOptions = (LoadingOrEmptyView) v.findViewById(R.id.loadingStockOptions);
        ringSizerView = v.findViewById(R.id.ringSizerButton);

        // Keep the parent from stealing vertical drags while the zoomed image can still scroll
        productImage.setOnTouchListener(new View.OnTouchListener() {
            // Y position of the last ACTION_DOWN, used to tell drag direction.
            private float yIni = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        yIni = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // For example, a press at y=100 moved to y=140 gives offset 40, a downward
                        // drag, so the image is asked whether it can scroll with direction 1.
                        float offset = event.getY() - yIni;

                        if (offset > 0 && productImage.canScrollY(1) || offset < 0 && productImage.canScrollY(-1)) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the zoom view still handle the event itself.
                return false;
            }
        });

        options.setOnItemSelectedListener(onOptionSelected);

        // Starting state until a callback answers: spinner hidden, add disabled and labelled as
        // fetching stock.
        options.setVisibility(View.GONE);
        addButton.setEnabled(false);
        addButton.setText(getString(R.string.gettingStock));

        if (isConfigurableProduct(product)) {

            loadingOptions.setLoadingBarSize(LoadingOrEmptyView.ContentSize.SMALL).setVisibility(View.VISIBLE);
            options.setEnabled(false);
            product.forceNextCacheToBe(false).fetchConfigurationsData().await(onConfigurationsDataFetched);
        } else {
            // For a simple product, only the first stock entry decides. An empty list or an
            // out-of-stock entry sets the no-stock label and leaves the button disabled.
            stockInfoList.fetch(product.getId()).await(new MeetsListener<MeetsStock.ItemList>() {
                @Override
                public void onDone(MeetsStock.ItemList model) {
                    List<MeetsStock.Item> stockList = model.getList();
                    if (!stockList.isEmpty()) {

                        MeetsStock.Item stockInfo = stockList.get(0);
                        // Stored for checkStockBeforeAdd even when the item is out of stock.
                        productStock = stockInfo.getQuantity();
                        if (stockInfo.isInStock()) {
                            addButton.setText(getString(R.string.add));
                            addButton.setEnabled(true);
                            return;
                        }
                    }
                    addButton.setText(getString(R.string.noStock));

                }

                @Override
                public void onAlways(MeetsStock.ItemList model, Exception exception) {
                    // Runs on success and failure alike, so the loading bar always goes away.
                    loadingOptions.setVisibility(View.GONE);
                }

                @Override
                public void onFail(MeetsStock.ItemList model, Exception exception) {
                }
            });
        }

        if (isConfigurableProduct(product)) {

            loadingOptions.setLoadingBarSize(LoadingOrEmptyView.ContentSize.SMALL).setVisibility(View.VISIBLE);
            options.setEnabled(false);
            product.forceNextCacheToBe(false).fetchConfigurationsData().await(onConfigurationsDataFetched);
        } else if (productStock > 0) {
            // A simple product's add is enabled by its stock, once known to be above 0.
            addButton.setEnabled(true);
        }

        // Image starts fitted to the screen and can be zoomed up to four times.
        productImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        productImage.setMaxScale(4.0f);
        loadProductImage();

        description.setText(product.getDescription() + "\n" + getString(R.string.sku_text, product.getSku()));
        // Euro price with two decimals, e.g. 12.5 becomes €12.50; String.format uses the default
        // locale, so the decimal separator may be a comma.
        priceView.setText(String.format("€%.2f", product.getPrice()));
        addButton.setOnClickListener(this);
        ringSizerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ActivityRingSizer.class);
                startActivity(i);

            }
        });
    }

    /**
     * Two-stage load. First the cached small image at product-grid size is shown as a quick
     * preview. Only after that succeeds is the full image requested and swapped in. The full image
     * keeps the current display matrix and scale limits, so an existing zoom is preserved. The
     * empty or loading view is hidden only when the full image arrives.
     */
    private void loadProductImage() {
        final Resources res = getResources();
        final ImageFactory imageFactory = ((App) getActivity().getApplication()).imageFactory;

        imageFactory.getCachedBitmapUrl(
                product.getImageUrl("small_image")
                , res.getDimensionPixelSize(R.dimen.productGridItemImageWidth)
                , res.getDimensionPixelSize(R.dimen.productGridItemImageHeight)
                , new RequestListener<Bitmap>() {

                    @Override
                    public void onRequestSuccess(Bitmap bmp) {
                        if (bmp != null)
                            productImage.setImageBitmap(bmp);

                        // A null preview bitmap is skipped, but the full image is still requested.
                        imageFactory.loadFromUrl(
                                product.getImageUrl("image")
                                , new ImageFetcherListener() {

                                    @Override
                                    public void rejected(Exception e) {
                                    }

                                    @Override
                                    public void done(Bitmap bitmap) {
                                        productImage.setImageBitmap(bitmap
                                                , productImage.getDisplayMatrix(), productImage.getMinScale()
                                                , productImage.getMaxScale());

                                        productImageEmpty.setVisibility(View.GONE);
                                    }
                                });
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                    }
                });
    }

    /**
     * Runs on every resume so the back button and product title come back after returning from
     * another screen.
     */
    void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();

        activity.showBackButton();
        activity.setActionBarTitle(product.getName(), false);

        initActionBarIfPossible();

        //Para evitar que se oculte el actionBar
        showActionBarIfPossible(activity.getSupportActionBar());
    }

    private void showActionBarIfPossible(ActionBar supportActionbar) {
        if (supportActionbar != null) {
            supportActionbar.show();
        }
    }

    @Override
    public String getViewName() {
        return getString(R.string.viewName_productDetails, product.getName());
    }

    /**
     * Only the add button and the wishlist button use this listener; the ring sizer has its own.
     * So any view other than addButton means a wishlist request.
     */
    @Override
    public void onClick(View v) {
        if (v == addButton) {
            // Quantity is always 1 per tap. If the stock check fails, an alert is shown and the
            // cart is left as it was.
            MeetsProduct product = getConfiguredProduct();
            if (checkStockBeforeAdd(product, 1.0)) {
                State.cart.addItem(product, 1.0);
                animateToTab(App.SECTION_SHOPPING);
            } else {
                AristoDialog.alert(this.getChildFragmentManager(), getString(R.string.cantAddMoreProductsToCart_message), R.string.accept);
            }
        } else if (ActivityLogin.askForLoginIfNeeded(getParentFragment(), LOGIN_REQUEST_CODE)) {
            addProductToWishlist();
        }
    }

    /**
     * Looks for a cart line for the same product id. For a configurable product the line must also
     * have an equal attribute-option map. With no matching line the add is always allowed,
     * whatever productStock holds.
     */
    private boolean checkStockBeforeAdd(MeetsProduct product, double quantity) {
        MeetsCart.Item matchingItem = null;
        boolean stockIsAvailable = true;
        List<MeetsCart.Item> listItems = State.cart.getItems();
        if (listItems != null) {
            Iterator<MeetsCart.Item> i = listItems.iterator();
            while (i.hasNext()) {
                MeetsCart.Item item = i.next();
                if (item.getProductId() == product.getId()) {
                    if (!"configurable".equals(product.getType())) {
                        matchingItem = item;
                        break;
                    } else {
                        MeetsProduct.Configuration itemConfiguration = item.getConfiguration();
                        MeetsProduct.Configuration productConfiguration = product.getConfiguration();
                        if (itemConfiguration.getAttributeOptionMap().equals(productConfiguration.getAttributeOptionMap())) {
                            matchingItem = item;
                            break;
                        }
                    }
                }
            }
        }
        if (matchingItem != null) {
            // The sum is truncated to an int. Cart 2 plus 1 gives 3, which passes with
            // productStock 3 and fails with 2; cart 2.5 plus 1 also gives 3.
            double futureQuantity = ((int) (matchingItem.getQuantity() + quantity));
            stockIsAvailable = futureQuantity <= productStock;
        }

        return stockIsAvailable;
    }

    /**
     * Inserts into the shared wishlist, persists it, then runs the fly-to-tab animation.
     */
    private void addProductToWishlist() {
        State.wishlist.insert(product);

        LocalData.saveWishlist(getActivity(), State.wishlist);

        animateToTab(App.SECTION_WISHLIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    addProductToWishlist();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a copy of the image container, lays it over the main content view and animates it
     * into the given tab. The activity must be an ActivityMain.
     */
    private void animateToTab(String sectionCode) {
        int[] coords = new int[2];

        // Obtenemos el offset del activity principal
        ViewGroup mainView = (ViewGroup) productImage.getRootView().findViewById(android.R.id.content);
        mainView.getLocationOnScreen(coords);
        // Screen coordinates are absolute, so the content view's top is subtracted to get
        // positions inside the view the copy is added to.
        final int mainViewOffsetY = coords[1];

        // Obtenemos la vista que animaremos
        View imgContainer = getView().findViewById(R.id.productImageContainer);
        imgContainer.getLocationOnScreen(coords);
        final int imgInitialY = coords[1] - mainViewOffsetY;
        // A separate copy is animated, so the real image container never moves.
        final View imgContainerDup = View.inflate(getActivity(), R.layout.partial_product_details_image, null);
        ((ImageView) imgContainerDup.findViewById(R.id.productImage)).setImageDrawable(productImage.getDrawable());
        imgContainerDup.setBackgroundResource(R.drawable.shadow);

        // Obtenemos la posición de la pestaña destino y calculamos finalX y finalY
        View tabView = ((ActivityMain) getActivity()).getTabViewBySectionCode(sectionCode);
        tabView.getLocationOnScreen(coords);

        int tabX = coords[0];
        int tabY = coords[1];
        int tabMinDim = Math.min(tabView.getHeight(), tabView.getWidth());
        int imageMaxDim = Math.max(imgContainer.getHeight(), imgContainer.getWidth());
        // For example, a 48x96 tab gives 48, and a 600x400 image gives 600; 48/600/1.5 is about
        // 0.053.
        final float scaleRatio = (float) tabMinDim / imageMaxDim / 1.5f; // La imagen va a ser la mitad de pequeña y un poquito más

        // Calculamos el centro de la tab e intentamos que la imagen resultante quede centrada en la pestaña elegida
        final int finalY = tabY - mainViewOffsetY + tabView.getHeight() / 2 - imgContainer.getHeight() / 2;
        // Centres the unscaled copy over the tab: a tab at x=300, 96 wide, with a 600-wide image
        // gives 300+48-300=48. Because the scale pivots on the view's centre, the shrunk copy
        // stays centred there.
        final int finalX = tabX + tabView.getWidth() / 2 - imgContainer.getWidth() / 2;

        // Añadimos las vistas para animar al activity principal
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(productImageContainer.getWidth()
                , productImageContainer.getHeight());

        // The copy gets the real container's size so it starts as an exact overlay.
        mainView.addView(imgContainerDup, params);

        // Posicionamos y animamos
        ViewHelper.setY(imgContainerDup, imgInitialY);

        // Steps are declared in reverse because each one names the next as its end action.
        final Runnable animFinalSetp = new Runnable() {

            @Override
            public void run() {
                // Last step: removes the copy from whatever parent it ended up in.
                ViewGroup parent = (ViewGroup) imgContainerDup.getParent();
                parent.removeView(imgContainerDup);
            }
        };
        final Runnable animStep3FadeOut = new Runnable() {

            @Override
            public void run() {
                // Third step: shrinks almost to nothing and fades out over the full step time.
                ViewPropertyAnimator va = ViewPropertyAnimator.animate(imgContainerDup)
                        .setDuration(productAnimStepDuration)
                        .scaleX(0.001f).scaleY(0.001f)
                        .alpha(0.0f);

                AnimationUtils.withEndAction(va, animFinalSetp);

                va.start();
            }
        };
        final Runnable animStep2GoToTab = new Runnable() {

            @Override
            public void run() {
                // Second step: moves to the tab centre and shrinks to scaleRatio over the full
                // step time.
                ViewPropertyAnimator va = ViewPropertyAnimator.animate(imgContainerDup)
                        .setDuration(productAnimStepDuration)
                        .x(finalX)
                        .y(finalY)
                        .scaleX(scaleRatio).scaleY(scaleRatio);

                AnimationUtils.withEndAction(va, animStep3FadeOut);

                va.start();
            }
        };
        final Runnable animStep1Float = new Runnable() {

            @Override
            public void run() {
                // First step: starts invisible, then fades in while shrinking to 0.9 over half a
                // step time.
                ViewHelper.setAlpha(imgContainerDup, 0.0f);

                ViewPropertyAnimator va = ViewPropertyAnimator.animate(imgContainerDup)
                        .setDuration(productAnimStepDuration / 2)
                        .scaleY(0.9f).scaleX(0.9f)
                        .alpha(1.0f);

                AnimationUtils.withEndAction(va, animStep2GoToTab);

                va.start();
            }
        };

        // Starts the chain: float, then move to the tab, then fade, then remove.
        animStep1Float.run();
    }

    /**
     * Returns the fragment's own product object rather than a copy. For a configurable product it
     * first stores the spinner's selected configuration on it, so the cart receives that choice.
     */
    private MeetsProduct getConfiguredProduct() {
        MeetsProduct p = product;

        if (isConfigurableProduct(p)) {
            MeetsProduct.Configuration selectedConfiguration = (MeetsProduct.Configuration) options.getSelectedItem();

            p.setConfiguration(selectedConfiguration);
        }

        return p;
    }

    /**
     * Label match ignores case, so "Talla" also counts.
     */
    private boolean hasSizeAsAttribute(List<MeetsProduct.Attribute> attributes) {
        for (MeetsProduct.Attribute a : attributes) {
            if ("talla".equals(a.getLabel().toLowerCase()))
                return true;
        }

        return false;
    }

    /**
     * Fills the spinner with only the configurations whose stock is above 0. If none qualify, no
     * adapter is set and the no-stock label stays, with the button disabled. In both cases the
     * spinner becomes visible and the loading bar is hidden.
     */
    private MeetsListener<MeetsProduct> onConfigurationsDataFetched = new MeetsListener.Empty<MeetsProduct>() {

        @Override
        public void onDone(MeetsProduct model) {

            MeetsProduct.ConfigurationsData cData = model.getConfigurationData();
            ProductOptionsAdapter adapter = new ProductOptionsAdapter(cData);
            boolean isThereStock = false;
            for (MeetsProduct.Configuration c : cData.getConfigurations()) {
                if (c.getStock() > 0) {
                    isThereStock = true;
                    adapter.addConfiguration(c);
                }

            }
            if (isThereStock) {
                // The ring sizer shows only when an attribute is labelled "talla".
                if (hasSizeAsAttribute(cData.getAttributes())) {
                    ringSizerView.setVisibility(View.VISIBLE);
                }
                addButton.setText(getString(R.string.add));
                addButton.setEnabled(true);
                options.setEnabled(true);
                // Setting the adapter lets the spinner select its first row, which sets
                // productStock and the price through onOptionSelected.
                options.setAdapter(adapter);
            } else {
                addButton.setText(getString(R.string.noStock));
            }


            options.setVisibility(View.VISIBLE);

            loadingOptions.setVisibility(View.GONE);
        }
    };

    /**
     * Keeps productStock and the price in step with the picked configuration, so later stock
     * checks use the stock of that choice.
     */
    private AdapterView.OnItemSelectedListener onOptionSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                MeetsProduct.Configuration c = (MeetsProduct.Configuration) options.getSelectedItem();
                productStock = c.getStock();
                priceView.setText(String.format("€%.2f", product.getPriceOfConfiguration(c)));
            } catch (ClassCastException cce) {

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Spinner adapter over the in-stock configurations. Until the first one is added it reports a
     * single no-stock placeholder row.
     */
    class ProductOptionsAdapter extends BaseAdapter {
        private List<MeetsProduct.Configuration> configurations = new ArrayList<MeetsProduct.Configuration>();
        private boolean atLeastOneProductWasAdded = false;

        private MeetsProduct.ConfigurationsData configData;
        private final String pack;
        private final Resources res;

        public ProductOptionsAdapter(MeetsProduct.ConfigurationsData cData) {
            this.configData = cData;
            pack = getActivity().getPackageName();
            res = getResources();
        }

        public void addConfiguration(MeetsProduct.Configuration c) {
            // Once set, this flag is never cleared; it switches count, item and row text from the
            // placeholder to the list.
            atLeastOneProductWasAdded = true;

            configurations.add(c);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return atLeastOneProductWasAdded
                    ? configurations.size()
                    : 1;
        }

        @Override
        public Object getItem(int position) {
            return atLeastOneProductWasAdded
                    ? configurations.get(position)
                    : getString(R.string.noStock);
        }

        @Override
        public long getItemId(int position) {
            // All ids are 0; selection is read through getSelectedItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // simple_list_item_1 has a TextView as its root, which the cast below depends on.
                convertView = View.inflate(getActivity(), android.R.layout.simple_list_item_1, null);
            }

            String text;

            if (atLeastOneProductWasAdded) {
                MeetsProduct.Configuration config = configurations.get(position);

                // Row text is built from the configuration data together with this configuration's
                // attributes.
                text = Products.getConfigurationText(getActivity(), configData, config, true);
            } else {
                text = getString(R.string.noStock);
            }

            ((TextView) convertView).setText(text);

            return convertView;
        }
    }
}
