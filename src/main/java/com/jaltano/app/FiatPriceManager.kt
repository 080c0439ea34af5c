/*
 * Converts crypto amounts into a chosen fiat currency using a rate cache. At startup it loads the
 * currency list from the bundled "fiat_price.json" asset. It then picks the current entry from a
 * saved id, else from the saved language, else "USD". Rates live in priceMap keyed by quote and
 * then base. A conversion that finds no rate returns null or zero and starts a background fetch
 * that fills the cache for later calls. startPriceRefresh polls every 60 seconds, refreshing only
 * the bases already cached for requestKey.
 */
package com.jaltano.app

import com.orhanobut.hawk.Hawk
import com.jaltano.JaltanoApi
import com.jaltano.model.BasePrice
import com.jaltano.model.LocaleInfo
import com.jaltano.model.QuoteBases
import com.jaltano.util.LanguageUtils
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import io.reactivex.schedulers.Schedulers
import okio.buffer
import okio.source
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable

object FiatPriceManager {
    private var priceDisposable: Disposable? = null
    /**
     * Maps a quote key to a map from base symbol to rate. Both levels are concurrent maps because
     * fetches run on io threads while conversions read from any thread.
     */
    private val priceMap = ConcurrentHashMap<String, MutableMap<String, BigDecimal>>()

    val fiatPriceList = mutableListOf<LocaleInfo>()
    /**
     * Setting an entity also moves requestKey, so conversions and refreshes switch to the new
     * quote at once.
     */
    var currentFiatPriceEntity = LocaleInfo()
        set(value) {
            field = value
            requestKey = value.reqKey
        }
    /**
     * Assigned in init and by the entity setter. It is the default quote for conversions, fetches
     * and the periodic refresh.
     */
    var requestKey: String
        private set

    init {
        // load data
        try {
            // get data from local json
            val json = JSONArray(AppHolder.getApp().assets.open("fiat_price.json").source().buffer().use { it.readUtf8() })
            val len = json.length()
            if (len > 0) {
                for (i in 0 until len) {
                    // Entries that LocaleInfo.fromJson cannot parse are skipped. An exception
                    // while reading keeps the entries already added.
                    val fiatPriceEntity = LocaleInfo.fromJson(json.optJSONObject(i)) ?: continue
                    fiatPriceList.add(fiatPriceEntity)
                }
            }

        } catch (e: Exception) {
        }

        // get current entity
        val entityId = Hawk.get("last_fiat_price_entity_id", -1)
        // -1 means no id has been saved, so the saved language picks the entry. A miss on either
        // path falls back to the entry named "USD".
        val entity = if (entityId == -1) {
            val curLangCode = LanguageUtils.getSavedLanguage(AppHolder.getApp())
            fiatPriceList.firstOrNull { it.languageCode == curLangCode }
        } else {
            fiatPriceList.firstOrNull { entityId != null && it.id == entityId }
        } ?: fiatPriceList.firstOrNull { it.name == "USD" }!!

        currentFiatPriceEntity = entity
        requestKey = currentFiatPriceEntity.reqKey
    }

    @JvmOverloads
    fun convertAmount(base: String, amount: String, quote: String = requestKey, reserveZero: Boolean = false, refreshPrice: Boolean = true): BigDecimal? {
        // A blank amount gives zero or null, depending on reserveZero. A non-numeric string makes
        // the BigDecimal constructor throw NumberFormatException.
        if (amount.isBlank()) return if (reserveZero) BigDecimal.ZERO else null
        return convertDecimal(base, BigDecimal(amount), quote, reserveZero, refreshPrice)
    }

    /**
     * Multiplies the cached rate by the amount. Example: priceMap["EUR"]["BTC"] = 30000 and amount
     * 0.5 give 15000.0.
     */
    fun convertDecimal(base: String, amount: BigDecimal, quote: String = requestKey, reserveZero: Boolean = false, refreshPrice: Boolean = true): BigDecimal? =
            priceMap[quote]?.get(base)?.multiply(amount)
                    ?: run {
                        // On a miss, the fetch runs in the background and its errors are dropped.
                        // This call still returns null or zero, and the fetched rate serves later
                        // calls.
                        if (refreshPrice) {
                            io.reactivex.Completable.create { emitter: io.reactivex.CompletableEmitter ->
                                fetchSinglePrice(base, quote, emitter)
                            }.subscribeOn(Schedulers.io()).subscribe({}, {})
                        }
                        if (reserveZero) BigDecimal.ZERO else null
                    }

    private fun fetchSinglePrice(base: String, quote: String, emitter: io.reactivex.CompletableEmitter) {
        fetchPrices(listOf(base), quote)
        emitter.onComplete()
    }

    @JvmOverloads
    fun fetchPrices(bases: List<String>, quote: String = requestKey): List<BasePrice> {
        val res = JaltanoApi.getInstance().getPrice(QuoteBases.QuoteBasesBuilder().withBases(bases).withQuote(quote).build())
        // Creates the quote's inner map on first use. Results with a null price are skipped, so
        // their old rate, if any, stays.
        val prices = priceMap.getOrPut(quote) { ConcurrentHashMap<String, BigDecimal>() }
        res.forEach {
            prices[it.baseAssetSymbol] = BigDecimal(it.price ?: return@forEach)
        }
        return res
    }

    /**
     * An existing subscription is returned as is, so repeated calls never start a second timer.
     * The interval's zero delay makes the first refresh immediate.
     */
    fun startPriceRefresh(): Any = priceDisposable ?: run {
        priceDisposable = Observable.interval(0L, 60L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(Consumer<Long> { refreshPrices(it) })
    }

    private fun refreshPrices(it: Long) {
        // Refreshes only the bases already cached for the current quote. Nothing is requested
        // until a conversion or fetch has cached one. Catching the exception keeps a failed
        // request from ending the interval subscription.
        priceMap[requestKey]?.let {
            try {
                fetchPrices(it.keys.toList())
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Clears the field so a later startPriceRefresh builds a fresh interval.
     */
    fun stopPriceRefresh(): Unit? = priceDisposable?.let {
        it.dispose()
        priceDisposable = null
    }

    fun hasSavedFiatPrice(): Boolean {
        // -1 is the marker for "nothing saved" that init also checks.
        return Hawk.get("last_fiat_price_entity_id", -1) != -1
    }

    fun saveLastFiatPriceId(id: Int): Boolean {
        return Hawk.put("last_fiat_price_entity_id", id)
    }
}
