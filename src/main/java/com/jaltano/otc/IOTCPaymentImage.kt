/*
 * Wraps image content in the single string field imageData.
 */
package com.jaltano.otc

interface IOTCPaymentImage {

    val imageData: String

}
