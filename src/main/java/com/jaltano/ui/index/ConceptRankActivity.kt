/*
 * Shows one of four asset rankings, chosen by the "rankType" intent extra, with a bottom-sheet
 * picker for the time period. onCreate reads and clamps the type, setupViews fits the titles and
 * period lists to it, and loadConcepts fetches rankings for sortKeys[rankType] and
 * periodCodes[selectedIndex]. The result goes into the adapter, and the screen switches between
 * its content and empty states. rankType and selectedIndex are state shared by setup, loading and
 * the picker, so setupViews must finish before the first load.
 */
package com.jaltano.ui.index

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler.handleTokenExpiry
import com.jaltano.model.AssetDetail
import com.jaltano.ui.TextMoreDialog
import com.jaltano.util.ErrorToaster
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.dpToPx
import com.jaltano.util.isThrottled
import com.jaltano.util.resolveThemeAttr
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.setRightDrawable
import com.jaltano.util.setLongTextWithMore
import com.jaltano.util.inflateFromView
import com.jaltano.util.hide
import com.jaltano.util.show
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.DiyFontTextView

import io.reactivex.Single

import kotlinx.android.synthetic.main.activity_concept_rank.*

import one.big.R
import com.jaltano.manager.TokenExpiryHandler

class ConceptRankActivity : BaseActivity(), View.OnClickListener {

    private val sortKeys: List<String> by lazy {
        listOf(
            "PRICE_CHANGE_PERCENTAGE_UP",
            "PRICE_CHANGE_PERCENTAGE_DOWN",
            "TOTAL_VOLUME",
            "TURNOVER_RATE"
        )
    }

    /**
     * Mutable because rank type 2 removes its first entry; it is always indexed by selectedIndex
     * together with periodLabels.
     */
    private val periodCodes: MutableList<String> by lazy { mutableListOf("TODAY", "24H", "3D", "7D") }

    private val sortTitleViews by lazy { listOf(titleOne, titleTwo, titleThree) }

    /**
     * Display labels for the periods. They must stay the same length and order as periodCodes,
     * because one selectedIndex reads both lists.
     */
    private val periodLabels: MutableList<String> by lazy {
        mutableListOf(getString(R.string.str_today), "24H", "3D", "7D")
    }

    private var rankType = 0

    /**
     * Index into both period lists. It starts at 0, and rank type 3 fixes it at 1.
     */
    private var selectedIndex = 0

