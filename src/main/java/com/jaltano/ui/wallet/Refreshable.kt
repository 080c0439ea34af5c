/*
 * Lets a container ask a page to reload its data.
 */
package com.jaltano.ui.wallet

interface Refreshable {
    fun refresh()
}
