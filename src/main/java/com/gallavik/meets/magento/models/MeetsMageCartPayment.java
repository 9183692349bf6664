/*
 * Carries the method code and gateway token for MeetsMageCart.attachPaymentMethod, which converts
 * the object into the paymentData map; getCode and setCode work on the field named method, and
 * both setters return this so they chain.
 */
package com.gallavik.meets.magento.models;

import com.gallavik.meets.models.MeetsCart;

/**
 * paymentData of shoppingCartPaymentMethod: the method code and the payment gateway's token.
 */
public class MeetsMageCartPayment implements MeetsCart.Payment {
    private String method;
    private String token;

    @Override
    public String getCode() {
        return method;
    }

    @Override
    public MeetsCart.Payment setCode(String code) {
        method = code;
        return this;
    }

    @Override
    public String getPaymentToken() {
        return token;
    }

    @Override
    public MeetsCart.Payment setPaymentToken(String paymentToken) {
        token = paymentToken;
        return this;
    }
}
