/*
 * Home screen that loads a fixed list of highlights from a raw JSON resource and shows them in a
 * ListView. The adapter gets each title from HighlightGetTitleVisitor, using the activity's loaded
 * categories, and loads each image from a local resource after the row is posted. Tapping a
 * category highlight opens a product grid for that category only when it has no children; other
 * highlights hand their action to HighlightDoActionVisitor. NavigationListener applies the same
 * leaf-category rule to drawer items. As in the account section, the action bar is set up only
 * while the child back stack is empty.
 */
package com.gallavik.aristocrazy;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nineoldandroids.view.ViewHelper;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.datafragments.DataFragmentCategories;
import com.gallavik.aristocrazy.highlihgts.Highlight;
import com.gallavik.aristocrazy.highlihgts.HighlightCategory;
import com.gallavik.aristocrazy.highlihgts.HighlightDoActionVisitor;
import com.gallavik.aristocrazy.highlihgts.HighlightGetTitleVisitor;
import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.imageFetcher.ImageFactory;
import com.gallavik.meets.models.MeetsCategory;
import com.gallavik.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SectionHome extends BaseFragment implements
        FragmentManager.OnBackStackChangedListener, AdapterView.OnItemClickListener {

    private View mainView;
    private ImageFactory imageFactory;
    private List<Highlight> highlights;
    private ListView highlightsList;
    private View touchableAreaBigHighlight;

    /**
     * Reads straight from the highlights field, which stays null if parsing in onCreate failed.
     */
    private BaseAdapter highlightAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return highlights.size();
        }

        @Override
        public Highlight getItem(int position) {
            return highlights.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since highlights carry no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused as they are; fillView overwrites the title and image
            // each time.
            View view = (convertView == null) ? createView(parent) : convertView;
            fillView(view, position);
            return view;
        }

        private View createView(ViewGroup parent) {
            return View.inflate(getActivity(), R.layout.partial_highlight, null);
        }

        private void fillView(View view, int position) {
            final Highlight hl = getItem(position);

            TextView tv = ViewHolder.get(view, R.id.highlightName);
            final ImageView iv = ViewHolder.get(view, R.id.highlightImage);

            // The title comes from the activity's mDataFragment categories, so it depends on that
            // fragment being set before rows are drawn.
            String title = hl.accept(
                    new HighlightGetTitleVisitor(getActivity(),
                            ((BaseActivity) getActivity()).mDataFragment.mCategories,
                            App.sectionTitles));
            tv.setText(title.toUpperCase());

            // The image starts fully transparent; loading happens separately in the posted
            // runnable below.
            ViewHelper.setAlpha(iv, 0f);

            // Load the image once the view is laid out, and only while still attached
            iv.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable may run after the fragment has detached, when
                    // getActivity() is null and getResources() would fail.
                    if (getActivity()!=null) {
                        imageFactory.loadFromResourceForImageView(getResources(),
                                hl.getLocalImageResourceId(getActivity()), iv);
                    }
                }
            });
        }
    };

    private List<MeetsCategory> categories = new ArrayList<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for the home item leaves it to other handlers instead of passing it to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                return false;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        imageFactory = ((App) getActivity().getApplication()).imageFactory;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The anonymous TypeReference subclass keeps the generic List<Highlight> type
            // available to Jackson at runtime, so each element becomes a Highlight.
            highlights = mapper.readValue(getResources().openRawResource(R.raw.highlights),
                    new TypeReference<List<Highlight>>() {
                    });
        } catch (IOException e) {
        }

        // Registered once per fragment instance and removed in onDestroy, matching the fragment's
        // lifetime rather than the view's.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBarIfNeeded();
    }

    @Override
    public void onDestroy() {

        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupActionBar();
        mainView = inflater.inflate(R.layout.section_home, container, false);
        touchableAreaBigHighlight = mainView.findViewById(R.id.highlightTouchableArea);

        highlightsList = ((ListView) mainView.findViewById(R.id.highlightsList));
        highlightsList.setOnItemClickListener(this);
        highlightsList.setAdapter(highlightAdapter);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupActionBar() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getSupportActionBar();
        activity.setActionBarTitle(getString(R.string.home_section).toUpperCase(), true);
        activity.showHamburgerButton();
    }

    public void onBackStackChanged() {

        setupActionBarIfNeeded();
    }

    @Override
    public String getViewName() {
        return getString(R.string.home_section);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Guards against a failed or empty load before indexing by position.
        if (highlights != null && !highlights.isEmpty()) {
            Highlight hl = highlights.get(position);

            DataFragmentCategories dataFragment = ((BaseActivity) getActivity()).mDataFragment;
            if (dataFragment != null && dataFragment.mCategories != null) {
                if (highlights.get(position) instanceof HighlightCategory) {

                    ModelCategory category = ((BaseActivity) getActivity())
                            .findCategoryById(dataFragment.mCategories,
                                    ((HighlightCategory) hl).getCategoryId());
                    // Only a found leaf category, with null or empty children, opens a grid; a
                    // category with subcategories or an unknown id does nothing here.
                    if (category != null && (category.getChildren() == null || category.getChildren().isEmpty())) {
                        startNestedFragment(R.id.fragmentsContainer,
                                FragmentProductGrid.build(category));
                        ((BaseActivity) getActivity()).closeDrawer();
                    }
                } else {
                    // The visitor receives this fragment and the main activity, so the highlight
                    // type decides which one carries out the action.
                    hl.accept(new HighlightDoActionVisitor(getActivity(), dataFragment.mCategories, this,
                            (ActivityMain) getActivity()));
                }
            }
        }
    }

    private void setupActionBarIfNeeded() {
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            setupActionBar();
        }
    }

    /**
     * Handles drawer taps whose tag holds a category id as an Integer; the tap is only acted on
     * once categories are loaded.
     */
    class NavigationListener implements Drawer.OnDrawerItemClickListener {
        @Override
        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

            DataFragmentCategories dataFragment = ((BaseActivity) getActivity()).mDataFragment;
            if (dataFragment != null && dataFragment.mCategories != null) {
                ModelCategory category = ((BaseActivity) getActivity())
                        .findCategoryById(dataFragment.mCategories, (Integer) drawerItem.getTag());
                // Same leaf rule as onItemClick: a category that has children does not open a
                // grid.
                if (category.getChildren() == null || category.getChildren().size() == 0) {
                    startNestedFragment(R.id.fragmentsContainer,
                            FragmentProductGrid.build(category));

                    ((BaseActivity) getActivity()).closeDrawer();
                }
            }
            // Returns true on every path, whether or not a grid was opened.
            return true;
        }
    }
}
