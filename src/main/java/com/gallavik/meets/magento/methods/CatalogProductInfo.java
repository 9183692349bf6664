/*
 * Sets up a SOAP call whose response is parsed into the connector factory's product class.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CatalogProductInfo extends SoapApiMethod {
    public CatalogProductInfo(MeetsConnector connector) {
        super(connector, connector.product().getClass());
    }
}
