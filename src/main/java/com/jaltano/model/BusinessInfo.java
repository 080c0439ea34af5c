/*
 * Request body with one int under the business key; for example, new BusinessInfo(2) serializes as
 * {"business":2}.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class BusinessInfo {

    @SerializedName("business")
    private int business;

    public BusinessInfo(int business) {
        this.business = business;
    }
}
