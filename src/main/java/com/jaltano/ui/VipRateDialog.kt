/*
 * Shows the user's VIP level title, the score still needed for the next level, and the taker and
 * maker fee rates as percentages. Its buttons either close the dialog or open the VIP web page.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.DomainHolder
import com.jaltano.model.FeeRate
import com.jaltano.model.LevelResponse
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.formatSignedPercent
import com.jaltano.util.parseIntOr
import com.jaltano.util.show
import one.big.R

class VipRateDialog(context: Context, rate: FeeRate, vip: LevelResponse) : Dialog(context, R.style.PXNFormDialogTheme) {

    init {
        setContentView(R.layout.view_vip_dialog)
        window?.attributes?.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT

        findViewById<TextView>(ViewIds.vip_title).text = vip.level.level.title
        // Remaining score is the end score minus the current score; for example, 500 minus 320
        // gives 180. The hint is shown only when the difference is positive, and otherwise its
        // view keeps its layout visibility.
        val amountUpgrade = vip.level.level.endScore.parseIntOr() - vip.level.totalScore.parseIntOr()
        if (amountUpgrade > 0) {
            findViewById<TextView>(ViewIds.vip_rate_score).text = context.getString(R.string.level_up_till, amountUpgrade.toString())
            findViewById<TextView>(ViewIds.vip_rate_score).show()
        }
        // Fee rates are multiplied by 100 before formatting, so a rate of 0.001 becomes about 0.1.
        findViewById<TextView>(ViewIds.vip_rate_taker).text = (rate.takerFeeRate * 100).toString().formatSignedPercent()
        findViewById<TextView>(ViewIds.vip_rate_maker).text = (rate.makerFeeRate * 100).toString().formatSignedPercent()
        findViewById<ImageView>(ViewIds.vip_close).setOnClickListener { onCloseClicked(it) }
        findViewById<DittoTextView>(ViewIds.vip_more).setOnClickListener { openVipPage(context, it) }

    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun openVipPage(context: Context, view: View) {
        this.dismiss()
        // The cast requires the dialog's context to be a BaseActivity. The dialog is dismissed
        // before the page opens.
        ActivityNavigator.openWebUrlWithTitle(context as BaseActivity, "https://${DomainHolder.currentHost}/vip", context.getString(R.string.bigone_vip_web_title))
    }
}
