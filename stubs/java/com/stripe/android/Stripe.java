/*
 * Stand-in for Stripe's client (com.stripe.android.Stripe). Stripe is an outside billing service,
 * and the served versions (1.0.3, 1.1.1) lack the 11-argument Card constructor the app calls.
 * No card is charged here: every token request is answered unpaid, through onError on the main
 * thread, as the real client answers a refused request.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {

    public void createToken(Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception("Payment not available: the card was not charged"));
            }
        });
    }
}
