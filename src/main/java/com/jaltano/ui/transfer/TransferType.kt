/*
 * Eight transfer categories, ALL through MIXIN, declared without fields or behavior.
 */
package com.jaltano.ui.transfer

enum class TransferType {
    ALL,
    FUND,
    XN,
    OTC,
    COFFER,
    CONTRACT,
    MARGIN,
    MIXIN
}
