/*
 * Shows a dimmed, fixed-height popup that counts down to when a trading pair opens, and closes
 * itself when the count runs out. The constructor fills in the pair name and the opening time, and
 * adds a maker-only note for pairs without taker orders. It then starts a one-second Rx interval.
 * Each tick runs on the main thread, redraws four day/hour/minute/second fields from
 * remainingMillis and lowers it by a second. Reaching zero dismisses the popup, and the dismiss
 * listener disposes the interval, so dismissal from any path stops the ticks.
 */
package com.jaltano.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.jaltano.kline.MarketTradeDetailActivity
import com.jaltano.model.TradingPair
import com.jaltano.util.CountdownFormatter
import com.jaltano.util.getIsoDateFormat
import com.jaltano.util.getTimeZoneOffset
import com.jaltano.util.parseDateOrDefault
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import one.big.R
import org.jetbrains.anko.textResource
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * remainingMillis is public and mutable; each tick reads it, so a value set from outside takes
 * effect on the next second.
 */
class CountDownPopup(context: Activity, private var assetPair: TradingPair, var remainingMillis: Long, private var popupHeight: Int) : PopupWindow(
    context
) {

    private var timerDisposable: Disposable? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_count_down, null)
        contentView = view

        isOutsideTouchable = true
        isFocusable = false
        isTouchable = true
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = popupHeight
        setBackgroundDrawable(ColorDrawable(0x80000000.toInt()))
        // Formats the opening instant in the device's default time zone, which is why the label
        // appends the local UTC offset.
        val sdf =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        view.findViewById<TextView>(R.id.cd_title).text =
            context.getString(R.string.trade_open_count_down, "${assetPair.baseName}/${assetPair.quoteName}")
        view.findViewById<TextView>(R.id.cd_open_at).text =
            context.getString(R.string.str_start_time) + ": ${sdf.format(getIsoDateFormat().parseDateOrDefault(assetPair.assetPair.openingAt).time)} UTC${getTimeZoneOffset()}"
        if(!assetPair.assetPair.isTakerEnabled) {
            val cdTradeMode = view.findViewById<TextView>(R.id.cd_trade_mode)
            cdTradeMode.textResource = R.string.trade_maker_order
        }
        val cdDay = view.findViewById<TextView>(R.id.cd_day)
        val cdHour = view.findViewById<TextView>(R.id.cd_hour)
        val cdMin = view.findViewById<TextView>(R.id.cd_min)
        val cdSec = view.findViewById<TextView>(R.id.cd_sec)
        // A zero initial delay draws the first value at once instead of after one second.
        timerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // update countdown
               updateCountDown(cdDay, cdHour, cdMin, cdSec, context, it)
            }
        setOnDismissListener {
            disposeTimer()
        }

        setTouchInterceptor { v: View, event: MotionEvent ->
            return@setTouchInterceptor consumeTouch(v, event)
        }

    }

    private fun updateCountDown(cdDay: TextView, cdHour: TextView, cdMin: TextView, cdSec: TextView, context: Activity, it: Long) {
        val unitArr = CountdownFormatter.splitCountdown(remainingMillis)
        cdDay.text = unitArr[0]
        cdHour.text = unitArr[1]
        cdMin.text = unitArr[2]
        cdSec.text = unitArr[3]

        // Lowered after drawing, so each tick shows the value from before it; e.g. 2500 shows 2500
        // at tick 0, then 1500, then 500, which drops it to -500 and ends the countdown.
        remainingMillis -= 1000

        // dismiss() triggers the dismiss listener, which disposes the timer, so no further ticks
        // run. Only a MarketTradeDetailActivity host is told that trading has opened.
        if(remainingMillis <= 0) {
            dismiss()
            (context as? MarketTradeDetailActivity)?.apply {
                this.onTradingOpened()
            }
        }
    }

    private fun disposeTimer() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    // swallows every touch event
    private fun consumeTouch(v: View, event: MotionEvent): Boolean {

        return true
    }

}
