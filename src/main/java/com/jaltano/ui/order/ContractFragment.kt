/*
 * Shows the contract order lists for one symbol as three pages under a tab strip: current orders,
 * order history and transaction history. In onActivityCreated it reads "current" and "symbol" from
 * its arguments, which AllOrdersActivity sets. setupViewPager then builds the child pager the same
 * way the spot list does, but labels the tabs before selecting the starting page.
 */
package com.jaltano.ui.order

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.ui.OrderListTabView
import one.big.R

class ContractFragment : AbsFragment() {
    private lateinit var contractPresentEntrustFragment: ContractPresentEntrustFragment
    private lateinit var contractHistoryEntrustFragment: ContractHistoryEntrustFtagment
    private lateinit var contractTransactionHistoryFragment: ContractTransactionHistoryFragment
    private lateinit var loadingDialog:LoadingDialog
    private var symbol:String? = null
    private var currentTab: AllOrdersActivity.EntrustTab = AllOrdersActivity.EntrustTab.Present

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(this.requireContext())
        loadingDialog.setCanceledOnTouchOutside(false)
        // requireArguments throws if no bundle was set, and the cast fails if "current" is missing
        // from it.
        this.currentTab = this.requireArguments().getSerializable("current") as AllOrdersActivity.EntrustTab
        this.symbol = this.requireArguments().getString("symbol")
        setupViewPager()
    }


    private fun setupViewPager() {
        // Every child gets the same symbol under the "symbol" key, possibly null.
        contractPresentEntrustFragment = ContractPresentEntrustFragment().apply {
            arguments = Bundle().apply {
                putString("symbol", this@ContractFragment.symbol)
            }
        }
        contractHistoryEntrustFragment = ContractHistoryEntrustFtagment().apply {
            arguments = Bundle().apply {
                putString("symbol", this@ContractFragment.symbol)
            }
        }
        contractTransactionHistoryFragment = ContractTransactionHistoryFragment().apply {
            arguments = Bundle().apply {
                putString("symbol", this@ContractFragment.symbol)
            }
        }

        // The list order fixes the page indexes 0, 1 and 2 used by the when below and by the label
        // list in setupTabs.
        view!!.findViewById<ViewPager>(R.id.vp_orderlist).adapter = OrderPagerAdapter(listOf(contractPresentEntrustFragment,
          contractHistoryEntrustFragment, contractTransactionHistoryFragment), childFragmentManager)

        view!!.findViewById<TabLayout>(R.id.tl_orderlist_tab).setupWithViewPager(
          view!!.findViewById<ViewPager>(R.id.vp_orderlist))
        // setupTabs must follow setupWithViewPager, which creates the tabs it fills. Selecting the
        // page afterwards only moves the pager and the tab indicator, so the labels stay in place.
        setupTabs()
        // Example: EntrustTab.History in the activity's launch intent makes page 1, the order
        // history list, the first one shown.
        when(currentTab){
            AllOrdersActivity.EntrustTab.Present -> {
                view!!.findViewById<ViewPager>(R.id.vp_orderlist).currentItem = 0
            }
            AllOrdersActivity.EntrustTab.History -> {
                view!!.findViewById<ViewPager>(R.id.vp_orderlist).currentItem = 1
            }

            AllOrdersActivity.EntrustTab.TransactionHistory -> {
                view!!.findViewById<ViewPager>(R.id.vp_orderlist).currentItem = 2
            }
        }
    }


    private fun setupTabs(){
        // Same label order as the spot list except the third label, which must line up with the
        // transaction history page at index 2.
        listOf(R.string.order_current_ongoing,R.string.order_history_orders,R.string.ctr_transaction_histor).forEachIndexed{index,element ->
            view!!.findViewById<TabLayout>( R.id.tl_orderlist_tab).getTabAt(
              index)!!.customView = OrderListTabView(parentAct).apply {
                setText(element)
            }
        }
    }

    /**
     * The layout must contain vp_orderlist and tl_orderlist_tab, which setupViewPager and
     * setupTabs look up through view!!.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_contract

    }


}
