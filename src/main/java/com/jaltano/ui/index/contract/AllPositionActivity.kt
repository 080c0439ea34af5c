/*
 * Lists every open contract position as a PositionPanel row in one vertical layout. onResume opens
 * position and instrument streams and, when a session token exists, polls ADL rankings every 10
 * seconds. onPause tears all of this down and clears the rows and caches, so each resume rebuilds
 * from fresh snapshots. Three symbol-keyed maps share state: instrumentsBySymbol and
 * adlRankBySymbol cache data that can arrive before or after a row exists, and positionRows lets
 * later data reach existing rows. The row for the symbol passed in the intent is placed at the
 * top. ROE change events refresh every row.
 */
package com.jaltano.ui.index.contract

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.account.event.ContractRoeChangeEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.app.AppTheme
import com.jaltano.basefex.ADLRanking
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Position
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AllPositionActivity : BaseActivity() {

    private var positionsSubscription: BFWSSubscription? = null
    private var instrumentsSubscription: BFWSSubscription? = null
    private var adlDisposable: Disposable? = null
    /**
     * Keeps the latest instrument per symbol, so a row created after instruments arrived still
     * receives one.
     */
    private val instrumentsBySymbol = mutableMapOf<String, Instrument>()
    private val positionRows = mutableMapOf<String, PositionPanel>()
    /**
     * Holds drawable resource ids chosen by getRankInconFromRank, not raw ranks, so rows can apply
     * them directly.
     */
    private val adlRankBySymbol = mutableMapOf<String, Int>()
    /**
     * Read lazily from the intent extra. The row whose symbol matches goes first and is built with
     * false as the second PositionPanel argument.
     */
    private val symbolName by lazy {
        intent.getStringExtra("symbol_name")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_position)
        findViewById<ImageView>(one.big.R.id.bw).apply {
            val backIcon = AppUtils.themedIcon(
                this@AllPositionActivity,
                R.drawable.ic_back_arrow_left_white
            )
            setImageDrawable(backIcon)
        }
        findViewById<ImageView>(one.big.R.id.bw).setOnClickListener { finish() }
        // Registration lasts from onCreate to onDestroy, so events that arrive while paused still
        // run, but only over the empty positionRows.
        EventBus.getDefault().register(this)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        // The spinner stays visible until the first positions callback reaches updatePositions.
        findViewById<ProgressBar>(one.big.R.id.ua).setVisibility(View.VISIBLE)
        positionsSubscription = BFWS.getInstance(AppHolder.app).positions(object : BFWSDataListener<List<Position>, List<Position>> {
            override fun snapshot(snapshot: List<Position>) {
                updatePositions(snapshot)
            }

            override fun update(update: List<Position>) {
                updatePositions(update)
            }
        })
        instrumentsSubscription =
            BFWS.getInstance(application).instruments(object : BFWSDataListener<List<Instrument>, List<Instrument>> {
                override fun snapshot(snapshot: List<Instrument>) {
                    updateInstruments(snapshot)
                }

                override fun update(update: List<Instrument>) {
                    updateInstruments(update)
                }
            })
        // Any earlier poll is disposed before a new one starts, so repeated resumes do not stack
        // intervals.
        adlDisposable?.dispose()
        // Poll ADL rankings every 10 seconds while signed in
        if (AccountSessionManager.getInstance().hasToken()) {
            // The initial delay of 0 makes the first poll fire at once, then every 10 seconds
            // after that.
            adlDisposable = io.reactivex.Observable.interval(0 , 10, TimeUnit.SECONDS).subscribe(Consumer<Long> {
                pollAdlRanking()
            })
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    private fun pollAdlRanking() {
        // The blocking API call runs on the io scheduler, and results are handled on the main
        // thread. The isDisposed check skips emitting after disposal.
        io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<List<ADLRanking>> { emit ->
            val adlRankings = JaltanoConfig.getBaseFexApi().getAllADLRanking()
            if (!emit.isDisposed) {
                emit.onSuccess(adlRankings)
            }
        }).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<ADLRanking>> {
            adlRankings ->
                    adlRankings.forEach { adlRanking ->
                        val rankIcon = getRankInconFromRank(BigDecimal(adlRanking.rank))
                        adlRankBySymbol[adlRanking.symbol] = rankIcon
                        positionRows[adlRanking.symbol]?.adlRankIv?.setImageResource(rankIcon)
                    }
             }, Consumer<Throwable> { })
    }

    /**
     * Maps a rank to one of six icon levels, using upper-inclusive bounds. For example, 0.2 gives
     * level 1, 0.35 gives level 2, anything above 0.8 gives level 5, and zero or below gives level
     * 0. A light theme picks the light variants.
     */
    private fun getRankInconFromRank(rank: BigDecimal): Int {
        val isLight = AppTheme.manager.isLightTheme
        return when {
            rank <= BigDecimal.ZERO -> if (isLight) R.drawable.ic_adl_rank_light_0 else R.drawable.ic_adl_rank_0
            rank <= BigDecimal("0.2") -> if (isLight) R.drawable.ic_adl_rank_light_1 else R.drawable.ic_adl_rank_1
            rank <= BigDecimal("0.4") -> if (isLight) R.drawable.ic_adl_rank_light_2 else R.drawable.ic_adl_rank_2
            rank <= BigDecimal("0.6") -> if (isLight) R.drawable.ic_adl_rank_light_3 else R.drawable.ic_adl_rank_3
            rank <= BigDecimal("0.8") -> if (isLight) R.drawable.ic_adl_rank_light_4 else R.drawable.ic_adl_rank_4
            else -> if (isLight) R.drawable.ic_adl_rank_light_5 else R.drawable.ic_adl_rank_5

        }

    }

    /**
     * Snapshots and updates both merge into the rows here, keyed by symbol.
     */
    private fun updatePositions(positions: List<Position>) {
        findViewById<ProgressBar>(one.big.R.id.ua).setVisibility(View.GONE)
        positions.forEach {
            var panel = positionRows[it.symbol]
            if (panel != null) {
                // compareTo is used so sizes like "0.00" also count as zero, since equals would
                // also compare scale. A zero size removes the row and its cached instrument.
                if (BigDecimal(it.size).compareTo(BigDecimal.ZERO) == 0) {
                    instrumentsBySymbol.remove(it.symbol)
                    positionRows.remove(it.symbol)
                    findViewById<LinearLayout>(one.big.R.id.fl).removeView(panel.container)
                } else {
                    // An open position on an existing row gets the new position, and any cached
                    // instrument and ADL icon are applied again.
                    panel.position = it
                    val instrument = instrumentsBySymbol[it.symbol]
                    if (instrument != null) {
                        panel.instrument = instrument
                    }
                    val adlRank = adlRankBySymbol[it.symbol]
                    if(adlRank != null) {
                        panel.adlRankIv.setImageResource(adlRank)
                    }
                }
            }
            // Only true for symbols that had no row. A row just removed above leaves panel
            // non-null, so it is not recreated in the same pass.
            if (panel == null) {
                if (BigDecimal(it.size).compareTo(BigDecimal.ZERO) == 0) {
                    // Zero-size positions with no row are skipped, so closed positions never get a
                    // row.
                    return@forEach
                }
                val rowView = layoutInflater.inflate(R.layout.row_position_item, null) as ViewGroup
                // The intent's symbol is inserted at index 0; other rows are appended in arrival
                // order.
                if (it.symbol == symbolName) {
                    findViewById<LinearLayout>(one.big.R.id.fl).let {
                        ll ->
                        ll.addView(rowView, 0)
                    }
                } else {
                    findViewById<LinearLayout>(one.big.R.id.fl).addView(rowView)
                }

                panel =
                    PositionPanel(rowView, it.symbol != symbolName, true)
                panel.activity = this
                val symbol = SymbolCache.getSymbol(it.symbol)
                // If SymbolCache has no entry, the row is still added and stored, but without a
                // title. Later updates fill in its position through the existing-row branch.
                if (symbol != null) {
                    panel.symbol = symbol
                    panel.refreshTitle()
                    panel.position = it
                    val instrument = instrumentsBySymbol[it.symbol]
                    if (instrument != null) {
                        panel.instrument = instrument
                    }
                    val adlRank = adlRankBySymbol[it.symbol]
                    if(adlRank != null) {
                        panel.adlRankIv.setImageResource(adlRank)
                    }
                }
                positionRows[it.symbol] = panel

            }
        }
    }

    /**
     * Every cached instrument is pushed to its row, not only the ones in this batch.
     */
    private fun updateInstruments(instruments: List<Instrument>) {
        instrumentsBySymbol.putAll(instruments.associateBy { it.symbol })
        instrumentsBySymbol.forEach {
            positionRows[it.key]?.instrument = it.value
        }
    }

    /**
     * Stopping the poll and both streams, then clearing the maps and views, means onResume starts
     * from an empty screen and rebuilds it from new snapshots.
     */
    override fun onPause() {
        adlDisposable?.dispose()
        positionsSubscription?.unsubscribe()
        instrumentsSubscription?.unsubscribe()
        positionRows.clear()
        instrumentsBySymbol.clear()
        adlRankBySymbol.clear()
        findViewById<LinearLayout>(one.big.R.id.fl).removeAllViews()
        super.onPause()
    }

    @Subscribe
    fun onContractROEChangeEvent(event: ContractRoeChangeEvent) {
        // Each row redraws its position views, since ROE display depends on the changed setting.
        positionRows.values.forEach {
            it.refreshPositionViews()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
}
