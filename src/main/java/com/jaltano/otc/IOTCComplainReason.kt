/*
 * Serializable complaint reason: an integer id paired with its text content.
 */
package com.jaltano.otc

interface IOTCComplainReason : java.io.Serializable {

    val content: String
    val id: Int

}
