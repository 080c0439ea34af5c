/*
 * Wraps a list of ads. OTCAdsResult narrows the element type to OTCAd.
 */
package com.jaltano.otc

interface IOTCAdsResult {

    val list: List<IOTCAd>

}
