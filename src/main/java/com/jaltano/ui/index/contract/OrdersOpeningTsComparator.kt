/*
 * Sorts items newest first by ts, casting each one to OrdersOpening.
 */
package com.jaltano.ui.index.contract

import com.jaltano.basefex.OrdersOpening

class OrdersOpeningTsComparator<T> : Comparator<T> {

	override fun compare(a: T, b: T): Int = compareValues((b as OrdersOpening).ts, (a as OrdersOpening).ts)
}
