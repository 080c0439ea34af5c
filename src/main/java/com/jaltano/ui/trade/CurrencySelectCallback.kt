/*
 * Applies a currency picked in the selector dialog to OTCVisaCardTradeFragment. It writes the
 * fragment's per-side index, selected asset and scale fields, then refreshes one icon and label
 * pair. A non-null digital is treated as the digital choice; otherwise the fiat argument is used.
 * On the buy side the digital shows on the left and the fiat on the right, and the sell side swaps
 * them. The quote is then refreshed, through a balance fetch for a digital choice or directly for
 * a fiat one.
 */
package com.jaltano.ui.trade

import android.widget.ImageView
import android.widget.TextView
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.model.OtcQuote.OrderSide
import com.jaltano.model.VisaCurrencies.DigitalAsset
import com.jaltano.model.VisaCurrencies.FiatAsset
import com.jaltano.util.ImageLoader

/**
 * Built fresh for each dialog in showSelector, so side always matches the dialog that reports the
 * choice.
 */
internal class CurrencySelectCallback(private val side: OrderSide, private val fragment: OTCVisaCardTradeFragment
) : (DigitalAsset?, FiatAsset?, Int, Int) -> Unit {
    override fun invoke(
        digital: DigitalAsset?, fiat: FiatAsset?,
        digitalIndex: Int, fiatIndex: Int
    ) {
        val act = fragment.activity
        if (side == OrderSide.BUY) {
            if (digital != null) {
                fragment.buyDigitalIndex = digitalIndex
                fragment.selectedDigital = digital
                ImageLoader.loadPlaceholderImage(
                    act,
                    fragment.requireView().findViewById<ImageView>(ViewIds.leftCurrencyIcon), digital.logoUrl
                )
                fragment.requireView().findViewById<TextView>(ViewIds.leftCurrencyText).text = digital.symbol
            } else {
                fragment.buyFiatIndex = fiatIndex
                fragment.selectedFiat = fiat
                ImageLoader.loadPlaceholderImage(
                    act,
                    fragment.requireView().findViewById<ImageView>(ViewIds.rightCurrencyIcon), fiat?.logoUrl
                )
                fragment.requireView().findViewById<TextView>(ViewIds.rightCurrencyText).text = fiat?.symbol
                // Buy amounts are typed in fiat, so the fiat scale caps the decimals the amount
                // watcher accepts.
                fragment.fiatScale = fragment.selectedFiat!!.cScale
            }
        } else {
            if (digital != null) {
                fragment.sellDigitalIndex = digitalIndex
                fragment.selectedDigital = digital
                ImageLoader.loadPlaceholderImage(
                    act,
                    fragment.requireView().findViewById<ImageView>(ViewIds.rightCurrencyIcon), digital.logoUrl
                )
                fragment.requireView().findViewById<TextView>(ViewIds.rightCurrencyText).text = digital.symbol
                // Sell amounts are typed in the digital asset. When logged in, setFiatFromSymbol
                // later replaces this with the fund account's asset scale.
                fragment.digitalScale = fragment.selectedDigital!!.cScale
            } else {
                fragment.sellFiatIndex = fiatIndex
                fragment.selectedFiat = fiat
                ImageLoader.loadPlaceholderImage(
                    act,
                    fragment.requireView().findViewById<ImageView>(ViewIds.leftCurrencyIcon), fiat?.logoUrl
                )
                fragment.requireView().findViewById<TextView>(ViewIds.leftCurrencyText).text = fiat?.symbol
            }
        }

        // A digital change needs a new balance, and setFiatFromSymbol calls submitAmount(false)
        // once it has loaded; when logged out, a digital choice triggers no requote. A fiat change
        // requotes at once.
        if (digital != null) {
            if (AccountSessionManager.getInstance().hasToken())
                fragment.setFiatFromSymbol(digital.symbol)
        } else {
            fragment.submitAmount(false)
        }
    }
}
