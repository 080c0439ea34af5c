package com.jaltano.ui.account

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.orhanobut.hawk.Hawk
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation
import com.jaltano.ui.index.contract.ContractAmountInputView
import com.jaltano.ui.index.contract.UnitChangeDialog
import com.jaltano.account.FingerprintLoginActivity
import com.jaltano.account.AccountNavigator
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.account.session.store.AccountCredentials
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoConfig
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccessToken
import com.jaltano.model.EmailTwoFaVerifyRequest
import com.jaltano.model.MobileTwoFaVerifyRequest
import com.jaltano.model.LoginRequest
import com.jaltano.model.RegisterInput
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.ModifyAssetPinInput
import com.jaltano.model.SetOtpInput
import com.jaltano.model.VerifyCodeInput
import com.jaltano.model.UserProfile
import com.jaltano.model.KycInfo
import com.jaltano.model.VerificationResult
import com.jaltano.model.SecretResponse
import com.jaltano.model.RemainTimesInfo
import com.jaltano.model.TokenResult
import com.jaltano.model.QuotaLimit
import com.jaltano.otc.IOTCLoginStatus
import com.jaltano.otc.OTCApiException
import com.jaltano.util.ErrorToaster
import com.jaltano.util.FingerprintHelper
import com.jaltano.util.RsaUtils
import com.jaltano.util.formatTruncated
import com.jaltano.util.truncateScale

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.ExecutionException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.startActivity

import one.big.R

/**
 * 登录
 */
fun login(
    identity: String,
    password: String,
    encryptPassword: String,
    twoFaChannel: LoginRequest.TwoFaChannel? = null,
    otp: String? = null,
    nationalCode: String? = null,
    quid: String? = null,
    verifyToken: String? = null
): Observable<VerificationResult> {
    return Single.create<VerificationResult> { emitter ->
        sendLogin(quid, identity, password, encryptPassword, twoFaChannel, otp, verifyToken, nationalCode, emitter)
    }.toObservable()
}

/**
 * 执行登录请求
 */
private fun sendLogin(
    quid: String?,
    identity: String,
    password: String,
    encryptPassword: String,
    twoFaChannel: LoginRequest.TwoFaChannel?,
    otp: String?,
    verifyToken: String?,
    nationalCode: String?,
    observer: SingleEmitter<VerificationResult>
) {
    val it = JaltanoApi.getInstance().login(
        quid,
        LoginRequest.LoginRequestBuilder()
            .setIdentity(identity)
            .setPassword(password)
            .setEncryptedPassword(encryptPassword)
            .setTwoFaChannel(twoFaChannel)
            .setTwoFaCode(otp)
            .setUnusualVerificationToken(verifyToken)
            .setNationCode(nationalCode)
            .build()
    )

    when {
        !observer.isDisposed -> observer.onSuccess(it)
    }
}

/**
 * 获取记录
 */
fun fetchRecords(
    type: CreateSendVerificationCodeInput.VerificationCodeType
): Observable<List<VerificationResult.VerificationChannel>> {
    return Single.create<List<VerificationResult.VerificationChannel>> { emitter ->
        val it = JaltanoApi.getInstance().getVerification(type, null, null)

        when {
            !emitter.isDisposed -> emitter.onSuccess(it)
        }
    }.toObservable()
}

/**
 * 发送
 */
