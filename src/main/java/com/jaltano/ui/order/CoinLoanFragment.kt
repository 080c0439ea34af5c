/*
 * Shows the spot order lists as three pages under a tab strip: current orders, order history and
 * filled history. The host must set arguments with "uuId" and "current" before the fragment
 * reaches onActivityCreated. setupViewPager then builds the child fragments, attaches the pager
 * and selects the starting page. It then calls setupTabs to give each tab its custom label view.
 */
package com.jaltano.ui.order

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.ui.OrderListTabView
import one.big.R

class CoinLoanFragment : AbsFragment() {
    private lateinit var presentEntrustFragment: PresentEntrustFragment
    private lateinit var historyEntrustFragment: HistoryEntrustFragment
    private lateinit var spotOrderHistoryFragment: SpotOrderHistoryFragment
    private lateinit var loadingDialog:LoadingDialog
    private var uuid: String? = null
    private var currentTab: AllOrdersActivity.EntrustTab = AllOrdersActivity.EntrustTab.Present

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(this.requireActivity())
        loadingDialog.setCanceledOnTouchOutside(false)
        // arguments!! fails if no bundle was set. The key "uuId" has a capital I, matching what
        // AllOrdersActivity puts.
        uuid = this.arguments!!.getString("uuId")
        this.currentTab = this.arguments!!.getSerializable("current") as AllOrdersActivity.EntrustTab

        setupViewPager()
    }

    private fun setupViewPager() {
        // Each child gets the same uuid under the same "uuId" key, and a null uuid is passed on as
        // null.
        presentEntrustFragment = PresentEntrustFragment().apply {
            arguments = Bundle().apply {
                putString("uuId", this@CoinLoanFragment.uuid)
            }
        }
        historyEntrustFragment = HistoryEntrustFragment().apply {
            arguments = Bundle().apply {
                putString("uuId", this@CoinLoanFragment.uuid)
            }
        }
        spotOrderHistoryFragment = SpotOrderHistoryFragment().apply {
            arguments = Bundle().apply {
                putString("uuId", this@CoinLoanFragment.uuid)
            }
        }
        // The list order sets page indexes 0, 1 and 2, which the when below and the label list in
        // setupTabs both rely on.
        view!!.findViewById<ViewPager>(R.id.vp_orderlist).adapter =
          OrderPagerAdapter(listOf(presentEntrustFragment,
            historyEntrustFragment,spotOrderHistoryFragment), childFragmentManager)

        // setupWithViewPager creates one tab per adapter page, so the tabs that setupTabs labels
        // exist only after this call.
        view!!.findViewById<TabLayout>(R.id.tl_orderlist_tab).setupWithViewPager(
          view!!.findViewById<ViewPager>(R.id.vp_orderlist))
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

        setupTabs()
    }

    fun setupTabs(){
        // Labels pair with tabs by index, so this list must stay in the same order as the pager
        // list. getTabAt(index)!! fails if the list is longer than the tab count.
        listOf(R.string.order_current_ongoing,R.string.order_history_orders,R.string.str_order_filled_history ).forEachIndexed{index,element ->
            view!!.findViewById<TabLayout>( R.id.tl_orderlist_tab).getTabAt(
              index)!!.customView = OrderListTabView(context!!).apply {
                setText(element)
            }
        }
    }
    /**
     * The layout must contain vp_orderlist and tl_orderlist_tab, which setupViewPager and
     * setupTabs look up through view!!.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_coin_loan
    }

}
