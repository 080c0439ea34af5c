/*
 * Shows the trading pairs of one market group in a sortable list and keeps their prices live while
 * the page is resumed. onActivityCreated gets the parent SpotMarketsFragment, builds the list,
 * loads the group's pairs from MarketFavouriteManager by the index argument and fills the adapter.
 * A sort header click toggles the parent's SortState for this group and rebuilds the rows from the
 * unsorted markets field. onResume opens one ticker subscription for the group's pair names and
 * onPause closes it. Socket callbacks are posted to the UI thread and update the pairs held by the
 * adapter in place.
 */
package com.jaltano.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.MarketSocketClient;
import com.jaltano.JaltanoException;
import com.jaltano.SimpleCallback;
import com.jaltano.adapter.MarketListAdapter;
import com.jaltano.app.AppHolder;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.model.MarketWithPairs;
import com.jaltano.model.SortState;
import com.jaltano.model.TickerPatch;
import com.jaltano.model.TradingPair;
import com.jaltano.ui.PairPopupWindow;
import com.jaltano.ui.index.SpotMarketsFragment;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.SortHelper;
import com.jaltano.util.SuperSwipeRefreshLayout;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

/**
 * A list of trading pairs for one market group.
 */
public class MarketListFragment extends AbsFragment implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener, MarketFavouriteManager.FavouriteChangeListener {
    /**
     * Holds the rows as displayed, either a copy of markets or the list returned by SortHelper;
     * ticker updates are matched against this data, not against markets.
     */
    private MarketListAdapter adapter = null;
    /**
     * The group's pairs in source order. Every sort starts from this list, so toggling again does
     * not stack on an earlier sort. Empty when the group index is past the end of the groups.
     */
    private List<TradingPair> markets = null;
    /**
     * Position of this page's group in getMarketGroups and also the key for the parent's sort
     * state; initData reads it from the arguments.
     */
    private int index = -1;
    @BindView(R.id.rc_market_list)
    RecyclerView recyclerView;
    @BindView(R.id.sort_name)
    TextView sort_name;
    @BindView(R.id.sort_price)
    TextView sort_price;
    @BindView(R.id.sort_change)
    TextView sort_change;
    @BindView(R.id.swipeRefreshLayout)
    SuperSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Live ticker subscription. It is non-null only between subscribePrices and unsubscribePrices,
     * which keeps it to one at a time.
     */
    private SimpleCallback pollingTask;
    private SpotMarketsFragment spotMarketsFragment;
    /**
     * Read by the layout manager on each scroll check, so clearing it freezes the list while a
     * pair popup is open.
     */
    private boolean scrollEnabled = true;
    /**
     * Order is the column order, with name at 0, price at 1 and change at 2. Both toSortType and
     * getSortOrder use these positions.
     */
    private final List<TextView> sortViews = new ArrayList<>();

