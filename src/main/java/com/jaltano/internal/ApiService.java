/*
 * Declares Retrofit calls for a ping to a caller-chosen host, a fixed endpoint listing, and GET
 * and PUT requests to any URL the caller passes. The absolute URLs and the @Url parameters replace
 * the Retrofit base URL.
 */
package com.jaltano.internal;

import com.jaltano.model.AnnouncementList;
import com.jaltano.model.AppConfig;
import com.jaltano.model.ServerTime;

import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

import okhttp3.RequestBody;

public interface ApiService {

    /**
     * The TIMEOUT header values differ between calls: 3000 here and 60000 for putUrl.
     */
    @Headers("TIMEOUT:3000")
    @retrofit2.http.GET("https://{host}/api/v3/ping")
    retrofit2.Call<ServerTime> ping(@Path("host") String host);

    @retrofit2.http.GET("https://service.example/endpoints/available")
    retrofit2.Call<AppConfig> fetchAvailableEndpoints();

    @retrofit2.http.GET
    retrofit2.Call<String> getUrlWithHeader(@Url String url, @retrofit2.http.Header("Content-Type") String contentType);

    @retrofit2.http.GET
    retrofit2.Call<AnnouncementList> getUrl(@Url String url);

    @Headers("TIMEOUT:60000")
    @PUT
    retrofit2.Call<Void> putUrl(@Url String url, @retrofit2.http.Body RequestBody body);
}
