/*
 * Holds an order's price source with optional stop and loss prices.
 */
package com.jaltano.ui.index.contract

data class ContractProfit(
        val type: ContractCreateOrderView.PriceSource,
        val stopPrice: String?,
        val lossPrice: String?
)
