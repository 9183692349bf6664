/*
 * Base type for highlight entries that Jackson reads from JSON, picking the concrete subclass from
 * the "type" property. Each entry can carry a local image name and a map of remote images, and
 * each subclass implements accept so that a visitor can act on it by kind.
 */
package com.gallavik.aristocrazy.highlihgts;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * A "type" of "category", "lookbook", "section" or "web" maps to the matching subclass listed
 * here.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(name = "category", value = HighlightCategory.class),
        @JsonSubTypes.Type(name = "lookbook", value = HighlightLookbook.class),
        @JsonSubTypes.Type(name = "section", value = HighlightSection.class),
        @JsonSubTypes.Type(name = "web", value = HighlightWeb.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public abstract class Highlight implements Visitor.Visitable {

    private String localImage;
    private Map<String, String> remoteImages;
    private int localImageResourceId;

    public String getLocalImage() {
        return localImage;
    }

    public void setLocalImage(String localImage) {
        this.localImage = localImage;
    }

    public Map<String, String> getRemoteImages() {
        return remoteImages;
    }

    public void setRemoteImages(Map<String, String> remoteImages) {
        this.remoteImages = remoteImages;
    }


    public int getLocalImageResourceId() {
        return localImageResourceId;
    }

    // Looks up localImage as a drawable name in the app's own package. Resources.getIdentifier
    // returns 0 when no drawable has that name.
    public int getLocalImageResourceId(Context context) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        return resources.getIdentifier(localImage, "drawable", packageName);
    }
}
