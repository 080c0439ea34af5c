/*
 * Runs a camera preview that decodes codes, checks the decoded text, asks the server for the
 * matching login device and opens ScanResultActivity with it. Starting the camera depends on the
 * preview surface: onResume builds a new CameraManager each time, then either starts at once if
 * the surface already exists or registers this activity as the surface callback, and
 * surfaceCreated starts the camera 200 ms later. The CaptureHandler exists only after the driver
 * opens, and scheduleRestart posts a delayed message to it after every rejected or failed result.
 * onPause tears the camera and handler down one second later, and a ScanResultEvent from the event
 * bus finishes the screen.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageView
import com.google.zxing.Result
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.ScanResultEvent
import com.jaltano.dialog.LoadingDialog
import com.jaltano.model.LoginDevice
import com.jaltano.view.zxing.CameraManager
import com.jaltano.view.zxing.CaptureHandler
import com.jaltano.view.zxing.ViewfinderView
import com.jaltano.view.zxing.ZxingConfig
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

/**
 * 扫描确认登录页面
 */
class ScanActivity : BaseActivity(), SurfaceHolder.Callback {

    /**
     * 对相机做的配置
     */
    private var zxingConfig = ZxingConfig()

    /**
     * True while the preview surface exists. onResume reads it to choose between starting the
     * camera directly and waiting for surfaceCreated, and the delayed teardown in onPause reads it
     * too.
     */
    private var surfaceReady = false

    /**
     * 预览界面
     */
    private lateinit var surfaceHolder: SurfaceHolder

    /**
     * 摄像头相关
     */
    private lateinit var cameraManager: CameraManager

    /**
     * 扫描结果处理的Handler
     */
    private var captureHandler: CaptureHandler? = null

    /**
     * Kept in a field so that the success consumer can copy the scanned text into the returned
     * device's guid.
     */
    private var scanContent = ""


    /**
     * Lazy, so the dialog is built only when the first request starts. doOnSubscribe shows it and
     * doFinally dismisses it.
     */
    val loadingDialog by lazy {
        LoadingDialog(this)
    }

    /**
     * Registers with the event bus so that onEvent can close this screen when the result page
     * posts ScanResultEvent. All camera setup waits until onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name);
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_scan)

        findViewById<ImageView>(ViewIds.scan_back).setOnClickListener { finish() }
        findViewById<ViewfinderView>(ViewIds.scan_focus).setZxingConfig(zxingConfig)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Both onResume and the delayed surfaceCreated call can reach this, and the isOpen check keeps
     * the driver from being opened twice. The handler is created only after openDriver succeeds.
     * On any failure the screen shows the try-again message and finishes.
     */
    private fun startCamera(holder:SurfaceHolder) {
        if (cameraManager.isOpen()) {
            return
        }
        try {
            cameraManager.openDriver(holder)
            captureHandler = CaptureHandler(this, cameraManager)
        } catch (e: Exception) {
            e.printStackTrace()
            showSuccessMessageRes(R.string.common_try_again, 1)
            finish()
        }

    }

