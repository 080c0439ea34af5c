package com.jaltano.ui.account.gesture.password

import android.content.Context
import com.jaltano.ui.account.OperatGesturesPasswordActivity.GesturesPassword
import com.orhanobut.hawk.Hawk
import one.big.R

/**
 * The rules of the gesture lock screen.
 *
 * Setting (and resetting after forgetting): the first pattern of at least [MIN_CELLS] cells is
 * kept ([isProceed]); drawing the same pattern again saves it ([isPasswordSaved]), a different one
 * starts over. Change and login: the pattern is first checked against the saved one; a match sets
 * [isVerified] and [isLocked] (the check is closed), after which a change takes a new pattern as in
 * setting. The saved pattern is stored in Hawk under "gesture_pwd_key", one character per cell
 * index.
 */
class GesturePasswordPresenter(private val context: Context, private val passwordType: GesturesPassword) {

    var isProceed: Boolean = false
    var isPasswordSaved: Boolean = false
        private set
    var isVerified: Boolean = false
        private set
    var isLocked: Boolean = false
        private set
    /** The title to show after the last pattern. */
    var hint: String = context.getString(R.string.account_draw_gesture_password)
        private set
    /** The error to show after the last pattern. */
    var message: String = ""
        private set

    private var firstPattern: List<Int>? = null
    private var attemptsLeft = MAX_ATTEMPTS

    /** Sets (or with null forgets) the first pattern of a new gesture. */
    fun setSavedPattern(pattern: List<Int>?) {
        firstPattern = pattern
        if (pattern == null) {
            hint = context.getString(R.string.account_draw_gesture_password)
        }
    }

    /** Takes a pattern for a new gesture: the first drawing, or its confirmation. */
    fun setNewPattern(pattern: List<Int>) {
        val first = firstPattern
        if (first == null) {
            if (pattern.size < MIN_CELLS) {
                isProceed = false
                message = context.getString(R.string.account_gesture_too_short, MIN_CELLS)
                return
            }
            firstPattern = ArrayList(pattern)
            isProceed = true
            message = ""
            hint = context.getString(R.string.account_gesture_draw_again)
            return
        }
        if (first == pattern) {
            save(pattern)
            isPasswordSaved = true
            isProceed = true
            message = ""
            hint = context.getString(R.string.account_gesture_password_set_successfully)
        } else {
            firstPattern = null
            isProceed = false
            message = context.getString(R.string.account_gesture_not_match)
            hint = context.getString(R.string.account_draw_gesture_password)
        }
    }

    /** Checks a pattern against the saved gesture. */
    fun verifyPattern(pattern: List<Int>) {
        val saved = savedPattern()
        if (saved != null && saved == pattern) {
            isVerified = true
            isLocked = true
            attemptsLeft = MAX_ATTEMPTS
            message = ""
            hint = if (passwordType == GesturesPassword.CHANGE) {
                context.getString(R.string.account_draw_gesture_password)
            } else {
                context.getString(R.string.account_gesture_password_login_success)
            }
            return
        }
        isVerified = false
        attemptsLeft = (attemptsLeft - 1).coerceAtLeast(0)
        message = if (attemptsLeft > 0) {
            context.getString(R.string.account_gesture_wrong_left, attemptsLeft)
        } else {
            context.getString(R.string.account_gesture_too_many)
        }
    }

    private fun savedPattern(): List<Int>? {
        val data: String = Hawk.get(KEY, "") ?: ""
        return if (data.isEmpty()) null else data.map { it.toInt() }
    }

    private fun save(pattern: List<Int>) {
        Hawk.put(KEY, pattern.joinToString("") { it.toChar().toString() })
    }

    companion object {
        const val KEY = "gesture_pwd_key"
        const val MIN_CELLS = 4
        const val MAX_ATTEMPTS = 5
    }
}
