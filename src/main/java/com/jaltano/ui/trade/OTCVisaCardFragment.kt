/*
 * Switches between a buy and a sell instance of the same trade fragment inside one container.
 * dispatchVisible adds both children and resets to buy. The click listeners then show one child,
 * hide the other and restyle the tabs: the active tab is selected at size 20, the other at 16.
 */
package com.jaltano.ui.trade

import android.os.Bundle
import com.jaltano.fragment.AbsFragment
import kotlinx.android.synthetic.main.fragment_otc_visa_card.*
import one.big.R

class OTCVisaCardFragment : AbsFragment() {

    /**
     * Created once and reused, so switching tabs hides each child rather than rebuilding it.
     */
    private val buyFragment = OTCVisaCardTradeFragment.createFragment("buy")

    private val sellFragment = OTCVisaCardTradeFragment.createFragment("sell")

    override fun getLayoutId() = R.layout.fragment_otc_visa_card

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        buy.isSelected = true
        sell.isSelected = false

        buy.setOnClickListener {
            childFragmentManager.beginTransaction()
                .show(buyFragment)
                .hide(sellFragment)
                .commit()

            buy.setTextSize(20f)
            buy.isSelected = true
            sell.setTextSize(16f)
            sell.isSelected = false
        }

        sell.setOnClickListener {
            childFragmentManager.beginTransaction()
                .hide(buyFragment)
                .show(sellFragment)
                .commit()

            buy.setTextSize(16f)
            buy.isSelected = false
            sell.setTextSize(20f)
            sell.isSelected = true
        }
    }

    override fun dispatchVisible() {
        super.dispatchVisible()

        // replace clears the container and adds buyFragment. sellFragment is then added hidden, so
        // buy is the visible default.
        childFragmentManager.beginTransaction()
            .replace(R.id.framelayout, buyFragment)
            .add(R.id.framelayout, sellFragment)
            .show(buyFragment)
            .hide(sellFragment)
            .commit()

        buy.setTextSize(20f)
        buy.isSelected = true
        sell.setTextSize(16f)
        sell.isSelected = false
    }
}
