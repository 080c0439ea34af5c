/*
 * Lets the user pick a fund asset and hands its symbol back to the caller as the "asset_name"
 * extra with RESULT_OK, then finishes. onCreate builds an alphabetic list with a header holding a
 * fixed hot-asset grid and a grid of up to six recently picked symbols kept in Hawk; a letter side
 * bar scrolls the list, and typing in the search field shows a separate filtered list. Every pick
 * path calls addToHistory before setting the result. Sections work only because sortByLetter sets
 * each entry's note before PinyinComparator sorts, and AccountListAdapter assumes exactly one
 * header row.
 */
package com.jaltano.ui.transfer

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.app.AppTheme
import com.jaltano.model.AssetCategories
import com.jaltano.ui.ClearEditTextView
import com.jaltano.ui.SlideBarView
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.view.EmptyView
import one.big.R
import java.util.Collections

class AssetSelectActivity : BaseActivity() {
    companion object

    /**
     * Every lookup (hot assets, history, search) resolves symbols against this list.
     */
    private lateinit var fundList: List<AssetCategories.AssetEntry>
    /**
     * sortByLetter returns the same list instance it is given, so sorting this also reorders
     * fundList.
     */
    private var sortedFunds: List<AssetCategories.AssetEntry> = ArrayList()
    private val commonCurrencyAdapter = CommonCurrencyAdapter()
    /**
     * Its data is also what addToHistory reads when rebuilding the stored history.
     */
    private val mHistoryAdapter = CommonCurrencyAdapter()            // 历史记录
    private lateinit var assetSelectAdapter: AccountListAdapter
    private lateinit var assetSearchSelectAdapter: AssetSelectAdapter
    private lateinit var manager: LinearLayoutManager
    private lateinit var pinyinComparator: PinyinComparator
    /**
     * Holds only the BTC, USDT, ETH and EOS entries, in fundList order.
     */
    private val hotAssets = ArrayList<AssetCategories.AssetEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // A null accounts object or a missing fund list both end up as an empty list.
        fundList = TransferHelper.getAssetsAccounts()?.fund ?: emptyList()
        // With nothing to show, starts a reload, asks the user to retry and closes;
        // activityCreateEndIns is still called before returning so the create trace ends on this
        // path too.
        if (fundList.isEmpty()) {
            TransferHelper.loadAssetsAccounts()
            showSuccessMessageRes(R.string.common_try_again, 1)
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        setContentView(R.layout.activity_asset_select)

        findViewById<ImageView>(R.id.backIv).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }


        for (asset in fundList) {
            // Comparisons are exact and case-sensitive.
            if (asset.symbol == "BTC" || asset.symbol == "USDT" || asset.symbol == "ETH" ||asset.symbol == "EOS") {
                hotAssets.add(asset)
            }
        }
        manager = LinearLayoutManager(this)
        findViewById<SlideBarView>(R.id.slideBarView).setTextView(findViewById(R.id.dialog))
        findViewById<SlideBarView>(R.id.slideBarView)
                .setOnTouchingLetterChangedListener(object : SlideBarView.OnTouchingLetterChangedListener {
                    override fun onTouchingLetterChanged(s: String) {
                        // The section is the character code of the touched letter, e.g. "B" gives
                        // 66; -1 means no symbol starts with it, so nothing scrolls.
                        val position = assetSelectAdapter.getPositionForSection(s[0].code)
                        if (position != -1) {
                            // Header rows come before the data, so headerLayoutCount turns the
                            // data index into an adapter position.
                            manager.scrollToPositionWithOffset(position + assetSelectAdapter.headerLayoutCount, 0)
                        }
                    }

                })
        pinyinComparator = PinyinComparator()
        // Must run before the sort, because the comparator orders only by the note this call sets.
        sortedFunds = sortByLetter(fundList)
        // Entries with the same note compare equal and Collections.sort is stable, so within one
        // letter the original fundList order is kept.
        Collections.sort(sortedFunds, pinyinComparator)

        assetSelectAdapter = AccountListAdapter()
        assetSelectAdapter.bindToRecyclerView(findViewById(R.id.itemRv))
        assetSelectAdapter.setNewData(sortedFunds)
        assetSelectAdapter.setEmptyView(EmptyView.Builder(this).also {
            it.setIconId(if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.drawable.ic_empty_purple else R.drawable.ic_empty)
            it.setMessage(getString(R.string.str_have_no_data))
        }.build())
        with(findViewById<RecyclerView>(R.id.itemRv)) {
            layoutManager = manager
        }

        // 初始化headerView
        val headerView = layoutInflater.inflate(R.layout.view_account_list_header, null, false)

        // 历史记录
        val historyRecord = Hawk.get("cache_key_history_records", emptyList<String>())
                .mapNotNull { its -> fundList.firstOrNull { it.symbol == its } }
                .take(6)

