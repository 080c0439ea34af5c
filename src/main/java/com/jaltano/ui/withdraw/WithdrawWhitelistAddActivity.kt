/*
 * Lets the user add a withdrawal whitelist address for one asset, configured entirely from the
 * launching intent. That intent supplies the asset id, symbol, optional title, gateway name,
 * whether a memo is needed and the two-factor channels. The confirm button is enabled from the
 * address and name fields. Submitting first checks the address on an IO thread. A valid,
 * non-deprecated result opens the two-factor dialog carrying the new address; otherwise an
 * invalid-address message is shown. Lifecycle overrides bracket their super calls with tracing
 * agent hooks.
 */
package com.jaltano.ui.withdraw

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.ScannerActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AssetFlags
import com.jaltano.model.LoginRequest
import com.jaltano.model.VerificationResult
import com.jaltano.model.WithdrawAddress
import com.jaltano.model.WithdrawalAddress
import com.jaltano.text.MemoTipsProvider
import com.jaltano.ui.TwoFactorVerificationDialog
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.view.EditTextPlushView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.internals.AnkoInternals

class WithdrawWhitelistAddActivity : BaseActivity() {

  /**
   * May be null or blank; the address check receives "" in that case, while the two-factor dialog
   * receives the raw value.
   */
  private var gatewayName: String? = null
  private lateinit var assetUuid: String
  private lateinit var rxPermissions: RxPermissions
  private lateinit var loadingDialog: LoadingDialog
  private lateinit var twoFactorList: List<VerificationResult.VerificationChannel>
  /**
   * Labels for the SMS and GA channels, passed with the channel list to the two-factor dialog.
   */
  private lateinit var twoFactorStringMap: Map<LoginRequest.TwoFaChannel, String>

  override fun onCreate(savedInstanceState: Bundle?) {
    NBSTraceEngine.startTracing(this.javaClass.name)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_withdraw_whitelist_add)

    // The channel list arrives as a Serializable extra and is cast without checking its element
    // type, then handed on unchanged.
    @Suppress("UNCHECKED_CAST")
    twoFactorList = intent.getSerializableExtra("two_factor") as List<VerificationResult.VerificationChannel>
    assetUuid = intent.getStringExtraOrEmpty("asset_uuid")
    val assetSymbol = intent.getStringExtraOrEmpty("asset_symbol")
    val isMemoRequired = intent.getBooleanExtra("memo_require", false)
    gatewayName = intent.getStringExtra("gateway_name")
    val title = intent.getStringExtra("title")
    twoFactorStringMap = mapOf(
        Pair(LoginRequest.TwoFaChannel.SMS, getString(R.string.account_phone_verification)
        ), Pair(LoginRequest.TwoFaChannel.GA, getString(R.string.account_ga_verification)))

    findViewById<ImageView>(ViewIds.backButton).apply {
      setImageDrawable(AppUtils.themedIcon(this@WithdrawWhitelistAddActivity,
          R.drawable.ic_back_arrow_left_white))
    }
    findViewById<ImageView>(ViewIds.backButton).setOnClickListener { finish() }
    // A blank or missing title falls back to the symbol: with no title and symbol "BTC", both the
    // header and the asset name are built from "BTC".
    findViewById<TextView>(ViewIds.titleText).text = if (title.isNullOrBlank())
      getString(R.string.wl_add_title, assetSymbol) else getString(R.string.wl_add_title,
        title)
    findViewById<TextView>(ViewIds.assetNameText).text = if (title.isNullOrBlank()) assetSymbol else title
    rxPermissions = RxPermissions(this)

    // The memo section appears only when the intent asks for it. Its tag wording comes from
    // MemoTipsProvider per symbol and is reused in the label, prompt, hint and tips dialog title.
    if (isMemoRequired) {
      val memoTips = MemoTipsProvider(this).getTips(assetSymbol)
      findViewById<TextView>(ViewIds.memoLabelText).text = memoTips.tag
      findViewById<TextView>(ViewIds.memoPromptText).text = getString(R.string.str_marking_prompt, memoTips.tag)
      findViewById<EditTextPlushView>(ViewIds.memoInput).hint =
        getString(R.string.str_please_input_marking, assetSymbol, memoTips.tag)
      findViewById<ImageView>(ViewIds.memoTipsButton).setOnClickListener {
        DialogUtils.showTipsDialog(this,
            getString(R.string.str_marking_tips_title, memoTips.tag), memoTips.message, null)
      }
      findViewById<RelativeLayout>(ViewIds.memoLayout).visibility = View.VISIBLE
    } else {
      // The memo field stays hidden but is still read in submit, so hidden text would be sent.
      findViewById<RelativeLayout>(ViewIds.memoLayout).visibility = View.GONE
    }

    loadingDialog = LoadingDialog(this, getString(R.string.str_loading))
    // Outside touches cannot dismiss the dialog, so it stays up until one of the submit consumers
    // dismisses it.
    loadingDialog.setCanceledOnTouchOutside(false)

