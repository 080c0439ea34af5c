/*
 * Holds an error body parsed by Gson: a numeric code and a message. A missing code stays 0, since
 * the field is a primitive int; toString prints both on indented lines.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class ApiError {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;


    @Override
    public String toString() {
        return "\n" +
                "class " + "ApiError {\n" +
                "    " +
                "code: " + code + "\n" +
                "    " +
                "message: " + message + "\n" +
                "}";
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
