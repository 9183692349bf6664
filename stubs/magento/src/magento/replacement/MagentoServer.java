/*
 * A replacement for the shop's Magento 1 server, its "theam" categories API, its shops feed and its
 * product image host, which cannot be had here. JDK only. It answers SOAP v2 at /api/v2_soap/,
 * GET /api/rest/products, GET /api/rest/theam/stores/{id}/categories, GET /shops.json, the
 * product image URLs and the home's jewellery care page (/cuidado-de-tus-joyas.html), from the
 * in-memory Store seeded by stubs/magento/seed.txt.
 * In-process: new MagentoServer().start() ... stop(); alone: java magento.replacement.MagentoServer [port].
 */
package magento.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Element;

public class MagentoServer {

    private static final Pattern CATEGORIES = Pattern.compile("/api/rest/theam/stores/(\\d+)/categories/?");
    private static final Pattern IMAGE = Pattern.compile("/media/catalog/product/(\\d+)/(small_image|image|thumbnail)\\.png");

    /** The page that the home's web highlight opens (highlight_web_url). */
    private static final String CARE_PAGE = "<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\">"
            + "<title>Cuidado de tus joyas</title></head><body>\n<h1>Cuidado de tus joyas</h1>\n"
            + "<p>Guarda cada joya por separado en su bolsa o estuche, lejos de la humedad y de la luz directa. "
            + "Quítatelas antes de ducharte, nadar o hacer deporte, y ponte los perfumes y las cremas antes que ellas. "
            + "Límpialas con un paño suave y seco.</p>\n</body></html>\n";

    private final int port;
    private final Store store;
    private HttpServer server;
    private ExecutorService executor;

    /** On the port of the system property magento.port, 8089 by default. */
    public MagentoServer() throws Exception {
        this(Integer.getInteger("magento.port", 8089));
    }

    public MagentoServer(int port) throws Exception {
        this.port = port;
        this.store = Store.fromSeed();
    }

    public static void main(String[] args) throws Exception {
        MagentoServer server = args.length > 0 ? new MagentoServer(Integer.parseInt(args[0])) : new MagentoServer();
        server.start();
        System.out.println("Magento replacement on http://127.0.0.1:" + server.getPort() + "/");
    }

    public synchronized MagentoServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public Store getStore() {
        return store;
    }

