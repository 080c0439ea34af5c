/*
 * Converts WebSocket protobuf messages into the library's model objects, and converts candle
 * periods in both directions. Each map method reads the getters of one message and fills a model
 * builder, passing enums to the small switch helpers and timestamps to parseTimestamp. The enum
 * helpers return null for any constant they do not list, so a model field can be null even though
 * protobuf enum getters never return null.
 */
package com.jaltano.internal;

import com.google.protobuf.Timestamp;
import com.jaltano.model.BalanceUpdate;
import com.jaltano.model.Candle;
import com.jaltano.model.CandlePatch;
import com.jaltano.model.DepthPatch;
import com.jaltano.model.MarginAccountInfo;
import com.jaltano.model.OrderPatch;
import com.jaltano.model.OrderSide;
import com.jaltano.model.PriceLevel;
import com.jaltano.model.PriceQuote;
import com.jaltano.model.TickerPatch;
import com.jaltano.model.TradePatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProtoMapper {

    /**
     * Bids and asks keep the order of the incoming message, and each level's amount becomes the
     * model's quantity.
     */
    public static DepthPatch mapDepth(WebSocketProtos.Depth depth) {
        List<PriceLevel> bids = new ArrayList<>();
        List<PriceLevel> asks = new ArrayList<>();
        for (WebSocketProtos.PriceLevel bid : depth.getBidsList()) {
            bids.add(new PriceLevel.PriceLevelBuilder()
                    .setPrice(bid.getPrice())
                    .setQuantity(bid.getAmount())
                    .build());
        }

        for (WebSocketProtos.PriceLevel ask : depth.getAsksList()) {
            asks.add(new PriceLevel.PriceLevelBuilder()
                    .setPrice(ask.getPrice())
                    .setQuantity(ask.getAmount())
                    .build());
        }

        // The patch carries full lists, which are empty when the message has no levels on that
        // side.
        return new DepthPatch.DepthPatchBuilder()
                .withBids(bids)
                .withAsks(asks)
                .build();
    }

    public static TradePatch mapTrade(WebSocketProtos.Trade trade) {
        // Only BID maps to BID; every other taker side, including an unknown one, becomes ASK,
        // unlike mapSide, which returns null for unlisted values.
        OrderSide side = trade.getTakerSide() == WebSocketProtos.Order.Side.BID ?
                OrderSide.BID : OrderSide.ASK;
        // The numeric trade id is turned into a string by concatenation, so an id of 42 becomes
        // "42".
        return new TradePatch.TradePatchBuilder()
                .setId("" + trade.getId())
                .setPrice(trade.getPrice())
                .setAmount(trade.getAmount())
                .setAssetPairName(trade.getMarket())
                .setSide(side)
                .setCreatedAt(parseTimestamp(trade.getCreatedAt()))
                .build();
    }

    /**
     * A straight field copy: getDailyChangePerc feeds setDailyChangePercent, and the market name
     * becomes the asset pair name.
     */
    public static TickerPatch mapTicker(WebSocketProtos.Ticker ticker) {
        return new TickerPatch.TickerPatchBuilder()
                .setAssetPairName(ticker.getMarket())
                .setOpen(ticker.getOpen())
                .setHigh(ticker.getHigh())
                .setLow(ticker.getLow())
                .setClose(ticker.getClose())
                .setVolume(ticker.getVolume())
                .setDailyChange(ticker.getDailyChange())
                .setDailyChangePercent(ticker.getDailyChangePerc())
                .build();
    }

    /**
     * The period goes through mapPeriod and may be null, and the time keeps only whole seconds.
     */
    public static CandlePatch mapCandle(WebSocketProtos.Candle candle) {
        return new CandlePatch.CandlePatchBuilder()
                .setAssetPairName(candle.getMarket())
                .setClose(candle.getClose())
                .setHigh(candle.getHigh())
                .setLow(candle.getLow())
                .setOpen(candle.getOpen())
                .setVolume(candle.getVolume())
                .setPeriod(mapPeriod(candle.getPeriod()))
                .setTime(parseTimestamp(candle.getTime()))
                .build();
    }

    /**
     * Copies asset, balance and locked balance one to one.
     */
    public static BalanceUpdate mapAccount(WebSocketProtos.Account account) {
        return new BalanceUpdate.BalanceUpdateBuilder()
                .setAsset(account.getAsset())
                .setBalance(account.getBalance())
                .setLockedBalance(account.getLockedBalance())
                .build();
    }

    /**
     * The base and quota sides come from nested messages; an unset nested message yields
     * protobuf's default instance, so its fields read as defaults rather than throwing.
     */
    public static MarginAccountInfo mapMarginAccount(WebSocketProtos.MarginMarketAccount marketAccount) {
        return new MarginAccountInfo.MarginAccountInfoBuilder()
                .setName(marketAccount.getName())
                .setRiskRate(marketAccount.getRiskRate())
                .setLiquidationPrice(marketAccount.getLiquidationPrice())
                .setBaseAsset(marketAccount.getBase().getAsset())
                .setBaseBalance(marketAccount.getBase().getBalance())
                .setBaseLockedBalance(marketAccount.getBase().getLockedBalance())
                .setBaseLoanBalance(marketAccount.getBase().getLoanBalance())
                .setQuotaAsset(marketAccount.getQuota().getAsset())
                .setQuotaBalance(marketAccount.getQuota().getBalance())
                .setQuotaLockedBalance(marketAccount.getQuota().getLockedBalance())
                .setQuotaLoanBalance(marketAccount.getQuota().getLoanBalance())
                .build();
    }

    /**
     * Side, state, type and operator each pass through their helper and can be null for unlisted
     * constants, and both timestamps lose their sub-second part.
     */
    public static OrderPatch mapOrder(WebSocketProtos.Order order) {
        return new OrderPatch.OrderPatchBuilder()
                .setId(order.getId())
                .setPrice(order.getPrice())
                .setStopPrice(order.getStopPrice())
                .setAmount(order.getAmount())
                .setAssetPairName(order.getMarket())
                .setSide(mapSide(order.getSide()))
                .setState(mapState(order.getState()))
                .setType(mapType(order.getType()))
                .setFilledAmount(order.getFilledAmount())
                .setFilledFees(order.getFilledFees())
                .setAvgDealPrice(order.getAvgDealPrice())
                .setCreatedAt(parseTimestamp(order.getCreatedAt()))
                .setUpdatedAt(parseTimestamp(order.getUpdatedAt()))
                .setOperator(mapOperator(order.getOperator()))
                .build();
    }

    // Converts a timestamp in seconds to a Date.
    public static java.util.Date parseTimestamp(Timestamp timestamp) {
        // Nanoseconds are ignored and seconds are scaled to milliseconds: 12 seconds with
        // 500000000 nanos yields a Date 12000 ms after the epoch, not 12500.
        return new Date(1000L * timestamp.getSeconds());
    }

    /**
     * A null argument would throw NullPointerException at the switch; protobuf getters return a
     * default constant instead of null.
     */
    public static OrderPatch.OrderSide mapSide(WebSocketProtos.Order.Side side) {
        switch (side) {
            case BID:
                return OrderPatch.OrderSide.BID;
            case ASK:
                return OrderPatch.OrderSide.ASK;
            default:
                return null;
        }
    }

    /**
     * Five states are mapped by name, and any other constant yields null.
     */
    public static OrderPatch.OrderState mapState(WebSocketProtos.Order.State state) {
        switch (state) {
            case PENDING:
                return OrderPatch.OrderState.PENDING;
            case FILLED:
                return OrderPatch.OrderState.FILLED;
            case CANCELLED:
                return OrderPatch.OrderState.CANCELLED;
            case FIRED:
                return OrderPatch.OrderState.FIRED;
            case REJECTED:
                return OrderPatch.OrderState.REJECTED;
            default:
                return null;
        }
    }

    /**
     * Four order types are mapped by name, and anything else yields null.
     */
    public static OrderPatch.OrderType mapType(WebSocketProtos.Order.Type type) {
        switch (type) {
            case LIMIT:
                return OrderPatch.OrderType.LIMIT;
            case MARKET:
                return OrderPatch.OrderType.MARKET;
            case STOP_LIMIT:
                return OrderPatch.OrderType.STOP_LIMIT;
            case STOP_MARKET:
                return OrderPatch.OrderType.STOP_MARKET;
            default:
                return null;
        }
    }

    /**
     * Eleven periods map by name to the model constant with the same name; toProtoPeriod is the
     * reverse over the same eleven, so a round trip returns the starting value.
     */
    public static Candle.Period mapPeriod(WebSocketProtos.Candle.Period period) {
        switch (period) {
            case DAY1:
                return Candle.Period.DAY1;
            case MIN1:
                return Candle.Period.MIN1;
            case MIN5:
                return Candle.Period.MIN5;
            case HOUR1:
                return Candle.Period.HOUR1;
            case HOUR3:
                return Candle.Period.HOUR3;
            case HOUR4:
                return Candle.Period.HOUR4;
            case HOUR6:
                return Candle.Period.HOUR6;
            case MIN15:
                return Candle.Period.MIN15;
            case MIN30:
                return Candle.Period.MIN30;
            case WEEK1:
                return Candle.Period.WEEK1;
            case HOUR12:
                return Candle.Period.HOUR12;
            default:
                return null;
        }
    }

    /**
     * LTE and GTE are mapped by name, and any other constant yields null.
     */
    public static OrderPatch.PriceCondition mapOperator(WebSocketProtos.Order.Operator operator) {
        switch (operator) {
            case LTE:
                return OrderPatch.PriceCondition.LTE;
            case GTE:
                return OrderPatch.PriceCondition.GTE;
            default:
                return null;
        }
    }

    /**
     * A model period outside the eleven listed cases returns null, while a null period throws
     * NullPointerException at the switch.
     */
    public static WebSocketProtos.Candle.Period toProtoPeriod(Candle.Period period) {
        switch (period) {
            case DAY1:
                return WebSocketProtos.Candle.Period.DAY1;
            case MIN1:
                return WebSocketProtos.Candle.Period.MIN1;
            case MIN5:
                return WebSocketProtos.Candle.Period.MIN5;
            case HOUR1:
                return WebSocketProtos.Candle.Period.HOUR1;
            case HOUR3:
                return WebSocketProtos.Candle.Period.HOUR3;
            case HOUR4:
                return WebSocketProtos.Candle.Period.HOUR4;
            case HOUR6:
                return WebSocketProtos.Candle.Period.HOUR6;
            case MIN15:
                return WebSocketProtos.Candle.Period.MIN15;
            case MIN30:
                return WebSocketProtos.Candle.Period.MIN30;
            case WEEK1:
                return WebSocketProtos.Candle.Period.WEEK1;
            case HOUR12:
                return WebSocketProtos.Candle.Period.HOUR12;
            default:
                return null;
        }
    }

    /**
     * The arguments are passed positionally as base asset, quote asset and price, so their order
     * must match the PriceQuote constructor.
     */
    public static PriceQuote mapExchangeRate(WebSocketProtos.ExchangeRate rate) {
        return new PriceQuote(rate.getBaseAsset(), rate.getQuoteAsset(), rate.getPrice());
    }
}
