/*
 * Enumerates three photo kinds: front, back and portrait.
 */
package com.jaltano.ui.account

enum class PhotoSide {
    front,
    back,
    portrait
}
