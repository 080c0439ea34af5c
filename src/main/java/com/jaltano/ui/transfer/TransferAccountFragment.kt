/*
 * Lets the user move one asset's balance between its XN side and its OTC side, in a direction the
 * user can flip. newInstance stores the account in the arguments, and onActivityCreated reads it
 * back, styles the cards and wires every listener. The shared direction field is toggled by the
 * switch button and read by refreshDirectionViews, the "all" button and submit.
 * refreshDirectionViews relabels the source and target and clears the amount. Amount edits are
 * truncated to the asset scale, and submit is enabled only while the box is checked and the amount
 * is above zero. Submit checks the source balance, runs createOtcTransfer off the main thread
 * behind a loading dialog, then asks TransferAccountActivity to reload accounts or shows a mapped
 * error.
 */
package com.jaltano.ui.transfer

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.CreateOTCTransferInput
import com.jaltano.otc.IOTCAccount
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxF

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.math.BigDecimal

import one.big.R

class TransferAccountFragment : AbsFragment() {

    /**
     * Set once in onActivityCreated from the "account" argument; being lateinit, any read before
     * that throws. Its balances are decimal strings that are parsed with BigDecimal wherever they
     * are compared or shown.
     */
    private lateinit var account: IOTCAccount

    /**
     * Count of fraction digits, copied from account.scale; input truncation and every displayed
     * balance use it. It stays 0 until onActivityCreated runs.
     */
    private var scale: Int = 0
    private lateinit var loadingDialog: LoadingDialog

    /**
     * refreshDirectionViews swaps these two colours between the from and to dots, so each dot
     * keeps its account's colour whichever way the transfer goes.
     */
    private val xnColor = Color.parseColor("#5F99DA")
    private val otcColor = Color.parseColor("#7B41C7")

    /**
     * Starts as XN_TO_OTC; only the switch click changes it.
     */
    private var direction: TransferDirection = TransferDirection.XN_TO_OTC

    private val cardBackground = GradientDrawable().apply {
        cornerRadius = 4.dpToPxF()
        setColor(ColorStateList.valueOf(Color.parseColor("#1C252E")))
    }

    override fun getLayoutId(): Int = R.layout.fragment_transfer_account

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // arguments!! throws if the fragment was built without arguments, which newInstance
        // supplies.
        account = arguments!!.getSerializable("account") as IOTCAccount
        scale = account.scale
        // Touching outside cannot close the dialog; a back press still cancels it, which fires the
        // cancel listener set in doOnSubscribe and disposes the request.
        loadingDialog = LoadingDialog(requireActivity()).apply { setCanceledOnTouchOutside(false) }

        requireView().findViewById<RelativeLayout>(R.id.directionLayout).background = cardBackground
        initDots()

        requireView().findViewById<FrameLayout>(R.id.switchDirection).background = GradientDrawable().apply {
            // The array holds x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the right-hand corners get 4dp.
            cornerRadii = floatArrayOf(0f, 0f, 4.dpToPxF(), 4.dpToPxF(), 4.dpToPxF(), 4.dpToPxF(), 0f, 0f)
            setColor(ColorStateList.valueOf(Color.parseColor("#2C3842")))
        }
        // The refresh that follows also empties the amount field.
        requireView().findViewById<FrameLayout>(R.id.switchDirection).setOnClickListener { _ ->
            direction = when (direction) {
                TransferDirection.XN_TO_OTC -> TransferDirection.OTC_TO_XN
                TransferDirection.OTC_TO_XN -> TransferDirection.XN_TO_OTC
            }
            refreshDirectionViews()
        }

