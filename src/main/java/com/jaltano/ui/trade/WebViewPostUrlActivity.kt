/*
 * Opens a WebView that loads a URL using an HTTP POST body taken from the launching intent, and
 * finishes at once if either extra is missing. applyTheme tints the header icons, wires back and
 * close, configures settings, and installs clients. Its chrome client forwards page file-chooser
 * requests to a system pick intent and camera capture requests to a runtime permission prompt. The
 * pending file callback is a field shared by onShowFileChooser and onActivityResult through
 * request code 100. Both the back key and the header back button step through WebView history
 * before finishing, and onDestroy tears the WebView down.
 */
package com.jaltano.ui.trade

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.util.AppUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_webview_post_url.*
import one.big.R

class WebViewPostUrlActivity : BaseActivity() {

    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult. It is null while no pick is in progress.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Created on first use, which here is the first camera capture request, and bound to this
     * activity.
     */
    private val rxPermissions: RxPermissions by lazy {
        RxPermissions(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_post_url)

        // Remote debugging of web contents is enabled only when the application is flagged
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        applyTheme()

        // Both extras are required. For example, if post_data is missing, the activity finishes
        // without loading anything.
        val url = intent.getStringExtra("url")
        val postData = intent.getByteArrayExtra("post_data")
        if (url != null && postData != null) {
            wvPostUrl.postUrl(url, postData)
        } else {
            finish()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun applyTheme() {
        // In the dark theme, both icons are tinted gray. In the light theme, only the close icon
        // is tinted white, and the back arrow stays as drawn.
        if (AppTheme.manager.isDarkTheme) {
            ivHeadLeftImg.setImageDrawable(AppUtils.tintDrawable(
                this,
                R.drawable.ic_back_arrow_left_white,
                ContextCompat.getColor(this, R.color.gray_A8B4BF_light),
                true
            ))
            ivClose.setImageDrawable(AppUtils.tintDrawable(
                this,
                R.drawable.ic_close_normal,
                ContextCompat.getColor(this, R.color.gray_A8B4BF_light),
                true
            ))
        } else {
            ivClose.setImageDrawable(AppUtils.tintDrawable(
                this,
                R.drawable.ic_close_normal,
                Color.WHITE,
                false
            ))
        }

        // Header back first walks WebView history, and closes the screen only when there is no
        // earlier page.
        ivHeadLeftImg.setOnClickListener {
            if (wvPostUrl.canGoBack()) {
                wvPostUrl.goBack()
            } else {
                finish()
            }
        }
        ivClose.setOnClickListener {
            finish()
        }

        // setup web view
        wvPostUrl.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = false
            setSupportZoom(false)
            displayZoomControls = false
            domStorageEnabled = true
            loadWithOverviewMode = true
        }
        wvPostUrl.webViewClient = PostUrlWebViewClient()
        wvPostUrl.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // Any callback still pending from an earlier chooser is answered with null first,
                // so that request resolves as cancelled before the new one replaces it.
                this@WebViewPostUrlActivity.filePathCallback?.onReceiveValue(null)
                this@WebViewPostUrlActivity.filePathCallback = filePathCallback
                val pickIntent = Intent(Intent.ACTION_PICK).apply {
                    // A generic type combined with EXTRA_MIME_TYPES limits the picker to images
                    // and videos. The accept types from fileChooserParams are not consulted.
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                }
                // If no app can handle the pick, the stored callback is dropped and false is
                // returned, which tells the WebView that no chooser was shown.
                return if (pickIntent.resolveActivity(packageManager) != null) {
                    startActivityForResult(pickIntent, 100)
                    true
                } else {
                    this@WebViewPostUrlActivity.filePathCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // The permission prompt is started on the main thread.
                runOnUiThread {
                    // Only requests that include video capture are answered, and the grant covers
                    // video capture alone even if other resources were also asked for.
                    if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        rxPermissions.request(
                            Manifest.permission.CAMERA
                        ).subscribe { granted: Boolean ->
                            if (granted) {
                                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            } else {
                                request.deny()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            // parseResult turns the result code and returned intent into the Uri array, or null on
            // cancel. The field is then cleared so the next chooser starts fresh.
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware back key follows the same rule as the header arrow and consumes the event
        // while the WebView can go back.
        return if (keyCode == KeyEvent.KEYCODE_BACK && wvPostUrl.canGoBack()) {
            wvPostUrl.goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Child views are detached before destroy releases the WebView. The WebView must not be
        // touched after this.
        wvPostUrl.removeAllViews()
        wvPostUrl.destroy()
    }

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

    class PostUrlWebViewClient : NBSWebViewClient() {
        /**
         * Defers entirely to the superclass, so navigation inside the page follows the base
         * client's behaviour.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }
    }
}
