/*
 * Sets up a SOAP call whose response is typed as a list of the customer class the connector's
 * factory makes.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.utils.Parsing;

public class CustomerCustomerList extends SoapApiMethod {
    public CustomerCustomerList(MeetsConnector connector) {
        super(connector, Parsing.listType(connector.customer().getClass()));
    }
}
