/*
 * Serializable pair of a GA binding flag and a phone string.
 */
package com.jaltano.otc

interface IOTCUserSummary : java.io.Serializable {

    val bindGA: Boolean
    val phone: String

}
