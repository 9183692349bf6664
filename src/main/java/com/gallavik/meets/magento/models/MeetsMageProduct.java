/*
 * Holds a catalog product and, for configurable products, the data needed to price a chosen set of
 * options. fetch fills type, SKU, name, description and price from catalogProductInfo for the
 * current id, and fetchConfigurationsData loads the super attributes into configurationData. A
 * caller picks a Configuration with setConfiguration, and getPriceOfConfiguration prices it
 * against configurationData, so fetchConfigurationsData must come first or the base price comes
 * back.
 */
package com.gallavik.meets.magento.models;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.CatalogProductGetSuperAttributes;
import com.gallavik.meets.magento.methods.CatalogProductInfo;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsProduct;

import java.util.Map;

/**
 * A product as the REST list (entity_id, type_id) or catalogProductInfo (product_id, type) gives it.
 */
public class MeetsMageProduct extends MeetsMageModel<MeetsProduct> implements MeetsProduct {
    @JsonAlias("product_id")
    private int entity_id;
    @JsonAlias("type")
    private String type_id;
    private String sku;
    private String name;
    private String description;
    private double price;

    /**
     * Null until fetchConfigurationsData runs, and while it is null getPriceOfConfiguration
     * returns the base price.
     */
    private MeetsMageProductConfigurationsData configurationData;
    /**
     * The chosen configuration, or null when none was set; MeetsMageCartItem reads it when the
     * product is put in a cart.
     */
    private MeetsMageProductConfigurationsData.Configuration configuration;

    public MeetsMageProduct() {
    }

    public MeetsMageProduct(MeetsConnector connector) {
        super(connector);
    }

    @Override
    public int getId() {
        return entity_id;
    }

    @Override
    public MeetsProduct setId(int id) {
        entity_id = id;
        return this;
    }

    @Override
    public String getType() {
        return type_id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public MeetsProduct fetch() {
        return request(new ApiMethodModelHelper.Request<MeetsMageProduct>() {
            @Override
            public ApiMethod<MeetsMageProduct> method() {
                return new CatalogProductInfo(getConnector()).addParam("productId", entity_id);
            }

            @Override
            public void done(MeetsMageProduct product) {
                // Only these fields are copied; the id and any configuration data stay as they
                // were.
                type_id = product.type_id;
                sku = product.sku;
                name = product.name;
                description = product.description;
                price = product.price;
            }
        });
    }

    @Override
    public MeetsProduct fetchConfigurationsData() {
        return request(new ApiMethodModelHelper.Request<MeetsMageProductConfigurationsData>() {
            @Override
            public ApiMethod<MeetsMageProductConfigurationsData> method() {
                return new CatalogProductGetSuperAttributes(getConnector()).addParam("productId", entity_id);
            }

            @Override
            public void done(MeetsMageProductConfigurationsData data) {
                configurationData = data;
            }
        });
    }

    @Override
    public ConfigurationsData getConfigurationData() {
        return configurationData;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public MeetsProduct setConfiguration(Configuration configuration) {
        // Accepts null; a configuration of another class fails the cast.
        this.configuration = (MeetsMageProductConfigurationsData.Configuration) configuration;
        return this;
    }

    @Override
    public double getPriceOfConfiguration(Configuration configuration) {
        // Each percentage is taken of the base price, never of the running total, and a pair with
        // no matching option adds nothing. With a price of 20, a 10 percent option and a +3 option
        // give 20 + 2 + 3 = 25.
        double result = price;
        if (configuration == null || configurationData == null) return result;
        for (Map.Entry<Integer, Integer> entry : configuration.getAttributeOptionMap().entrySet()) {
            Attribute.Option option = configurationData.getOption(entry.getKey(), entry.getValue());
            if (option != null) {
                result += option.isPercentageOffset() ? price * option.getPriceOffset() / 100 : option.getPriceOffset();
            }
        }
        return result;
    }
}
