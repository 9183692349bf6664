package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class ShoppingCartOrder extends SoapApiMethod {
    public ShoppingCartOrder(MeetsConnector connector) {
        // The result is the new order's increment id.
        super(connector, String.class);
    }
}
