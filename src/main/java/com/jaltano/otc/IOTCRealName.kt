/*
 * Serializable wrapper for one real-name string value.
 */
package com.jaltano.otc

interface IOTCRealName : java.io.Serializable {

    val value: String

}