        headerView.findViewById<RecyclerView>(R.id.commonCurrencyRv).apply {
            addItemDecoration(GridSpacingItemDecoration())
            layoutManager = GridLayoutManager(this@AssetSelectActivity, 3)
            // The adapter's item type is Any, so the list is cast here and each click casts the
            // item back to AssetEntry.
            commonCurrencyAdapter.setNewData(hotAssets as List<Any>)
            commonCurrencyAdapter.setOnItemClickListener { _, _, position ->
                // 保存到历史记录
                addToHistory(commonCurrencyAdapter.data[position] as AssetCategories.AssetEntry)
                // Same result contract as every other pick path: the chosen symbol under
                // "asset_name".
                setResult(Activity.RESULT_OK, Intent().putExtra("asset_name", (commonCurrencyAdapter.data[position] as AssetCategories.AssetEntry).symbol))
                finish()
            }
            adapter = commonCurrencyAdapter
        }
        val historyLayout = headerView.findViewById<LinearLayout>(R.id.historyLayout)
        // historyRecord is the stored symbols mapped back to current fund entries; symbols no
        // longer in fundList are dropped and at most six remain, so an all-stale history also
        // hides the section.
        historyLayout.visibility = if (historyRecord.isNullOrEmpty()) View.GONE else View.VISIBLE
        val clearIv = headerView.findViewById<ImageView>(R.id.clearIv)
        clearIv.setOnClickListener {
            // Clears both the shown grid and the stored list, so the next open starts with no
            // history.
            mHistoryAdapter.setNewData(null)
            Hawk.put("cache_key_history_records", emptyList<String>())
            historyLayout.visibility = View.GONE
            clearIv.setImageDrawable(AppUtils.themedIcon(this@AssetSelectActivity, R.drawable.ic_delete_account_history))
        }
        headerView.findViewById<RecyclerView>(R.id.historyRecordRv).apply {
            addItemDecoration(GridSpacingItemDecoration())
            layoutManager = GridLayoutManager(this@AssetSelectActivity, 3)
            mHistoryAdapter.setNewData(historyRecord)
            mHistoryAdapter.setOnItemClickListener { _, _, position ->
                // 保存到历史记录
                addToHistory(mHistoryAdapter.data[position] as AssetCategories.AssetEntry)
                setResult(Activity.RESULT_OK, Intent().putExtra("asset_name", (mHistoryAdapter.data[position] as AssetCategories.AssetEntry).symbol))
                finish()
            }
            adapter = mHistoryAdapter
        }
        // This single header is what the position - 1 check in AccountListAdapter depends on.
        assetSelectAdapter.addHeaderView(headerView)
        // The click position arrives already reduced by the header count, so it indexes data
        // directly.
        assetSelectAdapter.setOnItemClickListener { _, _, position ->
            // 保存到历史记录
            addToHistory(assetSelectAdapter.data[position] as AssetCategories.AssetEntry)

            val intent = Intent()
            setResult(Activity.RESULT_OK,
                    intent.putExtra("asset_name", (assetSelectAdapter.data[position] as AssetCategories.AssetEntry).symbol)
            )
            finish()
        }

