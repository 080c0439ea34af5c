/*
 * Shows a market screen of concepts, which are groups of assets, and refreshes it from the API
 * every sixty seconds while it is unlocked. loadData fetches assets and concepts together, fills
 * allCoins and sections, feeds the top six movers to a paged grid, builds the tab row once, and
 * redraws the selected concept's detail. Tab clicks set selectedTab, and updateDetail uses it to
 * pick the concept, filter its coins and sort them through coinFilter. A local broadcast receiver
 * and onResumeRefresh switch between a locked overlay, which stops polling, and normal polling.
 */
package com.jaltano.ui.index

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.danielstudio.lib.ditto.DittoTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaltano.JaltanoApi
import com.jaltano.util.SortHelper
import com.jaltano.app.AppSettingsCache
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AssetDetail
import com.jaltano.model.Concept
import com.jaltano.model.SortState
import com.jaltano.ui.TextMoreDialog
import com.jaltano.util.*
import com.jaltano.view.DiyFontTextView
import com.jaltano.view.RTextView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.jetbrains.anko.textResource
import com.jaltano.util.localizeLanguage
import com.jaltano.util.inflateFromView
import com.jaltano.util.ActivityNavigator

class ConceptFragment : AbsFragment(), View.OnClickListener {
    /**
     * Created and registered in onViewCreated, so it must not be read before the view exists.
     */
    private lateinit var xnModuleReceiver: ConceptFragment.XNModuleReceiver
    /**
     * Holds the single polling subscription; cancelPolling disposes it so at most one interval
     * runs at a time.
     */
    private var subscription: Disposable? = null
    private val pagerAdapter: ConceptFragment.SectionPagerAdapter by lazy { SectionPagerAdapter() }
    /**
     * Colour mode seen at the last redraw; onResumeRefresh compares it with the current mode to
     * decide whether colours must be reapplied.
     */
    private var nightMode: Boolean = isColorReversed()
    private val coinAdapter = ConceptListAdapter(-1)
    /**
     * Concepts from the last successful load, keeping only those whose primary asset has a
     * non-empty symbol.
     */
    private val sections = ArrayList<Concept>()
    /**
     * Every asset from the last load, ordered by rankValue, highest first.
     */
    private val allCoins = ArrayList<AssetDetail>()
    /**
     * Subset of allCoins that belongs to the selected concept; rebuilt by updateDetail and sorted
     * into coinAdapter by bindCoins.
     */
    private val sectionCoins = ArrayList<AssetDetail>()
    /**
     * Index order matters: position i is the column index passed to SortState.getSortOrder and
     * nextOrder. Like the other view lists, this must not be read before initViews sets it.
     */
    private lateinit var sortTitles: List<TextView>
    private lateinit var rankTexts: List<RTextView>
    /**
     * Sort column and direction for the coin list; kept across reloads, so a new poll keeps the
     * user's chosen order.
     */
    private val coinFilter by lazy { SortState() }
    /**
     * Index 0 is the rank tab and the rest hold concept names. The list is mutable because
     * setupTabs may drop the last tab when the row is too narrow.
     */
    private lateinit var centerTabs: MutableList<DittoTextView>


