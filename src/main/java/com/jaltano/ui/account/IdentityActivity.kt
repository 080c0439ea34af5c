/*
 * Shows the user's basic and advanced identity verification status and lets them start either
 * verification. onCreate loads a country list from a bundled JSON asset, wires the buttons and
 * binds the KycInfo passed in the launching intent; onResume then fetches a fresh KycInfo in the
 * background and binds it again. Every fetch calls getIdentity on the io scheduler, delivers on
 * the main thread and ends in bindIdentityInfo, which switches views, texts and colors on the
 * verification state and also sets isDataError. That flag and isReverifying then decide whether
 * the basic button opens NewKYCActivity and whether the advanced button is blocked.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.danielstudio.lib.ditto.DittoTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.KycInfo
import com.jaltano.model.KycInfo.KycState
import com.jaltano.ui.IdentityFailureDialog
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.LanguageUtils
import com.jaltano.util.PlaceholderStringList
import com.jaltano.util.dpToPx
import com.jaltano.util.getScreenWidth
import com.jaltano.util.hide
import com.jaltano.util.loadImage
import com.jaltano.util.show

import io.reactivex.Single
import io.reactivex.SingleOnSubscribe

import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale

import one.big.R

class IdentityActivity : BaseActivity() {
    /**
     * Last KycInfo stored by onCreate or by a verify-button fetch; loadKycInfo binds views but
     * does not write here, so showReasons reads the reasons from the intent or from the latest
     * button fetch. Set in onCreate before any click can reach showReasons.
     */
    private var identityInfo: KycInfo? = null
    private var nationText: String = ""
    /**
     * Created in onCreate before any listener can run; shared by both verify buttons, and
     * canceling it disposes the pending request.
     */
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Replaced on each showKycVideoDialog call; onPause dismisses it, and the dismiss listener
     * then releases the player.
     */
    private var videoDialog: BottomSheetDialog? = null
    /**
     * Filled once in onCreate and filtered there; bindIdentityInfo uses it only to replace
     * info.nation with the list's spelling of the same name.
     */
    private val countryList = mutableListOf<Country>()
    /**
     * Mirrors info.isInvalid from the most recent bind. When true, a basic-verify fetch always
     * opens NewKYCActivity and the advanced button shows a notice instead of fetching.
     */
    private var isDataError = false
    /**
     * Set only by showReverifyDialog and never cleared here, so after the first reverify prompt
     * every successful basic-verify fetch opens NewKYCActivity whatever the state.
     */
    private var isReverifying = false

    /**
     * The country list must be loaded before the bind at the end of this method, because
     * bindIdentityInfo looks countries up by name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity)

        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }
        // Parses the bundled asset as UTF-8 JSON; the anonymous TypeToken keeps the List<Country>
        // element type so Gson builds Country objects rather than maps.
        val inf = assets.open("country.json")
        val gson = Gson()
        val reader = InputStreamReader(inf, Charsets.UTF_8)
        val type = object : TypeToken<List<Country>>() {}.type
        val countries: List<Country> = gson.fromJson(reader, type)
        // Entries are copied into the mutable list so the excluded ones can be removed below; find
        // removes only the first country with a matching "cn" name for each excluded item.
        countryList.addAll(countries)
        // Drop the countries whose "cn" name is in the excluded list
        PlaceholderStringList.items.forEach {s->
            countryList.find { it.getNameCn() == s }?.let { country -> countryList.remove(country) }
        }
        // The reader wraps this stream, so closing the stream after parsing ends both.
        inf.close()

        findViewById<ImageView>(ViewIds.back).also {
            it.setImageDrawable(AppUtils.themedIcon(this,R.drawable.ic_back_arrow_left_white))
        }.setOnClickListener { finish() }
        findViewById<ImageView>(ViewIds.kycVideo).setOnClickListener {
            showKycVideoDialog()
        }
        findViewById<ImageView>(ViewIds.kycVideo).setImageDrawable(AppUtils.themedIcon(this,R.drawable.ic_kyc_video_gray))
        // The video guide icon is hidden when the default locale is active; otherwise it opens the
        // bottom-sheet player.
        if(LanguageUtils.isDefaultLocale()) {
            findViewById<ImageView>(ViewIds.kycVideo).hide()
        }
        // Tapping the data-error banner runs the basic-verify listener directly, so it gets the
        // same fetch, loading dialog and routing.
        findViewById<LinearLayout>(ViewIds.kycDataError).setOnClickListener {
            findViewById<DittoTextView>(ViewIds.baseToVerify).callOnClick()
        }
        // The string resource holds HTML markup, which fromHtml turns into styled text.
        findViewById<TextView>(ViewIds.kycDataErrorTip).text = Html.fromHtml(getString(R.string.kyc_data_error_tip))
        findViewById<DittoTextView>(ViewIds.baseFailReason).setOnClickListener { showReasons() }
        findViewById<DittoTextView>(ViewIds.advFailReason).setOnClickListener { showReasons() }
        // Fetches fresh identity data, binds it, then routes. Example: ACCEPTED with isInvalid
        // false and no reverify prompt shown only refreshes the screen; ACCEPTED with isInvalid
        // true opens NewKYCActivity, because the bind sets isDataError before the check.
        findViewById<DittoTextView>(ViewIds.baseToVerify).setOnClickListener {
            // getIdentity blocks, so it runs inside the Single on the io scheduler; checking
            // isDisposed avoids emitting after the user canceled the loading dialog.
            this.addDisposable(Single.create(SingleOnSubscribe<KycInfo> { emitter ->
                val customer = JaltanoApi.getInstance().getIdentity()
                if (!emitter.isDisposed) {
                    emitter.onSuccess(customer)
                }
            }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    loadingDialog.show()
                    // Canceling the loading dialog disposes this subscription, so a late response
                    // is never bound or routed.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    // doFinally runs after success, error or disposal, so the dialog is dismissed
                    // in every case.
                    loadingDialog.dismiss()
                }
                .subscribe(io.reactivex.functions.Consumer<KycInfo> { customer ->
                    identityInfo = customer
                    // Binding first refreshes isDataError from this response before the routing
                    // check reads it.
                    bindIdentityInfo(customer)
                    if (customer.state == KycState.PENDING || customer.state == KycState.REJECTED || isDataError || isReverifying) {
                        this.startActivity(Intent(this, NewKYCActivity::class.java))
                    }
                }, io.reactivex.functions.Consumer<Throwable> {
                    // The token-expiry handler gets the error first; a toast is shown only when it
                    // does not handle it.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, this, "")
                    }
                }))

        }
        findViewById<DittoTextView>(ViewIds.advanceToVerify).setOnClickListener {
            // isDataError comes from the last bind, so this check uses data already on screen; the
            // notice's confirm action does nothing and no request is made.
            if(isDataError) {
                CommonDialog.Builder(this)
                    .setCustomViewRes(R.layout.view_kyc_data_error)
                    .setConfirmButtonRes(R.string.str_i_know){

                    }
                    .build()
                    .show()
                return@setOnClickListener
            }

            // Same fetch, loading dialog and cancel handling as the basic button.
            this.addDisposable(Single.create(SingleOnSubscribe<KycInfo> { emitter ->
                val customer = JaltanoApi.getInstance().getIdentity()
                if (!emitter.isDisposed) {
                    emitter.onSuccess(customer)
                }
            }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    loadingDialog.dismiss()

                }
                .subscribe(io.reactivex.functions.Consumer<KycInfo> { customer ->
                    identityInfo = customer
                    // Binding happens before the state check, so the screen always reflects the
                    // response even when the advanced flow is not opened.
                    bindIdentityInfo(customer)
                    // The advanced flow opens only from ACCEPTED or ADV_REJECTED. Its callback (40017)
                    // offers reverification, which routes back through the basic-verify button.
                    if (customer.state == KycState.ACCEPTED || customer.state == KycState.ADV_REJECTED) {
                        // The callback passed here shows the reverify prompt, which sets
                        // isReverifying before offering the basic-verify path.
                        ActivityNavigator.openAdvKyc(this) {
                            showReverifyDialog()
                        }
                    }
                }, io.reactivex.functions.Consumer<Throwable> {
                    // As with the basic button, a toast appears only for errors the token-expiry
                    // handler does not handle.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, this, "")
                    }
                }))


        }
        // The extra must be present and be an KycInfo. A missing or differently typed value
        // makes this cast throw and onCreate fail.
        val identity = intent.getSerializableExtra("identity_info") as KycInfo
        identityInfo = identity
        // Binds the intent's data at once; onResume, which runs after onCreate, then replaces it
        // with fresh data from loadKycInfo.
        bindIdentityInfo(identity)
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Shows the failure-reason dialog for the stored KycInfo; nothing opens when the reasons are
     * null or empty. The !! relies on identityInfo having been set in onCreate.
     */
    private fun showReasons() {
        val reasons = identityInfo!!.reasons
        if (!reasons.isNullOrEmpty()) {
            IdentityFailureDialog(
                this,
                reasons
            )
                .show()
        }
    }

    /**
     * The flag is set before the dialog opens, so the basic-verify fetch started by the confirm
     * button opens NewKYCActivity regardless of the returned state.
     */
    private fun showReverifyDialog() {
        isReverifying = true
        CommonDialog.Builder(this)
            .setCustomViewRes(R.layout.view_kyc_data_used)
            .setConfirmButtonRes(R.string.kyc_identity_reverify){
                findViewById<DittoTextView>(ViewIds.baseToVerify).callOnClick()
            }
            .build()
            .show()
    }

    /**
     * Builds a new bottom-sheet player each time it is called; the previous dialog reference is
     * simply replaced.
     */
    private fun showKycVideoDialog(){


        videoDialog = BottomSheetDialog(this)
        val szDialog = layoutInflater.inflate(R.layout.dialog_kyc_video,null,false)
        // The player is looked up in the inflated dialog view, not in the activity layout.
        val player = szDialog.findViewById<JzvdStd>(R.id.kyc_video_player)
        videoDialog?.setContentView(szDialog)
        szDialog.findViewById<View>(R.id.kyc_video_close).setOnClickListener {
            videoDialog?.dismiss()
        }
        // The second argument is the title, left empty.
        player.setUp("https://media.example/video/kyc_guide_HACA5vqggd.mp4","")
        (player.totalTimeTextView.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = dpToPx(14)
        player.fullscreenButton.hide()
        // The poster image is loaded from the same address as the video.
        player.posterImageView.loadImage("https://media.example/video/kyc_guide_HACA5vqggd.mp4")
        // Gives the player a 16:9 height based on the screen width minus 40dp. Example: 1080px
        // width at 3x density gives (1080 - 120) * 9 / 16 = 540px; multiplying before dividing
        // keeps integer precision.
        player.layoutParams.height = ((getScreenWidth() - dpToPx(40))*9)/16
        // Any dismissal, by the close button, a swipe or onPause, releases every player and so
        // stops playback.
        videoDialog?.setOnDismissListener {
            Jzvd.releaseAllVideos()
        }
        videoDialog?.show()
    }

    override fun onPause() {
        super.onPause()
        // Closing the sheet here triggers its dismiss listener, so no video keeps playing in the
        // background.
        videoDialog?.dismiss()
    }

    /**
     * Each resume, including the first after onCreate and returns from NewKYCActivity or the
     * advanced flow, refreshes the identity display from the server.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name);
        super.onResume()
        loadKycInfo()
        // Only the request's side effects matter; its result is not read here.
        this.addDisposable(
            AccountActions.fetchCustomer(true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe()
        )
        NBSAppInstrumentation.activityResumeEndIns();
    }

    // Replaces every occurrence of the first character with "*"
    private fun maskName(name: String):String{
        if(name.isBlank()) return ""
        return name.replace(name.substring(0,1),"*")
    }

    /**
     * Sets isDataError and the data-error banner first, then shows one view set for each known
     * state; any other state leaves the views as they were. The nation text uses the country
     * list's spelling on a case-insensitive match, e.g. "japan" shows as "Japan" when the list
     * holds "Japan"; with no match the raw value is shown.
     */
    private fun bindIdentityInfo(info: KycInfo) {
        isDataError = info.isInvalid
        findViewById<LinearLayout>(ViewIds.kycDataError).visibility = if(info.isInvalid) View.VISIBLE else View.GONE
        val country = countryList.find { it.getCountryName().equals(info.nation,true) }
        var nation = if(country != null) country.getCountryName() else info.nation
        when (info.state) {
            // PENDING and REJECTED share this layout; PENDING shows an empty status and no reason
            // link, REJECTED shows the failed text and the reason link.
            KycState.PENDING, KycState.REJECTED -> {
                findViewById<RelativeLayout>(ViewIds.baseToVerifyLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.baseStatus).text =
                    if (info.state == KycState.PENDING) "" else this.getString(R.string.str_identity_audit_failed)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.orange_FF9820
                    )
                )
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.GONE
                findViewById<DittoTextView>(ViewIds.baseFailReason).visibility =
                    if (info.state == KycState.PENDING) View.GONE else View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.baseVerifiedLayout).visibility = View.GONE
                // The advanced section stays visible but without its button, so advanced
                // verification cannot be started before basic passes.
                findViewById<RelativeLayout>(ViewIds.advanceToVerifyLayout).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advanceToVerify).hide()
                findViewById<TextView>(ViewIds.advStatus).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.advUnverifiedLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.advVerifiedLayout).visibility = View.GONE
                findViewById<DittoTextView>(ViewIds.advFailReason).visibility = View.GONE
            }
            KycState.SUBMITTED -> {
                // The basic-verify entry is hidden while the review is in progress, so no new
                // submission can be started.
                findViewById<RelativeLayout>(ViewIds.baseToVerifyLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.baseStatus).text =
                    this.getString(R.string.str_identity_in_the_review)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.orange_FF9820
                    )
                )
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.GONE
                findViewById<DittoTextView>(ViewIds.baseFailReason).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.baseVerifiedLayout).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.advanceToVerifyLayout).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advanceToVerify).hide()
                findViewById<TextView>(ViewIds.advStatus).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.advUnverifiedLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.advVerifiedLayout).visibility = View.GONE
                findViewById<DittoTextView>(ViewIds.advFailReason).visibility = View.GONE
            }
            // The first state in which the advanced button is made visible; the basic identity
            // fields show with the name masked.
            KycState.ACCEPTED -> {
                findViewById<TextView>(ViewIds.baseStatus).text =
                    this.getString(R.string.str_identity_passed)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(AppUtils.resolveThemeColor(this,R.attr.b1_green))
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.baseUnverifiedLayout).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.baseVerifiedLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.realName).text = maskName(info.name)
                findViewById<TextView>(ViewIds.nationality).text = nation
                findViewById<TextView>(ViewIds.docNumber).text = info.docNumber
                findViewById<TextView>(ViewIds.baseApprovedTime).text =
                    try {
                        val basicAt =
                            SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(
                                info.basicAcceptedAt
                            ) + " " + this.getString(R.string.account_identity_approved)
                        basicAt
                    } catch (e: Exception) {
                        ""
                    }
                findViewById<RelativeLayout>(ViewIds.advanceToVerifyLayout).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advanceToVerify).show()
                findViewById<TextView>(ViewIds.advStatus).setText("")
                findViewById<ImageView>(ViewIds.advStatusIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.advTip).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advFailReason).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.advVerifiedLayout).visibility = View.GONE
                // The limit texts show the base-level amounts until advanced verification is
                // accepted.
                findViewById<TextView>(ViewIds.withdrawLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.withdrawLimit).text =
                    this.getString(R.string.kyc_permission_description_mention_money_amount_base)
                findViewById<ImageView>(ViewIds.withdrawLimitIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.otcTradeLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.otcTradeLimit).text =
                    this.getString(R.string.kyc_permission_description_otc_trade_amount_base)
                findViewById<ImageView>(ViewIds.otcTradeLimitIcon).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.advUnverifiedLayout).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advFailReason).visibility = View.GONE
            }
            // Basic shows as passed and advanced as in review; the advanced entry row is hidden so
            // it cannot be restarted during the review.
            KycState.ADV_SUBMITTED -> {
                findViewById<TextView>(ViewIds.baseStatus).text =
                    this.getString(R.string.str_identity_passed)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(AppUtils.resolveThemeColor(this,R.attr.b1_green))
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.baseUnverifiedLayout).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.baseVerifiedLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.realName).text = maskName( info.name)
                findViewById<TextView>(ViewIds.nationality).text = nation
                findViewById<TextView>(ViewIds.docNumber).text = info.docNumber
                findViewById<TextView>(ViewIds.baseApprovedTime).text =
                    try {
                        val basicAt =
                            SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(
                                info.basicAcceptedAt
                            ) + " " + this.getString(R.string.account_identity_approved)
                        basicAt
                    } catch (e: Exception) {
                        ""
                    }
                findViewById<RelativeLayout>(ViewIds.advanceToVerifyLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.advStatus).text =
                    this.getString(R.string.str_identity_in_the_review)
                findViewById<TextView>(ViewIds.advStatus).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.orange_FF9820
                    )
                )
                findViewById<ImageView>(ViewIds.advStatusIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.advTip).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.advUnverifiedLayout).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advFailReason).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.advVerifiedLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.withdrawLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.withdrawLimit).text =
                    this.getString(R.string.kyc_permission_description_mention_money_amount_base)
                findViewById<ImageView>(ViewIds.withdrawLimitIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.otcTradeLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.otcTradeLimit).text =
                    this.getString(R.string.kyc_permission_description_otc_trade_amount_base)
                findViewById<ImageView>(ViewIds.otcTradeLimitIcon).visibility = View.GONE
            }
            // Advanced rejection shows the reason link; both reason links open the same reason
            // list from identityInfo.
            KycState.ADV_REJECTED -> {
                findViewById<TextView>(ViewIds.baseStatus).text =
                    this.getString(R.string.str_identity_passed)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(AppUtils.resolveThemeColor(this,R.attr.b1_green))
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.baseUnverifiedLayout).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.baseVerifiedLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.realName).text = maskName( info.name)
                findViewById<TextView>(ViewIds.nationality).text = nation
                findViewById<TextView>(ViewIds.docNumber).text = info.docNumber
                findViewById<TextView>(ViewIds.baseApprovedTime).text =
                    try {
                        val basicAt =
                            SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(
                                info.basicAcceptedAt
                            ) + " " + this.getString(R.string.account_identity_approved)
                        basicAt
                    } catch (e: Exception) {
                        ""
                    }
                findViewById<TextView>(ViewIds.advStatus).text =
                    this.getString(R.string.str_identity_audit_failed)
                findViewById<TextView>(ViewIds.advStatus).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.orange_FF9820
                    )
                )
                findViewById<ImageView>(ViewIds.advStatusIcon).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.advUnverifiedLayout).visibility = View.VISIBLE
                findViewById<DittoTextView>(ViewIds.advFailReason).visibility = View.VISIBLE
                // Keeps the advanced entry row visible so the user can retry, since the advanced
                // button accepts ADV_REJECTED.
                findViewById<RelativeLayout>(ViewIds.advanceToVerifyLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.advVerifiedLayout).visibility = View.GONE
                findViewById<TextView>(ViewIds.withdrawLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.withdrawLimit).text =
                    this.getString(R.string.kyc_permission_description_mention_money_amount_base)
                findViewById<ImageView>(ViewIds.withdrawLimitIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.otcTradeLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.otcTradeLimit).text =
                    this.getString(R.string.kyc_permission_description_otc_trade_amount_base)
                findViewById<ImageView>(ViewIds.otcTradeLimitIcon).visibility = View.GONE
            }
            // Both levels show as passed; the advanced approval time and the advanced-level limit
            // texts replace the base ones.
            KycState.ADV_ACCEPTED -> {
                findViewById<TextView>(ViewIds.baseStatus).text =
                    this.getString(R.string.str_identity_passed)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(AppUtils.resolveThemeColor(this,R.attr.b1_green))
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.baseUnverifiedLayout).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.baseVerifiedLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.realName).text = maskName(info.name)
                findViewById<TextView>(ViewIds.nationality).text = nation
                findViewById<TextView>(ViewIds.docNumber).text = info.docNumber
                findViewById<TextView>(ViewIds.baseApprovedTime).text =
                    try {
                        val basicAt =
                            SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(
                                info.basicAcceptedAt
                            ) + " " + this.getString(R.string.account_identity_approved)
                        basicAt
                    } catch (e: Exception) {
                        ""
                    }
                findViewById<TextView>(ViewIds.advStatus).text = this.getString(R.string.str_identity_passed)
                findViewById<TextView>(ViewIds.advStatus).setTextColor(AppUtils.resolveThemeColor(this,R.attr.b1_green))
                findViewById<ImageView>(ViewIds.advStatusIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.advUnverifiedLayout).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.advVerifiedLayout).visibility = View.VISIBLE
                // Same fallback as the basic date: an empty text if formatting the advanced
                // acceptance time throws.
                findViewById<TextView>(ViewIds.advApprovedTime).text = try {
                    SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(
                        info.advancedAcceptedAt
                    ) + " " + this.getString(R.string.account_identity_approved)
                } catch (e: Exception) {
                    ""
                }
                findViewById<TextView>(ViewIds.baseStatus).text =
                    this.getString(R.string.str_identity_passed)
                findViewById<TextView>(ViewIds.baseStatus).setTextColor(AppUtils.resolveThemeColor(this,R.attr.b1_green))
                findViewById<ImageView>(ViewIds.baseStatusIcon).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.withdrawLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.withdrawLimit).text =
                    this.getString(R.string.kyc_permission_description_mention_money_amount_advance)
                findViewById<ImageView>(ViewIds.withdrawLimitIcon).visibility = View.GONE
                findViewById<TextView>(ViewIds.otcTradeLimit).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.otcTradeLimit).text =
                    this.getString(R.string.kyc_permission_description_otc_trade_amount_advance)
                findViewById<ImageView>(ViewIds.otcTradeLimitIcon).visibility = View.GONE
            }
            else -> {
            }
        }

    }

    /**
     * Silent refresh used on resume: no loading dialog, errors go only to the token-expiry handler
     * with no toast, and identityInfo is not updated.
     */
    private fun loadKycInfo() {
        this.addDisposable(Single.create(SingleOnSubscribe<KycInfo> { emitter ->
            val customer = JaltanoApi.getInstance().getIdentity()
            if (!emitter.isDisposed) {
                emitter.onSuccess(customer)
            }
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(io.reactivex.functions.Consumer<KycInfo> { customer ->
            bindIdentityInfo(customer)
        }, io.reactivex.functions.Consumer<Throwable> {
            TokenExpiryHandler.handleTokenExpiry(it)
        }))

    }

    /**
     * Passes every key event straight to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
    /**
     * The lifecycle overrides here only wrap the base calls with the tracing agent's begin and end
     * hooks.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }
    override fun onStart() {
        // The tracing agent is told about start and stop before the base class handles them.
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
    /**
     * Gson fills the private fields by reflection using the SerializedName keys; the class has a
     * no-argument constructor, so a key missing from the JSON leaves its field as the empty
     * default.
     */
    private class Country {
        @SerializedName("name")
        private var name: String = ""

        /**
         * The "name" value is used for the case-insensitive match against info.nation and as the
         * displayed nation.
         */
        fun getCountryName(): String {
            return name
        }
        /**
         * The "cn" value is compared only against the excluded list in onCreate.
         */
        @SerializedName("cn")
        private var nameCn: String = ""

        fun getNameCn(): String {
            return nameCn
        }
    }
}
