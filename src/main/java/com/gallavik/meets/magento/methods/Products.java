/*
 * Runs a REST call and parses the body into either one product or a map of products with Integer
 * keys, depending on which constructor was used. parse then sets this connector on every parsed
 * product. If Jackson cannot map the body, parse returns an empty product collection from
 * connector.products() instead of throwing.
 */
package com.gallavik.meets.magento.methods;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.gallavik.meets.apimethod.RestApiMethod;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.utils.Parsing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class Products extends RestApiMethod {

    public Products(MeetsConnector connector) {
        super(connector, connector.product().getClass());
    }

    public Products(MeetsConnector connector, boolean forCollection) {
        super(connector, Parsing.mapType(Integer.class, connector.product().getClass()));
    }

    @Override
    protected Object parse(InputStream inputStream) throws IOException {
        Object o;
        try {
            o = super.parse(inputStream);
            if (o instanceof MeetsProduct) {
                ((MeetsProduct) o).setConnector(connector);
                return o;
            }
            // Any result that is not a single product is cast to a map here, so a result of
            // another type throws ClassCastException.
            Map<String, MeetsProduct> prodMap = (Map<String, MeetsProduct>) o;
            for (Map.Entry<String, MeetsProduct> entry : prodMap.entrySet()) {
                MeetsProduct p = entry.getValue();
                p.setConnector(connector);
            }
        } catch (JsonMappingException e) {
            o = connector.products();
        }

        return o;
    }
}
