/*
 * Shows a wallet summary: the total balance in BTC and fiat, balances for the funding, trading,
 * coffer and Mixin accounts, deposit, withdraw and transfer buttons, and cards that switch the
 * parent wallet pager to a page. onActivityCreated wires the views, the first onResume after a
 * view is created starts the load, and pull-to-refresh or refresh() reload later. Each load calls
 * the API on an io thread and renders the result on the main thread. Two disposables, shared by
 * the load methods and onDestroyView, stop duplicate requests and cancel running ones. EventBus
 * events show or hide the Mixin card and switch between real and hidden balance views.
 */
package com.jaltano.ui.wallet

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.jaltano.JaltanoApi
import com.jaltano.account.event.MixinAuthEvent
import com.jaltano.account.event.AssetHideEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppTheme
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.BalanceSummary
import com.jaltano.model.BtcBalance
import com.jaltano.ui.transfer.TransferHelper
import com.jaltano.ui.transfer.TransferType
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.isCustomerWithdrawOnly
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.tintDrawable
import com.jaltano.util.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_wallet_summary.*
import one.big.R
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource
import org.greenrobot.eventbus.Subscribe
import java.math.BigDecimal

class SummaryFragment : AbsFragment(), Refreshable {

    override fun getLayoutId(): Int
        = R.layout.fragment_wallet_summary

    /**
     * Header balance views. They are assigned in initViews, so updateHideState and renderSummary
     * must not run before it.
     */
    private lateinit var totalBtcTv: TextView
    private lateinit var totalBtcFiatTv: TextView
    private lateinit var totalBtcHideTv: TextView
    private lateinit var totalBtcFiatHideTv: TextView

