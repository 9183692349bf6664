/*
 * Turns the SOAP response, which must be an Integer id, into connector.customer(id), a customer
 * model holding only that id; any other response type throws ClassCastException.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CustomerCustomerCreate extends SoapApiMethod {
    public CustomerCustomerCreate(MeetsConnector connector) {
        super(connector, connector.customer().getClass());
    }

    @Override
    protected Object parseResponse(Object response) throws Exception {
        return connector.customer((int) response);
    }
}
