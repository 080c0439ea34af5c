/*
 * Runs a 60-second resend countdown on a TextView. On subscribe the view is disabled, flagged and
 * shows 60; each second it shows the remaining count; on completion it is re-enabled, unflagged
 * and its text restored. The view is held weakly, so each update is skipped once it is gone.
 */
package com.jaltano.ui.account

import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import one.big.R
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class VerificationCodeTimer(textView: TextView) {

    private val countdownSeconds = 60
    private val textViewRef = WeakReference(textView)
    /**
     * Captured at construction, so completion restores this text, not any text set later.
     */
    private val originalText = textView.text

    /**
     * Disposing the returned subscription before the count reaches 0 stops updates and skips the
     * restore block.
     */
    fun start(): Disposable {
        // take(61) on ticks 0..60, mapped by 60 - it, emits 60 down to 0.
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .take((countdownSeconds + 1).toLong())
                .map { countdownSeconds - it }
                .doOnSubscribe {
                    textViewRef.get()?.apply {
                        isEnabled = false
                        text = context.getString(R.string.account_resend_verification_code_at, "$countdownSeconds")
                        isFlagged = true
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { textViewRef.get()?.apply { text = context.getString(R.string.account_resend_verification_code_at, "$it") } },
                        {},
                        {
                            textViewRef.get()?.apply {
                                isEnabled = true
                                text = originalText
                                isFlagged = false
                            }
                        }
                )
    }
}
