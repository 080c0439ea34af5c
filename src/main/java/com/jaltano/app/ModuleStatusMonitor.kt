package com.jaltano.app

import android.content.Intent
import androidx.i.a.a_2
import com.c.a.g
import com.jaltano.JaltanoApi
import com.jaltano.util.getAppContext
import java.util.concurrent.TimeUnit

/**
 * Polls the server-side module switch flag and publishes per-module on/off state; only contract,
 * xn, mg, otc and cf are acted on.
 */
object ModuleStatusMonitor {

    /**
     * Order must match the flag's bit order: index 0 is the most significant of 13 bits, so "xn"
     * is the lowest bit. Reordering remaps every module.
     */
    private val moduleNames = arrayListOf(
        "alert", "cf", "cmc", "contract", "info", "lego", "lty",
        "mg", "otc", "pm", "switch", "uc", "xn"
    )

    private var disposable: io.c.b.b_2? = null

    fun start() {
        // Only the first call starts polling; later calls do nothing until stop() clears
        // disposable.
        if (disposable == null) {
            disposable = io.c.l.a(0L, 10L, TimeUnit.SECONDS).b(io.c.i.a_2.a())
                .a(io.c.i.a_2.b())
                .b(io.c.d.e_2<Long> {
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
        it.b()
        disposable = null
    }

    /**
     * @param module contract xn mg otc cf
     */
    private fun hasStatusChanged(module: String, modulesFlag: String): Boolean {
        // A non-numeric flag throws NumberFormatException.
        val currentMap = toModuleMap(modulesFlag.toInt())
        val preMap = toModuleMap(g.b("modulesStatus", 0))
        // An identical whole flag returns false at once; otherwise only this module's digit
        // decides. The first poll compares against 0, i.e. every module on, so it only broadcasts
        // modules that are off.
        g.b("modulesStatus", 0).takeIf {
            it != modulesFlag.toInt()
        }?.run {
            return currentMap[module] != preMap[module]
        }
        return false
    }

    private fun refreshModules() {
        // In the flag a 0 digit means the module is on and a 1 means off.
        val moduleFlag = JaltanoApi.getInstance().getSwitchStatus()
        val modulesMap = toModuleMap(moduleFlag.toInt())

        // The second run ignores its receiver and re-reads the map. A missing key matches neither
        // branch, so nothing is written.
        modulesMap["contract"].run {
            if (this == 0) {
                g.a("moduleContract", true)
                if (hasStatusChanged("contract", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_contract_status"))
            }

        }.run {
            if (modulesMap["contract"] == 1) {
                g.a("moduleContract", false)
                if (hasStatusChanged("contract", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_contract_status_off"))
            }
        }

        modulesMap["xn"].run {
            if (this == 0) {
                g.a("moduleXN", true)
                if (hasStatusChanged("xn", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_xn_status"))
            }

        }.run {
            if (modulesMap["xn"] == 1) {
                g.a("moduleXN", false)
                if (hasStatusChanged("xn", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_xn_status_off"))
            }
        }

        modulesMap["mg"].run {
            if (this == 0) {
                g.a("moduleMG", true)
                if (hasStatusChanged("mg", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_margin_status"))
            }

        }.run {
            if (modulesMap["mg"] == 1) {
                g.a("moduleMG", false)
                if (hasStatusChanged("mg", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_margin_status_off"))
            }
        }

        modulesMap["otc"].run {
            if (this == 0) {
                g.a("moduleOTC", true)
                if (hasStatusChanged("otc", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_otc_status"))
            }

        }.run {
            if (modulesMap["otc"] == 1) {
                g.a("moduleOTC", false)
                if (hasStatusChanged("otc", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_otc_status_off"))
            }
        }

        modulesMap["cf"].run {
            if (this == 0) {
                g.a("moduleCF", true)
                if (hasStatusChanged("cf", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_cf_status"))
            }

        }.run {
            if (modulesMap["cf"] == 1) {
                g.a("moduleCF", false)
                if (hasStatusChanged("cf", moduleFlag))
                    a_2.a(getAppContext())
                        .a(Intent("action_cf_status_off"))
            }
        }

        // Must stay last: every hasStatusChanged call above compares against the previous poll's
        // flag, and writing it earlier would suppress every broadcast.
        g.a("modulesStatus", moduleFlag.toInt())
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
    fun isModuleEnabled(hawkKey: String): Boolean {
        return when (hawkKey) {
            "otc" -> g.b("moduleOTC", false)
            "xn" -> g.b("moduleXN", false)
            "mg" -> g.b("moduleMG", false)
            "cf" -> g.b("moduleCF", false)
            "contract" -> g.b("moduleContract", false)
            else -> false
        }
    }
}
