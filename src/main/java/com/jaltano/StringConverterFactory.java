package com.jaltano;

import e.f;
import e.s;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Converts only String, in both directions. Every other type gets null from both methods.
 */
public class StringConverterFactory extends e.f.a_2 {

    /**
     * Request bodies use text/plain with no charset parameter.
     */
    private static final MediaType plainTextType = MediaType.parse("text/plain");

    @Override
    public f<ResponseBody, ?> a(Type type, Annotation[] annotations, s retrofit) {
        if (String.class.equals(type)) {
            return new f<ResponseBody, String>() {
                @Override
                public String a(ResponseBody responseBody) throws IOException {
                    // Reads the entire body into one string.
                    return responseBody.string();
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public f<?, RequestBody> a(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                               s retrofit) {
        if (String.class.equals(type)) {
            return new f<String, RequestBody>() {
                @Override
                public RequestBody a(String value) throws IOException {
                    return RequestBody.create(plainTextType, value);
                }
            };
        } else {
            return null;
        }
    }
}
