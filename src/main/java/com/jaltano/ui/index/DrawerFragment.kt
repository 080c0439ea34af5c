/*
 * Builds the navigation drawer: it wires each row to its destination, shows the account state
 * (name, security level, VIP level) and shows or hides rows based on the session. onViewCreated
 * sets the click listeners and the security-level table, registers a drawer listener and then
 * calls refreshLoginState. onResume, each drawer opening and login or logout events fetch data
 * again and end in refreshLoginState or in direct visibility changes. hideBalances is written only
 * by refreshLoginState and read by updateUidVisibility and the VIP-level callback. The fragment
 * must be hosted by MainActivity, because its drawer layout is reached by casting the activity.
 */
package com.jaltano.ui.index

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.orhanobut.hawk.Hawk
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.MainActivity
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.account.AccountNavigator
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.event.LogoutEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity as AbsActivity
import com.jaltano.activity.SettingsActivity
import com.jaltano.app.AppHolder
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.AppTheme
import com.jaltano.app.AppConfigLoader
import com.jaltano.app.AppUpdater
import com.jaltano.app.DomainHolder
import com.jaltano.constant.AppConstants
import com.jaltano.fragment.AbsFragment
import com.jaltano.model.LevelResponse as UserSummary
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.SecurityCenterActivity
import com.jaltano.ui.order.AllOrdersActivity
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ThemeScreenshotHolder
import com.jaltano.util.isLightTheme
import com.jaltano.util.replaceCurrentHost
import com.jaltano.util.AppUtils
import com.jaltano.util.AppUtils.resolveThemeColor
import com.jaltano.util.setOnSafeClickListener
import com.jaltano.util.toLocalizedHostUrl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.jetbrains.anko.textColor
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.support.v4.startActivity
import io.reactivex.disposables.Disposable

/**
 * A simple class that handles navigation drawer.
 */
class DrawerFragment : AbsFragment() {

    /**
     * True when the session has the customer flag. It hides identity verification, VIP entry,
     * coupon, star data board and VIP level. It stays false until the first refreshLoginState
     * call.
     */
    private var hideBalances: Boolean = false

    /**
     * Maps a security level to a pair of (string resource, text color). It is built in
     * onViewCreated because the colors need the activity, so refreshLoginState must not run before
     * that. For example, level 3 gives medium with orange, and a level outside 2–5 such as 1 finds
     * no entry and falls back to low with theme red.
     */
    private lateinit var securityLevelData: Map<Int, Pair<Int, Int>>

