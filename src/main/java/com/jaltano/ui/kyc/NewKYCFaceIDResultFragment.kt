/*
 * Shows the KYC face check result with buttons to go back, go home, retry or finish. Which pair of
 * corner panels shows depends on the parent activity's finishOnBack flag, and it is set each time
 * the fragment becomes hidden. Retry and done both rebuild the flow through the parent activity;
 * retry first checks the retry limit.
 */
package com.jaltano.ui.kyc

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltano.MainActivity
import one.big.R
import com.jaltano.dialog.CommonDialog
import com.jaltano.util.UiUtils
import org.jetbrains.anko.support.v4.intentFor

class NewKYCFaceIDResultFragment: AbsNewKYCFragment() {

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Runs only on becoming hidden: finishOnBack shows the top pair and hides the bottom pair;
        // otherwise the bottom pair shows and the top pair is hidden.
        if (!visible){
            if (rootActivity.finishOnBack){
                requireView().findViewById<LinearLayout>(R.id.ll_top_left).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_top_right).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_left).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_right).visibility = View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.ll_top_left).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_top_right).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_left).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_right).visibility = View.VISIBLE
            }
        }
    }

    override fun getLayoutId(): Int {
        return one.big.R.layout.fragment_new_kyc_result
    }

    /**
     * White background with rounded 3 dp corners; the same drawable instance is set on both the
     * back and retry buttons.
     */
    private val backgroundDrawable = GradientDrawable().apply {
        cornerRadius = UiUtils.dp(3).toFloat()
        setColor(ColorStateList.valueOf(Color.WHITE))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(R.id.btn_back).background = backgroundDrawable
        requireView().findViewById<TextView>(R.id.btn_retry).background = backgroundDrawable
        requireView().findViewById<TextView>(R.id.btn_back).setOnClickListener {
            activity?.onBackPressed()
        }
        // Starts MainActivity with the from_kyc extra set to true, and CLEAR_TOP clears the
        // activities above it in the task.
        requireView().findViewById<TextView>(R.id.btn_home).setOnClickListener {
            // home
            startActivity(
                intentFor<MainActivity>("from_kyc" to true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        requireView().findViewById<TextView>(R.id.btn_retry).setOnClickListener {
            // Once the retry limit is reached, retry only shows a limit-reached dialog; otherwise
            // initFragments rebuilds the flow.
            if (rootActivity.isRetryLimitReached()) {
                CommonDialog.Builder(requireActivity())
                    .setCustomViewRes(one.big.R.layout.view_faceid_reach_limit)
                    .setConfirmButtonRes(one.big.R.string.str_confirm, null)
                    .build()
                    .show()
            } else {
                rootActivity.initFragments()
            }
        }
        requireView().findViewById<TextView>(R.id.btn_done).setOnClickListener {
            // The flag is set before initFragments runs, so the rebuild already sees the agreement
            // as given.
            rootActivity.isAgreed = true
            rootActivity.initFragments()
        }
    }
}
