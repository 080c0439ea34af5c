/*
 * Holds how many verification attempts remain and when that count expires. Gson leaves remainTimes
 * at 0 and expiredAt null when a key is missing.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 剩余验证次数实体类
 */
public class RemainTimesInfo {
    @SerializedName("remain_times")
    private int remainTimes;
    @SerializedName("expired_at")
    private Date expiredAt;

    public int getRemainTimes() {
        return remainTimes;
    }

    public Date getExpiredAt() {
        return expiredAt;
    }
}
