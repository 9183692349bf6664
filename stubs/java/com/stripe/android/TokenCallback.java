/*
 * Stand-in for Stripe's token callback (com.stripe.android.TokenCallback); see Stripe for why.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

    void onSuccess(Token token);

    void onError(Exception error);
}
