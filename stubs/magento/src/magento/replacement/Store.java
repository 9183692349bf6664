/*
 * Part of the replacement for the shop's Magento 1 server (its SOAP v2 API, categories API, shops
 * feed and image host), which cannot be had here. The shop's data, kept in memory and seeded from
 * stubs/magento/seed.txt, and the SOAP operations that read and change it.
 */
package magento.replacement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the whole shop in maps that the constructor fills line by line from the seed. Each line's
 * first field picks the record kind, and order matters: a category needs its parent loaded first,
 * a child product needs its parent and its option, and an address needs its customer. call() runs
 * every SOAP operation under the Store's monitor. login issues a session id; every other operation
 * first renews that session and checks the store view, then reads or changes the maps, and Cart
 * handles the cart operations.
 */
public class Store {

    static class Product {
        int id, parent, qty, attribute, option;
        String sku, name, type, description;
        double price;
        List<Integer> categories = new ArrayList<Integer>();
        List<Product> children = new ArrayList<Product>();
    }

    static class Category {
        int id, parent;
        String[] names;
        List<Category> children = new ArrayList<Category>();
    }

    private static final long SESSION_LIFETIME = 3600 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    String apiUser, apiKey;
    final Map<Integer, String[]> stores = new HashMap<Integer, String[]>();
    // The store root, id 2 and level 0; it holds the top-level categories (level 1).
    final Category root = new Category();
    final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
    final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
    final Map<Integer, String[]> attributes = new LinkedHashMap<Integer, String[]>();
    final Map<Integer, List<String[]>> options = new HashMap<Integer, List<String[]>>();
    final List<String[]> shipping = new ArrayList<String[]>();
    final Map<Integer, String[]> regions = new HashMap<Integer, String[]>();
    final List<String[]> shops = new ArrayList<String[]>();
    // Customers, addresses and quotes are plain maps; keys starting with "_" are kept off the wire.
    final Map<Integer, Map<String, Object>> customers = new LinkedHashMap<Integer, Map<String, Object>>();
    final Map<Integer, Map<String, Object>> addresses = new LinkedHashMap<Integer, Map<String, Object>>();
    final Map<Integer, Map<String, Object>> quotes = new LinkedHashMap<Integer, Map<String, Object>>();
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private int nextCustomer = 1, nextAddress = 1, nextQuote = 1;
    int nextItem = 1, nextOrder = 100000001;

    public Store(InputStream seed) throws Exception {
        root.id = 2;
        root.names = new String[]{"Default Category", "Default Category"};
        categories.put(2, root);
        BufferedReader r = new BufferedReader(new InputStreamReader(seed, "UTF-8"));
        for (String line; (line = r.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) load(line.split("\\|", -1));
        }
        r.close();
    }

    /** The seed file named by the system property magento.seed, else stubs/magento/seed.txt of the working directory. */
    public static Store fromSeed() throws Exception {
        File f = new File(System.getProperty("magento.seed", "stubs/magento/seed.txt"));
        if (!f.isFile()) throw new IllegalStateException("No seed data at " + f.getAbsolutePath());
        return new Store(new FileInputStream(f));
    }

