/*
 * Retrofit endpoint fetching the category list from "categories" under the store's base URL.
 */
package com.gallavik.persistence.api.clients;

import com.gallavik.persistence.dtos.CategoryDTO;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CatalogClient {

    @GET("categories") Call<List<CategoryDTO>> getCategories();

}
