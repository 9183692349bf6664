/*
 * Highlight kind with no fields of its own; it sends visitors to their lookbook case.
 */
package com.gallavik.aristocrazy.highlihgts;

public class HighlightLookbook extends Highlight{

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
