/*
 * Shows the user's favourite trading pairs in a list where each row can be removed, plus a button
 * that opens a market selection dialog. onCreate sets the enter animation, inflates the layout and
 * calls initViews. initViews loads the favourites from MarketFavouriteManager into the adapter and
 * chooses between the markets label and the empty-state image. A row's remove click updates both
 * the manager and the adapter's list, and an adapter observer switches to the empty state once the
 * list is empty. The lifecycle overrides wrap their super calls with instrumentation calls.
 */
package com.jaltano.widget

import android.view.View
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.adapter.BaseAdapter
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.TradingPair
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.makeInvisible
import com.jaltano.util.setImageIfEnabled
import com.jaltano.util.show
import one.big.R

class MarketManageActivity : BaseActivity() {
    /**
     * Created with the activity but only attached to the RecyclerView and filled inside initViews.
     */
    private val adapter = MarketManageAdapter()

    /**
     * Each row shows the base name, the quote name prefixed with "/", and a remove icon.
     */
    private class MarketManageAdapter : BaseAdapter<TradingPair, BaseViewHolder>(R.layout.item_market_manage) {
        override fun convert(holder: BaseViewHolder, item: TradingPair) {
            bindItem(holder, item as TradingPair)
        }

        // A new click listener is set on every bind, and it captures that row's pair, so removal
        // acts on the pair shown at bind time.
        protected fun bindItem(helper: BaseViewHolder, data: TradingPair) {
            helper.setText(R.id.tv_market_base_name, data.baseName)
            helper.setText(R.id.tv_market_quote_name, "/" + data.quoteName)
            helper.getView<View>(R.id.iv_market_remove).setOnClickListener {
                MarketFavouriteManager.getInstance().removeFavourite(data.assetPairUuid)
                val item = data
                // Inside the listener, this is the adapter, so this.data is its backing list. For
                // example, with three pairs, one click leaves two rows, and removing the last one
                // leaves an empty list.
                this.data.remove(item)
                val adapter = this
                // The full data-set change is what fires the onChanged observer registered in
                // initViews, which is where the empty state is shown after removals.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before any setup and is closed by activityCreateEndIns at the end of
        // onCreate.
        NBSTraceEngine.startTracing(this.javaClass.name)
        // This is the enter animation pair, and finish sets the matching pair with
        // anim_market_manage_out.
        overridePendingTransition(R.anim.anim_market_manage_in, R.anim.anim_market_manage_silent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_market_manage_dialog)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {
        val iv_manage_back = findViewById<ImageView>(R.id.iv_manage_back)
        iv_manage_back.setImageIfEnabled(R.drawable.ic_back_arrow_left_white)
        findViewById<ImageView>(R.id.iv_manage_back).setOnClickListener { view -> this@MarketManageActivity.finish() }
        // A null result and an empty list both count as having no favourites.
        val markets = MarketFavouriteManager.getInstance().getFavouriteMarkets()
        // The empty-state image replaces the markets label when there are no favourites
        if (markets == null || markets.isEmpty()) {
            makeInvisible(findViewById<TextView>(R.id.tv_manage_markets))
            show(findViewById<ImageView>(R.id.iv_market_empty))
        } else {
            show(findViewById<TextView>(R.id.tv_manage_markets))
            makeInvisible(findViewById<ImageView>(R.id.iv_market_empty))
        }
        findViewById<TextView>(R.id.tv_add_market).setOnClickListener { v ->
            ActivityNavigator.showMarketSelectDialog(this@MarketManageActivity, MarketFavouriteManager.getInstance().getFavouriteMarkets())
        }
        val recyclerView = findViewById<RecyclerView>(R.id.rw_markets)
        recyclerView.addItemDecoration(createDividerDecoration(recyclerView.context))
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.context))
        adapter.bindToRecyclerView(recyclerView)
        adapter.setNewData(MarketFavouriteManager.getInstance().getFavouriteMarkets())
        // The observer is registered after the initial load, so the starting visibility comes from
        // the check above, not from onChanged.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // This only switches to the empty state. It does nothing when the list still has
                // items.
                if (adapter.data.isEmpty()) {
                    makeInvisible(findViewById<TextView>(R.id.tv_manage_markets))
                    show(findViewById<ImageView>(R.id.iv_market_empty))
                }
            }
        })
    }

    override fun finish() {
        super.finish()
        // This is called after super.finish so the exit pair replaces the default close
        // transition.
        overridePendingTransition(R.anim.anim_market_manage_silent, R.anim.anim_market_manage_out)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        // The restart, resume and start hooks all report to instrumentation before super, and the
        // end calls come after super.
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
