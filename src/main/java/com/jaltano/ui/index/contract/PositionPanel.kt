/*
 * Binds one contract position to a panel of views inside container and routes the panel's taps to
 * hint dialogs, trade screens and close actions. Callers must set activity and symbol before
 * assigning position or instrument, because both setters redraw through refreshPositionViews,
 * which reads them. Assigning position redraws the figures and also pushes the new value into an
 * open close confirmation. Assigning instrument redraws only when it replaces null; otherwise the
 * new value is picked up by the next position update. The close, margin and lightning actions each
 * run one blocking call on the io scheduler behind a cancellable LoadingDialog, then open a dialog
 * or show a toast on the main thread.
 */
package com.jaltano.ui.index.contract

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.orhanobut.hawk.Hawk
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.Estimation
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.ui.CommonCheckBoxDialog
import com.jaltano.ui.ProfitLossDialog
import com.jaltano.ui.ProfitLossDialog.ProfitLossType
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.contractshare.ContractShareDialog
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.calculatePnlAndRoe
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatTruncated
import com.jaltano.util.hide
import com.jaltano.util.isColorReversed
import com.jaltano.util.toBigOrDefault
import com.jaltano.util.toStringWithRound
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.textResource
import java.math.BigDecimal

class PositionPanel(
    val container: ViewGroup,
    private val showGoTrade: Boolean = false,
    renderByInstrument: Boolean = false
) {
    /**
     * Holds the last confirmation built by showCloseOrderConfirm, so later position updates can
     * reach it while it is still showing.
     */
    private var confirmDialog: ClosePositionDialog? = null

    /**
     * Every assignment, null included, runs refreshPositionViews. A null value returns there at
     * once, so the views keep their last content. The open dialog is only updated for a non-null
     * value.
     */
    var position: Position? = null
        set(value) {
            field = value
            confirmDialog?.let {
                if (it.isShowing && value != null) {
                    it.setPosition(value)
                }
            }
            refreshPositionViews()
        }

    private var renderByInstrument = renderByInstrument

    // Views are refreshed only when the first instrument arrives
    var instrument: Instrument? = null
        set(value) {
            // This is true only when the previous instrument was null. Assigning null, then A,
            // refreshes. A then B does not. A, null, then C refreshes again when C arrives.
            renderByInstrument = field == null
            field = value
            if (renderByInstrument) {
                refreshPositionViews()
            }
        }
    /**
     * Both lateinit fields are read by refreshTitle, refreshPositionViews and the click handlers.
     * Reading either before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var symbol: Symbol
    lateinit var activity: BaseActivity

    private val positionNameTv = container.findViewById<TextView>(R.id.positionNameTv)
    private val positionLeverageTv = container.findViewById<TextView>(R.id.positionLeverageTv)
    private val riskLimitTv = container.findViewById<TextView>(R.id.riskLimitTv)
    private val shareIv = container.findViewById<ImageView>(R.id.shareIma)
    private val positionCloseLimitTv = container.findViewById<TextView>(R.id.positionCloseLimitTv)
    private val positionCloseMarketTv = container.findViewById<TextView>(R.id.positionCloseMarketTv)
    private val positionCloseLightningTv = container.findViewById<TextView>(R.id.positionCloseLightningTv)
    private val positionStatusTv = container.findViewById<TextView>(R.id.positionStatusTv)
    private val paybackRateTv = container.findViewById<TextView>(R.id.paybackRateTv)
    private val positionAmountTv = container.findViewById<TextView>(R.id.positionAmountTv)
    private val positionAvgTv = container.findViewById<TextView>(R.id.positionAvgTv)
    private val reachedProfitTv = container.findViewById<TextView>(R.id.reachedProfitTv)
    private val positionLiqTv = container.findViewById<TextView>(R.id.positionLiqTv)
    private val marginLayout = container.findViewById<View>(R.id.marginLayout)
    private val positionMarginTitleTv = container.findViewById<TextView>(R.id.positionMarginTitleTv)
    private val positionMarginTv = container.findViewById<TextView>(R.id.positionMarginTv)
    private val positionMarginEditIv = container.findViewById<ImageView>(R.id.positionMarginEditIv)
    private val unreachedProfitTv = container.findViewById<TextView>(R.id.unreachedProfitTv)
    private val positionAvgTitleTv = container.findViewById<TextView>(R.id.positionAvgTitleTv)
    private val positionAmountTitleTv = container.findViewById<TextView>(R.id.positionAmountTitleTv)
    private val positionLiqTitleTv = container.findViewById<TextView>(R.id.positionLiqTitleTv)
    private val riskLimitTitleTv = container.findViewById<TextView>(R.id.riskLimitTitleTv)
    private val reachedProfitTitleTv = container.findViewById<TextView>(R.id.reachedProfitTitleTv)
    private val unreachedProfitTitleTv = container.findViewById<TextView>(R.id.unreachedProfitTitleTv)
    private val takeProfitTv = container.findViewById<TextView>(R.id.takeProfitTv)
    private val stopLossTv = container.findViewById<TextView>(R.id.stopLossTv)
    private val paybackRateTitleLayout = container.findViewById<View>(R.id.paybackRateTitleLayout)
    /**
     * This is the only public view. It becomes visible once a position with a non-zero size is
     * drawn.
     */
    val adlRankIv: ImageView = container.findViewById(R.id.adlRankIv)
    private val goTradeIv = container.findViewById<ImageView>(R.id.goTradeIv)

    /**
     * Each tap is wired once here. Handlers that need position or instrument check them when
     * tapped, since either may still be null at that point.
     */
    init {
        if (showGoTrade) {
            // Unless showGoTrade is set, the arrow keeps the visibility it has in the layout.
            goTradeIv.setImageDrawable(AppUtils.themedIcon(goTradeIv.context, R.drawable.ic_arrow_right_dark))
            goTradeIv.visibility = View.VISIBLE
        }

        adlRankIv.setOnClickListener { showAdlRankHint(it) }
        goTradeIv.setOnClickListener { goToTrade(it) }
        positionLeverageTv.setOnClickListener { openLeverageSetting(it) }
        riskLimitTv.setOnClickListener { onRiskLimitClick(it) }
        paybackRateTitleLayout.setOnClickListener { showPaybackRateHint(it) }
        unreachedProfitTitleTv.setOnClickListener { showUnreachedProfitHint(it) }
        // Only the visibility changes here; the share listener below is still attached.
        if (AppUtils.isGooglePlayBuild()) {
            hide(shareIv)
        }
        shareIv.setOnClickListener { sharePosition(it) }
        marginLayout.setOnClickListener { editMargin(it) }
        reachedProfitTitleTv.setOnClickListener { showRealizedPnlHint(it) }
        takeProfitTv.setOnClickListener { setTakeProfit(it) }
        stopLossTv.setOnClickListener { setStopLoss(it) }
        positionCloseLimitTv.setOnClickListener { closeByLimit(it) }
        positionCloseMarketTv.setOnClickListener { closeByMarket(it) }
        positionCloseLightningTv.setOnClickListener { closeByLightning(it) }
    }

    fun refreshTitle() {
        // Needs symbol and activity. This class never calls it, so the owner must call it after
        // assigning symbol.
        positionNameTv.text = activity.getString(R.string.contract_market_title, symbol.symbol)
    }

    /**
     * Leverage and risk limit are written before the zero-size check, so they update even for an
     * empty position. Status, profit, amount, prices and margin keep whatever the last non-zero
     * position wrote.
     */
    fun refreshPositionViews() {
        val position = this.position ?: return
        // Cross and isolated positions use different label strings ahead of the same leverage
        // text, which comes from toStringWithRound and is followed by x.
        positionLeverageTv.text = if (position.isCross) {
            "${activity.getString(R.string.contract_trade_margin_all)} ${position.leverage.toStringWithRound()}x"
        } else {
            "${activity.getString(R.string.contract_trade_margin_step)} ${position.leverage.toStringWithRound()}x"
        }
        riskLimitTitleTv.text =
            "${activity.getString(R.string.contract_trade_risk_rate_title)} (${symbol.settleCurrency})"
        // stripTrailingZeros followed by toPlainString shows a risk limit of 100.0 as 100 rather
        // than 1E+2.
        riskLimitTv.text = position.riskLimit.toBigDecimal().stripTrailingZeros().toPlainString()

        // The size is compared with compareTo, not equals, so both 0 and 0.00 count as empty.
        val size = position.size.toBigDecimal()
        // An empty position leaves the remaining views untouched
        if (size.compareTo(BigDecimal.ZERO) == 0) return

        // Selection carries the long/short colouring. isColorReversed() flips it, so a long position
        // shows as unselected in reversed mode.
        positionStatusTv.isSelected = (size > BigDecimal.ZERO) xor isColorReversed()
        // The sign of size alone picks the long or short label. The selected state above only
        // carries the colour.
        positionStatusTv.textResource = if (size > BigDecimal.ZERO) R.string.contract_trade_position_long_str else R.string.contract_trade_position_short_str
        positionStatusTv.visibility = View.VISIBLE
        adlRankIv.visibility = View.VISIBLE
        refreshProfit(position)
        // The unit depends on the contract type and the account mode. Inverse symbols show the
        // per-unit alias in secondary mode and the settle currency otherwise. Other symbols show
        // the alias in primary mode and the base currency otherwise.
        positionAmountTitleTv.text = "${activity.getString(R.string.str_hold_position_amount)} (${if (symbol.isInverse) {
            if (AccountActions.isSecondaryContractMode()) activity.getString(R.string.contract_per_unit_alias) else symbol.settleCurrency
        } else {
            if (AccountActions.isPrimaryContractMode()) activity.getString(R.string.contract_per_unit_alias) else symbol.baseCurrency
        }})"
        // formatContractAmount converts the raw size using the entry price. The result is parsed
        // back so that abs can drop the minus of a short position; for example, -5 displays as 5.
        val sizeUsdc =
            size.toPlainString().formatContractAmount(symbol, price = position.entryPrice)
        positionAmountTv.text = sizeUsdc.toBigDecimal().abs().toPlainString()
        positionAvgTitleTv.text =
            "${activity.getString(R.string.contract_trade_open_price_avg_str)} (${symbol.quoteCurrency})"
        // Entry and liquidation prices are both cut to the symbol's pricePrecision through
        // formatTruncated.
        positionAvgTv.text = position.entryPrice.formatTruncated(symbol.pricePrecision, false)
        positionLiqTitleTv.text =
            "${activity.getString(R.string.str_liq_price_estimate)} (${symbol.quoteCurrency})"
        positionLiqTv.text = position.liquidatePrice.formatTruncated(
            symbol.pricePrecision,
            false
        )
        positionMarginTitleTv.text =
            "${activity.getString(R.string.contract_trade_order_margin_str)} (${symbol.settleCurrency})"
        positionMarginTv.text =
            position.margin.formatPriceByCurrency(symbol.settleCurrency)
        // Only isolated positions show the edit icon. This matches editMargin, which ignores taps
        // on cross positions.
        positionMarginEditIv.visibility = if (position.isCross) View.GONE else View.VISIBLE
        reachedProfitTitleTv.text =
            "${activity.getString(R.string.contract_trade_position_reached_profit)} (${symbol.settleCurrency})"
        reachedProfitTv.text =
            position.realisedPnl.formatPriceByCurrency(symbol.settleCurrency)
    }

    /**
     * Writes the unrealised profit and the payback rate. It is called only from
     * refreshPositionViews, after the zero-size check.
     */
    private fun refreshProfit(position: Position) {
        unreachedProfitTitleTv.text =
            "${activity.getString(R.string.bc_profits)} (${symbol.settleCurrency})"
        // instrument may still be null here. pnl and roe are each nullable, and a null value
        // leaves its view showing its previous text.
        val (pnl, roe) = position.calculatePnlAndRoe(symbol, instrument)
        if (pnl != null) {
            val pnlSignum = pnl.signum()
            // Zero counts as a gain, for the colour as well as for the sign.
            unreachedProfitTv.isSelected = (pnlSignum >= 0) xor isColorReversed()
            val sign = if (pnlSignum >= 0) "+ " else "- "
            // The sign is written separately and only the magnitude is formatted, so a pnl of -3.5
            // becomes "- " followed by the formatted 3.5.
            unreachedProfitTv.text = "$sign${pnl.abs().toPlainString()
                .formatPriceByCurrency(symbol.settleCurrency)}"
        }
        if (roe != null) {
            val roePercent = roe.multiply(BigDecimal("100"))
            val roeSignum = roePercent.signum()
            paybackRateTv.isSelected = (roeSignum >= 0) xor isColorReversed()
            val sign = if (roeSignum >= 0) "+ " else "- "
            // ROUND_DOWN truncates toward zero. A roe of 0.12345 becomes 12.345 and shows as "+
            // 12.34%"; a roe of -0.05678 becomes -5.678 and shows as "- 5.67%".
            paybackRateTv.text = "$sign${roePercent.setScale(2, BigDecimal.ROUND_DOWN).abs().toPlainString()}%"
        }
    }

    /**
     * bestPrice comes from the tapped button and is passed unchanged to ClosePositionDialog.
     * Nothing happens while instrument or position is null.
     */
    private fun showCloseOrderConfirm(bestPrice: Boolean) {
        if (instrument != null && position != null) {
            val loadingDialog = LoadingDialog(activity).apply {
                setCanceledOnTouchOutside(false)
            }
            // The close amount is computed on the io thread. firstElement takes the single
            // emission, so the emitter never needs onComplete. An exception thrown inside the
            // lambda reaches the error consumer.
            Observable.create<String> { emitter ->
                    val closeValue =
                        ClosePositionDialog.calculator.calculateCloseAmount(symbol, position!!)
                    if (!emitter.isDisposed) {
                        emitter.onNext(closeValue)
                    }
                }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the chain. Neither consumer then
                    // runs, and doFinally still dismisses the dialog.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally(Action { loadingDialog.dismiss() })
                .subscribe({
                    // position is read again on the main thread. If it became null while loading,
                    // no dialog opens and confirmDialog keeps its old value.
                    position?.let { current ->
                        confirmDialog = ClosePositionDialog(
                            activity, symbol, instrument!!, current, it, bestPrice
                        ).also {
                            it.show()
                        }
                    }
                }, {
                    // When handleTokenExpiry returns true, nothing else is shown; every other
                    // error goes to ErrorToaster.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, activity, null)
                    }
                })
        }
    }

    /**
     * Fetches an estimation for the position's current margin, then opens MarginEditDialog with
     * it. It is reached only through editMargin, so the position was isolated at the tap.
     */
    private fun showMarginEstimation() {
        if (position == null) {
            return
        }
        // run makes the show, setOnCancelListener and dismiss calls below act on this
        // LoadingDialog.
        LoadingDialog(activity).apply {
            setCanceledOnTouchOutside(false)
        }.run {
            Observable.create<Estimation> { emitter ->
                    val marginResp = JaltanoConfig.getBaseFexApi().getEstimation(
                        symbol.symbol, position!!.isCross, margin = position!!.margin
                    )
                    if (!emitter.isDisposed) {
                        emitter.onNext(marginResp)
                    }
                }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { disposable ->
                    show()
                    setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally(Action {
                    dismiss()
                })
                .subscribe({
                    // As with the close dialog, a position that became null during the request
                    // opens nothing.
                    position?.let { current -> MarginEditDialog(activity, symbol, current, it).show() }
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, activity, null)
                    }
                })
        }
    }

    /**
     * Closes the whole computed amount without a price dialog. It needs both instrument and
     * position and silently does nothing without either.
     */
    private fun lightningClosePosition() {
        instrument?.let {
            position?.let { position ->
                val loadingDialog = LoadingDialog(activity).apply {
                    setCanceledOnTouchOutside(false)
                }
                Observable.create<Any> { emitter ->
                        val closeAmount =
                            ClosePositionDialog.calculator.calculateCloseAmount(symbol, position)
                        // Only an amount above zero, as parsed by toBigOrDefault, sends
                        // closePosition. Otherwise "0" is emitted, which turns into the
                        // unavailable-amount toast.
                        if (closeAmount.toBigOrDefault() > BigDecimal.ZERO) {
                            // This is a blocking call on the io thread. "success" is emitted only
                            // if it returns without throwing; a thrown exception goes to the error
                            // consumer.
                            JaltanoConfig.getBaseFexApi().closePosition(symbol.symbol, null, closeAmount)
                            if (!emitter.isDisposed) {
                                emitter.onNext("success")
                            }
                        } else {
                            if (!emitter.isDisposed) {
                                emitter.onNext("0")
                            }
                        }
                    }
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer<Disposable> { disposable ->
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally(Action { loadingDialog.dismiss() })
                    .subscribe({
                        // "success" shows nothing, so the panel only changes when the next
                        // position update arrives.
                        if (it == "0") {
                            activity.showToast(
                                R.string.contract_close_position_unavailable_amount,
                                Toast.LENGTH_LONG
                            )
                        }
                    }, {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            when (it) {
                                is BaseFexApiException -> {
                                    // Known anomaly codes map to specific messages.
                                    // position-not-found and any unknown code map to an empty
                                    // string.
                                    val msg = when (it.anomaly) {
                                        "anomaly.trades/suspended",
                                        "anomaly.trades/stopped" -> activity.getString(
                                            R.string.contract_order_create_failed_suspended
                                        )
                                        "anomaly.state/locked" -> activity.getString(
                                            R.string.contract_order_create_failed_locked
                                        )
                                        "anomaly.open-order/cash-insufficient-balances" -> activity.getString(
                                            R.string.contract_order_create_failed_open_order_cash_insufficient
                                        )
                                        "anomaly.open-order/over-loss-after-execute" -> activity.getString(
                                            R.string.contract_order_create_failed_open_order_over_loss
                                        )
                                        "anomaly.open-order/position-liquidated-before-execute" -> activity.getString(
                                            R.string.contract_order_create_failed_open_order_position_liq
                                        )
                                        "anomaly.open-order/position-liquidated-after-execute" -> activity.getString(
                                            R.string.contract_order_create_failed_open_order_position_liq_after
                                        )
                                        "anomaly.open-order/risk-limited" -> activity.getString(
                                            R.string.contract_order_create_failed_open_order_risk_limit
                                        )
                                        "anomaly.open-order/price-or-size-invalid" -> activity.getString(
                                            R.string.contract_order_create_failed_price_invalid
                                        )
                                        "anomaly.open-order/price-invalid" -> activity.getString(
                                            R.string.contract_order_create_failed_setup
                                        )
                                        "anomaly.close-position/out-size" -> activity.getString(
                                            R.string.contract_close_position_unavailable_amount
                                        )
                                        "anomaly.close-position/position-not-found" -> ""
                                        else -> ""
                                    }
                                    // A blank message falls back to ErrorToaster, so
                                    // position-not-found and unknown anomalies still reach the
                                    // user.
                                    if (msg.isNotBlank()) {
                                        activity.showToast(msg, Toast.LENGTH_LONG)
                                    } else {
                                        ErrorToaster.showError(it, activity, null)
                                    }
                                }
                                else -> {
                                    ErrorToaster.showError(it, activity, null)
                                }
                            }
                        }
                    })
            }
        }
    }

    private fun showAdlRankHint(view: View) {
        DialogUtils.showTipsDialog(
            activity,
            activity.getString(R.string.hint_str),
            activity.getString(R.string.contract_position_adl_ranking_descr),
            null
        )
    }

    private fun goToTrade(view: View) {
        ActivityNavigator.openContractPage(
            activity, symbol, true
        )
    }

    private fun openLeverageSetting(view: View) {
        // Passes the current position, which may be null, on to
        // ContractTradeFragment.showEstimation.
        ContractTradeFragment.showEstimation(activity, symbol, position)
    }

    private fun onRiskLimitClick(view: View) {

    }

    /**
     * The payback-rate title and the unrealised-profit title both open the same RoeChangeDialog.
     */
    private fun showPaybackRateHint(view: View) {
        RoeChangeDialog(activity).show()
    }

    private fun showUnreachedProfitHint(view: View) {
        RoeChangeDialog(activity).show()
    }

    /**
     * Needs both position and instrument; a tap before both have arrived does nothing.
     */
    private fun sharePosition(view: View) {
        position?.let { position ->
            instrument?.let {
                ContractShareDialog.show(activity, symbol, position, it)
            }
        }

    }

    private fun editMargin(view: View) {
        // Comparing with false skips cross positions and a null position alike.
        if (position?.isCross == false) {
            showMarginEstimation()
        }
    }

    private fun showRealizedPnlHint(view: View) {
        DialogUtils.showTipsDialog(
            activity,
            activity.getString(R.string.hint_str),
            activity.getString(R.string.contract_realized_pnl),
            null
        )
    }

    /**
     * Take-profit and stop-loss open the same ProfitLossDialog and differ only in ProfitLossType.
     * Both do nothing until instrument and position are set.
     */
    private fun setTakeProfit(view: View) {
        instrument?.let { instrument ->
            position?.let { position ->
                ProfitLossDialog.show(activity, symbol, instrument, position, ProfitLossType.TAKE_PROFIT)
            }
        }
    }

    private fun setStopLoss(view: View) {
        instrument?.let { instrument ->
            position?.let { position ->
                ProfitLossDialog.show(activity, symbol, instrument, position, ProfitLossType.STOP_LOSS)
            }
        }
    }

    /**
     * A limit close passes true for bestPrice and a market close passes false. Both go through the
     * same confirmation flow.
     */
    private fun closeByLimit(view: View) {
        showCloseOrderConfirm(true)
    }

    private fun closeByMarket(view: View) {
        showCloseOrderConfirm(false)
    }

    /**
     * Hawk persists the tick under lightingDialogIsCheck. onCheckChange stores it as soon as the
     * box changes, even if the user then leaves without confirming.
     */
    private fun closeByLightning(view: View) {
        // Skip the confirmation once the user has ticked its check box
        if (!Hawk.get("lightingDialogIsCheck", false)) {
            CommonCheckBoxDialog(
                activity,
                content = activity.getString(R.string.contract_close_position_lightning_dialog_content),
                checked = false,
                onConfirm = {
                    lightningClosePosition()
                },
                onCheckChange = { isChecked ->
                    Hawk.put("lightingDialogIsCheck", isChecked)
                }
            ).show()
        } else {
            lightningClosePosition()
        }
    }
}