    /**
     * 处理扫描结果
     */
    fun handleResult(result: Result) {
        scanContent = result.text
        if (scanContent.isNotEmpty() && scanContent.contains("-") && !scanContent.contains("http://") && scanContent.length >= 36) {
            // The server call runs on the io scheduler and its result comes back on the main
            // thread. The emitter skips onNext when the subscription was disposed, so a cancelled
            // request delivers nothing.
            Observable.create<LoginDevice>(ObservableOnSubscribe { emitter ->
                val response = JaltanoApi.getInstance().fetchLoginTicket(scanContent)
                if (!emitter.isDisposed) {
                    emitter.onNext(response)
                    emitter.onComplete()
                }
            }).hide().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer<Disposable> { disposable ->
                        loadingDialog.show()
                        // Cancelling the loading dialog disposes the subscription, so neither
                        // consumer runs for that request. doFinally still dismisses the dialog.
                        loadingDialog.setOnCancelListener({
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        })
                    }).doFinally {
                loadingDialog.dismiss()
            }
                    .subscribe(Consumer<LoginDevice> { loginDevice ->
                        loginDevice?.guid = scanContent
                        // Because guid is set from the scanned text just before this, the result
                        // page can send its decision for the same ticket.
                        startActivity<ScanResultActivity>("scan_result" to loginDevice)
                    }, Consumer<Throwable> { throwable ->
                        val statusException = throwable as? HttpStatusException
                        if (statusException != null) {
                            // Error code 40024 selects scan_error_state. Every other HTTP status
                            // code falls back to scan_error_wrong.
                            val errorRes = if (statusException.errorCode == 40024) {
                                R.string.scan_error_state
                            } else {
                                R.string.scan_error_wrong
                            }
                            showErrorMessageRes(errorRes, 1)
                        } else {
                            // A non-HTTP error is shown only when it has a message. Either way,
                            // scanning is rescheduled.
                            throwable.message?.let { showErrorMessage(it, 1) }
                        }
                        scheduleRestart()
                    })
        } else {
            showErrorMessageRes(R.string.scan_result_invalid, 1)
            scheduleRestart()
        }
    }

    fun getViewfinderView(): ViewfinderView = findViewById(ViewIds.scan_focus)

    fun getCameraManager(): CameraManager {
        return cameraManager
    }

    fun getCaptureHandler(): CaptureHandler? {
        return captureHandler
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    /**
     * The surfaceReady guard makes repeated callbacks start the camera only once. Starting is
     * posted on the viewfinder with a 200 ms delay instead of running inline.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!surfaceReady) {
            surfaceReady = true
            findViewById<ViewfinderView>(ViewIds.scan_focus)?.postDelayed({
                 startCamera(holder)
            }, 200)
        }
    }

    fun resetViewfinder() {
        findViewById<ViewfinderView>(ViewIds.scan_focus).refresh();
    }



    /**
     * Returns null when no handler exists, for example when the camera failed to open, and then
     * nothing is scheduled. Otherwise it returns whether message 6 was queued for 2000 ms later.
     */
    private fun scheduleRestart(): Boolean? {
        return captureHandler?.sendEmptyMessageDelayed(6, 2000)
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name);
        super.onResume()
        this.findViewById<ViewfinderView>(ViewIds.scan_focus) ?: finish()
        // A new manager on every resume replaces the one that the pending onPause teardown
        // captured. The viewfinder is pointed at the new one.
        cameraManager = CameraManager(this, ZxingConfig())
        val viewfinderView = findViewById<ViewfinderView>(ViewIds.scan_focus)
        viewfinderView.setCameraManager(cameraManager)
        //获取surfaceWindow宿主
        surfaceHolder = findViewById<SurfaceView>(ViewIds.scan_preview).holder
        if (surfaceReady) {
            //surface已经准备完毕，直接开始初始化相关
            startCamera(surfaceHolder)
        } else {
            //添加回调，等待surfaceReady == true的回调
            surfaceHolder.addCallback(this)
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        super.onPause()
        // this pause's camera and handler: a resume within the second makes new ones
        val handler = captureHandler
        val camera = cameraManager
        this.findViewById<ViewfinderView>(ViewIds.scan_focus)?.postDelayed({
            handler?.quit()
            camera.closeDriver()
            // While the surface still exists, the callback stays registered and surfaceReady stays
            // true, so the next onResume starts the camera directly.
            if (!surfaceReady) {
                surfaceHolder.removeCallback(this)
            }
        }, 1000L)

    }

    /**
     * Every posted event arrives here, but only a ScanResultEvent closes the screen.
     */
    @Subscribe
    fun onEvent(event: Any?) {
        if (event is ScanResultEvent) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.findViewById<ViewfinderView>(ViewIds.scan_focus)?.release()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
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
