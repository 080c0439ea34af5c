/*
 * Shows order history as a tab pager with one SIMPLEX list page and, in buy mode, a second ADVCASH
 * page, and filters both lists together from a dropdown popup. onActivityCreated creates both list
 * fragments before attaching the adapter, because the adapter hands them out directly. The popup
 * copies the SIMPLEX fragment's coin, status and date range into local variables, and its dialogs
 * and buttons change only those copies. Confirm writes the copies into both fragments and
 * refreshes them. The coin choices are fetched from the network each time the coin field is
 * tapped.
 */
package com.jaltano.ui.trade

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.jaltano.JaltanoApi as ApiClient
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CardOrder.CardOrderStatus
import com.jaltano.ui.OTCCoinTabView
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_otc_visa_trade_orders.*
import kotlinx.android.synthetic.main.view_visa_order_filter.view.*
import one.big.R
import org.jetbrains.anko.support.v4.withArguments

/**
 * Order history with a SIMPLEX page and, when buying, an ADVCASH page, filtered together from one popup.
 */
class OTCVisaCardTradeOrdersFragment : AbsFragment() {

    companion object {
        /**
         * The flag travels in the arguments bundle under "is_buy", and isBuy reads it lazily from
         * there.
         */
        fun createInstance(isBuy: Boolean) = OTCVisaCardTradeOrdersFragment().withArguments(
                "is_buy" to isBuy)
    }

    /**
     * Both fragments are assigned in onActivityCreated, and the adapter and the popup read them,
     * so either one used earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mSimplexOrderFragment: OTCVisaCardOrderListFragment
    /**
     * This fragment is created even in sell mode and still receives the filter values on confirm,
     * although its page is never shown there.
     */
    private lateinit var mAdvcashOrderFragment: OTCVisaCardOrderListFragment
    /**
     * Falls back to sell mode (false) when there are no arguments or no "is_buy" key.
     */
    private val isBuy by lazy { arguments?.getBoolean("is_buy", false) ?: false }
    /**
     * Tab labels in page order, so index 0 pairs with page 0 in TradePagerAdapter.getItem.
     */
    private var tabTitles = mutableListOf<String>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_otc_visa_trade_orders
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        filterIv.setImageDrawable(AppUtils.themedIcon(activity, R.drawable.ic_filter_white))
        filterIv.setOnClickListener {
            showFilterPopup()
        }

        // These must exist before the adapter is attached just below, because getItem returns
        // these exact instances.
        mSimplexOrderFragment = OTCVisaCardOrderListFragment.newInstance(isBuy, "SIMPLEX")
        mAdvcashOrderFragment = OTCVisaCardOrderListFragment.newInstance(isBuy, "ADVCASH")

