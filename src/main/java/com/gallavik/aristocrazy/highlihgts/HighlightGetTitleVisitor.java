/*
 * Works out the display title for a highlight. Category titles come from a depth-first search of
 * the category tree, and section titles come from the sectionTitles map, keyed by section code.
 * Web titles are read from the string resource named in the entry, and lookbooks get a fixed
 * label.
 */
package com.gallavik.aristocrazy.highlihgts;

import android.app.Activity;

import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.meets.utils.StringUtils;
import com.gallavik.utils.ResourcesUtils;

import java.util.List;
import java.util.Map;

public class HighlightGetTitleVisitor implements Visitor<String> {

    private Activity activity;
    private Map<String, String> sectionTitles;
    private List<ModelCategory> categoryList;

    public HighlightGetTitleVisitor(Activity activity, List<ModelCategory> categoryList, Map<String, String> sectionTitles) {
        this.activity = activity;
        this.categoryList = categoryList;
        this.sectionTitles = sectionTitles;
    }

    @Override
    public String visit(HighlightCategory highlightCategory) {
        // With no categories loaded (their preload failed) the title is empty, as for a miss.
        return categoryList != null ? search(highlightCategory, categoryList) : "";
    }

    /**
     * Searches depth-first in list order and tests each category before its children, so the first
     * match in pre-order wins. An empty string means no match at every level.
     */
    public String search(HighlightCategory highlightCategory, List<ModelCategory> categoryList) {
        for (ModelCategory modelCategory: categoryList) {
            if (modelCategory.getId() == highlightCategory.getCategoryId()) {
                return modelCategory.getName();
            }

            if (modelCategory.getChildren() != null && modelCategory.getChildren().size() != 0) {
                String name = search(highlightCategory, modelCategory.getChildren());
                // An empty result from a subtree means the loop keeps scanning the siblings. For
                // example, with id 7 nested under the second root, the first root's subtree
                // returns "" and the loop moves on.
                if (!name.isEmpty()) {
                    return name;
                }
            }
        }

        return "";
    }

    @Override
    public String visit(HighlightLookbook highlightLookbook) {
        return "Lookbook";
    }

    @Override
    public String visit(HighlightSection highlightSection) {
        return StringUtils.safeValueOf(sectionTitles.get(highlightSection.getSectionCode()));
    }

    @Override
    public String visit(HighlightWeb highlightWeb) {
        return activity.getString(ResourcesUtils.getStringResourceId(highlightWeb.getTitleStringResource(), activity));
    }
}
