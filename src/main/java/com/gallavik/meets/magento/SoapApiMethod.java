/*
 * Sends a SOAP call to the connector's SOAP url, with the endpoint as the operation name and the
 * method's parameters plus the connector's written as XML elements. loadDataFromNetwork gets a
 * session id under the connector's write lock and logs in when none is stored. On a fault with
 * code "5" it logs in again and retries the call one time. The answer is parsed with a pull parser
 * into maps, lists, strings and nulls, optionally read as JSON text or as an integer id.
 * parseResponse then converts it to the response type and gives the connector to the resulting
 * models.
 */
package com.gallavik.meets.magento;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.HttpMethods;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.connector.MeetsMageConnector;
import com.gallavik.meets.models.base.MeetsModel;
import com.gallavik.meets.utils.Parsing;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * A Magento SOAP v2 call. It logs in once per connector session and again once when the session
 * expired (fault 5), sends the parameters plus the connector's, and reads the result with Jackson
 * through parseResponse. A fault is thrown as a SoapFault.
 */
public class SoapApiMethod<RESULT> extends ApiMethod<RESULT> {
    /**
     * Fault code for an expired session; only this code leads to the re-login and the single
     * retry.
     */
    private static final String SESSION_EXPIRED = "5";

    /**
     * The result is JSON text (an answer whose maps are keyed by ids, which are no XML names).
     */
    private boolean jsonResult;

    public SoapApiMethod(MeetsConnector connector, Class<RESULT> responseClass) {
        super(connector, responseClass);
    }

    public SoapApiMethod(MeetsConnector connector, JavaType responseJavaType) {
        super(connector, responseJavaType);
    }

    public SoapApiMethod(MeetsConnector connector, Class<RESULT> responseClass, boolean jsonResult) {
        super(connector, responseClass);
        this.jsonResult = jsonResult;
    }

    @Override
    protected String getBaseUrl() {
        return ((MeetsMageConnector) connector).getSoapUrl();
    }

    @Override
    protected String generateUrl() {
        // Every operation goes to the one SOAP url: the operation name travels in the body, and no
        // parameters are appended as a query.
        return getBaseUrl();
    }

    @SuppressWarnings("unchecked")
    @Override
    public RESULT loadDataFromNetwork() throws Exception {
        MeetsMageConnector mageConnector = (MeetsMageConnector) connector;
        // addRequestParams gets a copy, so what it adds reaches only this call and not params,
        // which getCacheKey reads.
        Map<String, Object> allParams = new LinkedHashMap<String, Object>(params);
        connector.addRequestParams(allParams);

        String sessionId = session(mageConnector, null);
        Object result;
        try {
            result = call(getEndpoint(), sessionId, allParams);
        } catch (SoapFault fault) {
            // Any other fault is rethrown. Passing the failed id lets session() log in again only
            // if no other thread has already replaced that id.
            if (!SESSION_EXPIRED.equals(fault.faultcode)) throw fault;
            result = call(getEndpoint(), session(mageConnector, sessionId), allParams);
        }

        // A JSON string is parsed into maps and lists only when jsonResult was set. Otherwise up
        // to nine digits with an optional minus always fit an int, e.g. "-42" becomes -42, while a
        // ten-digit string stays text.
        if (jsonResult && result instanceof String) {
            result = new ObjectMapper().readValue((String) result, Object.class);
        } else if (result instanceof String && ((String) result).matches("-?\\d{1,9}")) {
            // A bare id (create operations) is handed over as a number.
            result = Integer.valueOf((String) result);
        }
        return (RESULT) parseResponse(result);
    }

    /**
     * Maps the decoded answer (maps, lists, strings) into the response type.
     */
    protected Object parseResponse(Object response) throws Exception {
        ObjectMapper mapper = Parsing.serverMapper();
        Object result = responseJavaType != null ?
                mapper.convertValue(response, responseJavaType) :
                mapper.convertValue(response, responseClass);
        // Decoded models are given the connector, either the single model or each model item of a
        // list; any other result is returned as converted.
        if (result instanceof MeetsModel) {
            ((MeetsModel) result).setConnector(connector);
        } else if (result instanceof List) {
            for (Object item : (List) result) {
                if (item instanceof MeetsModel) ((MeetsModel) item).setConnector(connector);
            }
        }
        return result;
    }

    /**
     * The connector's session id; logs in when there is none, or when it is the expired one.
     */
    private String session(MeetsMageConnector mageConnector, String expiredSessionId) throws Exception {
        // The write lock makes the check and the login one step, so concurrent calls that find no
        // session log in once, and the later ones read the id the first stored.
        Lock lock = mageConnector.getSoapSessionLock().writeLock();
        lock.lock();
        try {
            String sessionId = mageConnector.getSoapSessionId();
            // Example: two calls fail with the expired id "abc". The first to take the lock logs
            // in and stores "xyz", and the second sees that "xyz" differs from "abc" and reuses
            // it.
            if (sessionId == null || sessionId.equals(expiredSessionId)) {
                Map<String, Object> loginParams = new LinkedHashMap<String, Object>();
                loginParams.put("username", mageConnector.getSoapApiUser());
                loginParams.put("apiKey", mageConnector.getSoapApiPass());
                // The login call is sent without a session id, and its result is stored as text
                // through String.valueOf.
                sessionId = String.valueOf(call("login", null, loginParams));
                mageConnector.setSoapSessionId(sessionId);
            }
            return sessionId;
        } finally {
            lock.unlock();
        }
    }

