/*
 * Holds one price as its JSON string; it is null when the price key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class PriceInfo {

  @SerializedName("price")
  private String price;

  public String getPrice() {
    return price;
  }
}
