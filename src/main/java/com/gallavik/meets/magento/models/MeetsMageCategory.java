/*
 * A catalog category read by id: fetch calls catalogCategoryInfo with category_id and, in done,
 * copies only the reply's name into this object. The id has to be set first, since method() reads
 * it when building the call; without it, categoryId 0 is sent.
 */
package com.gallavik.meets.magento.models;

import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.CatalogCategoryInfo;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsCategory;

public class MeetsMageCategory extends MeetsMageModel<MeetsCategory> implements MeetsCategory {
    private int category_id;
    private String name;

    public MeetsMageCategory() {
    }

    public MeetsMageCategory(MeetsConnector connector) {
        super(connector);
    }

    @Override
    public int getId() {
        return category_id;
    }

    @Override
    public MeetsCategory setId(int id) {
        category_id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MeetsCategory fetch() {
        return request(new ApiMethodModelHelper.Request<MeetsMageCategory>() {
            @Override
            public ApiMethod<MeetsMageCategory> method() {
                return new CatalogCategoryInfo(getConnector()).addParam("categoryId", category_id);
            }

            @Override
            public void done(MeetsMageCategory category) {
                // The id is not taken from the reply, so it stays the one that was requested.
                name = category.name;
            }
        });
    }
}
