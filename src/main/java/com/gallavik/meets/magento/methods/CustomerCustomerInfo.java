/*
 * Sets up a SOAP call whose response is parsed into the connector factory's customer class.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CustomerCustomerInfo extends SoapApiMethod {
    public CustomerCustomerInfo(MeetsConnector connector) {
        super(connector, connector.customer().getClass());
    }
}
