package com.jaltano.otc

import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class OTCApiException(rsp: Response<*>) : RuntimeException("HTTP request failed, Status: ${rsp.code()}") {
    private val statusCode: Int = rsp.code()
    var errorCode: Int = 0
    var errorMsg: String = ""

    init {
        val body = rsp.body()
        // A body is present when HTTP succeeded but the status was not 200.
        errorCode = if (body is OTCApiData<*>) body.code else 0
        errorMsg = if (body is OTCApiData<*>) body.message else ""

        // For non-2xx responses the body is null and the error body is parsed instead. Non-JSON
        // content leaves the error code and message at their defaults.
        if (body == null) {
            // Reads a copy of the buffer, leaving errorBody unconsumed.
            val rsp = rsp.errorBody()!!.source().buffer.clone().readUtf8()
            try {
                val jRoot = JSONObject(rsp)
                errorCode = jRoot.optInt("status")
                errorMsg = jRoot.optString("msg")
            } catch (e: JSONException) {
            }
        }
    }

    fun getStatusCode(): Int {
        return statusCode
    }
}
