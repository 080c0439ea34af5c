/*
 * Shows a bottom-anchored dialog with an instrument's current and next funding rates as
 * percentages and a live countdown to the next funding time. onCreate inflates the layout,
 * bindClicks wires the close buttons and sizes the window, and renderFundingInfo fills the text
 * and starts a one-second RxJava interval. The subscription is kept in countdownDispoable and
 * disposed by either close button or by cancel, so the ticking stops with the dialog.
 * formatCountdown turns remaining seconds into HH:MM:SS for both the first render and each tick.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.Instrument
import one.big.R.id.bt_save as BtSave
import one.big.R.id.ic_close as IcClose
import one.big.R.id.tv_next_rate as TvNextRate
import one.big.R.id.tv_next_time as TvNextTime
import one.big.R.id.tv_rate as TvRate
import com.jaltano.util.AppUtils
import com.jaltano.util.formatTruncatedDecimal
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import one.big.R

class FundingRateDialog(private val activity: BaseActivity, private val mInstrument: Instrument) : Dialog(activity, R.style.PXNFormDialogTheme) {
    /**
     * Stays null when the funding time has already passed and no timer starts, which is why every
     * disposal uses a safe call.
     */
    private var countdownDispoable : io.reactivex.disposables.Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutView = layoutInflater.inflate(R.layout.view_contract_funds_rate_trade_dialog,null,false)
        setContentView(layoutView)

        // Both helpers use findViewById, so they must run after setContentView.
        bindClicks()
        renderFundingInfo()
    }

    private fun bindClicks() {
        findViewById<ImageView>(IcClose).setOnClickListener(this::dismissOnClick)
        findViewById<DittoTextView>(BtSave).setOnClickListener(this::dismissOnTextClick)
        // Anchors the dialog to the bottom of the screen, stretched to full width, with its height
        // following the content.
        val dialogWindow = this.window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = lp

        // Back press or an outside tap cancels the dialog without going through the buttons, so
        // this listener disposes the countdown on that path.
        setOnCancelListener(this::onCancel)
    }

    private fun dismissOnClick(view: View) {
        countdownDispoable?.dispose()
        dismiss()
    }

    private fun dismissOnTextClick(view: View) {
        countdownDispoable?.dispose()
        dismiss()
    }

    private fun onCancel(di: DialogInterface) {
        countdownDispoable?.dispose()
    }

    /**
     * Scales the decimal rate string by 100 and truncates to 4 decimal places, e.g. "0.000125"
     * becomes 0.0125; a non-numeric string makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private fun formatRate(s:String): String {
        val bigDecimal = BigDecimal(s)
        val percentValue = bigDecimal.multiply(BigDecimal("100"))
        return percentValue.formatTruncatedDecimal(4, false)
    }

    private fun renderFundingInfo() {
        //取现值
        findViewById<TextView>(TvRate).text = Html.fromHtml(formatRate(mInstrument.fundingRate) + " <font color=${AppUtils.resolveThemeColor(context,R.attr.b1_text_light_dark_gray)}>%</font>")

        // Same format as the current rate: the percent number followed by a % sign, colored with
        // the theme's gray text color through an HTML font tag.
        findViewById<TextView>(TvNextRate).text = Html.fromHtml(formatRate(mInstrument.nextFundingRate) + " <font color=${AppUtils.resolveThemeColor(context,R.attr.b1_text_light_dark_gray)}>%</font>")

        //显示剩余时间
        val currenttime  = System.currentTimeMillis()
        // nextFundingTime is compared as epoch milliseconds; once it is reached, a placeholder is
        // shown and no timer is started.
        if(currenttime >= mInstrument.nextFundingTime.toLong()) findViewById<TextView>(TvNextTime).text = "- -"
        else {
            //还有多少秒
            val seconds = ((mInstrument.nextFundingTime.toLong() - currenttime)/1000).toInt()
            // Integer division truncates partial seconds, e.g. 3,725,900 ms left gives 3725
            // seconds, shown as 01:02:05.
            findViewById<TextView>(TvNextTime).text = formatCountdown(seconds)

            // The interval fires immediately and then every second; take(seconds + 1) allows ticks
            // 0..seconds, and map turns tick n into seconds - n, so the display counts down to
            // 00:00:00 and then completes. Results come on the main thread because they update
            // views.
            countdownDispoable = io.reactivex.Observable.interval(0, 1,TimeUnit.SECONDS)
                .take(seconds + 1L)
                .map(({time -> seconds - time}))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<Long> { time -> updateCountdown(time) })
        }
    }
    /**
     * Only 0..9 get a leading zero; negative numbers and values of 10 or more are returned
     * unchanged.
     */
    private fun padTwoDigits(i:Int):String{
        return if(i in 0..9) {
            "0"+i
        }else {
            "$i"
        }
    }
    /**
     * Hours are not capped at 24, so 90000 seconds gives 25:00:00.
     */
    private fun formatCountdown(seconds: Int):String{
        var all = seconds
        val second = all%60

        all = (all-second)/60
        val minute = all%60

        all = (all-minute)/60
        val hour = all

        var display = ""

        display += padTwoDigits(hour)+":"+ padTwoDigits(minute)+":"+ padTwoDigits(second)
        return display
    }
    /**
     * Receives the remaining seconds from each countdown tick, already on the main thread.
     */
    private fun updateCountdown(time: Long) {
        findViewById<TextView>(TvNextTime).text  = formatCountdown(time.toInt())

    }
}
