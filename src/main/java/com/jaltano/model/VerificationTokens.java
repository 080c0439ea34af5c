/*
 * Holds the tokens Gson reads for a verification upload step: an upload token for a selfie, one
 * for the adv video, and the pledge text. Each UploadToken pairs a file name with its token
 * string, and every class is Serializable.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VerificationTokens implements Serializable {

    @SerializedName("selfie_upload_token")
    private UploadToken selfieUploadToken;

    @SerializedName("adv_video_upload_token")
    private UploadToken advVideoUploadToken;

    @SerializedName("pledge_text")
    private String pledgeText;

    public UploadToken getSelfieUploadToken() {
        return selfieUploadToken;
    }

    public UploadToken getAdvVideoUploadToken() {
        return advVideoUploadToken;
    }

    public String getPledgeText() {
        return pledgeText;
    }

    /**
     * Both fields stay null if the JSON omits them.
     */
    public class UploadToken implements Serializable {
        @SerializedName("file_name")
        private String fileName;

        @SerializedName("token")
        private String token;

        public String getFileName() {
            return fileName;
        }

        public String getToken() {
            return token;
        }
    }

}
