/*
 * Fixed request body whose two private fields, which have no setters, serialize as client_type
 * ANDROID and service_type BASIC_KYC.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class KycRequest {
    @SerializedName("client_type")
    private String clientType = "ANDROID";
    @SerializedName("service_type")
    private String serviceType = "BASIC_KYC";
}
