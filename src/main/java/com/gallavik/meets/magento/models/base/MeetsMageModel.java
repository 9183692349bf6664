/*
 * Base for the Magento models. It keeps an optional connector and an ApiMethodModelHelper made on
 * first use; each request, listener and cache method is passed to that helper, which is bound to
 * this model. getConnector falls back to Meets.getConnector() when no connector is set,
 * mageConnector casts the result, and toRequestData turns the model into a map for request bodies.
 */
package com.gallavik.meets.magento.models.base;

import com.gallavik.meets.Meets;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.connector.MeetsMageConnector;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.meets.models.base.MeetsModel;
import com.gallavik.meets.utils.Parsing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the Magento models: the connector and the request plumbing, neither of which is stored
 * with the model (a model read back from storage uses Meets' connector).
 */
@SuppressWarnings("unchecked")
public abstract class MeetsMageModel<MODEL> implements MeetsModel<MODEL> {
    private transient MeetsConnector connector;
    private transient ApiMethodModelHelper<MODEL> helper;

    public MeetsMageModel() {
    }

    public MeetsMageModel(MeetsConnector connector) {
        this.connector = connector;
    }

    @Override
    public MeetsConnector getConnector() {
        // The fallback is read on each call, so a model with no connector follows whatever Meets'
        // connector is at that moment.
        return connector != null ? connector : Meets.getConnector();
    }

    @Override
    public MODEL setConnector(MeetsConnector connector) {
        this.connector = connector;
        return (MODEL) this;
    }

    protected ApiMethodModelHelper<MODEL> helper() {
        // Built lazily because the field is transient and is null again after a model is read
        // back.
        if (helper == null) helper = new ApiMethodModelHelper<MODEL>((MODEL) this);
        return helper;
    }

    protected <RESULT> MODEL request(ApiMethodModelHelper.Request<RESULT> request) {
        return helper().request(request);
    }

    protected MeetsMageConnector mageConnector() {
        // Throws ClassCastException when the connector in use is not a MeetsMageConnector.
        return (MeetsMageConnector) getConnector();
    }

    /**
     * The model's server fields as request data, without nulls and without the given keys.
     */
    protected Map<String, Object> toRequestData(String... leaveOut) {
        // For example, a model serializing to {id: 5, name: "x"} gives {name: "x"} for
        // toRequestData("id"); keys that are not present are simply ignored by remove.
        Map<String, Object> data = Parsing.serverMapper().convertValue(this, LinkedHashMap.class);
        for (String key : leaveOut) data.remove(key);
        return data;
    }

    @Override
    public MODEL await(MeetsListener<MODEL> modelInstanceListener) {
        return helper().await(modelInstanceListener);
    }

    @Override
    public MODEL await(MeetsListener<MODEL> modelInstanceListener, boolean contextual) {
        // Contextual listeners are the ones that helper().getContextualListeners() returns, which
        // collections use to report resets, pushes and extracts.
        return helper().await(modelInstanceListener, contextual);
    }

    @Override
    public MODEL noLongerWait(MeetsListener<MODEL> modelInstanceListener) {
        return helper().noLongerWait(modelInstanceListener);
    }

    @Override
    public MODEL allNoLongerWait() {
        return helper().allNoLongerWait();
    }

    @Override
    public void ignoreGlobalListener() {
        helper().ignoreGlobalListener();
    }

    @Override
    public MODEL nextWaitForPrevious() {
        return helper().nextWaitForPrevious();
    }

    @Override
    public MODEL setModelCache(boolean useCache) {
        return helper().setModelCache(useCache);
    }

    @Override
    public MODEL forceNextCacheToBe(boolean useCache) {
        return helper().forceNextCacheToBe(useCache);
    }
}
