/*
 * Checks the server for a newer build and shows the matching dialog. checkForUpdate fetches an
 * AppUpdate on an io thread for the installed version code and distribution channel.
 * handleUpdateInfo then runs on the main thread, compares that data with the installed code,
 * records the result under "have_new_version" in Hawk and picks one of three dialogs: a store
 * prompt for Play builds, an in-app download dialog for other builds, or a blocking "version
 * unavailable" dialog that closes the activity. A build number stored under "skip_version"
 * suppresses the download dialog.
 */
package com.jaltano.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import com.orhanobut.hawk.Hawk
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.model.AppUpdate
import com.jaltano.ui.AppUpdateDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.AppVersionUtils
import one.big.R
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable

class AppUpdater {
    companion object {
        /**
         * Reads the flag that handleUpdateInfo writes. It is false until a check stores a value. A
         * failed check, or an unavailable one with no newer build, leaves the last stored value in
         * place.
         */
        fun haveNewVersion(): Boolean {
            return Hawk.get("have_new_version", false)
        }

        /**
         * The tab MainActivity opens at start (0 = home .. 4 = contract), as stored under
         * "app_start_page"; out-of-range values give 0. consume=true resets it to the home tab
         * after reading, for a one-off start page.
         */
        fun getStartPage(context: Context, consume: Boolean): Int {
            val page = Hawk.get("app_start_page", 0)
            if (consume) Hawk.put("app_start_page", 0)
            return if (page in 0..4) page else 0
        }

        /**
         * Returns the subscription so the caller can dispose it, and a disposed emitter makes
         * fetchUpdateInfo drop its result. Request errors go to the empty error consumer, so a
         * failed check shows no dialog and changes no flag.
         */
        fun checkForUpdate(act: BaseActivity, ignoreSkip: Boolean): Disposable {
            return Single.create(SingleOnSubscribe<AppUpdate> { fetchUpdateInfo(act, it) })
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<AppUpdate> { handleUpdateInfo(act, ignoreSkip, it) },
                            Consumer<Throwable> { })
        }

        private fun fetchUpdateInfo(act: BaseActivity, emitter: SingleEmitter<AppUpdate>) {
            // Runs synchronously on the io scheduler. It sends the installed version code and
            // whether this is a store build or an APP_CENTER build.
            val info = JaltanoApi.getInstance().getAppUpdate(AppVersionUtils.getVersionCode(act), if (AppUtils.isGooglePlayBuild())
                AppUpdate.DistributionChannel.GOOGLE_PLAY else
                AppUpdate.DistributionChannel.APP_CENTER)

            // An exception thrown by the request leaves create before this point and reaches the
            // subscriber as onError.
            if (!emitter.isDisposed()) emitter.onSuccess(info)
        }

        /**
         * Both channels follow the same table. With available true, a newer build (vCode <
         * info.build) shows a dialog forced by info.mandatory, and an up-to-date install clears
         * the flag. With available false, a newer build is always forced, and otherwise the
         * unavailable dialog is shown. Example: installed 40, build 42, available false gives a
         * forced dialog.
         */
        private fun handleUpdateInfo(act: BaseActivity, ignoreSkip: Boolean, info: AppUpdate) {
            val vCode = AppVersionUtils.getVersionCode(act)
            val supported = AppUtils.isGooglePlayBuild()
            if (supported) {
                if (info.available) {
                    if (vCode < info.build) {
                        Hawk.put("have_new_version", true)
                        showGooglePlayUpdateDialog(act, info.mandatory!!)
                    } else {
                        Hawk.put("have_new_version", false)
                    }

                } else {
                    if (vCode < info.build) {
                        Hawk.put("have_new_version", true)
                        showGooglePlayUpdateDialog(act, true)
                    } else {
                        showVersionUnavailableDialog(act)
                    }
                }
            } else {
                if (info.available) {
                    if (vCode < info.build) {
                        Hawk.put("have_new_version", true)
                        showUpdateDialog(act, info, info.mandatory!!, ignoreSkip)
                    } else {
                        Hawk.put("have_new_version", false)
                    }
                } else {
                    if (vCode < info.build) {
                        Hawk.put("have_new_version", true)
                        showUpdateDialog(act, info, true, ignoreSkip)
                    } else {
                        showVersionUnavailableDialog(act)
                    }
                }
            }
        }

        private fun showUpdateDialog(act: BaseActivity, info: AppUpdate, forceUpdate: Boolean, ignoreSkip: Boolean) {
            // The skip check runs before forceUpdate is considered. A stored skip_version equal to
            // info.build therefore hides even a forced dialog unless ignoreSkip is true; -1 is the
            // value when nothing is stored.
            if (!ignoreSkip) {
                val skipVersion = Hawk.get("skip_version", -1)
                if (skipVersion != null && skipVersion == info.build) {
                    return
                }
            }
            val updateDialog = AppUpdateDialog(act, info.description, info.downloadUrl, info.version, info.build, forceUpdate)
            updateDialog.show()
        }

        /**
         * The dialog is not cancelable, so the only exit is the confirm button, which finishes the
         * calling activity.
         */
        fun showVersionUnavailableDialog(act: BaseActivity) {
            val bd = CommonDialog.Builder(act)
                    .setCustomView(act.layoutInflater.inflate(R.layout.view_version_unavailable, null, false))
                    .setConfirmButtonRes(R.string.str_confirm) { view -> onUnavailableConfirm(act, view) }
                    .setCancelable(false)
                    .build()
            bd.setCancelable(false)
            bd.show()
        }

        /**
         * Handler() binds to the current thread's looper, here the main thread. Posting the finish
         * makes it run after the click callback returns rather than inside it.
         */
        private fun onUnavailableConfirm(act: BaseActivity, view: View) = Handler().post { finishActivity(act) }
        private fun finishActivity(act: BaseActivity) = act.finish()

        private fun showGooglePlayUpdateDialog(act: BaseActivity, forceUpdate: Boolean) {
            // The var is assigned only after build(). The cancel lambda reads it at click time,
            // when it already holds the shown dialog.
            var dialog: CommonDialog? = null
            val bd = CommonDialog.Builder(act)
                    .setCustomView(act.layoutInflater.inflate(R.layout.view_google_play_update, null, false))
                    .setCancelButtonRes(R.string.str_cancel) { view -> dismissDialog(dialog, view) }
                    .setConfirmButtonRes(R.string.str_confirm) { view -> openGooglePlay(act, view) }
                    .setCancelable(false)
                    .setDismissOnClick(false)
                    .build()
            bd.show()
            // Optional updates get a visible, cancelable cancel path. Forced ones leave confirm,
            // which opens the store, as the only action.
            bd.setCancelVisible(!forceUpdate)
            bd.setCancelable(!forceUpdate)

            dialog = bd
        }

        private fun dismissDialog(dialog: CommonDialog?, view: View) = dialog!!.dismiss()


        /**
         * Tries the store app first by pinning the intent to its package. If starting it throws,
         * for instance when nothing handles it, the same link opens without a package so any
         * handler, such as a browser, can take it.
         */
        private fun openGooglePlay(act: BaseActivity, view: View) {
            try {
                val googlePlay = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"))
                googlePlay.`package` = "com.android.vending"
                act.startActivity(googlePlay)
            } catch (e: Exception) {
                val marketWeb = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"))
                act.startActivity(marketWeb)
            }
        }
    }
}
