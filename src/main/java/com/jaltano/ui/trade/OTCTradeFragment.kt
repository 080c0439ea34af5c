/*
 * Hosts the OTC trade screen: two child ad-list fragments switched by buy and sell tabs, a
 * currency-symbol picker that sends the chosen symbol to both, and a link to the gathering screen.
 * The companion holds shared helpers. requireOtcLogin shows a loading dialog while loginOtc runs
 * and calls its callback only on success. checkPriceAndConfirm fetches an OtcMarketConfig on an IO
 * thread and warns when a CNY ad price passes the configured threshold from the average, then runs
 * its callback. Each helper returns or registers a Disposable, and cancelling its loading dialog
 * disposes the pending work.
 */
package com.jaltano.ui.trade

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi as ApiClient
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.account.otc.OtcLoginManager
import com.jaltano.activity.AbsActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.OtcMarketConfig
import com.jaltano.model.OTCMarkets
import com.jaltano.otc.OTCApiException
import com.jaltano.ui.OTCUserStatusDialog
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.account.checkLogin
import com.jaltano.ui.account.isOtcUserActive
import com.jaltano.ui.account.loginOtc
import com.jaltano.ui.gather.GatheringActivity
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import one.big.R

import org.jetbrains.anko.support.v4.startActivity

import java.io.Serializable
import java.math.BigDecimal

/**
 * The market list must arrive through newInstance, because onActivityCreated reads it from the
 * arguments with a non-null assertion.
 */
class OTCTradeFragment : AbsFragment() {

  private var tradeSide = "buy"
  private var currentSymbol = ""
  /**
   * Built with "sell", this is the fragment shown while the sell tab is active; sellFragment,
   * built with "buy", is shown for the buy tab.
   */
  private lateinit var buyFragment: OTCAdsTypeFragment
  private lateinit var sellFragment: OTCAdsTypeFragment
  private lateinit var marketsList: List<OTCMarkets>
  /**
   * Distinct currency symbols in first-seen order; marketsSymbolsArray holds the same values as an
   * array for the picker.
   */
  private val marketsSymbols = mutableListOf<String>()
  private lateinit var marketsSymbolsArray: Array<String>
  /**
   * Position of the current symbol in marketsSymbolsArray, passed to the picker so it opens on the
   * last choice; starts at 0.
   */
  private var selectedIndex = 0

