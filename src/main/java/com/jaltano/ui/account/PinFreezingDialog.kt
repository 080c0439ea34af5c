/*
 * Shows a dialog at the bottom of the screen that counts down to the given date as HH:MM:SS. It
 * closes itself when the countdown ends, when either button is tapped, or at once if the date has
 * already passed. The countdown is an RxJava interval whose Disposable is kept, so dismissing the
 * dialog by any route stops it.
 */
package com.jaltano.ui.account

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import one.big.R
import java.util.Date
import java.util.concurrent.TimeUnit

class PinFreezingDialog(context: Context, private val mDate: Date) : Dialog(context, R.style.PXNFormDialogTheme) {

    private var timerDisposable : Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pin_freezing)
        val window = window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        findViewById<TextView>(R.id.btn_ok).setOnClickListener { dismiss() }
        findViewById<DittoTextView>(R.id.tv_got_it).setOnClickListener { dismiss() }
        // Disposing here stops further ticks from writing to the views of a dismissed dialog.
        setOnDismissListener {
            timerDisposable?.dispose()
        }

        val now = Date()
        if (now >= mDate) {
            // Posting defers the dismiss until onCreate and the enclosing show call have returned.
            findViewById<TextView>(R.id.tv_freezing_time).post { dismiss() }
        } else {
            // Whole seconds left, truncated: a date 90.7 s away gives 90.
            val duration = (mDate.time - Date().time) / 1000
            // Ticks 0..duration are mapped to duration..0, so 90 gives 91 emissions from 90 down
            // to 0; the completion callback then dismisses the dialog.
            timerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(duration + 1)
                    .map { duration - it }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { d ->
                                val hour = d / 3600
                                // Each part is zero-padded to two digits: d = 3725 gives 01, 02
                                // and 05, shown as 01:02:05. Hours above 99 show more digits.
                                val hourText = if (hour < 10) "0$hour" else "$hour"

                                val minute = d / 60 % 60
                                val minuteText = if (minute < 10) "0$minute" else "$minute"

                                val seconds = d % 60
                                val secondsText = if (seconds < 10) "0$seconds" else "$seconds"

                                findViewById<TextView>(R.id.tv_freezing_time).text = "$hourText:$minuteText:$secondsText"
                            },
                            {},
                            {
                                dismiss()
                            }
                    )
        }
    }
}
