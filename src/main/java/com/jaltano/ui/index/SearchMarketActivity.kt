/*
 * Lets the user find a trading pair through three sections: a hot-search grid built from the
 * intent's search config, a history grid, and a live result list that replaces both while the
 * search field holds non-blank text. History is saved through Hawk as a list of pair names and
 * resolved back to pairs through the favourite manager on each start, so names it no longer knows
 * are dropped. Picking any pair-backed record goes through saveSearchRecord. That method opens the
 * trade detail, moves the record to the front of a history capped at nine, and clears the field.
 * The text watcher then restores the recommend view. Favourite toggles go through the shared
 * manager singleton, and the result list redraws so its checkboxes re-read their state.
 */
package com.jaltano.ui.index

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.HomeConfig
import com.jaltano.model.TradingPair
import com.jaltano.util.applyInputTransformation
import com.jaltano.util.dpToPx
import com.jaltano.util.getDrawableRes
import com.jaltano.util.hide
import com.jaltano.util.isLightTheme
import com.jaltano.util.openMarketTradeDetail
import com.jaltano.util.show
import one.big.R

class SearchMarketActivity : BaseActivity() {

    companion object {
        /**
         * Holds only pair names, not whole records; onCreate turns them back into records with
         * getMarketByName.
         */
        private const val CACHE_KEY_SEARCH_MARKET_RECORDS = "cache_key_search_market_records"
    }

    /**
     * Holds the history list in memory; the clear button, the text watcher and saveSearchRecord
     * all read or replace its data.
     */
    private val historyAdapter = HistoryAdapter()
    private val resultAdapter = SearchResultAdapter()

    private val marketManager = MarketFavouriteManager.getInstance()

