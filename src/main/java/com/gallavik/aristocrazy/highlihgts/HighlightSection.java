package com.gallavik.aristocrazy.highlihgts;

/**
 * Switches to the tab whose tag is this section code, e.g. "stores".
 */
public class HighlightSection extends Highlight {

    private String sectionCode;

    public String getSectionCode() {
        return sectionCode;
    }

    public void setSectionCode(String sectionCode) {
        this.sectionCode = sectionCode;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
