/*
 * Fetches the stock of a set of product ids through CatalogInventoryStockItemList, sending them as
 * the "products" param, and replaces the held list with the result. fetch(int) first narrows the
 * ids to that single product. The ids are fixed when fetch is called.
 */
package com.gallavik.meets.magento.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.CatalogInventoryStockItemList;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsStock;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock of the given products.
 */
public class MeetsMageStockItemList extends MeetsMageModel<MeetsStock.ItemList> implements MeetsStock.ItemList {
    private List<Integer> productIds = new ArrayList<Integer>();
    @JsonDeserialize(contentAs = MeetsMageStockItem.class)
    private List<MeetsStock.Item> list = new ArrayList<MeetsStock.Item>();

    public MeetsMageStockItemList() {
    }

    public MeetsMageStockItemList(MeetsConnector connector) {
        super(connector);
    }

    public MeetsMageStockItemList(MeetsConnector connector, List<Integer> productIds) {
        super(connector);
        // Copied, so later changes to the caller's list do not change which ids are fetched.
        this.productIds = new ArrayList<Integer>(productIds);
    }

    @Override
    public MeetsStock.ItemList fetch(int productId) {
        // A new list rather than a cleared one, so ids already captured by an earlier fetch stay
        // as they were.
        productIds = new ArrayList<Integer>();
        productIds.add(productId);
        return fetch();
    }

    @Override
    public MeetsStock.ItemList fetch() {
        // Captured now; done replaces list whole instead of merging, so stock from earlier fetches
        // is dropped.
        final List<Integer> ids = productIds;
        return request(new ApiMethodModelHelper.Request<List<MeetsStock.Item>>() {
            @Override
            public ApiMethod<List<MeetsStock.Item>> method() {
                return new CatalogInventoryStockItemList(getConnector()).addParam("products", ids);
            }

            @Override
            public void done(List<MeetsStock.Item> result) {
                list = result;
            }
        });
    }

    @Override
    public List<MeetsStock.Item> getList() {
        return list;
    }
}
