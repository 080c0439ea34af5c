/*
 * Sorts wallet assets by their note text, placing the two marker notes at the ends and using plain
 * string order for all other notes.
 */
package com.jaltano.ui

import com.jaltano.model.WalletAsset

class PairLetterComparator : Comparator<WalletAsset> {

    override fun compare(o1: WalletAsset, o2: WalletAsset): Int {
        return compareLetters(o1, o2)
    }

    // "@" entries sort first, "#" entries last
    fun compareLetters(o1: WalletAsset, o2: WalletAsset): Int {
        if (o1.note == o2.note) {
            return 0
        } else if (o1.note == "@" || o2.note == "#") {
            return -1
        } else if (o1.note == "#" || o2.note == "@") {
            return 1
        }

        // Neither note is a marker here, so "B" against "A" gives a positive result and "A" sorts
        // first.
        return o1.note.compareTo(o2.note)
    }

}
