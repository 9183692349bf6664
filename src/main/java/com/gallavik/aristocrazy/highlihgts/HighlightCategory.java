package com.gallavik.aristocrazy.highlihgts;

/**
 * Opens the product grid of the category with this id.
 */
public class HighlightCategory extends Highlight {

    private int categoryId;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
