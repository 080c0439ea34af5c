/*
 * Shows the spot and contract order lists on one screen and swaps each for an upgrade notice while
 * its module is under maintenance. onCreate reads the launch extras and registers two local
 * broadcast receivers. It then adds both list fragments hidden and simulates a tab click, so the
 * chosen tab's listener decides whether its page or the notice shows. The tab listeners and both
 * receivers all lead to showMaintenance or hideMaintenance, which branch on orderType, the state
 * they share. Each page switch is its own fragment transaction that shows one list fragment and
 * hides the other.
 */
package com.jaltano.ui.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.localizeLanguage
import one.big.R

class AllOrdersActivity : BaseActivity() {
    /**
     * Each value picks the starting pager page in both list fragments: Present is page 0, History
     * page 1 and TransactionHistory page 2.
     */
    enum class EntrustTab { Present, History, TransactionHistory }
    /**
     * All differs from Coin only in showing the spot/contract tab row and hiding the title. The
     * spot click handler replaces All with Coin, so All lasts only until the end of onCreate.
     */
    enum class OrderType { All, Coin, Contract }

    private lateinit var currentTab: EntrustTab
    private lateinit var orderType: OrderType
    /**
     * Together with both pair names, a non-empty uuid picks the pair title over the contract
     * title.
     */
    private var uuid: String? = null
    private var symbol: String? = null
    private lateinit var coinModuleReceiver: CoinModuleReceiver
    private lateinit var contractModuleReceiver: ContractModuleReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_orders)
        coinModuleReceiver = CoinModuleReceiver()
        contractModuleReceiver = ContractModuleReceiver()

        // Both receivers stay registered for the activity's whole life and are removed in
        // onDestroy. A receiver acts only while its tab is selected. Each "_off" action shows the
        // orders page unless another module the tab needs is still flagged. Every other action
        // shows the upgrade notice instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(coinModuleReceiver,
          IntentFilter().also {
              it.addAction("action_xn_status")
              it.addAction("action_xn_status_off")
              it.addAction("action_margin_status")
              it.addAction("action_margin_status_off")
          })
        LocalBroadcastManager.getInstance(this).registerReceiver(contractModuleReceiver,
          IntentFilter().also {
              it.addAction("action_contract_status")
              it.addAction("action_contract_status_off")
          })
        // Spot starts selected, but the callOnClick at the end of onCreate sets the real
        // selection.
        findViewById<DittoTextView>(R.id.dt_spot).isSelected = true
        findViewById<DittoTextView>(R.id.dt_contract).isSelected = false
        val baseName = intent.getStringExtra("base_name")
        val quoteName = intent.getStringExtra("quote_name")
        uuid = intent.getStringExtra("uuid")
        // Both casts fail if the launch intent lacks the "current" or "orderType" extra, since the
        // result is cast to a non-null enum type.
        currentTab =
          intent.getSerializableExtra("current") as EntrustTab
        orderType = intent.getSerializableExtra("orderType") as OrderType
        symbol = intent.getStringExtra("symbol")

        // Example: uuid set, base "ABC" and quote "XYZ" give the title "ABC/XYZ". If any of the
        // three is null or empty, the contract string is formatted with symbol instead, and symbol
        // may itself be null.
        if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(baseName) && !TextUtils.isEmpty(
            quoteName)
        ) {
            findViewById<TextView>(R.id.tv_spot_name_title).text = "$baseName/$quoteName"
        } else {
            findViewById<TextView>(R.id.tv_spot_name_title).text = getString(R.string.order_sustainable_contract,symbol)
        }
        findViewById<ImageView>(R.id.ivBack).setImageDrawable(
          AppUtils.themedIcon(this,
          R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // Spot counts as under maintenance if either the "xn" or the "mg" module is flagged, the
        // same pair the coin receiver checks.
        findViewById<DittoTextView>(R.id.dt_spot).setOnClickListener {
            findViewById<DittoTextView>(R.id.dt_spot).isSelected = true
            findViewById<DittoTextView>(R.id.dt_contract).isSelected = false
            // orderType is set before the check because showMaintenance and hideMaintenance branch
            // on it to pick which page to touch.
            orderType = OrderType.Coin
            if(ModuleStatusMonitor.instance.isUnderMaintenance("xn") || ModuleStatusMonitor.instance.isUnderMaintenance("mg")) {
                showMaintenance()
            }else{
                hideMaintenance()
            }
        }
        findViewById<DittoTextView>(R.id.dt_contract).setOnClickListener {
            findViewById<DittoTextView>(R.id.dt_spot).isSelected = false
            findViewById<DittoTextView>(R.id.dt_contract).isSelected = true
            orderType = OrderType.Contract
            if(ModuleStatusMonitor.instance.isUnderMaintenance("contract")) {
                showMaintenance()
            }else{
                hideMaintenance()
            }
        }
        // 显示币币/币币杠杆tab 还是合约tab
        supportFragmentManager.run {
            beginTransaction().run {
                // replace removes any fragment already in framelayout before contractFragment goes
                // in, and coinLoanFragment is added beside it. Both start hidden, so nothing shows
                // until a click handler picks a page.
                replace(R.id.framelayout, contractFragment)
                add(R.id.framelayout, coinLoanFragment)
            }.run {
                hide(coinLoanFragment)
                hide(contractFragment)
            }.commit()
        }

        // commit() only schedules the transaction, so these arguments are already in place when
        // each fragment reads them in its onActivityCreated.
        coinLoanFragment.arguments = Bundle().apply {
            putString("uuId", uuid)
            putSerializable("current", currentTab)
        }

        contractFragment.arguments = Bundle().apply {
            putSerializable("current", currentTab)
            putString("symbol", symbol)
        }

        // The transactions committed by the click handlers below run after the one queued above,
        // so their show and hide calls apply on top of the hidden start state.
        when (orderType) {
            OrderType.All -> {
                findViewById<TextView>(R.id.tv_spot_name_title).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_tab).visibility = View.VISIBLE
                // callOnClick runs the spot listener, which sets orderType to Coin.
                findViewById<DittoTextView>(R.id.dt_spot).callOnClick()
            }
            OrderType.Coin -> {
                findViewById<TextView>(R.id.tv_spot_name_title).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_tab).visibility = View.GONE
                findViewById<DittoTextView>(R.id.dt_spot).callOnClick()
            }
            OrderType.Contract -> {
                findViewById<TextView>(R.id.tv_spot_name_title).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_tab).visibility = View.GONE
                findViewById<DittoTextView>(R.id.dt_contract).callOnClick()
            }
        }
    }

    /**
     * Property initializers run when the activity is constructed, before onCreate, so both
     * fragments exist although they are declared below it.
     */
    private val coinLoanFragment = CoinLoanFragment()
    private val contractFragment = ContractFragment()

    override fun onDestroy() {
        // The receivers are inner classes holding a reference to this activity, so they are
        // removed here, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(coinModuleReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contractModuleReceiver)
        super.onDestroy()
    }

    // Module is being upgraded: hide its orders page and show the upgrade notice
    fun showMaintenance() {
        // For All or Coin both pages are hidden, but for Contract only the contract page is.
        when (orderType) {
            OrderType.All, OrderType.Coin -> { hideCoinPage(); hideContractPage() }
            OrderType.Contract -> hideContractPage()
        }

        findViewById<View>(R.id.upgradeLayout).visibility = View.VISIBLE
        // The listener is set again on every call, replacing the previous one. The upgrade path is
        // read from the cache at click time.
        findViewById<DittoTextView>(R.id.upgradeTextView).setOnClickListener {
            ActivityNavigator.openWebUrl(this,
              AppSettingsCache.instance.upgradePath.localizeLanguage())
        }
    }

    // Module is available: show its orders page and hide the upgrade notice
    fun hideMaintenance() {
        when (orderType) {
            // Showing one page also hides the other, so switching tabs needs no separate hide
            // step.
            OrderType.All, OrderType.Coin -> showCoinPage()
            OrderType.Contract -> showContractPage()
        }
        findViewById<View>(R.id.upgradeLayout).visibility = View.GONE
    }

    /**
     * Showing the spot page and hiding the contract page go into one transaction, so both
     * fragments switch in a single commit.
     */
    fun showCoinPage() {
        supportFragmentManager.run {
            beginTransaction().run {
                show(coinLoanFragment)
            }.run {
                hide(contractFragment)
            }.commit()
        }
    }

    // Hides the spot orders page
    fun hideCoinPage() {
        supportFragmentManager.run {
            beginTransaction().run {
                hide(coinLoanFragment)
            }.commit()
        }
    }

    fun showContractPage() {
        supportFragmentManager.run {
            beginTransaction().run {
                show(contractFragment)
            }.run {
                hide(coinLoanFragment)
            }.commit()
        }
    }

    // Hides the contract orders page
    fun hideContractPage() {
        supportFragmentManager.run {
            beginTransaction().run {
                hide(contractFragment)
            }.commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    inner class CoinModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Acts only while the spot tab is selected.
            if (orderType == OrderType.Contract) return
            // A null intent or an action not listed here matches no branch and changes nothing.
            when(intent?.action){
                "action_xn_status"->showMaintenance()
                "action_xn_status_off"->if (ModuleStatusMonitor.instance.isUnderMaintenance("mg")) showMaintenance() else hideMaintenance()
                "action_margin_status"->showMaintenance()
                "action_margin_status_off"->if (ModuleStatusMonitor.instance.isUnderMaintenance("xn")) showMaintenance() else hideMaintenance()
            }
        }
    }
    inner class ContractModuleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Acts only while the contract tab is selected. No second module is checked, so the
            // "_off" action always shows the contract page.
            if (orderType != OrderType.Contract) return
            when(intent?.action){
                "action_contract_status"->showMaintenance()
                "action_contract_status_off"->hideMaintenance()
            }
        }
    }
}
