package com.jaltano.ui.account.gesture

/**
 * Events of a [PatternLockerView]: a drawing starts, a cell joins it ([onPatternDetected]), the
 * finger is lifted with the finished pattern ([onPatternCellAdded]), and the view is cleared again
 * ([onPatternCleared]).
 */
interface PatternLockerListener {
    fun onPatternStart(view: PatternLockerView)

    fun onPatternDetected(view: PatternLockerView, hitIndexList: List<Int>)

    fun onPatternCellAdded(view: PatternLockerView, hitIndexList: List<Int>)

    fun onPatternCleared(view: PatternLockerView)
}
