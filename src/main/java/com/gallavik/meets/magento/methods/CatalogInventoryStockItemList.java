/*
 * Sets up a SOAP call whose response is typed as a list of MeetsMageStockItem, a fixed class not
 * taken from the factory.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.magento.models.MeetsMageStockItem;
import com.gallavik.meets.utils.Parsing;

public class CatalogInventoryStockItemList extends SoapApiMethod {
    public CatalogInventoryStockItemList(MeetsConnector connector) {
        super(connector, Parsing.listType(MeetsMageStockItem.class));
    }
}
