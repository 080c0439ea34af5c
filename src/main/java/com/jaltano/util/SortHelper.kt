/*
 * Sorts market lists (trading pairs, asset details and yield products) by one column chosen from a
 * SortState, and sets the matching sort-direction icon on a header TextView. Each sort copies the
 * input into a new ArrayList and sorts that copy, so the caller's list is left in its order. The
 * when checks the name order first, then price, then change, and the first one set to ASC or DESC
 * wins. If none is set, the copy comes back unsorted.
 */
package com.jaltano.util

import android.widget.TextView
import com.jaltano.app.FiatPriceManager
import com.jaltano.model.AssetDetail
import com.jaltano.model.SortState
import com.jaltano.model.TradingPair
import com.jaltano.model.YieldProduct
import java.math.BigDecimal
import one.big.R

object SortHelper {

    fun sortQuotes(org: List<TradingPair>, sort: SortState): List<TradingPair> {
        val list = ArrayList(org)
        // Sorts are stable, so rows with equal keys keep their incoming relative order.
        when {
            sort.nameOrder == SortState.SortOrder.ASC -> list.sortBy { it.baseName }
            sort.nameOrder == SortState.SortOrder.DESC -> list.sortByDescending { it.baseName }
            sort.priceOrder == SortState.SortOrder.ASC -> list.sortBy {
                // Closes are converted through FiatPriceManager so that pairs quoted in different
                // currencies compare in one unit rather than by raw quote price.
                calcAmount(it.quoteName, it.ticker.close)
            }
            sort.priceOrder == SortState.SortOrder.DESC -> list.sortByDescending {
                calcAmount(it.quoteName, it.ticker.close)
            }
            sort.changeOrder == SortState.SortOrder.ASC -> list.sortBy {
                it.ticker.dailyChangePerc.toFloatSafe()
            }
            sort.changeOrder == SortState.SortOrder.DESC -> list.sortByDescending {
                it.ticker.dailyChangePerc.toFloatSafe()
            }
        }
        return list
    }

    fun sortTickers(org: List<AssetDetail>, sort: SortState): List<AssetDetail> {
        val list = ArrayList(org)
        when {
            sort.nameOrder == SortState.SortOrder.ASC -> list.sortBy { it.symbol }
            sort.nameOrder == SortState.SortOrder.DESC -> list.sortByDescending { it.symbol }
            sort.priceOrder == SortState.SortOrder.ASC -> list.sortBy {
                it.price.toFloatSafe()
            }
            sort.priceOrder == SortState.SortOrder.DESC -> list.sortByDescending {
                it.price.toFloatSafe()
            }
            sort.changeOrder == SortState.SortOrder.ASC -> list.sortBy {
                it.priceChangePercentage24h.toFloatSafe()
            }
            sort.changeOrder == SortState.SortOrder.DESC -> list.sortByDescending {
                it.priceChangePercentage24h.toFloatSafe()
            }
        }
        return list
    }

    fun sortYieldProducts(org: List<YieldProduct>, sort: SortState): List<YieldProduct> {
        val list = ArrayList(org)
        when {
            sort.nameOrder == SortState.SortOrder.ASC -> list.sortBy { it.marketName }
            sort.nameOrder == SortState.SortOrder.DESC -> list.sortByDescending { it.marketName }
            // For yield products, the price column sorts by totalLock.
            sort.priceOrder == SortState.SortOrder.ASC -> list.sortBy {
                it.totalLock.toFloatSafe()
            }
            sort.priceOrder == SortState.SortOrder.DESC -> list.sortByDescending {
                it.totalLock.toFloatSafe()
            }
            // For yield products, the change column sorts by yield7d.
            sort.changeOrder == SortState.SortOrder.ASC -> list.sortBy {
                it.yield7d.toFloatSafe()
            }
            sort.changeOrder == SortState.SortOrder.DESC -> list.sortByDescending {
                it.yield7d.toFloatSafe()
            }
        }
        return list
    }

    /**
     * Converts a close quoted in quoteSymbol using the current requestKey, with refreshPrice false
     * so that sorting does not ask for new prices. A null result becomes ZERO, so pairs without a
     * rate sort as zero.
     */
    private fun calcAmount(quoteSymbol: String, value: String): BigDecimal {
        return FiatPriceManager.convertAmount(
            quoteSymbol,
            value,
            FiatPriceManager.requestKey,
            reserveZero = true,
            refreshPrice = false
        ) ?: BigDecimal.ZERO
    }

    /**
     * Picks the light or default drawable for each order using isLightTheme(). The when covers all
     * three SortOrder values, so adding a new value needs a branch here.
     */
    fun TextView.applySortIcon(sort: SortState.SortOrder) {
        val resId =
            when (sort) {
                SortState.SortOrder.ORI -> {
                    if (isLightTheme()) R.drawable.ic_default_sorting_light else R.drawable.ic_default_sorting
                }
                SortState.SortOrder.ASC -> {
                    if (isLightTheme()) R.drawable.ic_ascending_light else R.drawable.ic_ascending
                }
                SortState.SortOrder.DESC -> if (isLightTheme()) R.drawable.ic_descending_light else R.drawable.ic_descending
            }



        // The icon is set as the right drawable, after the header text.
        setRightDrawable(getDrawableRes(resId))
    }


}