    private Object call(String operation, String sessionId, Map<String, Object> callParams) throws Exception {
        // The operation becomes the only child of the SOAP Body, and the session id and each
        // parameter become elements inside it, in that order.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" xmlns:ns1=\"urn:Magento\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">")
                .append("<SOAP-ENV:Body><ns1:").append(operation).append('>');
        if (sessionId != null) writeValue(body, "sessionId", sessionId);
        for (Map.Entry<String, Object> param : callParams.entrySet()) {
            writeValue(body, param.getKey(), param.getValue());
        }
        body.append("</ns1:").append(operation).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");

        // Each call opens its own connection and POSTs the envelope encoded as UTF-8.
        HttpURLConnection urlConn = (HttpURLConnection) new URL(generateUrl()).openConnection();
        urlConn.setRequestMethod(HttpMethods.POST.name());
        urlConn.setDoOutput(true);
        urlConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        urlConn.setRequestProperty("SOAPAction", "\"urn:Action\"");
        OutputStream out = urlConn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();

        int status = urlConn.getResponseCode();
        // From status 400 up the error stream is read, because a SOAP fault arrives with an error
        // status; a null stream becomes an IOException.
        InputStream in = status >= 400 ? urlConn.getErrorStream() : urlConn.getInputStream();
        if (in == null) throw new IOException("HTTP " + status + " from " + operation);
        try {
            return readEnvelope(in, status, operation);
        } finally {
            in.close();
        }
    }

    /**
     * Writes one value as an element. Null becomes a nil element; arrays and collections become a
     * SOAP array of "item" elements with its count; maps give one child per entry named by
     * String.valueOf of the key; anything else becomes escaped text. Example: "ids" with [3, 7]
     * gives an arrayType of xsd:anyType[2] holding item 3 and item 7.
     */
    private static void writeValue(StringBuilder xml, String name, Object value) {
        if (value == null) {
            xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
            return;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            // Arrays, primitive ones included, are copied into a list through reflection so that
            // they take the collection branch.
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            value = list;
        }
        if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            xml.append('<').append(name).append(" SOAP-ENC:arrayType=\"xsd:anyType[").append(items.size()).append("]\">");
            for (Object item : items) writeValue(xml, "item", item);
        } else if (value instanceof Map) {
            xml.append('<').append(name).append('>');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(xml, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            xml.append('<').append(name).append('>').append(escape(String.valueOf(value)));
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        // "&" is replaced first so that the ampersands of the later entities are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The value of the response's result element; a Fault is thrown.
     */
    private static Object readEnvelope(InputStream in, int status, String operation) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        // Down to the Body's first child: the operation's response, or a Fault.
        int depth = -1;
        // depth stays negative until the Body start tag is seen, so the first start tag after it
        // is the Body's first child.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (depth < 0) {
                if ("Body".equals(parser.getName())) depth = parser.getDepth();
                continue;
            }
            // A Fault is read whole and thrown with its faultcode and faultstring; a Fault that is
            // not a map gives "null" for both.
            if ("Fault".equals(parser.getName())) {
                Object fault = readValue(parser);
                Map<?, ?> faultMap = fault instanceof Map ? (Map<?, ?>) fault : new LinkedHashMap<Object, Object>();
                throw new SoapFault(String.valueOf(faultMap.get("faultcode")), String.valueOf(faultMap.get("faultstring")));
            }
            Object response = readValue(parser);
            // With an error status and no Fault, the first child is read and dropped, and the
            // IOException below follows.
            if (status >= 400) break;
            // The answer is the response element's "result" child; a response that is only text
            // gives null.
            return response instanceof Map ? ((Map<?, ?>) response).get("result") : null;
        }
        throw new IOException("HTTP " + status + ": no answer to " + operation);
    }

    /**
     * Reads the element the parser is on, through its end tag: null (xsi:nil), a list (the
     * arrayType attribute), a map (child elements) or its text.
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        // With namespaces processed, attributes are matched by local name, so nil and arrayType
        // are found whatever their prefix.
        boolean nil = "true".equals(attribute(parser, "nil"));
        List<Object> list = attribute(parser, "arrayType") != null ? new ArrayList<Object>() : null;
        Map<String, Object> map = null;
        StringBuilder text = new StringBuilder();
        // Each child is read through its own end tag by the recursive call, so the loop ends at
        // this element's end tag. Text between child elements is collected but not returned when a
        // list or map is.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) throw new IOException("Truncated SOAP answer");
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object value = readValue(parser);
                if (list != null) {
                    list.add(value);
                } else {
                    if (map == null) map = new LinkedHashMap<String, Object>();
                    map.put(name, value);
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // Nil wins over any content, and a declared array is a list even with no items, e.g. an
        // empty arrayType element gives an empty list, not "".
        if (nil) return null;
        if (list != null) return list;
        if (map != null) return map;
        return text.toString();
    }

    private static String attribute(XmlPullParser parser, String localName) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (localName.equals(parser.getAttributeName(i))) return parser.getAttributeValue(i);
        }
        return null;
    }
}
