package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.utils.Parsing;

/**
 * A list whose element type is the factory's cart shipping class.
 */
public class ShoppingCartShippingList extends SoapApiMethod {
    public ShoppingCartShippingList(MeetsConnector connector) {
        super(connector, Parsing.listType(connector.cartShipping().getClass()));
    }
}