    private void load(String[] f) {
        switch (f[0]) {
            case "api": apiUser = f[1]; apiKey = f[2]; break;
            case "store": stores.put(i(f[1]), Arrays.copyOfRange(f, 2, 5)); break;
            case "category":
                Category c = new Category();
                c.id = i(f[1]);
                c.parent = i(f[2]) == 0 ? 2 : i(f[2]);
                c.names = new String[]{f[3], f[4]};
                categories.put(c.id, c);
                categories.get(c.parent).children.add(c);
                break;
            case "attribute": attributes.put(i(f[1]), new String[]{f[2], f[3]}); break;
            case "option":
                if (!options.containsKey(i(f[1]))) options.put(i(f[1]), new ArrayList<String[]>());
                options.get(i(f[1])).add(new String[]{f[2], f[3], f[4]});
                break;
            case "product": product(i(f[1]), f[2], f[3], f[4], d(f[5]), f[6], f[7], f[8]); break;
            case "series":
                for (int n = 0; n < i(f[2]); n++) {
                    product(i(f[1]) + n, f[3] + (i(f[1]) + n), f[4] + " " + (n + 1), "simple", d(f[5]), f[6], f[7], f[8]);
                }
                break;
            case "child":
                Product parent = products.get(i(f[2]));
                String[] o = option(i(f[3]), i(f[4]));
                Product p = product(i(f[1]), parent.sku + "-" + o[1], parent.name + " " + o[1], "simple",
                        parent.price + d(o[2]), "", f[5], parent.description);
                p.parent = parent.id;
                p.attribute = i(f[3]);
                p.option = i(f[4]);
                parent.children.add(p);
                break;
            case "shipping": shipping.add(Arrays.copyOfRange(f, 1, 7)); break;
            case "region": regions.put(i(f[1]), new String[]{f[2], f[3]}); break;
            case "shop": shops.add(f); break;
            case "customer":
                nextCustomer = i(f[1]);
                saveCustomer(null, m("website_id", f[2], "store_id", f[3], "email", f[4], "firstname", f[5],
                        "lastname", f[6], "password", f[7]));
                break;
            case "address":
                nextAddress = i(f[1]);
                saveAddress(i(f[2]), null, m("firstname", f[3], "lastname", f[4], "street", f[5], "city", f[6],
                        "region_id", f[7], "postcode", f[8], "country_id", f[9], "telephone", f[10],
                        "is_default_billing", f[11], "is_default_shipping", f[12]));
                break;
            default: throw new IllegalArgumentException("Unknown seed line: " + f[0]);
        }
    }

    private Product product(int id, String sku, String name, String type, double price, String cats, String qty,
            String description) {
        Product p = new Product();
        p.id = id;
        p.sku = sku;
        p.name = name;
        p.type = type;
        p.price = price;
        p.qty = i(qty);
        p.description = description;
        for (String c : cats.split(",")) if (!c.isEmpty()) p.categories.add(i(c));
        products.put(id, p);
        return p;
    }

    String[] option(int attribute, int option) {
        for (String[] o : options.get(attribute)) if (i(o[0]) == option) return o;
        return null;
    }

