package com.jaltano.internal;

import android.util.Log;

import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoException;
import com.jaltano.model.ApiData;

import e.r;

public class CallExecutor {

    /**
     * Blocks until the call completes. Any exception from the call becomes JaltanoException, and an
     * unsuccessful response becomes HttpStatusException.
     */
    public static <T> T execute(e.b_2<ApiData<T>> call) throws JaltanoException {
        r<ApiData<T>> response;
        try {
             response = call.a();
        } catch(Exception e) {
            throw new JaltanoException("Request Failure", e);
        }

        if (response.c()) {
            return response.d().a();
        }

        throw new HttpStatusException(response);
    }

    public static <T> T executeAndLog(e.b_2<T> call) throws JaltanoException {
        r<T> response;
        try {
            response = call.a();
        } catch(Exception e) {
            throw new JaltanoException("Request Failure", e);
        }
        // Logging the error body is best effort. Any exception here, including a missing body, is
        // ignored so the result is still returned.
        try{
            Log.i("errorBody",response.e().string());

        }catch (Exception e)
        {
            // no error body to log
        }

        if (response.c()) {
            return response.d();
        }

        // Unlike execute, an unsuccessful response raises a plain JaltanoException, not
        // HttpStatusException.
        throw new JaltanoException("Request unSuccessful " + response.a());
    }
}
