/*
 * Shows an asset's deposit history or withdrawal history, chosen by the "status" argument, as a
 * paged list with pull-to-refresh, and opens a detail screen for a tapped row. The first page is
 * requested on start, on pull-down and from the empty view's button. Later pages are requested
 * when the load-more footer is reached, using the page token saved from the last response. Each
 * request wraps the callback API in an Observable, takes its first result on the main thread and
 * converts the models into TransferRecord rows for the adapter. Both paths share the loading flag,
 * the cursor and hasMore, so only one request runs at a time.
 */
package com.jaltano.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.activity.RechargeHistoryDetailActivity;
import com.jaltano.adapter.BaseAdapter;
import com.jaltano.app.AppTheme;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.Deposit;
import com.jaltano.model.PageResult;
import com.jaltano.model.TransferRecord;
import com.jaltano.model.WithdrawalItem;
import com.jaltano.util.AppUtils;
import com.jaltano.util.SuperSwipeRefreshLayout;
import com.jaltano.view.EmptyView;
import com.jaltano.view.RechargeLoadMoreView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import one.big.R;

public class RechargeHistoryListFragment extends AbsFragment implements EmptyView.ResetLoadingListener {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.swipe_refresh)
    SuperSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in onActivityCreated and null until then.
     */
    private RechargeHistoryAdapter adapter = null;
    /**
     * Copied from the "status" argument: 0 selects deposits and any other value selects
     * withdrawals. It is also forwarded to the detail screen.
     */
    private int status;
    /**
     * Page token from the last response. Null or empty means the last page has been reached;
     * load-more requests pass it back to continue from there.
     */
    private String cursor;
    /**
     * Set while any page request is in flight. Pull-to-refresh, the empty view's button and
     * load-more cannot start a second request until a result or error handler clears it.
     */
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Deposit sources sent with every deposit request to filter the history.
     */
    private Deposit.DepositSource[] depositTypes = {
            Deposit.DepositSource.DEFAULT,
            Deposit.DepositSource.TRANSFER,
            Deposit.DepositSource.POS,
            Deposit.DepositSource.MIXIN,
            Deposit.DepositSource.VOTE,
            Deposit.DepositSource.CREDIT_EXCHANGE};
    /**
     * Withdrawal types sent with every withdrawal request to filter the history.
     */
    private WithdrawalItem.WithdrawalType[] withdrawalTypes = {
            WithdrawalItem.WithdrawalType.ON_CHAIN,
            WithdrawalItem.WithdrawalType.OFF_CHAIN,
            WithdrawalItem.WithdrawalType.INTERNAL,
            WithdrawalItem.WithdrawalType.TRANSFER,
            WithdrawalItem.WithdrawalType.POS,
            WithdrawalItem.WithdrawalType.MIXIN,
            WithdrawalItem.WithdrawalType.CREDIT_EXCHANGE
    };
    private String assetUuid = "";
    /**
     * Stores the arguments that onActivityCreated reads back under the same keys, so the fragment
     * should be created through this factory; without them getArguments() returns null there.
     */
    public static RechargeHistoryListFragment newInstance(int status, String assetUuid) {
        Bundle args = new Bundle();
        args.putInt("status", status);
        args.putString("asset_uuid", assetUuid);
        RechargeHistoryListFragment fragment = new RechargeHistoryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An absent asset id becomes "", which is then sent with every request.
        status = getArguments().getInt("status");
        assetUuid = getArguments().getString("asset_uuid", "");
        adapter = new RechargeHistoryAdapter();
        adapter.bindToRecyclerView(recyclerView);
        adapter.disableLoadMoreIfNotFullPage();
        adapter.setLoadMoreView(new RechargeLoadMoreView());
        // Reaching the footer calls loadMore, which fetches the next page with the saved cursor.
        adapter.setOnLoadMoreListener(this::loadMore, recyclerView);
        int iconId = R.drawable.ic_empty;
        // The light theme uses a purple variant of the empty-state icon.
        if (AppTheme.INSTANCE.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            iconId = R.drawable.ic_empty_purple;
        }
        // Passing this as the button listener routes the empty view's button to resetLoading,
        // which reloads the first page.
        adapter.setEmptyView(new EmptyView.Builder(requireActivity())
                .setIconId(iconId)
                .setMessage(getString(R.string.str_recharge_no_record))
                .setButtonClickListener(this)
                .build());

        adapter.setOnItemClickListener(this::onItemClick);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Inflated without a parent because the refresh layout attaches it through setHeaderView.
        View headerLayout = LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false);
        LottieAnimationView animationRefreshingView = headerLayout.findViewById(R.id.animation_refreshing);
        LottieAnimationView animationView = headerLayout.findViewById(R.id.animation_view);
        ImageView afterImageView = headerLayout.findViewById(R.id.iv_after);
        swipeRefreshLayout.setHeaderView(headerLayout);
        swipeRefreshLayout.setTargetScrollWithLayout(true);
        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // While refreshing, the refreshing animation and image replace the pull animation;
                // onPullEnable switches them back.
                animationRefreshingView.setVisibility(View.VISIBLE);
                afterImageView.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.GONE);
                loadFirstPage();
            }

            @Override
            public void onPullDistance(int distance) {
                if (distance >= 0) {
                    // Scrubs the pull animation with the drag. Integer division makes every 5
                    // units of distance one frame, offset by 10, so a distance of 100 shows frame
                    // 10 and any distance below 50 gives a negative frame.
                    animationView.setFrame((distance / 5) - 10);
                }

            }

            @Override
            public void onPullEnable(boolean down) {
                animationRefreshingView.setVisibility(View.GONE);
                afterImageView.setVisibility(View.GONE);
                animationView.setVisibility(View.VISIBLE);

            }
        });

        // Posted so the first load starts after the layout is attached. The spinner is turned on
        // in autoRefresh because this load does not come from a pull.
        swipeRefreshLayout.post(this::autoRefresh);
    }

    private void loadMore() {
        loadNextPage();
    }

    private void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        // The position indexes the adapter's data list, which holds the TransferRecord objects
        // built by toDepositRecords or toWithdrawalRecords.
        TransferRecord record = (TransferRecord) adapter.getData().get(position);
        Intent intent = new Intent(requireActivity(), RechargeHistoryDetailActivity.class);
        // The status is passed along so the detail screen knows whether the record is a deposit or
        // a withdrawal.
        intent.putExtra("status", status);
        intent.putExtra("recharge", record);
        startActivity(intent);
    }

    private void autoRefresh() {
        // The posted runnable may run after the fragment has lost its activity; in that case
        // nothing is loaded.
        if (!hasActivity()) return;
        swipeRefreshLayout.setRefreshing(true);
        loadFirstPage();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_recharge_list;
    }


    @Override
    public void resetLoading() {
        loadFirstPage();
    }

    private void loadFirstPage() {
        // A call made while a request is pending is dropped, not queued; the pending request's
        // handlers clear the flag and stop the spinner.
        if (!loading) {
            loading = true;
            // status 0 lists deposits, any other value lists withdrawals
            if (status == 0) {
                // firstOrError turns the single callback result into a Single, so the handlers
                // receive the first page or the error once, on the main thread. The subscription
                // is handed to addDisposable.
                addDisposable(Observable.<PageResult>create(this::requestDeposits).firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onFirstDepositPage, this::onFirstDepositError));
            } else {
                addDisposable(Observable.<PageResult>create(this::requestWithdrawals).firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onFirstWithdrawalPage, this::onFirstWithdrawalError));
            }
        }
    }

    private void requestDeposits(ObservableEmitter e) throws Exception {
        // A null cursor asks for the first page. 20 is the page size, and later pages use it too.
        JaltanoApi.getInstance().getDeposits(assetUuid, 20, depositTypes, null, new ResultCallback<PageResult<List<Deposit>>>() {
            @Override
            public void onSuccess(PageResult<List<Deposit>> result) {
                // Delivery is skipped once the subscriber is disposed. In RxJava 2, an onError on
                // a disposed emitter would otherwise go to the global error handler instead of
                // being dropped.
                if (!e.isDisposed()) {
                    e.onNext(result);
                }
            }

            @Override
            public void onFailure(JaltanoException exception) {
                if (!e.isDisposed()) {
                    e.onError(exception);
                }
            }
        });
    }

    private void onFirstDepositPage(PageResult result) throws Exception {
        // Stops the spinner and clears the flag before changing the data, so a new pull can start.
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        List<TransferRecord> records = toDepositRecords((List<Deposit>) result.getData());
        cursor = result.getPageToken();
        // A null or empty token means no further page exists, so load-more is ended at once.
        hasMore = !TextUtils.isEmpty(cursor);
        // setNewData replaces the earlier list, so a refresh never appends to old rows.
        adapter.setNewData(records);
        if (!hasMore) {
            // Passing true hides the load-more footer entirely, since a single page needs no end
            // marker.
            adapter.loadMoreEnd(true);
        }
    }

    private void onFirstDepositError(Throwable error) throws Exception {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        // Token expiry is left to TokenExpiryHandler; the error is shown in the empty view only
        // when it returns false.
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            adapter.findEmptyView().showError(error, requireActivity());
        }
    }

    private void requestWithdrawals(ObservableEmitter e) throws Exception {
        JaltanoApi.getInstance().getWithdrawals(assetUuid, 20, withdrawalTypes, null, new ResultCallback<PageResult<List<WithdrawalItem>>>() {
            @Override
            public void onSuccess(PageResult<List<WithdrawalItem>> result) {
                if (!e.isDisposed()) {
                    e.onNext(result);
                }
            }

            @Override
            public void onFailure(JaltanoException exception) {
                if (!e.isDisposed()) {
                    e.onError(exception);
                }
            }
        });
    }

    private void onFirstWithdrawalPage(PageResult result) throws Exception {
        // Same steps as onFirstDepositPage, but the withdrawal models are converted.
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        List<TransferRecord> records = toWithdrawalRecords((List<WithdrawalItem>) result.getData());
        cursor = result.getPageToken();
        hasMore = !TextUtils.isEmpty(cursor);
        adapter.setNewData(records);
        if (!hasMore) {
            adapter.loadMoreEnd(true);
        }
    }

    private void onFirstWithdrawalError(Throwable error) throws Exception {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            adapter.findEmptyView().showError(error, requireActivity());
        }
    }

    private void loadNextPage() {
        if (!loading) {
            loading = true;
            // Pull-to-refresh is disabled while a next page loads, so the user cannot pull during
            // the request; the page and error handlers both re-enable it.
            swipeRefreshLayout.setEnabled(false);
            if (status == 0) {
                addDisposable(Observable.<PageResult>create(this::requestMoreDeposits).firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onMoreDepositPage, this::onMoreDepositError));
            } else {
                addDisposable(Observable.<PageResult>create(this::requestMoreWithdrawals).firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onMoreWithdrawalPage, this::onMoreWithdrawalError));
            }
        }
    }

    private void requestMoreDeposits(ObservableEmitter e) throws Exception {
        // Passes the saved cursor so the server continues after the last loaded page.
        JaltanoApi.getInstance().getDeposits(assetUuid, 20, depositTypes, cursor, new ResultCallback<PageResult<List<Deposit>>>() {
            @Override
            public void onSuccess(PageResult<List<Deposit>> result) {
                if (!e.isDisposed()) {
                    e.onNext(result);
                }
            }

            @Override
            public void onFailure(JaltanoException exception) {
                if (!e.isDisposed()) {
                    e.onError(exception);
                }
            }
        });
    }

    private void onMoreDepositPage(PageResult result) throws Exception {
        swipeRefreshLayout.setEnabled(true);
        loading = false;
        List<TransferRecord> records = toDepositRecords((List<Deposit>) result.getData());
        cursor = result.getPageToken();
        hasMore = !TextUtils.isEmpty(cursor);
        // addData appends the new page to the rows already shown.
        adapter.addData(records);
        if (!hasMore) {
            // loadMoreEnd without an argument leaves the footer in its end state. loadMoreComplete
            // lets the footer trigger the next page on a later scroll.
            adapter.loadMoreEnd();
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void onMoreDepositError(Throwable error) throws Exception {
        loading = false;
        swipeRefreshLayout.setEnabled(true);
        // loadMoreFail puts the footer in its failed state. The cursor is left unchanged, so a
        // retry requests the same page again.
        adapter.loadMoreFail();
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            adapter.findEmptyView().showError(error, requireActivity());
        }
    }

    private void requestMoreWithdrawals(ObservableEmitter e) throws Exception {
        JaltanoApi.getInstance().getWithdrawals(assetUuid, 20, withdrawalTypes, cursor, new ResultCallback<PageResult<List<WithdrawalItem>>>() {
            @Override
            public void onSuccess(PageResult<List<WithdrawalItem>> result) {
                if (!e.isDisposed()) {
                    e.onNext(result);
                }
            }

            @Override
            public void onFailure(JaltanoException exception) {
                if (!e.isDisposed()) {
                    e.onError(exception);
                }
            }
        });
    }

    private void onMoreWithdrawalPage(PageResult result) throws Exception {
        // Same steps as onMoreDepositPage, but the withdrawal models are converted.
        swipeRefreshLayout.setEnabled(true);
        loading = false;
        List<TransferRecord> records = toWithdrawalRecords((List<WithdrawalItem>) result.getData());
        cursor = result.getPageToken();
        hasMore = !TextUtils.isEmpty(cursor);
        adapter.addData(records);
        if (!hasMore) {
            adapter.loadMoreEnd();
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void onMoreWithdrawalError(Throwable error) throws Exception {
        loading = false;
        swipeRefreshLayout.setEnabled(true);
        adapter.loadMoreFail();
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            adapter.findEmptyView().showError(error, requireActivity());
        }
    }

    /**
     * Builds one TransferRecord per deposit, in list order, copying deposit and asset fields and
     * choosing the row's status text from the deposit state.
     */
    private List<TransferRecord> toDepositRecords(List<Deposit> depositList) {
        List<TransferRecord> records = new ArrayList<>();
        for (Deposit deposit : depositList) {
            TransferRecord record = new TransferRecord();
            record.setDirection(TransferRecord.TransferType.DEPOSIT);
            record.setId(deposit.getId());
            record.setAmount(new BigDecimal(deposit.getAmount()));
            record.setConfirmedAt(deposit.getInsertedAt());
            record.setCreatedAt(deposit.getInsertedAt());
            record.setConfirmed(deposit.getInternal());
            record.setNetwork(deposit.getTxid());
            record.setExplorerUrl(deposit.getNote());
            record.setAddress(deposit.getExploreUrl());
            record.setSide(deposit.getState());
            record.setBlockHeight((long) deposit.getConfirms());
            // The reason text becomes the row's status title in bindRecord. Failed and cancelled
            // share one text, pending and withheld share another, and any other state shows
            // nothing.
            switch (deposit.getState()) {
                case FAILED:
                case CANCELLED:
                    record.setReason(getString(R.string.str_recharge_history_fail));
                    break;
                case COMPLETED:
                    record.setReason(getString(R.string.str_recharge_history_done));
                    break;
                case PENDING:
                case WITHHOLD:
                    record.setReason(getString(R.string.str_recharge_history_pending));
                    break;
                default:
                    record.setReason("");
                    break;
            }
            record.setName(deposit.getAsset().getSymbol());
            record.setRemark(deposit.getAsset().getName());
            record.setSerialNumber(deposit.getAsset().getScale());
            // The required-confirmation count comes from the asset's default gateway and is null
            // when the asset has none.
            record.setBlockIndex(deposit.getAsset().getDefaultGateway() != null ? Long.valueOf(deposit.getAsset().getDefaultGateway().getRequiredConfirmations()) : null);
            record.setTxType(deposit.getTargetAccount());
            records.add(record);
        }

        return records;
    }

    /**
     * Builds one TransferRecord per withdrawal like toDepositRecords does, adds the fee and target
     * address, and uses the same state-to-text mapping.
     */
    private List<TransferRecord> toWithdrawalRecords(List<WithdrawalItem> withdrawalItems) {
        List<TransferRecord> records = new ArrayList<>();
        for (WithdrawalItem withdrawal : withdrawalItems) {
            TransferRecord record = new TransferRecord();
            record.setDirection(TransferRecord.TransferType.WITHDRAWAL);
            record.setId(withdrawal.getId());
            record.setAmount(new BigDecimal(withdrawal.getAmount()));
            record.setFee(new BigDecimal(withdrawal.getFee()));
            record.setConfirmedAt(withdrawal.getInsertedAt());
            record.setCreatedAt(withdrawal.getInsertedAt());
            record.setConfirmed(withdrawal.getInternal());
            record.setNetwork(withdrawal.getTxid());
            record.setExplorerUrl(withdrawal.getNote());
            record.setAddress(withdrawal.getExplorerUrl());
            record.setMemo(withdrawal.getTargetAddress());
            record.setStatus(withdrawal.getState());
            switch (withdrawal.getState()) {
                case FAILED:
                case CANCELLED:
                    record.setReason(getString(R.string.str_recharge_history_fail));
                    break;
                case COMPLETED:
                    record.setReason(getString(R.string.str_recharge_history_done));
                    break;
                case WITHHOLD:
                case PENDING:
                    record.setReason(getString(R.string.str_recharge_history_pending));
                    break;
                default:
                    record.setReason("");
                    break;
            }
            record.setName(withdrawal.getAsset().getSymbol());
            record.setRemark(withdrawal.getAsset().getName());
            record.setSerialNumber(withdrawal.getAsset().getScale());
            record.setTxHash(withdrawal.getFeeAssetSymbol());
            records.add(record);
        }

        return records;
    }


    /**
     * Gives every row 8 dp of space on the left, right and bottom and none on top, so rows are
     * separated by the bottom gap.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Converted once when the decoration is created, which needs the fragment to be attached
         * to a context.
         */
        private int spacing = AppUtils.dpToPx(RechargeHistoryListFragment.this.getContext(), 8.0f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(spacing, 0, spacing, spacing);
        }

    }

    private class RechargeHistoryAdapter extends BaseAdapter {

        /**
         * The date pattern comes from a string resource, so it can differ per language. One
         * formatter is shared by all rows of this adapter.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat(RechargeHistoryListFragment.this.getString(R.string.str_recharge_history_time_format), Locale.getDefault());

        public RechargeHistoryAdapter() {
            super(R.layout.row_recharge_history);
        }

        protected void bindRecord(BaseViewHolder holder, TransferRecord record) {
            holder.setText(R.id.status_title, record.getReason());
            holder.setText(R.id.name, record.getName());
            // toPlainString avoids exponent notation, so an amount of 1E-8 is shown as 0.00000001.
            // A missing amount shows empty text.
            holder.setText(R.id.amount, record.getAmount() != null ? record.getAmount().toPlainString() : "");
            // The label is the localized amount text followed by the asset symbol in parentheses.
            holder.setText(R.id.amount_tv, RechargeHistoryListFragment.this.getString(R.string.str_recharge_detail_amount) + "(" + record.getName() + ")");
            holder.setText(R.id.time, dateFormat.format(record.getCreatedAt()));

        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            // The conversion methods only put TransferRecord objects into the adapter, so this
            // cast holds for every row.
            bindRecord(helper, (TransferRecord) item);
        }
    }
}
