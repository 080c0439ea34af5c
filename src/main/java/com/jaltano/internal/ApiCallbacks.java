package com.jaltano.internal;

import com.jaltano.DataCallback;
import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoException;
import com.jaltano.RequestCallback;
import com.jaltano.model.ApiData;
import com.jaltano.model.PageResult;

import e.r;

/**
 * Adapters from call results to the library's callbacks. A null callback means every result,
 * success or failure, is dropped without notice.
 */
public class ApiCallbacks {

    public static <T> ResultCallback<T> wrapResult(DataCallback<T> callback) {
        return new ResultCallback<>(callback);
    }

    public static <T> ModelCallback<T> wrapModel(DataCallback<PageResult<T>> callback) {
        return new ModelCallback<>(callback);
    }

    public static ObjectCallback wrapCallback(RequestCallback callback) {
        return new ObjectCallback(callback);
    }

    /**
     * Reports only success or failure and never reads the response body, so callers get no data
     * back.
     */
    public static class ObjectCallback implements e.d_2<ApiData<Object>> {

        private RequestCallback callback;

        ObjectCallback(RequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void a(e.b_2<ApiData<Object>> call, r<ApiData<Object>> response) {
            if (callback != null) {
                if (response.c()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(new HttpStatusException(response));
                }
            }
        }

        @Override
        public void a(e.b_2<ApiData<Object>> call, Throwable e) {
            if (callback != null) {
                callback.onFailure(new JaltanoException("Request Failure", e));
            }
        }
    }

    public static class ModelCallback<T> implements e.d_2<ApiData<T>> {

        private DataCallback<PageResult<T>> callback;

        ModelCallback(DataCallback<PageResult<T>> callback) {
            this.callback = callback;
        }

        @Override
        public void a(e.b_2<ApiData<T>> call, r<ApiData<T>> response) {
            if (callback != null) {
                if (response.c()) {
                    // Both PageResult values come from the same response body.
                    callback.onSuccess(new PageResult<>(response.d().a(), response.d().b()));
                } else {
                    callback.onFailure(new HttpStatusException(response));
                }
            }
        }

        @Override
        public void a(e.b_2<ApiData<T>> call, Throwable e) {
            if (callback != null) {
                callback.onFailure(new JaltanoException("Request Failure", e));
            }
        }
    }


    public static class ResultCallback<T> implements e.d_2<ApiData<T>> {

        private DataCallback<T> callback;

        ResultCallback(DataCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void a(e.b_2<ApiData<T>> call, r<ApiData<T>> response) {
            if (callback != null) {
                if (response.c()) {
                    callback.onSuccess(response.d().a());
                } else {
                    callback.onFailure(new HttpStatusException(response));
                }
            }
        }

        @Override
        public void a(e.b_2<ApiData<T>> call, Throwable e) {
            if (callback != null) {
                callback.onFailure(new JaltanoException("Request Failure", e));
            }
        }
    }
}
