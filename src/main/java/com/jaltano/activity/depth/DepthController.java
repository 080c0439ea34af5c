/*
 * Keeps a live order book for one trading pair and shows it two ways: as a cumulative depth chart,
 * and as two columns of price-level rows whose price precision the user steps with two buttons. A
 * book arrives either from a one-off fetch or from a pushed snapshot. It is converted into
 * DecimalPair lists and handed to bindDepth, which replaces the shared depthData on the main
 * thread. Pushed patches are then merged into that same book in place. After each change,
 * updateChart builds cumulative chart entries on a computation thread, and refresh aggregates a
 * copy of the book to currentScale and binds the sorted, trimmed levels to rows that were inflated
 * in advance. Rows can only be bound once their asynchronous inflation has finished.
 */
package com.jaltano.activity.depth;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.kline.MarketTradeDetailActivity;
import com.jaltano.model.Depth;
import com.jaltano.model.DepthPatch;
import com.jaltano.model.DecimalPair;
import com.jaltano.model.OrderBook;
import com.jaltano.model.PriceLevel;
import com.jaltano.model.TradingPair;
import com.jaltano.util.AppUtils;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.DiyFontTextView;
import com.wk.chart.ChartView;
import com.wk.chart.data.DepthData;
import com.wk.chart.entry.OhlcEntry;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.big.R;

public class DepthController {

    /**
     * Row holders are appended by the inflation callbacks in completion order, so for a short time
     * after construction these lists can hold fewer than 20 rows.
     */
    private List<DepthRow> buyRows = new ArrayList<DepthRow>();
    private List<DepthRow> sellRows = new ArrayList<DepthRow>();
    private Activity activity = null;

    /**
     * Decimal places used to bucket prices. maxScale is the pair's quote scale, minScale comes
     * from calcPriceScale, and currentScale moves between them one step per button press.
     */
    private int maxScale;
    private int minScale;
    private int currentScale;

    private TradingPair market;

    /**
     * Truncation scales used for every amount and price shown in a row and for the bar-length
     * calculation.
     */
    private int amountScale;
    private int priceScale;

    private OnLevelClickListener bidClickListener = null;
    private OnLevelClickListener askClickListener = null;

    private io.reactivex.disposables.CompositeDisposable compositeDisposable = null;
    private io.reactivex.disposables.Disposable pendingDisposable = null;

    /**
     * The live book. bindDepth replaces it whole and patches mutate it in place, both on the main
     * thread. It starts empty, which is what makes queryDepthIfEmpty fetch.
     */
    private OrderBook depthData = new OrderBook();

    /**
     * Best prices truncated to priceScale. updateOrderBook sets each one only when its side is
     * non-empty, so an empty side keeps its previous value.
     */
    private String bestBidPrice = "";
    private String bestAskPrice = "";

    private ChartView chartView;
    private View emptyView;
    private ImageView decreaseButton;
    private ImageView increaseButton;
    private TextView scaleText;
    private LinearLayout buyContainer;
    private LinearLayout sellContainer;
    /**
     * Inflates rows off the main thread and delivers each one to its callback on the main thread.
     */
    private androidx.asynclayoutinflater.view.AsyncLayoutInflater rowInflater;

