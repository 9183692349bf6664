/*
 * Sets up a SOAP call whose response is parsed as a boxed Boolean.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CustomerCustomerUpdate extends SoapApiMethod {
    public CustomerCustomerUpdate(MeetsConnector connector) {
        super(connector, Boolean.class);
    }
}
