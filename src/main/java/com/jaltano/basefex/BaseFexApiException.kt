/*
 * Reports a failed contract API call with its status code and one anomaly string taken from the
 * error JSON.
 */
package com.jaltano.basefex

import org.json.JSONObject

class BaseFexApiException(val httpCode: String, private val errorJson: String) : RuntimeException("BaseFex HTTP failed, Status: $httpCode") {
    val anomaly: String

    init {
        anomaly = try {
            val jsonObject = JSONObject(errorJson)
            val anomalies = jsonObject.optJSONArray("anomalies")
            // {"anomalies":["A","B"]} gives "A"; otherwise the anomaly field is used, and the
            // result is "" when that field is absent or the text can't be parsed.
            if (anomalies != null && anomalies.length() > 0) {
                anomalies.optString(0);
            } else {
                jsonObject.optString("anomaly")
            }
        } catch (e: Exception) {
            ""
        }
    }
}
