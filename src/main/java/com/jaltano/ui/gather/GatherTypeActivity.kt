/*
 * Lets the user add a new payment-receiving account, or edit or delete an existing one, for one of
 * four methods numbered 1 to 4: a bank card, two wallet methods that need an uploaded image, and
 * pix. Each save is confirmed with an SMS or GA code. onCreate prepares the dialogs and
 * backgrounds, then initViews reads the intent extras; a "gather" extra switches the screen to
 * edit mode, which fixes the method and prefills the fields. The fields paymentMethod, verifyType
 * and imageSelected are shared state, and every change to them is followed by applyPaymentLayout,
 * which rebuilds the input watcher on the submit button. Submitting reads the inputs on the main
 * thread, then on an io thread uploads a picture when needed and calls the add or update API. It
 * finishes on success and maps error codes to messages otherwise, while camera and gallery images
 * arrive through onActivityResult as local cache files.
 */
package com.jaltano.ui.gather

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.danielstudio.lib.ditto.DittoRelativeLayout
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.MagnifyImageActivity
import com.jaltano.app.AppTheme
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.LoginRequest
import com.jaltano.model.VerificationResult as LoginResult
import com.jaltano.model.OtcPaymentAccount
import com.jaltano.otc.IOTCGather
import com.jaltano.ui.ComplainImageDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.AccountInputView
import com.jaltano.ui.account.ClassicInputView
import com.jaltano.ui.account.VerificationCodeTimer
import com.jaltano.util.ErrorToaster
import com.jaltano.util.FileUtils
import com.jaltano.util.InputValidationWatcher
import com.jaltano.util.dpToPx
import com.jaltano.util.getClipboardText
import com.jaltano.util.hide
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.show
import com.jaltano.util.themedIcon

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import one.big.R

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

/**
 * Runs in add mode unless the intent carries a "gather" extra, which initViews then casts to
 * IOTCGather. The extras must also carry realName and userSummary, because initViews reads both
 * with non-null casts.
 */
class GatherTypeActivity : BaseActivity() {

    //是否是新增收款方式
    private var isAdding = true

    //收款方式
    private var paymentMethod = 1

    //上传图片后返回的图片地址
    private var picture = ""

    //验证类型默认是短信
    private var verifyType = LoginRequest.TwoFaChannel.SMS

    //回显的具体的数据实体
    private lateinit var gather: IOTCGather

    //是否选择了图片
    private var imageSelected = false

    //收款图片
    private lateinit var imageFile: File

    //拍照时的临时文件
    private var cameraFile: File? = null

    //拍照时，调系统相机保存的uri
    private var photoUri: Uri? = null

    //本人姓名
    private var realName: String? = null
    //当前用户的手机/google 认证 数据
    private lateinit var userSummary: ArrayList<LoginResult.VerificationChannel>

    //是否是编辑模式
    private var gatherExtra: Any? = null

    /**
     * Sent as the extra argument of the add or update call. submitPayment sets it to the
     * pixCpfInputView text for method 4 and to an empty string for methods 1 to 3, so the picker's
     * resets only matter until the next submit.
     */
    private var extraInfo = ""

    //loading 弹框
    private var loadingDialog: LoadingDialog? = null

    /**
     * Built the first time delete is tapped and reused after that, so its custom title and message
     * are set only once.
     */
    private var confirmDialog: CommonDialog? = null

    /**
     * Written inside submitPayment's background body just before the API call, derived from
     * paymentMethod; any value outside 1 to 3 maps to PIX, which is why the later non-null
     * assertions hold.
     */
    private var paymentType: OtcPaymentAccount.PaymentMethodType? = null

    /**
     * Created in onCreate before initListeners, because the gallery and camera permission requests
     * started from the image dialog go through it.
     */
    private lateinit var rxPermissions: RxPermissions

    private lateinit var disabledBg:GradientDrawable

