/*
 * Shows one liquidity-mining market, chosen by the "uuid" extra, with the signed-in user's
 * position in it, and lets the user add or remove liquidity, claim rewards and read APR
 * explanations. Data comes from JaltanoApi through RxJava Singles into the fields liquidity and
 * myLiquidity, and showLiquidityData and showMyLiquidity then draw those fields into the synthetic
 * views. Loading starts in hideMaintenance, which runs after the first layout, on pull-to-refresh
 * and on an "action_xn_status_off" local broadcast. It also starts whenever a child activity
 * returns. While the "xn" module is under maintenance, an overlay covers the screen instead. Login
 * and logout events from EventBus turn the add and remove buttons on and off.
 */
package com.jaltano.ui.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.danielstudio.lib.ditto.DittoTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.event.LogoutEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.YieldProduct
import com.jaltano.model.LiquidityItem
import com.jaltano.model.PlatYield
import com.jaltano.ui.SimpleLineView
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ErrorToaster
import com.jaltano.util.addDecimal
import com.jaltano.util.divideDecimal
import com.jaltano.util.dpToPx
import com.jaltano.util.formatDate
import com.jaltano.util.formatPercentage
import com.jaltano.util.formatStrippedDigits
import com.jaltano.util.formatWithDigits
import com.jaltano.util.getDotDateTimeFormat
import com.jaltano.util.getScreenWidth
import com.jaltano.util.getSymbolScale
import com.jaltano.util.hide
import com.jaltano.util.inflateFromView
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.loadImage
import com.jaltano.util.localizeLanguage
import com.jaltano.util.show
import com.jaltano.view.DiyFontTextView
import com.jaltano.util.toObservableOnMain
import io.reactivex.Single
import java.io.Serializable
import java.math.BigDecimal
import kotlinx.android.synthetic.main.activity_liquidity.*
import kotlinx.android.synthetic.main.view_liquidity_apr.view.*
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import com.orhanobut.hawk.Hawk

class LiquidityActivity : BaseActivity() {
    /**
     * Used by loadRewards and loadLiquidity; cancelling it disposes the request that is running.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Set in doOnSubscribe and cleared in doFinally of loadLiquidityAndPosition; a call made while
     * it is true does nothing, so overlapping refreshes never start a second pair of requests.
     */
    private var loading = false
    /**
     * Null before the first load, after error 50101, or when the response is not a LiquidityItem;
     * showMyLiquidity shows zeros while it is null.
     */
    private var myLiquidity: LiquidityItem? = null
    /**
     * Kept only so onPause can dismiss the guide.
     */
    private var guidePopup: PopupWindow? = null
    /**
     * May arrive through the intent, so the header can be drawn before any network result replaces
     * it.
     */
    private var liquidity: YieldProduct? = null
    /**
     * Kept so onDestroy unregisters the same instance it registered.
     */
    private var xnModuleReceiver: XNModuleReceiver? = null

