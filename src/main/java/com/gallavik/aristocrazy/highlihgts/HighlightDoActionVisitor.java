/*
 * Runs the tap action of a highlight and returns nothing. A category opens a product grid nested
 * in the given fragment, and a section switches the main activity's tab. A web entry starts the
 * web view activity with the resource names of its URL and title, and a lookbook does nothing. The
 * activity, the category tree, the fragment and the main activity all come in through the
 * constructor and are shared by the visit methods.
 */
package com.gallavik.aristocrazy.highlihgts;

import android.app.Activity;
import android.content.Intent;

import com.gallavik.aristocrazy.ActivityMain;
import com.gallavik.aristocrazy.ActivityWebView;
import com.gallavik.aristocrazy.FragmentProductGrid;
import com.gallavik.aristocrazy.R;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.models.ModelCategory;

import java.util.List;

public class HighlightDoActionVisitor implements Visitor<Void> {

    private Activity activity;
    private List<ModelCategory> modelCategoryList;
    private BaseFragment baseFragment;
    private ActivityMain tabbedActivity;

    public HighlightDoActionVisitor(Activity activity, List<ModelCategory> modelCategoryList, BaseFragment baseFragment, ActivityMain tabbedActivity) {
        this.activity = activity;
        this.modelCategoryList = modelCategoryList;
        this.baseFragment = baseFragment;
        this.tabbedActivity = tabbedActivity;
    }

    @Override
    public Void visit(HighlightCategory highlightCategory) {
        // The category is found at any depth of the tree, as the title visitor finds it.
        ModelCategory modelCategory = tabbedActivity.findCategoryById(modelCategoryList, highlightCategory.getCategoryId());
        // An id that matches no category is ignored, so the tap does nothing.
        if (modelCategory != null) {
            baseFragment.startNestedFragment(R.id.fragmentsContainer, FragmentProductGrid.build(modelCategory));
        }

        return null;
    }

    @Override
    public Void visit(HighlightLookbook highlightLookbook) {
        return null;
    }

    @Override
    public Void visit(HighlightSection highlightSection) {
        tabbedActivity.setCurrentTabByTag(highlightSection.getSectionCode());
        return null;
    }

    @Override
    public Void visit(HighlightWeb highlightWeb) {
        Intent intent = new Intent(activity, ActivityWebView.class);
        // Resource names go into the extras as plain strings, not as resolved text or resource
        // ids.
        intent.putExtra(ActivityWebView.URL_RESOURCE_NAME, highlightWeb.getUrlStringResource());
        intent.putExtra(ActivityWebView.TITLE_RESOURCE_NAME, highlightWeb.getTitleStringResource());
        activity.startActivity(intent);
        return null;
    }
}
