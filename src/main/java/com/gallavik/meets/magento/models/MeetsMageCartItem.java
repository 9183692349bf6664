/*
 * Represents one cart line, either filled from a shoppingCartInfo reply or built from a product
 * with its chosen configuration. MeetsMageCart uses toProductData for request payloads, isSameLine
 * to merge repeated adds of the same line, and addQuantity to raise qty once an add returns.
 */
package com.gallavik.meets.magento.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsProduct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cart line: as shoppingCartInfo lists it, or made locally from a product and its chosen
 * configuration.
 */
public class MeetsMageCartItem implements MeetsCart.Item {
    private int item_id;
    /**
     * Nothing here sets item_id or parent_item_id, so a line built from a product keeps 0 for both
     * and counts as a top-level line.
     */
    private int parent_item_id;
    private int product_id;
    private String sku;
    private String name;
    private double qty;
    private double price;

    /**
     * Jackson skips this field when it reads or writes the line, so it lives only in memory.
     */
    @JsonIgnore
    private MeetsProduct relatedProduct;
    private MeetsMageProductConfigurationsData.Configuration configuration;

    public MeetsMageCartItem() {
    }

    public MeetsMageCartItem(MeetsProduct product) {
        // qty stays 0 here. The price is the configured one when a configuration is set and the
        // base price otherwise, and a configuration of another class fails the cast.
        relatedProduct = product;
        product_id = product.getId();
        sku = product.getSku();
        name = product.getName();
        configuration = (MeetsMageProductConfigurationsData.Configuration) product.getConfiguration();
        price = configuration != null ? product.getPriceOfConfiguration(configuration) : product.getPrice();
    }

    /**
     * The line as productsData of shoppingCartProductAdd/Remove; a configurable product names its
     * options as super_attribute (attribute id and option id pairs).
     */
    Map<String, Object> toProductData(double quantity) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("product_id", product_id);
        data.put("sku", sku);
        // The quantity passed in is sent, not qty. A configuration that maps attribute 92 to
        // option 15 adds super_attribute [{key 92, value 15}], one pair for each map entry in the
        // map's order.
        data.put("qty", quantity);
        if (configuration != null) {
            List<Map<String, Object>> superAttribute = new ArrayList<Map<String, Object>>();
            for (Map.Entry<Integer, Integer> option : configuration.getAttributeOptionMap().entrySet()) {
                Map<String, Object> pair = new LinkedHashMap<String, Object>();
                pair.put("key", option.getKey());
                pair.put("value", option.getValue());
                superAttribute.add(pair);
            }
            data.put("super_attribute", superAttribute);
        }
        return data;
    }

    /**
     * Same product and the same options.
     */
    boolean isSameLine(MeetsMageCartItem other) {
        if (product_id != other.product_id) return false;
        // With no configuration on either side, two lines of the same product match, and when only
        // one side has a configuration they never match. Otherwise the option maps are compared
        // with Map.equals, so entry order does not matter.
        if (configuration == null || other.configuration == null) return configuration == other.configuration;
        return configuration.getAttributeOptionMap().equals(other.configuration.getAttributeOptionMap());
    }

    void addQuantity(double quantity) {
        qty += quantity;
    }

    @Override
    public int getProductId() {
        return product_id;
    }

    @Override
    public int getParentItemId() {
        return parent_item_id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getQuantity() {
        return qty;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public MeetsProduct getRelatedProduct() {
        return relatedProduct;
    }

    @Override
    public MeetsProduct.Configuration getConfiguration() {
        return configuration;
    }
}
