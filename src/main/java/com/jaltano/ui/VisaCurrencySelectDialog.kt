/*
 * Shows a bottom sheet that covers nearly the full screen height and lists either the digital or
 * the fiat assets of a VisaCurrencies value. The list is narrowed to assets enabled for the given
 * buy or sell side and supports a live, case-insensitive symbol search. onCreate filters the
 * lists, wires the search box, and binds exactly one adapter according to visaCurrenciesKind; the
 * other adapter stays null. Tapping a row reports the chosen asset and its position in the
 * unfiltered list through selectCallback, then closes the dialog. The search watcher, filterBy and
 * the click handlers all use the adapter that onCreate bound for that same kind.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import one.big.R.id as ViewIds
import com.jaltano.model.VisaCurrencies
import com.jaltano.model.OtcQuote
import com.jaltano.ui.trade.OTCVisaSelectDigitalsAdapter
import com.jaltano.ui.trade.OTCVisaSelectFiatsAdapter
import com.jaltano.util.getScreenHeight
import one.big.R

class VisaCurrencySelectDialog(
    context: Context,
    private val visaSide: OtcQuote.OrderSide,
    private val visaCurrencies: VisaCurrencies,
    private val visaCurrenciesKind: VisaCurrencies.AssetType?,
    private val selectIndex: Int,
    private val selectCallback: ((
        digitalItem: VisaCurrencies.DigitalAsset?,
        fiatItem: VisaCurrencies.FiatAsset?,
        digitalsIndex: Int,
        fiatsIndex: Int
    ) -> Unit)?
) : Dialog(context, R.style.PXNFormDialogTheme) {

    /**
     * These are the side-filtered source lists. Search results are derived from them on each query
     * and never stored back into them.
     */
    private var digitalsList: MutableList<VisaCurrencies.DigitalAsset> = mutableListOf()
    private var fiatsList: MutableList<VisaCurrencies.FiatAsset> = mutableListOf()
    /**
     * Holds the symbol of the selected asset. Only the property matching visaCurrenciesKind is
     * ever assigned, and reading the other one would throw.
     */
    private lateinit var selectDigitals: String
    private lateinit var selectFiats: String

    private var digitalsAdapter: OTCVisaSelectDigitalsAdapter? = null
    private var fiatsAdapter: OTCVisaSelectFiatsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_otc_visa_currencies_dialog)

        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.attributes.also { lp ->
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                // The height leaves one fourteenth of the screen uncovered. For example, on a 1400
                // px screen the sheet is 1400 - 100 = 1300 px tall.
                lp.height = getScreenHeight() - getScreenHeight() / 14
                it.attributes = lp
            }
        }

        // Must run before the adapter setup below, which shows these filtered lists.
        if (visaSide == OtcQuote.OrderSide.BUY) {
            digitalsList = visaCurrencies.digitals
                .filter { it.buyEnabled }.toMutableList()
            fiatsList = visaCurrencies.fiats
                .filter { it.buyEnabled }.toMutableList()
        } else {
            digitalsList = visaCurrencies.digitals
                .filter { it.sellEnabled }.toMutableList()
            fiatsList = visaCurrencies.fiats
                .filter { it.sellEnabled }.toMutableList()
        }

        findViewById<TextView>(ViewIds.btnClose).setOnClickListener {
            onCloseClick(it)
        }

        val editText = findViewById<EditText>(ViewIds.searchInput)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val searchText = editable.toString()
                // A blank query, meaning empty or whitespace only, restores the full side-filtered
                // list instead of filtering. The watcher is added before the adapters exist, so it
                // depends on no text change arriving until onCreate has finished.
                if (!searchText.isBlank()) {
                    filterBy(searchText)
                } else {
                    // Any kind other than DIGITALS, including null, is treated as fiats here, in
                    // onCreate and in filterBy.
                    if (visaCurrenciesKind == VisaCurrencies.AssetType.DIGITALS) {
                        digitalsAdapter!!.setNewData(digitalsList)
                    } else {
                        fiatsAdapter!!.setNewData(fiatsList)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        val cryptoRC = findViewById<RecyclerView>(ViewIds.currencyRecycler)
        cryptoRC.layoutManager = LinearLayoutManager(context)

        // A null visaCurrenciesKind takes the fiat branch. get(selectIndex) throws if the index is
        // outside the unfiltered list.
        if (visaCurrenciesKind == VisaCurrencies.AssetType.DIGITALS) {
            // selectIndex indexes visaCurrencies.digitals, as the fragment's loadChannels reads it.
            selectDigitals = visaCurrencies.digitals.get(selectIndex).symbol

            findViewById<TextView>(ViewIds.titleText).text =
                context.getString(R.string.str_visa_card_spot_list)

            val adapter =
                OTCVisaSelectDigitalsAdapter(selectDigitals)
            // This attaches the adapter to the same recycler that was given a vertical
            // LinearLayoutManager above.
            adapter.bindToRecyclerView(findViewById<RecyclerView>(ViewIds.currencyRecycler))
            adapter.setNewData(digitalsList)
            adapter.setOnItemClickListener { quickAdapter, view, position ->
                onDigitalItemClick(quickAdapter, view, position)
            }
            digitalsAdapter = adapter
        } else {
            selectFiats = visaCurrencies.fiats.get(selectIndex).symbol

            findViewById<TextView>(ViewIds.titleText).text =
                context.getString(R.string.str_visa_card_fiat_list)

            val adapter =
                OTCVisaSelectFiatsAdapter(selectFiats)
            adapter.bindToRecyclerView(findViewById<RecyclerView>(ViewIds.currencyRecycler))
            adapter.setNewData(fiatsList)
            adapter.setOnItemClickListener { quickAdapter, view, position ->
                onFiatItemClick(quickAdapter, view, position)
            }
            fiatsAdapter = adapter
        }
    }

    /**
     * Closing the dialog this way returns without calling selectCallback.
     */
    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onDigitalItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // position indexes the adapter's current data, which may be a search result; the index
        // passed back is the item's place in visaCurrencies.digitals.
        selectDigitals = digitalsAdapter!!.data[position].symbol
        // The unused fiat side gets a null item and index 0. indexOf compares by equality, so the
        // first equal entry's index is returned. The item always came from digitals, so it is
        // found there.
        selectCallback?.invoke(digitalsAdapter!!.data[position], null, visaCurrencies.digitals.indexOf(digitalsAdapter!!.data[position]), 0)
        dismiss()
    }

    private fun onFiatItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // This mirrors the digital handler: the digital item is null with index 0, and the fiat
        // index comes from the unfiltered fiats list.
        selectFiats = fiatsAdapter!!.data[position].symbol
        selectCallback?.invoke(null, fiatsAdapter!!.data[position], 0, visaCurrencies.fiats.indexOf(fiatsAdapter!!.data[position]))
        dismiss()
    }

    /**
     * Each call filters the full side-filtered list, so both narrowing and widening the query
     * work. A match can occur anywhere in the symbol, ignoring case; for example, the query "us"
     * keeps both "USD" and "BUSD".
     */
    private fun filterBy(searchText: String) {
        if (visaCurrenciesKind == VisaCurrencies.AssetType.DIGITALS) {
            val filterAry: List<VisaCurrencies.DigitalAsset> =
                digitalsList.filter { e ->
                    e.symbol.contains(searchText, true)
                }
            digitalsAdapter!!.setNewData(filterAry)
        } else {
            val filterAry: List<VisaCurrencies.FiatAsset> =
                fiatsList.filter { e ->
                    e.symbol.contains(searchText, true)
                }
            fiatsAdapter!!.setNewData(filterAry)
        }
    }

}
