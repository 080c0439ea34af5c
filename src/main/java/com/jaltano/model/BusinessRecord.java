package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 业务编号实体类
 */
public class BusinessRecord {

    /**
     * 唯一编号
     */
    @SerializedName("id")
    public String id;


    /**
     * 业务类型
     */
    @SerializedName("business_type")
    public String businessType;

}