    /** Ends every session, so the next call gets fault 5. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- SOAP operations (parameter names as the app's models send them)

    public synchronized Object call(String op, Map<String, Object> p) {
        if (op.equals("login")) {
            if (!apiUser.equals(p.get("username")) || !apiKey.equals(p.get("apiKey"))) throw new Soap.Fault(2, "Access denied.");
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, System.currentTimeMillis() + SESSION_LIFETIME);
            return id;
        }
        Long until = sessions.get(String.valueOf(p.get("sessionId")));
        if (until == null || until < System.currentTimeMillis()) throw new Soap.Fault(5, "Session expired. Try to relogin.");
        sessions.put(String.valueOf(p.get("sessionId")), System.currentTimeMillis() + SESSION_LIFETIME);
        // Magento reserves store view 0 for admin values. This stub instead answers a storeView of
        // 0, or none, from store 1.
        Object store = p.get("storeView") == null || "0".equals(p.get("storeView")) ? "1" : p.get("storeView");
        int s = id(store, 100, "Requested store view not found.");
        if (!stores.containsKey(s)) throw new Soap.Fault(100, "Requested store view not found.");
        switch (op) {
            case "catalogCategoryTree":
                return categoryTree(p.get("parentId") == null ? root : category(p.get("parentId")), s);
            case "catalogCategoryInfo":
                Category c = category(p.get("categoryId"));
                Map<String, Object> info = categoryEntry(c, s);
                StringBuilder children = new StringBuilder();
                for (Category child : c.children) children.append(children.length() > 0 ? "," : "").append(child.id);
                info.put("children", children.toString());
                return info;
            case "catalogCategoryLevel":
                List<Object> level = new ArrayList<Object>();
                Category parent = p.get("parentCategory") == null ? root : category(p.get("parentCategory"));
                for (Category child : parent.children) level.add(categoryEntry(child, s));
                return level;
            case "catalogProductList":
                List<Object> list = new ArrayList<Object>();
                for (Product each : products.values()) {
                    Map<String, Object> entry = productInfo(each);
                    if (matches(entry, p.get("filters"))) list.add(entry);
                }
                return list;
            case "catalogProductInfo": return productInfo(product(p.get("productId")));
            case "catalogProductAttributeOptions":
                List<Object> opts = new ArrayList<Object>();
                for (Map.Entry<Integer, String[]> a : attributes.entrySet()) {
                    if (!String.valueOf(p.get("attributeId")).matches(a.getKey() + "|" + a.getValue()[0])) continue;
                    for (String[] o : options.get(a.getKey())) opts.add(m("value", o[0], "label", o[1]));
                    return opts;
                }
                throw new Soap.Fault(101, "Requested attribute not found.");
            case "catalogProductGetSuperAttributes": return superAttributes(product(p.get("productId")));
            case "catalogInventoryStockItemList":
                List<Object> stock = new ArrayList<Object>();
                for (Object id : list(p.get("products"))) {
                    Product each = product(id);
                    stock.add(m("product_id", each.id, "sku", each.sku, "qty", stock(each), "is_in_stock", stock(each) > 0 ? 1 : 0));
                }
                return stock;
            case "customerCustomerList":
                List<Object> found = new ArrayList<Object>();
                for (Map<String, Object> each : customers.values()) if (matches(each, p.get("filters"))) found.add(out(each));
                return found;
            case "customerCustomerInfo": return out(customer(p.get("customerId")));
            case "customerCustomerCreate": return saveCustomer(null, map(p.get("customerData")));
            case "customerCustomerUpdate":
                saveCustomer(customer(p.get("customerId")), map(p.get("customerData")));
                return true;
            case "customerAddressList":
                Object customerId = customer(p.get("customerId")).get("customer_id");
                List<Object> own = new ArrayList<Object>();
                for (Map<String, Object> a : addresses.values()) if (a.get("_customer").equals(customerId)) own.add(out(a));
                return own;
            case "customerAddressInfo": return out(address(p.get("addressId")));
            case "customerAddressCreate":
                return saveAddress((Integer) customer(p.get("customerId")).get("customer_id"), null, map(p.get("addressData")));
            case "customerAddressUpdate":
                Map<String, Object> address = address(p.get("addressId"));
                saveAddress((Integer) address.get("_customer"), address, map(p.get("addressData")));
                return true;
            case "customerAddressDelete":
                addresses.remove(address(p.get("addressId")).get("customer_address_id"));
                return true;
            case "shoppingCartCreate":
                int quoteId = nextQuote++;
                quotes.put(quoteId, m("quote_id", quoteId, "store_id", s, "created_at", now(), "is_active", 1,
                        "items", new ArrayList<Object>()));
                return quoteId;
            case "shoppingCartInfo": return Cart.info(this, quote(p, false));
            case "shoppingCartProductAdd": Cart.addProducts(this, quote(p, true), list(p.get("productsData"))); return true;
            case "shoppingCartProductRemove": Cart.removeProducts(this, quote(p, true), list(p.get("productsData"))); return true;
            case "shoppingCartCustomerSet": Cart.setCustomer(this, quote(p, true), map(p.get("customerData"))); return true;
            case "shoppingCartCustomerAddresses":
                Cart.setAddresses(this, quote(p, true), list(p.get("customerAddressData")));
                return true;
            case "shoppingCartShippingList": return Cart.shippingList(this, quote(p, false));
            case "shoppingCartShippingMethod": Cart.setShipping(this, quote(p, true), p.get("shippingMethod")); return true;
            case "shoppingCartPaymentMethod": Cart.setPayment(quote(p, true), map(p.get("paymentData"))); return true;
            case "shoppingCartOrder": return Cart.order(this, quote(p, true));
            default: throw new Soap.Fault(3, "Invalid api path.");
        }
    }

    // ---- Catalogue

    double taxRate(int store) {
        return d(stores.get(store)[2]);
    }

    Category category(Object id) {
        return find(categories, id, 102, "Category not exists.");
    }

    int level(Category c) {
        return c == root ? 0 : level(categories.get(c.parent)) + 1;
    }

    private Map<String, Object> categoryEntry(Category c, int store) {
        // is_active is always 1 and position is always the category id here. Magento returns the
        // values stored on the category.
        return m("category_id", c.id, "parent_id", c == root ? 1 : c.parent, "name", c.names[store - 1],
                "is_active", 1, "position", c.id, "level", level(c));
    }

    private Map<String, Object> categoryTree(Category c, int store) {
        Map<String, Object> m = categoryEntry(c, store);
        List<Object> children = new ArrayList<Object>();
        for (Category child : c.children) children.add(categoryTree(child, store));
        m.put("children", children);
        return m;
    }

    /** A product by id, or by sku when the value is no id. */
    Product product(Object id) {
        // Magento's product calls take an identifierType argument. This stub ignores it and
        // returns the first product, in seed order, whose id or sku equals the trimmed value.
        String key = String.valueOf(id).trim();
        for (Product p : products.values()) if (String.valueOf(p.id).equals(key) || p.sku.equals(key)) return p;
        throw new Soap.Fault(101, "Product not exists.");
    }

