/*
 * Robolectric tests of shared helpers and custom views, each run on its own rather than through a
 * user flow: the Meets setup, number and timing helpers, fragment lookup, dialog updates, endless
 * paging, product parsing, a cyclic scroller, fonts and colours, and a zoomable image. Before each
 * test Host.prepare runs and an ActivityLogin is built to serve as the context and fragment host.
 * Native graphics mode makes drawables paint real pixels, which the gradient checks read back.
 */
package com.gallavik.aristocrazy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.aristoUtils.Tummy;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.aristocrazy.views.AristoButton;
import com.gallavik.aristocrazy.views.AristoGradientBackground;
import com.gallavik.aristocrazy.views.CyclicHorizontalScrollView;
import com.gallavik.meets.Meets;
import com.gallavik.meets.android.request.MeetsAndroidRequestStrategy;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.connector.MeetsMageConnector;
import com.gallavik.meets.magento.methods.Products;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.request.MeetsRequestStrategy;
import com.gallavik.meets.request.MeetsSyncRequestStrategy;
import com.gallavik.utils.Benchmark;
import com.gallavik.utils.Endless;
import com.gallavik.utils.FragmentUtils;
import com.gallavik.utils.NumberUtils;
import com.gallavik.utils.drawables.ImageViewZoom;
import com.gallavik.utils.scroll.ExtendedScroll;
import com.gallavik.utils.typefaced.TypefacedTextView;

