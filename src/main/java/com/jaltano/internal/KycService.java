package com.jaltano.internal;

import com.jaltano.model.ApiData;

import e.b.l;
import e.b.o;
import e.b.q;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface KycService {

    /**
     * Multipart upload in which configName is sent under the part name slug, alongside the file
     * part.
     */
    @l
    @o(a = "uc/v3/kyc/basic/attachments")
    e.b_2<ApiData<Object>> uploadKycAttachment(@q(a = "slug") RequestBody configName,
                                               @q MultipartBody.Part part);
}
