/*
 * Mirrors a Magento shopping-cart quote and drives it through the shoppingCart API calls: create
 * or fetch, add and remove products, attach a customer, addresses, a shipping method and a payment
 * method, then order. Each action wraps an ApiMethod in a Request handed to request. method()
 * builds the call with the quote id, and done, where present, copies the reply into local fields.
 * The quote id is the state all calls share, so create, fetch or setId has to come before the
 * rest. After a line is added or removed, the subtotal is recomputed here from the local lines
 * rather than read back from the server, and every action returns the cart so calls can be
 * chained.
 */
package com.gallavik.meets.magento.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.ShoppingCartCreate;
import com.gallavik.meets.magento.methods.ShoppingCartCustomerAddresses;
import com.gallavik.meets.magento.methods.ShoppingCartCustomerSet;
import com.gallavik.meets.magento.methods.ShoppingCartInfo;
import com.gallavik.meets.magento.methods.ShoppingCartOrder;
import com.gallavik.meets.magento.methods.ShoppingCartPaymentMethod;
import com.gallavik.meets.magento.methods.ShoppingCartProductAdd;
import com.gallavik.meets.magento.methods.ShoppingCartProductRemove;
import com.gallavik.meets.magento.methods.ShoppingCartShippingList;
import com.gallavik.meets.magento.methods.ShoppingCartShippingMethod;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.utils.Parsing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Magento quote. The lines added here are kept with their product and configuration; a cart
 * fetched by id holds the lines as shoppingCartInfo lists them.
 */
public class MeetsMageCart extends MeetsMageModel<MeetsCart> implements MeetsCart {
    /**
     * Stays 0 until create, fetch or setId gives it a value, and every method() below reads it
     * when it builds its call.
     */
    private int quote_id;
    private double subtotal;
    private double grand_total;
    /**
     * Replies fill this list with MeetsMageCartItem objects, and addItem casts every line back to
     * that class while it searches for a match.
     */
    @JsonDeserialize(contentAs = MeetsMageCartItem.class)
    private List<MeetsCart.Item> items = new ArrayList<MeetsCart.Item>();

    /**
     * Empty until fetchShippingMethods replaces it with the server's list; create empties it
     * again.
     */
    @JsonDeserialize(contentAs = MeetsMageCartShipping.class)
    private List<MeetsCart.Shipping> shippingMethods = new ArrayList<MeetsCart.Shipping>();
    /**
     * Set only by attachShippingMethod once its call is done; create sets it back to null.
     */
    @JsonDeserialize(as = MeetsMageCartShipping.class)
    private MeetsCart.Shipping attachedShippingMethod;
    /**
     * Holds the reply of order and is null until then.
     */
    private String orderId;

    public MeetsMageCart() {
    }

    public MeetsMageCart(MeetsConnector connector) {
        super(connector);
    }

    /**
     * Every request needs the cart id that create sets, so each waits for the one before.
     */
    @Override
    protected <RESULT> MeetsCart request(ApiMethodModelHelper.Request<RESULT> request) {
        nextWaitForPrevious();
        return super.request(request);
    }

    @Override
    public int getId() {
        return quote_id;
    }

    @Override
    public MeetsCart setId(int id) {
        quote_id = id;
        return this;
    }

    @Override
    public MeetsCart create() {
        return request(new ApiMethodModelHelper.Request<MeetsCart>() {
            @Override
            public ApiMethod<MeetsCart> method() {
                return new ShoppingCartCreate(getConnector());
            }

            @Override
            public void done(MeetsCart created) {
                // Every local field is reset to an empty quote, so a cart object reused for a
                // second create keeps nothing of the first; only the id comes from the reply.
                quote_id = created.getId();
                subtotal = 0;
                grand_total = 0;
                items = new ArrayList<MeetsCart.Item>();
                shippingMethods = new ArrayList<MeetsCart.Shipping>();
                attachedShippingMethod = null;
                orderId = null;
            }
        });
    }

