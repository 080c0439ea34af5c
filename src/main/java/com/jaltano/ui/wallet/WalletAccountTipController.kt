/*
 * Wires a tip banner in a fragment's view. Tapping its body opens a help article chosen by locale,
 * and its close button stores a hidden flag and posts an event that hides the banner. The
 * fragment's view must already exist at construction, because tipView is looked up only once in
 * init; if it is missing, no listeners are set and events change nothing. EventBus registration
 * follows the fragment's lifecycle from create to destroy.
 */
package com.jaltano.ui.wallet

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.orhanobut.hawk.Hawk
import com.jaltano.account.event.WalletAccountTipHideEvent
import com.jaltano.app.AppSettingsCache
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.LanguageUtils
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WalletAccountTipController(val fragment: Fragment) : LifecycleObserver {

    private var tipView: View?

    init {
        // If the fragment is already past ON_CREATE, adding the observer replays that event, so
        // the EventBus registration still happens.
        fragment.lifecycle.addObserver(this)
        tipView = fragment.getView()?.findViewById<View>(R.id.walletTipLayout)?.also {
            it.findViewById<View>(R.id.tipLayout).setOnClickListener {
                val url = if (LanguageUtils.isDefaultLocale())
                    "https://${AppSettingsCache.instance.zendeskDomain}/hc/zh-cn/articles/900004169946"
                else
                    "https://${AppSettingsCache.instance.zendeskDomain}/hc/en-us/articles/900004169946"
                ActivityNavigator.openWebUrl(fragment.requireContext() as Activity, url)
            }
            it.findViewById<View>(R.id.closeIv).setOnClickListener {
                // The choice is persisted under this key. The view itself is hidden through the
                // event, in this controller and in any other registered one.
                Hawk.put("show_wallet_account_tip", false)
                EventBus.getDefault().post(WalletAccountTipHideEvent())
            }
            // Starts hidden, whatever the stored flag says.
            it.visibility = View.GONE
        }

    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onFragmentCreate() {
        EventBus.getDefault().register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onFragmentDestroy() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any WalletAccountTipHideEvent hides the tip, whatever its source. The safe call covers a missing
     * tipView.
     */
    @Subscribe
    fun onWalletAccountTipHideEvent(event: WalletAccountTipHideEvent) {
        tipView?.visibility = View.GONE
    }

    companion object

}
