package com.jaltano.ui.merchants

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.OTCMarkets
import com.jaltano.model.OTCMerchantsLogo
import com.jaltano.otc.IOTCGather
import com.jaltano.otc.IOTCMerchantsAds
import com.jaltano.util.ErrorToaster
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import one.big.R

/**
 * One page of the merchant's own ads (otc: GET v2/trade/list) for one side ("buy"/"sell") and one
 * asset; the page whose symbol is the "total" label lists every asset. Pages of PAGE_SIZE load as
 * the list scrolls. Each row can take its ad offline or put it back online
 * (otc: PUT v2/trade/status/change), after which the list reloads. A row's tap opens its ad's detail
 * with the merchant's payment accounts (GET uc/v2/me/payments).
 */
class OTCMerchantsAdsListFragment : AbsFragment() {

    private lateinit var symbol: String
    private lateinit var adsType: String
    private lateinit var logoList: ArrayList<OTCMerchantsLogo>
    private lateinit var otcMarkets: List<OTCMarkets>
    private lateinit var adapter: AdsListAdapter
    private var page = 1
    private var loading = false

    override fun getLayoutId(): Int = R.layout.fragment_otc_merchants_ads_list

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        symbol = requireArguments().getString("symbol") ?: ""
        adsType = requireArguments().getString("type") ?: ""
        @Suppress("UNCHECKED_CAST")
        logoList = requireArguments().getSerializable("logo") as? ArrayList<OTCMerchantsLogo> ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        otcMarkets = requireArguments().getSerializable("otcMarkets") as? List<OTCMarkets> ?: ArrayList()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.merchantsAdsRecycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = AdsListAdapter()
        adapter.bindToRecyclerView(recyclerView)
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { load(page + 1) }, recyclerView)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.merchantsAdsToggleTv) {
                toggleStatus(adapter.data[position])
            }
        }
        adapter.setOnItemClickListener { _, _, position -> openDetail(adapter.data[position]) }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return, so an ad edited or published elsewhere shows up to date.
        load(1)
    }

    /** The "total" page asks for every asset, which the server takes as an empty token type. */
    private fun assetFilter(): String = if (symbol == getString(R.string.str_total)) "" else symbol

    private fun load(pageToLoad: Int) {
        if (loading) return
        loading = true
        val asset = assetFilter()
        addDisposable(Single.create<List<IOTCMerchantsAds>> { emitter ->
            val result = JaltanoConfig.getOtcApi().getMerchantsAds(adsType, asset, STATUS_ALL, pageToLoad, PAGE_SIZE)
            if (!emitter.isDisposed) emitter.onSuccess(result.list)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = false }
            .subscribe({ list ->
                page = pageToLoad
                if (pageToLoad == 1) adapter.setNewData(list) else adapter.addData(list)
                if (list.size < PAGE_SIZE) adapter.loadMoreEnd(pageToLoad == 1) else adapter.loadMoreComplete()
            }, { error ->
                if (pageToLoad > 1) adapter.loadMoreFail()
                if (!TokenExpiryHandler.handleTokenExpiry(error)) ErrorToaster.showError(error, activity, null)
            }))
    }

    private fun toggleStatus(ad: IOTCMerchantsAds) {
        val newStatus = if (ad.status == STATUS_ONLINE) STATUS_OFFLINE else STATUS_ONLINE
        addDisposable(Single.create<Any> { emitter ->
            JaltanoConfig.getOtcApi().changeMerchantsStatus(ad.id, newStatus, ad.type)
            if (!emitter.isDisposed) emitter.onSuccess(ad.id)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ load(1) }, { error ->
                if (!TokenExpiryHandler.handleTokenExpiry(error)) ErrorToaster.showError(error, activity, null)
            }))
    }

    private fun openDetail(ad: IOTCMerchantsAds) {
        addDisposable(Single.create<List<IOTCGather>> { emitter ->
            val payments = JaltanoApi.getInstance().getPaymentAccounts()
            if (!emitter.isDisposed) emitter.onSuccess(payments)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ payments ->
                startActivity(Intent(requireContext(), OTCMerchantsAdsDetail::class.java)
                    .putExtra("adsData", ad)
                    .putExtra("payments", payments as Serializable)
                    .putExtra("logo", logoList)
                    .putExtra("otcMarkets", otcMarkets as Serializable))
            }, { error ->
                if (!TokenExpiryHandler.handleTokenExpiry(error)) ErrorToaster.showError(error, activity, null)
            }))
    }

    private inner class AdsListAdapter :
        BaseQuickAdapter<IOTCMerchantsAds, BaseViewHolder>(R.layout.row_otc_merchants_ads) {

        override fun convert(helper: BaseViewHolder, item: IOTCMerchantsAds) {
            val logo = logoList.firstOrNull { it.symbol == item.tokenType }
            if (logo != null) {
                helper.getView<ImageView>(R.id.merchantsAdsLogoIv).loadCoinIcon(pickByTheme(logo.logoDefault, logo.logoWhitet))
            }
            helper.setText(R.id.merchantsAdsTokenTv, item.tokenType)
            // Type 1 is a sell ad, every other type a buy ad, as on the ad detail screen.
            helper.setText(R.id.merchantsAdsTypeTv, if (item.type == 1) R.string.asset_detail_sell_order else R.string.asset_detail_buy_order)
            helper.setText(R.id.merchantsAdsPriceTv, "${item.price} ${item.currency}")
            helper.setText(R.id.merchantsAdsAmountTv, "${item.remainAmount}/${item.totalAmount} ${item.tokenType}")
            helper.setText(R.id.merchantsAdsLimitTv, "${item.minPay}-${item.limitPrice} ${item.currency}")
            helper.setText(R.id.merchantsAdsStatusTv, if (item.status == STATUS_ONLINE) R.string.otc_merchants_ads_online else R.string.otc_merchants_ads_offline)
            helper.setText(R.id.merchantsAdsToggleTv, if (item.status == STATUS_ONLINE) R.string.otc_merchants_ads_take_offline else R.string.otc_merchants_ads_put_online)
            helper.addOnClickListener(R.id.merchantsAdsToggleTv)
        }
    }

    companion object {
        private const val PAGE_SIZE = 20
        /** Status filter value that lists ads in every state. */
        private const val STATUS_ALL = 0
        private const val STATUS_ONLINE = 1
        private const val STATUS_OFFLINE = 2

        fun newInstance(symbol: String, type: String, logoList: ArrayList<OTCMerchantsLogo>, otcMarkets: List<OTCMarkets>): OTCMerchantsAdsListFragment {
            val fragment = OTCMerchantsAdsListFragment()
            fragment.arguments = Bundle().apply {
                putString("symbol", symbol)
                putString("type", type)
                putSerializable("logo", logoList as Serializable)
                putSerializable("otcMarkets", otcMarkets as Serializable)
            }
            return fragment
        }
    }
}
