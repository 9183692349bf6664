/*
 * Like category info, the response type is the class of connector.category(), so it follows the
 * factory.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class CatalogCategoryTree extends SoapApiMethod {
    public CatalogCategoryTree(MeetsConnector connector) {
        super(connector, connector.category().getClass());
    }
}