    /**
     * Handle of the running accounts-summary request; loadSummary starts a new one only when this
     * is null or reports disposed.
     */
    private var summaryDisposable: Disposable? = null
    /**
     * Handle of the running Mixin-summary request, checked the same way by loadMixinSummary.
     */
    private var mixinDisposable: Disposable? = null
    /**
     * True once the first load for the current view has started; onDestroyView clears it so a
     * recreated view loads again.
     */
    private var initialized = false
    /**
     * Last Mixin authorization state received from MixinAuthEvent; loadSummary reloads the Mixin
     * balance only while this is true.
     */
    private var mixinAuthorized = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here because initViews uses the synthetic view references and requireView, which
        // need the created view.
        initViews()
        WalletAccountTipController(this)
    }

    override fun onResume() {
        super.onResume()
        // Loads once per view lifetime, not on every resume; later reloads come from
        // pull-to-refresh or refresh().
        if (!initialized) {
            initialized = true
            loadSummary()
        }
    }

    override fun onDestroyView() {
        // Disposing cancels delivery to views that are about to go away. It also makes both
        // disposables report disposed, so the next load starts a fresh request.
        summaryDisposable?.dispose()
        mixinDisposable?.dispose()
        super.onDestroyView()
        initialized = false
    }

    @Subscribe
    fun onMixinAuthEvent(event: MixinAuthEvent) {
        // A repeated event with the same state is ignored, so the card is not reloaded or hidden
        // twice.
        if (mixinAuthorized == event.enabled) return
        mixinAuthorized = event.enabled
        // The new state is kept even when detached, so a later loadSummary still fetches the Mixin
        // balance if it is enabled.
        if (activity == null) return
        if (mixinAuthorized) {
            loadMixinSummary()
        } else {
            // Both the card and its container are hidden. loadMixinSummary shows both again on
            // success.
            mixinCard.visibility = View.GONE
            mixinCardContainer.visibility = View.GONE
        }
    }

    @Subscribe
    fun onAssetHideEvent(event: AssetHideEvent) {
        updateHideState(event.enabled)
    }

    /**
     * Each balance area has a pair of views, one with the amount and one with a hidden
     * placeholder. This shows exactly one of each pair according to hidden.
     */
    private fun updateHideState(hidden: Boolean) {
        if (activity == null) return
        totalBtcTv.visibility = if (hidden) View.GONE else View.VISIBLE
        totalBtcHideTv.visibility = if (hidden) View.VISIBLE else View.GONE
        (totalBtcFiatTv.parent as ViewGroup).visibility = if (hidden) View.GONE else View.VISIBLE
        totalBtcFiatHideTv.visibility = if (hidden) View.VISIBLE else View.GONE
        WalletFragment.updateEyeIcon(view!!.findViewById(R.id.hideCb), hidden)
        requireView().findViewById<LinearLayout>(R.id.fundingView).visibility = if (hidden) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.fundingHideView).visibility = if (hidden) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.spotView).visibility = if (hidden) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.spotHideView).visibility = if (hidden) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.contractView).visibility = if (hidden) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.contractHideView).visibility = if (hidden) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.cofferView).visibility = if (hidden) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.cofferHideView).visibility = if (hidden) View.VISIBLE else View.GONE
    }

    override fun refresh() {
        // Ignored until onResume has done the first load, or once the fragment is detached.
        if (!initialized || activity == null) return
        loadSummary()
    }

    private fun initViews() {
        swipeRefreshLayout.setHeaderView(LayoutInflater.from(activity).inflate(R.layout.view_swipe_refresh, null, false))
        swipeRefreshLayout.setTargetScrollWithLayout(true)
        swipeRefreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                // When a refresh starts, the pull-tracking animation is swapped for the looping
                // animation and logo. onPullEnable swaps them back.
                requireView().findViewById<LottieAnimationView>(R.id.anim).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
                requireView().findViewById<LottieAnimationView>(R.id.animLoad).visibility = View.GONE
                loadSummary()
            }

            override fun onPullDistance(distance: Int) {
                if (distance >= 0) {
                    // Maps pull distance to an animation frame: 100 px gives frame 10 and 50 px
                    // gives frame 0.
                    requireView().findViewById<LottieAnimationView>(R.id.animLoad).frame = distance / 5 - 10
                }
            }

            override fun onPullEnable(showAnimation: Boolean) {
                requireView().findViewById<LottieAnimationView>(R.id.anim).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.logo).visibility = View.GONE
                requireView().findViewById<LottieAnimationView>(R.id.animLoad).visibility = View.VISIBLE
            }
        })

        val headerView = view!!.findViewById<View>(R.id.headerView)
        headerView.findViewById<View>(R.id.toolsContainer).visibility = View.GONE
        headerView.findViewById<TextView>(R.id.totalBTCTitle).textResource = R.string.total_asset_in_btc
        totalBtcTv = headerView.findViewById(R.id.totalBTCTv)
        totalBtcFiatTv = headerView.findViewById(R.id.totalFiatTv)
        totalBtcHideTv = headerView.findViewById(R.id.totalBTCHideTv)
        totalBtcFiatHideTv = headerView.findViewById(R.id.totalFiatHideTv)
        val totalFiatTip = headerView.findViewById<View>(R.id.totalFiatTip)
        totalFiatTip.visibility = View.VISIBLE
        totalFiatTip.setOnClickListener {
            DialogUtils.showTipsDialogWithButton(
                activity as AbsActivity,
                getString(R.string.str_summary_hint_dialog_tip),
                getString(R.string.str_summary_hint_dialog_content),
                getString(R.string.order_filter_confirm), null
            )
        }

        WalletFragment.bindHideAssetToggle(headerView.findViewById(R.id.hideLayout), headerView.findViewById(R.id.hideCb))

        val buttonsLayout = headerView.findViewById<LinearLayout>(R.id.buttonsLayout)
        // Dividers are drawn only between buttons, not before the first or after the last.
        buttonsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE)
        // Transparent spacer between the action buttons
        val divider = ShapeDrawable(RectShape())
        divider.paint.color = Color.TRANSPARENT
        divider.intrinsicWidth = 10.dpToPx()
        divider.intrinsicHeight = 1.dpToPx()
        buttonsLayout.setDividerDrawable(divider)
        buttonsLayout.findViewById<View>(R.id.depositView).apply {
            // Hidden for accounts with the customer flag, and disabled but still visible when
            // isCustomerWithdrawOnly() is true.
            visibility = if (AccountSessionManager.getInstance().hasCustomerFlag()) View.GONE else View.VISIBLE
            isEnabled = !isCustomerWithdrawOnly()
            setOnClickListener {
                // Opens AccountListActivity with the extra operationType set to 1.
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    AccountListActivity::class.java,
                    arrayOf("operationType" to 1)
                )
            }
        }
        buttonsLayout.findViewById<TextView>(R.id.depositTv).setCompoundDrawablesWithIntrinsicBounds(
            AppUtils.tintDrawable(context, R.drawable.ic_asset_detail_depsoit, Color.WHITE, true),
            null,
            null,
            null
        )
        buttonsLayout.findViewById<View>(R.id.withdrawView).apply {
            // Hidden under the same customer-flag rule as the deposit button. A tap goes through
            // WalletFragment.checkAssetPin rather than opening a screen directly.
            visibility = if (AccountSessionManager.getInstance().hasCustomerFlag()) View.GONE else View.VISIBLE
            setOnClickListener {
                WalletFragment.checkAssetPin(activity as AbsActivity)
            }
        }
        buttonsLayout.findViewById<TextView>(R.id.withdrawTv).setCompoundDrawablesWithIntrinsicBounds(
            AppUtils.tintDrawable(context, R.drawable.ic_asset_detail_withdraw, context!!.resolveThemeColor(R.attr.b1_blue), true),
            null,
            null,
            null
        )
        buttonsLayout.findViewById<View>(R.id.transferView).apply {
            // The transfer button is always shown, unlike deposit and withdraw.
            visibility = View.VISIBLE
            setOnClickListener {
                TransferHelper.openTransfer(activity as AbsActivity, TransferType.XN, "")
            }
        }
        buttonsLayout.findViewById<TextView>(R.id.transferTv).setCompoundDrawablesWithIntrinsicBounds(
            AppUtils.tintDrawable(context, R.drawable.ic_asset_detail_transfer, context!!.resolveThemeColor(R.attr.b1_blue), true),
            null,
            null,
            null
        )

        fundingCard.setOnClickListener { selectPage1() }
        spotCard.setOnClickListener { selectPage2() }
        contractCard.setOnClickListener { selectPage3() }
        // The contract card and its divider follow the same customer-flag rule as the deposit and
        // withdraw buttons.
        contractCard.visibility = if (AccountSessionManager.getInstance().hasCustomerFlag()) View.GONE else View.VISIBLE
        contractDivider.visibility = if (AccountSessionManager.getInstance().hasCustomerFlag()) View.GONE else View.VISIBLE
        mixinCard.setOnClickListener { selectPage4() }
        setTitleIcon(fundTitleTv, R.drawable.ic_wallet_black)
        setTitleIcon(tradeTitleTv, R.drawable.ic_recycle_black)
        setTitleIcon(cofferTitleTv, R.drawable.ic_within_circle_black)
        setTitleIcon(mixinTitleTv, R.drawable.ic_mixin_black)

        // Applies the current hide setting once the header views are assigned, since events only
        // report later changes.
        updateHideState(WalletFragment.hideAsset())
    }

    private fun setTitleIcon(view: TextView, resId: Int) {
        // In the dark theme the icon is tinted gray; otherwise the drawable is used as is.
        val drawable = if (AppTheme.isDarkTheme) {
            AppUtils.tintDrawable(activity, resId, ContextCompat.getColor(context!!, R.color.gray_A8B4BF_light), true)
        } else {
            activity!!.getDrawable(resId)
        }
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    private fun loadSummary() {
        // Start a new request only when none is running
        if (summaryDisposable?.isDisposed != false) {
            summaryDisposable = Observable.create<BalanceSummary> {
                // If this call throws, Observable.create passes the exception to the error
                // callback below.
                val result = JaltanoApi.getInstance().accountsSummary
                if (!it.isDisposed) it.onNext(result)
            }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // doFinally runs after success, error or disposal, so the refresh spinner
                    // stops in every case.
                    swipeRefreshLayout.setRefreshing(false)
                }
                .subscribe(
                    { renderSummary(it) },
                    {
                        // Token-expiry errors are left to TokenExpiryHandler; only other errors
                        // are shown as a toast.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, activity, "")
                        }
                    }
                )
        }
        // The Mixin balance loads on its own request, so it refreshes with the summary even when
        // the summary request is already running.
        if (mixinAuthorized) {
            loadMixinSummary()
        }
    }

    private fun renderSummary(summary: BalanceSummary) {
        // Only the total is passed false for simple; the account rows pass true.
        setBalance(totalBtcTv, totalBtcFiatTv, summary.total.balance, false)
        setBalance(
            requireView().findViewById(R.id.fundingTv),
            requireView().findViewById(R.id.fundFiatTv),
            summary.funding.totalBalance,
            true
        )
        // Trading balance combines spot, margin, OTC and contract accounts
        val exchange = BigDecimal(summary.spot.totalBalance)
            .add(BigDecimal(summary.margin.totalBalance))
            .add(BigDecimal(summary.otc.totalBalance))
            .add(BigDecimal(summary.contract.totalBalance))
        setBalance(
            requireView().findViewById(R.id.spotTv),
            requireView().findViewById(R.id.tradeFiatTv),
            exchange.toPlainString(),
            true
        )
        setBalance(
            requireView().findViewById(R.id.cofferTv),
            requireView().findViewById(R.id.cofferFiatTv),
            summary.coffer.totalBalance,
            true
        )
    }

    private fun loadMixinSummary() {
        // Returns while an earlier Mixin request is still running. Errors are handled only by
        // TokenExpiryHandler, so other failures leave the card as it is, with no message.
        if (mixinDisposable?.isDisposed == false) return
        mixinDisposable = Observable.create<BtcBalance> {
            val result = JaltanoApi.getInstance().mixinAccountsSummary
            if (!it.isDisposed) it.onNext(result)
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    setBalance(
                        requireView().findViewById(R.id.mixinAssetTv),
                        requireView().findViewById(R.id.mixinFiatTv),
                        data.totalBtc,
                        true
                    )
                    // The card appears only after a successful load, so an authorized user with a
                    // failed request does not see an empty card.
                    mixinCard.visibility = View.VISIBLE
                    mixinCardContainer.visibility = View.VISIBLE
                },
                {
                    TokenExpiryHandler.handleTokenExpiry(it)
                }
            )
    }

    private fun setBalance(totalTextView: TextView, fiatTextView: TextView, balance: String, simple: Boolean) {
        // Scale 8 with rounding mode 1 (BigDecimal round-down) truncates extra digits:
        // "0.123456789" shows as "0.12345678". toPlainString avoids exponent notation.
        totalTextView.text = BigDecimal(balance).setScale(8, 1).toPlainString() + if (simple) "" else ""
        val fiat = FiatPriceManager.convertAmount("", balance, reserveZero = false, refreshPrice = false)
        // If no fiat value can be computed, a default placeholder text is shown in place of the
        // price.
        if (fiat != null) {
            setPriceText(fiatTextView, fiat)
        } else {
            fiatTextView.setText(R.string.str_default_text)
        }
    }

    /**
     * Each card selects a fixed page index, 1 to 4, of the parent's pager. The parent fragment
     * must be a WalletFragment with its view created, or this call throws.
     */
    private fun selectPage1() {
        (parentFragment as WalletFragment).requireView().findViewById<ViewPager>(R.id.wallet_view_pager).setCurrentItem(1)
    }

    private fun selectPage2() {
        (parentFragment as WalletFragment).requireView().findViewById<ViewPager>(R.id.wallet_view_pager).setCurrentItem(2)
    }

    private fun selectPage3() {
        (parentFragment as WalletFragment).requireView().findViewById<ViewPager>(R.id.wallet_view_pager).setCurrentItem(3)
    }

    private fun selectPage4() {
        (parentFragment as WalletFragment).requireView().findViewById<ViewPager>(R.id.wallet_view_pager).setCurrentItem(4)
    }
}
