/*
 * Counts down a 900-second window that starts at a given date and writes the remaining time as
 * mm:ss into a TextView through a format string resource, colouring the time part with a theme
 * colour. The view is held weakly, so a view that has been collected just stops receiving text.
 * The caller owns the returned Disposable and must dispose it to stop ticking early.
 */
package com.jaltano.ui.trade

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.jaltano.util.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import one.big.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

class CountdownTimer(textView: TextView, private val textResId: Int, private val date: Date) {
    private val textViewRef: WeakReference<TextView> = WeakReference(textView)
    /**
     * Runs when a countdown started by startCountdown reaches zero; an already expired date shows
     * 00:00 and does not invoke it.
     */
    var onFinish: (() -> Unit)? = null

    // Counts down the 900 seconds that follow date; returns null when they have already passed.
    fun startCountdown(): Disposable? {
        // Whole seconds elapsed since date; integer division drops any partial second.
        val timeInterval: Long = (Date().time - date.time) / 1000
        if (timeInterval > 900) {
            textViewRef.get()?.run { text = context.getString(textResId, "00:00") }
            return null
        }
        // Example: 100 seconds elapsed gives 800, so take(801) emits 0..800, mapped to 800 down to
        // 0, and the first tick fires at once.
        val remainingSecond = 900 - timeInterval
        return Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(remainingSecond + 1)
                .map { second -> remainingSecond - second }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ second ->
                    val minute = second / 60  % 60
                    // Example: 75 remaining seconds gives minute 1 and seconds 15, shown as
                    // "01:15".
                    val minStr = if (minute < 10) "0$minute" else minute.toString()
                    val seconds = second % 60
                    val secondStr = if (seconds < 10) "0$seconds" else seconds.toString()
                    textViewRef.get()?.run {
                        val countDownTime = "$minStr:$secondStr"
                        text = SpannableString.valueOf(
                                context.getString(textResId, countDownTime)).apply {
                            val color = ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.b1_text_white_or_black))
                            // The colour span covers only the first place the time text occurs in
                            // the formatted string.
                            setSpan(color, indexOf(countDownTime), indexOf(countDownTime) + countDownTime.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }, { throwable ->
                }, { onFinish?.invoke() })
    }

    companion object
}
