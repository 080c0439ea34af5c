/*
 * Declares one multipart POST, resolved against the Retrofit base URL, that sends a form field
 * named slug alongside a single part built by the caller.
 */
package com.jaltano.internal;

import com.jaltano.model.ApiData;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface KycService {

    @Multipart
    @POST("uc/v3/kyc/basic/attachments")
    retrofit2.Call<ApiData<Object>> uploadKycAttachment(@Part("slug") RequestBody configName,
                                               @Part MultipartBody.Part part);
}