        // A second instance is made from the constant state so the two layouts do not hold one
        // drawable object, whose bounds would be shared.
        requireView().findViewById<LinearLayout>(R.id.amountLayout).background = cardBackground.constantState?.newDrawable() ?: cardBackground
        requireView().findViewById<RelativeLayout>(R.id.coinLayout).background = GradientDrawable().apply {
            // Only the left-hand corners are rounded here, the mirror of the allAmount button's
            // right-hand corners.
            cornerRadii = floatArrayOf(3.dpToPxF(), 3.dpToPxF(), 0f, 0f, 0f, 0f, 3.dpToPxF(), 3.dpToPxF())
            setColor(ColorStateList.valueOf(Color.parseColor("#2C3842")))
        }
        requireView().findViewById<TextView>(R.id.coinName).text = account.name
        // Fills in the whole source balance rounded down to the scale, e.g. "12.34567" with scale
        // 4 gives "12.3456", so the filled value never exceeds the balance.
        requireView().findViewById<TextView>(R.id.allAmount).setOnClickListener { _ ->
            when (direction) {
                TransferDirection.XN_TO_OTC -> {
                    requireView().findViewById<EditText>(R.id.amount).text = Editable.Factory.getInstance()
                        .newEditable(BigDecimal(account.xnAvailable).setScale(scale, BigDecimal.ROUND_DOWN).toPlainString())
                }
                TransferDirection.OTC_TO_XN -> {
                    requireView().findViewById<EditText>(R.id.amount).text = Editable.Factory.getInstance()
                        .newEditable(BigDecimal(account.otcAvailable).setScale(scale, BigDecimal.ROUND_DOWN).toPlainString())
                }
            }
            // Replacing the text moves the cursor, so when the field is focused the cursor goes
            // back to the end.
            if (requireView().findViewById<EditText>(R.id.amount).hasFocus()) {
                requireView().findViewById<EditText>(R.id.amount).setSelection(requireView().findViewById<EditText>(R.id.amount).text.length)
            }
        }
        requireView().findViewById<TextView>(R.id.allAmount).background = GradientDrawable().apply {
            cornerRadii = floatArrayOf(0f, 0f, 3.dpToPxF(), 3.dpToPxF(), 3.dpToPxF(), 3.dpToPxF(), 0f, 0f)
            setColor(ColorStateList.valueOf(Color.parseColor("#2C3842")))
        }