    @Override
    public MeetsCart fetch(int cartId) {
        // The id is stored before the request so that method() builds shoppingCartInfo with it,
        // and nothing here resets it if the call fails.
        quote_id = cartId;
        return request(new ApiMethodModelHelper.Request<MeetsMageCart>() {
            @Override
            public ApiMethod<MeetsMageCart> method() {
                return new ShoppingCartInfo(getConnector()).addParam("quoteId", quote_id);
            }

            @Override
            public void done(MeetsMageCart cart) {
                // Only the totals and lines are taken from the reply; the shipping methods, the
                // attached method and the order id keep their current values.
                subtotal = cart.subtotal;
                grand_total = cart.grand_total;
                items = cart.items;
            }
        });
    }

    @Override
    public List<MeetsCart.Item> getItems() {
        return items;
    }

    @Override
    public double getItemsTotalQuantity() {
        // Only lines with parent item id 0 are counted, so child lines listed under a parent are
        // skipped: a parent of 2 with its child of 2 and a plain line of 1 give 3.
        double quantity = 0;
        for (MeetsCart.Item item : items) {
            if (item.getParentItemId() == 0) quantity += item.getQuantity();
        }
        return quantity;
    }

    @Override
    public double getSubtotal() {
        return subtotal;
    }

    @Override
    public double getTotal() {
        return grand_total;
    }

    private void computeSubtotal() {
        // Sums price times quantity over all lines, child lines included, so lines of 10 x 3 and 5
        // x 2 give 40. Only subtotal is rebuilt; grand_total keeps the value from the last create
        // or fetch.
        subtotal = 0;
        for (MeetsCart.Item item : items) {
            subtotal += item.getPrice() * item.getQuantity();
        }
    }

    private ApiMethod<Boolean> withProductData(ApiMethod<Boolean> method, MeetsMageCartItem item, double quantity) {
        // Each productsData carries a single line, with the quantity passed here rather than the
        // line's own qty.
        return method.addParam("quoteId", quote_id)
                .addParam("productsData", Collections.singletonList(item.toProductData(quantity)));
    }

