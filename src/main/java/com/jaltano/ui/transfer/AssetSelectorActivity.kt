/*
 * Shows the assets that two accounts have in common and returns the one the user taps to the
 * caller. The caller passes both accounts and the current asset symbol as intent extras. The
 * symbol goes to AssetSelectorAdapter to highlight its row, and TransferHelper supplies the list.
 * A tap puts the entry's symbol and guid into the result with RESULT_OK and finishes. The back
 * arrow finishes without a result, so the caller gets RESULT_CANCELED. Each lifecycle override
 * calls tracing hooks around the super call.
 */
package com.jaltano.ui.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.model.AssetCategories
import com.jaltano.util.AppUtils

import one.big.R

class AssetSelectorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_selector)

        // Both account extras are required: if either is missing or is another type, the cast
        // throws and the screen fails to open.
        val account1 = intent.getSerializableExtra("account1") as TransferType
        val account2 = intent.getSerializableExtra("account2") as TransferType

        // If the symbol is missing it becomes empty. It is used only to choose which row is
        // highlighted.
        val assetName = intent.getStringExtra("asset_name") ?: ""

        val adapter = AssetSelectorAdapter(assetName)

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter.bindToRecyclerView(this)
        }

        // The lambda passes the concrete adapter along so the handler can read its typed data
        // list.
        adapter.setOnItemClickListener { baseQuickAdapter, view, position ->
            onAssetSelected(adapter, baseQuickAdapter, view, position)
        }
        // Offer only the assets both accounts have in common
        adapter.setNewData(TransferHelper.instance.getMatchedAssets(account1, account2))

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this::onBackClick)

        findViewById<ImageView>(R.id.iv_back).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))

        NBSAppInstrumentation.activityCreateEndIns()
    }


    private fun onAssetSelected(adapter: AssetSelectorAdapter, baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The position indexes the adapter's current data, which holds only entries from
        // getMatchedAssets, so the cast matches what convert expects.
        val intent = Intent().putExtra("asset_name", (adapter.data[position] as AssetCategories.AssetEntry).symbol)
            .putExtra("mixin_guid", (adapter.data[position] as AssetCategories.AssetEntry).guid)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Simply delegates, so key handling, including Back, behaves as in BaseActivity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The begin hook runs before super and the end hook after, so the measured span covers the
        // framework's own work.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
