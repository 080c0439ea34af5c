/*
 * Shows one concept's detail screen from the Intent's extras: its name, change, description, two
 * leading coins, a rising-versus-falling bar and a sortable list of member coins. onCreate reads
 * the "concept" and "assets" extras, then setupViews binds the header and list, and loadCoinList
 * either hides the list or fills it through applySort. The three sort tabs and the shared
 * SortState are read by index, so tab order, SortState's indexes and the sort icons must stay
 * aligned. Clicks on the back arrow and tabs all go through onClick, which drops throttled taps.
 */
package com.jaltano.ui.index

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.AssetDetail
import com.jaltano.model.Concept
import com.jaltano.model.SortState
import com.jaltano.ui.TextMoreDialog
import com.jaltano.util.SortHelper
import com.jaltano.util.formatPercentage
import com.jaltano.util.getTintedDrawable
import com.jaltano.util.hide
import com.jaltano.util.parseFloatOr
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.setLongTextWithMore
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.isThrottled
import com.jaltano.util.pickTrendColor
import com.jaltano.view.DiyFontTextView

import one.big.R

/**
 * Serves as the click listener for the back arrow and the three sort tabs, telling them apart in
 * onClick.
 */
class ConceptDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only in onCreate, and only when the extra is a Concept; otherwise the activity finishes
     * before any code reads it.
     */
    private lateinit var concept: Concept
    /**
     * -1 matches none of the adapter's listType cases, so rows show priceChangePercentage24h as a
     * signed percentage.
     */
    private val adapter = ConceptListAdapter(-1)
    /**
     * Filled once from the Intent and never changed afterwards; each sort reorders from this list.
     */
    private val assets: MutableList<AssetDetail> = ArrayList()

    /**
     * Lazy so the lookups run only after setContentView; index 0 is coin, 1 price and 2 change,
     * and these indexes are passed to SortState.
     */
    private val tabViews by lazy {
        listOf(
            findViewById<TextView>(one.big.R.id.sort_coin),
            findViewById<TextView>(one.big.R.id.sort_price),
            findViewById<TextView>(one.big.R.id.sort_change)
        )
    }

    private val sortState by lazy {
        SortState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_concept_detail)
        // A missing or wrong-typed extra shows a retry toast and finishes; the early return skips
        // setup, so the instrumentation end call is repeated here.
        concept = intent.getSerializableExtra("concept") as? Concept ?: run {
            Toast.makeText(this, R.string.common_try_again, Toast.LENGTH_SHORT).show()
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        // Elements that are not AssetDetail are skipped, and a missing extra leaves the list
        // empty.
        val legacy = intent.getSerializableExtra("assets") as? List<*>
        legacy?.forEach {
            (it as? AssetDetail)?.let { a ->
                assets.add(a)
            }
        }
        setupViews()
        loadCoinList()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun setupViews() {
        val iconView = findViewById<ImageView>(one.big.R.id.s_back)
        iconView.setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
        iconView.setOnClickListener(this)

        tabViews.forEach { it.setOnClickListener(this) }
        tabViews[0].setText(R.string.str_coin)

        val conceptNameView = findViewById<DiyFontTextView>(one.big.R.id.c_name)
        conceptNameView.setText(concept.name)
        val changeView = findViewById<DiyFontTextView>(one.big.R.id.c_change)
        changeView.setText(concept.changePercent.formatPercentage())
        // The text is green or red by the sign of the parsed change, with zero counted as rising.
        changeView.setTextColor(pickTrendColor(concept.changePercent.parseFloatOr() >= 0))

        val descView = findViewById<TextView>(one.big.R.id.c_detail)
        descView.setLongTextWithMore(concept.detail)
        // Tapping the shortened description opens a dialog with the concept's full text.
        findViewById<TextView>(one.big.R.id.c_detail).setOnClickListener {
            TextMoreDialog(this, concept.name, concept.detail).show()
        }

        val topCoin = concept.primaryAsset
        // When an asset is null its views keep whatever the layout gives them.
        topCoin?.let {
            findViewById<DiyFontTextView>(one.big.R.id.c_top_coin).setText(it.getSymbol())
            findViewById<DiyFontTextView>(one.big.R.id.c_top_change).text = "(${it.getPriceChangePercentage().formatPercentage(usePlusPrefix = true)})"
            findViewById<DiyFontTextView>(one.big.R.id.c_top_change).setTextColor(pickTrendColor(it.getPriceChangePercentage().parseFloatOr() >= 0))
        }
        val bottomCoin = concept.secondaryAsset
        bottomCoin?.let {
            findViewById<DiyFontTextView>(one.big.R.id.c_bottom_coin).setText(it.getSymbol())
            findViewById<DiyFontTextView>(one.big.R.id.c_bottom_change).text = "(${it.getPriceChangePercentage().formatPercentage(usePlusPrefix = true)})"
            findViewById<DiyFontTextView>(one.big.R.id.c_bottom_change).setTextColor(pickTrendColor(it.getPriceChangePercentage().parseFloatOr() >= 0))
        }

        val upView = findViewById<TextView>(one.big.R.id.c_up_count)
        upView.text = concept.upPercent
        val downView = findViewById<TextView>(one.big.R.id.c_down_count)
        downView.text = concept.downPercent
        // Both backgrounds are tinted with the same trend colours used for the change texts.
        findViewById<TextView>(one.big.R.id.c_up_count).background = R.drawable.bg_up_green.getTintedDrawable(pickTrendColor(true))
        findViewById<TextView>(one.big.R.id.c_down_count).background = R.drawable.bg_down_red.getTintedDrawable(pickTrendColor(false))
        // Share of rising coins sets the split of the bar, e.g. d "30" and e "10" give weights
        // 0.75 and 0.25. If both counts parse to zero, the bar is split evenly.
        val weight = ((concept.upPercent.parseFloatOr()) /
                (concept.upPercent.parseFloatOr() + concept.downPercent.parseFloatOr())).takeUnless { it.isNaN() } ?: 0.5f
        (findViewById<TextView>(one.big.R.id.c_up_count).layoutParams as LinearLayout.LayoutParams).weight = weight
        (findViewById<TextView>(one.big.R.id.c_down_count).layoutParams as LinearLayout.LayoutParams).weight = 1 - weight

        findViewById<RecyclerView>(one.big.R.id.coins_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(one.big.R.id.coins_rv).addItemDecoration(createDividerDecoration(this))
        findViewById<RecyclerView>(one.big.R.id.coins_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(one.big.R.id.coins_rv).itemAnimator = null
        findViewById<RecyclerView>(one.big.R.id.coins_rv).adapter = adapter
    }

    private fun loadCoinList() {
        // With no assets the header and list are hidden, and the adapter never gets data.
        if (assets.isEmpty()) {
            findViewById<View>(one.big.R.id.coins_header).hide()
            findViewById<RecyclerView>(one.big.R.id.coins_rv).hide()
        } else {
            // The first sort uses the SortState as freshly created, before any tab has been
            // tapped.
            applySort(sortState)
        }
    }

    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        val key = this::class.java.simpleName
        // The throttle key is the class name, so all the screen's clickable views share one
        // throttle.
        if (isThrottled(key) || v == null) {
            NBSActionInstrumentation.onClickEventExit()
            return
        }
        when (v) {
            findViewById<ImageView>(one.big.R.id.s_back) -> finish()
            in tabViews -> {
                // The tapped tab's index selects the sort type, e.g. tapping sort_price gives
                // index 1.
                val idx = tabViews.indexOf(v)
                sortState.toggle(sortState.toSortType(idx))
                applySort(sortState)
            }
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    private fun applySort(state: SortState) {
        // Each tab's icon is set from the order that the state holds for that same index, then the
        // adapter gets the list sorted by SortHelper.
        repeat(tabViews.size) { SortHelper.run { tabViews[it].applySortIcon(state.getSortOrder(it)) } }
        adapter.setNewData(SortHelper.sortTickers(assets, state))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean { return super.onKeyDown(keyCode, event) }

    /**
     * Each lifecycle override only wraps its super call in instrumentation begin and end calls.
     */
    public override fun onRestart() { NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name); super.onRestart(); NBSAppInstrumentation.activityRestartEndIns() }
    public override fun onResume() { NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name); super.onResume(); NBSAppInstrumentation.activityResumeEndIns() }
    public override fun onStart() { NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name); super.onStart(); NBSAppInstrumentation.activityStartEndIns() }
    public override fun onStop() { NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name); super.onStop() }
}
