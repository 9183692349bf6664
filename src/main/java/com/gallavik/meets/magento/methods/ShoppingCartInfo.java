/*
 * Sets up a SOAP call whose response is parsed into the connector factory's cart class.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class ShoppingCartInfo extends SoapApiMethod {
    public ShoppingCartInfo(MeetsConnector connector) {
        super(connector,connector.cart().getClass());
    }
}
