/*
 * Supplies the Aristo variants of the Meets product and address models by overriding two factory
 * methods of MeetsMageFactory. Each call builds a new model bound to the given connector.
 */
package com.gallavik.aristoMeets;

import com.gallavik.aristoMeets.magento.models.AristoMeetsMageAddress;
import com.gallavik.aristoMeets.magento.models.AristoMeetsMageProduct;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.models.base.MeetsMageFactory;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsProduct;

public class AristoMeetsMageFactory extends MeetsMageFactory {

    @Override
    public MeetsProduct makeProduct(MeetsConnector connector) {
        return new AristoMeetsMageProduct(connector);
    }

    @Override
    public MeetsAddress makeAddress(MeetsConnector connector) {
        return new AristoMeetsMageAddress(connector);
    }
}
