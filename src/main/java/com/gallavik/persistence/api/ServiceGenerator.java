/*
 * Builds Retrofit service proxies whose base URL is the environment's API root plus
 * "/stores/{id}/", with responses parsed by Gson. Each call creates a fresh OkHttp client with a
 * full-body logging interceptor and a header interceptor. That interceptor adds a JSON Accept
 * header and, on staging only, basic-auth credentials. The Retrofit builder is one static instance
 * reused by every call.
 */
package com.gallavik.persistence.api;

import android.support.annotation.NonNull;

import com.gallavik.aristocrazy.base.App;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    public static final String API_BASE_URL_STATING =
            "https://staging.example/api/rest/theam";
    public static final String API_BASE_URL_PRODUCTION =
            "https://production.example/api/rest/theam";

    private static final String STAGING_AUTH_USER = "STAGING_USER_PLACEHOLDER";
    private static final String STAGING_AUTH_PASSWORD = "STAGING_PASSWORD_PLACEHOLDER";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_ACCEPT = "Accept";

    private static Retrofit.Builder builder = new Retrofit.Builder();

    public static <S> S createServiceWithStoreId(Class<S> serviceClass, String storeId,
                                                 boolean authenticate) {

        HttpLoggingInterceptor logging = configureHttpLoggingInterceptor();
        Interceptor headerInterceptor = configureRequestInterceptor();
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().addInterceptor(logging);

        // Interceptors run in the order added, so the logger sees each request before the headers
        // below are added.
        httpClientBuilder.addInterceptor(headerInterceptor);

        OkHttpClient client = httpClientBuilder.build();

        // The trailing slash from configureEnvironmentURLForStore is needed: Retrofit rejects base
        // URLs without it, and relative paths such as "categories" resolve under the store
        // segment.
        Retrofit retrofit = builder.baseUrl(configureEnvironmentURLForStore(storeId))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        return retrofit.create(serviceClass);
    }

    private static String configureEnvironmentURLForStore(String storeId) {
        String baseURL;
        // Any non-production environment uses the staging root, and a "theam.url" system property
        // overrides either root; e.g. storeId "3" in production without the property gives the
        // production root + "/stores/3/".
        if (App.ENVIRONMENT == App.Environment.production) {
            baseURL = System.getProperty("theam.url", API_BASE_URL_PRODUCTION) + "/stores/" + storeId + "/";
        } else {
            baseURL = System.getProperty("theam.url", API_BASE_URL_STATING) + "/stores/" + storeId + "/";
        }
        return baseURL;
    }

    @NonNull
    private static HttpLoggingInterceptor configureHttpLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs headers plus full request and response bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        return logging;
    }

    @NonNull
    private static Interceptor configureRequestInterceptor() {
        return
                new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {

                        Request original = chain.request();

                        // Request customization: add request headers
                        Request.Builder authorisedRequestBuilder =
                                original.newBuilder().addHeader(HEADER_ACCEPT, "application/json");

                        // Only the exact staging value gets credentials; addHeader appends rather
                        // than replaces any header already on the request.
                        if (App.ENVIRONMENT == App.Environment.staging) {
                            authorisedRequestBuilder.addHeader(HEADER_AUTHORIZATION, Credentials
                                    .basic(ServiceGenerator.STAGING_AUTH_USER,
                                            ServiceGenerator.STAGING_AUTH_PASSWORD));
                        }

                        Request authorisedRequest = authorisedRequestBuilder.build();



                        return chain.proceed(authorisedRequest);
                    }
                };
    }
}
