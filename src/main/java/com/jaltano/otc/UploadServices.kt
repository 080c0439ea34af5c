/*
 * Retrofit calls for image uploads, kept apart from Services. Complaint images go as a multipart
 * part, and payment images go as a body object.
 */
package com.jaltano.otc

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadServices {

    @Multipart
    @POST("v2/complain/upload")
    fun uploadImage(@Part part: MultipartBody.Part): Call<OTCApiData<OTCUploadImageResult>>

    @POST("v2/user/payment/upload")
    fun uploadPaymentImage(@Body input : CreateOTCPaymentImageInput) : Call<OTCApiData<OTCPaymentUploadImageResult>>

}
