/*
 * Stand-in for Stripe's card token (com.stripe.android.model.Token); see com.stripe.android.Stripe
 * for why. A plain holder of the token id.
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