    /**
     * Thrown by uploadImage in place of any upload failure, so submitPayment's error handler can
     * show the image-upload message instead of the generic one. It carries no cause.
     */
    private class UploadException : RuntimeException()

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * This tracing start and activityCreateEndIns at the end of onCreate bracket the whole
         * creation for the instrumentation library; the lifecycle overrides at the end of the
         * class follow the same begin/end pattern around their super calls.
         */
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gather_type)
        /**
         * Keeps the soft keyboard closed when the screen opens, even though several inputs can
         * take focus.
         */
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        /**
         * Built before initViews, which applies it to an input in edit mode. The name
         * lock just below also uses it.
         */
        disabledBg = GradientDrawable().apply {
            // Uses the same 3dp radius as applyInputBackground, so the disabled look differs from
            // the normal one only in fill color.
            cornerRadius = dpToPx(3).toFloat()
            setColor(resolveThemeColor(R.attr.b1_edittext_disable_bg))
        }

        /**
         * When the session's otcLoginStatus code is 1, the name becomes read-only: the wrapper
         * view, its inner EditText and its background view are all switched to the disabled state.
         * Any other code, or a missing status, leaves the name editable.
         */
        AccountSessionManager.getInstance().otcLoginStatus.code.takeIf { it == 1 }?.let {
            findViewById<ClassicInputView>(ViewIds.nameInputView).isEnabled = false
            findViewById<ClassicInputView>(ViewIds.nameInputView).findViewById<EditText>(ViewIds.etInputValue)
                .isEnabled = false
            findViewById<ClassicInputView>(ViewIds.nameInputView)
                .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground)
                .setBackground(disabledBg)
        }
        rxPermissions = RxPermissions(this)
        /**
         * A single loading dialog is shared by submit, delete and code requests. Touching outside
         * does not close it, and each request installs its own cancel listener, so cancelling the
         * dialog disposes only the request that is running.
         */
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }

        /**
         * Set before initViews, so the mode is already on when edit mode prefills the card number
         * field.
         */
        findViewById<ClassicInputView>(ViewIds.CardNumberInputView).bankNumberMode = true
        /**
         * initViews decides between add and edit mode, sets gatherExtra, isAdding and the first
         * watcher; initListeners then wires the clicks that later change that state.
         */
        initViews()
        initListeners()

        findViewById<ImageView>(ViewIds.backButton)
            .setImageDrawable(themedIcon(R.drawable.ic_back_arrow_left_white))
        /**
         * Only one of the two header backgrounds is made visible, chosen by the current light or
         * dark theme.
         */
        if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            findViewById<View>(ViewIds.lightHeaderView).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.darkHeaderView).visibility = View.VISIBLE
        }


        /**
         * The SMS code input's right-hand action becomes the send-code button. Tapping it calls
         * requestVerifyCode, which on success starts the countdown on this same TextView.
         */
        findViewById<AccountInputView>(ViewIds.verificationNumberInputView).setRightActionText(R.string.account_send_verification_code)
        val codeView = findViewById<AccountInputView>(ViewIds.verificationNumberInputView).findViewById<TextView>(ViewIds.rightAction)
        codeView.setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        codeView.setOnClickListener { requestVerifyCode() }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun initViews() {

        // imagePath is the extra's string when present, an empty string when the key is missing,
        // and null when there are no extras at all. When the path exists, imageFile is set to it
        // as a side effect. It is only used to load the preview for methods 2 and 3 in edit mode.
        // The realName and userSummary casts throw if those extras are absent.
        val imagePath = intent?.extras?.let {
            realName = it.getSerializable("realName") as String
            userSummary = it.getSerializable("userSummary") as ArrayList<LoginResult.VerificationChannel>
            gatherExtra = it.getSerializable("gather")
            it.getString("imagePath")?.also { path -> imageFile = File(path) } ?: ""
        }
        // Every input box first gets the normal themed background. Edit mode then overrides only
        // inputContainer with disabledBg.
        findViewById<ClassicInputView>(ViewIds.nameInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.openBack)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.openBackInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.CardNumberInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.pixIdInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.pixCpfInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.alipayNumInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<ClassicInputView>(ViewIds.wxpayNumInputView)
            .findViewById<DittoRelativeLayout>(ViewIds.rlInputBackground).applyInputBackground()
        findViewById<RelativeLayout>(ViewIds.inputUplodeContainer).applyInputBackground()

        //处理有无数据两种 image 和 支付方式等的数据回显
        if (gatherExtra != null) {
            // In edit mode the payment-type row is greyed out. Its click listener also checks
            // gatherExtra, so the method cannot be changed.
            findViewById<DittoRelativeLayout>(ViewIds.inputContainer).setBackground(disabledBg)
            findViewById<TextView>(R.id.title).setText(R.string.otc_payment_edit_title)
            // With isAdding false, submit calls updatePayment with gather.id and the code request
            // uses the modify code type.
            isAdding = false
            gather = gatherExtra as IOTCGather

            // Keeping the stored picture key means a later submit reuses it without uploading,
            // until a new camera or gallery image clears picture.
            picture = gather.picture
            // paymentMethodId picks the section to show. An id outside 1 to 4 matches no branch,
            // so paymentMethod keeps its default of 1.
            when (gather.paymentMethodId) {
                1 -> {
                    paymentMethod = 1
                    findViewById<TextView>(ViewIds.paymentTypeText).setText(R.string.otc_trade_pay_bank)
                    findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.GONE
                }
                2 -> {
                    // Wallet entries already have a stored image, so imageSelected starts true and
                    // the flag handed to the watcher below is true before any new image is picked.
                    imageSelected = true
                    paymentMethod = 2
                    findViewById<TextView>(ViewIds.paymentTypeText).setText(R.string.otc_trade_pay_alipay)
                    findViewById<ImageView>(ViewIds.addImageButton).visibility = View.GONE
                    findViewById<TextView>(ViewIds.addImageHint).visibility = View.GONE
                    findViewById<ClassicInputView>(ViewIds.alipayNumInputView).findViewById<EditText>(ViewIds.etInputValue)
                        .setText(gather.accountId)
                    findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.VISIBLE
                    findViewById<ClassicInputView>(ViewIds.alipayNumInputView).visibility = View.VISIBLE
                    findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.GONE
                    findViewById<FrameLayout>(ViewIds.imageLayout).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.deleteImageButton).visibility = View.VISIBLE
                    // Memory and disk caching are both off, so the preview always shows the file's
                    // current content, even when a file at the same path was loaded before.
                    Glide.with(this@GatherTypeActivity)
                        .load(imagePath)
                        .apply(
                            RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                        )
                        .into(findViewById<ImageView>(ViewIds.uploadedImage))
                }
                3 -> {
                    imageSelected = true
                    paymentMethod = 3
                    findViewById<TextView>(ViewIds.paymentTypeText).setText(R.string.wechat)
                    findViewById<ImageView>(ViewIds.addImageButton).visibility = View.GONE
                    findViewById<TextView>(ViewIds.addImageHint).visibility = View.GONE
                    findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).findViewById<EditText>(ViewIds.etInputValue)
                        .setText(gather.accountId)
                    findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.VISIBLE
                    findViewById<ClassicInputView>(ViewIds.alipayNumInputView).visibility = View.GONE
                    findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.GONE
                    findViewById<FrameLayout>(ViewIds.imageLayout).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.deleteImageButton).visibility = View.VISIBLE
                    Glide.with(this@GatherTypeActivity)
                        .load(imagePath)
                        .apply(
                            RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                        )
                        .into(findViewById<ImageView>(ViewIds.uploadedImage))
                }
                4 -> {
                    paymentMethod = 4
                    findViewById<TextView>(ViewIds.paymentTypeText).setText(getString(R.string.otc_gather_payment_pix))
                    findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.VISIBLE
                }
            }

            // All text fields are prefilled from gather whatever the method; accountId goes into
            // the card and pix inputs as well. submitPayment later reads only the input that
            // matches paymentMethod.
            findViewById<ClassicInputView>(ViewIds.openBack).findViewById<EditText>(ViewIds.etInputValue)
                .setText(gather.bank)
            findViewById<ClassicInputView>(ViewIds.openBackInputView).findViewById<EditText>(ViewIds.etInputValue)
                .setText(gather.bankExt)
            findViewById<ClassicInputView>(ViewIds.CardNumberInputView).findViewById<EditText>(ViewIds.etInputValue)
                .setText(gather.accountId)
            findViewById<ClassicInputView>(ViewIds.nameInputView).findViewById<EditText>(ViewIds.etInputValue)
                .setText(gather.accountName)
            findViewById<ClassicInputView>(ViewIds.pixIdInputView).findViewById<EditText>(ViewIds.etInputValue)
                .setText(gather.accountId)
            findViewById<ClassicInputView>(ViewIds.pixCpfInputView).findViewById<EditText>(ViewIds.etInputValue)
                .setText(gather.taxNum)

            // Deleting is offered only in edit mode, where gather exists for deletePayment to use.
            findViewById<TextView>(ViewIds.deletePaymentButton).visibility = View.VISIBLE
        } else {
            // In add mode the title switches and the name field starts with realName from the
            // extras; the method stays at its default of 1 (bank).
            findViewById<TextView>(R.id.title).setText(R.string.otc_payment_add_title)
            findViewById<ClassicInputView>(ViewIds.nameInputView).findViewById<EditText>(ViewIds.etInputValue)
                .setText(realName)

            findViewById<TextView>(ViewIds.deletePaymentButton).visibility = View.GONE
        }

        // Runs after the fields are prefilled and imageSelected is set for wallet methods.
        // verifyType is still its SMS default at this point; the GA-only branch below applies the
        // layout again once it switches verifyType.
        applyPaymentLayout(paymentMethod, verifyType)

        //二次验证数据的适配
        findViewById<TextView>(ViewIds.editTextPhone).text = getString(
            R.string.account_sms_will_send_to,
            userSummary.firstOrNull { it.symbol == LoginRequest.TwoFaChannel.SMS }?.prompt ?: ""
        )
        // The GA input's right action pastes the clipboard text and then moves the cursor to the
        // end of the pasted text.
        findViewById<AccountInputView>(ViewIds.verificationGoogle).setRightActionText(R.string.pw_poste)
        findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById<TextView>(ViewIds.rightAction)
            .setTextColor(ContextCompat.getColor(this, R.color.blue_grey_text))
        findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById<TextView>(ViewIds.rightAction)
            .setOnClickListener {
                //粘贴剪贴板内容
                findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById<EditText>(ViewIds.editInput).setText(
                    getClipboardText(this)
                )
                findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById<EditText>(ViewIds.editInput)
                    .setSelection(findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById<EditText>(
                        ViewIds.editInput
                    ).length())
            }

        //有短信和验证的两种情况
        if (userSummary.size > 1) {
            // With more than one channel, both tabs are shown and SMS is selected first. This
            // matches verifyType's SMS default, so the watcher built above is already correct.
            findViewById<LinearLayout>(ViewIds.verifyTypeTabs).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.editTextPhone).visibility = View.VISIBLE //短信文本
            findViewById<AccountInputView>(ViewIds.verificationNumberInputView).visibility =
                View.VISIBLE //短信验证
            findViewById<AccountInputView>(ViewIds.verificationGoogle).visibility = View.GONE //google 验证

            verifyType = LoginRequest.TwoFaChannel.SMS
        } else if (userSummary.size == 1 && userSummary[0].symbol == LoginRequest.TwoFaChannel.SMS) {
            // When SMS is the only channel, the tabs are hidden and only the SMS input and its
            // phone prompt show.
            findViewById<LinearLayout>(ViewIds.verifyTypeTabs).visibility = View.GONE
            findViewById<TextView>(ViewIds.editTextPhone).visibility = View.VISIBLE //短信文本
            findViewById<AccountInputView>(ViewIds.verificationNumberInputView).visibility =
                View.VISIBLE //短信验证
            findViewById<AccountInputView>(ViewIds.verificationGoogle).visibility = View.GONE //google 验证

            verifyType = LoginRequest.TwoFaChannel.SMS
        } else if (userSummary.size == 1 && userSummary[0].symbol == LoginRequest.TwoFaChannel.GA) {
            // When GA is the only channel, only the GA input shows. An empty userSummary, or a
            // single channel with any other symbol, matches none of these branches and keeps SMS.
            findViewById<LinearLayout>(ViewIds.verifyTypeTabs).visibility = View.GONE
            findViewById<TextView>(ViewIds.editTextPhone).visibility = View.GONE //短信文本
            findViewById<AccountInputView>(ViewIds.verificationNumberInputView).visibility =
                View.GONE //短信验证
            findViewById<AccountInputView>(ViewIds.verificationGoogle).visibility = View.VISIBLE //google 验证

            verifyType = LoginRequest.TwoFaChannel.GA
            // Rebuilds the watcher because verifyType just changed. The earlier call watched the
            // SMS input; for paymentMethod 1, for example, it watched verificationNumberInputView,
            // and now it watches verificationGoogle.
            applyPaymentLayout(paymentMethod, verifyType)
        }
    }

    /**
     * Each call creates a fresh drawable, so no two views share one background instance. The color
     * comes from the theme attribute b1_edittext_bg, and the corners are 3dp converted to pixels.
     */
    private fun View.applyInputBackground() {
        val backDrawable = GradientDrawable().apply {
            color = ColorStateList.valueOf(resolveThemeColor(R.attr.b1_edittext_bg))
            cornerRadius = dpToPx(3).toFloat()
        }
        background = backDrawable
    }

    private fun initListeners() {
        // The back arrow simply finishes the screen without saving.
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { finish() }
        // gatherExtra is checked at click time, so the type picker opens only in add mode.
        findViewById<LinearLayout>(ViewIds.paymentTypeLayout).setOnClickListener {
            if (gatherExtra == null) {
                //只有新增收款方式的时候选择方式才能选择
                showPaymentTypePicker()
            }
        }
        // Switching tabs swaps the visible code input and highlights the chosen tab. The watcher
        // is then rebuilt so it follows the code field that is now visible.
        findViewById<TextView>(ViewIds.smsVerifyTab).setOnClickListener {
            findViewById<TextView>(ViewIds.editTextPhone).show()
            findViewById<AccountInputView>(ViewIds.verificationNumberInputView).show()
            findViewById<AccountInputView>(ViewIds.verificationGoogle).hide()
            findViewById<TextView>(ViewIds.googleVerifyTab).setTextColor(
                resolveThemeColor(R.attr.b1_text_light_dark_gray)
            )
            findViewById<TextView>(ViewIds.smsVerifyTab).setTextColor(
                resolveThemeColor(R.attr.b1_text_white_or_black)
            )

            verifyType = LoginRequest.TwoFaChannel.SMS
            applyPaymentLayout(paymentMethod, verifyType)
        }
        // Mirror of the SMS tab handler, selecting GA and watching verificationGoogle instead.
        findViewById<TextView>(ViewIds.googleVerifyTab).setOnClickListener {
            findViewById<TextView>(ViewIds.editTextPhone).hide()
            findViewById<AccountInputView>(ViewIds.verificationNumberInputView).hide()
            findViewById<AccountInputView>(ViewIds.verificationGoogle).show()
            findViewById<TextView>(ViewIds.smsVerifyTab).setTextColor(
                resolveThemeColor(R.attr.b1_text_light_dark_gray)
            )
            findViewById<TextView>(ViewIds.googleVerifyTab).setTextColor(
                resolveThemeColor(R.attr.b1_text_white_or_black)
            )

            verifyType = LoginRequest.TwoFaChannel.GA
            applyPaymentLayout(paymentMethod, verifyType)
        }
        // Opens the camera-or-gallery choice; the result comes back through onActivityResult.
        findViewById<ImageView>(ViewIds.addImageButton).setOnClickListener { showImageSourceDialog() }
        findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            submitPayment()
        }
        // The dialog reuses the view_kyc_pin_setting layout as its custom view and replaces its
        // title and message with the delete texts. Confirm runs requestDeleteConfirm, and cancel
        // only closes the dialog.
        findViewById<TextView>(ViewIds.deletePaymentButton).setOnClickListener {
            if (confirmDialog == null) {
                confirmDialog = CommonDialog.Builder(this)
                    .setCustomViewRes(R.layout.view_kyc_pin_setting)
                    .setCancelButton(getString(R.string.str_cancel), null)
                    .setConfirmButton(getString(R.string.str_confirm)) {
                        requestDeleteConfirm()
                    }
                    .build().apply {
                        getCustomView().findViewById<TextView>(ViewIds.dialogTitle).text =
                            getString(R.string.order_delete_dialog_title)
                        getCustomView().findViewById<TextView>(ViewIds.dialogMessage).text =
                            getString(R.string.order_delete_dialog_message)
                    }
            }
            confirmDialog?.show()
        }

        // Opens the full-size viewer on imageFile's path with a shared-element transition. The
        // viewer has to use the same "sharedView" transition name for the animation to connect.
        findViewById<ImageView>(ViewIds.uploadedImage).setOnClickListener {
            startActivity(
                Intent(this, MagnifyImageActivity::class.java).putExtra("bigIma", imageFile.absolutePath),
                ActivityOptions
                    .makeSceneTransitionAnimation(
                        this,
                        findViewById<ImageView>(ViewIds.uploadedImage),
                        "sharedView"
                    ).toBundle()
            )
        }
        // Removing the image hides the preview, brings back the add button and hint, and rebuilds
        // the watcher with imageSelected false, so wallet methods need a new image.
        findViewById<ImageView>(ViewIds.deleteImageButton).setOnClickListener {
            findViewById<FrameLayout>(ViewIds.imageLayout).visibility = View.GONE
            findViewById<ImageView>(ViewIds.deleteImageButton).visibility = View.GONE
            findViewById<ImageView>(ViewIds.addImageButton).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.addImageHint).visibility = View.VISIBLE

            imageSelected = false
            applyPaymentLayout(paymentMethod, verifyType)
        }
    }

    /**
     * Delegates to deletePayment, which cancels gather.id. It is only reachable in edit mode,
     * where the delete button is visible and gather is set.
     */
    private fun requestDeleteConfirm() {
        deletePayment()
    }

    /**
     * A new bottom popup is built on every open. Each option sets paymentMethod, shows its own
     * section, updates the type label and rebuilds the watcher.
     */
    private fun showPaymentTypePicker() {
        val popupWindow = PopupWindow(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val root = LayoutInflater.from(this).inflate(R.layout.view_gathring_type_select, null)
        // The close icon dismisses the popup without changing the selection.
        root.findViewById<ImageView>(R.id.delete).setOnClickListener { popupWindow.dismiss() }
        // The bank option leaves imageSelected alone, because the watcher for method 1 receives
        // true whatever the image state.
        root.findViewById<TextView>(R.id.bank_card).setOnClickListener {
            paymentMethod = 1
            extraInfo = ""
            popupWindow.dismiss()

            findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.GONE
            findViewById<TextView>(ViewIds.paymentTypeText).setText(R.string.otc_trade_pay_bank)

            applyPaymentLayout(paymentMethod, verifyType)
        }
        // Shows the wallet section with only alipayNumInputView visible; the image flag is cleared
        // before the watcher is rebuilt.
        root.findViewById<TextView>(R.id.alipay).setOnClickListener {
            paymentMethod = 2
            extraInfo = ""
            popupWindow.dismiss()

            findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.paymentTypeText).setText(R.string.otc_trade_pay_alipay)
            findViewById<ClassicInputView>(ViewIds.alipayNumInputView).visibility = View.VISIBLE
            findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.GONE

            //每次图片重新选择
            imageSelected = false
            applyPaymentLayout(paymentMethod, verifyType)
        }
        // Same as the option above, with wxpayNumInputView shown instead of alipayNumInputView.
        root.findViewById<TextView>(R.id.wx).setOnClickListener {
            paymentMethod = 3
            extraInfo = ""
            popupWindow.dismiss()

            findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.paymentTypeText).setText(R.string.wechat)
            findViewById<ClassicInputView>(ViewIds.alipayNumInputView).visibility = View.GONE
            findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.GONE

            //每次图片重新选择
            imageSelected = false
            applyPaymentLayout(paymentMethod, verifyType)
        }
        // The pix option does not reset extraInfo; submitPayment sets it from pixCpfInputView for
        // method 4 anyway.
        root.findViewById<TextView>(ViewIds.pixOption).setOnClickListener {
            paymentMethod = 4
            popupWindow.dismiss()

            findViewById<LinearLayout>(ViewIds.bankCardLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.walletLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.pixLayout).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.paymentTypeText).setText(getString(R.string.otc_gather_payment_pix))

            applyPaymentLayout(paymentMethod, verifyType)
        }
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it; the
        // no-argument ColorDrawable is transparent. The popup spans the full width at the bottom
        // of rootLayout.
        popupWindow.setContentView(root)
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.showAtLocation(findViewById<RelativeLayout>(ViewIds.rootLayout), Gravity.BOTTOM, 0, 0)
    }

    @SuppressLint("CheckResult")
    private fun showImageSourceDialog() {

        // secondAction leads to the camera and firstAction to the gallery; each first asks for its
        // runtime permission.
        ComplainImageDialog(this).apply {
            secondAction = {
                requestCameraPermission()
            }
            firstAction = {
                requestGalleryPermission()
            }
        }.show()

    }

    private fun submitPayment() {
        // Every input is read here on the main thread, before the work moves to the io scheduler,
        // because views must not be touched from the background body.
        val cardNumber = findViewById<ClassicInputView>(ViewIds.CardNumberInputView).getInputValue()//银行卡号
        val alipayId = findViewById<ClassicInputView>(ViewIds.alipayNumInputView).getInputValue()//支付宝号
        val wxpayId = findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).getInputValue()//微信
        var account = findViewById<ClassicInputView>(ViewIds.pixIdInputView).getInputValue()//pix 账号
        val pixCpf = findViewById<ClassicInputView>(ViewIds.pixCpfInputView).getInputValue()//cpf
        val name = findViewById<ClassicInputView>(ViewIds.nameInputView).getInputValue()//姓名
        var bankName = ""//开户银行
        var bankBranch = ""//开户行
        // The code comes from whichever input matches verifyType at the moment submit is tapped.
        val verificationCode = if(verifyType == LoginRequest.TwoFaChannel.SMS) findViewById<AccountInputView>(ViewIds.verificationNumberInputView).inputValue else findViewById<AccountInputView>(ViewIds.verificationGoogle).inputValue

        // account starts as the pix id and is replaced for methods 1 to 3; any other value falls
        // into the else branch and is sent as pix with the CPF in extraInfo. For example,
        // paymentMethod 3 sends the wxpayNumInputView text with empty bank fields and an empty
        // extraInfo.
        when (paymentMethod) {//根据支付方式获取对应账号
            1 -> {
                bankName = findViewById<ClassicInputView>(ViewIds.openBack).getInputValue()
                bankBranch = findViewById<ClassicInputView>(ViewIds.openBackInputView).getInputValue()
                extraInfo = ""
                account = cardNumber
            }
            2 -> {
                extraInfo = ""
                account = alipayId
            }
            3 -> {
                extraInfo = ""
                account = wxpayId
            }
            else -> {
                extraInfo = pixCpf
            }
        }
        // Read-only copies of the locals for the background lambda. paymentMethod, picture,
        // extraInfo, verifyType and isAdding are still fields, read when the body runs on the io
        // thread.
        val finalAccount = account
        val finalBankName = bankName
        val finalBankBranch = bankBranch
        // The body runs on an io thread and calls blocking API methods directly. Anything they
        // throw is delivered by Observable.create to the error callback below.
        addDisposable(Observable.create(ObservableOnSubscribe<Any> {
            // Methods 1 and 4 send an empty picture. For 2 and 3, an empty picture triggers an
            // upload of imageFile, and the returned key is stored so a retry after a failed save
            // reuses it. For example, editing a wallet entry without a new image keeps
            // gather.picture and skips the upload, while picking an image first resets picture to
            // empty, so it gets uploaded.
            val newPicture = if (paymentMethod == 1 || paymentMethod == 4) {
                ""
            } else {
                if (TextUtils.isEmpty(picture)) {
                    picture = uploadImage(imageFile)
                }
                picture
            }
            paymentType =
                when (paymentMethod) {
                    1 -> {
                        OtcPaymentAccount.PaymentMethodType.BANK_CARD
                    }
                    2 -> {
                        OtcPaymentAccount.PaymentMethodType.ALIPAY
                    }
                    3 -> {
                        OtcPaymentAccount.PaymentMethodType.WECHAT
                    }
                    else -> {
                        OtcPaymentAccount.PaymentMethodType.PIX
                    }
                }
            // isAdding chooses between creating an account and updating gather.id. Both calls take
            // the same fields, the code and verifyType.
            if (isAdding) {
                saveNewPayment(
                    name,
                    finalAccount,
                    finalBankName,
                    finalBankBranch,
                    verificationCode,
                    newPicture,
                    extraInfo,
                    paymentType!!,
                    verifyType
                )
            } else {
                updatePayment(
                    gather.id,
                    name,
                    finalAccount,
                    finalBankName,
                    finalBankBranch,
                    verificationCode,
                    newPicture,
                    extraInfo,
                    paymentType!!,
                    verifyType
                )
            }
            // The success signal is emitted only if the subscriber has not been disposed, for
            // example by cancelling the loading dialog.
            if (!it.isDisposed) {
                it.onNext("Success")
            }
        }).share()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog!!.show()
                // doOnSubscribe runs on the subscribing thread, which is the main thread here
                // because submit starts from a click, so showing the dialog is allowed. Cancelling
                // the dialog disposes the chain, and doFinally dismisses the dialog when the chain
                // ends or is disposed.
                loadingDialog!!.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
            }
            .doFinally {
                loadingDialog!!.dismiss()
            }
            .subscribe({
                // Only the onNext signal is needed for success; the screen then closes.
                finish()
            }, {
                // When handleTokenExpiry returns true, the error counts as handled and no message
                // is shown. Otherwise the exception type and the HTTP error code select the
                // message.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    when (it) {
                        is UploadException -> {
                            // Upload failures land here rather than in the HTTP branch, because
                            // uploadImage replaces the original exception with UploadException.
                            showSuccessMessageRes(R.string.otc_payment_image_upload_failed, 1)
                        }
                        is HttpStatusException -> {
                            // Only the listed codes get their own strings, and 40306 also depends
                            // on verifyType; every other code goes to ErrorToaster.
                            when (it.errorCode) {
                                40014 -> {
                                    showSuccessMessageRes(R.string.submit_error_retry_later, 1)
                                }
                                //验证码错误
                                40306 -> {
                                    // A channel other than SMS or GA shows no message for this
                                    // code.
                                    when (verifyType) {
                                        LoginRequest.TwoFaChannel.SMS -> {
                                            showSuccessMessageRes(R.string.account_phone_verify_code_error, 1)
                                        }
                                        LoginRequest.TwoFaChannel.GA -> {
                                            showSuccessMessageRes(R.string.str_login_code_error_message, 1)
                                        }
                                        else -> {}
                                    }
                                }
                                //交易账号错误
                                40315 -> {
                                    showSuccessMessageRes(R.string.otc_transfer_account_error, 1)
                                }
                                40316 -> {
                                    // Uses the same string that deletePayment shows for this code.
                                    showSuccessMessage(getString(R.string.order_delete_error_code), 1)
                                }

                                else -> ErrorToaster.showError(it, this@GatherTypeActivity, null)
                            }
                        }
                        else -> ErrorToaster.showError(it, this@GatherTypeActivity, null)
                    }
                }
            })
        )
    }

    @SuppressLint("CheckResult")
    private fun deletePayment() {
        addDisposable(Observable.create(ObservableOnSubscribe<Any> {
            // The blocking delete call runs on the io scheduler, and any exception it throws
            // reaches the error callback.
            JaltanoApi.getInstance().deletePaymentAccount(gather.id)
            if (!it.isDisposed) {
                it.onNext("Success")
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog!!.show()
                // Loading-dialog handling is the same as in submitPayment: cancelling disposes the
                // request.
                loadingDialog!!.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
            }
            .doFinally {
                loadingDialog!!.dismiss()
            }
            .subscribe({
                // After a successful delete the screen closes.
                finish()
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    if (it is HttpStatusException) {
                        when (it.errorCode) {
                            // 40316 and 40317 have their own messages. Other errors go to
                            // ErrorToaster with an empty string as the third argument, where
                            // submitPayment passes null.
                            40316 -> showSuccessMessage(getString(R.string.order_delete_error_code), 1)
                            //删除收款方式数小于一
                            40317 -> showSuccessMessage(getString(R.string.str_otc_payment_delete_error_last_one), 1)
                            else -> ErrorToaster.showError(
                                it,
                                this@GatherTypeActivity,
                                ""
                            )
                        }
                    } else {
                        ErrorToaster.showError(
                            it,
                            this@GatherTypeActivity,
                            ""
                        )
                    }
                }
            })
        )
    }


    //发送验证码
    @SuppressLint("CheckResult")
    private fun requestVerifyCode() {
        // Both branches request an SMS code and differ only in the code type: add_otc_payment
        // while adding and modify_otc_payment while editing. The channel is SMS even when the GA
        // tab is active, because only the SMS input carries a send button.
        if (isAdding) {
            val type = CreateSendVerificationCodeInput.VerificationChannel.SMS
            addDisposable(
                AccountActions.submitChannelRequest(
                    type,
                    CreateSendVerificationCodeInput.VerificationCodeType.add_otc_payment
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { disposable ->
                        loadingDialog!!.show()
                        loadingDialog!!.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                    }
                    .doFinally { loadingDialog!!.dismiss() }
                    .subscribe({
                        // On success the countdown runs on the send button itself, and its
                        // disposable is registered with addDisposable like the request.
                        val view = findViewById<AccountInputView>(ViewIds.verificationNumberInputView)
                            .findViewById<TextView>(ViewIds.rightAction)
                        addDisposable(
                            VerificationCodeTimer(view).start()
                        )
                    }, {
                        // Errors not handled as token expiry are shown through ErrorToaster.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@GatherTypeActivity, null)
                        }
                    })
            )
        } else {
            val type = CreateSendVerificationCodeInput.VerificationChannel.SMS
            addDisposable(
                AccountActions.submitChannelRequest(
                    type,
                    CreateSendVerificationCodeInput.VerificationCodeType.modify_otc_payment
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { disposable ->
                        loadingDialog!!.show()
                        loadingDialog!!.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                    }
                    .doFinally { loadingDialog!!.dismiss() }
                    .subscribe({
                        val view = findViewById<AccountInputView>(ViewIds.verificationNumberInputView)
                            .findViewById<TextView>(ViewIds.rightAction)
                        addDisposable(
                            VerificationCodeTimer(view).start()
                        )
                    }, {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, this@GatherTypeActivity, null)
                        }
                    })
            )
        }
    }

    private fun uploadImage(file: File): String {
        // The key is fetched before the try, so a failure here reaches the caller as is rather
        // than as UploadException. The image is compressed into the cache before upload. The
        // upload call's result is not used; the key itself is returned and ends up in picture.
        val imageKey = JaltanoApi.getInstance().uploadImageKey
        try {
            JaltanoApi.getInstance().uploadPaymentPicture(imageKey, AccountActions.compressImageToCache(file))
        } catch (e: Exception) {
            throw UploadException()
        }
        return imageKey
    }

    //新增收款记录
    private fun saveNewPayment(
        name: String?,
        account: String?,
        bank: String?,
        bankExt: String?,
        verificationCode: String,
        picture: String?,
        extra: String?,
        paymentMethodType: OtcPaymentAccount.PaymentMethodType,
        verifyType: LoginRequest.TwoFaChannel
    ) {
        // Called from submitPayment's io body. Nothing is returned, so a failure can reach the
        // caller only as a thrown exception.
        JaltanoApi.getInstance().addPaymentAccount(
            name,
            account,
            bank,
            bankExt,
            verificationCode,
            picture,
            extra,
            paymentMethodType,
            verifyType
        )
    }

    //修改某条收款方式
    private fun updatePayment(
        id: String,
        name: String?,
        account: String?,
        bank: String?,
        bankExt: String?,
        verificationCode: String,
        picture: String?,
        extra: String?,
        paymentMethodType: OtcPaymentAccount.PaymentMethodType,
        verifyType: LoginRequest.TwoFaChannel
    ) {
        // Same arguments as saveNewPayment, plus the id of the account being edited, which
        // submitPayment takes from gather.
        JaltanoApi.getInstance().updatePaymentAccount(
            id,
            name,
            account,
            bank,
            bankExt,
            verificationCode,
            picture,
            extra,
            paymentMethodType,
            verifyType
        )

    }

    @SuppressLint("CheckResult")
    private fun requestGalleryPermission() {
        // Storage read permission is asked for before the system picker opens; request code 108 is
        // matched in onActivityResult. A denial shows the permission-failure message instead.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (granted) {
                    val intent = Intent() // 打开系统图库的意图
                    intent.action = Intent.ACTION_PICK  // 设置打开系统图库的Action
                    // 设置打开系统图库的类型为图片类型
                    intent.type = "image/*"
                    startActivityForResult(intent, 108)
                } else {
                    showSuccessMessage(getString(R.string.str_common_permission_acquisition_failed_message), 1)
                }
            }
    }

    @SuppressLint("CheckResult")
    private fun requestCameraPermission() {
        // Camera permission is asked for first; a denial shows the same permission-failure message
        // as the gallery path.
        rxPermissions.request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {
                    // A new cache file is created for every capture and kept in cameraFile, so
                    // onActivityResult can adopt it as imageFile.
                    cameraFile = AccountActions.createCacheTempFile()
                    val intent = Intent("android.media.action.IMAGE_CAPTURE")
                    if (Build.VERSION.SDK_INT >= 24) {
                        photoUri = FileProvider
                            .getUriForFile(
                                this, "$packageName.fileprovider",
                                cameraFile!!
                            )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        photoUri = Uri.fromFile(cameraFile)
                    }
                    // "output" is the value of MediaStore.EXTRA_OUTPUT and tells the camera where
                    // to write the full image; request code 109 is matched in onActivityResult.
                    intent.putExtra("output", photoUri)
                    startActivityForResult(intent, 109)
                } else {
                    showSuccessMessage(getString(R.string.str_common_permission_acquisition_failed_message), 1)
                }
            }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera result: the full image is already in cameraFile, so it becomes imageFile and is
        // previewed. Clearing picture makes the next submit upload it.
        if (requestCode == 109) {//拍照回调
            if (resultCode == Activity.RESULT_OK) {
                imageSelected = true
                applyPaymentLayout(paymentMethod, verifyType)
                findViewById<ImageView>(ViewIds.addImageButton).visibility = View.GONE //添加图片的icon
                findViewById<FrameLayout>(ViewIds.imageLayout).visibility = View.VISIBLE //照片view
                findViewById<ImageView>(ViewIds.deleteImageButton).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.addImageHint).visibility = View.GONE

                imageFile = cameraFile!!
                Glide.with(this@GatherTypeActivity)
                    .load(imageFile)
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                    )
                    .into(findViewById<ImageView>(ViewIds.uploadedImage))
                picture = ""
            }
        } else if (requestCode == 108) { //photo pick
            // Gallery result: the flag is set before copying and restored if the copy fails, so
            // the watcher only counts an image that was actually copied.
            if (resultCode == Activity.RESULT_OK) {
                val imageWasSelected = imageSelected
                imageSelected = true
                applyPaymentLayout(paymentMethod, verifyType)

                // The picked content is copied into a new cache file, so imageFile always points
                // to a local file that uploadImage and the viewer can open.
                val tempFileName = AccountActions.createCacheTempFile()
                var parcelFileDescriptor: ParcelFileDescriptor? = null
                var fileInputStream: FileInputStream? = null
                var fileOutputStream: FileOutputStream? = null
                try {
                    val dataUri: Uri = data!!.data!!
                    // From API 29 the Uri is opened through the ContentResolver's file descriptor;
                    // older versions resolve a filesystem path through FileUtils and open it
                    // directly.
                    if (Build.VERSION.SDK_INT >= 29) {
                        parcelFileDescriptor =
                            contentResolver.openFileDescriptor(dataUri, "r")!!
                        val fileDescriptor: FileDescriptor = parcelFileDescriptor.fileDescriptor
                        fileInputStream = FileInputStream(fileDescriptor)
                    } else {
                        val dataPath: String? = FileUtils.getRealPathFromUri(this, dataUri)
                        fileInputStream = FileInputStream(dataPath)
                    }
                    fileOutputStream = FileOutputStream(tempFileName)

                    val src: FileChannel = fileInputStream.channel
                    val dst: FileChannel = fileOutputStream.channel
                    // transferTo copies from offset 0 up to src.size() into the temp file.
                    src.transferTo(0, src.size(), dst)
                    fileInputStream.close()
                    fileOutputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    imageSelected = imageWasSelected
                    applyPaymentLayout(paymentMethod, verifyType)
                    tempFileName.delete()
                    return
                } finally {
                    // These closes also run after the explicit closes in the try; closing a
                    // FileInputStream or FileOutputStream that is already closed has no effect.
                    fileInputStream?.close()
                    fileOutputStream?.close()
                    parcelFileDescriptor?.close()
                }

                // imageFile switches to the new file only after a successful copy, and picture is
                // cleared below so the next submit uploads it.
                imageFile = tempFileName
                findViewById<ImageView>(ViewIds.addImageButton).visibility = View.GONE //添加图片的icon
                findViewById<FrameLayout>(ViewIds.imageLayout).visibility = View.VISIBLE //照片view
                findViewById<ImageView>(ViewIds.deleteImageButton).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.addImageHint).visibility = View.GONE


                Glide.with(this@GatherTypeActivity)
                    .load(imageFile)
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                    )
                    .into(findViewById<ImageView>(ViewIds.uploadedImage))
                picture = ""

            }
        }
    }


    //1 为银行卡 2 为支付宝 3 为微信 4 为 pix
    private fun applyPaymentLayout(paymentMethod: Int, verifyType: LoginRequest.TwoFaChannel) {
        // The name field is watched for every method. Each branch creates a new
        // InputValidationWatcher over the submit button with a Boolean fixed at this moment: true
        // for methods 1 and 4, imageSelected for 2 and 3. Because that Boolean is copied in,
        // callers must call this again whenever imageSelected, paymentMethod or verifyType
        // changes.
        val name = findViewById<ClassicInputView>(ViewIds.nameInputView).findViewById<EditText>(ViewIds.etInputValue)

        // For each method the two halves watch the same fields except the code input:
        // verificationNumberInputView for SMS and verificationGoogle otherwise. For example,
        // method 4 with GA watches the name, the pix id, the CPF and the GA code.
        if (verifyType == LoginRequest.TwoFaChannel.SMS) {
            // A paymentMethod outside 1 to 4 builds no new watcher.
            when (paymentMethod) {
                1 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), true).watch(
                        findViewById<ClassicInputView>(ViewIds.openBack).findViewById(ViewIds.etInputValue),
                        name,
                        findViewById<ClassicInputView>(ViewIds.CardNumberInputView).findViewById(ViewIds.etInputValue),
                        findViewById<AccountInputView>(ViewIds.verificationNumberInputView).findViewById(ViewIds.editInput)
                    )
                }
                2 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), imageSelected).watch(
                        name,
                        findViewById<AccountInputView>(ViewIds.verificationNumberInputView).findViewById(ViewIds.editInput),
                        findViewById<ClassicInputView>(ViewIds.alipayNumInputView).findViewById(ViewIds.etInputValue),
                    )
                }
                3 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), imageSelected).watch(
                        name,
                        findViewById<AccountInputView>(ViewIds.verificationNumberInputView).findViewById(ViewIds.editInput),
                        findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).findViewById(ViewIds.etInputValue),
                    )
                }
                4 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), true).watch(
                        name,
                        findViewById<ClassicInputView>(ViewIds.pixIdInputView).findViewById(ViewIds.etInputValue),
                        findViewById<ClassicInputView>(ViewIds.pixCpfInputView).findViewById(ViewIds.etInputValue),
                        findViewById<AccountInputView>(ViewIds.verificationNumberInputView).findViewById(ViewIds.editInput)
                    )
                }
            }
        } else {
            when (paymentMethod) {
                1 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), true).watch(
                        findViewById<ClassicInputView>(ViewIds.openBack).findViewById(ViewIds.etInputValue),
                        name,
                        findViewById<ClassicInputView>(ViewIds.CardNumberInputView).findViewById(ViewIds.etInputValue),
                        findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById(ViewIds.editInput)
                    )
                }
                2 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), imageSelected).watch(
                        name,
                        findViewById<ClassicInputView>(ViewIds.alipayNumInputView).findViewById(ViewIds.etInputValue),
                        findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById(ViewIds.editInput),
                    )
                }
                3 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), imageSelected).watch(
                        name,
                        findViewById<ClassicInputView>(ViewIds.wxpayNumInputView).findViewById(ViewIds.etInputValue),
                        findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById(ViewIds.editInput),
                    )
                }
                4 -> {
                    InputValidationWatcher(findViewById<TextView>(ViewIds.submitButton), true).watch(
                        name,
                        findViewById<ClassicInputView>(ViewIds.pixIdInputView).findViewById(ViewIds.etInputValue),
                        findViewById<ClassicInputView>(ViewIds.pixCpfInputView).findViewById(ViewIds.etInputValue),
                        findViewById<AccountInputView>(ViewIds.verificationGoogle).findViewById(ViewIds.editInput)
                    )
                }
            }
        }
    }

    /**
     * Both branches return super.onKeyDown, so the back key and every other key keep the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event)
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Like the other lifecycle overrides below, this only brackets the super call with the
     * instrumentation library's begin and end hooks.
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

    /**
     * The state monitor is told the activity stopped before super runs, mirroring onStart, which
     * reports the start before super.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
