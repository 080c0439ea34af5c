/*
 * Serializable complaint that IOTCOrder may carry: free-text detail, a reason id and a status
 * code.
 */
package com.jaltano.otc

interface IOTCComplain : java.io.Serializable {

    val detail: String
    val reasonId: Int
    val status: Int

}
