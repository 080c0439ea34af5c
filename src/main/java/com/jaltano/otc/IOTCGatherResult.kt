/*
 * Wraps a list of IOTCGather receiving accounts returned together.
 */
package com.jaltano.otc

interface IOTCGatherResult {

    val list: List<IOTCGather>

}
