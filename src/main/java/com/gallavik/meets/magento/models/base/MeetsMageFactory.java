/*
 * Builds the Magento model class for each kind that MeetsFactory names. Models that make requests
 * get the given connector. Cart items, payments and shipping ignore the connector argument and are
 * built bare. The stock list overloads turn a single id into a one-element list and hand it to the
 * list maker, so they bypass the plain stock maker.
 */
package com.gallavik.meets.magento.models.base;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.models.MeetsMageAddress;
import com.gallavik.meets.magento.models.MeetsMageCart;
import com.gallavik.meets.magento.models.MeetsMageCartItem;
import com.gallavik.meets.magento.models.MeetsMageCartPayment;
import com.gallavik.meets.magento.models.MeetsMageCartShipping;
import com.gallavik.meets.magento.models.MeetsMageCategory;
import com.gallavik.meets.magento.models.MeetsMageCustomer;
import com.gallavik.meets.magento.models.MeetsMageProduct;
import com.gallavik.meets.magento.models.MeetsMageProductCollection;
import com.gallavik.meets.magento.models.MeetsMageStockItemList;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCategory;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.MeetsStock;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the Magento models. The id overloads go through the plain makers, so a subclass that
 * overrides a plain maker gets its class for both.
 */
public class MeetsMageFactory implements MeetsFactory {

    @Override
    public MeetsProduct makeProduct(MeetsConnector connector) {
        return new MeetsMageProduct(connector);
    }

    @Override
    public MeetsProduct makeProduct(MeetsConnector connector, int productId) {
        // setId returns the model, so the chain gives back the same instance the plain maker
        // built.
        return makeProduct(connector).setId(productId);
    }

    @Override
    public MeetsCollection<MeetsProduct> makeProductCollection(MeetsConnector connector) {
        // A new collection starts at page 1 with no params and no limit.
        return new MeetsMageProductCollection(connector);
    }

    @Override
    public MeetsCategory makeCategory(MeetsConnector connector) {
        return new MeetsMageCategory(connector);
    }

    @Override
    public MeetsCategory makeCategory(MeetsConnector connector, int categoryId) {
        return makeCategory(connector).setId(categoryId);
    }

    @Override
    public MeetsCustomer makeCustomer(MeetsConnector connector) {
        return new MeetsMageCustomer(connector);
    }

    @Override
    public MeetsCustomer makeCustomer(MeetsConnector connector, int customerId) {
        return makeCustomer(connector).setId(customerId);
    }

    @Override
    public MeetsAddress makeAddress(MeetsConnector connector) {
        return new MeetsMageAddress(connector);
    }

    @Override
    public MeetsAddress makeAddress(MeetsConnector connector, int addressId) {
        return makeAddress(connector).setId(addressId);
    }

    @Override
    public MeetsCart makeCart(MeetsConnector connector) {
        return new MeetsMageCart(connector);
    }

    @Override
    public MeetsCart makeCart(MeetsConnector connector, int cartId) {
        return makeCart(connector).setId(cartId);
    }

    @Override
    public MeetsCart.Item makeCartItem(MeetsConnector connector) {
        // The connector argument is unused; the item gets none.
        return new MeetsMageCartItem();
    }

    @Override
    public MeetsCart.Item makeCartItem(MeetsConnector connector, MeetsProduct product) {
        // Built from the product, again without the connector.
        return new MeetsMageCartItem(product);
    }

    @Override
    public MeetsCart.Payment makeCartPayment(MeetsConnector connector) {
        // The connector argument is unused here too.
        return new MeetsMageCartPayment();
    }

    @Override
    public MeetsCart.Shipping makeCartShipping(MeetsConnector connector) {
        return new MeetsMageCartShipping();
    }

    @Override
    public MeetsStock.ItemList makeStockItemList(MeetsConnector connector) {
        return new MeetsMageStockItemList(connector);
    }

    @Override
    public MeetsStock.ItemList makeStockItemList(MeetsConnector connector, int productId) {
        // For id 7 this builds [7] and passes it to the list overload, so overriding that overload
        // also covers this one; overriding only the plain stock maker does not.
        List<Integer> productIds = new ArrayList<Integer>();
        productIds.add(productId);
        return makeStockItemList(connector, productIds);
    }

    @Override
    public MeetsStock.ItemList makeStockItemList(MeetsConnector connector, List<Integer> productIds) {
        // The constructor copies productIds, so the caller may reuse its list.
        return new MeetsMageStockItemList(connector, productIds);
    }
}
