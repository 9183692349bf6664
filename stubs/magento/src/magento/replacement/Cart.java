/*
 * Part of the replacement for the shop's Magento 1 server (its SOAP v2 API, categories API, shops
 * feed and image host), which cannot be had here. The shoppingCart* operations on a quote of the
 * Store: items with their configuration, customer, addresses, shipping, payment, totals and order.
 */
package magento.replacement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Cart {

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> q) {
        return (List<Map<String, Object>>) q.get("items");
    }

    /** The super attribute choice of a product entry, super_attribute: [{key: attribute id, value: option id}]. */
    static Map<Integer, Integer> configuration(Map<String, Object> entry) {
        Map<Integer, Integer> config = new TreeMap<Integer, Integer>();
        for (Object pair : Store.list(entry.get("super_attribute"))) {
            Map<String, Object> m = Store.map(pair);
            config.put(Store.id(m.get("key"), 1021, "Product's data is not valid."),
                    Store.id(m.get("value"), 1021, "Product's data is not valid."));
        }
        return config;
    }

    /** The line of a top-level product with that configuration, or null. */
    private static Map<String, Object> line(Map<String, Object> q, int productId, Map<Integer, Integer> config) {
        for (Map<String, Object> item : items(q)) {
            if (item.get("parent_item_id") == null && item.get("product_id").equals(productId)
                    && (config.isEmpty() || config.equals(item.get("_config")))) return item;
        }
        return null;
    }

    static void addProducts(Store store, Map<String, Object> q, List<Object> entries) {
        if (entries.isEmpty()) throw new Soap.Fault(1021, "Product's data is not valid.");
        for (Object o : entries) {
            Map<String, Object> entry = Store.map(o);
            Store.Product p = store.product(entry.get("product_id") != null ? entry.get("product_id") : entry.get("sku"));
            Map<Integer, Integer> config = configuration(entry);
            // A configurable product is sold as the child that the choice picks.
            Store.Product simple = p.children.isEmpty() && p.parent == 0 ? p : null;
            for (Store.Product child : p.children) {
                // A child is picked only when the choice names exactly one attribute. Magento's
                // configurable products can also be chosen by several attributes at once; here
                // such a choice matches no child, so unless the product is plain it ends in fault
                // 1022.
                if (config.size() == 1 && Integer.valueOf(child.option).equals(config.get(child.attribute))) simple = child;
            }
            if (simple == null) throw new Soap.Fault(1022, "Product(s) could not be added. Please specify the product's option(s).");
            double qty = entry.get("qty") == null ? 1 : Store.d(entry.get("qty"));
            if (qty <= 0) throw new Soap.Fault(1021, "Product's data is not valid.");
            Map<String, Object> item = line(q, p.id, config);
            double inCart = item == null ? 0 : Store.d(item.get("qty"));
            if (inCart + qty > simple.qty) {
                throw new Soap.Fault(1022, "Product(s) could not be added. The requested quantity for \"" + p.name
                        + "\" is not available.");
            }
            if (item == null) {
                item = Store.m("item_id", store.nextItem++, "product_id", p.id, "parent_item_id", null, "sku", simple.sku,
                        "name", p.name, "product_type", p.type, "price", simple.price, "_config", config);
                items(q).add(item);
                if (simple != p) {
                    items(q).add(Store.m("item_id", store.nextItem++, "product_id", simple.id, "parent_item_id",
                            item.get("item_id"), "sku", simple.sku, "name", simple.name, "product_type", "simple", "price", 0.0));
                }
            }
            setQty(q, item, inCart + qty);
        }
        q.put("updated_at", Store.now());
    }

    private static void setQty(Map<String, Object> q, Map<String, Object> item, double qty) {
        item.put("qty", qty);
        item.put("row_total", Store.round(qty * Store.d(item.get("price"))));
        for (Map<String, Object> child : items(q)) {
            if (item.get("item_id").equals(child.get("parent_item_id"))) child.put("qty", qty);
        }
    }

    /** Removes the whole line of each product (and configuration). */
    static void removeProducts(Store store, Map<String, Object> q, List<Object> entries) {
        if (entries.isEmpty()) throw new Soap.Fault(1021, "Product's data is not valid.");
        for (Object o : entries) {
            Map<String, Object> entry = Store.map(o);
            Store.Product p = store.product(entry.get("product_id") != null ? entry.get("product_id") : entry.get("sku"));
            Map<String, Object> item = line(q, p.id, configuration(entry));
            if (item == null) throw new Soap.Fault(1027, "Product(s) could not be removed. The product is not in the cart.");
            for (Iterator<Map<String, Object>> it = items(q).iterator(); it.hasNext(); ) {
                Map<String, Object> each = it.next();
                if (each == item || item.get("item_id").equals(each.get("parent_item_id"))) it.remove();
            }
        }
        q.put("updated_at", Store.now());
    }

    /** mode customer (customer_id) or guest (email, firstname, lastname). */
    static void setCustomer(Store store, Map<String, Object> q, Map<String, Object> data) {
        String mode = String.valueOf(data.get("mode"));
        Map<String, Object> customer = data;
        // Only the customer and guest modes are taken. Any other mode is refused with fault 1044,
        // including register, which Magento's cart customer call also accepts.
        if ("customer".equals(mode)) {
            customer = Store.find(store.customers, data.get("customer_id"), 1042,
                    "The customer's identifier is not valid or customer is not existed");
        } else if (!"guest".equals(mode) || Store.empty(data.get("email")) || Store.empty(data.get("firstname"))
                || Store.empty(data.get("lastname"))) {
            throw new Soap.Fault(1044, "Customer data is not set.");
        }
        q.put("customer_id", "guest".equals(mode) ? null : customer.get("customer_id"));
        q.put("customer_email", customer.get("email"));
        q.put("customer_firstname", customer.get("firstname"));
        q.put("customer_lastname", customer.get("lastname"));
        q.put("customer_is_guest", "guest".equals(mode) ? 1 : 0);
        q.put("checkout_method", mode);
    }

    /** [{mode: billing|shipping, address fields}]. */
    static void setAddresses(Store store, Map<String, Object> q, List<Object> entries) {
        if (entries.isEmpty()) throw new Soap.Fault(1045, "Customer's address data is not set.");
        for (Object o : entries) {
            Map<String, Object> data = Store.map(o);
            String mode = String.valueOf(data.get("mode"));
            if (!mode.matches("billing|shipping")) throw new Soap.Fault(1046, "Customer's address data is not valid.");
            Map<String, Object> a = Store.merge(Store.m(), data, "mode|_.*");
            String problem = store.validAddress(a);
            if (problem != null) throw new Soap.Fault(1046, "Customer's address data is not valid: " + problem);
            a.put("address_type", mode);
            if (Store.empty(a.get("email"))) a.put("email", q.get("customer_email"));
            q.put(mode + "_address", a);
            if (mode.equals("shipping")) q.remove("shipping_method");
        }
    }

    /** The methods on offer: those of the seed, free shipping only from its subtotal on. */
    static List<Object> shippingList(Store store, Map<String, Object> q) {
        if (q.get("shipping_address") == null) {
            throw new Soap.Fault(1061, "Can not make operation because of customer shipping address is not set");
        }
        List<Object> list = new ArrayList<Object>();
        for (String[] s : store.shipping) {
            if (Store.d(s[5]) > 0 && amounts(store, q)[0] < Store.d(s[5])) continue;
            list.add(Store.m("code", s[0] + "_" + s[1], "carrier", s[0], "carrier_title", s[2], "method", s[1],
                    "method_title", s[3], "price", Store.d(s[4])));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static void setShipping(Store store, Map<String, Object> q, Object code) {
        for (Object o : shippingList(store, q)) {
            if (((Map<String, Object>) o).get("code").equals(String.valueOf(code))) {
                q.put("shipping_method", o);
                return;
            }
        }
        throw new Soap.Fault(1062, "Shipping method is not available");
    }

    static void setPayment(Map<String, Object> q, Map<String, Object> data) {
        if (Store.empty(data.get("method"))) throw new Soap.Fault(1071, "Payment method data is empty.");
        if (q.get("billing_address") == null) throw new Soap.Fault(1072, "Customer's billing address is not set.");
        if (q.get("shipping_address") == null) throw new Soap.Fault(1073, "Customer's shipping address is not set.");
        // Any non-empty method name is kept as given, with the rest of the data. Magento's cart
        // payment call also checks that the method is offered for the quote.
        q.put("payment", Store.merge(Store.m(), data, ""));
    }

    /** subtotal, shipping, tax (on the subtotal, at the store's rate) and grand total. */
    @SuppressWarnings("unchecked")
    static double[] amounts(Store store, Map<String, Object> q) {
        double subtotal = 0;
        for (Map<String, Object> item : items(q)) {
            if (item.get("parent_item_id") == null) subtotal += Store.d(item.get("row_total"));
        }
        subtotal = Store.round(subtotal);
        Map<String, Object> method = (Map<String, Object>) q.get("shipping_method");
        double shipping = method == null ? 0 : Store.d(method.get("price"));
        // Tax is one store-wide rate applied to the item subtotal only, with shipping never taxed.
        // Magento works tax out from its tax rules and classes and the customer's address.
        double tax = Store.round(subtotal * store.taxRate((Integer) q.get("store_id")));
        return new double[]{subtotal, shipping, tax, Store.round(subtotal + shipping + tax)};
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> info(Store store, Map<String, Object> q) {
        Map<String, Object> m = Store.merge(Store.m("billing_address", null, "shipping_address", null, "payment", null),
                q, "_.*|items|shipping_method");
        double[] a = amounts(store, q);
        double qty = 0;
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> item : items(q)) {
            items.add(Store.out(item));
            if (item.get("parent_item_id") == null) qty += Store.d(item.get("qty"));
        }
        Map<String, Object> method = (Map<String, Object>) q.get("shipping_method");
        m.putAll(Store.m("items_qty", qty, "subtotal", a[0], "shipping_amount", a[1], "tax_amount", a[2],
                "grand_total", a[3], "base_grand_total", a[3], "shipping_method", method == null ? null : method.get("code"),
                "items", items));
        return m;
    }

    /** Places the order: takes the stock, closes the quote and answers the order's increment id. */
    static String order(Store store, Map<String, Object> q) {
        if (items(q).isEmpty()) throw new Soap.Fault(1007, "Can not create an order. The cart is empty.");
        if (q.get("checkout_method") == null) throw new Soap.Fault(1041, "Customer is not set.");
        if (q.get("billing_address") == null) throw new Soap.Fault(1072, "Customer's billing address is not set.");
        if (q.get("shipping_method") == null) throw new Soap.Fault(1062, "Shipping method is not set.");
        if (q.get("payment") == null) throw new Soap.Fault(1075, "Payment method is not set.");
        for (Map<String, Object> item : items(q)) {
            Store.Product p = store.products.get((Integer) item.get("product_id"));
            if (p.children.isEmpty() && p.qty < Store.d(item.get("qty"))) {
                throw new Soap.Fault(1007, "Can not create an order. \"" + p.name + "\" is out of stock.");
            }
        }
        for (Map<String, Object> item : items(q)) {
            Store.Product p = store.products.get((Integer) item.get("product_id"));
            if (p.children.isEmpty()) p.qty -= (int) Store.d(item.get("qty"));
        }
        String incrementId = String.valueOf(store.nextOrder++);
        q.put("is_active", 0);
        q.put("reserved_order_id", incrementId);
        return incrementId;
    }
}
