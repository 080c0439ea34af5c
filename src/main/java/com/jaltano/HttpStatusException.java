/*
 * Turns a failed Retrofit response into an exception that carries its HTTP status and, when the
 * error body parses as JSON, the API error code and message. The body is parsed once, in the
 * constructor. The getters return 0 and null when that parse failed.
 */
package com.jaltano;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.jaltano.model.ApiError;

import retrofit2.Response;

public class HttpStatusException extends JaltanoException {

    private int statusCode;
    private Response response;
    private ApiError errorBody;

    public HttpStatusException(Response response) {
        super("HTTP request failed, Status: " + response.code());
        this.statusCode = response.code();
        this.response = response;
        this.errorBody = parseErrorBody(response);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorBody != null ? errorBody.getCode() : 0;
    }

    public String getErrorMessage() {
        return errorBody != null ? errorBody.getMessage() : null;
    }

    private static ApiError parseErrorBody(Response response) {
        try {
            // Reads a copy of the buffered bytes, so the response's own error body is left unread.
            String content = response.errorBody().source().getBuffer().clone().readUtf8();
            Gson gson = new Gson();
            return NBSGsonInstrumentation.fromJson(gson, content, ApiError.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
