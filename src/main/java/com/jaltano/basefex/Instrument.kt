/*
 * Holds one symbol's market snapshot, with every figure kept as a string and mapped from its JSON
 * key through Gson's SerializedName. A later snapshot can overwrite it in place through update.
 * Symbol is the only val, so it stays fixed as the identity while all other fields are replaced.
 */
package com.jaltano.basefex

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * As a data class with var properties, equals and hashCode include the mutable fields. An
 * instance's hash therefore changes after update, so key maps or sets by symbol rather than by the
 * instance itself.
 */
data class Instrument(
        @SerializedName("symbol") val symbol: String,
        @SerializedName("turnover24h") var turnover24h: String,
        @SerializedName("openInterest") var openInterest: String,
        @SerializedName("volume24hInUsd") var volume24hInUsd: String,
        @SerializedName("fundingRate") var fundingRate: String,
        @SerializedName("nextFundingRate") var nextFundingRate: String,
        @SerializedName("nextFundingTime") var nextFundingTime: String,
        @SerializedName("volume24h") var volume24h: String,
        @SerializedName("last24hMaxPrice") var last24hMaxPrice: String,
        @SerializedName("latestPrice") var latestPrice: String,
        @SerializedName("btcPrice") var btcPrice: String,
        @SerializedName("usdtPrice") var usdtPrice: String,
        @SerializedName("openValue") var openValue: String,
        @SerializedName("last24hMinPrice") var last24hMinPrice: String,
        @SerializedName("markPrice") var markPrice: String,
        @SerializedName("indexPrice") var indexPrice: String,
        @SerializedName("last24hPriceChange") var last24hPriceChange: String
) : Serializable {
    /**
     * Copies all sixteen mutable fields from data and leaves symbol untouched. It never compares
     * data.symbol with this one, so the caller must pass a snapshot of the same instrument.
     */
    fun update(data: Instrument) {
        this.turnover24h = data.turnover24h
        this.openInterest = data.openInterest
        this.volume24hInUsd = data.volume24hInUsd
        this.fundingRate = data.fundingRate
        this.nextFundingRate = data.nextFundingRate
        this.nextFundingTime = data.nextFundingTime
        this.volume24h = data.volume24h
        this.last24hMaxPrice = data.last24hMaxPrice
        this.latestPrice = data.latestPrice
        this.btcPrice = data.btcPrice
        this.usdtPrice = data.usdtPrice
        this.openValue = data.openValue
        this.last24hMinPrice = data.last24hMinPrice
        this.markPrice = data.markPrice
        this.indexPrice = data.indexPrice
        this.last24hPriceChange = data.last24hPriceChange
    }
}
