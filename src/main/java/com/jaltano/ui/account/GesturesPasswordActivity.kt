/*
 * Runs the screen that turns the gesture password on or off and starts the change and forget flows
 * for it. The Hawk key "gesture_pwd_key" is the shared state: syncGestureSwitch reads it in
 * onCreate and onResume to set the switch, and updateGestureRows then shows or hides the change
 * and forget rows. A tap on the switch area either starts the SETTING flow in
 * OperatGesturesPasswordActivity or clears the stored gesture data. openOperation decides per mode
 * whether a fingerprint check, a message or a logout comes first, and onActivityResult shows the
 * success message when the operation screen returns.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast
import com.orhanobut.hawk.Hawk
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.view.FingerprintDialog
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.ErrorToaster
import com.jaltano.util.FingerprintHelper
import com.jaltano.util.themedIcon
import com.jaltano.ui.account.OperatGesturesPasswordActivity.GesturesPassword
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import one.big.R

class GesturesPasswordActivity : BaseActivity() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gestures_password)

        findViewById<ImageView>(R.id.backButton).setImageDrawable(themedIcon(R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }

        // syncGestureSwitch is a getter with side effects, so reading it here sets the switch and
        // the row visibility; it must come after setContentView because it looks up views.
        syncGestureSwitch


        // The branch depends on the switch state before the tap: unchecked starts the setup flow
        // and checked clears the gesture.
        findViewById<FrameLayout>(R.id.gestureSwitchContainer).setOnClickListener {
            if (!findViewById<Switch>(R.id.gestureSwitch).isChecked) {
                //如果要设置手势
                openOperation(GesturesPassword.SETTING)
            } else {
                //如果要关闭手势
                Hawk.put("gesture_pwd_key", "")
                // Turning the gesture off clears the Hawk flag and the session's gesture login,
                // and sets GPwdErrorNum back to 5.
                Hawk.put("isGesture", false)
                AccountSessionManager.getInstance().setGestureLogin(false)
                Hawk.put("GPwdErrorNum", 5)
                findViewById<Switch>(R.id.gestureSwitch).isChecked =
                    !findViewById<Switch>(R.id.gestureSwitch).isChecked
            }
            // When turning off, the switch is now unchecked, so this hides the rows. After the
            // SETTING branch the switch is still unchecked, so Hawk also gets an empty
            // "gesture_pwd_key" and a false "isGesture" until onResume reads the key again.
            clearGestureIfOff()
        }
        findViewById<RelativeLayout>(R.id.changeGestureLayout).setOnClickListener {

            openOperation(GesturesPassword.CHANGE)
        }
        findViewById<RelativeLayout>(R.id.forgetGestureLayout).setOnClickListener {
            openOperation(GesturesPassword.FORGET)
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        syncGestureSwitch
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Example: on a device without fingerprint hardware, FORGET shows the not-supported message
     * and then logs out, while SETTING and CHANGE open the operation screen directly. With
     * hardware, only CHANGE skips the fingerprint prompt.
     */
    fun openOperation(gPwdType: GesturesPassword) {
        if (FingerprintHelper.isHardwareAvailable(this)) {
            if (gPwdType == GesturesPassword.CHANGE) {
                // Request code 100 has to match the check in onActivityResult, or the success
                // message never appears.
                startActivityForResult(
                    Intent(this, OperatGesturesPasswordActivity::class.java).putExtra(
                        "GPwdType",
                        gPwdType
                    ), 100
                )
            } else {
                // SETTING and FORGET need fingerprint login to be enabled. Otherwise only an error
                // message is shown and nothing is launched.
                if (AccountSessionManager.getInstance().isFingerprintLoginEnabled) {
                    showFingerprintPrompt(gPwdType)
                } else {
                    showErrorMessage(
                        getString(R.string.account_gesture_password_please_set_fingerprint_login_first),
                        1
                    )
                }
            }
        } else {
            if (gPwdType == GesturesPassword.FORGET) {
                showErrorMessage(
                    getString(R.string.account_gesture_password_not_support_prompt),
                    1
                )
                clearGestureWithLoading()
            } else {
                startActivityForResult(
                    Intent(this, OperatGesturesPasswordActivity::class.java).putExtra(
                        "GPwdType",
                        gPwdType
                    ), 100
                )
            }
        }
    }

    /**
     * The change and forget rows and their dividers follow the switch: they are visible only while
     * it is checked.
     */
    fun updateGestureRows() {
        if (findViewById<Switch>(R.id.gestureSwitch).isChecked) {
            findViewById<RelativeLayout>(R.id.changeGestureLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.changeGestureDivider).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.forgetGestureLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.forgetGestureDivider).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.changeGestureLayout).visibility = View.GONE
            findViewById<View>(R.id.changeGestureDivider).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.forgetGestureLayout).visibility = View.GONE
            findViewById<View>(R.id.forgetGestureDivider).visibility = View.GONE
        }
    }

    /**
     * Unlike updateGestureRows, this does nothing while the switch is checked. When it is
     * unchecked, it also clears both Hawk gesture values.
     */
    fun clearGestureIfOff() {
        if (!findViewById<Switch>(R.id.gestureSwitch).isChecked) {
            findViewById<RelativeLayout>(R.id.changeGestureLayout).visibility = View.GONE
            findViewById<View>(R.id.changeGestureDivider).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.forgetGestureLayout).visibility = View.GONE
            findViewById<View>(R.id.forgetGestureDivider).visibility = View.GONE
            Hawk.put("gesture_pwd_key", "")
            Hawk.put("isGesture", false)
        }
    }

    /**
     * The getter runs again on every access, so each read reloads the key from Hawk and reapplies
     * the switch state.
     */
    val syncGestureSwitch: Unit
        get() {
            val gesture = Hawk.get("gesture_pwd_key", "")
            // A null key falls through ?: to true and a blank key is isBlank, so both leave the
            // switch unchecked; only a non-blank key checks it.
            findViewById<Switch>(R.id.gestureSwitch).isChecked = !(gesture?.isBlank() ?: true)
            updateGestureRows()
        }


    /**
     * The mode b is passed on as the "GPwdType" extra only after the fingerprint check succeeds.
     * The cancel button has an empty handler, and onError shows a toast without launching
     * anything.
     */
    private fun showFingerprintPrompt(b: GesturesPassword) {
        FingerprintDialog.FingerprintDialogBuilder(this)
            .setTitle(getString(R.string.account_gesture_password_fingerprint_unlockt))
            .setNegativeButton(getString(R.string.str_cancel)) { _, _ -> }
            .show(object : FingerprintDialog.FingerprintCallback {
                override fun onSucceeded(result: FingerprintManager.AuthenticationResult) {
                    startActivityForResult(
                        Intent(
                            this@GesturesPasswordActivity,
                            OperatGesturesPasswordActivity::class.java
                        ).putExtra("GPwdType", b), 100
                    )
                }

                override fun onError(message: String) {
                    Toast.makeText(this@GesturesPasswordActivity, message, Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * 关闭 不处理 才关闭  因为不支持指纹  没法进行验证 所以直接关闭即可
     */
    private fun clearGestureWithLoading() {
        // Touches outside the dialog do not cancel it. If it is canceled some other way, the
        // listener set in doOnSubscribe disposes the work, so the success handler never runs.
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        // The delay and logout() run on the io scheduler, and the results are delivered on the
        // main thread. doFinally dismisses the dialog after success, after an error, or when the
        // work is disposed.
        addDisposable(
            Single.create(SingleOnSubscribe<Any> { emitter ->
                Thread.sleep(1200L)
                JaltanoApi.getInstance().logout()
                // The isDisposed check stops a value from being emitted after the user has
                // canceled during the delay or the logout.
                if (!emitter.isDisposed) {
                    emitter.onSuccess("success")
                }
            }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe(Consumer<Disposable> { disposable ->
                loadingDialog.show()
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }).doFinally { loadingDialog.dismiss() }.subscribe(Consumer<Any> {
                // On success, logoutAndRedirect runs first, and then the gesture data in Hawk is
                // cleared and GPwdErrorNum is set back to 5.
                AccountSessionManager.logoutAndRedirect(this, false)
                Hawk.put("gesture_pwd_key", "")
                Hawk.put("isGesture", false)
                Hawk.put("GPwdErrorNum", 5)
            }, Consumer<Throwable> {
                // handleTokenExpiry gets the error first. ErrorToaster shows it only when that
                // call returns false.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, "")
                }
            })
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 100 with result 120 is handled, so any other return, such as backing out of
        // the operation screen, shows nothing. SETTING and FORGET share the "set successfully"
        // message.
        if (requestCode == 100 && resultCode == 120) {
            when (data?.getSerializableExtra("gestures_pwd") as GesturesPassword) {
                GesturesPassword.SETTING, GesturesPassword.FORGET -> {
                    showSuccessMessage(
                        getString(R.string.account_gesture_password_set_successfully),
                        0
                    )
                }
                GesturesPassword.CHANGE -> {
                    showSuccessMessage(
                        getString(R.string.account_gesture_password_change_successfully),
                        0
                    )

                }
                else -> {}
            }
        }
    }

    /**
     * Passes every key straight to the base class without changing the behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each of these lifecycle overrides places its NBS calls around the super call, with a begin
     * or state call before it and, where present, an end call after it.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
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
