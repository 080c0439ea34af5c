/*
 * Fills the picker in a single pass in onCreate: it collects distinct symbols, inflates one row
 * per symbol that has a logo entry, and marks the row equal to tokenType with a check icon. A tap
 * builds a new OTCMerchantsLogo from that row's texts and its logo entry, hands it to the callback
 * and closes the dialog. The window sits at the bottom of the screen at full width.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import one.big.R

/**
 * Bottom sheet with one row per distinct asset symbol from otcMarkets that has an entry in
 * logoList. Tapping a row passes it to
 * callback and closes the dialog.
 */
class OtcAssetSelectDialog(
    context: Context,
    private val tokenType: String,
    private val logoList: ArrayList<OTCMerchantsLogo>,
    private val otcMarkets: List<OTCMarkets>,
    private var callback: ((OTCMerchantsLogo) -> Unit)?
) :Dialog(context, R.style.PXNFormDialogTheme) {

    /**
     * Keeps symbols in the order they first appear; it is filled only in onCreate.
     */
    private val symbols = mutableListOf<String>()
    /**
     * Holds the most recently tapped item; it is only set inside a row's click listener.
     */
    private var selectedItem: OTCMerchantsLogo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_otc_asset_select)

        // Distinct asset symbols, in market order
        otcMarkets.forEach { market ->
            if (!symbols.contains(market.assetSymbol)) {
                // For markets with asset symbols BTC, ETH, BTC, the list becomes [BTC, ETH].
                symbols.add(market.assetSymbol)
            }
        }

        // A symbol with no logo entry gets no row, and when several entries share a symbol the
        // first one wins; with empty inputs only the cancel button is shown.
        symbols.forEach { symbol ->
            val item = logoList.firstOrNull { it.symbol == symbol } ?: return@forEach
            val assetsLl = findViewById<LinearLayout>(R.id.assets_ll)
            // Inflated with a null root, so the item root's layout_ attributes are not applied,
            // and addView gives it default params.
            val itemView = layoutInflater.inflate(R.layout.item_otc_asset_select, null, false)
            loadCoinIcon(
                itemView.findViewById<ImageView>(R.id.assetSymbolIma),
                pickByTheme(item.logoDefault, item.logoWhitet)
            )
            itemView.findViewById<TextView>(R.id.symbol_tv).text = symbol
            itemView.findViewById<TextView>(R.id.desc_tv).text = item.desc
            // Exact, case-sensitive match, so at most the rows whose symbol equals tokenType show
            // the check icon.
            itemView.findViewById<ImageView>(R.id.checked_iv).visibility = if (tokenType == symbol) View.VISIBLE else View.GONE

            itemView.setOnClickListener {
                // The callback gets a new object with symbol and desc read back from the row views
                // and logos from the matched entry, not the logoList element itself.
                val symbolText = itemView.findViewById<TextView>(R.id.symbol_tv).text.toString()
                val descText = itemView.findViewById<TextView>(R.id.desc_tv).text.toString()
                selectedItem = OTCMerchantsLogo(symbolText, item.logoDefault, item.logoWhitet, descText)
                // Runs before dismiss; with a null callback the tap only closes the dialog.
                callback?.invoke(selectedItem!!)
                dismiss()
            }

            assetsLl.addView(itemView)
        }

        findViewById<TextView>(R.id.cancel_btn).setOnClickListener { dismiss() }

        // With no window this block is skipped and the dialog keeps its default placement.
        window?.run {
            setGravity(Gravity.BOTTOM)
            val layoutParams = attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = layoutParams
        }
    }
}
