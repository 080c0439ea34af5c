/*
 * Shows the user's favourite trading pairs as a sortable live-price list or, when there are none,
 * a two-column grid of up to eight recommended pairs that can be added in one tap. The favourites
 * come from the remote list when a token exists and from the local list otherwise, and each symbol
 * is resolved to a pair through the favourites manager. renderFavorites is the central step: it
 * drops the current ticker subscription, picks the list or the grid, and subscribes again.
 * Lifecycle calls, the favourites listener, login and logout events, pull-to-refresh and two local
 * broadcasts all lead back to it or to the maintenance panel.
 */
package com.jaltano.ui.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.MarketSocketClient
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.SimpleCallback
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.event.LogoutEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.adapter.MarketListAdapter
import com.jaltano.app.AppHolder
import com.jaltano.app.AppSettingsCache
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.fragment.MarketsFragment
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.SortState
import com.jaltano.model.TickerPatch
import com.jaltano.model.TradingPair
import com.jaltano.ui.PairPopupWindow
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SortHelper
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.formatWithDigits
import com.jaltano.util.hide
import com.jaltano.util.inflateFromView
import com.jaltano.util.isThrottled
import com.jaltano.util.localizeLanguage
import com.jaltano.util.pickTrendColor
import com.jaltano.util.shouldShowXn
import com.jaltano.util.show
import com.jaltano.util.toObservableOnMain
import io.reactivex.Single
import java.math.BigDecimal
import one.big.R
import org.greenrobot.eventbus.Subscribe

