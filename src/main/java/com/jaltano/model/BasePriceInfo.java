/*
 * Carries a named base price and the time it applies from. The price stays a JSON string, so no
 * precision is lost to floating point.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BasePriceInfo {

  @SerializedName("name")
  private String name;
  @SerializedName("base_time_at")
  private Date baseTimeAt;
  @SerializedName("base_price")
  private String basePrice;

  public String getName() {
    return name;
  }

  public String getBasePrice() {
    return basePrice;
  }

  public Date getBaseTimeAt() {
    return baseTimeAt;
  }
}
