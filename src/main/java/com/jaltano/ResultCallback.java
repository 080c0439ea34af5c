/*
 * onSuccess receives the result, and onFailure receives a JaltanoException.
 */
package com.jaltano;

public interface ResultCallback<T> extends DataCallback<T> {
    void onSuccess(T data);
    void onFailure(JaltanoException error);
}
