/*
 * Declares one contract: supplying a string identifier through getId.
 */
package com.jaltano.ui.withdraw

interface HasAddressId {
    fun getId(): String
}
