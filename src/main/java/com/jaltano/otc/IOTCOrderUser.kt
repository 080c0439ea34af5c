/*
 * Serializable pair of nickname and real name for an order party.
 */
package com.jaltano.otc

interface IOTCOrderUser : java.io.Serializable {

    val nickName: String
    val realName: String

}
