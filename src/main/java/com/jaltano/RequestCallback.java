package com.jaltano;

/**
 * onSuccess carries no value. Failures arrive as JaltanoException.
 */
public interface RequestCallback {
    void onSuccess();

    void onFailure(JaltanoException error);
}
