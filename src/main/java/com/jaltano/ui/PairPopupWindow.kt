/*
 * Shows a full-screen, transparent popup menu for one trading pair, with options to toggle it as a
 * favourite, open price alerts, and move it to the top of the favourites. The constructor inflates
 * the page, hides options according to the flags and settings, and sets the checkbox from the
 * favourite manager. Nothing is visible until showAtAnchor is called. That method reads the
 * anchor's position on screen, estimates the menu height, and sizes one of two spacer views so the
 * menu sits below or above the anchor. Every click that is not throttled acts on the favourite
 * manager or navigator and then dismisses the popup.
 */
package com.jaltano.ui

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.jaltano.app.AppSettingsCache
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.dpToPx
import com.jaltano.util.getDrawableRes
import com.jaltano.util.getNavigationBarHeight
import com.jaltano.util.getScreenHeight
import com.jaltano.util.hide
import com.jaltano.util.isGone
import com.jaltano.util.isThrottled
import com.jaltano.util.setLeftDrawable
import com.jaltano.util.tintIfEnabled
import one.big.R
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.topPadding

class PairPopupWindow(private val activity: Activity,
                      private val pair: TradingPair,
                      private val showTopping: Boolean = false,
                      private val callback: ((String)->Unit)? = null):
        PopupWindow(activity), View.OnClickListener {

    private val favoriteManager = MarketFavouriteManager.getInstance()

    private val topPadding: View
    private val bottomPadding: View
    private val centerLayout: LinearLayout
    private val favoriteCheckBox: CheckBox
    private val alertsView: TextView
    private val toppingView: TextView

    init {
        // The popup covers the whole screen, so a tap on the empty page area reaches the listener
        // below and dismisses it.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        val page = View.inflate(activity, R.layout.view_pair_list_pop, null)
        contentView = page

        isTouchable = true
        isFocusable = true
        // With clipping off, the window may extend over the system bars, so its coordinates line
        // up with the screen coordinates used in showAtAnchor.
        isClippingEnabled = false
        isOutsideTouchable = true

        page.setOnClickListener {
            dismiss()
        }

        // A fully transparent background, so only the inflated layout is seen.
        setBackgroundDrawable(ColorDrawable(0))

        centerLayout = page.findViewById(R.id.pair_center)
        topPadding = page.findViewById(R.id.pair_top_padding)
        bottomPadding = page.findViewById(R.id.pair_btm_padding)
        favoriteCheckBox = page.findViewById(R.id.pair_fav)
        alertsView = page.findViewById(R.id.pair_alerts)
        toppingView = page.findViewById(R.id.pair_topping)

        alertsView.setLeftDrawable(getDrawableRes(R.drawable.ic_market_trade_warning)?.tintIfEnabled())
        toppingView.setLeftDrawable(getDrawableRes(R.drawable.ic_topping)?.tintIfEnabled())

        favoriteCheckBox.setOnClickListener(this)
        alertsView.setOnClickListener(this)
        toppingView.setOnClickListener(this)

        // This runs once at construction, so later changes to the settings or flags are not
        // reflected while the popup is open.
        refreshState()

    }

    private fun refreshState() {

        if (!showTopping) {
            // A hidden row also lowers the height estimate in showAtAnchor.
            toppingView.hide()
        }

        favoriteCheckBox.isChecked = favoriteManager.isFavourite(pair.assetPairUuid)

        if (!AppSettingsCache.isShowPricePush) {
            alertsView.hide()
        }
    }

    override fun onClick(v: View) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        // A throttled click returns early without dismissing. The exit call keeps it paired with
        // the enter call above.
        if (isThrottled(this.javaClass.simpleName)) {
            NBSActionInstrumentation.onClickEventExit()
            return
        }

        if (v == favoriteCheckBox) {
            // The favourite manager's state decides the action, not the checkbox's own toggled
            // state.
            if (this.favoriteManager.isFavourite(pair.assetPairUuid)) {
                this.favoriteManager.removeFavourite(pair.assetPairUuid)
                Toast.makeText(activity, R.string.str_remove_favourite_success, Toast.LENGTH_SHORT).show()
            } else {
                this.favoriteManager.addFavourite(pair)
                Toast.makeText(this.activity, R.string.str_add_favourite_success, Toast.LENGTH_SHORT).show()
            }
        } else if (v == alertsView) {
            ActivityNavigator.openPriceWarningWithAuth(activity, pair)
        } else if (v == toppingView) {
            this.favoriteManager.moveFavouriteToTop(pair.assetPairUuid)
        }

        // Reached after any handled click, including a click on none of the three views.
        dismiss()

        NBSActionInstrumentation.onClickEventExit()
    }

    fun showAtAnchor(anchor: View) {
        val r = Rect()
        anchor.getGlobalVisibleRect(r)
        // Each visible row is counted as 50dp. For example, with both optional rows hidden the
        // estimate is 150 − 50 − 50 = 50dp.
        var estimateHeight = 150.dpToPx()
        if (toppingView.isGone) {
            estimateHeight -= 50.dpToPx()
        }
        if (alertsView.isGone) {
            estimateHeight -= 50.dpToPx()
        }
        // Not enough room below the anchor: show the menu above it instead
        if (getScreenHeight() - r.bottom - estimateHeight < getNavigationBarHeight()) {
            val layoutParams = bottomPadding.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            // For example, with a screen height of 2000, r.bottom 1800, an estimate of 450 and a
            // navigation bar of 100: 2000 − 1800 − 450 = −250, which is below 100, so this branch
            // fixes the bottom spacer at 2000 − 1800 + 100 = 300. The top margin equals the
            // anchor's height, keeping the menu clear of the anchor.
            layoutParams.height = getScreenHeight() - r.bottom + getNavigationBarHeight()
            layoutParams.topMargin = r.bottom - r.top
            centerLayout.bottomPadding = 12.dpToPx()
        } else {
            val layoutParams = topPadding.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            // The top spacer fills down to the anchor's top edge, and the margin skips the
            // anchor's height, so the menu starts just under the anchor.
            layoutParams.height = r.top
            layoutParams.bottomMargin = r.bottom - r.top
            centerLayout.topPadding = 12.dpToPx()
        }

        // The position is (0, 0) because the page fills the screen and the spacers place the menu.
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
    }

}
