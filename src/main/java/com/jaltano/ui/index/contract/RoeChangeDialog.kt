/*
 * Shows a bottom dialog for choosing whether ROE is based on mark price or last price. The stored
 * choice under Hawk key "contract_roe_base_unit", defaulting to mark price, preselects one of two
 * options that act as a radio pair through isSelected. updateUnitInfo refreshes the explanation
 * text whenever the selection changes. Save writes the choice and posts ContractRoeChangeEvent on
 * EventBus; close dismisses without saving.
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
import com.jaltano.account.event.ContractRoeChangeEvent
import one.big.R.id.bt_save as BtSave
import one.big.R.id.ic_close as IcClose
import one.big.R.id.tv_info as TvInfo
import one.big.R.id.tv_last_price as TvLastPrice
import one.big.R.id.tv_mark_price as TvMarkPrice
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.textResource

class RoeChangeDialog(ctx: Context) : Dialog(ctx, R.style.PXNFormDialogTheme) {

    companion object RoeDialogCompanion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contract_roe_change)

        val dialogWindow = this.window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = lp

        findViewById<ImageView>(IcClose).setOnClickListener { this.closeDialog(it) }

        // A stored value other than the two known strings leaves both options unselected, and
        // saving then stores last price, because only the mark price flag is checked.
        val baseUnit = Hawk.get("contract_roe_base_unit", "contract_roe_mark_price")

        val markPriceView = findViewById<DittoTextView>(TvMarkPrice)
        markPriceView.isSelected = baseUnit == "contract_roe_mark_price"
        markPriceView.setOnClickListener { selectMarkPrice(markPriceView, it) }

        val lastPriceView = findViewById<DittoTextView>(TvLastPrice)
        lastPriceView.isSelected = baseUnit == "contract_roe_last_price"
        lastPriceView.setOnClickListener { selectLastPrice(lastPriceView, it) }

        // Must run after both selection flags are set, since it reads the mark price option's
        // state.
        updateUnitInfo()

        findViewById<DittoTextView>(BtSave).setOnClickListener { this.saveAndClose(it) }
    }

    private fun closeDialog(view: View) {
        dismiss()
    }

    /**
     * Clears the other option by id, so only one of the pair is selected after the click.
     */
    private fun selectMarkPrice(view: DittoTextView, clicked: View) {
        view.isSelected = true
        findViewById<DittoTextView>(TvLastPrice).isSelected = false

        updateUnitInfo()
    }

    private fun selectLastPrice(view: DittoTextView, clicked: View) {
        view.isSelected = true
        findViewById<DittoTextView>(TvMarkPrice).isSelected = false

        updateUnitInfo()
    }

    /**
     * Only the mark price flag decides; any other state saves last price.
     */
    private fun saveAndClose(view: View) {
        val selectedBase = if (findViewById<DittoTextView>(TvMarkPrice).isSelected)
            "contract_roe_mark_price"
        else
            "contract_roe_last_price"
        Hawk.put("contract_roe_base_unit", selectedBase)
        // Posted after the write, so subscribers that read Hawk see the new value.
        EventBus.getDefault().post(ContractRoeChangeEvent())
        dismiss()
    }


    /**
     * The text follows the mark price flag alone: when it is not selected, the last price text is
     * shown.
     */
    private fun updateUnitInfo() {
        val unitInfoTv = findViewById<TextView>(TvInfo)
        val markPriceSelected = findViewById<DittoTextView>(TvMarkPrice).isSelected
        unitInfoTv.textResource =
                if (markPriceSelected)
                    R.string.use_mark_price_render_roe
                else
                    R.string.use_last_price_render_roe
    }
}