    /**
     * Sets up every row's listener, then shows the current session state. The table is assigned
     * before refreshLoginState reads it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        securityLevelData = mapOf(
                2 to (R.string.account_security_low to resolveThemeColor(activity, R.attr.b1_red)),
                3 to (R.string.account_security_medium to ContextCompat.getColor(requireActivity(), R.color.orange_ff991f)),
                4 to (R.string.account_security_high to ContextCompat.getColor(requireActivity(), R.color.blue_88adf7)),
                5 to (R.string.account_security_strong to resolveThemeColor(activity, R.attr.b1_green))
        )

        // The score text and the VIP icon open the same page. The URL is built at click time, so
        // it uses whatever host DomainHolder holds at that moment.
        requireView().findViewById<DittoTextView>(ViewIds.vipScoreText).setOnClickListener {
            AccountActions.checkSecurityAndLogin(activity!!) {
                ActivityNavigator.openWebUrlWithTitle(
                        activity,
                        "https://${DomainHolder.instance.currentHost}/vip",
                        getString(R.string.bigone_vip_web_title))
            }
        }

        requireView().findViewById<ImageView>(ViewIds.vipEntryIcon).setOnClickListener {
            AccountActions.checkSecurityAndLogin(activity!!) {
                ActivityNavigator.openWebUrlWithTitle(
                        activity,
                        "https://${DomainHolder.instance.currentHost}/vip",
                        getString(R.string.bigone_vip_web_title))
            }
        }

        // Opens all orders of type All on the Present tab, with a null second argument and an
        // empty string filter. This only happens after the security and login check passes.
        requireView().findViewById<RelativeLayout>(ViewIds.allOrdersItem).setOnClickListener {
            AccountActions.checkSecurityAndLogin(activity!!) {
                ActivityNavigator.openAllOrdersWithState(
                        activity as AbsActivity,
                        null,
                        AllOrdersActivity.OrderType.All,
                        "",
                        AllOrdersActivity.EntrustTab.Present)
            }
        }

        requireView().findViewById<RelativeLayout>(ViewIds.securityCenterItem).setOnClickListener {
            AccountActions.checkSecurityAndLogin(activity!!) {
                startActivity<SecurityCenterActivity>()
            }
        }

        requireView().findViewById<RelativeLayout>(ViewIds.identityVerificationItem).setOnClickListener {
            AccountActions.checkSecurityAndLogin(activity!!) {
                ActivityNavigator.openIdentityVerification(activity as AbsActivity)
            }
        }

        // The red dot is painted once here with the theme red. Whether it shows is decided later
        // in refreshLoginState.
        val upgrade = requireView().findViewById<View>(ViewIds.securityRedDot)
        upgrade.background = ShapeDrawable(OvalShape()).apply {
            paint.color = resolveThemeColor(activity, R.attr.b1_red)
        }

        requireView().findViewById<RelativeLayout>(ViewIds.starDataBoardItem).setOnClickListener {
            AccountActions.checkSecurityAndLogin(activity!!) {
                ActivityNavigator.openStarDataBoard(activity)
            }
        }

        // Unlike most rows, coupon opens without a login check. The cached coupon URL has its host
        // swapped for the current one on each click.
        requireView().findViewById<RelativeLayout>(ViewIds.couponItem).setOnClickListener {
            ActivityNavigator.openWebUrl(activity, AppSettingsCache.instance.couponUrl.replaceCurrentHost())
        }

        requireView().findViewById<RelativeLayout>(ViewIds.aboutItem).setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(ViewIds.forgotPinItem).setOnClickListener {
            ActivityNavigator.openWebUrl(activity, AppConstants.USER_FORGOT_PIN_URL.toLocalizedHostUrl())
        }

        requireView().findViewById<RelativeLayout>(ViewIds.customerServiceItem).setOnClickListener {
            startActivity(Intent(activity, CustomerServiceMessageActivity::class.java))
        }

        // The cid is read from the session when the row is clicked, not when the view is created.
        requireView().findViewById<RelativeLayout>(ViewIds.otcMerchantItem).setOnClickListener {
            val cid = AccountSessionManager.getInstance().otcLoginStatus.cid
            ActivityNavigator.openOtcMerchants(
                    activity as AbsActivity,
                    cid
            )
        }

        requireView().findViewById<RelativeLayout>(ViewIds.settingsItem).setOnClickListener {
            startActivity<SettingsActivity>()
        }

        // The switch only reflects the theme active when the view is created. Clicks are handled
        // by the container below, not by the switch itself.
        requireView().findViewById<SwitchCompat>(ViewIds.themeSwitch).apply {
            isChecked = !isLightTheme()
        }
        // Toggles the theme, records in Hawk that the drawer should be shown, then draws the
        // drawer layout into a bitmap of its current size for ThemeScreenshotHolder.
        // Bitmap.createBitmap needs a width and height above zero, so the layout must already be
        // measured.
        requireView().findViewById<View>(ViewIds.fingerPrintLoginSwitchContainer).setOnSafeClickListener {
            AppTheme.manager.toggleTheme()
            Hawk.put("change_theme_show_drawer", true)

            val mainActivity = activity as MainActivity
            mainActivity.let {
                // Snapshot of the drawer, handed over for the theme switch
                val view = it.drawerLayout
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                ThemeScreenshotHolder.getInstance().setScreenshot(activity, bitmap)
            }
        }

        val mainActivity = activity as MainActivity
        // Paired with the removal in onDestroyView(). Without it the activity's drawer layout keeps
        // calling a listener that uses requireView() on this fragment.
        mainActivity.drawerLayout.addDrawerListener(drawerListener)

        // Must stay after securityLevelData is assigned, since refreshLoginState reads that
        // lateinit map.
        refreshLoginState()
    }

    /**
     * Runs on every return to the foreground. It reloads the customer, which ends in
     * refreshLoginState, checks the otcMerchantItem status and recomputes coupon visibility.
     */
    override fun onResume() {
        super.onResume()
        loadVipInfo()
        showKycBanner()
        updateUidVisibility()
    }

