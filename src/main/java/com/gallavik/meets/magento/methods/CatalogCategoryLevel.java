package com.gallavik.meets.magento.methods;

import com.gallavik.meets.Meets;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.utils.Parsing;

/**
 * The response is a list of categories whose element class comes from Meets.category(), not from
 * the connector passed in.
 */
public class CatalogCategoryLevel extends SoapApiMethod {
    public CatalogCategoryLevel(MeetsConnector connector) {
        super(connector, Parsing.listType(Meets.category().getClass()));
    }
}
