/*
 * Shows details for one coin whose name comes in the "coinName" intent extra. onCreate requires
 * that extra and then calls loadCoinInfo. loadCoinInfo wraps the repository's callback request in
 * an Observable and binds the returned AssetInfo into the MarketAssetDetailView. Any failure shows
 * a retry toast, and the subscription is handed to addDisposable.
 */
package com.jaltano.ui.index

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.asset.model.AssetInfo
import com.jaltano.asset.remote.impl.AssetInfoApiImpl
import com.jaltano.asset.repository.impl.AssetInfoRepositoryImpl
import com.jaltano.net.BaseCallback
import com.jaltano.ui.market.MarketAssetDetailView
import com.jaltano.util.show
import com.jaltano.util.ioToMain
import io.reactivex.Observable
import java.util.Locale
import one.big.R

class ConceptCoinInfoActivity : BaseActivity() {

    /**
     * Set once in onCreate from the intent and read only after that point.
     */
    private lateinit var coinName: String // 币种名称

    /**
     * Each activity instance builds its own repository over a new AssetInfoApiImpl.
     */
    private val assetRepository = AssetInfoRepositoryImpl(AssetInfoApiImpl())

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin_info)

        // A missing extra shows a toast, finishes, closes the instrumented create span and returns
        // from onCreate itself. finish() alone would let the rest of onCreate run with coinName
        // unset.
        coinName = intent.getStringExtra("coinName")
                ?: run {
                    Toast.makeText(this, R.string.common_try_again, Toast.LENGTH_SHORT).show()
                    finish()
                    NBSAppInstrumentation.activityCreateEndIns()
                    return
                }

        findViewById<ImageView>(R.id.konongQb_error_iv).setOnClickListener { onBackClick(it) }
        loadCoinInfo(coinName)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun loadCoinInfo(coinName: String) {

        // Uppercasing with Locale.ROOT gives the same key on every device: "eth" becomes "ETH"
        // even under a Turkish locale, where "i" would otherwise map to a dotted capital.
        val source = Observable.create<AssetInfo> { emitter ->
            assetRepository.getAssetInfo(coinName.toUpperCase(Locale.ROOT)).enqueue(object : BaseCallback<AssetInfo>() {
                override fun onSuccess(assetInfo: AssetInfo?) {
                    // A null result returns at once, so nothing is emitted and no view binding
                    // runs.
                    assetInfo ?: return
                    // Emission is skipped once the subscription has been disposed.
                    if (!emitter.isDisposed) {
                        emitter.onNext(assetInfo)
                    }
                    findViewById<MarketAssetDetailView>(R.id.info_detail).show()
                    findViewById<MarketAssetDetailView>(R.id.info_detail).bindAssetInfo(assetInfo)
                }

                override fun onError(t: Throwable) {
                    if (!emitter.isDisposed) {
                        emitter.onError(t)
                    }
                }
            })
        }
        // Successful results are bound by showAssetInfo; an error passed on by onError shows the
        // retry toast.
        addDisposable(source.ioToMain().subscribe({ assetInfo ->
            showAssetInfo(assetInfo)
        }, {
            Toast.makeText(this, R.string.common_try_again, Toast.LENGTH_SHORT).show()
        }))

    }

    private fun showAssetInfo(assetInfo: AssetInfo) {
        findViewById<MarketAssetDetailView>(R.id.info_detail).show()
        findViewById<MarketAssetDetailView>(R.id.info_detail).bindAssetInfo(assetInfo)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override wraps the super call in NBS instrumentation: a begin or state call
     * before it and an end call after it.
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
