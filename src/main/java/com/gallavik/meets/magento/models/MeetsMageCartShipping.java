package com.gallavik.meets.magento.models;

import com.gallavik.meets.models.MeetsCart;

/**
 * A shipping method as shoppingCartShippingList gives it.
 */
public class MeetsMageCartShipping implements MeetsCart.Shipping {
    private String code;
    private String carrier_title;
    private String method_title;
    private double price;

    @Override
    public String getCode() {
        return code;
    }

    /**
     * The method's title, or the carrier's when it has none.
     */
    @Override
    public String getTitle() {
        return method_title != null && method_title.length() > 0 ? method_title : carrier_title;
    }

    @Override
    public double getPrice() {
        return price;
    }
}