    /**
     * Equality covers both name and market. A null market marks a hot keyword that has no pair,
     * and a blank name with a null market marks an entry that could not be resolved, which the
     * callers filter out.
     */
    private class MarketRecord(val name: String, val market: TradingPair?) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MarketRecord) return false

            if (name != other.name) return false
            if (market != other.market) return false

            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + (market?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "MarketRecord(name=$name, market=$market)"
        }
    }

    /**
     * Spaces a three-column grid: only columns 1 and 2 get left spacing and only rows after the
     * first get top spacing. For example, position 4 is column 1 in row 2, so it gets both, while
     * position 0 gets neither.
     */
    private class SpaceItemDecoration : RecyclerView.ItemDecoration() {
        private val spacing = dpToPx(9)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % 3
            if (column != 0) {
                outRect.left = spacing
            }
            if (position >= 3) {
                outRect.top = spacing
            }
        }
    }

    /**
     * Used for both the history grid and the hot grid; it shows a name with each dash replaced by
     * a slash.
     */
    private class HistoryAdapter : BaseQuickAdapter<MarketRecord, BaseViewHolder>(R.layout.row_search_market_record_item) {
        override fun convert(helper: BaseViewHolder, item: MarketRecord) {
            (helper.itemView as TextView).text = item.name.replace("-", "/")
        }
    }

    /**
     * The checkbox is re-read from the manager on every bind, so calling notifyDataSetChanged
     * after a toggle is enough to update it. Clicks are caught on the separate button id, not on
     * the checkbox.
     */
    private class SearchResultAdapter :
            BaseQuickAdapter<MarketRecord, BaseViewHolder>(R.layout.row_search_market_result_item) {
        override fun convert(helper: BaseViewHolder, item: MarketRecord) {
            helper.setText(R.id.nameTv, item.name.replace("-", "/"))
            val cb: CheckBox = helper.getView(R.id.market_collection)
            val manager = MarketFavouriteManager.getInstance()
            cb.isChecked = manager.isFavourite(item.market?.assetPairUuid ?: "")
            helper.addOnClickListener(R.id.market_collection_button)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts here and ends at activityCreateEndIns at the end of onCreate, so it
        // covers the whole screen setup.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_market)

        findViewById<TextView>(R.id.cancelTv).setOnClickListener { finish() }

        // Without a config, the default hint is used and the hot section stays hidden.
        val hotSearch = intent.getSerializableExtra("hot_search") as? HomeConfig.ConfigBundle.SearchConfig
        if (hotSearch == null) {
            findViewById<EditText>(R.id.searchEt).setHint(R.string.search_what_you_want_market)
            findViewById<LinearLayout>(R.id.hotLayout).hide()
        } else {
            findViewById<EditText>(R.id.searchEt).hint = if (TextUtils.isEmpty(hotSearch.defaultValue)) getString(R.string.search_what_you_want_market) else hotSearch.defaultValue
            // Entries with a dash must resolve to a known pair or become blank entries that the
            // filter removes. Entries without a dash are kept as plain keywords with no market. At
            // most nine survive.
            val hotItems = hotSearch.hot.map { s ->
                if (s.contains("-")) {
                    val tradingPair = marketManager.getMarketByName(s)
                    if (tradingPair != null) MarketRecord(s, tradingPair) else MarketRecord("", null)
                } else {
                    MarketRecord(s, null)
                }
            }.filter { it.name.isNotBlank() }.take(9)

            if (hotItems.isNotEmpty()) {
                findViewById<RecyclerView>(R.id.hotRecyclerview).addItemDecoration(SpaceItemDecoration())
                findViewById<RecyclerView>(R.id.hotRecyclerview).layoutManager = GridLayoutManager(this, 3)
                findViewById<RecyclerView>(R.id.hotRecyclerview).adapter = HistoryAdapter().apply {
                    setNewData(hotItems)
                    setOnItemClickListener { _, _, position ->
                        val record = hotItems[position]
                        if (record.market != null) {
                            saveSearchRecord(record)
                        } else {
                            findViewById<EditText>(R.id.searchEt).setText(record.name)
                            findViewById<EditText>(R.id.searchEt).setSelection(record.name.length)
                        }
                    }
                }
                findViewById<LinearLayout>(R.id.hotLayout).show()
            } else {
                findViewById<LinearLayout>(R.id.hotLayout).hide()
            }
        }

        // A stored name that no longer resolves is dropped here, so the history can shrink between
        // launches.
        val history = Hawk.get(CACHE_KEY_SEARCH_MARKET_RECORDS, emptyList<String>()).map { s ->
            val tradingPair = marketManager.getMarketByName(s)
            if (tradingPair != null) MarketRecord(s, tradingPair) else MarketRecord("", null)
        }.filter { it.name.isNotBlank() }.take(9)

        findViewById<RecyclerView>(R.id.historyRecyclerview).addItemDecoration(SpaceItemDecoration())
        findViewById<RecyclerView>(R.id.historyRecyclerview).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.historyRecyclerview).adapter = historyAdapter.apply {
            setNewData(history)
            // Reads the adapter's current data, because saveSearchRecord replaces that list after
            // each pick.
            setOnItemClickListener { _, _, position -> saveSearchRecord(data[position]) }
        }
        val historyList = findViewById<LinearLayout>(R.id.historyLayout)
        if (history.isEmpty())
            historyList.hide()
        else
            historyList.show()

        findViewById<RecyclerView>(R.id.searchRecyclerview).layoutManager = LinearLayoutManager(this)
        resultAdapter.bindToRecyclerView(findViewById(R.id.searchRecyclerview))
        // Checks favourite state by the pair's assetPairUuid and flips it, then redraws every row
        // rather than only the clicked one.
        resultAdapter.setOnItemChildClickListener { _, it, position ->
            if (it.id == R.id.market_collection_button) {
                val market = resultAdapter.data[position].market
                val symbol = market?.assetPairUuid ?: ""
                val manager = MarketFavouriteManager.getInstance()
                if (manager.isFavourite(symbol)) {
                    manager.removeFavourite(symbol)
                    showSuccessMessageRes(R.string.str_remove_favourite_success, 0)
                } else {
                    manager.addFavourite(market)
                    showSuccessMessageRes(R.string.str_add_favourite_success, 0)
                }
                resultAdapter.notifyDataSetChanged()
            }
        }
        resultAdapter.setOnItemClickListener { _, _, it ->
            val market = resultAdapter.data.getOrNull(it)
            if (market != null) {
                saveSearchRecord(market)
            }

        }
        findViewById<TextView>(R.id.clearHistoryTv).setOnClickListener {
            // Clears the grid and the stored list together. The section stays hidden until a later
            // save clears the field and the watcher finds history again.
            historyAdapter.setNewData(null)
            Hawk.put(CACHE_KEY_SEARCH_MARKET_RECORDS, emptyList<String>())
            findViewById<LinearLayout>(R.id.historyLayout).hide()
        }

        if (isLightTheme()) {
            findViewById<ImageView>(R.id.emptyResultIv).setImageDrawable(getDrawableRes(R.drawable.ic_magnifier_purple))
        }

        findViewById<EditText>(R.id.searchEt).apply {
            applyInputTransformation()
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    val content = s.toString()
                    // Whitespace-only input counts as empty and brings back the recommend view.
                    if (content.isNotBlank()) {
                        this@SearchMarketActivity.findViewById<LinearLayout>(R.id.recommendLayout).hide()
                        this@SearchMarketActivity.findViewById<RecyclerView>(R.id.searchRecyclerview).show()
                        // distinctBy keeps the first market for each name. The match runs on
                        // baseName, ignoring case, so typing "ab" matches a baseName of "xAbc" but
                        // never text that appears only in the quote part.
                        val records = marketManager.markets
                                .distinctBy { it.name }
                                .filter { it.baseName.contains(content, ignoreCase = true) }
                                .map { MarketRecord(it.name, it) }
                        this@SearchMarketActivity.findViewById<ImageView>(R.id.emptyResultIv).apply {
                            if (records.isEmpty()) show() else hide()
                        }
                        resultAdapter.setNewData(records)
                    } else {
                        this@SearchMarketActivity.findViewById<LinearLayout>(R.id.recommendLayout).show()
                        this@SearchMarketActivity.findViewById<LinearLayout>(R.id.historyLayout).apply {
                            // History visibility is decided again from the adapter each time the
                            // field empties, which is how a section hidden at start reappears
                            // after the first save.
                            if (historyAdapter.data.isEmpty()) hide() else show()
                        }
                        this@SearchMarketActivity.findViewById<RecyclerView>(R.id.searchRecyclerview).hide()
                        this@SearchMarketActivity.findViewById<ImageView>(R.id.emptyResultIv).hide()
                        // Null empties the result adapter, so stale rows do not show on the next
                        // search.
                        resultAdapter.setNewData(null)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
            // When the field is empty and the user presses the keyboard's search action with a
            // non-empty default, the default is filled in, which starts the search, and the event
            // is consumed. In any other case it returns false so the default handling still runs.
            setOnEditorActionListener { _, actionId, _ ->
                if (hotSearch != null && !TextUtils.isEmpty(hotSearch.defaultValue)) {
                    if (text.isEmpty() && actionId == EditorInfo.IME_ACTION_SEARCH) {
                        setText(hotSearch.defaultValue)
                        setSelection(hotSearch.defaultValue.length)
                        return@setOnEditorActionListener true
                    }
                }
                false
            }
            // Posted so the focus request runs after the view is attached and laid out.
            post { requestFocus() }
        }

        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * 将用户选择的Market保存到搜索历史数据列表中
     */
    private fun saveSearchRecord(marketRecord: MarketRecord) {
        // Opens the detail before the history is updated, whichever list the record came from.
        openMarketTradeDetail(this@SearchMarketActivity, marketRecord.market)

        // Drops any entry with the same name so the pick moves to the front instead of appearing
        // twice. For example, [A, B, C] with B picked becomes [B, A, C].
        val history = ArrayList(historyAdapter.data.filterNot { it.name == marketRecord.name })
        history.add(0, marketRecord)
        // The grid and the stored list are both cut to the same nine entries, so they stay in
        // step.
        historyAdapter.setNewData(history.take(9))
        Hawk.put(CACHE_KEY_SEARCH_MARKET_RECORDS, history.take(9).map { it.name })
        // Posted so the clear runs after the current click handling. The empty text fires the
        // watcher, which hides the results and shows the history section again.
        findViewById<EditText>(R.id.searchEt).post {
            findViewById<EditText>(R.id.searchEt).setText(null)
        }
    }

    /**
     * Only delegates to the base class and adds no key handling of its own.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override places the instrumentation calls around the call to super and adds
     * no behaviour of its own.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