    private Map<String, Object> productInfo(Product p) {
        List<Object> cats = new ArrayList<Object>();
        for (Integer c : p.categories) cats.add(String.valueOf(c));
        // The attribute set (4), status (1) and visibility (1 for child products, 4 otherwise) are
        // fixed here. Magento returns each product's stored values.
        return m("product_id", p.id, "sku", p.sku, "name", p.name, "set", 4, "type", p.type, "type_id", p.type,
                "category_ids", cats, "description", p.description, "short_description", p.description,
                "price", p.price, "status", 1, "visibility", p.parent > 0 ? 1 : 4);
    }

    /** The custom operation: a configurable product's attributes and configurations, as JSON text. */
    private String superAttributes(Product p) {
        List<Object> attrs = new ArrayList<Object>();
        List<Object> configs = new ArrayList<Object>();
        List<Integer> used = new ArrayList<Integer>();
        for (Product child : p.children) {
            if (!used.contains(child.attribute)) used.add(child.attribute);
            configs.add(m("product_id", child.id, "sku", child.sku, "qty", child.qty, "is_in_stock", child.qty > 0 ? 1 : 0,
                    "attributes", m(String.valueOf(child.attribute), child.option)));
        }
        for (Integer a : used) {
            List<Object> opts = new ArrayList<Object>();
            for (String[] o : options.get(a)) {
                opts.add(m("value_index", i(o[0]), "label", o[1], "pricing_value", d(o[2]), "is_percent", 0));
            }
            attrs.add(m("attribute_id", a, "attribute_code", attributes.get(a)[0], "label", attributes.get(a)[1],
                    "options", opts));
        }
        StringBuilder sb = new StringBuilder();
        MagentoServer.json(sb, m("attributes", attrs, "configurations", configs));
        return sb.toString();
    }

    int stock(Product p) {
        int sum = p.qty;
        for (Product c : p.children) sum += c.qty;
        return sum;
    }

    // ---- Customers and addresses

    Map<String, Object> customer(Object id) {
        return find(customers, id, 102, "Customer not exists.");
    }

    Map<String, Object> address(Object id) {
        return find(addresses, id, 102, "Address not exists.");
    }

