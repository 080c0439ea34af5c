/*
 * Shows a bottom-anchored dialog where the user picks email or mobile as the channel for a
 * subscription on one asset, then submits it. The two checkboxes act as a mutually exclusive pair.
 * Their state is mirrored into the selected state of each row and its labels, and selectedType
 * records the most recent choice. The channels offered come from the current session's customer: a
 * blank contact hides its row, and email is preselected when present, otherwise mobile. On submit,
 * createSubscription runs on an IO thread behind a loading dialog. Success closes this dialog,
 * shows a message and calls cancelCallback; failures go to the token-expiry handler first, then to
 * an error toast.
 */
package com.jaltano.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoRelativeLayout
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AssetBindingRequest
import com.jaltano.model.AssetBindingRequest.BindingChannel
import com.jaltano.model.SubscriptionStatus.SubscribeType
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import one.big.R

class SetReminderDialog(private val activity: BaseActivity,
                        private val bindingAssetGuid: String,
                        private val bindingAssetPair: String,
                        private val subscribeType: SubscribeType,
                        private val cancelCallback: (()->Unit)?):
        Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Holds the last channel checked. Unchecking a box leaves it unchanged, but submit is then
     * disabled if neither box is checked.
     */
    private var selectedType: BindingChannel = BindingChannel.EMAIL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_set_reminder_dialog)

        // The window can be null, so its attributes are changed only when it exists: full width,
        // sitting at the bottom.
        val window = window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            val params = window.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }

        findViewById<ImageView>(ViewIds.dismiss).setOnClickListener { dismiss() }

        findViewById<TextView>(ViewIds.subscribedTip).text = activity.getString(R.string.str_set_subscribed_tip, bindingAssetPair)

        // Copies the checkbox's initial state into the row highlight before the listener exists,
        // since the listener only reacts to later changes.
        findViewById<DittoRelativeLayout>(ViewIds.emailChooser).isSelected = findViewById<CheckBox>(ViewIds.emailCheckbox).isChecked
        findViewById<DittoTextView>(ViewIds.email1).isSelected = findViewById<CheckBox>(ViewIds.emailCheckbox).isChecked
        findViewById<DittoTextView>(ViewIds.email2).isSelected = findViewById<CheckBox>(ViewIds.emailCheckbox).isChecked

        findViewById<CheckBox>(ViewIds.emailCheckbox).setOnCheckedChangeListener { _, isChecked ->
            findViewById<DittoRelativeLayout>(ViewIds.emailChooser).isSelected = isChecked
            findViewById<DittoTextView>(ViewIds.email1).isSelected = isChecked
            findViewById<DittoTextView>(ViewIds.email2).isSelected = isChecked
            if (isChecked) {
                // Unchecking the other box fires its listener with false, which only clears that
                // row's highlight.
                findViewById<CheckBox>(ViewIds.mobileCheckbox).isChecked = false
                selectedType = BindingChannel.EMAIL
            }
            updateSubmitEnabled()
        }

        findViewById<DittoRelativeLayout>(ViewIds.mobileChooser).isSelected = findViewById<CheckBox>(ViewIds.mobileCheckbox).isChecked
        findViewById<DittoTextView>(ViewIds.mobile1).isSelected = findViewById<CheckBox>(ViewIds.mobileCheckbox).isChecked
        findViewById<DittoTextView>(ViewIds.mobile2).isSelected = findViewById<CheckBox>(ViewIds.mobileCheckbox).isChecked

        findViewById<CheckBox>(ViewIds.mobileCheckbox).setOnCheckedChangeListener { _, isChecked ->
            findViewById<DittoRelativeLayout>(ViewIds.mobileChooser).isSelected = isChecked
            findViewById<DittoTextView>(ViewIds.mobile1).isSelected = isChecked
            findViewById<DittoTextView>(ViewIds.mobile2).isSelected = isChecked
            if (isChecked) {
                findViewById<CheckBox>(ViewIds.emailCheckbox).isChecked = false
                selectedType = BindingChannel.MOBILE
            }
            updateSubmitEnabled()
        }

        // With no customer, none of the rows are configured and updateSubmitEnabled is not called
        // here.
        val customer = AccountSessionManager.getInstance().customer
        if (customer != null) {
            if (customer.email.isNullOrBlank()) {
                findViewById<DittoRelativeLayout>(ViewIds.emailChooser).visibility = View.GONE
                findViewById<Space>(ViewIds.space).visibility = View.GONE
                // With neither contact present, both rows are hidden and nothing is checked, so
                // the call at the end disables submit.
                if (customer.mobile.isNullOrBlank()) {
                    findViewById<DittoRelativeLayout>(ViewIds.mobileChooser).visibility = View.GONE
                } else {
                    findViewById<DittoRelativeLayout>(ViewIds.mobileChooser).visibility = View.VISIBLE
                    // Masks the middle of the number. For example, "12345678901" becomes "
                    // 123****8901". This relies on the number having at least 7 characters.
                    findViewById<DittoTextView>(ViewIds.mobile2).text =
                            " ${customer.mobile!!.substring(0, 3)}****${customer.mobile!!.substring(7, customer.mobile!!.length)}"
                    // Checking the box fires its listener, which already sets MOBILE and unchecks
                    // email.
                    findViewById<CheckBox>(ViewIds.mobileCheckbox).isChecked = true
                    selectedType = BindingChannel.MOBILE
                }
            } else {
                findViewById<DittoRelativeLayout>(ViewIds.emailChooser).visibility = View.VISIBLE
                findViewById<Space>(ViewIds.space).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.email2).text = customer.email
                // The address is shown in full; these parts of it are computed but not used
                customer.email!!.substring(0, 1)
                customer.email!!.substring(customer.email!!.indexOf("@"), customer.email!!.length)
                // Checking email fires its listener, which unchecks mobile and sets EMAIL.
                findViewById<CheckBox>(ViewIds.emailCheckbox).isChecked = true
                selectedType = BindingChannel.EMAIL
                if (customer.mobile.isNullOrBlank()) {
                    findViewById<DittoRelativeLayout>(ViewIds.mobileChooser).visibility = View.GONE
                } else {
                    findViewById<DittoRelativeLayout>(ViewIds.mobileChooser).visibility = View.VISIBLE
                    // The mobile row is offered, but it starts unchecked because email was
                    // preselected.
                    findViewById<DittoTextView>(ViewIds.mobile2).text =
                            " ${customer.mobile!!.substring(0, 3)}****${customer.mobile!!.substring(7, customer.mobile!!.length)}"
                }
            }
            // Sets the submit button to match whichever box the code above checked.
            updateSubmitEnabled()
        }

        findViewById<DittoTextView>(ViewIds.submit).setOnClickListener {
            subscribe()
        }
    }

    private fun subscribe() {
        val dialog = LoadingDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        // The subscription is registered with the activity through addDisposable.
        activity.addDisposable(Observable.create(ObservableOnSubscribe<Any> {
            // A blocking call on the IO thread whose return value is ignored. If it throws, the
            // exception reaches the error handler below through Observable.create.
            JaltanoApi.getInstance().createSubscription(AssetBindingRequest(bindingAssetGuid, selectedType, subscribeType))
            // Skips the emission if cancelling the loading dialog has already disposed the stream.
            // firstOrError then ends the stream after the single value, because the emitter never
            // completes.
            if (!it.isDisposed) {
                it.onNext("success")
            }
        }).firstOrError().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { d ->
                    dialog.show()
                    // Cancelling the loading dialog, for example with the back key, disposes the
                    // pending request.
                    dialog.setOnCancelListener {
                        if (!d.isDisposed) {
                            d.dispose()
                        }
                    }
                }.doFinally(Action {
                    // doFinally runs on success, on error and on disposal, so the loading dialog
                    // never stays open.
                    dialog.dismiss()
                }).subscribe({
                    // Closes this dialog only on success. After an error it stays open so the user
                    // can try again.
                    dismiss()
                    activity.showSuccessMessage(activity.getString(R.string.str_set_cancel_success), 0)
                    cancelCallback?.invoke()
                }, {
                    // handleTokenExpiry returning true means it dealt with the error, so no toast
                    // is shown as well.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, activity, null)
                    }
                }))
    }

    /**
     * Submit is enabled exactly when at least one channel box is checked.
     */
    private fun updateSubmitEnabled() {
        findViewById<DittoTextView>(ViewIds.submit).isEnabled =
                findViewById<CheckBox>(ViewIds.emailCheckbox).isChecked || findViewById<CheckBox>(ViewIds.mobileCheckbox).isChecked
    }

}
