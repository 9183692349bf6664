/*
 * Fetches the category list from the catalog client, converts each returned DTO tree into
 * ModelCategory nodes, and keeps the last successful result in mCategories. loadMainCategories
 * calls onStart on the calling thread, then enqueues the request. The response and the failure are
 * both posted to the main looper before the callback hears of them, so mCategories is written and
 * handed out on the main thread. A non-success HTTP status or a missing body is reported as an
 * IOException that carries the status code.
 */
package com.gallavik.aristocrazy.datafragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.gallavik.aristocrazy.models.ModelCategory;
import com.gallavik.persistence.api.APIClients;
import com.gallavik.persistence.dtos.CategoryDTO;
import com.gallavik.utils.DataFragmentCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retained fragment that loads the category tree once and keeps it across configuration changes.
 */
public class DataFragmentCategories extends Fragment {
    public static final String TAG = DataFragmentCategories.class.getSimpleName();

    public List<ModelCategory> mCategories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCategories when the activity is recreated, so a rotation
        // does not drop the loaded tree.
        setRetainInstance(true);
    }

    /**
     * Fills mCategories before onSuccess runs. The callback always runs on the main thread.
     */
    public void loadMainCategories(Activity activity, final DataFragmentCallback<List<ModelCategory>> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.onStart();
        APIClients.getCatalogClient(activity).getCategories().enqueue(new Callback<List<CategoryDTO>>() {
            @Override
            public void onResponse(Call<List<CategoryDTO>> call, final Response<List<CategoryDTO>> response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A successful status with a null body still fails, e.g. status 200 with
                        // no body gives the message "HTTP 200".
                        if (response.isSuccessful() && response.body() != null) {
                            mCategories = toModels(response.body());
                            callback.onSuccess(mCategories);
                        } else {
                            callback.onFailure(new IOException("HTTP " + response.code()));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<List<CategoryDTO>> call, final Throwable t) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(t);
                    }
                });
            }
        });
    }

    /**
     * Converts depth first by recursing into each DTO's children, and a null children list becomes
     * an empty list, so each node built here has a non-null child list; an empty input gives an
     * empty list.
     */
    private static List<ModelCategory> toModels(List<CategoryDTO> dtos) {
        List<ModelCategory> result = new ArrayList<>();
        for (CategoryDTO dto : dtos) {
            result.add(new ModelCategory(dto.categoryId, dto.name, dto.level,
                    dto.children != null ? toModels(dto.children) : new ArrayList<ModelCategory>()));
        }
        return result;
    }
}