    @Override
    public MeetsCart addItem(MeetsProduct product, final double quantity) {
        // The line is built before the call, so its product, configuration and price are those in
        // effect when addItem is invoked.
        final MeetsMageCartItem newItem = (MeetsMageCartItem) getConnector().cartItem(product);
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @Override
            public ApiMethod<Boolean> method() {
                return withProductData(new ShoppingCartProductAdd(getConnector()), newItem, quantity);
            }

            @Override
            public void done(Boolean result) {
                // In done, a line with the same product and options takes the quantity, and with
                // several matches the last one wins. A new line starts at qty 0, so adding 2 with
                // no match gives a line of 2, and adding 2 to an existing line of 1 gives 3.
                MeetsMageCartItem line = newItem;
                for (MeetsCart.Item item : items) {
                    if (((MeetsMageCartItem) item).isSameLine(newItem)) line = (MeetsMageCartItem) item;
                }
                if (line == newItem) items.add(newItem);
                line.addQuantity(quantity);
                computeSubtotal();
            }
        });
    }

    @Override
    public MeetsCart removeItem(final MeetsCart.Item item) {
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @Override
            public ApiMethod<Boolean> method() {
                // The line's full current quantity is sent.
                return withProductData(new ShoppingCartProductRemove(getConnector()), (MeetsMageCartItem) item,
                        item.getQuantity());
            }

            @Override
            public void done(Boolean result) {
                // List.remove uses equals, which MeetsMageCartItem does not override, so only the
                // very object held in items is removed; a copy leaves the list unchanged.
                items.remove(item);
                computeSubtotal();
            }
        });
    }

    /**
     * customerData of shoppingCartCustomerSet: the mode and the customer's known fields.
     */
    private Map<String, Object> customerData(String mode, MeetsCustomer customer) {
        // customer_id is sent only for an existing customer, and website and store come from the
        // connector. Removing null values drops any field the customer lacks, such as an unset VAT
        // number.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("mode", mode);
        if (!customer.isNew()) data.put("customer_id", customer.getId());
        data.put("email", customer.getEmail());
        data.put("firstname", customer.getFirstName());
        data.put("lastname", customer.getLastName());
        data.put("taxvat", customer.getVatNumber());
        data.put("website_id", mageConnector().getWebsiteId());
        data.put("store_id", mageConnector().getStoreId());
        data.values().removeAll(Collections.singleton(null));
        return data;
    }

    private MeetsCart setCustomer(final String mode, final MeetsCustomer customer) {
        // This call has no done, so nothing local records which customer is attached.
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @SuppressWarnings("unchecked")
            @Override
            public ApiMethod<Boolean> method() {
                return new ShoppingCartCustomerSet(getConnector()).addParam("quoteId", quote_id)
                        .addParam("customerData", customerData(mode, customer));
            }
        });
    }

    @Override
    public MeetsCart attachCustomer(MeetsCustomer customer) {
        return setCustomer("customer", customer);
    }

    @Override
    public MeetsCart attachCustomerAsGuest(MeetsCustomer customer) {
        return setCustomer("guest", customer);
    }

    @Override
    public MeetsCart attachAddresses(MeetsAddress billingAddress, MeetsAddress shippingAddress) {
        // The address maps are built when attachAddresses is called, billing first and shipping
        // second, so later edits to the address objects are not sent.
        final List<Map<String, Object>> addressData = new ArrayList<Map<String, Object>>();
        addressData.add(addressData("billing", billingAddress));
        addressData.add(addressData("shipping", shippingAddress));
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @SuppressWarnings("unchecked")
            @Override
            public ApiMethod<Boolean> method() {
                return new ShoppingCartCustomerAddresses(getConnector()).addParam("quoteId", quote_id)
                        .addParam("customerAddressData", addressData);
            }
        });
    }

    private static Map<String, Object> addressData(String mode, MeetsAddress address) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("mode", mode);
        // Entries from toAddressData are put in after mode, so a mode key there would replace it;
        // an address of another implementation fails the cast.
        data.putAll(((MeetsMageAddress) address).toAddressData());
        return data;
    }

    @Override
    public MeetsCart fetchShippingMethods() {
        return request(new ApiMethodModelHelper.Request<List<MeetsCart.Shipping>>() {
            @Override
            public ApiMethod<List<MeetsCart.Shipping>> method() {
                return new ShoppingCartShippingList(getConnector()).addParam("quoteId", quote_id);
            }

            @Override
            public void done(List<MeetsCart.Shipping> result) {
                // The list from the reply is stored as it comes and replaces any earlier one.
                shippingMethods = result;
            }
        });
    }

    @Override
    public List<MeetsCart.Shipping> getShippingMethods() {
        return shippingMethods;
    }

    @Override
    public MeetsCart attachShippingMethod(final MeetsCart.Shipping shipping) {
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @Override
            public ApiMethod<Boolean> method() {
                // Only the method's code is sent; the object itself is stored in done once the
                // call returns.
                return new ShoppingCartShippingMethod(getConnector()).addParam("quoteId", quote_id)
                        .addParam("shippingMethod", shipping.getCode());
            }

            @Override
            public void done(Boolean result) {
                attachedShippingMethod = shipping;
            }
        });
    }

    @Override
    public MeetsCart.Shipping getAttachedShippingMethod() {
        return attachedShippingMethod;
    }

    @Override
    public MeetsCart attachPaymentMethod(MeetsCart.Payment payment) {
        // The server mapper converts the payment to a map at call time, so later changes to the
        // payment object are not sent.
        final Map<?, ?> paymentData = Parsing.serverMapper().convertValue(payment, LinkedHashMap.class);
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @Override
            public ApiMethod<Boolean> method() {
                return new ShoppingCartPaymentMethod(getConnector()).addParam("quoteId", quote_id)
                        .addParam("paymentData", paymentData);
            }
        });
    }

    @Override
    public MeetsCart order() {
        return request(new ApiMethodModelHelper.Request<String>() {
            @Override
            public ApiMethod<String> method() {
                return new ShoppingCartOrder(getConnector()).addParam("quoteId", quote_id);
            }

            @Override
            public void done(String result) {
                // The string reply of the order call becomes the order id; nothing else is
                // cleared, so the cart still holds its lines and totals.
                orderId = result;
            }
        });
    }

    @Override
    public String getOrderId() {
        return orderId;
    }
}
