/*
 * Shows a bottom dialog for choosing whether order amounts are entered in contracts or in coin,
 * with separate settings for inverse and non-inverse symbols. The companion caches both UnitType
 * settings, loaded from Hawk when it is first initialized, and its getters return the cached
 * values. The initial selection comes from isPrimaryContractMode and isSecondaryContractMode.
 * saveAndClose updates both the cache and storage for the key that matches the symbol's isInverse
 * flag, then posts ContractUnitChangeEvent.
 */
package com.jaltano.ui.index.contract

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.hawk.Hawk
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.account.event.ContractUnitChangeEvent
import com.jaltano.basefex.Symbol
import one.big.R.id.bt_save as BtSave
import one.big.R.id.ic_close as IcClose
import one.big.R.id.tv_coin as TvCoin
import one.big.R.id.tv_contract as TvContract
import one.big.R.id.tv_info as TvInfo
import com.jaltano.ui.account.isPrimaryContractMode
import com.jaltano.ui.account.isSecondaryContractMode
import com.jaltano.util.getPriceCurrency
import com.jaltano.util.getSizeCurrency
import one.big.R
import org.greenrobot.eventbus.EventBus

class UnitChangeDialog(ctx: Context, private val mSymbol: Symbol) : Dialog(ctx, R.style.PXNFormDialogTheme) {
    /**
     * Keeps the constructor context; it is assigned in the init block below.
     */
    private val context: Context

    init {
        this.context = ctx
    }

    companion object {
        /**
         * Read from storage once, when the companion is initialized; after that only saveAndClose
         * changes it, writing storage in the same call.
         */
        private var amountTypeSetting = Hawk.get("contract_amount_type", ContractAmountInputView.UnitType.COIN)

        private var coinAmountTypeSetting = Hawk.get("contract_amount_coin_type", ContractAmountInputView.UnitType.COIN)

        fun getAmountType(): ContractAmountInputView.UnitType {
            return amountTypeSetting
        }

        fun getCoinAmountType(): ContractAmountInputView.UnitType {
            return coinAmountTypeSetting
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contract_unit_change)

        val dialogWindow = this.window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = lp

        findViewById<ImageView>(IcClose).setOnClickListener { this.closeDialog(it) }

        val contractView = findViewById<DittoTextView>(TvContract)
        // The contract option starts selected for inverse symbols in secondary mode or non-inverse
        // symbols in primary mode. The coin option uses the negation, so exactly one option starts
        // selected.
        contractView.isSelected = mSymbol.isInverse && isSecondaryContractMode() || !mSymbol.isInverse && isPrimaryContractMode()
        contractView.setOnClickListener { selectContractUnit(contractView, it) }

        val coinView = findViewById<DittoTextView>(TvCoin)
        coinView.isSelected = mSymbol.isInverse && !isSecondaryContractMode() || !mSymbol.isInverse && !isPrimaryContractMode()
        // The coin option is labeled with the symbol's size currency.
        coinView.text = mSymbol.getSizeCurrency()
        coinView.setOnClickListener { selectCoinUnit(coinView, it) }

        // The resource string is formatted with "1" and followed by " = ", the symbol's multiplier
        // and its price currency.
        findViewById<TextView>(TvInfo).text = context.getString(R.string.contract_24h_volume_unit, "1") + " = " + mSymbol.multiplier + " " + mSymbol.getPriceCurrency()

        findViewById<DittoTextView>(BtSave).setOnClickListener { this.saveAndClose(it) }
    }

    private fun closeDialog(view: View) {
        dismiss()
    }

    /**
     * Clears the coin option so the pair stays mutually exclusive; selectCoinUnit mirrors this.
     */
    private fun selectContractUnit(view: DittoTextView, clicked: View) {
        view.isSelected = true
        findViewById<DittoTextView>(TvCoin).isSelected = false
    }

    private fun selectCoinUnit(view: DittoTextView, clicked: View) {
        view.isSelected = true
        findViewById<DittoTextView>(TvContract).isSelected = false
    }

    private fun saveAndClose(view: View) {
        // The contract option being selected maps to CONTRACT; anything else maps to COIN.
        val unitType = if (findViewById<DittoTextView>(TvContract).isSelected) ContractAmountInputView.UnitType.CONTRACT else ContractAmountInputView.UnitType.COIN

        val key: String
        // Inverse symbols use the coin-type key and cache, and all others use the plain key, so
        // saving for one kind never overwrites the other.
        if (mSymbol.isInverse) {
            coinAmountTypeSetting = unitType
            key = "contract_amount_coin_type"
        } else {
            amountTypeSetting  = unitType
            key = "contract_amount_type"
        }
        // The cache is set before the write and the event is posted after both, so listeners
        // calling getAmountType or getCoinAmountType get the new value.
        Hawk.put(key, unitType)
        EventBus.getDefault().post(ContractUnitChangeEvent())
        dismiss()
    }
}