    private val conceptAdapter by lazy { ConceptListAdapter(rankType) }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_concept_rank)

        rankType = intent.getIntExtra("rankType", 0)
        // Out-of-range extras fall back to 0, so sortKeys[rankType] cannot go out of bounds; an
        // extra of 7, for example, becomes 0.
        if (rankType !in 0..3) {
            rankType = 0
        }

        // Must run before reload, because it may trim the period lists and change selectedIndex,
        // and loadConcepts reads both.
        setupViews()
        reload()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun setupViews() {
        with(rank_back) {
            setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
            setOnClickListener(this@ConceptRankActivity)
        }
        rank_time.setOnClickListener(this)
        sortTitleViews.forEach {
            it.setRightDrawable(null)
        }
        titleOne.setText(R.string.str_coin)

        // 2: volume ranking without the first period, 3: turnover ranking fixed to the second period
        when (rankType) {
            2 -> {
                // periodLabels and periodCodes must stay index-aligned, so both drop their first
                // entry together; type 2 then offers 24H, 3D and 7D at indices 0 to 2.
                periodLabels.removeFirst()
                periodCodes.removeFirst()
                titleThree.setText(R.string.rank_trade_volume)
            }
            3 -> {
                titleThree.setText(R.string.rank_turn_over)
                // Index 1 is "24H" in both lists. Removing the click listener below keeps the
                // picker closed, so the period cannot change.
                selectedIndex = 1
                with(rank_time) {
                    text = periodLabels[selectedIndex]
                    setOnClickListener(null)
                }
            }
        }

        // Type 3 already set its label. Types 0 and 1 show the today label here, and type 2 shows
        // "24H", its list's new first entry.
        if (rankType != 3) {
            rank_time.text = periodLabels[selectedIndex]
        }

        rank_title.setText(
            when (rankType) {
                0 -> R.string.str_top_rank
                1 -> R.string.rank_down
                2 -> R.string.str_top_volume
                else -> R.string.rank_turn_over
            }
        )

        rvRanking.run {
            layoutManager = LinearLayoutManager(this@ConceptRankActivity)
            rvRanking.addItemDecoration(createDividerDecoration(this@ConceptRankActivity))
            rvRanking.setHasFixedSize(true)
            itemAnimator = null
            adapter = conceptAdapter
        }
    }

    private fun reload() {
        loadConcepts()
    }

    private fun loadConcepts() {
        // The subscription goes to addDisposable. The emitter reads rankType and selectedIndex
        // only when the request runs, so a reload after a pick uses the new period.
        addDisposable(
            Single.create<List<AssetDetail>> { emitter ->
                val result = JaltanoApi.getInstance().getRankings(
                    sortKeys[rankType],
                    periodCodes[selectedIndex]
                )
                // A null response and an empty list are treated alike: both become an error with
                // no message, so either ends in the empty state through the error branch.
                val ranking = result?.ranking?.assets
                // Emitting on a disposed emitter is skipped; an onError there would go to RxJava's
                // global error handler instead of this subscriber.
                if (!emitter.isDisposed) {
                    if (ranking.isNullOrEmpty()) {
                        emitter.onError(Throwable())
                    } else {
                        emitter.onSuccess(ranking)
                    }
                }
            }
                .toObservableOnMain()
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // A dismissal before the response arrives disposes the request. After
                    // doFinally dismisses the dialog, the disposable is already disposed, so the
                    // check leaves it alone.
                    loadingDialog.setOnDismissListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({ data ->
                    rank_time.text = periodLabels[selectedIndex]
                    // Replaces the whole list; the period label above is also refreshed from
                    // selectedIndex, which matches the period this request used.
                    conceptAdapter.setNewData(data)
                    if (data.isNotEmpty()) {
                        showContentState()
                    } else {
                        showEmptyState()
                    }
                },
                    { throwable ->
                        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
                            // The token-expiry handler is tried first, and a toast is shown only
                            // if it returns false; the empty state follows in both cases.
                            ErrorToaster.showError(throwable, this, null)
                        }
                        showEmptyState()
                    })
        )
    }

    private fun showContentState() {
        emptyView.hide()
        rank_content.show()
        concept_disclaimer.show()

        // The list shows the disclaimer shortened with a "more" affordance, and tapping it opens
        // the full text in a dialog.
        val tip = getString(R.string.str_disclaimer)
        val tipContent = getString(R.string.concept_disclaimer)
        concept_disclaimer.setLongTextWithMore("$tip: $tipContent")
        concept_disclaimer.setOnClickListener {
            TextMoreDialog(this, tip, tipContent).show()
        }
    }

    private fun showEmptyState() {
        rank_content.hide()
        emptyView.show()
    }

    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        val simpleName = this@ConceptRankActivity::class.java.simpleName
        // The throttle is keyed by this class's simple name, so a click that comes too soon after
        // another is dropped; null views are ignored.
        if (!isThrottled(simpleName) && v != null) {
            when (v) {
                rank_back -> {
                    finish()
                }
                rank_time -> {
                    // Passes the possibly trimmed label list, so each row index matches the same
                    // index in periodCodes.
                    showPeriodPicker(periodLabels)
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    private fun showPeriodPicker(period: List<String>) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val contentView = rank_time.inflateFromView(R.layout.dialog_sections)
        bottomSheetDialog.apply {
            val sectionClose = contentView.findViewById<DiyFontTextView>(R.id.section_close)
            val sectionList = contentView.findViewById<LinearLayout>(R.id.section_layout)
            sectionClose.text = getString(R.string.str_period)
            sectionClose.setOnClickListener { bottomSheetDialog.dismiss() }
            // Builds one 68dp row per label, with a check mark on the row at selectedIndex.
            period.forEachIndexed { index, s ->
                sectionList.addView(
                    TextView(this@ConceptRankActivity).apply {
                        text = s
                        gravity = Gravity.CENTER_VERTICAL
                        setTextColor(context.resolveThemeAttr(R.attr.b1_text_white_or_black))
                        if (selectedIndex == index) {
                            setRightDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_check_blue))
                        }
                        setOnClickListener {
                            // Tapping the current row only closes the sheet. For another row,
                            // selectedIndex must change before loadConcepts, because the request
                            // reads it.
                            if (selectedIndex != index) {
                                selectedIndex = index
                                loadConcepts()
                            }
                            rank_time.text = s
                            bottomSheetDialog.dismiss()
                        }
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(68))
                )
            }
            setContentView(contentView)
        }.show()
    }

    /**
     * Only defers to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override places the NBS instrumentation begin and end hooks around the super
     * call.
     */
    public override fun onRestart() {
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
}
