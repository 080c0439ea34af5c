package com.jaltano.app

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.hawk.Hawk
import com.jaltano.JaltanoApi
import com.jaltano.util.getAppContext
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable

/**
 * Polls the server-side module switch flag and publishes per-module on/off state; only contract,
 * xn, mg, otc and cf are acted on.
 */
object ModuleStatusMonitor {
    @JvmField
    val instance = this


    /**
     * Order must match the flag's bit order: index 0 is the most significant of 13 bits, so "xn"
     * is the lowest bit. Reordering remaps every module.
     */
    private val moduleNames = arrayListOf(
        "alert", "cf", "cmc", "contract", "info", "lego", "lty",
        "mg", "otc", "pm", "switch", "uc", "xn"
    )

    private var disposable: Disposable? = null

    fun start() {
        // Only the first call starts polling; later calls do nothing until stop() clears
        // disposable.
        if (disposable == null) {
            disposable = Observable.interval(0L, 10L, TimeUnit.SECONDS).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(Consumer<Long> {
                    // Any exception, including a non-numeric flag, is swallowed here, so that poll
                    // leaves "modulesStatus" as it was.
                    try {
                        refreshModules()
                    } catch (e: Exception) {
                    }
                })
        }
    }

    fun stop() = disposable?.let {
        it.dispose()
        disposable = null
    }

    /**
     * @param module contract xn mg otc cf
     */
    private fun hasStatusChanged(module: String, modulesFlag: String): Boolean {
        // A non-numeric flag throws NumberFormatException.
        val currentMap = toModuleMap(modulesFlag.toInt())
        val preMap = toModuleMap(Hawk.get("modulesStatus", 0))
        // An identical whole flag returns false at once; otherwise only this module's digit
        // decides. The first poll compares against 0, i.e. every module on, so it only broadcasts
        // modules that are off.
        Hawk.get("modulesStatus", 0).takeIf {
            it != modulesFlag.toInt()
        }?.run {
            return currentMap[module] != preMap[module]
        }
        return false
    }

    private fun refreshModules() {
        // In the flag a 0 digit puts the module into maintenance (its Hawk flag true, which
        // isUnderMaintenance returns and its callers read as maintenance) and a 1 leaves it open.
        val moduleFlag = JaltanoApi.getInstance().getSwitchV3Status()
        val modulesMap = toModuleMap(moduleFlag.toInt())

        // The second run ignores its receiver and re-reads the map. A missing key matches neither
        // branch, so nothing is written.
        modulesMap["contract"].run {
            if (this == 0) {
                Hawk.put("moduleContract", true)
                if (hasStatusChanged("contract", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_contract_status"))
            }

        }.run {
            if (modulesMap["contract"] == 1) {
                Hawk.put("moduleContract", false)
                if (hasStatusChanged("contract", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_contract_status_off"))
            }
        }

        modulesMap["xn"].run {
            if (this == 0) {
                Hawk.put("moduleXN", true)
                if (hasStatusChanged("xn", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_xn_status"))
            }

        }.run {
            if (modulesMap["xn"] == 1) {
                Hawk.put("moduleXN", false)
                if (hasStatusChanged("xn", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_xn_status_off"))
            }
        }

        modulesMap["mg"].run {
            if (this == 0) {
                Hawk.put("moduleMG", true)
                if (hasStatusChanged("mg", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_margin_status"))
            }

        }.run {
            if (modulesMap["mg"] == 1) {
                Hawk.put("moduleMG", false)
                if (hasStatusChanged("mg", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_margin_status_off"))
            }
        }

        modulesMap["otc"].run {
            if (this == 0) {
                Hawk.put("moduleOTC", true)
                if (hasStatusChanged("otc", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_otc_status"))
            }

        }.run {
            if (modulesMap["otc"] == 1) {
                Hawk.put("moduleOTC", false)
                if (hasStatusChanged("otc", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_otc_status_off"))
            }
        }

        modulesMap["cf"].run {
            if (this == 0) {
                Hawk.put("moduleCF", true)
                if (hasStatusChanged("cf", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_cf_status"))
            }

        }.run {
            if (modulesMap["cf"] == 1) {
                Hawk.put("moduleCF", false)
                if (hasStatusChanged("cf", moduleFlag))
                    LocalBroadcastManager.getInstance(getAppContext())
                        .sendBroadcast(Intent("action_cf_status_off"))
            }
        }

        // Must stay last: every hasStatusChanged call above compares against the previous poll's
        // flag, and writing it earlier would suppress every broadcast.
        Hawk.put("modulesStatus", moduleFlag.toInt())
    }

    /**
     * Example: 5 is "101", padded to "0000000000101", giving uc=1, xn=1 and the rest 0. A flag of
     * 8192 or more, or negative, has more than 13 digits and throws IndexOutOfBoundsException.
     */
    private fun toModuleMap(moduleFlag: Int): MutableMap<String, Int> {
        val modulesStatusMap = mutableMapOf<String, Int>()

        var binaryStr = Integer.toBinaryString(moduleFlag)
        // left-pad with zeros to one digit per module
        13.minus(binaryStr.length).takeIf {
            it > 0
        }?.run {
            binaryStr = IntArray(this).joinToString("") + binaryStr
        }
        binaryStr.map {
            it.toString().toInt()
        }.forEachIndexed { index, status ->
            modulesStatusMap[moduleNames[index]] = status
        }

        return modulesStatusMap
    }

    /**
     * Returns false for any other key and for these five before their first poll.
     */
    fun isUnderMaintenance(hawkKey: String): Boolean {
        return when (hawkKey) {
            "otc" -> Hawk.get("moduleOTC", false)
            "xn" -> Hawk.get("moduleXN", false)
            "mg" -> Hawk.get("moduleMG", false)
            "cf" -> Hawk.get("moduleCF", false)
            "contract" -> Hawk.get("moduleContract", false)
            else -> false
        }
    }
}
