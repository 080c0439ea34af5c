/*
 * Stores a boolean flag in a TextView's tag; an unset tag reads false.
 */
package com.jaltano.ui.account

import android.widget.TextView

var TextView.isFlagged: Boolean
    get() {
        val isFreezing = tag as Boolean?
        return isFreezing ?: false
    }
    set(isFreezing) {
        tag = isFreezing
    }
