/*
 * Visitor over the four highlight kinds, with T as the result type; Visitable.accept picks the
 * overload from the receiver's class.
 */
package com.gallavik.aristocrazy.highlihgts;

public interface Visitor<T> {

    T visit(HighlightCategory highlightCategory);
    T visit(HighlightLookbook highlightLookbook);
    T visit(HighlightSection highlightSection);
    T visit(HighlightWeb highlightWeb);

    interface Visitable {
        <T> T accept(Visitor<T> visitor);
    }

}
