/*
 * Shows a read-only profile of another OTC party, built from an IOTCOtherSummary passed in the
 * launching intent under the "data" key. onCreate reads that object once, fills the text fields
 * and converts its GMT timestamp strings into local display formats. It also picks a green or
 * orange icon for email binding, mobile binding and each KYC level. The back button closes the
 * screen, and the lifecycle overrides wrap their super calls with NBS tracing calls.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.otc.IOTCOtherSummary
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import one.big.R

class OTCPersonalActivity : BaseActivity() {

    /**
     * Assigned at the start of onCreate before any view is filled; reading it earlier throws.
     */
    private lateinit var otherSummary:IOTCOtherSummary

    // Timestamps in the summary are given in GMT
    private val utcDateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
        // Only this formatter parses, and the output formatters below use the device's default
        // zone, so a GMT value of 12:00:00 shows as 20:00:00 on a GMT+8 device.
        timeZone = TimeZone.getTimeZone("GMT")
    }
    /**
     * No timeZone is set, so it formats in the device's default zone; used for the last-login
     * line.
     */
    private val dotDateTimeFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())
    /**
     * Keeps only the date part, so the shown day depends on the device zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_personal)

        // The cast to a non-null type throws if the extra is missing or is some other
        // Serializable.
        otherSummary = intent.getSerializableExtra("data") as IOTCOtherSummary

        findViewById<TextView>(ViewIds.nicknameText).text = otherSummary.nickname
        // parse throws ParseException unless the string matches "yyyy-MM-dd HH:mm:ss", and the
        // label is joined with no separator.
        findViewById<TextView>(ViewIds.lastLoginTimeText).text =
                getString(R.string.otc_last_login_time) + dotDateTimeFormat.format(utcDateTimeFormat.parse(otherSummary.lastLoginTime))
        findViewById<TextView>(ViewIds.nameText).text = otherSummary.name
        findViewById<TextView>(ViewIds.registerDateText).text = dateFormat.format(utcDateTimeFormat.parse(otherSummary.registerAt))
        findViewById<TextView>(ViewIds.totalVolumeText).text = otherSummary.totalVolumeUsdt
        findViewById<TextView>(ViewIds.totalTxNumText).text = otherSummary.totalTxNum.toString()

        if(otherSummary.isEmailBound){
            findViewById<ImageView>(ViewIds.emailBoundIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_green_personal))
        }else{
            findViewById<ImageView>(ViewIds.emailBoundIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_orange_personal))
        }
        if(otherSummary.isMobileBound){
            findViewById<ImageView>(ViewIds.mobileBoundIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_green_personal))
        }else{
            findViewById<ImageView>(ViewIds.mobileBoundIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_orange_personal))
        }
        // Level 0 means neither check passed, so both dates are hidden and no timestamp is parsed.
        if(otherSummary.kycLevel==0){
            findViewById<ImageView>(ViewIds.basicKycIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_orange_personal))
            findViewById<ImageView>(ViewIds.advancedKycIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_orange_personal))
            findViewById<TextView>(ViewIds.basicKycDateText).visibility= View.GONE
            findViewById<TextView>(ViewIds.advancedKycDateText).visibility= View.GONE
        }else if(otherSummary.kycLevel==1) {
            findViewById<ImageView>(ViewIds.basicKycIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_green_personal))
            findViewById<ImageView>(ViewIds.advancedKycIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_orange_personal))
            findViewById<TextView>(ViewIds.advancedKycDateText).visibility= View.GONE
            findViewById<TextView>(ViewIds.basicKycDateText).text = dateFormat.format(utcDateTimeFormat.parse(otherSummary.basicAcceptedAt))
        }else{
            findViewById<ImageView>(ViewIds.basicKycIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_green_personal))
            findViewById<ImageView>(ViewIds.advancedKycIcon).setImageDrawable(resources.getDrawable(R.drawable.ic_green_personal))
            findViewById<TextView>(ViewIds.basicKycDateText).text = dateFormat.format(utcDateTimeFormat.parse(otherSummary.basicAcceptedAt))
            findViewById<TextView>(ViewIds.advancedKycDateText).text =dateFormat.format(utcDateTimeFormat.parse(otherSummary.advancedAcceptedAt))
        }
        // Runs after setContentView, because findViewById needs the inflated layout.
        setupBackButton()
        NBSAppInstrumentation.activityCreateEndIns()
    }
    private fun setupBackButton() {
        // The method reference matches View.OnClickListener's (View) -> Unit signature.
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener(::onBackButtonClick)
    }
    private fun onBackButtonClick(view: View) {
        // Ends this activity, which returns to whatever screen started it.
        finish()
    }
    override fun onKeyDown(keyCode:Int, event:KeyEvent?): Boolean {
        // Only delegates, so key handling is the same as in BaseActivity.
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The begin and end calls bracket super.onRestart so the trace covers it.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        // The monitor is told about the start before super runs, and the end mark comes after.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Notifies the monitor before super.onStop, and no end call follows.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
