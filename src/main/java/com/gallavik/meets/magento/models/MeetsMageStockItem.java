/*
 * One product's stock row: the product id, the quantity, and an in-stock flag that is stored as
 * text and read as a boolean through Parsing.isTrue.
 */
package com.gallavik.meets.magento.models;

import com.gallavik.meets.models.MeetsStock;
import com.gallavik.meets.utils.Parsing;

/**
 * One row of catalogInventoryStockItemList.
 */
public class MeetsMageStockItem implements MeetsStock.Item {
    private int product_id;
    private double qty;
    // "1"/"0" or "true"/"false"
    private String is_in_stock;

    @Override
    public int getProductId() {
        return product_id;
    }

    @Override
    public double getQuantity() {
        return qty;
    }

    @Override
    public boolean isInStock() {
        return Parsing.isTrue(is_in_stock);
    }
}