    public DepthController(Activity activity, io.reactivex.disposables.CompositeDisposable compositeDisposable, TradingPair market, ChartView chartView, View emptyView,
                           ImageView decreaseButton, ImageView increaseButton, TextView scaleText, LinearLayout buyContainer,
                           LinearLayout sellContainer) {
        this.activity = activity;
        this.compositeDisposable = compositeDisposable;
        this.market = market;
        this.amountScale = market.getBaseScale();
        this.priceScale = market.getQuoteScale();
        this.chartView = chartView;
        this.emptyView = emptyView;
        this.decreaseButton = decreaseButton;
        this.increaseButton = increaseButton;
        this.scaleText = scaleText;
        this.buyContainer = buyContainer;
        this.sellContainer = sellContainer;
        this.rowInflater = new androidx.asynclayoutinflater.view.AsyncLayoutInflater(activity);

        // With a zero quote scale the empty view is hidden here. bindDepth only touches it, and
        // minScale, when the scale is non-zero, so here it stays invisible and minScale stays 0.
        if (market.getQuoteScale().intValue() == 0)
            this.emptyView.setVisibility(View.INVISIBLE);

        this.decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // There is no bounds check here. The range is kept by updateScaleControls, which
                // refresh runs first and which disables this button once currentScale reaches
                // minScale.
                currentScale -= 1;
                refresh();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        this.increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The upper bound relies on the same mechanism: the button is disabled at
                // maxScale.
                currentScale += 1;
                refresh();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // 20 rows per side matches the 20-level cap in updateOrderBook. The inflations run
        // asynchronously, so the rows appear only after this constructor returns.
        final int preInflateRowCount = 20;
        for (int index = 0; index < preInflateRowCount; index++) {
            inflateRow(0);
            inflateRow(1);
        }

        // init scale
        this.maxScale = this.priceScale;
        // Starting at the finest precision means prices are not merged at all until the user steps
        // down. bindDepth may later raise the value to minScale.
        this.currentScale = this.maxScale;
    }

    /**
     * Fetches a book only while both sides of depthData are empty. The result is converted and its
     * minimum scale computed in the callback, then passed to bindDepth, which moves to the main
     * thread.
     */
    public void queryDepthIfEmpty() {
        // have no data, start query
        if (depthData.getBids().isEmpty() && depthData.getAsks().isEmpty()) {
            Log.i("DepthController", "have no depth data, start query");
            JaltanoApi.getInstance().fetchDepthAsync(market.getAssetPairUuid(), 500, new ResultCallback<Depth>() {
                @Override
                public void onSuccess(Depth depth) {
                    OrderBook depthData = toDepthData(depth);
                    int priceScale = calcPriceScale(depthData);
                    Object[] data = new Object[]{
                            depthData,
                            priceScale
                    };

                    // check again
                    if (!(DepthController.this.depthData.getBids().isEmpty() && DepthController.this.depthData.getAsks().isEmpty())) {
                        Log.i("DepthController", "already have depth data, dont bind data");
                        return;
                    }

                    Log.i("DepthController", "have no depth data, bind data");
                    bindDepth(data);
                }

                @Override
                public void onFailure(JaltanoException exception) {
                    // Failures are only logged. depthData stays empty, so the next call will query
                    // again.
                    exception.printStackTrace();
                }
            });

        }
        // already have data, do nothing
        else {
            Log.i("DepthController", "already have depth data, dont query");
        }
    }