    findViewById<EditTextPlushView>(ViewIds.addressInput).setShowFadeEdges(true).setShowClearIcon(true)
    findViewById<EditTextPlushView>(ViewIds.memoInput).setShowFadeEdges(true).setShowClearIcon(true)
    findViewById<EditTextPlushView>(ViewIds.addressNameInput).setShowFadeEdges(true).setShowClearIcon(true)
    // Only a hint, such as "BTC-1": the name field still counts as blank until the user types
    // something, so confirm stays disabled.
    findViewById<EditTextPlushView>(ViewIds.addressNameInput).hint =
      "$assetSymbol-1"
    findViewById<ImageView>(ViewIds.scanAddressButton).setOnClickListener {
      // Request code 101 tells onActivityResult to put the scanned text into the address field.
      requestCameraPermission(101)
    }
    findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
      submit()
    }

    // Only address and name are watched, so memo text never affects the confirm button. The
    // button's state before the first edit comes from the layout.
    findViewById<EditTextPlushView>(ViewIds.addressInput).addTextChangedListener(InputWatcher())
    findViewById<EditTextPlushView>(ViewIds.addressNameInput).addTextChangedListener(InputWatcher())
    NBSAppInstrumentation.activityCreateEndIns()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled scan or an absent result intent leaves both fields untouched.
    if (resultCode == Activity.RESULT_OK && data != null) {
      val result = data.getStringExtra("scanner_result")
      if (requestCode == 101) {
        findViewById<EditTextPlushView>(ViewIds.addressInput).setText(result)
      } else if (requestCode == 102) {
        findViewById<EditTextPlushView>(ViewIds.memoInput).setText(result)
      }
    }
  }

  private fun requestCameraPermission(code: Int) {
    // The callback receives true when camera access is granted. The scanner is then started for a
    // result with no extras; otherwise a long toast explains the failure.
    rxPermissions.request(Manifest.permission.CAMERA).subscribe {
      if (it) {
        AnkoInternals.internalStartActivityForResult(this, ScannerActivity::class.java, code,
            arrayOf())
      } else {
        showSuccessMessageRes(R.string.str_common_permission_acquisition_failed_message,
            Toast.LENGTH_LONG)
      }
    }
  }

  private fun submit() {
    gatewayName.isNullOrBlank()
    // Shown before the request starts so the user cannot submit twice while the check runs.
    loadingDialog.show()
    val inputAddress = findViewById<EditTextPlushView>(ViewIds.addressInput).text.toString().trim()
    val inputMemo = findViewById<EditTextPlushView>(ViewIds.memoInput).text.toString().trim()
    // The blocking inspectAddress call runs inside create on the IO scheduler. Its result is
    // delivered on the main thread, and the subscription is registered through addDisposable.
    addDisposable(Observable.create<AssetFlags> { emitter ->
      val result = JaltanoApi.getInstance().inspectAddress(WithdrawalAddress.WithdrawalAddressBuilder()
          .setAssetUuid(assetUuid).setAddressValue(
            inputAddress)
          .setAddressMemo(inputMemo
              .ifBlank { "" })
          .setGatewayName(if (gatewayName.isNullOrBlank()) "" else gatewayName!!).build())
      // Skips delivery if the subscription was disposed while the network call was in flight.
      if (!emitter.isDisposed) {
        emitter.onNext(result)
      }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        Consumer<AssetFlags> {
          loadingDialog.dismiss()
          // Both flags must pass: a valid but deprecated address still falls through to the
          // invalid-address message.
          if (it.valid && !it.deprecated) {
            // Field values are read again here, at the moment the result arrives, rather than
            // reused from the request.
            val address = findViewById<EditTextPlushView>(ViewIds.addressInput).text.toString().trim()
            val addressMemo = findViewById<EditTextPlushView>(ViewIds.memoInput).text.toString().trim()
            val addressName = findViewById<EditTextPlushView>(ViewIds.addressNameInput).text.toString().trim()
            TwoFactorVerificationDialog(this, "", false, twoFactorList, twoFactorStringMap,
                WithdrawAddress(assetUuid, address,
                    if (addressMemo.isBlank()) "" else addressMemo, addressName, gatewayName)).show()
          } else {
            showSuccessMessageRes(R.string.str_invalid_address, Toast.LENGTH_LONG)
          }
        }, Consumer<Throwable> {
      loadingDialog.dismiss()
      // Token expiry is offered to its handler first; only when that returns false is the error
      // shown as a generic toast.
      if (!TokenExpiryHandler.handleTokenExpiry(it)) {
        ErrorToaster.showError(it, this, null)
      }
    }))
  }

  private inner class InputWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
      updateConfirmButton()
    }
  }

  private fun updateConfirmButton() {
    // Enabled only when neither field is blank. A null text counts as filled, because
    // null?.isBlank() == true is false. For example, address "abc" with an empty name gives
    // disabled.
    findViewById<TextView>(ViewIds.confirmButton).isEnabled =
      !(findViewById<EditTextPlushView>(ViewIds.addressInput).text?.isBlank() == true) &&
          !(findViewById<EditTextPlushView>(ViewIds.addressNameInput).text?.isBlank() == true)
  }

  /**
   * Adds nothing and delegates every key to the base class.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

    return super.onKeyDown(keyCode, event)
  }

  override fun onRestart() {
    // Each lifecycle override wraps its super call with the agent's begin and end hooks for that
    // stage.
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
