/*
 * Shows the app's version and about screen, with links to web pages and a manual update check. At
 * creation, AppUpdater.haveNewVersion() decides whether the version row or the "latest" label is
 * visible. Tapping the version row runs checkForUpdate, which fetches update info off the main
 * thread behind a cancelable loading dialog. handleUpdateInfo then opens the Play Store, starts an
 * APK download, or records that no update is needed. The pending check is kept in disposables and
 * dropped in onDestroy.
 */
package com.jaltano.ui.index

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.orhanobut.hawk.Hawk
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppUpdater
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.ApkDownloader
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AppUpdate as UpdateInfo
import com.jaltano.app.AppConfigLoader
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.AppVersionUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.toLocalizedHostUrl
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import one.big.R

class AboutActivity : BaseActivity() {

    /**
     * Holds the update-check subscription, so onDestroy can cancel a check still in flight when
     * the screen closes.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The version row and the "latest" label use the same haveNewVersion() test in opposite
        // ways, so exactly one of the two is visible.
        findViewById<LinearLayout>(R.id.order_item_top_six_ll).visibility = if (AppUpdater.haveNewVersion()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_zuixin_version).visibility = if (AppUpdater.haveNewVersion()) View.GONE else View.VISIBLE
        // Joins the resource text with the version name and code; for example, name 2.4.1 and code
        // 120 give the resource text followed by " v 2.4.1 (120)".
        findViewById<TextView>(R.id.tv_cur_version).text = getString(R.string.str_about_version_code) + " v " + AppVersionUtils.getVersionName(this) + " (" + AppVersionUtils.getVersionCode(this) + ")"
        findViewById<ImageView>(R.id.trade_btn_facebook_login_close_rl).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(R.id.trade_btn_facebook_login_close_rl).setOnClickListener { finishActivity(it) }
        findViewById<LinearLayout>(R.id.order_item_top_six_ll).setOnClickListener { onVersionClick(it) }
        findViewById<RelativeLayout>(R.id.view_drawer).setOnClickListener { onUserAgreementClick(it) }
        findViewById<RelativeLayout>(R.id.tv_personal_info_title).setOnClickListener { onPrivacyClick(it) }
        findViewById<RelativeLayout>(R.id.divider_left_margin).setOnClickListener { onAboutUsClick(it) }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun finishActivity(view: View) {
        finish()
    }

    private fun onVersionClick(view: View) {
        checkForUpdate()
    }

    /**
     * Each link handler converts a configured link with toLocalizedHostUrl before handing it to
     * ActivityNavigator.openWebUrl.
     */
    private fun onUserAgreementClick(view: View) {
        ActivityNavigator.openWebUrl(this, AppConfigLoader.links.agreement.toLocalizedHostUrl())
    }

    private fun onPrivacyClick(view: View) {
        ActivityNavigator.openWebUrl(this, AppConfigLoader.links.privacy.toLocalizedHostUrl())
    }

    private fun onAboutUsClick(view: View) {
        ActivityNavigator.openWebUrl(this, AppConfigLoader.links.aboutUs.toLocalizedHostUrl())
    }

    private fun checkForUpdate() {
        // A new dialog is made for each check, and touch-outside cancel is turned off, so only a
        // cancel such as the back key ends the check early.
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        // firstElement takes the first emitted UpdateInfo and then disposes upstream, so
        // fetchUpdateInfo need not call onComplete. subscribeOn(io) keeps the network call off the
        // main thread, and observeOn brings both handlers back to it for view and toast work.
        // doFinally dismisses the dialog after a result, an error or a cancel alike.
        val update = Observable.create<UpdateInfo> { emitter -> fetchUpdateInfo(emitter) }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> showLoadingDialog(loadingDialog, disposable) }
                .doFinally { dismissLoadingDialog(loadingDialog) }

