/*
 * Sets up a SOAP call whose response is parsed into the connector factory's address class.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CustomerAddressInfo extends SoapApiMethod {
    public CustomerAddressInfo(MeetsConnector connector) {
        super(connector, connector.address().getClass());
    }
}
