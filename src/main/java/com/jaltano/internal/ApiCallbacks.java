/*
 * Adapts Retrofit's asynchronous Callback to the library's own callbacks. The static wrap methods
 * pick one of three adapters, Retrofit invokes that adapter with the HTTP outcome, and the adapter
 * forwards the outcome to the wrapped callback. A 2xx response goes to onSuccess, either with no
 * value, with the unwrapped data, or with the data paired with its page token. A non-2xx response
 * goes to onFailure as an HttpStatusException, and a transport failure goes to onFailure as a
 * JaltanoException carrying the cause. Each adapter holds only its callback, and a null callback
 * makes it ignore every outcome.
 */
package com.jaltano.internal;

import com.jaltano.DataCallback;
import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoException;
import com.jaltano.RequestCallback;
import com.jaltano.model.ApiData;
import com.jaltano.model.PageResult;

import retrofit2.Response;

public class ApiCallbacks {

    /**
     * Use for calls where the caller wants only the data field of the ApiData envelope; the page
     * token is dropped.
     */
    public static <T> ResultCallback<T> wrapResult(DataCallback<T> callback) {
        return new ResultCallback<>(callback);
    }

    /**
     * Use for paged calls, where the caller receives the data together with the envelope's page
     * token.
     */
    public static <T> ModelCallback<T> wrapModel(DataCallback<PageResult<T>> callback) {
        return new ModelCallback<>(callback);
    }

    public static ObjectCallback wrapCallback(RequestCallback callback) {
        return new ObjectCallback(callback);
    }

    public static class ObjectCallback implements retrofit2.Callback<ApiData<Object>> {

        private RequestCallback callback;

        ObjectCallback(RequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(retrofit2.Call<ApiData<Object>> call, Response<ApiData<Object>> response) {
            if (callback != null) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    // The whole Response is passed to the exception rather than just its status
                    // code.
                    callback.onFailure(new HttpStatusException(response));
                }
            }
        }

        @Override
        public void onFailure(retrofit2.Call<ApiData<Object>> call, Throwable e) {
            if (callback != null) {
                callback.onFailure(new JaltanoException("Request Failure", e));
            }
        }
    }

    public static class ModelCallback<T> implements retrofit2.Callback<ApiData<T>> {

        private DataCallback<PageResult<T>> callback;

        ModelCallback(DataCallback<PageResult<T>> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(retrofit2.Call<ApiData<T>> call, Response<ApiData<T>> response) {
            if (callback != null) {
                if (response.isSuccessful()) {
                    // The body is read twice, once for each field; success here means only a 2xx
                    // status, not that the envelope's data is present.
                    callback.onSuccess(new PageResult<>(response.body().getData(), response.body().getPageToken()));
                } else {
                    callback.onFailure(new HttpStatusException(response));
                }
            }
        }

        @Override
        public void onFailure(retrofit2.Call<ApiData<T>> call, Throwable e) {
            if (callback != null) {
                callback.onFailure(new JaltanoException("Request Failure", e));
            }
        }
    }


    public static class ResultCallback<T> implements retrofit2.Callback<ApiData<T>> {

        private DataCallback<T> callback;

        ResultCallback(DataCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(retrofit2.Call<ApiData<T>> call, Response<ApiData<T>> response) {
            if (callback != null) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body().getData());
                } else {
                    callback.onFailure(new HttpStatusException(response));
                }
            }
        }

        @Override
        public void onFailure(retrofit2.Call<ApiData<T>> call, Throwable e) {
            if (callback != null) {
                callback.onFailure(new JaltanoException("Request Failure", e));
            }
        }
    }
}
