/*
 * Turns the SOAP response, which must be an Integer id, into connector.address(id), a model
 * holding only that id; any other response type throws ClassCastException.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CustomerAddressCreate extends SoapApiMethod {
    public CustomerAddressCreate(MeetsConnector connector) {
        super(connector, connector.address().getClass());
    }

    @Override
    protected Object parseResponse(Object response) throws Exception {
        return connector.address((int) response);
    }
}
