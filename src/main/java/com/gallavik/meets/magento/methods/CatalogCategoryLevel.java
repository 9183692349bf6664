package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.utils.Parsing;

/**
 * The response is a list of categories of the class the connector's factory makes.
 */
public class CatalogCategoryLevel extends SoapApiMethod {
    public CatalogCategoryLevel(MeetsConnector connector) {
        super(connector, Parsing.listType(connector.category().getClass()));
    }
}