    /**
     * Removes the same listener instance added in onViewCreated. This needs the host to still be a
     * MainActivity.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val mainActivity = activity as MainActivity
        mainActivity.drawerLayout.removeDrawerListener(drawerListener)
    }

    override fun getLayoutId(): Int = R.layout.fragment_drawer

    /**
     * Recomputes hideBalances first, because updateUidVisibility and the VIP callback both read
     * it. It then fills the header for the logged-in or logged-out case.
     */
    private fun refreshLoginState() {
        hideBalances = AccountSessionManager.getInstance().hasCustomerFlag()
        requireView().findViewById<RelativeLayout>(ViewIds.identityVerificationItem).isGone = hideBalances
        requireView().findViewById<ImageView>(ViewIds.vipEntryIcon).isGone = hideBalances
        requireView().findViewById<View>(ViewIds.vipDivider).isGone = hideBalances
        updateUidVisibility()
        // Logged in: the header is no longer clickable and shows the display name and security
        // level. It then fetches the VIP level in the background.
        if (isLoggedIn()) {
            requireView().findViewById<RelativeLayout>(ViewIds.userInfoLayout).setOnClickListener(null)

            val customer = AccountSessionManager.getInstance().customer
            requireView().findViewById<TextView>(ViewIds.accountLabel).isVisible = true
            requireView().findViewById<TextView>(ViewIds.userNameText).text = AccountSessionManager.getInstance().displayName
            requireView().findViewById<TextView>(ViewIds.loginHintText).isVisible = false

            // Looks up the level twice, once for the text and once for the color. Each lookup
            // falls back to low and theme red on its own.
            requireView().findViewById<TextView>(ViewIds.securityLevelText).apply {
                text = getString(securityLevelData[customer.securityLevel]?.run { first }
                        ?: R.string.account_security_low)
                textColor = (
                        securityLevelData[customer.securityLevel]?.run { second } ?: resolveThemeColor(activity, R.attr.b1_red))
            }
            // The dot is INVISIBLE rather than GONE, so its space in the layout is kept.
            requireView().findViewById<View>(ViewIds.securityRedDot).visibility =
                    if (customer.isInvalid()) View.VISIBLE else View.INVISIBLE

            // When the broker name differs, this branch leaves the star data board's visibility as
            // it is.
            if (AppConfigLoader.brokerName == "bigone") {
                requireView().findViewById<RelativeLayout>(ViewIds.starDataBoardItem).run {
                    isVisible = !hideBalances
                }
            }

            // Emits one summary from the API unless already disposed. firstElement ends after that
            // item. The call runs on the io scheduler and the views are updated on the main
            // thread. An exception thrown by the API call reaches AppUtils.handleError.
            addDisposable(Observable.create<UserSummary> { emitter ->
                val summary = JaltanoApi.getInstance().vipLevel
                if (!emitter.isDisposed) {
                    emitter.onNext(summary)
                }
            }
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ summary ->
                        Glide.with(this@DrawerFragment).load(summary.level.level.logoUrl)
                                .into(requireView().findViewById<ImageView>(ViewIds.vipLevelIcon))
                        requireView().findViewById<TextView>(ViewIds.vipLevelText).text = summary.level.level.title
                        requireView().findViewById<DittoTextView>(ViewIds.vipScoreText).text =
                                getString(R.string.user_vip_score_descr, summary.level.totalScore)
                        // Reads hideBalances when the result arrives, not when the request starts.
                        requireView().findViewById<LinearLayout>(ViewIds.vipLevelLayout).isVisible = !hideBalances
                    }, { e ->
                        AppUtils.handleError(e)
                    })
            )
        } else {
            // Logged out: tapping the header goes to login, and the VIP, security and merchant
            // parts are cleared or hidden.
            requireView().findViewById<RelativeLayout>(ViewIds.userInfoLayout).setOnClickListener {
                AccountNavigator.redirectToLogin(activity)
            }
            requireView().findViewById<TextView>(ViewIds.accountLabel).isVisible = false
            requireView().findViewById<TextView>(ViewIds.userNameText).text = getString(R.string.account_click_to_login)
            requireView().findViewById<TextView>(ViewIds.loginHintText).isVisible = true
            requireView().findViewById<LinearLayout>(ViewIds.vipLevelLayout).isVisible = false

            requireView().findViewById<TextView>(ViewIds.securityLevelText).setText(null)
            requireView().findViewById<View>(ViewIds.securityRedDot).visibility = View.INVISIBLE

            requireView().findViewById<RelativeLayout>(ViewIds.starDataBoardItem).run {
                isVisible = false
            }

            // Only showKycBanner or a drawer opening can make this row visible again.
            requireView().findViewById<RelativeLayout>(ViewIds.otcMerchantItem).run {
                isVisible = false
            }
        }
    }

    /**
     * Only checks that a token exists. It does not check whether the token is still valid.
     */
    private fun isLoggedIn(): Boolean {
        return AccountSessionManager.getInstance().hasToken()
    }

    /**
     * The callback only ever shows otcMerchantItem, when the user is logged in and the role equals
     * 2. It never hides it.
     */
    private fun showKycBanner() {
        AccountActions.fetchOtcLoginStatus({
            if (isLoggedIn() && AccountSessionManager.getInstance().otcLoginStatus.role == 2) {
                requireView().findViewById<RelativeLayout>(ViewIds.otcMerchantItem).run {
                    isVisible = true
                }
            }
        })
    }

    /**
     * Does nothing when logged out. On success it calls refreshLoginState, which starts a second
     * request for the VIP level. Each call therefore chains two requests.
     */
    private fun loadVipInfo() {
        if (isLoggedIn()) {
            addDisposable(AccountActions.fetchCustomer(true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        refreshLoginState()
                    }, { e ->
                        AppUtils.handleError(e)
                    })
            )
        }
    }

    /**
     * Despite its name, this controls the coupon row. A null or empty coupon URL always hides it.
     * Otherwise it is shown only while hideBalances is false: a non-empty URL with hideBalances
     * true stays hidden.
     */
    private fun updateUidVisibility() {
        if (TextUtils.isEmpty(AppSettingsCache.instance.couponUrl)) {
            requireView().findViewById<RelativeLayout>(ViewIds.couponItem).isVisible = false
        } else {
            requireView().findViewById<RelativeLayout>(ViewIds.couponItem).isVisible = hideBalances.not()
        }
    }

    /**
     * EventBus handler that rebuilds the drawer state after a login.
     */
    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        refreshLoginState()
    }

    /**
     * EventBus handler that switches the drawer to the logged-out state after a logout.
     */
    @Subscribe
    fun onUserLogoutEvent(event: LogoutEvent) {
        refreshLoginState()
    }

    /**
     * Held in a property so the same instance is added in onViewCreated and removed in
     * onDestroyView. It refreshes data each time the drawer finishes opening.
     */
    private val drawerListener = object : DrawerLayout.SimpleDrawerListener() {
        override fun onDrawerOpened(drawerView: View) {
            loadVipInfo()

            // Logged in: refreshes the login status with the current token, then shows
            // otcMerchantItem if the fetched role equals 2. Logged out: hides it directly.
            if (isLoggedIn()) {
                val token = AccountSessionManager.getInstance().token
                AccountActions.refreshLoginStatus(token)
                AccountActions.fetchOtcLoginStatus({
                    val status = AccountSessionManager.getInstance().otcLoginStatus
                    if (status.role == 2) {
                        requireView().findViewById<RelativeLayout>(ViewIds.otcMerchantItem).run {
                            isVisible = true
                        }
                    }
                })
            } else {
                requireView().findViewById<RelativeLayout>(ViewIds.otcMerchantItem).run {
                    isVisible = false
                }
            }

            // Shows the new-version icon only when AppUpdater reports a newer version. INVISIBLE
            // keeps the row layout stable.
            requireView().findViewById<ImageView>(ViewIds.newVersionIcon).run {
                visibility = if (AppUpdater.haveNewVersion()) View.VISIBLE else View.INVISIBLE
            }

            updateUidVisibility()
        }
    }
}