        // Success goes to handleUpdateInfo, and any error goes to handleUpdateError, including an
        // exception thrown inside fetchUpdateInfo, which Observable.create routes to onError.
        disposables.add(update.subscribe({ updateInfo -> handleUpdateInfo(updateInfo) }, { e -> handleUpdateError(e) }))
    }

    /**
     * Runs on the io scheduler and waits on getAppUpdate with the installed version code.
     */
    private fun fetchUpdateInfo(emitter: ObservableEmitter<UpdateInfo>) {
        // The channel sent to the server uses the same isGooglePlayBuild() test that handleUpdateInfo
        // uses to choose between the store and a direct download. Keep the two in step.
        val update = JaltanoApi.getInstance().getAppUpdate(
                AppVersionUtils.getVersionCode(this),
                if (AppUtils.isGooglePlayBuild()) UpdateInfo.DistributionChannel.GOOGLE_PLAY else UpdateInfo.DistributionChannel.APP_CENTER
        )
        // If the dialog was cancelled while the request ran, the emitter is already disposed and
        // the result is dropped.
        if (!emitter.isDisposed) {
            emitter.onNext(update)
        }
    }

    private fun showLoadingDialog(dialog: LoadingDialog, disposable: Disposable) {
        dialog.show()
        // The listener is set only once the subscription exists, so cancelling the dialog disposes
        // exactly this check.
        dialog.setOnCancelListener { di -> disposeOnCancel(disposable, di) }
    }

    /**
     * Disposing stops delivery to both handlers; the isDisposed test turns a repeated cancel into
     * a no-op.
     */
    private fun disposeOnCancel(disposable: Disposable, dialog: DialogInterface) {
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    private fun dismissLoadingDialog(dialog: LoadingDialog) {
        dialog.dismiss()
    }

    /**
     * An update starts whenever the installed code is strictly below updateInfo.build, whatever
     * the value of available. With installed 120 and build 125 it updates; with build 120 it does
     * not. available only changes what happens when no newer build exists: true clears the stored
     * flag, false defers to AppUpdater.checkForUpdate.
     */
    private fun handleUpdateInfo(updateInfo: UpdateInfo) {
        val code = AppVersionUtils.getVersionCode(this)
        // Both branches have the same shape and differ only in the update action: Play builds open
        // the store page, and other builds download the APK directly.
        if (AppUtils.isGooglePlayBuild()) {
            if (updateInfo.available) {
                if (code < updateInfo.build) {
                    openGooglePlay()
                } else {
                    // Clears the "have_new_version" entry in Hawk storage without showing the user
                    // anything.
                    Hawk.put("have_new_version", false)
                }
            } else {
                if (code < updateInfo.build) {
                    openGooglePlay()
                } else {
                    AppUpdater.checkForUpdate(this, true)
                }
            }
        } else {
            if (updateInfo.available) {
                if (code < updateInfo.build) {
                    startAppUpdate(updateInfo)
                } else {
                    Hawk.put("have_new_version", false)
                }
            } else {
                if (code < updateInfo.build) {
                    startAppUpdate(updateInfo)
                } else {
                    AppUpdater.checkForUpdate(this, true)
                }
            }
        }
    }

    private fun handleUpdateError(e: Throwable) {
        // A token-expiry error is left to TokenExpiryHandler and shows no toast; any other error
        // goes to ErrorToaster with an empty extra message.
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, this, "");
        }
    }

    private fun startAppUpdate(updateInfo: UpdateInfo) {
        // Sets the pending flag before the download starts; ApkDownloader gets the version name
        // and the build number as text, so build 125 is passed as "125".
        Hawk.put("have_new_version", true)
        ApkDownloader.download(updateInfo.downloadUrl, updateInfo.version, updateInfo.build.toString())
        val toast = Toast.makeText(this, R.string.str_app_update_start, Toast.LENGTH_SHORT)
        toast.show()
    }

    private fun openGooglePlay() {
        // Sets the same Hawk flag as startAppUpdate.
        Hawk.put("have_new_version", true)
        // The first intent is pinned to the Play Store app; if starting it throws, for example
        // because that app is missing, the same URL goes to any app that handles it.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=one.big")
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=one.big")
            startActivity(intent)
        }
    }

    companion object {}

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

    override fun onDestroy() {
        // Disposes before super, so no update handler runs against a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }
}
