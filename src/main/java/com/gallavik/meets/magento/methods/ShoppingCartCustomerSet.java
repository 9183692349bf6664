/*
 * Sets up a SOAP call whose response type is the primitive boolean class.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class ShoppingCartCustomerSet extends SoapApiMethod {
    public ShoppingCartCustomerSet(MeetsConnector connector) {
        super(connector, boolean.class);
    }
}
