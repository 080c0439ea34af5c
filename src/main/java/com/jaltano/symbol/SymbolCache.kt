/*
 * Holds the trading symbol list in a process-wide singleton and refreshes it from the remote API.
 * Each refresh fetches on the io scheduler and delivers on the main thread. On success,
 * cacheSymbols rebuilds the lookup map, picks the default symbol and stores the list with Hawk. At
 * startup, init restores the stored list. If none is stored, only a default parsed from fixed JSON
 * is set.
 */
package com.jaltano.symbol

import com.orhanobut.hawk.Hawk
import com.google.gson.GsonBuilder
import com.jaltano.JaltanoConfig
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Symbol
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object SymbolCache {
    /**
     * Set on both branches of init, so it is assigned before any member can read it.
     */
    lateinit var defaultSymbol: Symbol
    /**
     * Stays uninitialized until cacheSymbols runs, so the getters check isInitialized before
     * reading it.
     */
    lateinit var symbolMap: Map<String, Symbol>
        private set
    var loaded: Boolean = false
        private set
    /**
     * First is the inverse instruments and second the non-inverse ones. It is null until
     * refreshInstruments succeeds.
     */
    var instrumentPair: Pair<List<Instrument>, List<Instrument>>? = null
        private set
    private var refreshSymbolDispose: Disposable? = null
    private var refreshInstrumentDispose: Disposable? = null

    fun getSymbol(symbol: String): Symbol? {
        if (::symbolMap.isInitialized) {
            return symbolMap[symbol]
        }
        return null
    }

    /**
     * Falls back to defaultSymbol when the map is not yet built or has no entry for the name.
     */
    fun getSymbolOrDefault(symbol: String): Symbol {
        return if (::symbolMap.isInitialized) {
            symbolMap[symbol]
        } else {
            null
        } ?: defaultSymbol
    }

    /**
     * Any earlier refresh still running is disposed first, so only the latest call's callbacks
     * run. Both callbacks run on the main thread.
     */
    fun refreshSymbols(onSuccess: ((List<Symbol>) -> Unit)?, onError: ((Throwable) -> Unit)?): Disposable {
        refreshSymbolDispose?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        val sub = Single.create(SingleOnSubscribe<List<Symbol>> { emitter ->
            val symbol = JaltanoConfig.getBaseFexApi().getSymbols()
            // An exception thrown by getSymbols inside Single.create reaches onError instead of
            // crashing.
            if (!emitter.isDisposed) {
                emitter.onSuccess(symbol)
            }
        }).toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ symbols ->
                cacheSymbols(symbols)
                onSuccess?.invoke(symbols)
            }, {
                onError?.invoke(it)
            })
        refreshSymbolDispose = sub
        return sub
    }

    fun refreshInstruments(
        onSuccess: ((Pair<List<Instrument>, List<Instrument>>) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    ): Disposable {
        refreshInstrumentDispose?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // Both API calls run one after the other on the same io thread. Neither result is used if
        // either call throws.
        val sub = Single.create(SingleOnSubscribe<Triple<List<Symbol>, List<Instrument>, List<Instrument>>> { emitter ->
            val symbol = JaltanoConfig.getBaseFexApi().getSymbols()
            val instrument = JaltanoConfig.getBaseFexApi().getInstruments()
            val usdtList = mutableListOf<Instrument>()
            val usdList = mutableListOf<Instrument>()
            instrument.forEach {
                // An instrument is kept only when an enabled symbol has the same name. For
                // example, an instrument whose enabled symbol has isInverse true goes into
                // usdList. An instrument with no matching symbol, or only a disabled one, is
                // dropped.
                val enableIt = symbol.find { s -> s.symbol == it.symbol && s.enable }
                if (enableIt != null) {
                    if (enableIt.isInverse) {
                        usdList.add(it)
                    } else {
                        usdtList.add(it)
                    }
                }
            }
            if (!emitter.isDisposed) {
                // The order is the symbol list, then the inverse list, then the non-inverse list.
                emitter.onSuccess(Triple(symbol, usdList, usdtList))
            }
        }).toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                cacheSymbols(it.first)
                // The Pair keeps the inverse list first, which matches instrumentPair's documented
                // order.
                val result = Pair(it.second, it.third)
                instrumentPair = result
                onSuccess?.invoke(result)
            }, {
                onError?.invoke(it)
            })
        refreshInstrumentDispose = sub
        return sub
    }

    /**
     * Called from init or from the main-thread subscribe callbacks. It replaces every cached value
     * at once.
     */
    private fun cacheSymbols(list: List<Symbol>) {
        defaultSymbol = list.firstOrNull { it.symbol == "BTCUSD" } ?: GsonBuilder().create().fromJson(
            "{\"baseCurrency\":\"BTC\",\"multiplier\":0.001,\"enable\":true,\"priceStep\":0.5,\"maxRiskLimit\":10000000,\"pricePrecision\":1,\"maintenanceMargin\":0.005,\"symbol\":\"BTCUSDT\",\"valuePrecision\":4,\"minRiskLimit\":1000000,\"riskLimit\":1000000,\"isInverse\":false,\"riskStep\":10000,\"settleCurrency\":\"USDT\",\"baseName\":\"Bitcoin\",\"feePrecision\":8,\"initialMargin\":0.01,\"quoteCurrency\":\"USDT\"}",
            Symbol::class.java
        )
        // When two entries share a symbol name, associateBy keeps the last one.
        symbolMap = list.associateBy { it.symbol }
        // Persisting the list lets the next process start, through init, use it without a network
        // call.
        Hawk.put("basefex_symbols_cache_key_v2", list)
        loaded = true
    }


    /**
     * Reading from Hawk uses null as the absent value, so the run branch runs only when nothing is
     * stored. In that case symbolMap stays uninitialized and loaded stays false.
     */
    init {
        Hawk.get<List<Symbol>>(
            "basefex_symbols_cache_key_v2",
            null
        )?.also {
            cacheSymbols(it)
        } ?: run {
            defaultSymbol = GsonBuilder().create().fromJson(
                "{\"baseCurrency\":\"BTC\",\"multiplier\":0.001,\"enable\":true,\"priceStep\":0.5,\"maxRiskLimit\":10000000,\"pricePrecision\":1,\"maintenanceMargin\":0.005,\"symbol\":\"BTCUSDT\",\"valuePrecision\":4,\"minRiskLimit\":1000000,\"riskLimit\":1000000,\"isInverse\":false,\"riskStep\":10000,\"settleCurrency\":\"USDT\",\"baseName\":\"Bitcoin\",\"feePrecision\":8,\"initialMargin\":0.01,\"quoteCurrency\":\"USDT\"}",
                Symbol::class.java
            )
        }
    }
}
