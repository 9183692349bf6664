package com.gallavik.aristocrazy;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: makes the Stripe stand-in answer paid, with a token, on the main thread. Used with
 * {@code @Config(shadows = PaidStripe.class, instrumentedPackages = {"com.stripe.android"})}.
 */
@Implements(Stripe.class)
public class PaidStripe {

    @Implementation
    public void createToken(Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new Token("tok_test_paid"));
            }
        });
    }
}
