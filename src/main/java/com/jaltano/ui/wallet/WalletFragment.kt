/*
 * Hosts the wallet screen: a tab strip bound to a view pager whose pages are built per tab type
 * and kept in a position-keyed map, so the fragment can tell the visible page to refresh.
 * Refreshes are posted to the pager on resume and when the fragment is unhidden. Each refresh also
 * runs a background check that may append a MIXIN tab, and it broadcasts the authorization result
 * over EventBus. The companion holds shared helpers: a hide-asset toggle persisted in Hawk, and an
 * account check that loads the profile off the main thread and then shows a KYC or PIN dialog or
 * opens the account list.
 */
package com.jaltano.ui.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.orhanobut.hawk.Hawk
import com.google.android.material.tabs.TabLayout
import com.jaltano.HttpStatusException
import com.jaltano.MainActivity
import com.jaltano.JaltanoApi
import com.jaltano.account.event.MixinAuthEvent
import com.jaltano.account.event.AssetHideEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.AbsActivity
import com.jaltano.app.AppTheme
import com.jaltano.app.OtcOrderPoller
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.Asset
import com.jaltano.model.AuthorizationStatus
import com.jaltano.model.KycInfo
import com.jaltano.model.UserProfile
import com.jaltano.ui.flutter.JaltanoFlutterActivity
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundDrawable

class WalletFragment : AbsFragment() {

    /**
     * The type decides which page fragment getItem builds; MIXIN is never in the initial list and
     * is only appended at runtime by loadMixinWalletStatus.
     */
    enum class TabType { ALL, FUND, TRADE, COFFER, MIXIN }

    /**
     * Pairs of label string resource and tab type in display order, where the list index is the
     * pager position. The list is resolved once on first access, so the customer flag is read only
     * then: customers get three tabs, everyone else gets four including COFFER. It is mutable
     * because a MIXIN tab may be appended later.
     */
    val tabs: MutableList<Pair<Int, TabType>> by lazy {
        val isCustomer = AccountSessionManager.getInstance().hasCustomerFlag()
        if (isCustomer) {
            mutableListOf(
                R.string.str_wallet_tab_all to TabType.ALL,
                R.string.str_wallet_tab_fund to TabType.FUND,
                R.string.str_wallet_tab_trade to TabType.TRADE
            )
        } else {
            mutableListOf(
                R.string.str_wallet_tab_all to TabType.ALL,
                R.string.str_wallet_tab_fund to TabType.FUND,
                R.string.str_wallet_tab_trade to TabType.TRADE,
                R.string.wallet_account_tab_coffer to TabType.COFFER
            )
        }
    }
    private val pagerAdapter: TabPagerAdapter by lazy { TabPagerAdapter() }
    /**
     * Pages keyed by pager position, filled by getItem and by instantiateItem and read to refresh
     * the selected page; an entry is overwritten when its position is instantiated again and is
     * not otherwise removed.
     */
    private val pageFragments = mutableMapOf<Int, Refreshable>()

    override fun getLayoutId() = R.layout.fragment_wallet

