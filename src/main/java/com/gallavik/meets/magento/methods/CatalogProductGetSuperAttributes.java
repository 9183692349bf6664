/*
 * Sets up a SOAP call parsed into the fixed MeetsMageProductConfigurationsData class, using
 * SoapApiMethod's three-argument constructor with true as its third argument.
 */
package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;
import com.gallavik.meets.magento.models.MeetsMageProductConfigurationsData;

/**
 * catalogProductGetSuperAttributes
 */

public class CatalogProductGetSuperAttributes extends SoapApiMethod {
    public CatalogProductGetSuperAttributes(MeetsConnector connector) {
        super(connector, MeetsMageProductConfigurationsData.class, true);
    }
}
