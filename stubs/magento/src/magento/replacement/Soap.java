/*
 * Part of the replacement for the shop's Magento 1 server (its SOAP v2 API, categories API, shops
 * feed and image host), which cannot be had here. The SOAP envelope codec: XML values to a tree of
 * LinkedHashMap / ArrayList / String / null and back, as /tmp/brief/SOAP.md lays down.
 */
package magento.replacement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a SOAP request into its operation element and a name-to-value map, judging structure only
 * by child elements and the xsi:nil and SOAP-ENC:arrayType attributes. Results and faults are
 * written into one fixed envelope under the ns1 prefix.
 */
public class Soap {

    /** A SOAP fault: a Magento fault code and its message. */
    public static class Fault extends RuntimeException {
        public final String code;

        public Fault(int code, String message) {
            super(message);
            this.code = String.valueOf(code);
        }
    }

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:ns1=\"urn:Magento\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body>";
    private static final String TAIL = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /** Reads a request: the operation element of the body; its children become the params. */
    public static Element readOperation(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(in);
        Element body = firstChild(doc.getDocumentElement(), "Body");
        Element op = body == null ? null : firstChild(body, null);
        if (op == null) throw new Fault(3, "Invalid api path.");
        return op;
    }

    public static Map<String, Object> params(Element op) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) params.put(name(n), decode((Element) n));
        }
        return params;
    }

    static Object decode(Element e) {
        String nil = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
        if ("true".equals(nil) || "1".equals(nil)) return null;
        boolean isList = e.hasAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
        List<Object> list = new ArrayList<Object>();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        boolean hasChildren = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            hasChildren = true;
            Object v = decode((Element) n);
            if (isList) list.add(v);
            else map.put(name(n), v);
        }
        if (isList) return list;
        return hasChildren ? map : e.getTextContent();
    }

    public static String response(String operation, Object result) {
        StringBuilder sb = new StringBuilder(HEAD);
        sb.append("<ns1:").append(operation).append("Response>");
        encode(sb, "result", result);
        sb.append("</ns1:").append(operation).append("Response>").append(TAIL);
        return sb.toString();
    }

    public static String fault(String code, String message) {
        StringBuilder sb = new StringBuilder(HEAD);
        sb.append("<SOAP-ENV:Fault><faultcode>").append(escape(code)).append("</faultcode><faultstring>")
                .append(escape(message)).append("</faultstring></SOAP-ENV:Fault>").append(TAIL);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static void encode(StringBuilder sb, String tag, Object v) {
        if (v == null) {
            sb.append('<').append(tag).append(" xsi:nil=\"true\"/>");
        } else if (v instanceof List) {
            List<Object> list = (List<Object>) v;
            sb.append('<').append(tag).append(" SOAP-ENC:arrayType=\"xsd:anyType[").append(list.size()).append("]\">");
            for (Object item : list) encode(sb, "item", item);
            sb.append("</").append(tag).append('>');
        } else if (v instanceof Map) {
            sb.append('<').append(tag).append('>');
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) v).entrySet()) {
                encode(sb, entry.getKey(), entry.getValue());
            }
            sb.append("</").append(tag).append('>');
        } else {
            sb.append('<').append(tag).append('>').append(escape(String.valueOf(v))).append("</").append(tag).append('>');
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(name(n)))) return (Element) n;
        }
        return null;
    }
}
