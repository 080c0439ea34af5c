/*
 * Serializable holder for an ad's remark text, carried by IOTCOrder.adInfo.
 */
package com.jaltano.otc

interface IOTCAdInfo : java.io.Serializable {

    val remark: String

}