    /**
     * Every lookup below uses view!!, so the view must exist by now. The adapter is set before
     * setupWithViewPager so the tab layout creates one tab per page, and initTabs runs last
     * because getTabAt needs those tabs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<ImageView>(one.big.R.id.wallet_menu_iv).setImageDrawable(
            AppUtils.themedIcon(activity, R.drawable.ic_format_list_white)
        )
        view!!.findViewById<ImageView>(one.big.R.id.wallet_menu_iv).setOnClickListener { openFlutterActivity() }

        view!!.findViewById<ViewPager>(one.big.R.id.wallet_view_pager).adapter = pagerAdapter
        // Selecting a page refreshes it, through the map that this fragment shares with the
        // listener.
        view!!.findViewById<ViewPager>(one.big.R.id.wallet_view_pager).addOnPageChangeListener(PageChangeListener(
            view!!.findViewById<ViewPager>(one.big.R.id.wallet_view_pager), this
        ))

        view!!.findViewById<TabLayout>(one.big.R.id.wallet_tab_layout).setupWithViewPager(view?.findViewById<ViewPager>(one.big.R.id.wallet_view_pager))

        initTabs()
    }

    override fun onResume() {
        super.onResume()
        // onResume also fires while the fragment is hidden, and isVisible is then false; the
        // refresh is skipped and onHiddenChanged does it once the fragment is shown.
        if (isVisible()) {
            scheduleRefresh()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The order tip view belongs to the host, which is assumed to be a MainActivity; showing
        // the fragment also reschedules the order poller and the page refresh.
        if (hidden) {
            (activity as MainActivity?)?.getOtcOrderTipView()?.visibility = View.GONE
        } else {
            OtcOrderPoller.scheduleRefresh()
            (activity as MainActivity?)?.getOtcOrderTipView()?.visibility = View.VISIBLE
            scheduleRefresh()
        }
    }

    override fun onPause() {
        // Cancels an in-flight Mixin status check so its result is not delivered after pause; the
        // next loadMixinWalletStatus can then start a new request.
        disposable?.dispose()
        super.onPause()
    }

    /**
     * Subscription of the Mixin status check; loadMixinWalletStatus starts a new check only when
     * this is null or disposed, so requests do not overlap.
     */
    private var disposable: Disposable? = null

    private fun openFlutterActivity() {
        JaltanoFlutterActivity.openAccountDetails(activity as AbsActivity)
    }

    private fun initTabs() {
        // Replaces each tab's default view with a WalletTabView carrying the label. It runs again
        // after a MIXIN tab is appended, because notifyDataSetChanged makes the tab layout rebuild
        // its tabs with default views.
        tabs.forEachIndexed { index, itemData ->
            val tab = view!!.findViewById<TabLayout>(one.big.R.id.wallet_tab_layout).getTabAt(index)!!
            val tabView = WalletTabView(parentAct)
            tabView.setText(itemData.first)
            tab.customView = tabView
        }
    }

    /**
     * Starts the Mixin status check, then refreshes the page at the pager's current position if
     * that position has been registered.
     */
    private fun refreshCurrentFragment() {
        loadMixinWalletStatus()
        val viewPager = view?.findViewById<ViewPager>(one.big.R.id.wallet_view_pager)
        val curPosition = viewPager?.currentItem
        pageFragments[curPosition]?.refresh()
    }

    private fun scheduleRefresh() {
        val viewPager = view?.findViewById<ViewPager>(one.big.R.id.wallet_view_pager)
        // Runs the refresh on a later main-thread pass instead of inside the lifecycle callback;
        // if the view is gone, nothing is scheduled.
        viewPager?.post { refreshCurrentFragment() }
    }