    /** Ends every SOAP session, so the next call gets fault 5. */
    public void expireSessions() {
        store.expireSessions();
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Matcher m;
        if (path.startsWith("/api/v2_soap") && "POST".equals(ex.getRequestMethod())) {
            soap(ex);
        } else if (path.matches("/api/rest/products/?")) {
            sendJson(ex, products(query(ex)));
        } else if ((m = CATEGORIES.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!store.stores.containsKey(id)) send(ex, 404, "text/plain", "No such store".getBytes("UTF-8"));
            else sendJson(ex, categoryDto(store.root, id).get("children"));
        } else if (path.equals("/shops.json")) {
            sendJson(ex, shops());
        } else if (path.equals("/cuidado-de-tus-joyas.html")) {
            send(ex, 200, "text/html; charset=utf-8", CARE_PAGE.getBytes("UTF-8"));
        } else if ((m = IMAGE.matcher(path)).matches() && store.products.containsKey(Integer.parseInt(m.group(1)))) {
            // A real image host returns the uploaded product picture. Here every image URL instead
            // gets a generated single-colour PNG, 300, 135 or 75 pixels square by kind, and only
            // for product ids that exist.
            int size = m.group(2).equals("image") ? 300 : m.group(2).equals("small_image") ? 135 : 75;
            send(ex, 200, "image/png", png(size, Integer.parseInt(m.group(1))));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    private void soap(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        try {
            Element op = Soap.readOperation(ex.getRequestBody());
            String name = op.getLocalName();
            body = Soap.response(name, store.call(name, Soap.params(op)));
        } catch (Soap.Fault f) {
            status = 500;
            body = Soap.fault(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = Soap.fault("Server", String.valueOf(e));
        }
        send(ex, status, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
    }

    // ---- REST

    private Object products(Map<String, String> q) {
        int storeId = q.containsKey("store") ? Integer.parseInt(q.get("store")) : 1;
        if (!store.stores.containsKey(storeId)) storeId = 1;
        final boolean desc = "dsc".equals(q.get("dir")) || "desc".equals(q.get("dir"));
        final String order = q.containsKey("order") ? q.get("order") : "entity_id";
        int page = q.containsKey("page") ? Math.max(1, Integer.parseInt(q.get("page"))) : 1;
        int limit = q.containsKey("limit") ? Math.max(1, Math.min(100, Integer.parseInt(q.get("limit")))) : 10;
        List<Store.Product> list = new ArrayList<Store.Product>();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        synchronized (store) {
            for (Store.Product p : store.products.values()) {
                if (p.parent == 0 && (!q.containsKey("category_id")
                        || p.categories.contains(Integer.valueOf(q.get("category_id"))))) list.add(p);
            }
            Collections.sort(list, new Comparator<Store.Product>() {
                @Override
                public int compare(Store.Product a, Store.Product b) {
                    int c = order.equals("name") ? a.name.compareTo(b.name)
                            : order.equals("price") ? Double.compare(a.price, b.price) : a.id - b.id;
                    return desc ? -c : c;
                }
            });
            // Prices with tax use one flat rate per store, taken from the seed's store line.
            // Magento instead works tax out from its tax rules by customer class and address.
            double rate = store.taxRate(storeId);
            for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) {
                Store.Product p = list.get(i);
                Map<String, Object> images = new LinkedHashMap<String, Object>();
                for (String kind : new String[]{"small_image", "image", "thumbnail"}) {
                    images.put(kind, "http://127.0.0.1:" + getPort() + "/media/catalog/product/" + p.id + "/" + kind + ".png");
                }
                String inStock = store.stock(p) > 0 ? "1" : "0";
                Map<String, Object> m = Store.m("entity_id", p.id, "type_id", p.type, "sku", p.sku, "name", p.name,
                        "description", p.description, "short_description", p.description, "price", p.price,
                        "final_price_with_tax", Store.round(p.price * (1 + rate)), "final_price_without_tax", p.price,
                        "is_in_stock", inStock, "is_saleable", inStock, "image_url", images);
                result.put(String.valueOf(p.id), m);
            }
        }
        return result.isEmpty() ? new ArrayList<Object>() : result;
    }

    /** The tree as the app's CategoryDTO reads it: categoryId, name, level (1 at the top), children. */
    private Map<String, Object> categoryDto(Store.Category c, int storeId) {
        List<Object> children = new ArrayList<Object>();
        for (Store.Category child : c.children) children.add(categoryDto(child, storeId));
        return Store.m("categoryId", c.id, "name", c.names[storeId - 1], "level", store.level(c), "children", children);
    }

    /** The feed as the app's SectionShops.ShopsList reads it. */
    private Map<String, Object> shops() {
        List<Object> items = new ArrayList<Object>();
        for (String[] s : store.shops) {
            items.add(Store.m("location_id", Integer.parseInt(s[1]), "custom_marker", "", "title", s[2], "status", 1,
                    "zoom", 15, "description", s[2], "priority", Integer.parseInt(s[1]), "street", s[3], "city", s[4],
                    "zip", s[5], "state", s[6], "country", s[7], "phone", s[8], "latitude", Double.parseDouble(s[9]),
                    "longitude", Double.parseDouble(s[10]), "image", "", "store_ids", s[11]));
        }
        return Store.m("items", items, "totalRecords", items.size());
    }

    // ---- Plumbing

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        json(sb, value);
        send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    @SuppressWarnings("unchecked")
    static void json(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                sb.append(sep);
                json(sb, e.getKey());
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<Object>) v) {
                sb.append(sep);
                json(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : String.valueOf(v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** A square RGB PNG of one colour, picked from the product id. */
    static byte[] png(int size, int seed) throws IOException {
        int rgb = 0x808080 ^ (seed * 0x9E3779B1 & 0x7F7F7F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < size; y++) {
            z.write(0);
            for (int x = 0; x < size; x++) {
                z.write(rgb >> 16);
                z.write(rgb >> 8);
                z.write(rgb);
            }
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
