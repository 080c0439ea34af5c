/*
 * Hosts the OTC trading screen, whose tabs each map to a fragment stacked in one container and
 * toggled by show/hide. onCreate reads the market list from the intent, builds the fragments,
 * registers a local broadcast receiver and picks either the maintenance view or the trade
 * fragments. The receiver later switches between those two states. Maintenance replaces the
 * container's contents with an empty fragment, and leaving it re-adds all three trade fragments
 * hidden. A guide popup appears until its confirm button stores a flag in Hawk.
 */
package com.jaltano.ui.trade

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.orhanobut.hawk.Hawk
import com.jaltano.activity.BaseActivity
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.app.OtcOrderPoller
import com.jaltano.model.OTCMarkets
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ActivitySubAccountLoginEventHelper
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.jaltano.util.localizeLanguage

import kotlinx.android.synthetic.main.activity_otc.*
import kotlinx.android.synthetic.main.view_otc_currency_guide.view.*
import one.big.R
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class OTCActivity : BaseActivity() {

    private val visaCardFragment = OTCVisaCardFragment()
    private val emptyFragment = EmptyFragment()
    private lateinit var tradeFragment: OTCTradeFragment
    private lateinit var oneTradeFragment: OTCOneTradeFragment
    private lateinit var moduleReceiver: OTCModuleReceiver
    private lateinit var markets: List<OTCMarkets>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same market list is handed to both trade fragments. The cast is unchecked, so a
        // missing or differently typed "otcMarkets" extra fails here.
        markets = this.intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>
        tradeFragment = OTCTradeFragment.newInstance(markets)
        oneTradeFragment = OTCOneTradeFragment.Factory.create(markets)
        moduleReceiver = OTCModuleReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_otc_status")
        intentFilter.addAction("action_otc_status_off")
        // Registered before the layout is set and unregistered in onDestroy. Both actions lead to
        // fragment transactions through the receiver below.
        LocalBroadcastManager.getInstance(this).registerReceiver(moduleReceiver, intentFilter)

        setContentView(R.layout.activity_otc)
        backIv.setOnClickListener { finish() }
        otcOrdersIv.setOnClickListener {
            // The orders screen opens only from requireOtcLogin's callback, and the handle that
            // call returns is kept through addDisposable.
            addDisposable(OTCTradeFragment.requireOtcLogin(this) {
                startActivity<OTCOrdersActivity>()
            })
        }
        visaCardOrdersIv.setOnClickListener {
            addDisposable(OTCTradeFragment.requireOtcLogin(this) {
                startActivity<OTCVisaCardOrdersActivity>()
            })
        }
        backIv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        otcOrdersIv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_format_list_white))
        visaCardOrdersIv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_format_list_white))

        // This runs after setContentView because both branches touch maintainContainer and commit
        // transactions into R.id.framelayout.
        if (ModuleStatusMonitor.isUnderMaintenance("otc")) {
            showMaintenanceView()
        } else {
            hideMaintenanceView()
        }

        // quick_trade true selects tab 0 (fast). A false or absent extra selects tab 1 (C2C).
        val otcTradeType = when (intent.getBooleanExtra("quick_trade", false)) {
            false -> 1
            else -> 0
        }
        val titles = mutableListOf(getString(R.string.otc_fast), getString(R.string.otc_c2c))
        // The third tab title exists only on Google Play builds with a non-default locale. Without
        // it position 2 is never offered, even though visaCardFragment is still added.
        if (AppUtils.isGooglePlayBuild() && !LanguageUtils.isDefaultLocale()) {
            titles.add(getString(R.string.str_visa_card))
        }
        // Each position shows one fragment and hides the other two. The visa tab swaps the OTC
        // orders icon for the visa card orders icon.
        tabLayout.setOnTabSelectedListener { position ->
            when (position) {
                0 -> {
                    supportFragmentManager.beginTransaction().show(oneTradeFragment).hide(tradeFragment)
                            .hide(visaCardFragment).commit()
                    otcOrdersIv.visibility = View.VISIBLE
                    visaCardOrdersIv.visibility = View.GONE
                }

                1 -> {
                    supportFragmentManager.beginTransaction().show(tradeFragment).hide(oneTradeFragment)
                            .hide(visaCardFragment).commit()
                    otcOrdersIv.visibility = View.VISIBLE
                    visaCardOrdersIv.visibility = View.GONE
                }

                2 -> {
                    supportFragmentManager.beginTransaction().show(visaCardFragment).hide(tradeFragment)
                            .hide(oneTradeFragment).commit()
                    otcOrdersIv.visibility = View.GONE
                    visaCardOrdersIv.visibility = View.VISIBLE
                }
            }
        }
        // The listener is attached before this call, so any selection callback the call makes
        // reaches it.
        tabLayout.setTabTextsAndSelect(titles, otcTradeType)

        // The stored token is passed on only when one exists.
        if (AccountSessionManager.getInstance().hasToken()) {
            val accessToken = AccountSessionManager.getInstance().token
            AccountActions.refreshLoginStatus(accessToken)
        }

        OtcOrderPoller.scheduleRefresh()
        ActivitySubAccountLoginEventHelper(this) {
            finish()
        }
        // An account with the customer flag leaves the screen right after setup.
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            finish()
        }
        // The guide is shown only until its confirm button stores true under this key. Posting
        // delays it until tabLayout has been laid out, so rootLayout can anchor the popup.
        if (!Hawk.get("isClosedOtcGuidePop", false)) {
            tabLayout.post {
                // 绘制结束可以进行操作
                showCurrencyGuide()
            }
        }
    }

    private fun showCurrencyGuide() {
        // -1 is MATCH_PARENT for both width and height, so the guide covers the whole window.
        val guidePopupWindow = PopupWindow(-1, -1)
        val guideButtonView = LayoutInflater.from(this).inflate(R.layout.view_otc_currency_guide, null)
        guideButtonView.guideConfirmTv.setOnClickListener {
            Hawk.put("isClosedOtcGuidePop", true)
            guidePopupWindow.dismiss()
        }
        guidePopupWindow.contentView = guideButtonView
        // The popup is focusable while outside touches are ignored, so it stays until confirm is
        // tapped.
        guidePopupWindow.isFocusable = true
        guidePopupWindow.isOutsideTouchable = false
        guidePopupWindow.setBackgroundDrawable(ColorDrawable())
        guidePopupWindow.showAtLocation(rootLayout, Gravity.START, 0, 0)
    }

    override fun onBackPressed() {
        // Back first closes the order tip if it is showing and only otherwise leaves the screen.
        if (orderTipView.dismissIfShown()) {
            return
        }
        super.onBackPressed()
    }

    fun showTradeFragments() {
        // replace clears whatever the container held, such as emptyFragment. The two add calls
        // stack the others, and all three end up hidden until a tab shows one.
        supportFragmentManager.beginTransaction().replace(R.id.framelayout, oneTradeFragment).add(R.id.framelayout, tradeFragment).add(R.id.framelayout, visaCardFragment).hide(tradeFragment).hide(oneTradeFragment).hide(visaCardFragment).commit()
    }

    fun showEmptyFragment() {
        // replace removes the trade fragments from the container, so showTradeFragments must add
        // them again.
        supportFragmentManager.beginTransaction().replace(R.id.framelayout, emptyFragment).commit()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(moduleReceiver)
        super.onDestroy()
    }

    fun showMaintenanceView() {
        showEmptyFragment()
        maintainContainer.visibility = View.VISIBLE
        maintainHelpTv.setOnClickListener {
            // The help link opens AppSettingsCache.upgradePath after localizeLanguage is applied.
            ActivityNavigator.openWebUrl(this, AppSettingsCache.upgradePath.localizeLanguage())
        }
        maintainTitleBar.apply {
            visibility = View.VISIBLE
        }
        maintainContainer.find<ImageView>(R.id.back).apply {
            setImageDrawable(AppUtils.themedIcon(this@OTCActivity, R.drawable.ic_back_arrow_left_white))
            setOnClickListener { finish() }
        }
    }

    /**
     以下为模块状态相关
     */

    inner class OTCModuleReceiver : BroadcastReceiver() {
        /**
         * A null intent or any other action falls through the when and does nothing.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_otc_status" -> {
                    showMaintenanceView()
                }
                "action_otc_status_off" -> {
                    hideMaintenanceView()
                }
            }
        }
    }

    fun hideMaintenanceView() {
        showTradeFragments()
        maintainContainer.visibility = View.GONE
    }

    /**
     * This only delegates to the default key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
