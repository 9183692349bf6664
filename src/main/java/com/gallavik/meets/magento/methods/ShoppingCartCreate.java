/*
 * Turns the SOAP response, which must be an Integer id, into connector.cart(id), a cart model
 * holding only that id; any other response type throws ClassCastException.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class ShoppingCartCreate extends SoapApiMethod {
    public ShoppingCartCreate(MeetsConnector connector) {
        super(connector, connector.cart().getClass());
    }

    @Override
    protected Object parseResponse(Object response) throws Exception {
        return connector.cart((int) response);
    }
}
