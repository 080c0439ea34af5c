package com.jaltano;

/**
 * Receives either the data of a finished call or the error it failed with.
 */
public interface ResultCallback<T> {
    void onSuccess(T data);
    void onFailure(ApiError error);
}
