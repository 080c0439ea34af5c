/*
 * Tracks the sort order of three list columns, name, price and change. toSortType and getSortOrder
 * turn a column position into its type or current order. toggle moves the chosen column one step
 * through its cycle and sets the other two to ORI, and reset sets all three to ORI, so after
 * either call at most one column is not ORI.
 */
package com.jaltano.model

import java.io.Serializable

class SortState : Serializable {
    @JvmField
    var nameOrder = SortOrder.ORI
    @JvmField
    var priceOrder = SortOrder.ORI
    @JvmField
    var changeOrder = SortOrder.ORI

    /**
     * Any position other than 0 or 1, negatives included, maps to CHANGE.
     */
    fun toSortType(position: Int): SortType {
        return when (position) {
            0 -> SortType.NAME
            1 -> SortType.PRICE
            else -> SortType.CHANGE
        }
    }

    fun getSortOrder(position: Int): SortOrder {
        return when (position) {
            0 -> nameOrder
            1 -> priceOrder
            else -> changeOrder
        }
    }

    /**
     * Example: from all ORI, toggle(PRICE) twice leaves price at DESC; a following toggle(NAME)
     * sets name to ASC and price back to ORI.
     */
    fun toggle(type: SortType) {
        when (type) {
            SortType.NAME -> {
                nameOrder = nextOrder(nameOrder)
                priceOrder = SortOrder.ORI
                changeOrder = SortOrder.ORI
            }
            SortType.PRICE -> {
                priceOrder = nextOrder(priceOrder)
                nameOrder = SortOrder.ORI
                changeOrder = SortOrder.ORI
            }
            SortType.CHANGE -> {
                changeOrder = nextOrder(changeOrder)
                nameOrder = SortOrder.ORI
                priceOrder = SortOrder.ORI
            }
        }
    }

    fun reset() {
        nameOrder = SortOrder.ORI
        priceOrder = SortOrder.ORI
        changeOrder = SortOrder.ORI
    }

    // Cycles ORI -> ASC -> DESC -> ORI
    private fun nextOrder(order: SortOrder): SortOrder {
        return when(order) {
            SortOrder.ASC -> SortOrder.DESC
            SortOrder.DESC -> SortOrder.ORI
            SortOrder.ORI -> SortOrder.ASC
        }
    }

    enum class SortType {
        NAME, PRICE, CHANGE
    }

    enum class SortOrder {
        DESC, ASC, ORI
    }
}
