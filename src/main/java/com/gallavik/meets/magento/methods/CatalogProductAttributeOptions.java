/*
 * Sets up a SOAP call whose response is typed as a list of plain maps, so the options stay untyped
 * key-value data.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.utils.Parsing;

import java.util.Map;

public class CatalogProductAttributeOptions extends SoapApiMethod {
    public CatalogProductAttributeOptions(MeetsConnector connector) {
        super(connector, Parsing.listType(Map.class));
    }
}
