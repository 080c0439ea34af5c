/*
 * Defines the error type for this package, which carries a numeric code and a message.
 */
package com.jaltano.ui.kyc

class KycException(val code: Int, val msg: String) : RuntimeException()
