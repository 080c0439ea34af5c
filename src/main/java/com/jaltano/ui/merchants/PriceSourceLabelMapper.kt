/*
 * Maps each price source constant to its display label; the when is exhaustive, so a new constant
 * will not compile without a label.
 */
package com.jaltano.ui.merchants

object PriceSourceLabelMapper : (PublishAndEditAdsActivity.PriceSource) -> String {
    override fun invoke(it: PublishAndEditAdsActivity.PriceSource): String = when (it) {
        PublishAndEditAdsActivity.PriceSource.HUOBI -> {
            "huobi"
        }
        PublishAndEditAdsActivity.PriceSource.COINMARKETCAP -> {
            "Coinmarketcap"
        }
        PublishAndEditAdsActivity.PriceSource.BINANCE -> {
            "Binance"
        }
    }
}
