/*
 * Shows a full-screen, bottom-anchored dialog for searching trading pairs and marking them as
 * favourites. The pairs passed in fill a selectable list in which every pair starts out selected.
 * The hot-search config supplies the hint text and up to nine grid cells. Typing in the search
 * field hides the default content and shows results filtered from the favourite manager's markets,
 * with each checkmark read from and written back to that manager. Both list adapters keep a
 * selectedMap keyed by pair UUID that must be filled before their rows bind, because binding
 * dereferences the entry with !!.
 */
package com.jaltano.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import one.big.R.id as ViewIds
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.HomeConfig
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import one.big.R

/**
 * The pairs list may be null or empty, in which case the preselected list is hidden.
 */
class MarketSearchDialog(
    val activity: Context,
    val hotSearch: HomeConfig.ConfigBundle.SearchConfig,
    val pairs: List<TradingPair>?
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    companion object

    /**
     * Shared singleton that resolves hot-search names to markets, supplies the markets searched by
     * the text field and stores favourite state.
     */
    private val marketManager: MarketFavouriteManager = MarketFavouriteManager.getInstance()
    /**
     * Adapter for the preselected pairs passed to the constructor.
     */
    private val searchAdapter: MarketSearchAdapter = MarketSearchAdapter()
    /**
     * Adapter for live search results, refilled on every text change.
     */
    private val resultAdapter: SearchResultAdapter = SearchResultAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupViews, since every findViewById there depends on it.
        setContentView(layoutInflater.inflate(R.layout.view_market_manage_search_dialog, null, false))
        setupViews()
    }

    private fun setupViews() {
        // Bottom gravity with MATCH_PARENT width and height makes the dialog cover the whole
        // window.
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow.getAttributes()
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialogWindow.attributes = lp

        findViewById<ImageView>(ViewIds.backIv).setImageDrawable(AppUtils.themedIcon(activity, R.drawable.ic_back_arrow_left_white))
        // Back and cancel behave the same: close the dialog, then open the market manage screen.
        findViewById<ImageView>(ViewIds.backIv).setOnClickListener {
            dismiss()
            ActivityNavigator.openMarketManage(activity)
        }
        findViewById<TextView>(ViewIds.cancelTv).setOnClickListener {
            dismiss()
            ActivityNavigator.openMarketManage(activity)
        }


        findViewById<RecyclerView>(ViewIds.marketListRv).layoutManager = LinearLayoutManager(activity)
        searchAdapter.bindToRecyclerView(findViewById(ViewIds.marketListRv))

        // fillSelections runs in this same pass, so each UUID is already in selectedMap when rows
        // bind later and bindMarket reads it with !!.
        if (!AppUtils.isEmptyCollection(pairs)) {
            searchAdapter.setNewData(pairs)
            searchAdapter.fillSelections(pairs)
            findViewById<FrameLayout>(ViewIds.marketListLayout).visibility = View.VISIBLE
        } else {
            // With no pairs, fillSelections returns at once and the whole list area is removed
            // from the layout.
            searchAdapter.setNewData(null)
            searchAdapter.fillSelections(null)
            findViewById<FrameLayout>(ViewIds.marketListLayout).visibility = View.GONE
        }

        findViewById<RecyclerView>(ViewIds.searchResultRv).layoutManager = LinearLayoutManager(activity)
        resultAdapter.bindToRecyclerView(findViewById(ViewIds.searchResultRv))
        // The click position indexes the adapter's current data, a MarketRecord that always
        // carries a market.
        resultAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val pair = resultAdapter.data[position]
            onRecordSelected(pair)
        })


        if (hotSearch == null) {
            findViewById<EditText>(ViewIds.searchEt).setHint(R.string.search_what_you_want_market)
            findViewById<LinearLayout>(ViewIds.hotSearchLayout).visibility = View.GONE
        } else {
            // An empty defaultValue falls back to the generic search hint.
            findViewById<EditText>(ViewIds.searchEt).setHint(if (TextUtils.isEmpty(hotSearch.defaultValue)) activity.getString(R.string.search_what_you_want_market) else hotSearch.defaultValue)
            val hot = hotSearch.hot

            // Names containing "-" are market pairs and must resolve to a known market
            val records = mutableListOf<MarketRecord>()
            // For example, "BTC-USDT" found by the manager gives a record with that market, an
            // unknown pair name gives a blank name that is dropped below, and "bitcoin" gives a
            // keyword record with no market.
            hot.forEach { hotText ->
                records.add(if (hotText.contains("-")) {
                    val pair = marketManager.getMarketByName(hotText)
                    if (pair == null) {
                        MarketRecord("", null)
                    } else {
                        MarketRecord(hotText, pair)
                    }
                } else {
                    MarketRecord(hotText, null)
                })
            }

            // Blank names are removed before take(9), so 12 hot entries with 2 unknown pairs leave
            // 10, and the first 9 fill the 3x3 grid.
            val filteredRecords = records.filter { it.name.isNotBlank() }.take(9)
            if (filteredRecords.isNotEmpty()) {
                findViewById<RecyclerView>(ViewIds.hotSearchRv).addItemDecoration(GridSpacingDecoration())
                findViewById<RecyclerView>(ViewIds.hotSearchRv).layoutManager = GridLayoutManager(activity, 3)
                findViewById<RecyclerView>(ViewIds.hotSearchRv).adapter = MarketRecordAdapter().also {
                    it.setNewData(filteredRecords)
                    // The position indexes filteredRecords, the same list handed to setNewData.
                    it.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
                        val record = filteredRecords[position]
                        // A market record is selected directly. A keyword is written into the
                        // field, which triggers afterTextChanged to run the search, and the cursor
                        // moves to the end.
                        if (record.market != null) {
                            onRecordSelected(record)
                        } else {
                            findViewById<EditText>(ViewIds.searchEt).setText(record.name)
                            findViewById<EditText>(ViewIds.searchEt).setSelection(record.name.length)
                        }
                    })
                }
                findViewById<LinearLayout>(ViewIds.hotSearchLayout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(ViewIds.hotSearchLayout).visibility = View.GONE
            }
        }

        // Only the light theme swaps the empty-result icon; other themes keep the layout's image.
        if (AppTheme.getCurrentTheme() === AppTheme.ThemeMode.LIGHT) {
            findViewById<ImageView>(ViewIds.searchEmptyIv).setImageDrawable(activity.getDrawable(R.drawable.ic_magnifier_purple))
        }


        findViewById<EditText>(ViewIds.searchEt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                val baseName = editable.toString()
                val hasText = baseName.isNotBlank()
                if (hasText) {
                    findViewById<LinearLayout>(ViewIds.defaultContentLayout).visibility = View.GONE
                    findViewById<RecyclerView>(ViewIds.searchResultRv).visibility = View.VISIBLE
                    // Matching uses only baseName and ignores case, so typing "bt" matches a base
                    // name of "BTC". The record shows the market's full name.
                    val markets = marketManager.markets.filter { market ->
                        market.baseName.contains(baseName, ignoreCase = true)
                    }.map { market -> MarketRecord(market.name, market) }
                    // The empty-result icon appears only when no market matches.
                    findViewById<ImageView>(ViewIds.searchEmptyIv).visibility = if (markets.isEmpty()) View.VISIBLE else View.GONE
                    resultAdapter.setNewData(markets)
                    // Every record here has a market, which fillSelections requires; it copies
                    // each pair's current favourite state into selectedMap before the rows bind.
                    resultAdapter.fillSelections(markets)
                } else {
                    // Text that is empty or only spaces restores the default content and clears
                    // the results.
                    findViewById<LinearLayout>(ViewIds.defaultContentLayout).visibility = View.VISIBLE
                    findViewById<RecyclerView>(ViewIds.searchResultRv).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.searchEmptyIv).visibility = View.GONE
                    resultAdapter.setNewData(null)
                }
            }
        })

        // Searching with an empty field fills in the configured default keyword
        findViewById<EditText>(ViewIds.searchEt).setOnEditorActionListener(TextView.OnEditorActionListener { textView, i, _event ->
            if (hotSearch == null || TextUtils.isEmpty(hotSearch.defaultValue)) {
                // Without a default keyword, false leaves the editor action to the normal IME
                // handling.
                return@OnEditorActionListener false
            }
            val text = findViewById<EditText>(ViewIds.searchEt).getText()
            // This acts only on the search action with an empty field. setText fires the text
            // watcher, so the default keyword is searched at once, and true consumes the action.
            if (text.length == 0 && i == EditorInfo.IME_ACTION_SEARCH) {
                findViewById<EditText>(ViewIds.searchEt).setText(hotSearch.defaultValue)
                findViewById<EditText>(ViewIds.searchEt).setSelection(hotSearch.defaultValue.length)
                return@OnEditorActionListener true
            }
            false
        })

        // post delays the focus request until the field is attached and laid out.
        findViewById<EditText>(ViewIds.searchEt).post({ findViewById<EditText>(ViewIds.searchEt).requestFocus() })
    }

    private fun onRecordSelected(record: MarketRecord) {
    }

    private class MarketSearchAdapter : BaseAdapter<TradingPair, BaseViewHolder>(R.layout.item_market_manage_search) {

        /**
         * Maps pair UUID to whether its row is shown as selected; bindMarket expects an entry for
         * every bound pair.
         */
        val selectedMap = HashMap<String, Boolean>()

        /**
         * Marks every given pair as selected; null or empty input leaves the map unchanged.
         */
        fun fillSelections(pairs: List<TradingPair>?) {
            if (AppUtils.isEmptyCollection(pairs)) return
            pairs!!.forEach { pair -> selectedMap[pair.assetPairUuid] = true }
        }

        override fun convert(helper: BaseViewHolder, data: TradingPair) {
            bindMarket(helper, data)
        }

        protected fun bindMarket(helper: BaseViewHolder, data: TradingPair) {
            helper.setText(R.id.tv_market_base_name, data.baseName)
            helper.setText(R.id.tv_market_quote_name, "/" + data.quoteName)
            // A click flips the entry and rebinds every row, and the rebinding applies the change
            // to the manager.
            helper.getView<RelativeLayout>(R.id.item_search_rl).setOnClickListener(View.OnClickListener {
                val selected = selectedMap[data.assetPairUuid]!!
                selectedMap[data.assetPairUuid] = !selected
                notifyDataSetChanged()
            })

            // Binding itself writes to the favourite manager: a selected row adds the pair and an
            // unselected row removes it, on every bind.
            if (selectedMap[data.assetPairUuid]!!) {
                MarketFavouriteManager.getInstance().addFavourite(data)
                val ivMarketSelect = helper.getView<ImageView>(R.id.iv_market_select)
                ivMarketSelect.setBackgroundResource(R.drawable.ic_market_manage_select)
            } else {
                MarketFavouriteManager.getInstance().removeFavourite(data.assetPairUuid)
                val ivMarketSelect = helper.getView<ImageView>(R.id.iv_market_select)
                ivMarketSelect.setBackgroundResource(R.drawable.ic_market_manage_unselect)
            }
        }
    }

    /**
     * Each hot-search cell is the row's root TextView, with "-" shown as "/".
     */
    private class MarketRecordAdapter : BaseQuickAdapter<MarketRecord, BaseViewHolder>(R.layout.row_search_market_record_item) {
        override fun convert(helper: BaseViewHolder, item: MarketRecord) {
            bindRecord(helper, item)
        }

        protected fun bindRecord(helper: BaseViewHolder, item: MarketRecord) {
            (helper.itemView as TextView).text = item.name.replace("-", "/")
        }
    }

    /**
     * Unlike MarketSearchAdapter, this adapter changes favourites only in the click handler, and
     * binding only reads selectedMap.
     */
    private class SearchResultAdapter : BaseQuickAdapter<MarketRecord, BaseViewHolder>(R.layout.item_market_manage_search_result) {
        val selectedMap = HashMap<String, Boolean>()

        fun fillSelections(pairs: List<MarketRecord>?) {
            // Requires a non-null list in which every record has a market; each entry mirrors the
            // manager's current favourite state.
            pairs!!.forEach { pair -> selectedMap[pair.market!!.assetPairUuid] = MarketFavouriteManager.getInstance().isFavourite(pair.market!!.assetPairUuid) }
        }

        override fun convert(helper: BaseViewHolder, item: MarketRecord) {
            bindResult(helper, item)
        }

        protected fun bindResult(helper: BaseViewHolder, record: MarketRecord) {
            helper.setText(R.id.nameTv, record.name.replace("-", "/"))
            val pair = record.market!!
            helper.getView<RelativeLayout>(R.id.item_search_result).setOnClickListener(View.OnClickListener {
                // The stored entry decides the direction: a favourite is removed and a
                // non-favourite is added, then all rows rebind to redraw the checkmarks.
                val selected = selectedMap[pair.assetPairUuid]!!
                if (selected) {
                    selectedMap[pair.assetPairUuid] = false
                    MarketFavouriteManager.getInstance().removeFavourite(pair.assetPairUuid)
                } else {
                    selectedMap[pair.assetPairUuid] = true
                    MarketFavouriteManager.getInstance().addFavourite(pair)
                }
                notifyDataSetChanged()
            })

            if (selectedMap[pair.assetPairUuid]!!) {
                helper.setBackgroundRes(R.id.iv_market_select, R.drawable.ic_market_manage_select)
            } else {
                helper.setBackgroundRes(R.id.iv_market_select, R.drawable.ic_market_manage_unselect)
            }
        }
    }

    // Spacing between the cells of the three-column hot search grid
    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * Nine dp converted to pixels, used for both the left gap and the top gap.
         */
        private val spacing = dpToPx(9)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // In a three-column grid, positions 0, 3 and 6 start a row and get no left gap, while
            // 1, 2, 4, 5, 7 and 8 do. Only positions from 3 onward get a top gap, so position 4
            // gets both.
            val position = parent.getChildAdapterPosition(view)
            if (position % 3 != 0) {
                outRect.left = spacing
            }
            if (position >= 3) {
                outRect.top = spacing
            }
        }
    }

    /**
     * name is the text shown or searched; a null market means the record is a plain keyword, not a
     * resolved pair.
     */
    private data class MarketRecord(val name: String, val market: TradingPair?)
}
