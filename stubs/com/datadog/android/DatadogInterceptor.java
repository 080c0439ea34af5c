// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Passes every request on unchanged (the SDK would trace it). */
public class DatadogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
