package com.jaltano.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.jaltano.activity.LauncherActivity
import com.jaltano.manager.MarketFavouriteManager
import com.jaltano.model.TradingPair
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Home-screen widget listing the user's favourite pairs (or the first pairs of the market list
 * when there are no favourites) with last price and daily change. It redraws on the system's
 * update and on [ACTION_REFRESH_AUTO], which App sends at start and the widget's refresh button
 * sends on tap.
 */
class ListAppWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_REFRESH_AUTO = "com.jaltano.widget.action.REFRESH_AUTO"
        private const val MAX_ROWS = 5
        private val ROW_IDS = intArrayOf(R.id.widgetRow1, R.id.widgetRow2, R.id.widgetRow3, R.id.widgetRow4, R.id.widgetRow5)

        /** Redraws every placed instance of this widget. */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ListAppWidgetProvider::class.java))
            if (ids.isNotEmpty()) {
                render(context, manager, ids)
            }
        }

        private fun pickPairs(): List<TradingPair> {
            val manager = MarketFavouriteManager.getInstance()
            val favourites = manager.favouriteMarkets ?: emptyList()
            val pairs = if (favourites.isNotEmpty()) favourites else (manager.markets ?: emptyList())
            return pairs.filterNotNull().take(MAX_ROWS)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val pairs = pickPairs()
            val views = RemoteViews(context.packageName, R.layout.widget_list_core)
            ROW_IDS.forEachIndexed { index, rowId ->
                if (index < pairs.size) {
                    val pair = pairs[index]
                    val price = pair.ticker?.close ?: "--"
                    val change = pair.ticker?.dailyChangePerc?.let { "$it%" } ?: "--"
                    views.setTextViewText(rowId, "${pair.name}   $price   $change")
                    views.setViewVisibility(rowId, android.view.View.VISIBLE)
                } else {
                    views.setViewVisibility(rowId, android.view.View.GONE)
                }
            }
            views.setTextViewText(R.id.widgetEmpty, context.getString(R.string.widget_no_pairs_core))
            views.setViewVisibility(R.id.widgetEmpty, if (pairs.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE)
            views.setTextViewText(R.id.widgetUpdated, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
            val open = PendingIntent.getActivity(context, 0, Intent(context, LauncherActivity::class.java), flags)
            views.setOnClickPendingIntent(R.id.widgetTitle, open)
            val refresh = PendingIntent.getBroadcast(context, 1,
                    Intent(context, ListAppWidgetProvider::class.java).setAction(ACTION_REFRESH_AUTO), flags)
            views.setOnClickPendingIntent(R.id.widgetRefresh, refresh)
            manager.updateAppWidget(ids, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetManager, appWidgetIds)
        loadAndRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (ACTION_REFRESH_AUTO == intent.action) {
            refreshAll(context)
            loadAndRefresh(context)
        }
    }

    /** Reloads the market list in the background, then redraws with the fresh prices. */
    private fun loadAndRefresh(context: Context) {
        val appContext = context.applicationContext
        MarketFavouriteManager.getInstance().marketListObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ refreshAll(appContext) }, { refreshAll(appContext) })
    }
}