    /**
     * Keeps index in the arguments bundle, which the fragment manager restores when it recreates
     * the fragment.
     */
    public static MarketListFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        MarketListFragment fragment = new MarketListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent must be read first because refreshList and the sort handlers use it, and this
        // fragment must be a child of SpotMarketsFragment or the cast throws. initViews creates
        // the adapter and initData fills markets, and refreshList needs both.
        spotMarketsFragment = (SpotMarketsFragment) getParentFragment();
        initViews();
        initData();
        refreshList();
    }

    private void initViews() {
        swipeRefreshLayout.setOnRefreshListener(this::refreshSpotMarkets);
        sortViews.clear();
        sortViews.add(sort_name);
        sortViews.add(sort_price);
        sortViews.add(sort_change);
        for (TextView sortView : sortViews) {
            // Headers start hidden and are shown by refreshList only when the group has pairs.
            CommonExtKt.hide(sortView);
            sortView.setOnClickListener(this);
        }
        adapter = new MarketListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return scrollEnabled;
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(UiUtilsKt.createDividerDecoration(activity));
        recyclerView.setItemAnimator(null);
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(this);
        // A long press opens the pair popup; showPopup returns true so the press is consumed.
        adapter.setOnItemLongClickListener((adapter, view, position) -> showPopup(adapter, view, position));
        int emptyId = UiUtilsKt.isLightTheme() ? R.drawable.ic_empty_purple : R.drawable.ic_empty;
        adapter.setEmptyView(new EmptyView.Builder(activity)
                .setIconId(emptyId)
                .setMessage(getString(R.string.str_common_not_result))
                .build());
    }

    private void refreshSpotMarkets() {
        spotMarketsFragment.refresh();
    }

    private boolean showPopup(BaseQuickAdapter adapter, View view, int position) {
        // Scrolling and pull-to-refresh stay off until the popup's dismiss listener turns them
        // back on.
        scrollEnabled = false;
        swipeRefreshLayout.setEnabled(false);
        // The pair comes from the adapter's current, possibly sorted data, so the position matches
        // the row that was pressed.
        PairPopupWindow window = new PairPopupWindow(activity, this.adapter.getData().get(position), false, null);
        window.setOnDismissListener(this::onPopupDismissed);
        window.showAtAnchor(view);
        return true;
    }

    private void onPopupDismissed() {
        swipeRefreshLayout.setEnabled(true);
        scrollEnabled = true;
    }

    private void initData() {
        MarketFavouriteManager manager = MarketFavouriteManager.getInstance();
        if (getArguments() != null) {
            index = getArguments().getInt("index");
        }
        List<MarketWithPairs> marketList = manager.getMarketGroups();
        // A group index past the end gives an empty markets list. refreshList shows that as the
        // empty view and subscribePrices skips it.
        if (marketList.size() > index) {
            markets = marketList.get(index).getPairs();
        } else {
            markets = new ArrayList<>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes after the base resume, paired with the unsubscribe in onPause, so the feed
        // runs only while the fragment is resumed.
        resumePriceSubscription();
    }

    @Override
    public void onPause() {
        // Unsubscribes before the base pause, so updates stop before the fragment leaves the
        // resumed state.
        pausePriceSubscription();
        super.onPause();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_market_list;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);

        // Only the three header views get through. Tapping sort_price gives position 1: the
        // parent's SortState toggles that column, and applySort redraws the icons and rows.
        if (view instanceof TextView && sortViews.contains(view)) {
            SortState sortState = spotMarketsFragment.getMarketModel(index);
            sortState.toggle(sortState.toSortType(sortViews.indexOf(view)));
            applySort(sortState);
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ActivityNavigator.openMarketTradeDetail(activity, this.adapter.getData().get(position));
    }

    /**
     * Rebuilds the rows from markets and applies the current sort again; markets itself is not
     * reloaded here.
     */
    @Override
    public void onFavouriteChanged() {
        refreshList();
    }

    public void resumePriceSubscription() {
        subscribePrices();
    }

    public void pausePriceSubscription() {
        unsubscribePrices();
    }

    private void refreshList() {
        // The adapter gets a copy so its edits leave markets intact. If the parent is known,
        // applySort then swaps in the sorted list.
        if (!markets.isEmpty()) {
            adapter.setNewData(new ArrayList<>(markets));
            for (TextView sortView : sortViews) {
                CommonExtKt.show(sortView);
            }
            if (spotMarketsFragment != null) {
                applySort(spotMarketsFragment.getMarketModel(index));
            }
        } else {
            // Null data shows the empty view and leaves the sort headers hidden.
            adapter.setNewData(null);
        }
    }

    private void subscribePrices() {
        // Skips subscribing when the parent or its own parent is missing or hidden, so a resumed
        // page inside a hidden container opens no feed.
        if (spotMarketsFragment == null || spotMarketsFragment.isHidden() || spotMarketsFragment.getParentFragment() == null ||
                spotMarketsFragment.getParentFragment().isHidden()) {
            return;
        }
        // A call made while a subscription exists does nothing, and an empty group never
        // subscribes.
        if (pollingTask == null) {
            if (markets.isEmpty()) {
                return;
            }
            List<String> pairNames = new ArrayList<>();
            for (int i = 0, size = markets.size(); i < size; i++) {
                pairNames.add(markets.get(i).getName());
            }
            pollingTask = MarketSocketClient.getInstance(AppHolder.app).subscribeTickers(pairNames, new MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch>() {
                @Override
                public void onSnapshot(List<TickerPatch> tickers) {
                    // Posted to the UI thread because it touches the adapter; the snapshot is
                    // dropped when activity is null.
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            applyTickerList(tickers);
                        });
                    }
                }

                @Override
                public void onUpdate(TickerPatch patch) {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            applyTickerPatch(patch);
                        });
                    }
                }

                @Override
                public void onError(JaltanoException ex) {
                    // Errors are only logged. pollingTask stays set, so no new subscription starts
                    // until unsubscribePrices clears it.
                    ex.printStackTrace();
                }

                // Checks every row against every ticker and updates each matching pair in place,
                // then redraws the whole list once.
                private void applyTickerList(List<TickerPatch> tickers) {
                    for (TickerPatch ticker : tickers) {
                        for (TradingPair validPair : adapter.getData()) {
                            if (validPair.getName().equals(ticker.getAssetPairName())) {
                                validPair.getAssetPair().updateTicker(ticker);
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                private void applyTickerPatch(TickerPatch ticker) {
                    // Local row position, separate from the fragment's index field; -1 means no
                    // row matched the patch.
                    int index = -1;
                    List<TradingPair> pairs = adapter.getData();
                    for (TradingPair pair : pairs) {
                        if (pair.getName().equals(ticker.getAssetPairName())) {
                            pair.getAssetPair().updateTicker(ticker);
                            index = pairs.indexOf(pair);
                            break;
                        }
                    }
                    if (index != -1 && adapter != null && recyclerView != null) {
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (manager != null) {
                            int firstPosition = manager.findFirstVisibleItemPosition();
                            int lastPosition = manager.findLastVisibleItemPosition();
                            // Only visible rows are redrawn. An offscreen row still has its pair
                            // updated and shows the new values when it is bound. For example, with
                            // rows 3 to 10 visible, a patch for row 12 updates the data but sends
                            // no notify.
                            if (firstPosition <= index && index <= lastPosition) {
                                adapter.notifyItemChanged(index);
                            }
                        }
                    }
                }
            });
        }
    }

    private void unsubscribePrices() {
        if (pollingTask != null) {
            // onFinish ends the subscription, and nulling the field lets the next subscribePrices
            // create a new one.
            pollingTask.onFinish();
            pollingTask = null;
        }
    }

    private void applySort(SortState sortState) {
        for (int i = 0; i < sortViews.size(); i++) {
            // Sets each header's sort icon from the order stored for its column.
            SortHelper.INSTANCE.applySortIcon(sortViews.get(i), sortState.getSortOrder(i));
        }
        // Sorts markets rather than the displayed list, so the result depends only on markets and
        // sortState.
        adapter.setNewData(SortHelper.INSTANCE.sortQuotes(markets, sortState));
    }
}
