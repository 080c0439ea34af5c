/*
 * Retrofit converter factory that passes String bodies through unchanged in both directions:
 * responses become their full text, and requests go out as text/plain.
 */
package com.jaltano;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class StringConverterFactory extends Converter.Factory {

    private static final MediaType plainTextType = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null for any other type lets Retrofit try the next registered factory, so a
        // JSON converter added after this one still handles model types.
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody responseBody) throws IOException {
                    // Reads the whole body into memory as one string.
                    return responseBody.string();
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                               Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value) throws IOException {
                    // The string is sent as-is with a text/plain content type.
                    return RequestBody.create(plainTextType, value);
                }
            };
        } else {
            return null;
        }
    }
}