fun sendChannelRequest(
    channel: CreateSendVerificationCodeInput.VerificationChannel,
    type: CreateSendVerificationCodeInput.VerificationCodeType,
    email: String? = null,
    nationalCode: String? = null,
    phoneNumber: String? = null,
    otp: String? = null,
    quid: String? = null
): Observable<Any> {
    return Single.create<Any> { emitter ->
        JaltanoApi.getInstance().createVerification(
            quid,
            CreateSendVerificationCodeInput.CreateSendVerificationCodeInputBuilder()
                .withChannel(channel)
                .withType(type)
                .withEmail(email)
                .withNationCode(nationalCode)
                .withMobile(phoneNumber)
                .withToken(otp)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable()
}

/**
 * 提交请求
 */
fun submitChannelRequest(
    type: CreateSendVerificationCodeInput.VerificationCodeType,
    nationalCode: String? = null,
    phoneNumber: String? = null,
    otp: String? = null,
    quid: String? = null
): Observable<Any> {
    return Single.create<Any> { emitter ->
        JaltanoApi.getInstance().requestVoiceVerification(
            quid,
            CreateSendVerificationCodeInput.CreateSendVerificationCodeInputBuilder()
                .withType(type)
                .withNationCode(nationalCode)
                .withMobile(phoneNumber)
                .withToken(otp)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Verify verification code observable.
 *
 * @param type the scene
 * @param code the verification code
 * @param email the email
 * @param nationalCode the national code
 * @param phoneNumber the phone number
 * @return the observable
 */
fun verifyOtp(
    type: VerifyCodeInput.VerifyCodeScene,
    code: String,
    email: String? = null,
    nationalCode: String? = null,
    phoneNumber: String? = null
): Observable<AccessToken> {
    return Single.create<AccessToken> { emitter ->
        val it = JaltanoApi.getInstance().verifyIdentity(
            VerifyCodeInput.VerifyCodeInputBuilder()
                .withType(type)
                .withCode(code)
                .withEmail(email)
                .withNationCode(nationalCode)
                .withMobile(phoneNumber)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess(it)
        }
    }.toObservable()
}

/**
 * Register observable.
 *
 * @param type the register type
 * @param email the email
 * @param nationalCode the national code
 * @param phoneNumber the phone number
 * @param password the password
 * @param encryptPassword the encrypted password
 * @param verifyToken the verify token
 * @param inviteCode the invite code
 * @return the observable
 */
fun register(
    type: RegisterInput.RegisterType,
    email: String?,
    nationalCode: String?,
    phoneNumber: String?,
    password: String,
    encryptPassword: String,
    verifyToken: String,
    inviteCode: String?
): Observable<TokenResult> {
    return Single.create<TokenResult> { emitter ->
        val it = JaltanoApi.getInstance().register(
            RegisterInput.RegisterInputBuilder()
                .withRegisterType(type)
                .withEmail(email)
                .withNationCode(nationalCode)
                .withMobile(phoneNumber)
                .withPassword(password)
                .withEncryptedPassword(encryptPassword)
                .withVerificationToken(verifyToken)
                .withInvitationCode(inviteCode)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess(it)
        }
    }.toObservable()
}

/**
 * Fetch user info observable.
 *
 * @param refresh whether to store the fetched user in the session
 * @return the observable
 */
fun fetchUserInfo(refresh: Boolean = false): Observable<UserProfile> {
    return Single.create<UserProfile> { emitter ->
        val it = JaltanoApi.getInstance().getProfile()

        when {
            !emitter.isDisposed -> emitter.onSuccess(it)
        }
    }.observeOn(AndroidSchedulers.mainThread()).map {
        when {
            refresh -> AccountSessionManager.getInstance().saveAccount(AccountCredentials(it, JaltanoConfig.getAuthToken()))
        }

        return@map it
    }.toObservable()
}

/**
 * Fetch account secret observable.
 *
 * @return the observable
 */
fun fetchAccountSecret(): Observable<SecretResponse> {
    return Single.create<SecretResponse> { emitter ->
        val it = JaltanoApi.getInstance().createOtp()

        when {
            !emitter.isDisposed -> emitter.onSuccess(it)
        }
    }.toObservable()
}

/**
 * Bind otp observable.
 *
 * @param channel the two factor channel
 * @param twoFactorCode the two factor code
 * @param secret the secret
 * @param otpCode the otp code
 * @return the observable
 */
fun bindOtp(
    channel: LoginRequest.TwoFaChannel,
    twoFactorCode: String,
    secret: String,
    otpCode: String
): Observable<String> {
    return Single.create<String> { emitter ->
        JaltanoApi.getInstance().updateOtp(
            SetOtpInput.SetOtpInputBuilder()
                .withTwoFaChannel(channel)
                .withTwoFaCode(twoFactorCode)
                .withSecret(secret)
                .withOtpCode(otpCode)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable()
}

/**
 * Fetch order detail observable.
 *
 * @param orderSerial the order serial
 * @return the observable emitting the order detail and the OTC markets
 */
fun fetchOrderDetail(orderSerial: String): Observable<Array<Any>> {
    return Single.create<Array<Any>> { emitter ->
        val it = JaltanoConfig.getOtcApi().getOrderDetail(orderSerial)
        val markets = JaltanoApi.getInstance().getOtcMarketList(true)

        when {
            !emitter.isDisposed -> emitter.onSuccess(arrayOf<Any>(it, markets))
        }
    }.toObservable()
}

/**
 * Refresh OTC login status.
 *
 * @param token the token
 * @param saveStatus whether to store the login status in the session
 * @param saveToken whether to store the OTC token
 * @param ignoreError whether errors are swallowed
 * @param async whether to run on a new thread
 */
fun refreshLoginStatus(
    token: String,
    saveStatus: Boolean = true,
    saveToken: Boolean = true,
    ignoreError: Boolean = true,
    async: Boolean = true
) {
    when {
        AccountSessionManager.getInstance().isOtcDisabled() -> return
    }

    when {
        !async -> updateLoginStatusSync(token, saveStatus, saveToken, ignoreError)
        else -> Thread {
            updateLoginStatusSync(
                token, saveStatus, saveToken, ignoreError
            )
        }.start()
    }
}

/**
 * Queries the OTC login status and stores it; on an invalid token the OTC login is cleared.
 *
 * @param token the token
 * @param saveStatus whether to store the login status in the session
 * @param saveToken whether to store the OTC token
 * @param ignoreError whether errors are swallowed
 */
private fun updateLoginStatusSync(
    token: String,
    saveStatus: Boolean,
    saveToken: Boolean,
    ignoreError: Boolean
) {
    try {
        val loginStatus = JaltanoConfig.getOtcApi().getLoginStatus(token)

        when {
            AccountSessionManager.getInstance().isLogin() -> {
                when {
                    saveStatus -> AccountSessionManager.getInstance().updateOtcLoginStatus(loginStatus, false)
                }

                when {
                    saveToken -> JaltanoConfig.setOtcToken(loginStatus.token)
                }
            }
        }
    } catch (e: java.lang.Exception) {
        when (e) {
            is OTCApiException -> when {
                (e.errorCode == 400001 || e.errorCode == 400002) && AccountSessionManager.getInstance()
                    .isLogin() -> {
                    AccountSessionManager.getInstance().updateOtcLoginStatus(null, true)

                    JaltanoConfig.setOtcToken(null)
                }
            }
        }

        when {
            !ignoreError -> throw e
        }
    }
}

/**
 * Creates a temporary jpg file in the cache directory.
 *
 * @return the file
 */
fun createCacheTempFile(): File {
    val file = File("" + AppHolder.app.getCacheDir() + File.separator + "")
    file.mkdirs()
    return File.createTempFile("", ".jpg", file)
}

/**
 * Use to compress image file.
 *
 * @param file the file
 * @return the file
 * @throws FileNotFoundException the file not found exception
 */
@Throws(FileNotFoundException::class)
fun compressImage(file: File): File {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // get image info
    NBSBitmapFactoryInstrumentation.decodeFile(file.absolutePath, options)
    // calculate scale
    options.inSampleSize = calculateInSampleSize(options, 1280, 720)
    options.inJustDecodeBounds = false
    val src = NBSBitmapFactoryInstrumentation.decodeFile(file.absolutePath, options)
    val output = ByteArrayOutputStream()
    var quality = 95
    src.compress(Bitmap.CompressFormat.JPEG, quality, output)
    while (output.toByteArray().size / 1024 > 1024) {
        //If  larger than 1024, continue to compress
        output.reset()
        quality -= 5
        src.compress(Bitmap.CompressFormat.JPEG, quality, output)
    }

    val result = createCacheTempFile()
    val fos = FileOutputStream(result)
    output.writeTo(fos)
    output.close()
    fos.close()
    src.recycle()
    return result
}

/**
 * Calculate in sample size int.
 *
 * @param options the options
 * @param reqWidth the req width
 * @param reqHeight the req height
 * @return the int
 */
private fun calculateInSampleSize(
    options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
): Int {
    val height = options.outHeight
    val width = options.outWidth
    var inSampleSize = 1
    when {
        height > reqHeight || width > reqWidth -> {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
    }

    return inSampleSize
}

/**
 * Send upload image observable.
 *
 * @param reqId the request id
 * @param type the photo side
 * @param file the file
 * @return the observable
 */
fun sendUploadImage(reqId: String, type: PhotoSide, file: File): Observable<Any> {
    return Single.create<Any> { emitter ->
        val compressed = compressImage(file)

        JaltanoApi.getInstance().uploadKycAttachment(
            RequestBody.create(
                "text/plain".toMediaTypeOrNull(),
                when (type) {
                    PhotoSide.portrait -> "portrait"
                    PhotoSide.front -> "front"
                    PhotoSide.back -> "back"
                }
            ),
            MultipartBody.Part.createFormData(
                "file",
                compressed.name,
                RequestBody.create("image/*".toMediaTypeOrNull(), compressed)
            )
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable()
}

/**
 * Change pin observable.
 *
 * @param originAssetPin the origin asset pin, null when no pin is set yet
 * @param newPin the new asset pin
 * @param twoFactorChannel the two factor channel
 * @param twoFactorCode the two factor code
 * @return the observable
 */
fun changePin(
    originAssetPin: String?, newPin: String, twoFactorChannel: LoginRequest.TwoFaChannel,
    twoFactorCode: String
): Observable<Any> {
    val input = ModifyAssetPinInput.ModifyAssetPinInputBuilder()
        .withOldAssetPin(originAssetPin)
        .withEncryptedOldAssetPin(when {
            originAssetPin == null -> null
            else -> originAssetPin.encryptData()
        })
        .withAssetPin(newPin)
        .withEncryptedAssetPin(newPin.encryptData())
        .withTwoFaChannel(twoFactorChannel)
        .withTwoFaCode(twoFactorCode)
        .build()

    return Single.create<Any> { observer ->
        sendChangePin(originAssetPin, input, observer)
    }.toObservable()
}

/**
 * Sends the pin request: sets a new pin when there is no origin pin, otherwise modifies it.
 *
 * @param originAssetPin the old pin, null when no pin is set yet
 * @param input The modifyAssetPinInput object containing new pin and other details.
 * @param observer The observer to be notified of success.
 */
private fun sendChangePin(
    originAssetPin: String?,
    input: ModifyAssetPinInput,
    observer: SingleEmitter<Any>
) {
    when {
        originAssetPin == null -> JaltanoApi.getInstance().createPin(input)
        else -> JaltanoApi.getInstance().updatePin(input)
    }

    when {
        !observer.isDisposed -> observer.onSuccess("success")
    }
}

/**
 * Bind email observable.
 *
 * @param email the email
 * @param verifyCode the email code
 * @param channel the channel
 * @param twoFactorCode the two factor code
 * @return the observable
 */
fun bindEmail(
    email: String,
    verifyCode: String,
    channel: LoginRequest.TwoFaChannel,
    twoFactorCode: String
): Observable<Any> {
    return Single.create<Any> { emitter ->
        JaltanoApi.getInstance().bindEmail(
            EmailTwoFaVerifyRequest.EmailTwoFaVerifyRequestBuilder()
                .setEmail(email)
                .setVerificationCode(verifyCode)
                .setTwoFaChannel(channel)
                .setTwoFaCode(twoFactorCode)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable()
}

/**
 * Bind phone observable.
 *
 * @param phone the phone
 * @param nationCode the nation code
 * @param verifyCode the phone code
 * @param channel the channel
 * @param twoFactorCode the two factor code
 * @return the observable
 */
fun bindPhone(
    phone: String,
    nationCode: String,
    verifyCode: String,
    channel: LoginRequest.TwoFaChannel,
    twoFactorCode: String
): Observable<Any> {
    return Single.create<Any> { emitter ->
        JaltanoApi.getInstance().bindMobile(
            MobileTwoFaVerifyRequest.MobileTwoFaVerifyRequestBuilder()
                .setMobile(phone)
                .setNationCode(nationCode)
                .setVerificationCode(verifyCode)
                .setTwoFaChannel(channel)
                .setTwoFaCode(twoFactorCode)
                .build()
        )

        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable()
}

/**
 * Compress image to cache file.
 *
 * @param file the file
 * @return the file
 * @throws IOException the io exception
 */
@Throws(IOException::class)
fun compressImageToCache(file: File): File {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // Get image information
    NBSBitmapFactoryInstrumentation.decodeFile(file.absolutePath, options)
    // calculate scale
    options.inSampleSize = calculateInSampleSize(options, 1280, 720)
    options.inJustDecodeBounds = false
    val src = NBSBitmapFactoryInstrumentation.decodeFile(file.absolutePath, options)
    val output = ByteArrayOutputStream()
    var quality = 95
    src.compress(Bitmap.CompressFormat.JPEG, quality, output)
    while (output.toByteArray().size / 1024 > 1024) {
        // If larger than 1024, continue to compress
        output.reset()
        quality -= 5
        src.compress(Bitmap.CompressFormat.JPEG, quality, output)
    }

    val result = createCacheImageFile()
    val fos = FileOutputStream(result)
    output.writeTo(fos)
    output.close()
    fos.close()
    src.recycle()
    return result
}

/**
 * Create cache image file file.
 * Use to create file in cache directory
 *
 * @return the file
 */
fun createCacheImageFile(): File {
    val file = File("" + AppHolder.app.getCacheDir() + File.separator + "")
    file.mkdirs()
    return File.createTempFile("", ".jpg", file)
}

/**
 * Download image file.
 *
 * @param url the url
 * @return the file
 * @throws InterruptedException the interrupted exception
 * @throws ExecutionException   the execution exception
 */
@Throws(InterruptedException::class, ExecutionException::class)
fun downloadImage(url: String): File {
    return Glide.with(AppHolder.app).downloadOnly().load(url).submit().get()
}

/**
 * Format decimal string.
 * Use to format number
 *
 * @param number the number
 * @param scale the scale
 * @return the string
 */
fun formatDecimal(number: String, scale: Int): String {
    return formatAmount(BigDecimal(number), scale)
}

/**
 * Format amount string.
 *
 * @param number the number
 * @param scale the scale
 * @return the string
 */
fun formatAmount(number: BigDecimal, scale: Int): String {
    return number.setScale(scale, BigDecimal.ROUND_DOWN).toPlainString()
}

/**
 * Encrypt data string.
 *
 * @return the encrypted string
 */
fun String.encryptData(): String {
    return RsaUtils.encryptRsa(this)
}

/**
 * Fetch asset detail observable.
 *
 * @param assetUuid the asset uuid
 * @return the observable
 */
fun fetchAssetDetail(assetUuid: String): Observable<QuotaLimit> {
    return Single.create<QuotaLimit> { emitter ->
        val details = JaltanoApi.getInstance().getQuotaLimit(assetUuid)
        when {
            !emitter.isDisposed -> emitter.onSuccess(details)
        }
    }.toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Logs in to OTC when required, otherwise runs the ready action at once.
 *
 * @param readyAction the action run when the OTC login is ready
 * @param errorAction the action run on failure
 * @return the disposable
 */
fun checkOtcLogin(readyAction: (() -> Unit)? = null, errorAction: ((Throwable) -> Unit)? = null): Disposable {
    val setting = AccountSessionManager.getInstance().otcSetting
    return if (setting == null || setting.loginRequired) {
        Single.create<IOTCLoginStatus> { emitter ->
            val api = JaltanoConfig.getOtcApi()
            val status = api.getLoginStatus(AccountSessionManager.getInstance().token)

            when {
                !emitter.isDisposed -> emitter.onSuccess(status)
            }
        }.toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            AccountSessionManager.getInstance().updateOtcLoginStatus(it, false)

            JaltanoConfig.setOtcToken(it.token)

            readyAction?.invoke()
        }, {
            errorAction?.invoke(it)
        })
    } else {
        readyAction?.invoke()
        Observable.empty<Any>().subscribe()
    }
}

/**
 * Returns true when logged in without an app lock; otherwise opens gesture or fingerprint
 * verification (the login page where the device has no fingerprint), or the login page when
 * logged out.
 */
fun isLoginSecured(act: Activity, nextTask: (() -> Unit)? = null): Boolean {
    val keyguardManager = act.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val isKeyguardSecure = keyguardManager.isKeyguardSecure()
    var isSupportFingerprint = false
    if (isKeyguardSecure) {
        isSupportFingerprint =
            FingerprintHelper.isHardwareAvailable(act) && FingerprintHelper.hasEnrolledFingerprints(act)
    }
    val isLockEnabled = AccountSessionManager.getInstance().isLockEnabled()
    if (AccountSessionManager.getInstance().isLogin()) {
        if (!isLockEnabled) {
            nextTask?.invoke()
            return true
        } else {
            val isGesture = Hawk.get("isGesture", false) as Boolean
            if (isGesture) {
                act.startActivity(
                    Intent(
                        act,
                        OperatGesturesPasswordActivity::class.java
                    ).putExtra(
                        "",
                        OperatGesturesPasswordActivity.GesturesPassword.LOGINVERIFICATION
                    )
                )
            } else {
                if (isSupportFingerprint) {
                    act.startActivity<FingerprintLoginActivity>()
                } else {
                    AccountNavigator.navigateToLogin(act, true)
                }
            }
        }
    } else {
        AccountNavigator.redirectToLogin(act)
    }
    return false
}

fun fetchUserSettings(activity: Activity, callback: (info: RemainTimesInfo) -> Unit) {
    val progressDialog = LoadingDialog(activity)
    progressDialog.setCanceledOnTouchOutside(false)
    Single.create<RemainTimesInfo> { emitter ->
        val quota = JaltanoApi.getInstance().getAssetPinFreezing()
        when {
            !emitter.isDisposed -> emitter.onSuccess(quota)
        }
    }.toObservable().subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { disposable ->
            progressDialog.show()
            progressDialog.setOnCancelListener(DialogInterface.OnCancelListener {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            })
        }.doFinally({ progressDialog.dismiss() })
        .subscribe(Consumer {
            callback.invoke(it)
        }, Consumer {
            if (!TokenExpiryHandler.handleTokenExpiry(it))
                ErrorToaster.showError(it, activity, null)
        })
}

/**
 * 电话号码可点击拨号
 */
fun linkifyPhone(activity: Activity, textView: TextView, text: String) {
    val spannableBuilder = SpannableString(text)

    val matcher = Patterns.PHONE.matcher(text)
    while (matcher.find()) {
        val phoneNumber = matcher.group()
        val start = matcher.start()
        val end = matcher.end()
        spannableBuilder.setSpan(ForegroundColorSpan(Color.parseColor("")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_DIAL).setData(Uri.parse("" + phoneNumber))
                    .let {
                        when {
                            it.resolveActivity(activity.packageManager) == null -> null
                            else -> it
                        }
                    }
                intent?.let { activity.startActivity(it) }
            }
        }
        spannableBuilder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    textView.setText(spannableBuilder)
    textView.movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Whether the primary unit is CONTRACT.
 */
fun isPrimaryContractMode(): Boolean {
    return UnitChangeDialog.getAmountType() == ContractAmountInputView.UnitType.CONTRACT
}

/**
 * Whether the secondary unit is CONTRACT.
 */
fun isSecondaryContractMode(): Boolean {
    return UnitChangeDialog.getCoinAmountType() == ContractAmountInputView.UnitType.CONTRACT
}

/**
 * 获取用户信息，未绑定手机时跳转绑定页面。
 */
fun fetchUserInfo(act: BaseActivity, nextTask: ((user: UserProfile) -> Unit)? = null) {
    val progressDialog = LoadingDialog(act)
    progressDialog.setCanceledOnTouchOutside(false)
    act.addDisposable(fetchUserInfo(false)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { disposable ->
            progressDialog.show()
            progressDialog.setOnCancelListener(DialogInterface.OnCancelListener {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            })
        }.subscribe(Consumer { customer ->
            nextTask?.invoke(customer)
            if (customer.mobile.isNullOrBlank()) {
                act.addDisposable(fetchRecords(CreateSendVerificationCodeInput.VerificationCodeType.bind_mobile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { disposable ->
                        progressDialog.setOnCancelListener(DialogInterface.OnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        })
                    }.doFinally({ progressDialog.dismiss() })
                    .subscribe(Consumer {
                        act.startActivity<BindEmailPhoneActivity>("two_factor" to ArrayList(it), "type" to BindEmailPhoneActivity.BindType.MOBILE)
                    }, Consumer {
                        if (!TokenExpiryHandler.handleTokenExpiry(it))
                            ErrorToaster.showError(it, act, "")
                    }))
            } else {
                progressDialog.dismiss()
            }
        }, Consumer {
            progressDialog.dismiss()
            if (!TokenExpiryHandler.handleTokenExpiry(it))
                ErrorToaster.showError(it, act, "")
        }))
}

fun getStringOrDefault(str: String, defaultStr: String): String {
    return when {
        str.isBlank() -> null
        else -> str
    }?.let { it.formatTruncated(8, false) } ?: defaultStr
}

fun formatScaled(decimal: BigDecimal): String = decimal.truncateScale(8).toPlainString()

fun withdraw(act: BaseActivity, guid: String, nextTask: (() -> Unit)? = null) {
    val progressDialog = LoadingDialog(act)
    progressDialog.setCanceledOnTouchOutside(false)
    act.addDisposable(Single.create<Any> { emitter ->
        JaltanoApi.getInstance().getWithdrawal(guid)
        when {
            !emitter.isDisposed -> emitter.onSuccess("success")
        }
    }.toObservable().subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { disposable ->
            progressDialog.show()
            progressDialog.setOnCancelListener(DialogInterface.OnCancelListener {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            })
        }
        .doFinally({ progressDialog.dismiss() })
        .subscribe(Consumer {
            nextTask?.invoke()
        }, Consumer {
            ErrorToaster.showError(it, act, act.getString(R.string.str_withdraw_failure))
        }))
}

fun isRoeMarkPriceEnabled(): Boolean = "contract_roe_mark_price" == Hawk.get("contract_roe_base_unit", "contract_roe_mark_price")


fun isKycPassed(): Boolean {
    val session = AccountSessionManager.getInstance()
    val disabled = session.otcSetting.disabled
    val isKycPassed = !disabled &&
            session.customer.kycState != KycInfo.KycState.PENDING &&
            session.customer.kycState != KycInfo.KycState.SUBMITTED &&
            session.customer.kycState != KycInfo.KycState.REJECTED &&
            !session.customer.mobile.isNullOrBlank() &&
            session.customer.isVerified()
    return isKycPassed
}

/**
 * 协议一
 */
fun isFirstAgreementAccepted() = AccountSessionManager.getInstance().isLogin() && AccountSessionManager.getInstance().customer.contractAgreementStatus == UserProfile.ContractAgreementStatus.AGREED

/**
 * 协议二
 */
fun isSecondAgreementAccepted() =
    AccountSessionManager.getInstance().isLogin() && AccountSessionManager.getInstance().customer.leverageAgreementStatus == UserProfile.LeverageAgreementStatus.AGREED

fun checkLoginSecured(act: Activity): Boolean {
    return isLoginSecured(act)
}

fun refreshOtcLoginStatus(token: String) {
    refreshLoginStatus(token)
}

/**
 * Runs [nextTask] once the login is secured (logged in, app lock passed); otherwise opens the
 * lock verification or the login page.
 */
fun checkSecurityAndLogin(act: Activity, nextTask: () -> Unit) {
    isLoginSecured(act, nextTask)
}

/**
 * Same check as [isLoginSecured] without a follow-up task.
 */
fun checkLogin(act: Activity): Boolean {
    return isLoginSecured(act)
}

/**
 * Logs in to OTC when required and then runs [readyAction]; errors go to [errorAction].
 */
fun loginOtc(readyAction: (() -> Unit)? = null, errorAction: ((Throwable) -> Unit)? = null): Disposable {
    return checkOtcLogin(readyAction, errorAction)
}

/**
 * Whether the OTC user has finished the OTC set-up (name and phone initialised).
 */
fun isOtcUserActive(): Boolean {
    val session = AccountSessionManager.getInstance()
    if (!session.isLogin()) return false
    val status: IOTCLoginStatus = session.otcLoginStatus ?: return false
    return !status.shouldInitName && !status.shouldInitPhone
}

/**
 * Sends the reset-password verification code to the email or the phone given as identity.
 */
fun sendResetPassword(
    channel: CreateSendVerificationCodeInput.VerificationChannel,
    type: CreateSendVerificationCodeInput.VerificationCodeType,
    nation_code: String?,
    identity: String,
    integration_identity: String? = null,
    turingTokenResponse: String? = null
): Observable<Any> {
    val isEmail = channel == CreateSendVerificationCodeInput.VerificationChannel.EMAIL
    return sendChannelRequest(
        channel,
        type,
        email = if (isEmail) identity else null,
        nationalCode = if (isEmail) null else nation_code,
        phoneNumber = if (isEmail) null else identity,
        otp = integration_identity?.takeIf { it.isNotBlank() && it != identity },
        quid = turingTokenResponse?.takeIf { it.isNotBlank() }
    )
}

/** [isLoginSecured] for a fragment's host screen. */
fun androidx.fragment.app.Fragment.isLoginSecured(nextTask: (() -> Unit)? = null): Boolean =
    isLoginSecured(requireActivity(), nextTask)

/**
 * Fetches the profile on [this] screen, runs [nextTask] with it and, when no mobile number is bound
 * yet, opens the binding screen.
 */
@JvmName("fetchUserInfoOf")
fun BaseActivity.fetchUserInfo(nextTask: ((user: UserProfile) -> Unit)? = null) {
    fetchUserInfo(this, nextTask)
}

/** Same as [fetchUserInfo] on a screen: the account settings flow starts from the profile. */
fun BaseActivity.fetchUserSettings(nextTask: ((user: UserProfile) -> Unit)? = null) {
    fetchUserInfo(this, nextTask)
}

/**
 * Callers' entry point: `AccountActions.x(...)` from Kotlin and Java. Each member hands over to the
 * file's function of the same job.
 */
object AccountActions {
    @JvmStatic
    fun checkSecurityAndLogin(act: Activity, nextTask: () -> Unit) = com.jaltano.ui.account.checkSecurityAndLogin(act, nextTask)

    @JvmStatic
    @JvmOverloads
    fun isLoginSecured(act: Activity, nextTask: (() -> Unit)? = null): Boolean = com.jaltano.ui.account.isLoginSecured(act, nextTask)

    @JvmStatic
    fun isPrimaryContractMode(): Boolean = com.jaltano.ui.account.isPrimaryContractMode()

    @JvmStatic
    fun isSecondaryContractMode(): Boolean = com.jaltano.ui.account.isSecondaryContractMode()

    @JvmStatic
    fun getStringOrDefault(str: String, defaultStr: String): String = com.jaltano.ui.account.getStringOrDefault(str, defaultStr)

    /** Sends a verification code over [channel]; [gt3Validation] is the captcha header value. */
    @JvmStatic
    fun submitChannelRequest(
        channel: CreateSendVerificationCodeInput.VerificationChannel,
        type: CreateSendVerificationCodeInput.VerificationCodeType,
        email: String? = null,
        nationCode: String? = null,
        phone: String? = null,
        token: String? = null,
        gt3Validation: String? = null
    ): Observable<Any> = sendChannelRequest(channel, type, email, nationCode, phone, token, gt3Validation)

    /** Requests a voice verification code. */
    @JvmStatic
    fun postTypeRequest(
        type: CreateSendVerificationCodeInput.VerificationCodeType,
        nationCode: String? = null,
        phone: String? = null,
        token: String? = null,
        gt3Validation: String? = null
    ): Observable<Any> = com.jaltano.ui.account.submitChannelRequest(type, nationCode, phone, token, gt3Validation)

    @JvmStatic
    fun sendVerificationCode(
        verificationChannel: CreateSendVerificationCodeInput.VerificationChannel,
        verificationCodeType: CreateSendVerificationCodeInput.VerificationCodeType
    ): Observable<Any> = sendChannelRequest(verificationChannel, verificationCodeType)

    @JvmStatic
    fun changePin(
        oldPin: String?,
        newPin: String,
        loginTwoFactorType: LoginRequest.TwoFaChannel,
        loginTwoFactorCode: String
    ): Observable<Any> = com.jaltano.ui.account.changePin(oldPin, newPin, loginTwoFactorType, loginTwoFactorCode)

    @JvmStatic
    fun requestVerificationCode(
        channel: CreateSendVerificationCodeInput.VerificationChannel,
        type: CreateSendVerificationCodeInput.VerificationCodeType
    ): Observable<Any> = sendChannelRequest(channel, type)

    @JvmStatic
    fun requestVerification(type: CreateSendVerificationCodeInput.VerificationCodeType): Observable<List<VerificationResult.VerificationChannel>> = fetchRecords(type)

    @JvmStatic
    fun fetchVerificationChannels(type: CreateSendVerificationCodeInput.VerificationCodeType): Observable<List<VerificationResult.VerificationChannel>> = fetchRecords(type)

    @JvmStatic
    fun fetchRecords(type: CreateSendVerificationCodeInput.VerificationCodeType): Observable<List<VerificationResult.VerificationChannel>> = com.jaltano.ui.account.fetchRecords(type)

    @JvmStatic
    fun encryptData(data: String): String = data.encryptData()

    @JvmStatic
    fun encryptPin(pin: String): String = pin.encryptData()

    @JvmStatic
    @JvmOverloads
    fun fetchCustomer(refresh: Boolean = false): Observable<UserProfile> = fetchUserInfo(refresh)

    @JvmStatic
    @JvmOverloads
    fun formatAmount(number: BigDecimal, scale: Int = 8): String = com.jaltano.ui.account.formatAmount(number, scale)

    @JvmStatic
    fun formatScaled(decimal: BigDecimal): String = com.jaltano.ui.account.formatScaled(decimal)

    @JvmStatic
    @JvmOverloads
    fun refreshLoginStatus(
        token: String,
        saveStatus: Boolean = true,
        saveToken: Boolean = true,
        ignoreError: Boolean = true,
        async: Boolean = true
    ) = com.jaltano.ui.account.refreshLoginStatus(token, saveStatus, saveToken, ignoreError, async)

    @JvmStatic
    fun refreshLoginStatusDefault(token: String) = refreshOtcLoginStatus(token)

    @JvmStatic
    fun createCacheImageFile(): File = com.jaltano.ui.account.createCacheImageFile()

    @JvmStatic
    fun createCacheTempFile(): File = com.jaltano.ui.account.createCacheTempFile()

    @JvmStatic
    fun compressImage(file: File): File = com.jaltano.ui.account.compressImage(file)

    @JvmStatic
    fun compressImageToCache(file: File): File = com.jaltano.ui.account.compressImageToCache(file)

    @JvmStatic
    fun downloadImage(url: String): File = com.jaltano.ui.account.downloadImage(url)

    @JvmStatic
    fun loadImageFile(url: String): File = com.jaltano.ui.account.downloadImage(url)

    /** Queries the withdrawal [guid] and runs [nextTask] when the query succeeds. */
    @JvmStatic
    fun checkWithdrawStatus(act: BaseActivity, guid: String, nextTask: (() -> Unit)?) = withdraw(act, guid, nextTask)

    /** Queries the withdrawal [guid] after a failed confirmation. */
    @JvmStatic
    fun deleteRecord(act: BaseActivity, guid: String) = withdraw(act, guid, null)

    @JvmStatic
    fun uploadImage(reqId: String, type: PhotoSide, file: File): Observable<Any> = sendUploadImage(reqId, type, file)

    /** Logs in to OTC when needed, then runs [action]. */
    @JvmStatic
    fun runAsync(action: () -> Unit): Disposable = checkOtcLogin(action)

    @JvmStatic
    @JvmOverloads
    fun request(readyAction: (() -> Unit)? = null, errorAction: ((Throwable) -> Unit)? = null): Disposable = checkOtcLogin(readyAction, errorAction)

    @JvmStatic
    @JvmOverloads
    fun fetchOtcLoginStatus(readyAction: (() -> Unit)? = null, errorAction: ((Throwable) -> Unit)? = null): Disposable = checkOtcLogin(readyAction, errorAction)

    @JvmStatic
    fun fetchAssetPinInfo(activity: Activity, callback: (info: RemainTimesInfo) -> Unit) = com.jaltano.ui.account.fetchUserSettings(activity, callback)

    @JvmStatic
    fun fetchUserSettings(activity: Activity, callback: (info: RemainTimesInfo) -> Unit) = com.jaltano.ui.account.fetchUserSettings(activity, callback)

    @JvmStatic
    fun sendResetPassword(
        channel: CreateSendVerificationCodeInput.VerificationChannel,
        type: CreateSendVerificationCodeInput.VerificationCodeType,
        nation_code: String?,
        identity: String,
        integration_identity: String? = null,
        turingTokenResponse: String? = null
    ): Observable<Any> = com.jaltano.ui.account.sendResetPassword(channel, type, nation_code, identity, integration_identity, turingTokenResponse)

    @JvmStatic
    fun linkifyPhone(activity: Activity, textView: TextView, text: String) = com.jaltano.ui.account.linkifyPhone(activity, textView, text)

    @JvmStatic
    fun isRoeMarkPriceEnabled(): Boolean = com.jaltano.ui.account.isRoeMarkPriceEnabled()

    @JvmStatic
    fun isKycPassed(): Boolean = com.jaltano.ui.account.isKycPassed()

    @JvmStatic
    fun isSecondAgreementAccepted(): Boolean = com.jaltano.ui.account.isSecondAgreementAccepted()

    @JvmStatic
    fun fetchOrderDetail(orderSerial: String): Observable<Array<Any>> = com.jaltano.ui.account.fetchOrderDetail(orderSerial)

    @JvmStatic
    fun fetchAssetDetail(assetUuid: String): Observable<QuotaLimit> = com.jaltano.ui.account.fetchAssetDetail(assetUuid)

    @JvmStatic
    @JvmOverloads
    fun login(
        identity: String,
        password: String,
        encryptPassword: String,
        twoFaChannel: LoginRequest.TwoFaChannel? = null,
        otp: String? = null,
        nationalCode: String? = null,
        quid: String? = null,
        verifyToken: String? = null
    ): Observable<VerificationResult> = com.jaltano.ui.account.login(identity, password, encryptPassword, twoFaChannel, otp, nationalCode, quid, verifyToken)

    @JvmStatic
    fun bindEmail(email: String, verifyCode: String, channel: LoginRequest.TwoFaChannel, twoFactorCode: String): Observable<Any> =
        com.jaltano.ui.account.bindEmail(email, verifyCode, channel, twoFactorCode)

    @JvmStatic
    fun bindPhone(phone: String, nationCode: String, verifyCode: String, channel: LoginRequest.TwoFaChannel, twoFactorCode: String): Observable<Any> =
        com.jaltano.ui.account.bindPhone(phone, nationCode, verifyCode, channel, twoFactorCode)
}