    /**
     * Market id sent with every API call and passed as "uuId" to the add and remove activities.
     */
    private var uuid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liquidity)
        // The !! makes a missing "uuid" extra throw here, so every later request has an id.
        uuid = intent.getStringExtra("uuid")!!
        // as? gives null when the extra is missing or of another type; the header then stays empty
        // until the first load.
        liquidity = intent.getSerializableExtra("liquidity") as? YieldProduct

        // Outside touches don't close it, but cancelling it still runs the cancel listener that
        // each loader installs.
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        // Local broadcasts with these two actions switch the maintenance overlay for as long as
        // the activity lives.
        xnModuleReceiver = XNModuleReceiver()
        val intentFilter = IntentFilter().apply {
            addAction("action_xn_status")
            addAction("action_xn_status_off")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
            xnModuleReceiver!!,
            intentFilter
        )
        // Needed for onUserLoginEvent and onUserLogoutEvent to be called; it is paired with
        // unregister in onDestroy.
        EventBus.getDefault().register(this)

        // Pull-to-refresh reloads data only when the "xn" module is off. When it is on,
        // showMaintenance shows the overlay and fetches nothing.
        sr_container.setOnRefreshListener {
            if (ModuleStatusMonitor.isUnderMaintenance("xn")) {
                showMaintenance()
                // The spinner is stopped here because no load runs that would stop it in
                // doFinally.
                sr_container.setRefreshing(false)
            } else {
                // hideMaintenance starts loadLiquidityAndPosition, whose doFinally ends the
                // refresh spinner.
                hideMaintenance()
            }
        }

        // Draws the header from the intent's copy at once; the first network result overwrites it.
        if (liquidity != null) {
            showLiquidityData()
        }

        videoPlayIcon.setOnClickListener {
            showVideoDialog()
        }

        iv_how_it_work.setOnClickListener {
            ActivityNavigator.openWebUrl(
                this,
                "https://support.example/hc/zh-tw/articles/4409828726809".localizeLanguage()
            )
        }

        // The three APR labels each inflate view_liquidity_apr and fill title and content
        // differently before showAprDialog shows it.
        tv_24h_return.setOnClickListener { view ->
            val apr = inflateFromView(view, R.layout.view_liquidity_apr)
            apr.apr_title.text = getString(R.string.str_liquidity_day_apr)
            apr.content.text =
                getString(R.string.str_liquidity_day_apr_tips) + "\n" + getString(R.string.liquidity_apr_update_hour)

            showAprDialog(apr)
        }

        tv_24h_apr.setOnClickListener { view ->
            val apr = inflateFromView(view, R.layout.view_liquidity_apr)
            apr.apr_title.text = getString(R.string.liquidity_24h_apr)
            apr.apr_title.layoutParams.apply {
                // The cast assumes the title sits in a LinearLayout; its bottom margin is dropped
                // because the content below is hidden.
                this as LinearLayout.LayoutParams
                bottomMargin = 0
            }
            apr.content.hide()

            showAprDialog(apr)
        }

        tv_res_return.setOnClickListener { view ->
            val apr = inflateFromView(view, R.layout.view_liquidity_apr)
            apr.apr_title.text = getString(R.string.str_liquidity_week_apr)
            apr.content.text =
                getString(R.string.str_liquidity_week_apr_tips) + "\n" + getString(R.string.liquidity_apr_update_hour)

            showAprDialog(apr)
        }

        iv_back.setOnClickListener { finish() }
        iv_add.setOnClickListener { startActivity<LiquidityMarketActivity>() }

        tv_view_yield_mining_record.setOnClickListener {
            // With no liquidity, an empty String is passed under "liquidity" instead of a
            // YieldProduct.
            startActivity<LiquidityRecordActivity>("goToHistory" to true, "liquidity" to (liquidity ?: ""))
        }

        reward_claim.setOnClickListener {
            loadRewards(uuid)
        }

        // Add is enabled only while a session token exists; the login and logout handlers change
        // it later.
        tv_add_liquidity.setEnabled(AccountSessionManager.getInstance().hasToken())
        tv_add_liquidity.setOnClickListener {
            // A tap before any market data exists does nothing.
            val market = liquidity ?: return@setOnClickListener
            startActivityForResult(
                Intent(this, LiquidityAddActivity::class.java).putExtra("uuId", uuid)
                    .putExtra("liquidity", market as Serializable), 0
            )
        }

        // Remove starts disabled; showMyLiquidity enables it once a position with a non-zero share
        // is loaded.
        tv_remove_liquidity.setEnabled(false)
        tv_remove_liquidity.setOnClickListener {
            startActivityForResult(
                Intent(
                    this,
                    LiquidityRemoveActivity::class.java
                ).putExtra("uuId", uuid).putExtra("myLiquidity", myLiquidity as Serializable), 1
            )
        }

        // Posted so videoPlayIcon is laid out before showAsDropDown anchors the guide to it; the
        // stored flag defaults to true, so the guide appears on each creation until the user
        // closes it once.
        videoPlayIcon.post {
            if (Hawk.get<Boolean>("showLiquidityGuide", true)) {
                showGuidePopup()
            }
        }
        // The first full load happens here, after layout, through hideMaintenance when the "xn"
        // module is off.
        sr_container.post {
            // The first full load happens here, after layout, because hideMaintenance calls
            // loadLiquidityAndPosition.
            if (ModuleStatusMonitor.isUnderMaintenance("xn")) {
                showMaintenance()
            } else {
                hideMaintenance()
            }
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Request codes 0 (add) and 1 (remove) are not told apart, and neither is the result code, so
     * even a cancelled child triggers a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loadLiquidityAndPosition()
    }

    /**
     * Every APR, breakdown and claim popup passes through here; the confirm button's handler does
     * nothing more.
     */
    private fun showAprDialog(apr: View) {
        CommonDialog.Builder(this)
            .setCustomView(apr)
            .setConfirmButtonRes(R.string.str_i_know) {
            }
            .build().show()
    }

    /**
     * Does nothing while liquidity is null. The weekly figure is yield7d plus each platform's
     * yield7d: a base of 0.05 with platforms at 0.01 and 0.02 sums to 0.08 before
     * formatPercentage.
     */
    private fun showLiquidityData() {
        liquidity?.apply {
            tv_liquidity_title.text = marketName
            topBaseIcon.loadCoinIcon(baseAsset.logo)
            topQuoteIcon.loadCoinIcon(quoteAsset.logo)
            tv_liquidity_name.text = marketName
            tv_total_liquidity.text = totalLock.formatWithDigits()
            tv_24h_apr.text = yield24h.formatPercentage()

            // Cleared on every call because this runs again after each reload; without it the rows
            // would pile up.
            plat_reward_layout.removeAllViews()
            if (platYields.isNullOrEmpty()) {
                // With no platform rewards, the weekly figure is just the base yield7d, drawn
                // without the dashed underline.
                tv_week_apr.text = yield7d.formatPercentage()
                tv_week_apr.setDashEnabled(false)
            } else {
                plat_reward_layout.show()
                plat_reward_split.show()
                var totalApr = yield7d
                platYields.forEach {
                    plat_reward_layout.addView(SimpleLineView(this@LiquidityActivity).apply {
                        getIcon().loadCoinIcon(it.logo)
                        getLeftTv().text = it.symbol
                        // Each row shows the platform's 24h yield with a plus sign, while the
                        // weekly total adds up the 7d yields.
                        getRightTv().text = it.yield24h.formatPercentage(usePlusPrefix = true)
                        getRightTv().setDashEnabled(true)
                        getRightTv().setOnClickListener { view ->
                            val apr = inflateFromView(view, R.layout.view_liquidity_apr)
                            apr.apr_title.text =
                                getString(R.string.liquidity_additional_apr, it.symbol)
                            apr.content.text =
                                (getDotDateTimeFormat().formatDate(it.startAt) + " - " + getDotDateTimeFormat().formatDate(
                                    it.endAt!!
                                ) + "\n") +
                                        getString(R.string.liquidity_additional_reward_tip, it.totalRewardAmount, it.symbol)

                            showAprDialog(apr)
                        }
                    })
                    totalApr = totalApr.addDecimal(it.yield7d)
                }
                tv_week_apr.text = totalApr.formatPercentage()
                // The breakdown shows the total, then the base, then one view_apr_line per
                // platform, appended in platYields order to the inflated LinearLayout.
                tv_week_apr.setOnClickListener { view ->
                    val apr =
                        inflateFromView(view, R.layout.view_liquidity_7day_apr) as LinearLayout
                    apr.findViewById<TextView>(R.id.tv_total).text =
                        totalApr.formatPercentage()
                    apr.findViewById<TextView>(R.id.tv_base).text =
                        yield7d.formatPercentage()
                    platYields.forEach {
                        val aprLine = inflateFromView(apr, R.layout.view_apr_line)
                        aprLine.findViewById<TextView>(R.id.tv_item_title).text =
                            getString(R.string.liquidity_additional_apr, it.symbol)
                        aprLine.findViewById<TextView>(R.id.tv_apr).text =
                            it.yield7d.formatPercentage()
                        apr.addView(aprLine)
                    }
                    showAprDialog(apr)
                }
            }
        }
    }

    /**
     * Both API calls run one after the other inside a single emission, so a failure in either
     * sends the whole load to the error branch. Any call made while loading is true is dropped.
     */
    fun loadLiquidityAndPosition() {
        if (!loading) {
            addDisposable(Single.create<Array<Any>> { emitter ->
                val liquidityData = JaltanoApi.getInstance().getLiquidity(uuid)
                val myLiquidity = JaltanoApi.getInstance().getMyLiquidity(uuid)
                // Skips delivery if the subscription was disposed while the blocking calls ran.
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(arrayOf(liquidityData, myLiquidity))
                }
            }.toObservableOnMain().doOnSubscribe { _ ->
                loading = true
                // Does not set the spinner again when a pull gesture already started it.
                if (!sr_container.isRefreshing()) {
                    sr_container.setRefreshing(true)
                }
            }.doFinally {
                loading = false
                sr_container.setRefreshing(false)
            }.subscribe({
                // Results are cast with as?, so a value of an unexpected type becomes null and
                // showLiquidityData or showMyLiquidity then leaves its views alone or shows zeros.
                liquidity = it[0] as? YieldProduct
                myLiquidity = it[1] as? LiquidityItem
                showLiquidityData()
                showMyLiquidity()
            }, {
                sr_container.setRefreshing(false)
                // TokenExpiryHandler sees the error first; only when it returns false is the error
                // handled here.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    if (it is HttpStatusException) {
                        // For error code 50101 the position is treated as absent: myLiquidity is
                        // cleared, the zero state is shown, and only the market is fetched again
                        // through loadLiquidity.
                        if (it.getErrorCode() == 50101) {
                            myLiquidity = null
                            loadLiquidity()
                            showMyLiquidity()
                        } else {
                            ErrorToaster.showError(it, this@LiquidityActivity, "")
                        }
                    } else {
                        ErrorToaster.showError(it, this@LiquidityActivity, "")
                    }
                }
            }))
        }
    }

    /**
     * Remove is enabled only when signed in and when baseShare or quoteShare differs from the text
     * "0". For example, base "0" with quote "12" enables it, and both "0" disable it. The check
     * compares strings, so only the exact text "0" counts as empty.
     */
    private fun showMyLiquidity() {
        myLiquidity?.apply {
            tv_remove_liquidity.setEnabled(
                if (AccountSessionManager.getInstance().hasToken()) {
                    if (baseShare == "0") {
                        quoteShare != "0"
                    } else {
                        true
                    }
                } else {
                    false
                }
            )
            tv_my_liquidity.text = totalValue.formatWithDigits() + " USDT"
            // Return is earnings divided by principal, formatted with 6 digits; earnings 5 on
            // principal 100 gives 0.05. A principal of zero shows "0%" and skips the division.
            tv_my_return.text =
                if (principal.toBigDecimal().compareTo(BigDecimal.ZERO) != 0) earnings.divideDecimal(principal)
                    .formatPercentage(6) else "0%"

            base_reward_layout.show()
            sl_last_share1.apply {
                setIconWH(dpToPx(18))
                setTextSizes(14f, 15f)
                getIcon().loadCoinIcon(baseAsset.logo)
                setTexts(baseAsset.symbol, baseAmount.formatWithDigits(baseScale))
            }
            sl_last_share2.apply {
                setIconWH(dpToPx(18))
                setTextSizes(14f, 15f)
                getIcon().loadCoinIcon(quoteAsset.logo)
                setTexts(quoteAsset.symbol, quoteAmount.formatWithDigits(quoteScale))
            }

            val pendingRewards = unclaimedRewards
            if (pendingRewards.isNullOrEmpty()) {
                add_reward_layout.hide()
            } else {
                add_reward_layout.show()
                // Keeps child 0 and removes the rest, so repeated loads don't add duplicate reward
                // rows.
                if (add_reward_layout.childCount > 1) {
                    add_reward_layout.removeViews(1, add_reward_layout.childCount - 1)
                }
                pendingRewards.forEach {
                    add_reward_layout.addView(SimpleLineView(this@LiquidityActivity).apply {
                        setIconWH(dpToPx(18))
                        setTextSizes(14f, 15f)
                        getIcon().loadCoinIcon(it.logo)
                        setTexts(
                            it.symbol,
                            it.amount.formatStrippedDigits(it.symbol.getSymbolScale())
                        )
                    })
                }
            }
        } ?: run {
            // With no position, remove is disabled and zero value and return are shown.
            tv_remove_liquidity.setEnabled(false)
            tv_my_liquidity.text = "0 USDT"
            tv_my_return.text = "0%"
        }
    }

    /**
     * Runs when the claim button is tapped. Success reloads the market and the position, then
     * lists each returned PlatYield's symbol and amount in a dialog. The loading dialog covers the
     * request, and cancelling it disposes the request.
     */
    private fun loadRewards(uuId: String) {
        addDisposable(
            Single.create<List<PlatYield>> { emitter ->
                val result = JaltanoApi.getInstance().getLiquidityPlatRewards(uuId)
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(result)
                }
            }.toObservableOnMain().doOnSubscribe { disposable ->
                loadingDialog?.apply {
                    show()
                    // Cancelling the loading dialog disposes the request, so neither success nor
                    // error handling runs afterwards.
                    setOnCancelListener { _ ->
                        if (!disposable.isDisposed()) disposable.dispose()
                    }
                }
            }.doFinally {
                loadingDialog?.dismiss()
            }.subscribe({
                loadLiquidityAndPosition()
                val claimSuc = inflateFromView(reward_claim, R.layout.view_liquidity_apr) as LinearLayout
                claimSuc.findViewById<TextView>(R.id.apr_title).text =
                    getString(R.string.liquidity_claim_suc)
                // Drops the content text so the dialog holds only the title and the reward lines.
                claimSuc.removeView(claimSuc.findViewById<TextView>(R.id.content))

                it.forEach {
                    val rewardLine = inflateFromView(claimSuc, R.layout.view_apr_line)
                    rewardLine.findViewById<TextView>(R.id.tv_item_title).text = it.symbol
                    rewardLine.findViewById<TextView>(R.id.tv_apr).text = it.amount
                    claimSuc.addView(rewardLine)
                }
                showAprDialog(claimSuc)
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, null)
                }
            })
        )
    }

    /**
     * Fetches only the market; the 50101 branch uses it. It is not guarded by the loading flag and
     * shows the loading dialog rather than the refresh spinner.
     */
    private fun loadLiquidity() {
        addDisposable(
            Single.create<YieldProduct> { emitter ->
                val liquidityData = JaltanoApi.getInstance().getLiquidity(uuid)
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(liquidityData)
                }
            }.toObservableOnMain().doOnSubscribe { disposable ->
                loadingDialog?.apply {
                    show()
                    setOnCancelListener { _ ->
                        if (!disposable.isDisposed()) disposable.dispose()
                    }
                }
            }.doFinally {
                loadingDialog?.dismiss()
            }.subscribe({
                liquidity = it
                showLiquidityData()
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, null)
                }
            })
        )
    }

    /**
     * Plays the introduction video in a bottom sheet; the player height keeps 16:9 on the screen
     * width minus 40dp. For example, a 1080px width minus 120px at 3x density gives 960 * 9 / 16 =
     * 540px.
     */
    private fun showVideoDialog() {
        val dialog = BottomSheetDialog(this)
        val dialogView = inflateFromView(videoPlayIcon, R.layout.dialog_kyc_video)
        dialogView.findViewById<TextView>(R.id.kyc_video_close).text =
            getString(R.string.str_liquidity_how_earn_liquidity_mining)
        val player = dialogView.findViewById<JzvdStd>(R.id.kyc_video_player)
        dialog.setContentView(dialogView)
        dialogView.findViewById<View>(R.id.kyc_video_close).setOnClickListener {
            dialog.dismiss()
        }
        player.setUp("https://cdn.example/video/amm_introduction.mp4", "")
        (player.totalTimeTextView.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = dpToPx(14)
        player.fullscreenButton.hide()
        player.posterImageView.loadImage("https://cdn.example/video/amm_introduction.mp4")
        player.layoutParams.height = (getScreenWidth() - dpToPx(40)) * 9 / 16
        // Releasing every player on dismiss stops playback once the sheet closes.
        dialog.setOnDismissListener {
            Jzvd.releaseAllVideos()
        }
        dialog.show()
    }

    /**
     * Builds a full-screen, focusable guide popup below videoPlayIcon with the same video setup as
     * showVideoDialog. Both close controls store showLiquidityGuide = false, so it is never shown
     * automatically again.
     */
    private fun showGuidePopup() {
        val popup = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialogView = inflateFromView(videoPlayIcon, R.layout.dialog_liquidity_video)
        dialogView.findViewById<DittoTextView>(R.id.iv_close).setOnClickListener {
            popup.dismiss()
            Hawk.put("showLiquidityGuide", false)
        }
        dialogView.findViewById<DiyFontTextView>(R.id.tv_know).setOnClickListener {
            popup.dismiss()
            Hawk.put("showLiquidityGuide", false)
        }
        val player = dialogView.findViewById<JzvdStd>(R.id.player)
        player.setUp("https://cdn.example/video/amm_introduction.mp4", "")
        (player.totalTimeTextView.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = dpToPx(14)
        player.fullscreenButton.hide()
        player.posterImageView.loadImage("https://cdn.example/video/amm_introduction.mp4")
        player.layoutParams.height = (getScreenWidth() - dpToPx(40)) * 9 / 16
        popup.contentView = dialogView
        popup.isFocusable = true
        popup.isOutsideTouchable = false
        // ColorDrawable with no color gives the popup a transparent background.
        popup.setBackgroundDrawable(ColorDrawable())
        popup.showAsDropDown(videoPlayIcon, 0, 0)
        // Set after showing; releasing the players stops the guide video however the popup is
        // dismissed.
        popup.setOnDismissListener {
            Jzvd.releaseAllVideos()
        }
        guidePopup = popup
    }

    override fun onPause() {
        super.onPause()
        // Closes the guide when the activity pauses without storing the flag, so it shows again on
        // the next creation.
        guidePopup?.dismiss()
    }

    /**
     * EventBus matches subscribers by parameter type: a LoginEvent reaches this handler and a
     * LogoutEvent onUserLogoutEvent. This one also enables remove without checking the shares that
     * showMyLiquidity checks.
     */
    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        tv_add_liquidity.setEnabled(true)
        tv_remove_liquidity.setEnabled(myLiquidity != null)
    }

    @Subscribe
    fun onUserLogoutEvent(event: LogoutEvent) {
        tv_add_liquidity.setEnabled(false)
        tv_remove_liquidity.setEnabled(false)
    }

    /**
     * Pairs with the registrations in onCreate.
     */
    override fun onDestroy() {
        // Only a receiver registered in onCreate is unregistered.
        if (xnModuleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                xnModuleReceiver!!
            )
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    inner class XNModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other action, or a null intent, is ignored.
            when (intent?.action) {
                "action_xn_status" -> {
                    showMaintenance()
                }
                "action_xn_status_off" -> {
                    hideMaintenance()
                }
            }
        }
    }

    /**
     * Shows the overlay and points the reopen button at AppSettingsCache.upgradePath; a load
     * already running is not cancelled.
     */
    fun showMaintenance() {
        v_night_mode.visibility = View.VISIBLE
        btn_reopen_addon.setOnClickListener {
            ActivityNavigator.openWebUrl(
                this,
                AppSettingsCache.upgradePath.localizeLanguage()
            )
        }
    }

    /**
     * Every path that clears maintenance also reloads the market and the position.
     */
    fun hideMaintenance() {
        v_night_mode.visibility = View.GONE
        loadLiquidityAndPosition()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The begin and end instrumentation calls bracket super.onRestart so the measured span
        // covers it.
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
        // Reports the start before super.onStart runs and ends the measurement after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop before the platform's onStop work runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
