package com.jaltano.internal;

import android.util.Log;

import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoException;
import com.jaltano.model.ApiData;

import retrofit2.Response;

public class CallExecutor {

    /**
     * Blocks until the call completes. Any exception from the call becomes JaltanoException, and an
     * unsuccessful response becomes HttpStatusException.
     */
    public static <T> T execute(retrofit2.Call<ApiData<T>> call) throws JaltanoException {
        Response<ApiData<T>> response;
        try {
             response = call.execute();
        } catch(Exception e) {
            throw new JaltanoException("Request Failure", e);
        }

        if (response.isSuccessful()) {
            return response.body().getData();
        }

        throw new HttpStatusException(response);
    }

    public static <T> T executeAndLog(retrofit2.Call<T> call) throws JaltanoException {
        Response<T> response;
        try {
            response = call.execute();
        } catch(Exception e) {
            throw new JaltanoException("Request Failure", e);
        }
        // Logging the error body is best effort. Any exception here, including a missing body, is
        // ignored so the result is still returned.
        try{
            Log.i("errorBody",response.errorBody().string());

        }catch (Exception e)
        {
            // no error body to log
        }

        if (response.isSuccessful()) {
            return response.body();
        }

        // Unlike execute, an unsuccessful response raises a plain JaltanoException, not
        // HttpStatusException.
        throw new JaltanoException("Request unSuccessful " + response.code());
    }
}