    /**
     * Shown only for the first load, while sections is still empty, so later polls refresh
     * silently.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(parentAct)
                .apply {
                    setCanceledOnTouchOutside(false)
                }
    }
    /**
     * Tab labels: the rank string first, then one entry per concept name. Filled once per view and
     * reused by the "more" dialog.
     */
    private val tabNames = mutableListOf<String>()
    /**
     * Name of the concept whose tab is selected, taken from the tab's tag; updateDetail shows the
     * concept with this name.
     */
    private var selectedTab: String = ""

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.xnModuleReceiver = XNModuleReceiver()
        var intentFilter = IntentFilter()
        intentFilter.addAction("action_xn_status")
        intentFilter.addAction("action_xn_status_off")
        // Registered here and unregistered in onDestroyView(), so the pair must stay in step.
        LocalBroadcastManager.getInstance(parentAct).registerReceiver(this.xnModuleReceiver, intentFilter)
        // Cleared so that a recreated view builds its tabs again on the next successful load.
        tabNames.clear()
        initViews()
    }

    /**
     * Binds the view lists and listeners. Only the rank tab starts visible and selected, and the
     * other tabs and the "more" button stay hidden until setupTabs has data.
     */
    private fun initViews() {
        sortTitles = listOf<TextView>(requireView().findViewById(R.id.sort_coin), requireView().findViewById(R.id.sort_price), requireView().findViewById(R.id.sort_change))
        rankTexts = listOf<RTextView>(requireView().findViewById(R.id.rank_up), requireView().findViewById(R.id.rank_down), requireView().findViewById(R.id.rank_trade), requireView().findViewById(R.id.rank_change))
        centerTabs = mutableListOf<DittoTextView>(requireView().findViewById(R.id.section_rank), requireView().findViewById(R.id.section_1), requireView().findViewById(R.id.section_2), requireView().findViewById(R.id.section_3), requireView().findViewById(R.id.section_4))
        // A pull to refresh restarts the whole polling cycle; loadData cancels the running
        // interval first.
        requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { loadData() }
        centerTabs.forEachIndexed { i, t ->
            if (i == 0) t.isSelected = true
            else hide(t)
            t.setOnClickListener(this)
        }
        sortTitles.forEach {
            it.setOnClickListener(this)
        }
        // Column 0 of the sort headers is labelled as the coin column.
        sortTitles[0].textResource = R.string.str_coin
        rankTexts.forEach {
            it.setOnClickListener(this)
        }
        hide(requireView().findViewById(R.id.section_more))
        requireView().findViewById<DittoTextView>(R.id.section_more).setOnClickListener(this)
        requireView().findViewById<ViewPager>(R.id.section_pager).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.section_pager).pageMargin = dpToPx(3)
        if (isLightTheme()) {
            requireView().findViewById<RTextView>(R.id.rank_up).setIcon(getDrawableRes(R.drawable.icon_rank_up_l))
            requireView().findViewById<RTextView>(R.id.rank_down).setIcon(getDrawableRes(R.drawable.icon_rank_down_l))
            requireView().findViewById<RTextView>(R.id.rank_trade).setIcon(getDrawableRes(R.drawable.icon_rank_trade_l))
            requireView().findViewById<RTextView>(R.id.rank_change).setIcon(getDrawableRes(R.drawable.icon_rank_change_l))
        }
        requireView().findViewById<RecyclerView>(R.id.coins_rv).layoutManager = LinearLayoutManager(parentAct)
        requireView().findViewById<RecyclerView>(R.id.coins_rv).addItemDecoration(createDividerDecoration(parentAct))
        requireView().findViewById<RecyclerView>(R.id.coins_rv).setHasFixedSize(true)
        // Item animations are turned off, so each poll replaces the rows without animating them.
        requireView().findViewById<RecyclerView>(R.id.coins_rv).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.coins_rv).adapter = coinAdapter
    }

    /**
     * 数据加载
     */
    private fun loadData() {
        // Disposes any earlier interval, so repeated calls from refresh, resume and unlock never
        // stack timers.
        cancelPolling()
        subscription = Observable.interval(0L, 60L, TimeUnit.SECONDS)
                .ioToMain()
                .subscribe {
                    addDisposable(Single.create<Pair<List<AssetDetail>, List<Concept>>> { emitter ->
                        val assets = JaltanoApi.getInstance().getFoxAssets().assets
                        val concepts = JaltanoApi.getInstance().getConcepts().concepts
                        if (!emitter.isDisposed) emitter.onSuccess(assets to concepts)
                    }.ioToMainSingle()
                            .doOnSubscribe {
                                if (sections.isEmpty()) loadingDialog.show()
                            }
                            .doFinally {
                                loadingDialog.dismiss()
                                // Stops the pull-to-refresh spinner whether the load succeeded or
                                // failed.
                                if (requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)
                                    requireView().findViewById<SuperSwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                            }
                            .subscribe({ pair ->
                                allCoins.clear()
                                allCoins.addAll(pair.first.sortedByDescending { it.rankValue.toDoubleOrNull() })
                                sections.clear()
                                pair.second.forEach {
                                    if (!it.primaryAsset?.symbol.isNullOrEmpty()) sections.add(it)
                                }
                                showTopSections(sections)
                                // Tabs are built only on the first load of this view. Later polls
                                // update the data but keep the tab labels, so concepts added later
                                // do not get a tab.
                                if (tabNames.isEmpty()) {
                                    tabNames.addAll(sections.map { it.name })
                                    tabNames.add(0, getString(R.string.str_rank))
                                    setupTabs(tabNames)
                                }
                                updateDetail()
                            }, { e ->
                                if (!TokenExpiryHandler.handleTokenExpiry(e)) showError(e, parentAct, null)
                            }))
                }
    }

    /**
     * Disposing ends both the interval and, through the subscriber, any further ticks; a fetch
     * already in flight is held by addDisposable, not by this subscription.
     */
    private fun cancelPolling() {
        subscription?.dispose()
        subscription = null
    }

    /**
     * Chosen for tab 0: rank_layout is hidden and center_layout is shown.
     */
    private fun showRankLayout() {
        hide(requireView().findViewById(R.id.rank_layout))
        show(requireView().findViewById(R.id.center_layout))
    }

    /**
     * Chosen for any concept tab: rank_layout is shown, center_layout is hidden, and the detail is
     * redrawn for the new selectedTab.
     */
    private fun showCenterLayout() {
        show(requireView().findViewById(R.id.rank_layout))
        hide(requireView().findViewById(R.id.center_layout))
        updateDetail()
    }

    /**
     * Does nothing when no concept has the name selectedTab, for example while the rank tab is
     * selected. Otherwise it fills the header, the texts, the up/down bar and the coin list for
     * that concept.
     */
    private fun updateDetail() {
        sections.find { it.name == selectedTab }?.run {
            requireView().findViewById<DiyFontTextView>(R.id.c_name).text = name
            requireView().findViewById<DiyFontTextView>(R.id.c_change).text = changePercent.formatPercentage()
            requireView().findViewById<DiyFontTextView>(R.id.c_change).setTextColor(pickTrendColor(changePercent.toFloatOrZeroPlaceholder() >= 0f))
            requireView().findViewById<TextView>(R.id.c_detail).setLongTextWithMore(detail)
            requireView().findViewById<TextView>(R.id.c_detail).setOnClickListener { TextMoreDialog(parentAct, name, detail).show() }
            val disclaimer = getString(R.string.str_disclaimer)
            val content = getString(R.string.concept_disclaimer)
            requireView().findViewById<TextView>(R.id.concept_disclaimer).setLongTextWithMore("$disclaimer: $content")
            requireView().findViewById<TextView>(R.id.concept_disclaimer).setOnClickListener { TextMoreDialog(parentAct, disclaimer, content).show() }
            primaryAsset?.let {
                requireView().findViewById<DiyFontTextView>(R.id.c_up_coin).text = it.symbol
                requireView().findViewById<DiyFontTextView>(R.id.c_up_coin_change).text = "(" + it.priceChangePercentage.formatPercentage() + ")"
                requireView().findViewById<DiyFontTextView>(R.id.c_up_coin_change).setTextColor(pickTrendColor(it.priceChangePercentage.toFloatOrZeroPlaceholder() >= 0f))
            }
            secondaryAsset?.let {
                requireView().findViewById<DiyFontTextView>(R.id.c_down_coin).text = it.symbol
                requireView().findViewById<DiyFontTextView>(R.id.c_down_coin_change).text = "(" + it.priceChangePercentage.formatPercentage() + ")"
                requireView().findViewById<DiyFontTextView>(R.id.c_down_coin_change).setTextColor(pickTrendColor(it.priceChangePercentage.toFloatOrZeroPlaceholder() >= 0f))
            }
            requireView().findViewById<TextView>(R.id.c_up_percent).text = upPercent
            requireView().findViewById<TextView>(R.id.c_down_percent).text = downPercent
            requireView().findViewById<TextView>(R.id.c_up_percent).background = R.drawable.bg_up_green.getTintedDrawable(pickTrendColor(true))
            requireView().findViewById<TextView>(R.id.c_down_percent).background = R.drawable.bg_down_red.getTintedDrawable(pickTrendColor(false))
            // Splits the bar in proportion to the up and down shares. For example up "60" and down
            // "40" give p = 0.6, so the weights are 0.6 and 0.4; if both are zero, each side gets
            // 0.5 so there is no division by zero.
            val up = upPercent.toFloatOrZeroPlaceholder()
            val down = downPercent.toFloatOrZeroPlaceholder()
            val p = if (up + down != 0f) up / (up + down) else 0.5f
            (requireView().findViewById<TextView>(R.id.c_up_percent).layoutParams as LinearLayout.LayoutParams).weight = p
            (requireView().findViewById<TextView>(R.id.c_down_percent).layoutParams as LinearLayout.LayoutParams).weight = 1 - p
            sectionCoins.clear()
            // An asset belongs to the concept when its conceptIds contain the concept's trendType
            // as an int; assets with null ids never match. The list keeps allCoins' rank order
            // until bindCoins sorts it.
            allCoins.forEach {
                val ids = it.conceptIds
                if (ids == null || !ids.contains(trendType.toIntPlaceholder())) return@forEach
                sectionCoins.add(it)
            }
            // With no matching assets, the list and its header are hidden rather than shown empty.
            if (sectionCoins.isEmpty()) {
                hide(requireView().findViewById(R.id.coins_header))
                hide(requireView().findViewById(R.id.coins_rv))
            } else {
                show(requireView().findViewById(R.id.coins_header))
                show(requireView().findViewById(R.id.coins_rv))
                bindCoins(coinFilter)
            }
        }
    }

    /**
     * Updates each header's arrow for column i from the sort state, then hands the adapter a
     * sorted copy of sectionCoins.
     */
    private fun bindCoins(coinFilter: SortState) {
        sortTitles.forEachIndexed { i, t ->
            SortHelper.run { t.applySortIcon(coinFilter.getSortOrder(i)) }
        }
        coinAdapter.setNewData(SortHelper.sortTickers(sectionCoins, coinFilter))
    }

    /**
     * Shows concepts as pages of up to six cells in a three-column grid. Each page keeps its grid
     * adapter in pageMap by page index, so setSections must fill pageMap before the pager builds
     * pages.
     */
    inner class SectionPagerAdapter : PagerAdapter() {
        private val sectionList = ArrayList<Concept>()
        private val pageMap by lazy { mutableMapOf<Int, SectionGridAdapter?>() }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return createPage(container, position)
        }

        fun setSections(newData: List<Concept>) {
            sectionList.clear()
            sectionList.addAll(newData)
            (0 until count).forEach { p ->
                var adapter = pageMap[p]
                if (adapter == null) {
                    adapter = SectionGridAdapter()
                    pageMap.put(p, adapter)
                }
                // Page p gets items from p*6 up to six further, clipped to the list size. With 8
                // items, page 0 gets 0 to 6 and page 1 gets 6 to 8.
                val start = p * 6
                adapter.setSections(sectionList.subList(start, sectionList.size.coerceAtMost(start + 6)))
            }
            refreshPages()
        }

        /**
         * Also called when the colour mode changes, so the grid cells are redrawn with the new
         * palette.
         */
        fun refreshPages() {
            notifyDataSetChanged()
            pageMap.forEach { (_, v) ->
                v?.notifyDataSetChanged()
            }
        }

        fun createPage(viewGroup: ViewGroup, position: Int): GridView {
            val grid = GridView(viewGroup.context)
            grid.overScrollMode = View.OVER_SCROLL_NEVER
            grid.isVerticalScrollBarEnabled = false
            grid.horizontalSpacing = dpToPx(3)
            grid.verticalSpacing = dpToPx(3)
            // Uses the adapter prepared by setSections for this index; the grid's size and spacing
            // are fixed here.
            grid.setAdapter(pageMap[position])
            grid.setNumColumns(3)
            viewGroup.addView(grid)
            return grid
        }

        override fun getCount(): Int {
            // Rounds up: 6 items make 1 page, 7 make 2, and 0 make none.
            return sectionList.size / 6 + if (sectionList.size % 6 > 0) 1 else 0
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }

        override fun isViewFromObject(view: View, page: Any): Boolean {
            return view === page
        }
    }

    /**
     * Shows one cell per concept with its name, change and primary asset. A tap opens the concept
     * detail with the assets that belong to it.
     */
    inner class SectionGridAdapter : android.widget.BaseAdapter() {
        private val sectionList = ArrayList<Concept>()
        /**
         * Reused for every tap: cleared, then filled with allCoins entries whose conceptIds
         * contain the tapped concept's trendType.
         */
        private val selectedCoins = ArrayList<AssetDetail>()
        fun setSections(newData: List<Concept>) {
            sectionList.clear()
            sectionList.addAll(newData)
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled cell when there is one, so every field set below must be set on
            // every call.
            var view = convertView
            if (view == null)
                view = parent.inflateFromView(R.layout.item_section)
            val item = getItem(position)
            view.setOnClickListener {
                selectedCoins.clear()
                allCoins.forEach { coin ->
                    val ids = coin.conceptIds
                    if (ids == null || !ids.contains(sectionList[position].trendType.toIntPlaceholder())) return@forEach
                    selectedCoins.add(coin)
                }
                ConceptNavigator.openConceptDetail(parent.context, sectionList[position], selectedCoins)
            }
            // The change is scaled by 100 before the shade is picked. For example "0.073" becomes
            // 7.3, which is at least 5, so level 1 is used, in green or red by sign.
            view.background = createRoundedDrawable(item.changePercent.multiplyDecimal("100").toFloatOrZeroPlaceholder().getChangeColor())
            view.findViewById<TextView>(R.id.section_name).text = item.name
            view.findViewById<TextView>(R.id.section_change).text = item.changePercent.formatPercentage()
            item.primaryAsset?.run {
                view.findViewById<TextView>(R.id.section_coin).text = symbol + " " + priceChangePercentage.formatPercentage() + "\n$" + price.formatStrippedDigits(8)
            }
            return view
        }

        override fun getItem(position: Int): Concept {
            return sectionList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return sectionList.size
        }

        // Deeper shades for larger moves: level 2 from 10%, level 1 from 5%, level 0 for any change.
        private fun Float.getChangeColor(): Int {
            return getColorRes(
                    when {
                        abs(this) >= 10f -> pickColor(this > 0, 2)
                        abs(this) >= 5f -> pickColor(this > 0, 1)
                        // Only an exact zero falls through to the grey colour.
                        abs(this) > 0f -> pickColor(this > 0, 0)
                        else -> R.color.grey_B5B9C3
                    })
        }

        /**
         * Green for a positive move unless the colours are reversed, and the other way round for
         * negative moves. Level indexes the shade lists below, from 0 to 2.
         */
        private fun pickColor(transformPositive: Boolean, level: Int): Int {
            return (if (transformPositive != isColorReversed()) greenColors else redColors)[level]
        }

        private val redColors by lazy { listOf(R.color.red_D14C3B, R.color.red_BC1919, R.color.red_650D30) }
        private val greenColors by lazy { listOf(R.color.green_0C945B, R.color.green_06A12D, R.color.green_28664D) }
    }

    /**
     * Entry point when the screen resumes. While the module is locked it only shows the overlay
     * and returns without polling.
     */
    fun onResumeRefresh() {
        if (!shouldShowXn()) {
            showXnLockedState()
            return
        }
        // Hiding the overlay already starts loadData; the call at the end of this method restarts
        // it, and cancelPolling keeps only one interval alive.
        hideXnLockedState()
        // When the colour mode changed, recolour the pager and the detail views that depend on
        // trend colour without waiting for new data.
        if (nightMode != isColorReversed()) {
            nightMode = isColorReversed()
            pagerAdapter.refreshPages()
            sections.find { it.name == selectedTab }?.let { s ->
                requireView().findViewById<DiyFontTextView>(R.id.c_change).setTextColor(pickTrendColor(s.changePercent.toFloatOrZeroPlaceholder() >= 0f))
                s.primaryAsset?.let { requireView().findViewById<DiyFontTextView>(R.id.c_up_coin_change).setTextColor(pickTrendColor(it.priceChangePercentage.toFloatOrZeroPlaceholder() >= 0f)) }
                s.secondaryAsset?.let { requireView().findViewById<DiyFontTextView>(R.id.c_down_coin_change).setTextColor(pickTrendColor(it.priceChangePercentage.toFloatOrZeroPlaceholder() >= 0f)) }
            }
            requireView().findViewById<TextView>(R.id.c_up_percent).background = R.drawable.bg_up_green.getTintedDrawable(pickTrendColor(true))
            requireView().findViewById<TextView>(R.id.c_down_percent).background = R.drawable.bg_down_red.getTintedDrawable(pickTrendColor(false))
        }
        loadData()
    }

    /**
     * Public hook for the host to stop polling, for example when the screen is no longer shown.
     */
    fun stopPolling() {
        cancelPolling()
    }

    /**
     * Sorts by change, highest first, and keeps at most six, so the pager shows at most one page.
     */
    private fun showTopSections(newData: MutableList<Concept>) {
        val pageSections = newData.sortedByDescending { it.changePercent.toFloatOrZeroPlaceholder() }.subList(0, newData.size.coerceAtMost(6))
        pagerAdapter.setSections(pageSections)
    }

    /**
     * Gives each tab the label at its index and hides tabs with no label. The label is also stored
     * as the tag that onClick and the dialog read back.
     */
    private fun setupTabs(values: MutableList<String>) {
        show(requireView().findViewById(R.id.section_more))
        centerTabs.forEachIndexed { i, t ->
            values.getOrNull(i)?.let { v ->
                show(t)
                t.text = v
                t.tag = v
            } ?: hide(t)
        }
        // Selects the rank tab through the normal click path, so selectedTab and the layout switch
        // stay consistent.
        centerTabs.first().callOnClick()
        requireView().findViewById<View>(R.id.section_tabs).post {
            // Drop the last tab when the tab row has no room left for it.
            if (requireView().findViewById<View>(R.id.section_tabs).width < 5) {
                hide(centerTabs.last())
                centerTabs.removeLast()
            }
        }
    }

    /**
     * Bottom sheet that lists every tab name, with a check mark on the selected one. Picking a
     * name clicks the visible tab whose tag matches it.
     */
    private fun showSectionDialog(tabNames: MutableList<String>) {
        val dialog = BottomSheetDialog(parentAct)
        // With hiding turned off, the sheet cannot be swiped away; it closes only through the
        // close button or a choice.
        dialog.behavior.isHideable = false
        val dialogView = requireView().findViewById<View>(R.id.rank_change).inflateFromView(R.layout.dialog_sections)
        dialogView.findViewById<View>(R.id.section_close).setOnClickListener { dialog.dismiss() }
        val layout = dialogView.findViewById<LinearLayout>(R.id.section_layout)
        val icChecked = getDrawableRes(R.drawable.ic_check_blue)
        tabNames.forEach { p ->
            val view = TextView(parentAct)
            view.text = p
            view.gravity = Gravity.CENTER_VERTICAL
            if (selectedTab == p)
                view.setRightDrawable(icChecked)
            view.setOnClickListener {
                var found = false
                centerTabs.forEach { t ->
                    if (!t.isGone && t.tag as String? == p) {
                        t.callOnClick()
                        found = true
                    }
                }
                if (!found) {
                    // Put the chosen section on the last visible tab.
                    centerTabs.lastOrNull { c -> !c.isGone }?.run {
                        text = p
                        tag = p
                        callOnClick()
                    }
                }
                dialog.dismiss()
            }
            view.setTextColor(resolveThemeAttr(parentAct, R.attr.b1_text_white_or_black))
            layout.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(68)))
        }
        dialog.setContentView(dialogView)
        dialog.show()
    }

    /**
     * Locks the screen on "action_xn_status" and unlocks it on "action_xn_status_off"; other
     * actions are ignored.
     */
    inner class XNModuleReceiver : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_xn_status" -> {
                    showXnLockedState()
                }

                "action_xn_status_off" -> {
                    hideXnLockedState()
                }
            }
        }
    }

    /**
     * Shows the maintenance overlay and stops polling. Its button opens the upgrade path,
     * localized to the current language. requireParentFragment throws when there is no parent
     * fragment, so this fragment must be hosted inside another fragment.
     */
    fun showXnLockedState() {
        if (requireParentFragment().isAdded && isAdded) {
            show(requireView().findViewById(R.id.maintainContainer))
            cancelPolling()
            requireView().findViewById<DittoTextView>(R.id.maintainButton).setOnClickListener {
                ActivityNavigator.openWebUrl(activity, AppSettingsCache.upgradePath.localizeLanguage())
            }
        }
    }

    /**
     * Restarts polling and removes the overlay, but only while both this fragment and its parent
     * are added.
     */
    fun hideXnLockedState() {
        if (requireParentFragment().isAdded && isAdded) {
            loadData()
            hide(requireView().findViewById(R.id.maintainContainer))
        }
    }

    /**
     * Unregisters before the view is torn down, matching the registration made in onViewCreated.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(parentAct).unregisterReceiver(this.xnModuleReceiver)
        super.onDestroyView()
    }

    override fun getLayoutId() = R.layout.fragment_concept

    override fun onClick(v: View?) {
        // Clicks that isThrottled rejects for this class are dropped, and so are null views.
        if (isThrottled(javaClass.simpleName).not() && v != null) {
            when {
                // Marks only the clicked tab as selected. Its tag becomes selectedTab, or an empty
                // string when there is no tag, and index 0 switches to the rank layout.
                v in centerTabs -> {
                    centerTabs.forEachIndexed { index, textView ->
                        textView.isSelected = v == textView
                        if (textView.isSelected) {
                            selectedTab = textView.tag as String? ?: ""
                            if (index == 0) showRankLayout()
                            else showCenterLayout()
                        }
                    }

                }
                v in sortTitles -> {
                    // The header's position in sortTitles picks the sort type to toggle, then the
                    // coin list is re-sorted in place.
                    coinFilter.toggle(coinFilter.toSortType(sortTitles.indexOf(v)))
                    bindCoins(coinFilter)
                }
                v == requireView().findViewById<View>(R.id.section_more) -> {
                    showSectionDialog(tabNames)
                }
                // Passes the rank button's index, 0 to 3 in the order up, down, trade, change, to
                // the rank screen.
                v in rankTexts -> ConceptNavigator.openConceptRank(parentAct, rankTexts.indexOf(v))
            }
        }
    }
}
