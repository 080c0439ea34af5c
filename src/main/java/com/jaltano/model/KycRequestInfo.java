/*
 * Reads an id nested one level down, at kyc_request.id.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class KycRequestInfo {
  @SerializedName("kyc_request")
  private KycRequest kycRequest;

  /**
   * Precondition: kyc_request was present in the JSON. Otherwise kycRequest is null and this call
   * throws NullPointerException.
   */
  public String getKycRequestId() {
    return kycRequest.id;
  }

  private class KycRequest {
    @SerializedName("id")
    private String id;
  }
}
