package com.gallavik.meets.magento.methods;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.SoapApiMethod;

public class ShoppingCartPaymentMethod extends SoapApiMethod {
    public ShoppingCartPaymentMethod(MeetsConnector connector) {
        // The result is read as a Boolean success flag.
        super(connector, Boolean.class);
    }
}
