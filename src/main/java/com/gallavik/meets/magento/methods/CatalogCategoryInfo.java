/*
 * Sets up a SOAP call whose response is parsed into the connector factory's category class.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CatalogCategoryInfo extends SoapApiMethod {
    public CatalogCategoryInfo(MeetsConnector connector) {
        super(connector, connector.category().getClass());
    }
}