class FavMarketListFragment : AbsFragment(),
    View.OnClickListener,
    MarketFavouriteManager.FavouriteChangeListener {
  /**
   * Tab order matters: index i is the sort type index passed to toSortType and read back through
   * getSortOrder(i). The lazy lookup needs the view to exist.
   */
  private val tabViews by lazy { listOf<TextView>(view!!.findViewById(R.id.sortTabDefaultTv), view!!.findViewById(R.id.sortTabPriceTv), view!!.findViewById(R.id.sortTabVolumeTv)) }
  /**
   * This is the single sort state shared by tab clicks and renderTickers, and it is reset whenever
   * the favourites change.
   */
  private val defaultTicker by lazy {
    SortState()
  }
  /**
   * While this is non-null, subscribeTickers returns early, so it must be cleared through
   * unsubscribeTickers before a new symbol set can be subscribed.
   */
  private var tickerSubscription: SimpleCallback? = null//报价ticker回调
  /**
   * Decides which adapter's names are subscribed and which adapter's rows the ticker callbacks
   * update.
   */
  private var recommendMode = false //是否处于推荐列表模式
  /**
   * Read by the market list's layout manager; it is false while the edit popup is open, which
   * stops vertical scrolling.
   */
  private var refreshEnabled = true
  private val recommendAdapter = RecommendAdapter() //推荐市场列表适配器
  private val listAdapter = MarketListAdapter()//市场列表适配器
  /**
   * Resolved favourites in stored order; renderTickers hands this list to SortHelper on every
   * re-sort.
   */
  private val marketList = ArrayList<TradingPair>() //市场列表数据
  private lateinit var xnReceiver: FavMarketListFragment.XNModuleReceiver
  /**
   * When shouldShowXn() is false, only the maintenance panel is shown and no favourites are
   * rendered. The change listener is added in either case and removed in onDestroyView.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    xnReceiver = XNModuleReceiver()
    val filter =  IntentFilter()
    filter.addAction("action_xn_status")
    filter.addAction("action_xn_status_off")
    // The receiver is registered against parentAct, and onDestroyView unregisters it through the
    // same activity's manager.
    LocalBroadcastManager.getInstance(parentAct).registerReceiver(xnReceiver, filter)
    setupRecommendList()
    setupRefreshLayout()
    if (!shouldShowXn()) {
      showMaintenance()
    } else {
      // 渲染收藏列表
      renderFavorites()

      // 如果已登录，但远程收藏数据为空，则订阅
      if (AccountSessionManager.getInstance().hasToken() && MarketFavouriteManager.getInstance().remoteFavouriteMarkets.isEmpty()) {
        addDisposable(MarketFavouriteManager.getInstance().marketsObservable.subscribe {
          renderFavorites()
        })
      }
    }
    MarketFavouriteManager.getInstance().addChangeListener(this)
  }

  override fun onResume() {
    super.onResume()
    // Subscribes only when this fragment and its parent are both added and the maintenance panel
    // is not required; subscribeTickers applies its own visibility checks on top.
    if (requireParentFragment().isAdded && isAdded && shouldShowXn()) {
      subscribeTickers()
    }
  }

  override fun onPause() {
    // Dropping the subscription before super.onPause stops ticker callbacks for a paused screen.
    unsubscribeTickers()
    super.onPause()
  }

  /**
   * 初始化推荐收藏列表
   */
  private fun setupRecommendList() {
    view!!.findViewById<RecyclerView>(R.id.recommendRv).layoutManager =
        GridLayoutManager(requireContext(), 2)
    view!!.findViewById<RecyclerView>(R.id.recommendRv).addItemDecoration(object : RecyclerView.ItemDecoration() {
      private val gap: Int = AppUtils.dpToPx(requireContext(), 8f)
      // Every cell gets a top gap, and only odd adapter positions (the right column) get a left
      // gap. For example, positions 1 and 3 are offset 8dp from their left neighbours.
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = gap
        if (parent.getChildAdapterPosition(view) % 2 != 0) {
          outRect.left = gap
        }
      }
    })
    // With no item animator, the whole-adapter refresh after each selection toggle redraws rows
    // without change animations.
    view!!.findViewById<RecyclerView>(R.id.recommendRv).itemAnimator = null
    recommendAdapter.bindToRecyclerView(view?.findViewById<RecyclerView>(R.id.recommendRv))
    // Each tap flips one pair's selection, and the add button stays enabled only while at least
    // one uuid is selected.
    recommendAdapter.setOnItemClickListener { _, _, position ->
      recommendAdapter.toggleSelection(position)
      view!!.findViewById<TextView>(R.id.addAssetTv).isEnabled =
          recommendAdapter.selectedUuids.isEmpty().not()
    }

    // 一键添加收藏
    view!!.findViewById<TextView>(R.id.addAssetTv).setOnClickListener {
      // The selection is copied at click time, so later toggles do not change what is sent or
      // saved.
      val selectedAssetPairUuids = recommendAdapter.selectedUuids.toMutableList()
      // Logged in, the pairs are added on the server first and saved as remote favourites only on
      // success; logged out, they are saved locally and rendered at once.
      if (AccountSessionManager.getInstance().hasToken()) {
        val dialog = LoadingDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        //异步调用收藏接口
        Single.create<Any> { emitter ->
            JaltanoApi.getInstance().addFavoriteAssetPairs(selectedAssetPairUuids)
            // An exception thrown by addFavoriteAssetPairs inside Single.create reaches the error
            // handler below. A disposed emitter is not signalled.
            if (emitter.isDisposed.not()) {
              emitter.onSuccess("success")
            }
          }
            .toObservableOnMain()
            .doOnSubscribe { disposable ->
              dialog.show()
              // Cancelling the dialog disposes the chain, so a late server result is not
              // delivered, and doFinally dismisses the dialog on every outcome.
              dialog.setOnCancelListener {
                if (disposable.isDisposed.not()) {
                  disposable.dispose()
                }
              }
            }
            .doFinally {
              dialog.dismiss()
            }
            .subscribe(
                {
                  // Saving the same uuids that were sent keeps the local view of remote favourites
                  // matching the request before re-rendering.
                  MarketFavouriteManager.getInstance().saveRemoteFavouriteMarkets(selectedAssetPairUuids)
                  renderFavorites()
                },
                { e ->
                  // 判断是否token过期
                  if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    ErrorToaster.showError(e, activity, null)
                  }
                }
            )
      } else {
        MarketFavouriteManager.getInstance().saveLocalFavouriteMarkets(selectedAssetPairUuids)
        renderFavorites()
      }
    }

    // 返回商品列表
    view!!.findViewById<TextView>(R.id.returnMarketTv).setOnClickListener {
      (parentFragment as MarketsFragment).viewPager.currentItem = 1
    }
  }

  /**
   * 初始化刷新
   */
  private fun setupRefreshLayout() {
    // 添加刷新布局
    view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setHeaderView(inflateFromView(view!!.findViewById<View>(R.id.swipeRefreshLayout), R.layout.view_swipe_refresh))
    // Swaps between the pull-progress Lottie view and the refreshing animation, and ends the
    // spinner once data is back or after a fixed delay.
    view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
      override fun onRefresh() {
        show(view!!.findViewById<View>(R.id.animation_refreshing))
        show(view!!.findViewById<View>(R.id.iv_after))
        hide(view!!.findViewById<View>(R.id.animation_view))

        // Logged in, the markets are fetched again and doFinally stops the spinner on success or
        // error. Logged out, there is nothing to fetch, so the spinner is stopped after 1000 ms.
        if (AccountSessionManager.getInstance().hasToken()) {
          addDisposable(MarketFavouriteManager.getInstance().marketsObservable.doFinally { view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false) }.subscribe({
            renderFavorites()
          }) { e ->
            if (!TokenExpiryHandler.handleTokenExpiry(e)) {
              ErrorToaster.showError(e, activity, null)
            }
          })
        } else {
          // The safe calls inside the delayed block allow for the view having gone by the time it
          // runs.
          view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).postDelayed({ view?.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false) }, 1000L)
        }
      }

      override fun onPullDistance(distance: Int) {
        if (distance >= 0) {
          // The pull distance drives the animation frame: a 100 px pull shows frame 10 and a 250
          // px pull shows frame 40.
          view!!.findViewById<LottieAnimationView>(R.id.animation_view).setFrame(distance / 5 - 10)
        }
      }

      // Restores the pull animation and hides the refreshing views for the next pull.
      override fun onPullEnable(refreshing: Boolean) {
        hide(view!!.findViewById<View>(R.id.animation_refreshing))
        hide(view!!.findViewById<View>(R.id.iv_after))
        show(view!!.findViewById<View>(R.id.animation_view))
      }
    })

    // 设置排序的各个view
    for (tabView in tabViews) {
      // All three tabs share this fragment's onClick, which tells them apart by their index in
      // tabViews.
      tabView.setOnClickListener(this)
    }

    // 市场列表
    view!!.findViewById<RecyclerView>(R.id.favMarketRv).layoutManager = object : LinearLayoutManager(requireContext()) {
      // Tied to refreshEnabled, so the list cannot scroll while the long-press popup is open.
      override fun canScrollVertically(): Boolean {
        return refreshEnabled
      }
    }
    view!!.findViewById<RecyclerView>(R.id.favMarketRv).setHasFixedSize(true)//提升性能
    view!!.findViewById<RecyclerView>(R.id.favMarketRv).itemAnimator = null
    view!!.findViewById<RecyclerView>(R.id.favMarketRv).addItemDecoration(createDividerDecoration(parentAct))
    listAdapter.bindToRecyclerView(view?.findViewById<RecyclerView>(R.id.favMarketRv))

    // 点击项目
    listAdapter.setOnItemClickListener { _, _, position ->
      ActivityNavigator.openMarketTradeDetail(activity, listAdapter.data[position])
    }

    // 编辑收藏
    listAdapter.setOnItemLongClickListener { _, itemView, position ->
      refreshEnabled = false
      view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
      // While the popup is open, refresh and scrolling are both disabled and then restored on
      // dismiss. The third argument is false only for the first row, and returning true consumes
      // the long press.
      val popupWindow = PairPopupWindow(parentAct, listAdapter.data[position], position != 0)
      popupWindow.setOnDismissListener {
        refreshEnabled = true
        view!!.findViewById<SuperSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
      }
      popupWindow.showAtAnchor(itemView)
      true
    }
  }

  /**
   * 渲染收藏内容
   */
  private fun renderFavorites() {
    // Unsubscribing first is what lets the subscribeTickers calls below take effect for the new
    // symbol set. Symbols that getMarketBySymbol cannot resolve are skipped. If none resolve, both
    // panels end up hidden and nothing is subscribed.
    unsubscribeTickers()
    val favouriteMarkets: List<String> = if (AccountSessionManager.getInstance().hasToken()) {
      MarketFavouriteManager.getInstance().remoteFavouriteMarkets
    } else {
      MarketFavouriteManager.getInstance().localFavouriteMarkets
    }
    if (favouriteMarkets.isNotEmpty()) {
      this.recommendMode = false
      // 收藏列表
      hide(view!!.findViewById<View>(R.id.recommendRootLayout))
      val list = ArrayList<TradingPair>()
      for (pairName in favouriteMarkets) {
        val pair = MarketFavouriteManager.getInstance().getMarketBySymbol(pairName)
        if (pair != null) {
          list.add(pair)
        }
      }
      if (list.isNotEmpty()) {
        marketList.clear()
        marketList.addAll(list)
        // The list is rendered before subscribing because subscribeTickers reads its symbol names
        // from listAdapter.data, which renderTickers fills.
        renderTickers(defaultTicker)
        show(view!!.findViewById<View>(R.id.listRootLayout))
        // 订阅ticker
        subscribeTickers()
      } else {
        hide(view!!.findViewById<View>(R.id.listRootLayout))
      }
    } else {
      this.recommendMode = true
      hide(view!!.findViewById<View>(R.id.listRootLayout))
      val recommendedMarkets = MarketFavouriteManager.getInstance().recommendedFavouriteMarkets
      val recommendList = ArrayList<TradingPair>()
      for (pairName in recommendedMarkets) {
        val pair = MarketFavouriteManager.getInstance().getMarketBySymbol(pairName)
        if (pair != null) {
          recommendList.add(pair)
        }
      }
      // The grid is capped at eight pairs: with 11 resolved, only the first 8 are shown.
      // setNewData then marks every one of them as selected.
      val pairs = if (recommendList.size > 8) recommendList.subList(0, 8) else recommendList
      if (pairs.isNotEmpty()) {
        // subList returns a view, so a mutable copy is handed to the adapter.
        recommendAdapter.setNewData(pairs.toMutableList())
        show(view!!.findViewById<View>(R.id.recommendRootLayout))

        // 订阅ticker
        subscribeTickers()
      } else {
        hide(view!!.findViewById<View>(R.id.recommendRootLayout))
      }
    }
  }

  override fun getLayoutId(): Int {
    return R.layout.fragment_fav_market
  }

  override fun onClick(v: View?) {
    // Clicks are throttled under this class's simple name.
    if (isThrottled(javaClass.simpleName) || v == null) {
      return
    }
    if (tabViews.contains(v)) {
      // Only the order of rows changes here, so the existing subscription still covers the same
      // names; the callbacks match rows by name, not by position.
      defaultTicker.toggle(defaultTicker.toSortType(tabViews.indexOf(v)))
      renderTickers(defaultTicker)
    }
  }

  /**
   * A changed favourites set always starts again from the default sort.
   */
  override fun onFavouriteChanged() {
    defaultTicker.reset()
    // 重新渲染收藏内容
    renderFavorites()
  }

  @Subscribe
  fun onUserLoginEvent(event: LoginEvent) {
    // After login, the list is rendered again only once marketsObservable emits, so the remote
    // favourites are current.
    addDisposable(MarketFavouriteManager.getInstance().marketsObservable.subscribe { renderFavorites() })
  }

  @Subscribe
  fun onUserLogoutEvent(event: LogoutEvent) {
    // With the token gone, renderFavorites now reads the local favourites.
    renderFavorites()
  }

  // 渲染市场列表
  private fun renderTickers(sortState: SortState) {
    // Each tab's icon reflects the sort order stored for its own index.
    for (i in tabViews.indices) {
      val tabView = tabViews[i]
      SortHelper.run { tabView.applySortIcon(sortState.getSortOrder(i)) }
    }
    listAdapter.setNewData(SortHelper.sortQuotes(marketList, sortState))
  }

  /**
   * 订阅报价
   */
  fun subscribeTickers() {
    // Returns without subscribing when the fragment is not visible, the parent is hidden, a
    // subscription already exists, or there are no names to watch.
    if (!isUserVisible()) {
      return
    }
    if (parentFragment?.isHidden == true) {
      return
    }
    if (tickerSubscription != null) {
      return
    }
    // The names come from whichever adapter the current mode is showing.
    val symbols = (if (recommendMode) recommendAdapter.data.map {
      it.name //推荐商品列表
    } else listAdapter.data.map {
      it.name  //市场列表
    })
    if (symbols.isEmpty()) {
      return
    }
    // Callbacks may come in off the main thread, so each one moves to the UI thread through the
    // activity; if there is no activity, the data is dropped.
    tickerSubscription = MarketSocketClient.getInstance(AppHolder.getApp()).subscribeTickers(symbols, object : MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch> {
      override fun onSnapshot(data: List<TickerPatch>) {
        activity?.runOnUiThread {
          // Each snapshot ticker updates the first row with the same name, unmatched tickers are
          // ignored, and the whole adapter is redrawn once.
          if (recommendMode) {
            data.forEach { ticker ->
              recommendAdapter.data.firstOrNull { it.name == ticker.assetPairName }?.let {
                it.assetPair?.updateTicker(ticker)
              }
            }
            recommendAdapter.notifyDataSetChanged()
          } else {
            data.forEach { ticker ->
              listAdapter.data.firstOrNull { it.name == ticker.assetPairName }?.let {
                it.assetPair?.updateTicker(ticker)
              }
            }
            listAdapter.notifyDataSetChanged()
          }
        }
      }

      override fun onUpdate(data: TickerPatch) {
        activity?.runOnUiThread {
          if (recommendMode) {
            // Stays at -1 when no row has this pair's name, for example an update for a pair that
            // has since been removed, and then nothing is redrawn.
            var index = -1
            recommendAdapter.data.firstOrNull { it.name == data.assetPairName }?.let {
              it.assetPair.updateTicker(data)
              index = recommendAdapter.data.indexOf(it)
            }
            if (index == -1) {
              return@runOnUiThread
            }
            try {
              recommendAdapter.notifyItemChanged(index)
            } catch (e: Exception) {
            }
          } else {
            // This is the same lookup as for the grid, applied to the market list.
            var index = -1
            listAdapter.data.firstOrNull { it.name == data.assetPairName }?.let {
              it.assetPair.updateTicker(data)
              index = listAdapter.data.indexOf(it)
            }
            if (index == -1) {
              return@runOnUiThread
            }
            try {
              listAdapter.notifyItemChanged(index)
            } catch (e: Exception) {
            }
          }
        }
      }

      override fun onError(e: JaltanoException) {
      }
    })
  }

  /**
   * 取消订阅报价
   */
  fun unsubscribeTickers() {
    // Ends the handle returned by the socket client, and clearing it lets the next
    // subscribeTickers call go ahead.
    tickerSubscription?.onFinish()
    tickerSubscription = null
  }

  companion object {

    /**
     * Stores the flag in the arguments under "force_refresh".
     */
    fun newInstance(forceRefresh: Boolean): FavMarketListFragment {
      val fragment = FavMarketListFragment()
      val args = Bundle()
      args.putBoolean("force_refresh", forceRefresh)
      fragment.arguments = args
      return fragment
    }
  }

  fun showMaintenance() {
    // Only acts while both this fragment and its parent are added. It stops tickers before showing
    // the panel, whose entry opens the localized upgradePath.
    if (requireParentFragment().isAdded && isAdded) {
      unsubscribeTickers()
      show(view!!.findViewById<View>(R.id.maintainContainer))
      view!!.findViewById<DittoTextView>(R.id.maintenanceEntryView).setOnClickListener {
        ActivityNavigator.openWebUrl(activity, AppSettingsCache.upgradePath.localizeLanguage())
      }
    }
  }

  fun hideMaintenance() {
    if (requireParentFragment().isAdded && isAdded) {
      // renderFavorites already subscribes when it has pairs, so the following call returns early
      // in that case.
      renderFavorites()
      subscribeTickers()

      hide(view!!.findViewById<View>(R.id.maintainContainer))
    }
  }

  override fun onDestroyView() {
    // The receiver and the favourites listener are registered in onViewCreated, so they are
    // removed with the view rather than in onDestroy.
    LocalBroadcastManager.getInstance(parentAct).unregisterReceiver(xnReceiver)
    MarketFavouriteManager.getInstance().removeChangeListener(this)
    super.onDestroyView()
  }

  inner class XNModuleReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // The two actions map to showing or hiding the maintenance panel; any other action is
      // ignored.
      when (intent?.action) {
        "action_xn_status" -> {
          showMaintenance()
        }
        "action_xn_status_off" -> {
          hideMaintenance()
        }
      }
    }
  }

  /**
   * The grid adapter keeps its selection as a set of pair uuids that is separate from the row
   * data.
   */
  private inner class RecommendAdapter : BaseQuickAdapter<TradingPair, BaseViewHolder>(R.layout.row_recommend_market) {
    val selectedUuids = mutableSetOf<String>()

    override fun convert(helper: BaseViewHolder, item: TradingPair) {
      bindItem(helper, item)
    }

    /**
     * Every new recommended list starts fully selected, because the set is rebuilt from all the
     * given items.
     */
    override fun setNewData(data: MutableList<TradingPair>?) {
      super.setNewData(data)
      selectedUuids.clear()
      if (data != null) {
        for (item in data) {
          selectedUuids.add(item.assetPairUuid)
        }
      }
    }

    /**
     * Toggling by uuid rather than by position keeps the selection tied to the pair, and the full
     * redraw updates the checkmarks.
     */
    fun toggleSelection(position: Int) {
      val market = data[position].assetPairUuid
      if (selectedUuids.contains(market)) {
        selectedUuids.remove(market)
      } else {
        selectedUuids.add(market)
      }

      notifyDataSetChanged()
    }

    protected fun bindItem(helper: BaseViewHolder, item: TradingPair) {
      helper.setText(R.id.baseNameTv, item.baseName)
      helper.setText(R.id.quoteNameTv, "/${item.quoteName}")
      // A null or blank last price is shown as "- -".
      helper.setText(R.id.priceTv, item.ticker.close?.ifBlank { null }?.let { it.formatWithDigits(item.quoteScale) }
          ?: "- -")
      // The daily change is cut toward zero to two decimals: 1.239 becomes 1.23, and -0.005
      // becomes 0.00, which counts as up and shows "+0.00%".
      val change = BigDecimal(item.ticker.dailyChangePerc).setScale(2, BigDecimal.ROUND_DOWN)
      val changeTv = helper.getView<TextView>(R.id.changeTv)
      val up = change.signum() >= 0
      changeTv.text = "${if (up) "+" else ""}${change.toPlainString()}%"
      changeTv.setTextColor(pickTrendColor(up))
      // The checkmark follows the uuid set, so toggleSelection's redraw is what flips it.
      helper.setImageResource(
          R.id.checkIv,
          if (selectedUuids.contains(item.assetPairUuid)) R.drawable.ic_market_manage_select else R.drawable.ic_market_manage_unselect
      )
    }
  }
}
