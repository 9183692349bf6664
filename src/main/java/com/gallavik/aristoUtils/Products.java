/*
 * Builds display text for product configurations and the query parameters for a category product
 * listing. getConfigurationText joins the text of each attribute/option pair with " - ".
 * getAttributeOptionText looks up the attribute's name in Android string resources and can append
 * the option's price offset. buildCollectionParamsForCategory is separate and builds a fixed
 * parameter map.
 */
package com.gallavik.aristoUtils;

import android.content.Context;
import android.content.res.Resources;

import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.meets.models.MeetsProduct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Products {
    /**
     * Offsets whose absolute value is 0.01 or less count as zero and print no price.
     */
    private static final double PRICE_OFFSET_TOL = 0.01;

    /**
     * Prefixed to the lowercased attribute label to form a string resource name, e.g. label "Size"
     * looks up productAttrKey_size.
     */
    private static final String ATTR_KEY_LANG_PREFIX = "productAttrKey_";

    public static String getConfigurationText(Context context, MeetsProduct.ConfigurationsData configData,
            MeetsProduct.Configuration config, boolean includePriceOffset) {
        // An empty attribute map yields "", and the separator goes only between entries, so two
        // pairs give "A - B".
        String text = "";
        for (Iterator<Map.Entry<Integer, Integer>> it = config.getAttributeOptionMap().entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = it.next();
            text += getAttributeOptionText(context, configData, entry.getKey(), entry.getValue(), includePriceOffset);
            if (it.hasNext()) {
                text += " - ";
            }
        }
        return text;
    }

    public static String getAttributeOptionText(Context context, MeetsProduct.ConfigurationsData configData,
            int attrId, int optId, boolean includePriceOffset) {
        String text = "";
        MeetsProduct.Attribute attr = configData.getAttribute(attrId);
        MeetsProduct.Attribute.Option opt = configData.getOption(attrId, optId);
        // If either the attribute or the option is missing from configData, the result stays "".
        if (attr != null && opt != null) {
            Resources res = context.getResources();
            String attrName;
            int resId = res.getIdentifier(ATTR_KEY_LANG_PREFIX + attr.getLabel().toLowerCase(), "string",
                    context.getPackageName());
            // With no matching string resource, the raw attribute label is used as the name.
            if (resId <= 0) {
                attrName = attr.getLabel();
            } else {
                attrName = res.getString(resId);
            }
            text = attrName + " " + opt.getLabel().toLowerCase();
            if (includePriceOffset) {
                String optionPriceText = "";
                double priceOffset = opt.getPriceOffset();
                if (Math.abs(priceOffset) > PRICE_OFFSET_TOL) {
                    // Example: offset 2.5 on option "XL" of attribute "Size" gives "Size xl
                    // (€+2.50)", and a percentage offset of 10 gives "(€+10.00%)".
                    optionPriceText = String.format("€%+.2f", opt.getPriceOffset());
                    if (opt.isPercentageOffset()) {
                        optionPriceText += "%";
                    }
                    optionPriceText = "(" + optionPriceText + ")";
                }
                // When the offset is within tolerance, this still appends a single space, so the
                // text ends with a trailing blank.
                text += " " + optionPriceText;
            }
        }
        return text;
    }

    /**
     * Asks for the category's products ordered by entity_id, using the direction value "dsc".
     */
    public static Map<String, Object> buildCollectionParamsForCategory(ModelCategory category) {
        Map<String, Object> params = new HashMap<>();
        params.put("category_id", category.getId());
        params.put("order", "entity_id");
        params.put("dir", "dsc");
        return params;
    }
}