import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Public calls that stand on their own, each as its comments promise. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandaloneTest {
    /**
     * An ActivityLogin; it implements View.OnClickListener, which the FragmentUtils test relies
     * on.
     */
    private Activity activity;

    @Before
    public void host() throws Exception {
        Host.prepare();
        activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    @Test
    public void meetsInitGuessesTheConnectorAndTheRequestStrategy() {
        // The global connector and strategy are saved so that the finally block can put them back
        // for other tests.
        MeetsConnector connector = Meets.getConnector();
        MeetsRequestStrategy strategy = Meets.getRequestStrategy();
        try {
            MeetsConnector guessed = Meets.init("http://shop.example/");
            // From a bare base URL, init builds a Magento connector whose SOAP URL appends
            // api/v2_soap/, and with no Context it picks the synchronous strategy.
            assertEquals("http://shop.example/api/v2_soap/", ((MeetsMageConnector) guessed).getSoapUrl());
            assertTrue(Meets.getRequestStrategy() instanceof MeetsSyncRequestStrategy);
            // Given a Context, the same call picks the Android strategy, and a URL without a
            // trailing slash is accepted.
            Meets.init("http://shop.example", RuntimeEnvironment.getApplication());
            assertTrue(Meets.getRequestStrategy() instanceof MeetsAndroidRequestStrategy);
            ((MeetsAndroidRequestStrategy) Meets.getRequestStrategy()).getSpiceManager().shouldStop();
            try {
                // A String is not something init can turn into a strategy, so it throws.
                Meets.init(guessed, "no strategy takes this");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith("Cannot infer the request strategy"));
            }
        } finally {
            Meets.init(connector, strategy);
        }
    }

    @Test
    public void tummiesNumbersAndBenchmark() throws Exception {
        // 617 breaks into one of each of the four higher types and two normal ones, and the map
        // iterates from the highest type down.
        Map<Tummy, Integer> tummies = Tummy.computeTummies(617);
        List<Integer> types = new ArrayList<>();
        for (Tummy tummy : tummies.keySet()) types.add(tummy.getType());
        assertEquals(Arrays.asList(Tummy.TYPE_GOLD_DIAMOND, Tummy.TYPE_GOLD, Tummy.TYPE_SILVER_GOLD,
                Tummy.TYPE_SILVER, Tummy.TYPE_NORMAL), types);
        assertEquals(Arrays.asList(1, 1, 1, 1, 2), new ArrayList<>(tummies.values()));
        // Zero gives an empty map, not a map of zero counts.
        assertTrue(Tummy.computeTummies(0).isEmpty());
        MutableInt rest = new MutableInt();
        // 17 in units of 5 gives 3 and leaves 2 in the MutableInt: 3 × 5 + 2 = 17.
        assertEquals(3, Tummy.substractTummies(17, 5, rest));
        assertEquals(2, rest.intValue());

        // mod keeps the result within 0..4 for a negative input: -1 gives 4, where Java's % gives
        // -1.
        assertEquals(4, NumberUtils.mod(-1, 5));
        assertEquals(2, NumberUtils.mod(7, 5));

        Benchmark benchmark = new Benchmark();
        benchmark.start();
        Thread.sleep(60);
        benchmark.stop("load");
        // The measure is in seconds, so a 60 ms sleep reads as at least 0.06.
        assertTrue(benchmark.getMeasure("load") >= 0.06f && benchmark.getMeasure("load") < 5);
        assertTrue(benchmark.toString().startsWith("load: "));
    }

    /**
     * A Fragment that is also an OnClickListener, so getParent can stop at it before reaching the
     * activity.
     */
    public static class Part extends Fragment implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    @Test
    public void fragmentUtilsFindsTheParentFragmentFirstThenTheActivity() {
        Part parent = new Part();
        Fragment alone = new Fragment();
        ((ActivityLogin) activity).getSupportFragmentManager().beginTransaction()
                .add(parent, "parent").add(alone, "alone").commitNow();
        Fragment child = new Fragment();
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();
        // The child's nearest parent fragment implements the interface, so it is returned ahead of
        // the activity.
        assertSame(parent, FragmentUtils.getParent(child, View.OnClickListener.class));
        // alone has no parent fragment, so the search falls through to the activity.
        assertSame(activity, FragmentUtils.getParent(alone, View.OnClickListener.class));
        // Nothing in the chain is a Runnable, so the result is null.
        assertNull(FragmentUtils.getParent(alone, Runnable.class));
    }

    /** A change to a shown dialog replaces its content and buttons; closing another tag's dialog leaves it open. */
    @Test
    public void shownDialogShowsItsNewMessageOnceAndOutlivesAnotherTagsDialog() {
        FragmentManager fm = ((ActivityLogin) activity).getSupportFragmentManager();
        AristoDialog alert = AristoDialog.alert(fm, "Sin stock", R.string.accept);
        Host.idle(100);
        // setMessage on a shown dialog must redraw it: the texts become the app_name title, the
        // new message and the single accept button, with Sin stock gone.
        alert.setMessage("Agotado");
        assertEquals(Arrays.asList(activity.getString(R.string.app_name), "Agotado", activity.getString(R.string.accept)),
                Host.texts(alert.getView()));

        // Closing a dialog shown under its own tag leaves the default-tag one open.
        AristoDialog confirm = AristoDialog.confirm(fm, "own", "¿Seguro?", R.string.yes, R.string.no);
        // confirm is shown under its own tag, own, while the alert sits under the default tag.
        Host.idle(100);
        confirm.getView().findViewWithTag(R.string.no).performClick();
        Host.idle(100);
        // getPreviousDialog without a tag still finds the alert after the tagged dialog closes.
        assertSame(alert, AristoDialog.getPreviousDialog(fm));
    }

    @Test
    public void endlessLoadsTheNextPageAtTheLastRowUntilNoMoreData() {
        final List<Integer> pages = new ArrayList<>();
        // ready keeps the last listener handed to refreshData, so the test can answer it later as
        // a network reply would.
        final Endless.DataListener[] ready = new Endless.DataListener[1];
        final List<String> rows = new ArrayList<>(Arrays.asList("a", "b", "c"));
        Endless.Adapter adapter = new Endless.Adapter() {
            @Override
            protected void refreshData(Endless.DataListener dataListener, int pageData) {
                pages.add(pageData);
                ready[0] = dataListener;
                // Page 4 is ready before refreshData returns.
                if (pageData == 4) dataListener.dataIsReady();
            }

            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(activity);
                row.setText(rows.get(position));
                return row;
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        Endless.ScrollListener scroll = new Endless.ScrollListener();
        scroll.forceRefresh();
        // After forceRefresh the listener is not loading.
        assertFalse(scroll.isLoading());
        list.setOnScrollListener(scroll);
        // A 2000 px list shows all three rows, so the last row is visible at once and page 2 is
        // asked for.
        layout(list, 200, 2000);
        assertEquals(Arrays.asList(2), pages);
        // While page 2 has not answered, another layout asks for nothing.
        layout(list, 200, 2000);
        assertEquals(Arrays.asList(2), pages);
        rows.addAll(Arrays.asList("d", "e"));
        // Answering page 2 after two more rows arrive lets the next layout ask for page 3.
        ready[0].dataIsReady();
        layout(list, 200, 2000);
        assertEquals(Arrays.asList(2, 3), pages);
        ready[0].dataIsReady();
        layout(list, 200, 2000);
        // Page 3 has now answered, and page 4 answers inside refreshData itself; requestLayout
        // makes the next pass run again, so page 5 is asked for.
        list.requestLayout();
        layout(list, 200, 2000);
        assertEquals(Arrays.asList(2, 3, 4, 5), pages);
        // noMoreData ends loading, and a later layout asks for nothing more.
        ready[0].noMoreData();
        assertFalse(scroll.isLoading());
        layout(list, 200, 2000);
        assertEquals(Arrays.asList(2, 3, 4, 5), pages);
    }

    @Test
    public void productsReadsASingleProductForItsConnector() throws Exception {
        MeetsConnector connector = new MeetsMageConnector("http://shop.example/");
        // An anonymous subclass reaches the stream-based parse; read wraps the JSON string in a
        // UTF-8 byte stream.
        MeetsProduct product = (MeetsProduct) new Products(connector) {
            Object read(String json) throws Exception {
                return parse(new ByteArrayInputStream(json.getBytes("UTF-8")));
            }
        }.read("{\"entity_id\":\"5\",\"name\":\"Anillo\"}");
        // entity_id arrives as the string "5" and becomes the int id 5; the product keeps the
        // connector that was given to Products.
        assertEquals(5, product.getId());
        assertSame(connector, product.getConnector());
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void cyclicScrollMovesItemsAcrossTheEndsAndTellsTheWrappedPosition() {
        CyclicHorizontalScrollView scroll = new CyclicHorizontalScrollView(activity);
        LinearLayout items = new LinearLayout(activity);
        for (int id = 1; id <= 5; id++) {
            View item = new View(activity);
            item.setId(id);
            items.addView(item, new LinearLayout.LayoutParams(100, 50));
        }
        scroll.addView(items);
        final List<Integer> told = new ArrayList<>();
        scroll.setOnExtendedScrollListener(new ExtendedScroll.ScrollListener() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                told.add(l);
            }
        });
        // Five 100 px items in a 200 px view give a scroll range of 500 - 200 = 300.
        layout(scroll, 200, 50);
        // Past the end (range 300): the first three items go to the back.
        told.clear();
        // 350 overshoots the range by 50; after the three items (300 px) move to the back, the
        // position becomes 350 - 300 = 50, the only value the listener reports.
        scroll.scrollBy(350, 0);
        assertEquals(Arrays.asList(4, 5, 1, 2, 3), ids(items));
        assertEquals(Arrays.asList(50), told);
        assertEquals(50, scroll.getScrollX());
        // The view is laid out again after the reorder, before the next scroll.
        layout(scroll, 200, 50);
        // Before the start: the last items come to the front.
        told.clear();
        // From 50, scrolling back 100 gives -50; moving three items (300 px) to the front gives
        // -50 + 300 = 250 and restores the first order.
        scroll.scrollBy(-100, 0);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(items));
        assertEquals(Arrays.asList(250), told);
        assertEquals(250, scroll.getScrollX());
    }

    private static List<Integer> ids(ViewGroup group) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) ids.add(group.getChildAt(i).getId());
        return ids;
    }

    @Test
    public void typefacedViewsLoadTheirFontsAndAristoViewsTheirColors() {
        // The address row uses two typefaced text views, one meant to be bold.
        View row = View.inflate(activity, R.layout.partial_address_list_item, null);
        TextView bold = (TextView) row.findViewById(R.id.defaultBillingText);
        TextView plain = (TextView) row.findViewById(R.id.addressText);
        // No bold file: the bold row falls back to the default font, the same cached one.
        assertSame(plain.getTypeface(), bold.getTypeface());
        // The plain row uses a loaded font, not the platform default of a bare TextView.
        assertNotSame(new TextView(activity).getTypeface(), plain.getTypeface());
        TypefacedTextView semiBold = new TypefacedTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.typeface_name, "Raleway-semiBold").build());
        TypefacedTextView styled = new TypefacedTextView(activity);
        styled.setTypeface("Raleway", "semiBold");
        // The attribute Raleway-semiBold and setTypeface("Raleway", "semiBold") resolve to the
        // same cached typeface.
        assertSame(semiBold.getTypeface(), styled.getTypeface());
        assertNotSame(plain.getTypeface(), styled.getTypeface());
        // An unknown family leaves the current typeface in place.
        styled.setTypeface("Missing", null);
        assertSame(semiBold.getTypeface(), styled.getTypeface());

        AristoButton button = new AristoButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#FF00FF00")
                .addAttribute(android.R.attr.textColor, "#FFFF0000").build());
        // The button keeps a black background and white text, whatever colours its attributes
        // give.
        assertEquals(Color.BLACK, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(Color.WHITE, button.getCurrentTextColor());

        // Gold while enabled (no state counts as enabled), grey at 40 % alpha otherwise.
        AristoGradientBackground background = new AristoGradientBackground();
        assertGold(drawn(background, new int[0]));
        assertGold(drawn(background, new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}));
        // Pressed without state_enabled counts as disabled.
        int disabled = drawn(background, new int[]{android.R.attr.state_pressed});
        // 40 % of 255 is 102, and the delta of 2 allows for rounding.
        assertEquals(102, Color.alpha(disabled), 2);
        // Red, green and blue equal within 2 make a grey.
        assertEquals(Color.red(disabled), Color.green(disabled), 2);
        assertEquals(Color.green(disabled), Color.blue(disabled), 2);
    }

    /** The first pixel of the drawable drawn on a 100 x 10 bitmap in that state. */
    private static int drawn(AristoGradientBackground background, int[] state) {
        // ARGB_8888 keeps the alpha channel, which the disabled check reads.
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        background.setState(state);
        background.setBounds(0, 0, 100, 10);
        background.draw(new Canvas(bitmap));
        // Only the corner pixel is read, so the asserts describe the colour at the left edge.
        return bitmap.getPixel(0, 0);
    }

    private static void assertGold(int color) {
        assertEquals(255, Color.alpha(color));
        assertEquals(234, Color.red(color), 8);
        assertEquals(163, Color.green(color), 8);
        assertEquals(8, Color.blue(color), 8);
    }

    @Test
    public void imageViewZoomWrapsBitmapsKeepsItsScalesAndTellsVerticalScroll() {
        ImageViewZoom zoom = new ImageViewZoom(activity);
        // The view is fixed at 200 × 200 so that fitting is easy to predict.
        activity.setContentView(zoom, new ViewGroup.LayoutParams(200, 200));
        Host.idle(100);
        // With no image set, nothing can scroll.
        assertFalse(zoom.canScrollY(1));
        // A 200 × 200 bitmap fills the 200 × 200 view exactly, so neither direction scrolls; the
        // min and max scales of 1 and 6 are set here.
        zoom.setImageBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), null, 1f, 6f);
        Host.idle(100);
        assertFalse(zoom.canScrollY(1));
        assertFalse(zoom.canScrollY(-1));
        // A taller image, shown at the scales kept from the last one, overhangs the view.
        zoom.setImageBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        Host.idle(100);
        assertEquals(400, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getHeight());
        // The max scale of 6 set with the previous bitmap survives a call that gives no scales.
        assertEquals(6f, zoom.getMaxScale(), 0.01f);
        // Scroll is possible both ways, so the tall image does not start flush with its top or
        // bottom edge.
        assertTrue(zoom.canScrollY(1));
        assertTrue(zoom.canScrollY(-1));
    }
}