    /** Creates (c null) or updates a customer; a password is kept as md5(salt + password):salt. */
    int saveCustomer(Map<String, Object> c, Map<String, Object> data) {
        boolean create = c == null;
        Map<String, Object> next = merge(create ? new LinkedHashMap<String, Object>() : c, data,
                "_.*|customer_id|password_hash|created_at|mode");
        Object password = next.remove("password");
        if (!empty(password)) {
            String salt = new BigInteger(40, RANDOM).toString(36).substring(0, 2);
            next.put("password_hash", md5(salt + password) + ":" + salt);
        }
        String email = String.valueOf(next.get("email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || empty(next.get("firstname")) || empty(next.get("lastname"))
                || next.get("password_hash") == null) {
            throw new Soap.Fault(100, "Invalid customer data.");
        }
        if (empty(next.get("website_id"))) next.put("website_id", 1);
        for (Map<String, Object> other : customers.values()) {
            if (other != c && email.equalsIgnoreCase(String.valueOf(other.get("email")))
                    && String.valueOf(other.get("website_id")).equals(String.valueOf(next.get("website_id")))) {
                throw new Soap.Fault(100, "Customer email already exists");
            }
        }
        if (create) {
            next.put("customer_id", nextCustomer++);
            next.put("created_at", now());
            if (empty(next.get("store_id"))) next.put("store_id", 1);
            next.put("group_id", 1);
            c = new LinkedHashMap<String, Object>();
        }
        next.put("updated_at", now());
        c.clear();
        c.putAll(next);
        customers.put((Integer) c.get("customer_id"), c);
        return (Integer) c.get("customer_id");
    }

    /** Creates (a null) or updates an address; a default flag set on it is cleared on the customer's others. */
    int saveAddress(int customerId, Map<String, Object> a, Map<String, Object> data) {
        customer(customerId);
        boolean create = a == null;
        Map<String, Object> next = merge(create ? new LinkedHashMap<String, Object>() : a, data, "_.*|customer_address_id");
        String problem = validAddress(next);
        if (problem != null) throw new Soap.Fault(100, "Invalid address data: " + problem);
        if (create) {
            next.put("customer_address_id", nextAddress++);
            a = new LinkedHashMap<String, Object>();
        }
        next.put("_customer", customerId);
        for (String flag : new String[]{"is_default_billing", "is_default_shipping"}) {
            next.put(flag, bool(next.get(flag)));
            for (Map<String, Object> other : addresses.values()) {
                if (bool(next.get(flag)) && other.get("_customer").equals(customerId)) other.put(flag, false);
            }
        }
        a.clear();
        a.putAll(next);
        addresses.put((Integer) a.get("customer_address_id"), a);
        return (Integer) a.get("customer_address_id");
    }

    /** Fills the region name from region_id; answers the first missing or wrong field, or null. */
    String validAddress(Map<String, Object> a) {
        if (!empty(a.get("region_id"))) {
            String[] region = regions.get(id(a.get("region_id"), 100, "Invalid address data: region_id"));
            if (region == null) return "region_id";
            a.put("region", region[1]);
        }
        for (String key : new String[]{"firstname", "lastname", "street", "city", "postcode", "country_id", "telephone"}) {
            if (empty(a.get(key))) return key;
        }
        return null;
    }

    private Map<String, Object> quote(Map<String, Object> p, boolean change) {
        Map<String, Object> q = find(quotes, p.get("quoteId"), 1002, "Can not make operation because quote is not exists.");
        if (change && !Integer.valueOf(1).equals(q.get("is_active"))) {
            throw new Soap.Fault(1002, "Can not make operation because quote is not exists.");
        }
        return q;
    }

    // ---- Helpers

    /** Magento's filters: {filter: [{key, value}], complex_filter: [{key, value: {key: op, value}}]}, matched as equal. */
    boolean matches(Map<String, Object> record, Object filters) {
        List<Object> all = new ArrayList<Object>();
        if (filters instanceof Map) {
            all.addAll(list(map(filters).get("filter")));
            all.addAll(list(map(filters).get("complex_filter")));
        }
        for (Object f : all) {
            Object value = map(f).get("value");
            // Magento applies a complex filter's operator, such as like, in or gt. Here the
            // operator is never read: every filter is a case-insensitive equality, or a membership
            // test when the record field is a list.
            String v = String.valueOf(value instanceof Map ? map(value).get("value") : value);
            Object field = record.get(String.valueOf(map(f).get("key")));
            if (field instanceof List ? !((List<?>) field).contains(v) : !String.valueOf(field).equalsIgnoreCase(v)) return false;
        }
        return true;
    }

    static <T> T find(Map<Integer, T> map, Object id, int code, String message) {
        T found = map.get(id(id, code, message));
        if (found == null) throw new Soap.Fault(code, message);
        return found;
    }

    /** A copy of base with data's non-null values, leaving out the keys that match skip. */
    static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> data, String skip) {
        Map<String, Object> next = new LinkedHashMap<String, Object>(base);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() != null && !e.getKey().matches(skip)) next.put(e.getKey(), e.getValue());
        }
        return next;
    }

    static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        if (v instanceof List) return (List<Object>) v;
        List<Object> list = new ArrayList<Object>();
        if (v != null && !"".equals(v)) list.add(v);
        return list;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        throw new Soap.Fault(102, "Invalid data given. Details in error message.");
    }

    static Map<String, Object> out(Map<String, Object> m) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
        for (Iterator<String> it = copy.keySet().iterator(); it.hasNext(); ) if (it.next().startsWith("_")) it.remove();
        return copy;
    }

    static int id(Object v, int code, String message) {
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new Soap.Fault(code, message);
        }
    }

    static int i(String s) {
        return Integer.parseInt(s.trim());
    }

    static double d(Object s) {
        return Double.parseDouble(String.valueOf(s).trim());
    }

    static boolean bool(Object v) {
        return "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    static boolean empty(Object v) {
        return v == null || String.valueOf(v).trim().isEmpty();
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