        viewPagerTrades.adapter = TradePagerAdapter()
        // setupWithViewPager creates one tab per adapter page, and the custom views set in the
        // loop below replace those tabs' default labels.
        tabLayout.setupWithViewPager(viewPagerTrades)
        tabTitles.add("Simplex")
        if (isBuy) {
            tabTitles.add("ADVcash")
        }
        // The adapter reports one page per title, so getTabAt is never null for these titles.
        tabTitles.forEachIndexed { index, title ->
            tabLayout.getTabAt(index)!!.setCustomView(
                    OTCCoinTabView(activity!!).apply {
                        setText(title)
                    })
        }
    }

    /**
     * A new popup is built on every tap. The user's choices live in the locals cCoinName, cStatus
     * and cTimePeriod, so closing the popup without confirming discards them.
     */
    private fun showFilterPopup() {
        val filterPopupWindow = PopupWindow(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        )

        val filterView = LayoutInflater.from(activity).inflate(
                R.layout.view_visa_order_filter,
                null
        )

        // restore filter data
        var cCoinName: String? = mSimplexOrderFragment.currency
        // Only SIMPLEX is read, because confirm always gives both fragments the same values.
        var cStatus: CardOrderStatus? = mSimplexOrderFragment.status
        var cTimePeriod = mSimplexOrderFragment.dateRange

        // init view
        val selectCoinTv = filterView.selectCoinTv.apply {
            // A null or blank coin means no coin filter and is shown with the "total" label.
            text = if (cCoinName.isNullOrBlank()) {
                getString(R.string.str_total)
            } else {
                cCoinName
            }

            setOnClickListener {
                // Each tap starts a new fetch, and the dialog opens only when the fetched list is
                // non-empty.
                fetchDigitalCurrencies { nameList ->
                    // "_ALL" is the extra entry standing for every coin
                    val ss = nameList.toTypedArray() + "_ALL"
                    // The first lambda turns "_ALL" into the total label. The second updates the
                    // field text and cCoinName, with "_ALL" stored as null.
                    SingleChoiceDialog(activity!!, ss, { s ->
                        if (s == "_ALL") getString(R.string.str_total) else s
                    }, { s ->
                        text = if (s == "_ALL") {
                            getString(R.string.str_total)
                        } else {
                            s
                        }
                        cCoinName = if (s == "_ALL")
                            null
                        else
                            s
                    }, ss.indexOf(cCoinName).takeIf { it >= 0 } ?: ss.size - 1).show()
                }
            }
        }
        val selectStatusTv = filterView.selectStatusTv.apply {
            // This when is an expression over the enum plus null, so adding a CardOrderStatus
            // constant stops it compiling until a branch is added.
            text = when (cStatus) {
                CardOrderStatus.PROCESSING -> getString(R.string.otc_trade_underway)
                CardOrderStatus.COMPLETED -> getString(R.string.otc_trade_finish)
                CardOrderStatus.CANCELLED -> getString(R.string.otc_trade_cancel)
                null -> getString(R.string.str_total)
            }

            setOnClickListener {
                // Entries follow the enum's declaration order, with "ALL" last. The preselect
                // index below hardcodes 0..3, so it matches only while the enum declares exactly
                // PROCESSING, COMPLETED and CANCELLED, in that order.
                val statusList = CardOrderStatus.values().map { v -> v.name }.toTypedArray() + "ALL"

                val statusDialog = SingleChoiceDialog(
                        activity!!,
                        statusList,
                        { s ->
                            when (s) {
                                CardOrderStatus.PROCESSING.name -> getString(R.string.otc_trade_underway)
                                CardOrderStatus.COMPLETED.name -> getString(R.string.otc_trade_finish)
                                CardOrderStatus.CANCELLED.name -> getString(R.string.otc_trade_cancel)
                                else -> getString(R.string.str_total)
                            }
                        },
                        { s ->
                            filterView.selectStatusTv.text = when (s) {
                                CardOrderStatus.PROCESSING.name -> getString(R.string.otc_trade_underway)
                                CardOrderStatus.COMPLETED.name -> getString(R.string.otc_trade_finish)
                                CardOrderStatus.CANCELLED.name -> getString(R.string.otc_trade_cancel)
                                else -> getString(R.string.str_total)
                            }
                            // valueOf throws for "ALL". The catch turns that into null, which
                            // means no status filter.
                            cStatus = try {
                                CardOrderStatus.valueOf(s)
                            } catch (e: Exception) {
                                null
                            }
                        },
                        when (cStatus) {
                            CardOrderStatus.PROCESSING -> 0
                            CardOrderStatus.COMPLETED -> 1
                            CardOrderStatus.CANCELLED -> 2
                            else -> 3
                        }
                )
                statusDialog.show()
            }
        }
        // Highlights the saved range, and any value other than 7, 30 or 90 days highlights tvAll.
        when (cTimePeriod) {
            OTCVisaCardOrderListFragment.DateRange.DAY_7 -> filterView.tv7.isSelected = true
            OTCVisaCardOrderListFragment.DateRange.DAY_30 -> filterView.tv30.isSelected = true
            OTCVisaCardOrderListFragment.DateRange.DAY_90 -> filterView.tv90.isSelected = true
            else -> filterView.tvAll.isSelected = true
        }
        // The four range buttons act as one radio group: each click selects its own button, clears
        // the other three and sets cTimePeriod.
        filterView.tv7.setOnClickListener {
            filterView.tv7.isSelected = true
            filterView.tv30.isSelected = false
            filterView.tv90.isSelected = false
            filterView.tvAll.isSelected = false
            cTimePeriod = OTCVisaCardOrderListFragment.DateRange.DAY_7
        }
        filterView.tv30.setOnClickListener {
            filterView.tv7.isSelected = false
            filterView.tv30.isSelected = true
            filterView.tv90.isSelected = false
            filterView.tvAll.isSelected = false
            cTimePeriod = OTCVisaCardOrderListFragment.DateRange.DAY_30
        }
        filterView.tv90.setOnClickListener {
            filterView.tv7.isSelected = false
            filterView.tv30.isSelected = false
            filterView.tv90.isSelected = true
            filterView.tvAll.isSelected = false
            cTimePeriod = OTCVisaCardOrderListFragment.DateRange.DAY_90
        }
        filterView.tvAll.setOnClickListener {
            filterView.tv7.isSelected = false
            filterView.tv30.isSelected = false
            filterView.tv90.isSelected = false
            filterView.tvAll.isSelected = true
            cTimePeriod = OTCVisaCardOrderListFragment.DateRange.ALL
        }
        // Reset only changes the local choices and labels, and nothing reaches the lists until
        // confirm. callOnClick reuses tvAll's listener to clear the other range buttons and set
        // ALL.
        filterView.findViewById<View>(R.id.resetTv).setOnClickListener {
            selectCoinTv.setText(R.string.str_total)
            selectStatusTv.setText(R.string.str_total)
            filterView.tvAll.callOnClick()
            cCoinName = null
            cStatus = null
        }
        // Both fragments get identical values, so the next popup, which reads only SIMPLEX, shows
        // what both lists use.
        filterView.findViewById<View>(R.id.confirmTv).setOnClickListener {
            mSimplexOrderFragment.currency = cCoinName
            mSimplexOrderFragment.status = cStatus
            mSimplexOrderFragment.dateRange = cTimePeriod
            mSimplexOrderFragment.refresh()

            mAdvcashOrderFragment.currency = cCoinName
            mAdvcashOrderFragment.status = cStatus
            mAdvcashOrderFragment.dateRange = cTimePeriod
            // The ADVCASH page exists only when buying.
            if (isBuy) mAdvcashOrderFragment.refresh()

            filterPopupWindow.dismiss()
        }
        // Tapping the shaded area closes the popup without applying anything.
        filterView.findViewById<View>(R.id._shadowView).setOnClickListener {
            filterPopupWindow.dismiss()
        }

        filterPopupWindow.apply {
            contentView = filterView
            isFocusable = true
            isOutsideTouchable = true
            // A background drawable is set so that the outside-touch setting can dismiss the popup
            // on older platform versions.
            setBackgroundDrawable(ColorDrawable())
            // The popup drops down at full width directly below the tab strip.
            showAsDropDown(tabLayout, 0, 0, Gravity.BOTTOM)
        }
    }

    /**
     * Runs the two API calls on an IO thread and delivers the coin symbols to callback on the main
     * thread. An empty result is dropped without calling back or showing anything.
     */
    private fun fetchDigitalCurrencies(callback: (List<String>) -> Unit) {
        val loadingDialog = LoadingDialog(activity!!)

        // The currencies come from the first channel returned. If that lookup or either call
        // throws, Observable.create routes the exception to the error handler below.
        addDisposable(Observable.create<List<String>> { emitter ->
            ApiClient.getInstance().getVisaChannels("zh-CN", "ALL").let { channelsResult ->
                ApiClient.getInstance().getVisaCurrencies(channelsResult[0].channel).let { currenciesResult ->
                    if (!emitter.isDisposed) {
                        // The source never calls onComplete. firstElement takes this single
                        // emission, completes, and disposes the upstream.
                        emitter.onNext(currenciesResult.digitals.map { dc -> dc.symbol })
                    }
                }
            }
        }.firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request, so callback never runs.
                    // doFinally still dismisses the dialog on dispose as well as on success or
                    // error.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({
                    if (it.isNotEmpty()) {
                        callback(it)
                    }
                }, {
                    // When handleTokenExpiry returns false, the error is shown as a toast instead.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, activity!!, "")
                    }
                }))
    }

    private inner class TradePagerAdapter : FragmentStatePagerAdapter(childFragmentManager) {

        override fun getItem(position: Int): Fragment {
            // Position 0 is SIMPLEX and any other position is ADVCASH. Position 1 exists only in
            // buy mode, because getCount returns 1 otherwise.
            return if (position == 0) mSimplexOrderFragment else mAdvcashOrderFragment
        }

        override fun getCount(): Int {
            // Must stay equal to the size of tabTitles, because the tab loop in onActivityCreated
            // assumes one page per title.
            return if (isBuy) 2 else 1
        }
    }
}