    private fun loadMixinWalletStatus() {
        // Skipped while a check is active and for users with the customer flag, the same users who
        // get the three-tab list.
        if ((disposable == null || disposable!!.isDisposed) && !AccountSessionManager.getInstance().hasCustomerFlag()) {
            // On the io thread this reads the app settings, and only when the Mixin wallet is
            // enabled does it ask for the Mixin OAuth state. A disabled wallet becomes an error
            // carrying the marker message mixin_unable, which the error consumer below checks for.
            disposable = Observable.create(ObservableOnSubscribe<AuthorizationStatus.AuthorizationState> { emitter ->
                val appSettingsResult = JaltanoApi.getInstance().appSettings
                val isMixinWalletEnabled = appSettingsResult.appSetting.isMixinWalletEnabled()
                if (isMixinWalletEnabled) {
                    val mixinStatusResult = JaltanoApi.getInstance().oauthMixin
                    val status = mixinStatusResult.state
                    if (!emitter.isDisposed) {
                        emitter.onNext(status)
                    }
                } else {
                    throw RuntimeException("mixin_unable")
                }
            })
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<AuthorizationStatus.AuthorizationState> { authorizationState ->
                    if (authorizationState != AuthorizationStatus.AuthorizationState.UNAUTHORIZED) {
                        // Any state other than UNAUTHORIZED appends a MIXIN tab once, since find
                        // stops a duplicate on later refreshes, then updates the pager and
                        // restyles the tabs. Example: with four tabs, MIXIN becomes position 4.
                        // Authorization is then announced.
                        tabs.find { it.second == TabType.MIXIN } ?: run {
                            tabs.add(R.string.str_just_mixin_name to TabType.MIXIN)
                            pagerAdapter.notifyDataSetChanged()
                            initTabs()
                        }
                        EventBus.getDefault().post(MixinAuthEvent(true))
                    } else {
                        // UNAUTHORIZED posts the event with its default argument.
                        EventBus.getDefault().post(MixinAuthEvent())
                    }
                }, Consumer<Throwable> { throwable ->
                    TokenExpiryHandler.handleTokenExpiry(throwable).let { handled ->
                        if (!handled) {
                            val errorMsg = throwable.message
                            if (errorMsg.equals("mixin_unable")) {
                                EventBus.getDefault().post(MixinAuthEvent())
                            }
                        }
                    }
                })
        }
    }

    // behavior 1: only the current page is resumed
    private inner class TabPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, 1) {
        override fun getCount() = tabs.size
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages restored from saved state skip getItem, so they are registered here as well.
            return super.instantiateItem(container, position).also { page ->
                (page as? Refreshable)?.let { pageFragments[position] = it }
            }
        }
        /**
         * Called for positions that have no saved page. It builds the page for that tab type and
         * registers it, so every page type must implement Refreshable.
         */
        override fun getItem(position: Int): Fragment {
            val tab = tabs[position].second
            return when (tab) {
                TabType.ALL -> SummaryFragment().apply { pageFragments[position] = this }
                TabType.FUND -> AssetListFragment.newInstance(Asset.Type.FUND).apply { pageFragments[position] = this }
                TabType.TRADE -> WalletTradeFragment().apply { pageFragments[position] = this }
                TabType.COFFER -> AssetListFragment.newInstance(Asset.Type.COFFER).apply { pageFragments[position] = this }
                TabType.MIXIN -> MixinAccountListFragment().apply { pageFragments[position] = this }
            }
        }
    }

    class PageChangeListener(private val pager: ViewPager, private val fragment: WalletFragment) : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // The limit of five keeps up to five pages on each side alive, which covers every tab
            // list built here; the newly selected page is then refreshed.
            pager.offscreenPageLimit = 5
            AppUtils.hideKeyboard(fragment.activity)
            fragment.pageFragments[position]?.refresh()
        }
    }

    companion object {

        /**
         * The persisted hide-asset flag, which reads false until the toggle first writes it.
         */
        fun hideAsset() = Hawk.get("wallet_hide_asset", false)

        fun bindHideAssetToggle(clickLayout: View, cb: CheckBox) {
            // The icon and checked state are set before the listener is attached, so the initial
            // state neither writes the setting nor posts a AssetHideEvent.
            updateEyeIcon(cb, hideAsset())
            cb.isChecked = hideAsset()
            // Each user change persists the flag and broadcasts it; this listener does not update
            // the eye icon.
            cb.setOnCheckedChangeListener { _, isChecked ->
                Hawk.put("wallet_hide_asset", isChecked)
                EventBus.getDefault().post(AssetHideEvent(isChecked))
            }
            // Tapping the surrounding layout toggles the box, so the change goes through the same
            // listener.
            clickLayout.setOnClickListener { cb.toggle() }
        }

        fun updateEyeIcon(cb: CheckBox, checked: Boolean) {
            val context = cb.context
            // Checked means assets are hidden, shown by the closed eye; in the dark theme the icon
            // is tinted light gray instead of drawn as is.
            val iconId = if (checked) R.drawable.ic_eye_close_thin_black else R.drawable.ic_eye_thin_black
            val icon = if (AppTheme.isDarkTheme) {
                AppUtils.tintDrawable(context, iconId, ContextCompat.getColor(context, R.color.gray_A8B4BF_light), true)
            } else {
                ContextCompat.getDrawable(context, iconId)
            }
            cb.backgroundDrawable = icon
        }

        /**
         * Loads the profile off the main thread behind a loading dialog, then routes by KYC and
         * PIN state. Cancelling the dialog disposes the subscription, and doFinally dismisses the
         * dialog on success, on error and on disposal.
         */
        fun checkAssetPin(activity: AbsActivity) {
            val dialog = LoadingDialog(activity).apply { setCanceledOnTouchOutside(false) }
            activity.addDisposable(
                Observable.create(ObservableOnSubscribe<UserProfile> { e -> fetchAccount(e) })
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer<Disposable> { showLoading(dialog, it) })
                    .doFinally { hideLoading(dialog) }
                    .subscribe(Consumer<UserProfile> { account -> handleAccountStatus(activity, account) }, onTokenExpiredError(activity))
            )
        }

        /**
         * A blocking API call made on the io scheduler, so a thrown error reaches
         * onTokenExpiredError; nothing is emitted if the user has already cancelled.
         */
        private fun fetchAccount(e: ObservableEmitter<UserProfile>) {
            val api = JaltanoApi.getInstance()
            val result = api.profile
            if (!e.isDisposed) {
                e.onNext(result)
            }
        }

        private fun showLoading(dialog: LoadingDialog, disposable: Disposable) {
            dialog.show()
            dialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
        }

        private fun hideLoading(dialog: LoadingDialog) {
            dialog.dismiss()
        }

        private fun handleAccountStatus(activity: AbsActivity, account: UserProfile) {
            val kycState = account.kycState
            when {
                // The KYC states are checked first, so a missing asset PIN is reported only after
                // KYC has passed; only with both passed does it open AccountListActivity with
                // operationType 2.
                kycState == KycInfo.KycState.PENDING || kycState == KycInfo.KycState.SUBMITTED || kycState == KycInfo.KycState.REJECTED ->
                    showPinDialog(activity,
                        activity.getString(R.string.str_not_kyc_title),
                        activity.getString(R.string.str_not_kyc_msg))
                !account.assetPinEnabled ->
                    showPinDialog(activity,
                        activity.getString(R.string.str_not_asset_pin_title),
                        activity.getString(R.string.str_not_asset_pin_msg))
                else -> {
                    val intent = Intent(activity, AccountListActivity::class.java).apply {
                        putExtra("operationType", 2)
                    }
                    activity.startActivity(intent)
                }
            }
        }

        /**
         * Unless token expiry handled the error, an HttpStatusException with errorCode 40310 shows
         * the bc_reset_password message; every other error is passed to ErrorToaster.
         */
        private fun onTokenExpiredError(activity: AbsActivity): Consumer<Throwable> = Consumer { e ->
            if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                if (e is HttpStatusException) {
                    if (e.errorCode == 40310) {
                        activity.showSuccessMessageRes(R.string.bc_reset_password, 1)
                    } else {
                        ErrorToaster.showError(e, activity, "")
                    }
                } else {
                    ErrorToaster.showError(e, activity, "")
                }
            }
        }

        /**
         * Puts the title and message in a custom layout; the confirm button opens the main drawer,
         * which requires the activity to be a MainActivity.
         */
        private fun showPinDialog(activity: AbsActivity, title: String, msg: String) {
            val dialog = CommonDialog.Builder(activity as Activity)
                .setCustomViewRes(R.layout.view_kyc_pin_setting)
                .setCancelButton(activity.getString(R.string.str_cancel), null)
                .setConfirmButton(activity.getString(R.string.str_go_setting)) {
                    (activity as MainActivity).getDrawerLayout().openDrawer(Gravity.START)
                }
                .build()
            (dialog.getCustomView().findViewById<TextView>(one.big.R.id.dialogTitle)).text = title
            (dialog.getCustomView().findViewById<TextView>(one.big.R.id.dialogMessage)).text = msg
            dialog.show()
        }
    }
}
