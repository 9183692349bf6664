/*
 * Highlight that links to a web page. It holds the names of string resources for the URL and the
 * title rather than the text itself, and visitors resolve or pass on those names.
 */
package com.gallavik.aristocrazy.highlihgts;

public class HighlightWeb extends Highlight {

    private String urlStringResource;
    private String titleStringResource;

    public String getUrlStringResource() {
        return urlStringResource;
    }

    public void setUrlStringResource(String urlStringResource) {
        this.urlStringResource = urlStringResource;
    }

    public String getTitleStringResource() {
        return titleStringResource;
    }

    public void setTitleStringResource(String titleStringResource) {
        this.titleStringResource = titleStringResource;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
