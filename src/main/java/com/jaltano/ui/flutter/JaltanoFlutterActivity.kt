package com.jaltano.ui.flutter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.activity.BaseActivity
import one.big.R

/**
 * Host of the screens the app builds in its Flutter module (exchange-account asset, account
 * details, contract calculator). The route and its argument come in the intent; this host shows
 * the page title and the argument it was opened with.
 */
class JaltanoFlutterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jaltano_flutter)
        val route = intent.getStringExtra(EXTRA_ROUTE).orEmpty()
        val argument = intent.getStringExtra(EXTRA_ARGUMENT).orEmpty()
        findViewById<ImageView>(R.id.flutterBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.flutterTitle).setText(
            when (route) {
                ROUTE_EXCHANGE_ASSET -> R.string.str_flutter_exchange_asset
                ROUTE_CALCULATOR -> R.string.str_flutter_calculator
                else -> R.string.str_flutter_account_details
            }
        )
        findViewById<TextView>(R.id.flutterArgument).text = argument
    }

    companion object {
        const val EXTRA_ROUTE = "flutter_route"
        const val EXTRA_ARGUMENT = "flutter_argument"
        const val ROUTE_EXCHANGE_ASSET = "exchange_asset"
        const val ROUTE_ACCOUNT_DETAILS = "account_details"
        const val ROUTE_CALCULATOR = "calculator"

        /** Opens the exchange-account asset page; value is the account value shown there. */
        @JvmStatic
        fun openExchangeAsset(activity: Activity, value: String) = open(activity, ROUTE_EXCHANGE_ASSET, value)

        /** Opens the account details page. */
        @JvmStatic
        fun openAccountDetails(activity: Activity) = open(activity, ROUTE_ACCOUNT_DETAILS, "")

        /** Opens the contract calculator for the given contract symbol. */
        @JvmStatic
        fun openCalculator(activity: Activity, symbol: String) = open(activity, ROUTE_CALCULATOR, symbol)

        private fun open(activity: Activity, route: String, argument: String) {
            activity.startActivity(
                Intent(activity, JaltanoFlutterActivity::class.java)
                    .putExtra(EXTRA_ROUTE, route)
                    .putExtra(EXTRA_ARGUMENT, argument)
            )
        }
    }
}