  companion object {
    /**
     * The cast needs the runtime list to implement Serializable, as ArrayList does; any other List
     * throws ClassCastException here.
     */
    fun newInstance(marketsList: List<OTCMarkets>): OTCTradeFragment {
      val fragment = OTCTradeFragment()
      val bundle = Bundle()
      bundle.putSerializable("markets", marketsList as Serializable)
      fragment.arguments = bundle
      return fragment
    }

    /**
     * If the app login check fails, no dialog is shown and callback is not run; the Disposable of
     * an empty, already finished stream is returned so callers can still store it.
     */
    fun requireOtcLogin(act: AbsActivity, callback: (() -> Unit)?): Disposable {
      if (!checkLogin(act)) {
        return Observable.empty<Any>().subscribe()
      }
      val dialog = LoadingDialog(act)
      dialog.setCanceledOnTouchOutside(false)
      dialog.show()
      val disposable = loginOtc({
        dialog.dismiss()
        callback?.invoke()
      }) { e ->
        dialog.dismiss()
        // these error codes mean the account is not allowed to use OTC
        if (e is OTCApiException && (e.errorCode == 400001 || e.errorCode == 400002)) {
          act.showSuccessMessageRes(R.string.you_cant_access_otc, 1)
          // Clearing the login status and the OTC token along with the message leaves no OTC
          // session stored for this account.
          OtcLoginManager.getInstance().setLoginStatus(null, true)
          JaltanoConfig.setOtcToken(null)
          return@loginOtc
        }
        ErrorToaster.showError(e, act, null)
      }
      // Touch outside is blocked, so only a cancel such as the back key reaches this listener,
      // which disposes the pending login.
      dialog.setOnCancelListener {
        disposable.disposeOnCancel(it)
      }
      return disposable
    }

    /**
     * Java entry point (ActivityNavigator): runs action once the OTC login is ready, as
     * requireOtcLogin does for a Kotlin callback.
     */
    fun checkOtcAndRun(act: AbsActivity, action: () -> Unit): Disposable = requireOtcLogin(act) { action() }

    /**
     * Callers gate their action on the result: true for an active OTC user, otherwise the status
     * dialog is shown and false is returned.
     */
    fun checkOtcUserStatus(act: AbsActivity): Boolean {
      return if (!isOtcUserActive()) {
        OTCUserStatusDialog(act).show()
        false
      } else {
        true
      }
    }

    private fun invokeCallback(callback: (() -> Unit)?, view: View) {
      callback?.invoke()
    }

    /**
     * TokenExpiryHandler gets the error first; the toast appears only when it returns false.
     */
    private fun handleLoginError(act: AbsActivity, e: Throwable) {
      if (!TokenExpiryHandler.handleTokenExpiry(e)) {
        ErrorToaster.showError(e, act, null)
      }
    }

    private fun dismissLoading(dialog: LoadingDialog) {
      dialog.dismiss()
    }

    /**
     * Called from doOnSubscribe, so the dialog appears as soon as the request is subscribed, and
     * cancelling it disposes that subscription.
     */
    private fun showLoadingWithCancel(dialog: LoadingDialog, disposable: Disposable) {
      dialog.show()
      dialog.setOnCancelListener {
        disposable.disposeOnCancel(it)
      }
    }

    /**
     * Runs on the IO scheduler and blocks on the network call; an exception thrown by
     * getOtcMarketConfig is delivered by Single.create as onError.
     */
    private fun fetchTradeInfo(currency: String, name: String, emitter: SingleEmitter<OtcMarketConfig>) {
      val config = ApiClient.getInstance().getOtcMarketConfig(currency, name)
      // The check skips delivery once a cancel has disposed the emitter, so the config never
      // reaches showPriceWarning.
      if (!emitter.isDisposed) emitter.onSuccess(config)
    }

    /**
     * The dialog argument is not read; the receiver is disposed only if it is still active.
     */
    private fun Disposable.disposeOnCancel(dialog: DialogInterface) {
      if (!isDisposed) {
        dispose()
      }
    }

    /**
     * Builds a warning only when a buy price reaches the upper bound or a sell price reaches the
     * lower bound; in every other case it runs callback directly.
     */
    private fun showPriceWarning(adPrice: String, isBuy: Boolean, act: AbsActivity, currency: String, name: String, callback: (() -> Unit)?, config: OtcMarketConfig) {
      val priceBigDecimal = BigDecimal(adPrice)
      val marketAvgPrice = BigDecimal(config.avgPrice)
      // Each bound is the average moved by its threshold fraction: avgPrice 7.00 with buyThreshold
      // 0.05 gives buyMaxPrice 7.35, and sellThreshold 0.05 gives sellMinPrice 6.65.
      val buyMaxPrice = marketAvgPrice.add(marketAvgPrice.multiply(BigDecimal(config.buyThreshold)))
      val sellMinPrice = marketAvgPrice.subtract(marketAvgPrice.multiply(BigDecimal(config.sellThreshold)))
      // Comparisons are inclusive, so a buy at exactly 7.35 already warns; the threshold is shown
      // as a percentage, 0.05 times 100 printing as 5.00%.
      val hintDis = if (isBuy && priceBigDecimal >= buyMaxPrice) {
        act.getString(R.string.buy_price_too_high_warning, config.buyThreshold.toBigDecimal().multiply(BigDecimal("100")).toPlainString() + "%") to act.getString(R.string.otc_buy_price_colon, "$adPrice $currency/$name")
      } else if (!isBuy && priceBigDecimal <= sellMinPrice) {
        act.getString(R.string.sell_price_too_low_warning, config.sellThreshold.toBigDecimal().multiply(BigDecimal("100")).toPlainString() + "%") to act.getString(R.string.otc_sell_price_colon, "$adPrice $currency/$name")
      } else ("" to "")
      // An empty pair means no warning, which this test turns into a direct callback call.
      if (hintDis.first.isNotBlank()) {
        DialogUtils.showTipsDialogWithCancel(act, act.getString(R.string.hint_str), hintDis.first +
            "\n" + hintDis.second + "\n" +
            act.getString(R.string.contract_market_price_str) +
            ": " + config.avgPrice + " $currency/$name",
            if (isBuy) act.getString(R.string.continue_buy_process) else act.getString(R.string.continue_sell_process),
            {
              invokeCallback(callback, it)
            },
            if (isBuy) act.getString(R.string.give_up_buy_process) else act.getString(R.string.give_up_sell_process),
            null
        )
      } else {
        callback?.invoke()
      }
    }

    /**
     * Only CNY prices are checked against the market; any other currency runs callback at once
     * without a request.
     */
    fun checkPriceAndConfirm(act: AbsActivity, isBuy: Boolean, name: String, adPrice: String, currency: String, callback: (() -> Unit)?) {
      if (currency != "CNY") {
        callback?.invoke()
      } else {
        val otcTradeLoadingDialog = LoadingDialog(act)
        otcTradeLoadingDialog.setCanceledOnTouchOutside(false)
        val disposable = Single.create<OtcMarketConfig> {
          fetchTradeInfo(currency, name, it)
        }.toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
              showLoadingWithCancel(otcTradeLoadingDialog, it)
            }
            .doFinally {
              dismissLoading(otcTradeLoadingDialog)
            }
            .subscribe({ config ->
              showPriceWarning(adPrice, isBuy, act, currency, name, callback, config)
            }) { e ->
              handleLoginError(act, e)
            }
        // The request ends with the activity, so a destroyed screen is not used later.
        act.addDisposable(disposable)
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Unchecked cast of the list stored by newInstance; a fragment created without that argument
    // fails on the non-null assertion.
    marketsList = arguments!!.getSerializable("markets") as List<OTCMarkets>
    buyFragment = OTCAdsTypeFragment.newInstance("sell", marketsList)
    sellFragment = OTCAdsTypeFragment.newInstance("buy", marketsList)
    // Keeps each symbol once in first-seen order; markets with USDT, BTC, USDT yield [USDT, BTC].
    marketsList.forEachIndexed { _, otcMarkets ->
      if (!marketsSymbols.contains(otcMarkets.currencySymbol)) marketsSymbols.add(otcMarkets.currencySymbol)
    }
    marketsSymbolsArray = Array(marketsSymbols.size) { "" }
    marketsSymbols.forEachIndexed { index, value -> marketsSymbolsArray[index] = value }
    view!!.findViewById<DittoTextView>(ViewIds.tvBuy).isSelected = true
    view!!.findViewById<DittoTextView>(ViewIds.tvBuy).setOnClickListener(this::onBuyClick)
    view!!.findViewById<DittoTextView>(ViewIds.tvSell).setOnClickListener(this::onSellClick)
    view!!.findViewById<DittoTextView>(ViewIds.tvGathering).setOnClickListener(this::onGatheringClick)
    view!!.findViewById<LinearLayout>(ViewIds.llSymbol).setOnClickListener(this::onSymbolClick)
    // replace clears whatever is in the container, then both children are added once and later tab
    // clicks only toggle visibility; the start state matches onBuyClick, with sellFragment showing
    // under the selected buy tab.
    childFragmentManager.beginTransaction()
        .replace(R.id.framelayout, buyFragment)
        .add(R.id.framelayout, sellFragment)
        .hide(buyFragment)
        .show(sellFragment)
        .commit()
  }

  override fun getLayoutId(): Int = R.layout.fragment_otc_trade

  private fun onBuyClick(view: View) {
    tradeSide = "buy"
    childFragmentManager.beginTransaction().show(sellFragment).hide(buyFragment).commit()
    // The active tab is drawn at 20sp and selected, the other at 14sp and unselected; onSellClick
    // mirrors this.
    this.view!!.findViewById<DittoTextView>(ViewIds.tvBuy).textSize = 20f
    this.view!!.findViewById<DittoTextView>(ViewIds.tvBuy).isSelected = true
    this.view!!.findViewById<DittoTextView>(ViewIds.tvSell).textSize = 14f
    this.view!!.findViewById<DittoTextView>(ViewIds.tvSell).isSelected = false
  }

  private fun onSellClick(view: View) {
    tradeSide = "sell"
    childFragmentManager.beginTransaction().hide(sellFragment).show(buyFragment).commit()
    this.view!!.findViewById<DittoTextView>(ViewIds.tvBuy).textSize = 14f
    this.view!!.findViewById<DittoTextView>(ViewIds.tvBuy).isSelected = false
    this.view!!.findViewById<DittoTextView>(ViewIds.tvSell).textSize = 20f
    this.view!!.findViewById<DittoTextView>(ViewIds.tvSell).isSelected = true
  }

  private fun onGatheringClick(view: View) {
    // Order matters: OTC login first, then the user-status check, and only an active user opens
    // GatheringActivity; the disposable is held by this fragment.
    addDisposable(requireOtcLogin(activity as AbsActivity) {
      if (checkOtcUserStatus(activity as AbsActivity)) {
        startActivity<GatheringActivity>()
      }
    })
  }

  private fun onSymbolClick(view: View) {
    // The picker shows each symbol as its own label and preselects selectedIndex.
    SingleChoiceDialog<String>(activity!!, marketsSymbolsArray, { it!! }, {
      setSymbol(it!!)
    }, selectedIndex).show()
  }

  private fun setSymbol(symbol: String) {
    view!!.findViewById<TextView>(ViewIds.tvSymbol).text = symbol
    currentSymbol = symbol
    // The symbol comes from the same array, so indexOf finds it; a symbol not in the array would
    // give -1.
    selectedIndex = marketsSymbolsArray.indexOf(symbol)
    // Both child fragments receive the symbol, so the hidden list is updated as well as the
    // visible one.
    buyFragment.selectCurrency(currentSymbol)
    sellFragment.selectCurrency(currentSymbol)
  }
}