    /**
     * A snapshot replaces the whole book through bindDepth, and a patch is merged into whatever
     * book is current. When both are given, the snapshot is queued to the main thread before the
     * patch, so the patch applies on top of it.
     */
    public void applyDepthUpdate(DepthPatch snapshot, DepthPatch patch) {
        if (snapshot != null) {
            OrderBook depthData = toDepthData(snapshot);
            bindDepth(new Object[]{depthData, calcPriceScale(depthData)});
        }
        if (patch != null) {
            OrderBook depthPatch = toDepthData(patch);
            // Merging on the main thread keeps it from interleaving with bindDepth, which also
            // reassigns depthData there.
            Observable.just(depthPatch).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.observers.DefaultObserver() {
                @Override
                public void onNext(Object orderBook) {
                    mergePatch((OrderBook) orderBook);
                }

                public void mergePatch(OrderBook patch) {
                    if (!patch.getAsks().isEmpty()) mergeLevels(patch.getAsks(), DepthController.this.depthData.getAsks());
                    if (!patch.getBids().isEmpty()) mergeLevels(patch.getBids(), DepthController.this.depthData.getBids());
                    updateChart(DepthController.this.depthData);
                    refresh();
                }

                // Prices are matched with compareTo, so 10.0 and 10.00 count as the same level.
                // Example: book [(10.0, 2)]. Patch (10.00, 0) removes that level, patch (11, 3) is
                // not found and is appended, and patch (12, 0) is not found and is ignored.
                private void mergeLevels(List<DecimalPair> patchLevels, List<DecimalPair> levels) {
                    for (int patchIndex = 0, patchSize = patchLevels.size(); patchIndex < patchSize; patchIndex++) {
                        DecimalPair patchLevel = patchLevels.get(patchIndex);
                        boolean found = false;
                        for (DecimalPair level : levels) {
                            if (patchLevel.getFirstValue().compareTo(level.getFirstValue()) == 0) {
                                // A zero quantity deletes the level. The break that follows the
                                // removal stops the for-each before its iterator advances over the
                                // modified list.
                                if (patchLevel.getSecondValue().compareTo(BigDecimal.ZERO) == 0)
                                    levels.remove(level);
                                else
                                    level.setSecondValue(patchLevel.getSecondValue());
                                found = true;
                                break;
                            }
                        }
                        // Appended levels land at the end unsorted. Ordering is imposed later by
                        // buildChartData and updateOrderBook on their own copies.
                        if (!found && patchLevel.getSecondValue().compareTo(BigDecimal.ZERO) > 0)
                            levels.add(patchLevel);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * data[0] is the OrderBook and data[1] is its boxed Integer minimum scale, as packed by both
     * callers. Everything after is applied on the main thread.
     */
    private void bindDepth(Object[] data) {
        Observable.just(data).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Object[]>(){

            @Override
            public void onNext(Object[] data) {
                onBound(data);
            }

            public void onBound(Object[] data) {
                depthData = (OrderBook) data[0];
                int depthPriceScale = (Integer)data[1];
                updateChart(depthData);
                // init depth scale
                if (market.getQuoteScale().intValue() != 0) {
                    // Lowest useful precision for this book. A finer currentScale is kept, and a
                    // coarser one is raised to it below.
                    minScale = depthPriceScale;

                    if (currentScale < minScale)
                        currentScale = minScale;

                    emptyView.setVisibility(View.GONE);
                }

                refresh();
            }


            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sorts the book's bid list in place, ascending, then looks only at the lowest price. For a
     * price strictly between 0 and 1 it returns the position of the first non-zero fractional
     * digit, counted from 1. Example: 0.00345 gives fraction "00345", whose first non-zero digit
     * is at index 2, so the result is 3. For 0.5 the result is 1. A price of 1 or more, a price of
     * zero or less, or an empty bid list gives 0.
     */
    private int calcPriceScale(OrderBook orderBook) {
        boolean empty = orderBook.getBids().isEmpty();
        if (!empty) {
            Collections.sort(orderBook.getBids(), new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return comparePrices((DecimalPair) o1, (DecimalPair) o2);
                }

                public int comparePrices(DecimalPair o1, DecimalPair o2) {
                    return o1.getFirstValue().compareTo(o2.getFirstValue());
                }
            });
            BigDecimal price = orderBook.getBids().get(0).getFirstValue();
            if (price.compareTo(BigDecimal.ZERO) > 0 && price.compareTo(new BigDecimal("1")) < 0) {
                // For a positive value below 1, toPlainString always yields "0." followed by
                // digits, so index 1 of the split exists.
                String scale = price.toPlainString().split("\\.")[1];
                int length = scale.length();
                for (int index = 0; index < length; index++) {
                    if (!String.valueOf(scale.charAt(index)).equals("0")) {
                        return index + 1;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Copies each PriceLevel's price and quantity into a new DecimalPair. This overload and the
     * next differ only in their source type.
     */
    private OrderBook toDepthData(DepthPatch depth) {
        List<DecimalPair> bids = new ArrayList<DecimalPair>();
        for (PriceLevel level : depth.getBids()) {
            DecimalPair pair = new DecimalPair();
            pair.setFirstValue(level.getPrice());
            pair.setSecondValue(level.getQuantity());
            bids.add(pair);
        }
        List<DecimalPair> asks = new ArrayList<DecimalPair>();
        for (PriceLevel level : depth.getAsks()) {
            DecimalPair pair = new DecimalPair();
            pair.setFirstValue(level.getPrice());
            pair.setSecondValue(level.getQuantity());
            asks.add(pair);
        }
        OrderBook orderBook = new OrderBook();
        orderBook.setAsks(bids);
        orderBook.setBids(asks);
        return orderBook;
    }

    private OrderBook toDepthData(Depth depth) {
        List<DecimalPair> bids = new ArrayList<DecimalPair>();
        for (PriceLevel level : depth.getBids()) {
            DecimalPair pair = new DecimalPair();
            pair.setFirstValue(level.getPrice());
            pair.setSecondValue(level.getQuantity());
            bids.add(pair);
        }
        List<DecimalPair> asks = new ArrayList<DecimalPair>();
        for (PriceLevel level : depth.getAsks()) {
            DecimalPair pair = new DecimalPair();
            pair.setFirstValue(level.getPrice());
            pair.setSecondValue(level.getQuantity());
            asks.add(pair);
        }
        OrderBook orderBook = new OrderBook();
        orderBook.setAsks(bids);
        orderBook.setBids(asks);
        return orderBook;
    }

    /**
     * Updates the scale controls, then aggregates a copy of the book on a computation thread and
     * binds the result to rows on the main thread.
     */
    private void refresh() {
        updateScaleControls();
        // Copying the lists gives the background aggregation a fixed list while patches keep
        // changing depthData's own lists. The DecimalPair objects themselves are shared, not
        // copied.
        OrderBook orderBookSnapshot = new OrderBook();
        orderBookSnapshot.getAsks().addAll(depthData.getAsks());
        orderBookSnapshot.getBids().addAll(depthData.getBids());
        io.reactivex.disposables.Disposable disposable = Observable.just(orderBookSnapshot).map(new Function<OrderBook, OrderBook>(){

            @Override
            public OrderBook apply(OrderBook orderBook) throws Exception {
                return aggregate(orderBook);
            }

            public OrderBook aggregate(OrderBook orderBook) {
                return aggregateByScale(orderBook);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<OrderBook>() {
            @Override
            public void onNext(OrderBook orderBook) {
                applyOrderBook(orderBook);
            }
            public void applyOrderBook(OrderBook orderBook) {
                updateOrderBook(orderBook.getBids(), orderBook.getAsks());
            }
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }
            @Override
            public void onComplete() {
            }
        });
        // Registered so that the owner disposing the composite also drops any result still in
        // flight.
        compositeDisposable.add(disposable);
    }

    /**
     * Decrease is enabled only above minScale and increase only below maxScale. A state that
     * matches no branch leaves both buttons as they were.
     */
    private void updateScaleControls() {
        scaleText.setText(currentScale + "");
        if (currentScale > minScale && currentScale < maxScale) {
            decreaseButton.setEnabled(true);
            increaseButton.setEnabled(true);
        } else if (currentScale == minScale && currentScale < maxScale) {
            decreaseButton.setEnabled(false);
            increaseButton.setEnabled(true);
        } else if (currentScale == maxScale && currentScale > minScale) {
            decreaseButton.setEnabled(true);
            increaseButton.setEnabled(false);
        } else if (currentScale == maxScale && currentScale == minScale) {
            decreaseButton.setEnabled(false);
            increaseButton.setEnabled(false);
        }
    }

    /**
     * Buckets levels to currentScale decimal places and sums quantities per bucket. Example with
     * currentScale 1: ask-list prices 10.27 and 10.21 both truncate to "10.2" and their quantities
     * are added. A bid-list price of 10.21 rounds up to "10.3".
     */
    private OrderBook aggregateByScale(OrderBook depthData) {
        OrderBook orderBook = new OrderBook();
        List<DecimalPair> asks = new ArrayList<DecimalPair>();
        List<DecimalPair> bids = new ArrayList<DecimalPair>();

        HashMap<String, BigDecimal> askMap = new HashMap<String, BigDecimal>();
        HashMap<String, BigDecimal> bidMap = new HashMap<String, BigDecimal>();

        for (DecimalPair ask : depthData.getAsks()) {
            BigDecimal floorPrice = ask.getFirstValue().setScale(currentScale, RoundingMode.DOWN);
            // Every key has exactly currentScale decimal places, so equal bucket prices always
            // produce equal strings.
            String price = floorPrice.toPlainString();
            BigDecimal amount = askMap.get(price);
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            amount = amount.add(ask.getSecondValue());
            askMap.put(price, amount);
        }
        for (DecimalPair bid : depthData.getBids()) {
            BigDecimal floorPrice = bid.getFirstValue().setScale(currentScale, RoundingMode.CEILING);
            String price = floorPrice.toPlainString();
            BigDecimal amount = bidMap.get(price);
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            amount = amount.add(bid.getSecondValue());
            bidMap.put(price, amount);
        }

        // HashMap iteration order is unspecified, so the returned lists are unsorted.
        // updateOrderBook sorts them.
        for (Map.Entry<String, BigDecimal> ask : askMap.entrySet()) {
            DecimalPair pair = new DecimalPair();
            pair.setFirstValue(ask.getKey());
            pair.setSecondValue(ask.getValue());
            asks.add(pair);
        }
        for (Map.Entry<String, BigDecimal> bid : bidMap.entrySet()) {
            DecimalPair pair = new DecimalPair();
            pair.setFirstValue(bid.getKey());
            pair.setSecondValue(bid.getValue());
            bids.add(pair);
        }

        orderBook.setAsks(asks);
        orderBook.setBids(bids);
        return orderBook;
    }

    /**
     * Type 1 inflates a sell row into sellContainer, and any other value inflates a buy row into
     * buyContainer.
     */
    private void inflateRow(int rowType) {
        if (rowType == 1) {
            rowInflater.inflate(R.layout.row_market_sell_order_book, sellContainer, (view, resid, parent) -> createSellRow(view, resid, parent));
        } else {
            rowInflater.inflate(R.layout.row_market_buy_order_book, buyContainer, (view, resid, parent) -> createBuyRow(view, resid, parent));
        }
    }

    /**
     * Wraps a freshly inflated row: colours its left text with the non-rising trend colour, picks
     * the progress drawable by the colour-reversal setting, then registers and attaches the row.
     */
    private void createSellRow(View rowView, int resid, ViewGroup parent) {
        DepthRow depthRow = new DepthRow();
        depthRow.rowView = rowView;
        depthRow.textLeft = rowView.findViewById(R.id.text_left);
        depthRow.textRight = rowView.findViewById(R.id.text_right);
        depthRow.progressBar = rowView.findViewById(R.id.progress_bar);
        depthRow.textLeft.setTextColor(UiUtilsKt.pickTrendColor(false));
        depthRow.progressBar.setProgressDrawable(activity.getDrawable(
                UiUtilsKt.isColorReversed() ? R.drawable.pb_kline_book_sell_reverse : R.drawable.pb_kline_book_sell));
        sellRows.add(depthRow);
        sellContainer.addView(rowView);
    }

    /**
     * Same as createSellRow, but it colours the right-hand text with the rising trend colour and
     * uses the buy drawables.
     */
    private void createBuyRow(View rowView, int resid, ViewGroup parent) {
        DepthRow bidRow = new DepthRow();
        bidRow.rowView = rowView;
        bidRow.textLeft = rowView.findViewById(R.id.text_left);
        bidRow.textRight = rowView.findViewById(R.id.text_right);
        bidRow.progressBar = rowView.findViewById(R.id.progress_bar);
        bidRow.textRight.setTextColor(UiUtilsKt.pickTrendColor(true));
        bidRow.progressBar.setProgressDrawable(activity.getDrawable(
                UiUtilsKt.isColorReversed() ? R.drawable.pb_kline_book_buy_reverse : R.drawable.pb_kline_book_buy));
        buyRows.add(bidRow);
        buyContainer.addView(rowView);
    }

    /**
     * Views of one displayed level, looked up once at inflation so binding needs no view searches.
     */
    private static class DepthRow {
        View rowView;
        DiyFontTextView textLeft;
        DiyFontTextView textRight;
        ProgressBar progressBar;
    }

    /**
     * Receives the clicked level with its unrounded price and quantity.
     */
    public interface OnLevelClickListener {
        void onLevelClick(DecimalPair level);
    }

    /**
     * Rebuilds the chart from a book. Entries are built on a computation thread and loaded on the
     * main thread.
     */
    private void updateChart(OrderBook orderBook) {
        final DepthData chartAdapter = (DepthData) chartView.getAdapter();
        // Runs only when the chart is visible, or when its adapter is still empty, so even a
        // hidden chart gets its first data. Null or fully empty books are skipped.
        if (chartAdapter != null && (chartView.getVisibility() == View.VISIBLE ||
                chartView.getAdapter().getCount() <= 0)) {
            if (orderBook == null) {
                return;
            }
            if (AppUtils.isEmptyCollection(orderBook.getAsks()) && AppUtils.isEmptyCollection(orderBook.getBids()))
                return;
            Single.just(orderBook)
                    .observeOn(io.reactivex.schedulers.Schedulers.computation())
                    .map(orderBookSnapshot -> buildChartData(chartAdapter, orderBookSnapshot))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.SingleObserver() {
                        @Override
                        public void onSuccess(final Object entries) {
                            applyChart((List) entries);
                        }
                        public void applyChart(List<OhlcEntry> chartEntries) {
                            // Skips loading into the adapter once the activity is finishing or
                            // gone.
                            if ((activity == null) || (activity.isFinishing())) {
                                return;
                            }
                            chartAdapter.loadData(chartEntries);
                        }
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Works on sorted copies. The ask list is ordered by price descending and the bid list
     * ascending, and each is cut to 50 levels. Running totals of quantity and of price times
     * quantity feed each entry. Example ask list (12, 1), (11, 2): the entries carry cumulative
     * amounts 1 then 3, and cumulative values 12 then 34, truncated to the adapter's scale. The
     * final argument marks ask-list entries 0 and bid-list entries 1.
     */
    private static java.util.List<OhlcEntry> buildChartData(DepthData chartAdapter, OrderBook orderBook)
            throws Exception {
        List<DecimalPair> asks = new ArrayList<>(orderBook.getAsks());
        List<DecimalPair> bids = new ArrayList<>(orderBook.getBids());
        Collections.sort(asks, (left, right) -> compareDescending(left, right));
        Collections.sort(bids, (left, right) -> compareAscending(left, right));

        if (bids.size() > 50) {
            bids.subList(50, bids.size()).clear();
        }
        if (asks.size() > 50) {
            asks.subList(50, asks.size()).clear();
        }
        List<OhlcEntry> entries = new ArrayList<>();
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal valueSum = BigDecimal.ZERO;
        for (int index = 0; index < asks.size(); index++) {
            DecimalPair level = asks.get(index);
            amountSum = amountSum.add(level.getSecondValue());
            valueSum = valueSum.add(level.getSecondValue().multiply(
                    level.getFirstValue()));
            entries.add(new OhlcEntry(null, chartAdapter.getOffset(), chartAdapter.getScale(),
                    level.getFirstValue(), level.getSecondValue(), amountSum,
                    valueSum.setScale(chartAdapter.getScale(), RoundingMode.DOWN), 0));
        }
        // Totals restart so the bid-list side accumulates independently.
        amountSum = BigDecimal.ZERO;
        valueSum = BigDecimal.ZERO;
        for (int index = 0; index < bids.size(); index++) {
            DecimalPair level = bids.get(index);
            amountSum = amountSum.add(level.getSecondValue());
            valueSum = valueSum.add(level.getSecondValue().multiply(
                    level.getFirstValue()));
            entries.add(new OhlcEntry(null, chartAdapter.getOffset(), chartAdapter.getScale(),
                    level.getFirstValue(), level.getSecondValue(), amountSum,
                    valueSum.setScale(chartAdapter.getScale(), RoundingMode.DOWN), 1));
        }
        return entries;
    }

    /**
     * Reads right's price first, which reverses the natural order and gives a descending sort.
     */
    private static int compareDescending(DecimalPair left, DecimalPair right) {
        BigDecimal leftValue = AppUtils.nullToZero(right.getFirstValue());
        BigDecimal rightValue = AppUtils.nullToZero(left.getFirstValue());
        return leftValue.compareTo(rightValue);
    }

    private static int compareAscending(DecimalPair left, DecimalPair right) {
        BigDecimal leftValue = AppUtils.nullToZero(left.getFirstValue());
        BigDecimal rightValue = AppUtils.nullToZero(right.getFirstValue());
        return leftValue.compareTo(rightValue);
    }

    /**
     * Sorts the first list ascending and the second descending in place. If the first list's
     * lowest price is not above the second's highest, it hides every row and stops. Otherwise it
     * records the best prices, trims both lists, computes the mean level notional and binds rows.
     */
    private void updateOrderBook(List<DecimalPair> asksSnapshot, List<DecimalPair> bidsSnapshot) {
        // 升序重新排列
        Collections.sort(asksSnapshot, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparePrices((DecimalPair) o1, (DecimalPair) o2);
            }

            public int comparePrices(DecimalPair o1, DecimalPair o2) {
                return o1.getFirstValue().compareTo(o2.getFirstValue());
            }
        });
        // 降序重新排列
        Collections.sort(bidsSnapshot, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparePrices((DecimalPair) o1, (DecimalPair) o2);
            }

            public int comparePrices(DecimalPair o1, DecimalPair o2) {
                BigDecimal price1 = o1.getFirstValue();
                BigDecimal price2 = o2.getFirstValue();
                return price2.compareTo(price1);
            }
        });
        // 买1价和卖1价相差太小取不到中间值表示深度数据异常
        if ((!asksSnapshot.isEmpty() && !bidsSnapshot.isEmpty()) &&
                asksSnapshot.get(0).getFirstValue().compareTo(bidsSnapshot.get(0).getFirstValue()) <= 0) {
            // The cast requires the hosting activity to be a MarketTradeDetailActivity and throws
            // ClassCastException otherwise. The early return leaves the best prices and row
            // contents untouched.
            for (DepthRow row : sellRows) {
                row.rowView.setVisibility(View.GONE);
            }
            for (DepthRow row : buyRows) {
                row.rowView.setVisibility(View.GONE);
            }
            ((MarketTradeDetailActivity) activity).resubscribeDepth();
            return;
        }

        if (!asksSnapshot.isEmpty()) {
            BigDecimal askFirst = asksSnapshot.get(0).getFirstValue();
            askFirst = askFirst.setScale(priceScale, RoundingMode.DOWN);
            bestAskPrice = askFirst.toPlainString();
        }
        if (!bidsSnapshot.isEmpty()) {
            BigDecimal bidFirst = bidsSnapshot.get(0).getFirstValue();
            bidFirst = bidFirst.setScale(priceScale, RoundingMode.DOWN);
            bestBidPrice = bidFirst.toPlainString();
        }
        // Uses the pair's configured level count when it is positive, capped at 20, otherwise 20.
        // Examples: 50 gives 20, 8 gives 8, and 0 or a missing asset pair gives 20.
        int maxLevels = this.market.getAssetPair() == null ? 0 : this.market.getAssetPair().getMaxDisplayPriceLevel();
        if (maxLevels > 0) {
            maxLevels = Math.min(maxLevels, 20);
        } else {
            maxLevels = 20;
        }
        if (asksSnapshot.size() > maxLevels) {
            asksSnapshot.subList(maxLevels, asksSnapshot.size()).clear();
        }
        if (bidsSnapshot.size() > maxLevels) {
            bidsSnapshot.subList(maxLevels, bidsSnapshot.size()).clear();
        }
        // Mean notional (truncated amount times truncated price) over all displayed levels of both
        // sides. Example: notionals 100, 200 and 300 average to 200. It stays null only when both
        // lists are empty, and in that case bindRow is never called.
        BigDecimal averageAmount = null;
        if (!(asksSnapshot.isEmpty() && bidsSnapshot.isEmpty())) {
            averageAmount = new BigDecimal("0");
            int askCount = asksSnapshot.size();
            for (int index = 0; index < askCount; index++) {
                DecimalPair row = asksSnapshot.get(index);
                BigDecimal amount = row.getSecondValue();
                BigDecimal price = row.getFirstValue();
                amount = amount.setScale(amountScale, RoundingMode.DOWN);
                price = price.setScale(priceScale, RoundingMode.DOWN);
                averageAmount = averageAmount.add(amount.multiply(price));
            }
            for (DecimalPair row : bidsSnapshot) {
                BigDecimal amount = row.getSecondValue();
                BigDecimal price = row.getFirstValue();
                amount = amount.setScale(amountScale, RoundingMode.DOWN);
                price = price.setScale(priceScale, RoundingMode.DOWN);
                averageAmount = averageAmount.add(amount.multiply(price));
            }
            averageAmount = averageAmount.divide(new BigDecimal(asksSnapshot.size() + bidsSnapshot.size()), priceScale, RoundingMode.DOWN);
        }
        // Rows beyond the new level count are hidden. Levels beyond the number of rows inflated so
        // far are not shown.
        if (asksSnapshot.size() > 0) {
            int newAskCount = asksSnapshot.size();
            int oldAskCount = sellRows.size();
            if (newAskCount < oldAskCount) {
                for (int index = newAskCount; index < oldAskCount; index++) {
                    sellRows.get(index).rowView.setVisibility(View.GONE);
                }
            }
            for (int i = 0; i < newAskCount && i < sellRows.size(); i++) {
                bindRow(sellRows.get(i), asksSnapshot.get(i), averageAmount, 1);
            }
        } else {
            for (DepthRow row : sellRows) {
                row.rowView.setVisibility(View.GONE);
            }
        }
        if (bidsSnapshot.size() > 0) {
            int newBidCount = bidsSnapshot.size();
            int oldBidCount = buyRows.size();
            if (newBidCount < oldBidCount) {
                for (int index = newBidCount; index < oldBidCount; index++) {
                    buyRows.get(index).rowView.setVisibility(View.GONE);
                }
            }
            for (int i = 0; i < newBidCount && i < buyRows.size(); i++) {
                bindRow(buyRows.get(i), bidsSnapshot.get(i), averageAmount, 0);
            }
        } else {
            for (DepthRow row : buyRows) {
                row.rowView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mode 0 puts the amount on the left and the price on the right. Any other mode puts the price
     * first. The bar shows the level's notional as a percentage of the mean.
     */
    private void bindRow(DepthRow depthRow, final DecimalPair level, BigDecimal avgAmount, int mode) {
        String priceString = level.getFirstValue().toPlainString();
        String amountString = level.getSecondValue().toPlainString();
        // The values are re-parsed from plain strings, so the truncation below works on fresh
        // BigDecimals.
        BigDecimal amount = new BigDecimal(amountString);
        amount = amount.setScale(amountScale, RoundingMode.DOWN);
        BigDecimal price = new BigDecimal(priceString);
        price = price.setScale(priceScale, RoundingMode.DOWN);
        if (mode == 0) {
            depthRow.textLeft.setText(amount.toPlainString());
            depthRow.textRight.setText(price.toPlainString());
            // The listener receives the raw level, not the truncated values on screen.
            depthRow.rowView.setOnClickListener(v -> onBidClick(level, v));
        } else {
            depthRow.textLeft.setText(price.toPlainString());
            depthRow.textRight.setText(amount.toPlainString());
            depthRow.rowView.setOnClickListener(v -> onAskClick(level, v));
        }
        // A zero mean gives an empty bar instead of a division by zero.
        if (avgAmount.compareTo(BigDecimal.ZERO) == 0) {
            depthRow.progressBar.setProgress(0);
        } else {
            // The quotient keeps the dividend's scale. Example with amountScale 2 and priceScale
            // 2: 300.0000 / 200.00 = 1.5000, times 100 gives progress 150, which ProgressBar
            // clamps to its maximum.
            amount = amount.multiply(price);
            amount = amount.divide(avgAmount, RoundingMode.DOWN);
            amount = amount.multiply(new BigDecimal(100));
            depthRow.progressBar.setProgress(amount.intValue());
        }
        depthRow.rowView.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards only when a bid listener has been set.
     */
    private void onBidClick(DecimalPair level, View view) {
        if (bidClickListener != null) {
            bidClickListener.onLevelClick(level);
        }
    }

    /**
     * Forwards only when an ask listener has been set.
     */
    private void onAskClick(DecimalPair level, View view) {
        if (askClickListener != null) {
            askClickListener.onLevelClick(level);
        }
    }
}
