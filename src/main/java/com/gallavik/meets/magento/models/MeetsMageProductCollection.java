/*
 * Holds products fetched page by page in one list, keeping at most one product per id. fetch
 * builds a Products method from the caller's params plus "page" and an optional "limit". When the
 * answer is a map, it appends each product whose id is not yet held. fetch never moves page
 * forward, so the caller sets the next page before fetching again. insert, extract and reset
 * change the list locally and report each change to the contextual listeners through tellChange;
 * reset also sets page back to 1.
 */
package com.gallavik.meets.magento.models;

import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.Products;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Products from the REST list, a page at a time (query: the params plus page and limit).
 */
public class MeetsMageProductCollection extends MeetsMageModel<MeetsCollection<MeetsProduct>>
        implements MeetsCollection<MeetsProduct> {
    /**
     * Change kinds for tellChange; any value other than RESET or PUSH is reported as an extract.
     */
    private static final int RESET = 0, PUSH = 1, EXTRACT = 2;

    private List<MeetsProduct> items = new ArrayList<MeetsProduct>();
    /**
     * setParams keeps the caller's map itself, not a copy, and method() reads it only when the
     * request is built.
     */
    private Map<String, Object> params = new HashMap<String, Object>();
    private int page = 1;
    /**
     * Stays 0 unless set; 0 or a negative value sends no "limit" param at all.
     */
    private int pageSize;

    public MeetsMageProductCollection() {
    }

    public MeetsMageProductCollection(MeetsConnector connector) {
        super(connector);
    }

    @Override
    public MeetsCollection<MeetsProduct> setParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    @Override
    public MeetsCollection<MeetsProduct> setPage(int page) {
        this.page = page;
        return this;
    }

    @Override
    public MeetsCollection<MeetsProduct> setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    @Override
    public MeetsCollection<MeetsProduct> fetch() {
        // The page is captured when fetch is called, so a setPage made before the request runs
        // does not change which page is asked for; params and pageSize are still read later,
        // inside method().
        final int fetchedPage = page;
        return request(new ApiMethodModelHelper.Request<Object>() {
            @SuppressWarnings("unchecked")
            @Override
            public ApiMethod<Object> method() {
                ApiMethod<Object> method = new Products(getConnector(), true).setParams(params);
                method.addParam("page", fetchedPage);
                if (pageSize > 0) method.addParam("limit", pageSize);
                return method;
            }

            @Override
            public void done(Object result) {
                // An empty page ([]) comes back as an empty collection instead of a map.
                if (!(result instanceof Map)) return;
                // Values are cast to MeetsProduct and kept in the map's order; an id already held
                // is skipped, so fetching the same page twice adds nothing.
                for (Object product : ((Map<?, ?>) result).values()) {
                    if (indexOf(((MeetsProduct) product).getId()) < 0) items.add((MeetsProduct) product);
                }
            }
        });
    }

    /**
     * Tells the contextual listeners: a collection listener by its onReset, onPush or onExtract,
     * any other by onDone and onAlways.
     */
    @SuppressWarnings("unchecked")
    private void tellChange(int change, MeetsProduct model) {
        // A plain listener gets onDone and then onAlways with a null exception, so a local change
        // looks to it like a finished request.
        for (MeetsListener<MeetsCollection<MeetsProduct>> listener : helper().getContextualListeners()) {
            if (listener instanceof MeetsListener.Collection) {
                MeetsListener.Collection<MeetsCollection<MeetsProduct>, MeetsProduct> collectionListener =
                        (MeetsListener.Collection<MeetsCollection<MeetsProduct>, MeetsProduct>) listener;
                if (change == RESET) collectionListener.onReset(this);
                else if (change == PUSH) collectionListener.onPush(this, model);
                else collectionListener.onExtract(this, model);
            } else {
                listener.onDone(this);
                listener.onAlways(this, null);
            }
        }
    }

    /**
     * Linear scan by id that returns -1 when no item matches; fetch, insert and extract all rely
     * on it to keep ids unique.
     */
    private int indexOf(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) return i;
        }
        return -1;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public MeetsProduct get(int position) {
        return items.get(position);
    }

    @Override
    public MeetsCollection<MeetsProduct> insert(MeetsProduct model) {
        // PUSH is reported even when the id is already held and nothing was added.
        if (indexOf(model.getId()) < 0) items.add(model);
        tellChange(PUSH, model);
        return this;
    }

    @Override
    public MeetsCollection<MeetsProduct> extract(int id) {
        int index = indexOf(id);
        // An unknown id changes nothing and tells no listener.
        if (index < 0) return this;
        MeetsProduct model = items.remove(index);
        tellChange(EXTRACT, model);
        return this;
    }

    @Override
    public MeetsCollection<MeetsProduct> reset() {
        items.clear();
        // Only items and page are reset; params and pageSize stay for the next fetch.
        page = 1;
        tellChange(RESET, null);
        return this;
    }
}