        // afterTextChanged runs after every change, including the setText calls below and the
        // clearing in refreshDirectionViews, so the submit state stays current.
        requireView().findViewById<EditText>(R.id.amount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateSubmitEnabled()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Limits the fraction digits to the asset scale and prefixes a bare "." with "0"
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var newSequence = s.toString()
                // Example with scale 2: "1.2345" has length 6 and the dot at 1, and 6-1-1=4 is
                // above 2, so the text is cut to substring(0,4), "1.23". The setText re-enters
                // this watcher with the short text, which fails the test, so the recursion stops.
                if (s.contains(".") && (newSequence.length - 1 - s.indexOf(".") > scale)) {
                    newSequence = newSequence.subSequence(0, s.indexOf(".") + scale + 1).toString()
                    requireView().findViewById<EditText>(R.id.amount).setText(Editable.Factory.getInstance().newEditable(newSequence))
                    requireView().findViewById<EditText>(R.id.amount).setSelection(newSequence.length)
                }
                // substring(0) is the whole string, so only a trimmed text of exactly "." becomes
                // "0.".
                if (newSequence.trim().substring(0) == ".") {
                    newSequence = "0" + newSequence.trim()
                    requireView().findViewById<EditText>(R.id.amount).setText(Editable.Factory.getInstance().newEditable(newSequence))
                    requireView().findViewById<EditText>(R.id.amount).setSelection(newSequence.length)
                }
            }
        })

        refreshDirectionViews()

        requireView().findViewById<CheckBox>(R.id.agreeCheck).setOnCheckedChangeListener { _, _ ->
            updateSubmitEnabled()
        }

        requireView().findViewById<TextView>(R.id.submit).setOnClickListener {
            when (direction) {
                TransferDirection.XN_TO_OTC -> {
                    // The amount is compared with the unrounded source balance. Any larger amount
                    // shows a message and returns before any request is made.
                    val amount = BigDecimal(requireView().findViewById<EditText>(R.id.amount).text.trim().toString())
                    if (amount > BigDecimal(account.xnAvailable)) {
                        showSnackbarRes(R.string.otc_exchange_transfer_not_enough, Toast.LENGTH_LONG)
                        return@setOnClickListener
                    }
                }
                TransferDirection.OTC_TO_XN -> {
                    val amount = BigDecimal(requireView().findViewById<EditText>(R.id.amount).text.trim().toString())
                    if (amount > BigDecimal(account.otcAvailable)) {
                        showSnackbarRes(R.string.otc_exchange_transfer_not_enough, Toast.LENGTH_LONG)
                        return@setOnClickListener
                    }
                }
            }

            // Text and direction are captured here so a later toggle or edit cannot change the
            // request already sent.
            val amountText = requireView().findViewById<EditText>(R.id.amount).text.trim().toString()
            val transferDirection = direction
            // Observable.create runs the blocking API call on the io thread, and an exception
            // thrown there arrives in the error callback. firstElement ends the stream after the
            // single "success" item, because the emitter never completes on its own.
            addDisposable(
                Observable.create<Any> { emitter ->
                    JaltanoApi.getInstance().createOtcTransfer(
                        account.assetUuid,
                        amountText,
                        when (transferDirection) {
                            TransferDirection.XN_TO_OTC -> CreateOTCTransferInput.Direction.EXCHANGE_TO_OTC
                            TransferDirection.OTC_TO_XN -> CreateOTCTransferInput.Direction.OTC_TO_EXCHANGE
                        }
                    )
                    // After the subscription has been disposed (e.g. by cancelling the dialog), no
                    // item is emitted.
                    if (!emitter.isDisposed) {
                        emitter.onNext("success")
                    }
                }
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { disposable ->
                        loadingDialog.show()
                        // doOnSubscribe runs on the subscribing thread, which is the click
                        // handler's main thread, so the dialog can be shown here. Cancelling it
                        // disposes the subscription and the result is no longer delivered.
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    }
                    .subscribe({
                        // The cast throws if the fragment is hosted by any other activity. The
                        // success message is shown through the callback given to loadAccounts.
                        loadingDialog.dismiss()
                        (activity as TransferAccountActivity).loadAccounts { it.showSuccessMessageRes(R.string.otc_exchange_transfer_success, Toast.LENGTH_SHORT) }
                    }, {
                        loadingDialog.dismiss()
                        // When the handler returns true, it has dealt with the error and no
                        // further message is shown.
                        if (TokenExpiryHandler.handleTokenExpiry(it)) {
                            return@subscribe
                        }

                        if (it is HttpStatusException) {
                            // Each of these two server codes maps to its own string resource;
                            // other HTTP codes and non-HTTP errors go to ErrorToaster.
                            when (it.errorCode) {
                                40315 -> {
                                    showSnackbarRes(R.string.otc_transfer_account_error, Toast.LENGTH_LONG)
                                }
                                42213 -> {
                                    showSnackbarRes(R.string.otc_transfer_not_enough, Toast.LENGTH_LONG)
                                }
                                else -> {
                                    ErrorToaster.showError(it, activity, null)
                                }
                            }
                        } else {
                            ErrorToaster.showError(it, activity, null)
                        }
                    })
            )
        }
    }

    /**
     * At submit, the two values map to EXCHANGE_TO_OTC and OTC_TO_EXCHANGE.
     */
    private enum class TransferDirection {
        XN_TO_OTC,
        OTC_TO_XN
    }

    /**
     * Sets the dot colours, account names and balances for the source and target of the current
     * direction, and shows the source balance as the available amount. Clearing the field at the
     * end means an amount typed for one side is never submitted against the other, and the watcher
     * then disables submit.
     */
    private fun refreshDirectionViews() {
        when (direction) {
            TransferDirection.XN_TO_OTC -> {
                requireView().findViewById<View>(R.id.fromDot).background = ShapeDrawable(OvalShape()).apply {
                    paint.color = xnColor
                }
                requireView().findViewById<View>(R.id.toDot).background = ShapeDrawable(OvalShape()).apply {
                    paint.color = otcColor
                }
                requireView().findViewById<TextView>(R.id.fromAccountName).text = getString(R.string.exchange_account_str)
                requireView().findViewById<TextView>(R.id.toAccountName).text = getString(R.string.otc_account_str)
                requireView().findViewById<TextView>(R.id.fromAvailable).text = account.xnAvailable.formatAvailable()
                requireView().findViewById<TextView>(R.id.toAvailable).text = account.otcAvailable.formatAvailable()
                requireView().findViewById<TextView>(R.id.availableAmount).text =
                    "${getString(R.string.otc_exchange_transfer_available_amount)}\uff1a${account.xnAvailable.formatAvailable()}"
            }

            TransferDirection.OTC_TO_XN -> {
                requireView().findViewById<View>(R.id.fromDot).background = ShapeDrawable(OvalShape()).apply {
                    paint.color = otcColor
                }
                requireView().findViewById<View>(R.id.toDot).background = ShapeDrawable(OvalShape()).apply {
                    paint.color = xnColor
                }
                requireView().findViewById<TextView>(R.id.fromAccountName).text = getString(R.string.otc_account_str)
                requireView().findViewById<TextView>(R.id.toAccountName).text = getString(R.string.exchange_account_str)
                requireView().findViewById<TextView>(R.id.fromAvailable).text = account.otcAvailable.formatAvailable()
                requireView().findViewById<TextView>(R.id.toAvailable).text = account.xnAvailable.formatAvailable()
                requireView().findViewById<TextView>(R.id.availableAmount).text =
                    "${getString(R.string.otc_exchange_transfer_available_amount)}\uff1a${account.otcAvailable.formatAvailable()}"
            }
        }

        requireView().findViewById<EditText>(R.id.amount).text = null
    }

    /**
     * Paints a grey oval; initDots applies it to the three step dots.
     */
    private fun View.styleDot() {
        background = ShapeDrawable(OvalShape()).apply {
            paint.color = Color.parseColor("#CCCCCC")
        }
    }

    private fun initDots() {
        requireView().findViewById<View>(R.id.sDot1).styleDot()
        requireView().findViewById<View>(R.id.sDot2).styleDot()
        requireView().findViewById<View>(R.id.sDot3).styleDot()
    }

    /**
     * Example: "0.129" with scale 2 and account name "ABC" gives "0.12 ABC", rounded down rather
     * than to nearest.
     */
    private fun String.formatAvailable(): String = "${formatScaled(this)} ${account.name}"

    /**
     * BigDecimal(String) throws NumberFormatException for text that is not numeric.
     */
    private fun formatScaled(available: String): String =
        BigDecimal(available).setScale(scale, BigDecimal.ROUND_DOWN).toPlainString()

    private fun updateSubmitEnabled() {
        // The field is read again here rather than from the watcher's argument, so text rewritten
        // by onTextChanged is what gets checked.
        val amountText = requireView().findViewById<EditText>(R.id.amount).text.toString().trim()
        // "0." and "0.00" parse as zero and leave submit disabled; a lone "." has already become
        // "0." by this point.
        requireView().findViewById<TextView>(R.id.submit).isEnabled = (
            requireView().findViewById<CheckBox>(R.id.agreeCheck).isChecked
                && amountText.isNotBlank()
                && BigDecimal(amountText) > BigDecimal.ZERO
            )
    }

    companion object {
        /**
         * The account is stored with putSerializable, so the cast throws ClassCastException if the
         * runtime object is not Serializable.
         */
        fun newInstance(account: IOTCAccount): Fragment {
            return TransferAccountFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("account", account as Serializable)
                }
            }
        }
    }
}
