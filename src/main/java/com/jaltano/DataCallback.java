package com.jaltano;

/**
 * Receives either the data of a finished call or the error it failed with.
 */
public interface DataCallback<T> {
    void onSuccess(T data);

    void onFailure(JaltanoException error);
}