        assetSearchSelectAdapter = AssetSelectAdapter()
        assetSearchSelectAdapter.bindToRecyclerView(findViewById(R.id.resultRv))
        assetSearchSelectAdapter.setEmptyView(EmptyView.Builder(this).also {
            it.setIconId(if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) R.drawable.ic_empty_purple else R.drawable.ic_empty)
            it.setMessage(getString(R.string.str_have_no_data))
        }.build())
        with(findViewById<RecyclerView>(R.id.resultRv)) {
            layoutManager = LinearLayoutManager(this@AssetSelectActivity)
        }
        assetSearchSelectAdapter.setOnItemClickListener { _, _, position ->
            // 保存到历史记录
            addToHistory(assetSearchSelectAdapter.data[position] as AssetCategories.AssetEntry)
            val intent = Intent()
            setResult(Activity.RESULT_OK,
                    intent.putExtra("asset_name", (assetSearchSelectAdapter.data[position] as AssetCategories.AssetEntry).symbol)
            )
            finish()
        }

        findViewById<ClearEditTextView>(R.id.searchEt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val query = s.toString()
                if (query.isNotBlank()) {
                    // Matches any symbol containing the query, ignoring case; e.g. "us" finds
                    // USDT.
                    val newData = fundList.filter { it.symbol.contains(query, true) }
                    assetSearchSelectAdapter.setNewData(newData)
                    findViewById<RecyclerView>(R.id.resultRv).visibility = View.VISIBLE
                } else {
                    // A blank query empties the result list and hides it, uncovering the full list
                    // again.
                    assetSearchSelectAdapter.setNewData(null)
                    findViewById<RecyclerView>(R.id.resultRv).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Visibility is toggled here too, so the result list shows or hides as soon as the
                // text changes, before afterTextChanged replaces its data.
                findViewById<RecyclerView>(R.id.resultRv).visibility = if (s.toString().isBlank()) View.GONE else View.VISIBLE
            }

        })

        NBSAppInstrumentation.activityCreateEndIns()
    }

    // Assigns each entry its index letter from the first character of its symbol, "#" when not A-Z
    private fun sortByLetter(list: List<AssetCategories.AssetEntry>): List<AssetCategories.AssetEntry> {
        // map is used only for its side effect: each entry's note is changed in place and the same
        // list is returned.
        list.map {
            val note = AppUtils.toUpperCaseUs(it.symbol.substring(0, 1))
            // E.g. symbol "eos" gives note "E", while "1INCH" gives "#".
            if (note.matches(Regex("[A-Z]"))) {
                it.note = AppUtils.toUpperCaseUs(note)
            } else {
                it.note = "#"
            }
        }
        return list
    }

    private class AssetSelectAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_asset_select_adapter_item) {
        override fun convert(helper: BaseViewHolder, item: Any) {
            bindItem(helper, item as AssetCategories.AssetEntry)
        }

        protected fun bindItem(helper: BaseViewHolder, item: AssetCategories.AssetEntry) {
            helper.setText(R.id.assetTv, item.symbol)
        }
    }

    private class CommonCurrencyAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.row_search_market_record_item) {
        override fun convert(helper: BaseViewHolder, item: Any) {
            bindItem(helper, item as AssetCategories.AssetEntry)
        }

        protected fun bindItem(helper: BaseViewHolder, item: AssetCategories.AssetEntry) {
            // The row layout's root view must be a TextView for this cast to hold.
            val tv = helper.itemView as TextView
            tv.text = item.symbol
        }
    }

    /**
     * Shows a letter tag and divider above the first entry of each section and hides them on the
     * rest.
     */
    class AccountListAdapter : BaseAdapter<Any, BaseViewHolder>(R.layout.view_account_list_sort_item) {
        override fun convert(helper: BaseViewHolder, item: Any) {
            bindItem(helper, item as AssetCategories.AssetEntry)
        }

        protected fun bindItem(helper: BaseViewHolder, item: AssetCategories.AssetEntry) {
            val section = sectionOf(item)
            val position = helper.adapterPosition
            // adapterPosition counts the one header row, so subtracting 1 gives the data index;
            // e.g. for data [ADA, ATOM, BTC], BTC sits at adapter position 3 and
            // getPositionForSection('B') returns 2, so its tag shows, while ATOM at position 2 is
            // not index 0 and stays untagged.
            if (position - 1 == getPositionForSection(section)) {
                helper.getView<TextView>(R.id.tag).visibility = View.VISIBLE
                helper.getView<View>(R.id.ve).visibility = View.VISIBLE
                helper.setText(R.id.tag, item.note)
            } else {
                helper.getView<TextView>(R.id.tag).visibility = View.GONE
                helper.getView<View>(R.id.ve).visibility = View.GONE
            }
            helper.setText(R.id.assetSymbol, item.symbol)
        }

        private fun sectionOf(item: AssetCategories.AssetEntry): Int {
            // The first character is uppercased, so "eth" gives 69, the code of 'E'.
            return AppUtils.toUpperCaseUs(item.symbol)[0].code
        }

        fun getPositionForSection(section: Int): Int {
            // Scans from the top and returns the first index whose uppercased symbol starts with
            // that character, or -1 when none does, including for empty data.
            val count = data.size
            if (count > 0) {
                for (i in 0 until count) {
                    val sortStr = (data[i] as AssetCategories.AssetEntry).symbol
                    val firstChar = AppUtils.toUpperCaseUs(sortStr)[0]
                    if (firstChar.code == section) {
                        return i
                    }
                }
            }
            return -1
        }
    }

    private class PinyinComparator : Comparator<AssetCategories.AssetEntry> {
        override fun compare(o1: AssetCategories.AssetEntry, o2: AssetCategories.AssetEntry): Int {
            // Orders by note with "@" first, "#" last and letters alphabetically, e.g. "B" before
            // "E" before "#"; the "@" check comes first, so "@" against "#" gives -1.
            return if (o1.note == o2.note) {
                0
            } else if (o1.note == "@" || o2.note == "#") {
                -1
            } else if (o1.note == "#" || o2.note == "@") {
                1
            } else {
                o1.note.compareTo(o2.note)
            }
        }
    }

    private fun addToHistory(item: AssetCategories.AssetEntry) {
        // History comes from the grid's data, not from storage, so it reflects what was loaded
        // when the screen opened, or nothing after a clear.
        val origins = (mHistoryAdapter.data as List<AssetCategories.AssetEntry>)
                .filter { it.symbol != item.symbol }
                .toMutableList()
        // Moves the pick to the front without duplicates; e.g. history [ETH, BTC] and picking BTC
        // gives [BTC, ETH].
        origins.add(0, item)
        val newList = origins.take(6).map {
            it.symbol
        }
        // Only storage is updated; the grid is not refreshed because every caller finishes the
        // activity right after.
        Hawk.put("cache_key_history_records", newList)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        // Each lifecycle override wraps its super call with the matching instrumentation begin and
        // end markers.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    private class GridSpacingItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * 9dp is converted to pixels once per decoration.
         */
        private val spacing = dpToPx(9)
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // For 3 columns, position % 3 != 0 means not the first column and position >= 3 means
            // not the first row; e.g. position 4 gets left and top spacing, position 0 none.
            if (position % 3 != 0) outRect.left = spacing
            if (position >= 3) outRect.top = spacing
        }
    }

}
