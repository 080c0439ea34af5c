/*
 * Runs a web-based verification inside a dialog and reports its outcome once, when the dialog is
 * dismissed. The companion's show builds the dialog. onCreate sets the layout, sizes the window,
 * loads the page and starts a ten-second timeout. The page talks back through a JavaScript bridge:
 * its ready call cancels the timeout and reveals the WebView, and its token call stores the result
 * and dismisses. Every close goes through the dismiss listener, which tears the WebView down and
 * then calls onResult with the token, or onCancel.
 */
package com.jaltano.ui

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import com.networkbench.agent.impl.instrumentation.NBSWebChromeClient
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.DeviceIdProvider
import com.jaltano.app.DomainHolder
import com.jaltano.util.encode
import com.jaltano.util.screenHeight
import one.big.R

class ValidationDialog private constructor(
        val activity: BaseActivity,
        private val type: ValidationType,
        private val onResult: ((String) -> Unit)?,
        private val onCancel: (() -> Unit)?
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Resolved on first use, so it must not be read before onCreate has set the layout.
     */
    private val webView by lazy { findViewById<WebView>(R.id.webView) }

    /**
     * Stays empty unless the page delivers a token; a blank value at dismissal, including one made
     * only of spaces, counts as a cancel.
     */
    private var result = ""
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_validation_layout)
        configureWindow()
        initWebView()

        // Give up if the verification page does not report ready in time
        handler.postDelayed({
            dismiss()
        }, 10000)
    }

    private fun configureWindow() {
        setCanceledOnTouchOutside(false)

        window?.let { window ->
            window.setGravity(Gravity.CENTER)
            window.attributes.let { attributes ->
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                // For a screen height of 2000 px this gives 1800 px.
                attributes.height = (screenHeight * 0.9f).toInt()

                window.attributes = attributes
            }
        }

        setOnDismissListener {
            // Drops the pending timeout so it cannot fire on a dialog that is already gone.
            handler.removeCallbacksAndMessages(null)
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.destroy()
            if (result.isBlank()) onCancel?.invoke() else onResult?.invoke(result)
        }
    }

    private fun initWebView() {
        val lang = activity.getString(R.string.language_code)
        val headerMap = mapOf("Accept-Language" to lang)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            userAgentString = "${JaltanoConfig.getUserAgent()} ---Language:$lang---"
            allowUniversalAccessFromFileURLs = true
        }
        // Every navigation is reloaded with the Accept-Language header, because headers passed to
        // loadUrl apply only to that one request.
        webView.setWebViewClient(ValidationWebViewClient(headerMap))
        webView.setWebChromeClient(ValidationChromeClient())
        // Bridge called by the verification page
        webView.addJavascriptInterface(object : Any() {

            @JavascriptInterface
            fun jsCallNativeToGetUserToken(methodName: String) {
                // Bridge methods run on a WebView background thread, so each one switches to the
                // UI thread before touching the dialog.
                activity.runOnUiThread {
                    runLoginCallback(methodName)
                }
            }

            @JavascriptInterface
            fun _bigoneDMVerfication(token: String?) {
                activity.runOnUiThread {
                    onVerificationToken(token)
                }
            }

            @JavascriptInterface
            fun _bigoneDMVerfication_pageOnReady() {
                activity.runOnUiThread {
                    onPageReady()
                }
            }

        }, "BigONE")

        webView.setBackgroundColor(0)
        // Storage, cache and cookies are cleared before loading so the page starts without saved
        // state. WebStorage and CookieManager are shared, so this also clears them for other
        // WebViews in the app.
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        CookieManager.getInstance().removeAllCookies(null)
        val url = if (AppSettingsCache.isLocalManMachine) {
            "file:///android_asset/html/wv-verify.html"
        } else {
            DomainHolder.verifyUrl
        }
        val finalUrl = if (url.startsWith("file")) "ANDROID_NATIVE_H5" else "ANDROID"
        // The query carries the enum name as actionType (for example LOGIN), the client type and
        // the encoded last domain; the !! throws if that domain has no value.
        webView.loadUrl("$url?actionType=${type.name}&clientType=$finalUrl&a=${DomainHolder.lastDomain.value!!.toByteArray().encode()}", headerMap)
    }

    private fun runLoginCallback(methodName: String) {
        // Skips the call once the dialog has closed, since the WebView is destroyed on dismissal.
        if (!isShowing) return
        val device = "{\"device_id\": \"${DeviceIdProvider.getDeviceId(activity)}\"}"
        // Calls the page method named by the caller and passes the device id as a JSON string in
        // single quotes.
        webView.evaluateJavascript("javascript:WebViewBigONEBridge.$methodName('$device')", null)
    }

    private fun onVerificationToken(token: String?) {
        // A null token leaves result empty, so the dismissal below reports a cancel.
        if (token != null) {
            result = token
        }

        dismiss()
    }

    private fun onPageReady() {
        // After this the timeout can no longer close the dialog.
        handler.removeCallbacksAndMessages(null)
        findViewById<View>(R.id.progress).visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    class ValidationWebViewClient(private val headers: Map<String, String>) : NBSWebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            view.loadUrl(request.url.toString(), headers)
            return true
        }
    }

    class ValidationChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            NBSWebChromeClient.initJSMonitor(view, newProgress)
            super.onProgressChanged(view, newProgress)
        }
    }

    enum class ValidationType {
        LOGIN,
        REGISTER,
        RESET_PASSWORD,
        BIND_EMAIL,
        BIND_MOBILE,
        REBIND_EMAIL,
        REBIND_MOBILE
    }

    companion object Launcher {
        fun show(
                activity: BaseActivity,
                type: ValidationType,
                onResult: ((String) -> Unit)? = null,
                onCancel: (() -> Unit)? = null
        ) {
            ValidationDialog(activity, type, onResult, onCancel).show()
        }
    }

}
