/*
 * Process-wide static holders for the wishlist, cart and customer; each stays null until some code
 * assigns it.
 */
package com.gallavik.aristocrazy.base;

import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;

public class State {

    public static MeetsCollection<MeetsProduct> wishlist;
    public static MeetsCart cart;
    public static MeetsCustomer customer;

}
