/*
 * Deserialized answer for a configurable product: the attributes, each with its options, and one
 * configuration per buyable choice. getAttribute finds an attribute by id, and getOption first
 * finds the attribute and then scans its options. The contentAs annotations let Jackson fill the
 * interface-typed lists with the nested concrete classes, and isPercentageOffset turns the text
 * flag into a boolean through Parsing.isTrue.
 */
package com.gallavik.meets.magento.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.utils.Parsing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of catalogProductGetSuperAttributes: the configurable attributes with their options
 * (label and price offset), and one configuration per child product with its stock.
 */
public class MeetsMageProductConfigurationsData implements MeetsProduct.ConfigurationsData {
    /**
     * The list is typed by interface, so contentAs tells Jackson which class to build for each
     * element.
     */
    @JsonDeserialize(contentAs = Attribute.class)
    private List<MeetsProduct.Attribute> attributes = new ArrayList<MeetsProduct.Attribute>();
    @JsonDeserialize(contentAs = Configuration.class)
    private List<MeetsProduct.Configuration> configurations = new ArrayList<MeetsProduct.Configuration>();

    @Override
    public List<MeetsProduct.Configuration> getConfigurations() {
        return configurations;
    }

    @Override
    public List<MeetsProduct.Attribute> getAttributes() {
        return attributes;
    }

    /**
     * The first attribute with a matching id wins; the result is null when none matches.
     */
    @Override
    public MeetsProduct.Attribute getAttribute(int attributeId) {
        for (MeetsProduct.Attribute attribute : attributes) {
            if (attribute.getId() == attributeId) return attribute;
        }
        return null;
    }

    @Override
    public MeetsProduct.Attribute.Option getOption(int attributeId, int optionId) {
        // The cast reaches the options field of the concrete Attribute, so it needs an attribute
        // of that class, which deserialization through contentAs supplies.
        Attribute attribute = (Attribute) getAttribute(attributeId);
        if (attribute == null) return null;
        // Null is returned when the attribute or the option is missing; the first matching option
        // wins.
        for (MeetsProduct.Attribute.Option option : attribute.options) {
            if (option.getId() == optionId) return option;
        }
        return null;
    }

    public static class Configuration implements MeetsProduct.Configuration {
        /**
         * The choice's stock, returned by getStock.
         */
        private double qty;
        /** attribute_id to the option's value_index */
        private Map<Integer, Integer> attributes = new LinkedHashMap<Integer, Integer>();

        @Override
        public Map<Integer, Integer> getAttributeOptionMap() {
            return attributes;
        }

        @Override
        public double getStock() {
            return qty;
        }
    }

    public static class Attribute implements MeetsProduct.Attribute {
        /**
         * The id that getAttribute matches and that keys each Configuration's map.
         */
        private int attribute_id;
        private String label;
        @JsonDeserialize(contentAs = Option.class)
        private List<MeetsProduct.Attribute.Option> options = new ArrayList<MeetsProduct.Attribute.Option>();

        @Override
        public int getId() {
            return attribute_id;
        }

        @Override
        public String getLabel() {
            return label;
        }

        public static class Option implements MeetsProduct.Attribute.Option {
            /**
             * The option id that Configuration maps point to and that getOption matches.
             */
            private int value_index;
            private String label;
            private double pricing_value;
            private String is_percent;

            @Override
            public int getId() {
                return value_index;
            }

            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public double getPriceOffset() {
                return pricing_value;
            }

            @Override
            public boolean isPercentageOffset() {
                return Parsing.isTrue(is_percent);
            }
        }
    }
}
