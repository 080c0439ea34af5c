/*
 * Holds one invitation code read from invitation_code; it is null when the key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class InvitationInfo {

  @SerializedName("invitation_code")
  public String invitationCode;
}
