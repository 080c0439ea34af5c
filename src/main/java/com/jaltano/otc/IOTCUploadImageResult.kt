/*
 * Image upload result, reduced to the single path string.
 */
package com.jaltano.otc

interface IOTCUploadImageResult {

    val path: String

}
