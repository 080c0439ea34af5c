/*
 * Shows one market's orders of a single state in a paged list, with pull-to-refresh and load-more.
 * A first-page load replaces the rows, and each next-page load appends to them. Both wrap the
 * callback-based order API in a one-shot Observable whose result is handled on the main thread.
 * The shared loading flag lets only one fetch run at a time, and the page token from the last
 * response decides whether more pages exist. Only PENDING lists allow long-press cancel, play a
 * sound on cancel, report emptiness to a listener, and clear themselves when a "cancel_all_order"
 * local broadcast arrives.
 */
package com.jaltano.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jaltano.ResultCallback;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.RequestCallback;
import com.jaltano.adapter.OrderHistoryAdapter;
import com.jaltano.app.AppTheme;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.Order;
import com.jaltano.model.PageResult;
import com.jaltano.util.AppUtils;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.SuperSwipeRefreshLayout;
import com.jaltano.view.EmptyView;
import com.jaltano.view.OrderLoadMoreView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class OrderListFragment extends AbsFragment implements EmptyView.ResetLoadingListener {

    /**
     * Receives whether the list is empty after a first-page load, a first-page error or a cancel.
     * notifyDataEmpty calls it only when the state is PENDING.
     */
    public interface OnDataEmptyListener {
        void onDataEmpty(boolean empty);
    }

    /**
     * Gives each row 8dp of space on the left, right and bottom, and none on top. spacing is
     * computed with requireContext when the decoration is built, so the fragment must be attached
     * at that point.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing = AppUtils.dpToPx(requireContext(), 8.0f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(spacing, 0, spacing, spacing);
        }
    }

    @BindView(R.id.swipe_refresh)
    SuperSwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;

    private OrderHistoryAdapter adapter = null;
    private OnDataEmptyListener emptyListener = null;
    /**
     * Parsed with Enum.valueOf from the order_state argument. A name that matches no constant
     * throws IllegalArgumentException, and a missing argument throws NullPointerException.
     */
    private Order.OrderState orderState = null;
    /**
     * Created and registered only for PENDING lists. The null check keeps a repeated
     * onActivityCreated from registering a second receiver.
     */
    private CancelAllReceiver cancelReceiver = null;
    private MediaPlayer cancelSound = null;

    private String marketId;
    /**
     * Page token from the most recent response, passed back to request the next page. A null or
     * empty token means there are no more pages.
     */
    private String pageCursor;
    /**
     * Set before any fetch and cleared in every success and error handler. It blocks refresh,
     * first-page and next-page requests while one is in flight.
     */
    private boolean loading = false;
    private boolean hasMore = true;

    /**
     * state must be the name of an Order.OrderState constant, because onActivityCreated parses it
     * with valueOf.
     */
    public static OrderListFragment newInstance(String marketId, String state) {
        Bundle args = new Bundle();
        args.putString("market_id", marketId);
        args.putString("order_state", state);
        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            marketId = args.getString("market_id");
            orderState = Order.OrderState.valueOf(args.getString("order_state"));
        }

        adapter = new OrderHistoryAdapter();
        adapter.bindToRecyclerView(recyclerView);
        adapter.disableLoadMoreIfNotFullPage();
        adapter.setLoadMoreView(new OrderLoadMoreView());

        // When the list scrolls to its end, the adapter calls loadMore, which goes to
        // loadNextPage. That method returns at once if a load is running or no pages remain.
        adapter.setOnLoadMoreListener(this::loadMore, recyclerView);

        int emptyIcon = AppTheme.manager.getTheme() == AppTheme.ThemeMode
                .LIGHT ? R.drawable.ic_empty_purple : R.drawable.ic_empty;

        // Tapping the empty view's button calls resetLoading on this fragment, which reloads the
        // first page.
        adapter.setEmptyView(new EmptyView.Builder(requireActivity())
                .setIconId(emptyIcon)
                .setMessage(getString(R.string.str_not_has_orders))
                .setButtonClickListener(this)
                .build());

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new SpaceItemDecoration());

        //下拉框视图
        View headerView = LayoutInflater.from(requireActivity()).inflate(R.layout.view_swipe_refresh, null, false);
        final LottieAnimationView animationRefreshing;
        final LottieAnimationView animationView;
        final ImageView afterImage;
        animationRefreshing = headerView.findViewById(R.id.animation_refreshing);
        animationView = headerView.findViewById(R.id.animation_view);
        afterImage = headerView.findViewById(R.id.iv_after);
        swipeRefreshLayout.setHeaderView(headerView);
        swipeRefreshLayout.setTargetScrollWithLayout(true);
        // onPullEnable swaps the refreshing animation back to the pull animation. onRefresh does
        // the reverse swap and reloads the first page.
        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                animationRefreshing.setVisibility(View.VISIBLE);
                afterImage.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.GONE);

                loadFirstPage(null);
            }

            @Override
            public void onPullDistance(int distance) {
                if (distance >= 0) {
                    // Maps pull distance onto animation frames. For example, 100px gives frame 10,
                    // and 0px gives frame -10.
                    animationView.setFrame(distance / 5 - 10);
                }
            }

            @Override
            public void onPullEnable(boolean bottom) {
                animationRefreshing.setVisibility(View.GONE);
                afterImage.setVisibility(View.GONE);
                animationView.setVisibility(View.VISIBLE);
            }
        });

        // Starts the first load at once. refresh posts it to the layout's queue so the spinner is
        // shown after layout.
        refresh();

        // Only pending orders can be cancelled, so the long-press popup, sound and cancel-all
        // receiver are set up only for this state.
        if (orderState == Order.OrderState.PENDING) {
            adapter.setOnItemLongClickListener(this::onItemLongClick);

            if (null == cancelSound) {
                cancelSound = MediaPlayer.create(requireContext(), R.raw.order_canceled);
            }

            if (null == cancelReceiver) {
                cancelReceiver = new CancelAllReceiver();
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(cancelReceiver, new IntentFilter("cancel_all_order"));
            }
        }
    }

    private void loadMore() {
        loadNextPage();
    }

    private boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        showCancelPopup(view, position);
        return false;
    }

    @Override
    public void onDestroy() {
        // Unregisters and releases what onActivityCreated created for PENDING lists; both are
        // skipped when still null.
        if (null != cancelReceiver) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(cancelReceiver);
        }

        if (null != cancelSound) {
            cancelSound.release();
        }

        super.onDestroy();
    }

    @Override
    public void resetLoading() {
        loadFirstPage(null);
    }

    public void setOnDataEmptyListener(OnDataEmptyListener l) {
        emptyListener = l;
    }

    /**
     * Does nothing before the views are bound or while a load runs. The posted task checks the
     * layout again, since the view may be gone by the time it runs.
     */
    public void refresh() {
        if (null == swipeRefreshLayout || loading) {
            return;
        }

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (null != swipeRefreshLayout) {
                    swipeRefreshLayout.setRefreshing(true);
                    loadFirstPage(null);
                }
            }
        });
    }

    public boolean isOrderListEmpty() {
        // Also true before onActivityCreated has created the adapter.
        return (null == adapter) || adapter.getData().isEmpty();
    }

    private void notifyDataEmpty() {
        if (Order.OrderState.PENDING == orderState) {
            if (null != emptyListener) {
                emptyListener.onDataEmpty(adapter.getData().isEmpty());
            }
        }
    }

    /**
     * firstElement takes only the first emission, so the API callback leads to exactly one handler
     * call. observeOn moves that call to the main thread because the handlers touch views.
     */
    private void loadFirstPage(String fromId) {
        if (loading) {
            return;
        }

        loading = true;
        addDisposable(Observable.create((ObservableEmitter<Object> emitter) -> fetchFirstPage(emitter)).firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onFirstPageLoaded((PageResult<List<Order>>) result),
                        e -> onFirstPageError(e)));
    }

    private void fetchFirstPage(ObservableEmitter emitter) throws Exception {
        // Asks for 20 orders with an empty page token, which fetches the first page. Results are
        // emitted only while the subscriber is still attached.
        JaltanoApi.getInstance().fetchOrdersAsync(marketId, 20, orderState, null, null, "", new ResultCallback<PageResult<List<Order>>>() {
            @Override
            public void onSuccess(PageResult<List<Order>> pageResult) {
                if (!emitter.isDisposed()) {
                    emitter.onNext(pageResult);
                }
            }

            @Override
            public void onFailure(JaltanoException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Stops the spinner, replaces all rows and stores the new cursor. loadMoreEnd is passed true
     * so the footer is hidden when everything fits in one page.
     */
    private void onFirstPageLoaded(PageResult<List<Order>> pageResult) throws Exception {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);

        pageCursor = pageResult.getPageToken();
        adapter.setNewData(pageResult.getData());

        // A token such as "abc" keeps hasMore true. A null or "" token makes it false, and
        // loadNextPage then returns at once.
        hasMore = !TextUtils.isEmpty(pageCursor);
        if (!hasMore) {
            adapter.loadMoreEnd(true);
        }

        notifyDataEmpty();
    }

    /**
     * Clears the flags, reports emptiness for the pending tab, and shows the error in the empty
     * view unless TokenExpiryHandler handled it.
     */
    private void onFirstPageError(Throwable e) throws Exception {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);

        notifyDataEmpty();

        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            adapter.findEmptyView().showError(e, requireActivity());
        }
    }

    private void loadNextPage() {
        if (loading || !hasMore) {
            return;
        }

        loading = true;
        // Pull-to-refresh is turned off while a page is appended, so a first-page reload cannot
        // start mid-append. Both next-page handlers turn it back on.
        swipeRefreshLayout.setEnabled(false);
        addDisposable(Observable.create((ObservableEmitter<Object> emitterObservable) -> fetchNextPage(emitterObservable)).firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onNextPageLoaded((PageResult<List<Order>>) result),
                        e -> onNextPageError(e)));
    }

    private void fetchNextPage(ObservableEmitter emitterObservable) throws Exception {
        // Same request as the first page, but with the stored pageCursor, so the server continues
        // after the rows already shown.
        JaltanoApi.getInstance().fetchOrdersAsync(marketId, 20, orderState, null, null, pageCursor, new ResultCallback<PageResult<List<Order>>>() {
            @Override
            public void onSuccess(PageResult<List<Order>> pageResult) {
                if (!emitterObservable.isDisposed()) {
                    emitterObservable.onNext(pageResult);
                }
            }

            @Override
            public void onFailure(JaltanoException e) {
                if (!emitterObservable.isDisposed()) {
                    emitterObservable.onError(e);
                }
            }
        });
    }

    /**
     * Appends rows instead of replacing them. loadMoreComplete lets the footer trigger again,
     * while loadMoreEnd stops further requests.
     */
    private void onNextPageLoaded(PageResult<List<Order>> pageResult) throws Exception {
        loading = false;
        swipeRefreshLayout.setEnabled(true);

        pageCursor = pageResult.getPageToken();
        adapter.addData(pageResult.getData());

        hasMore = !TextUtils.isEmpty(pageCursor);
        if (!hasMore) {
            adapter.loadMoreEnd();
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void onNextPageError(Throwable e) throws Exception {
        loading = false;
        swipeRefreshLayout.setEnabled(true);

        // Marks the footer as failed so the user can retry the load from it.
        adapter.loadMoreFail();

        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            adapter.findEmptyView().showError(e, requireActivity());
        }
    }

    /**
     * Builds a popup with a light rounded background, centred across the screen next to the
     * long-pressed row, whose text cancels the order at position.
     */
    private void showCancelPopup(View anchorView, final int position) {
        View popupView = getLayoutInflater().inflate(R.layout.view_cancel_single_order, null, false);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.parseColor("#fafafa"));
        bg.setCornerRadius(AppUtils.dpToPx(requireContext(), 2.0f));
        popupView.setBackground(bg);

        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // Used both as the vertical gap between the row and the popup and as extra height when
        // testing the room below the row.
        int leftMargin = AppUtils.dpToPx(requireContext(), 8.0f);
        int[] viewLocation = new int[2];
        int[] popupLocation = new int[2];
        anchorView.getLocationOnScreen(viewLocation);

        int heightOfView = anchorView.getHeight();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Measures with unspecified limits so the popup's natural size is known before it is
        // placed.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popupView.getMeasuredHeight() + leftMargin;
        int popupWidth = popupView.getMeasuredWidth();

        // Place the popup below the item, or above it when there is not enough room below
        boolean showBelow = ((screenHeight - viewLocation[1] - heightOfView) >= popupHeight);
        // Example: screen height 1920, row top 1500, row height 200, popup 150 plus a 24px gap
        // gives 174. The room below is 1920-1500-200=220, which is at least 174, so
        // y=1500+200+24=1724. With a 1080px-wide screen and a 300px popup, x=540-150=390.
        if (showBelow) {
            popupLocation[0] = screenWidth / 2 - popupWidth / 2;
            popupLocation[1] = viewLocation[1] + heightOfView + leftMargin;
        } else {
            popupLocation[0] = screenWidth / 2 - popupWidth / 2;
            popupLocation[1] = (viewLocation[1] - popupHeight);
        }

        // Coordinates are absolute screen pixels measured from the top-left, matching
        // getLocationOnScreen.
        popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.START, popupLocation[0], popupLocation[1]);

        View text = popupView.findViewById(R.id.text);
        text.setOnClickListener(v -> {
            cancelOrder(popupWindow, position, v);
        });
    }

    /**
     * Keeps the Order object rather than only its index. On success the index is found again with
     * indexOf, so the right row is removed even if the list changed meanwhile; it gives -1 if the
     * order is gone.
     */
    private void cancelOrder(PopupWindow popupWindow, final int position, View v) {
        popupWindow.dismiss();

        LoadingDialog waitDialog = new LoadingDialog(requireActivity(), getString(R.string.str_loading));
        waitDialog.setCanceledOnTouchOutside(false);

        final Order order = adapter.getData().get(position);
        final String orderId = order.getOrderId();
        // The wait dialog is shown when the request is subscribed. doFinally dismisses it after
        // success, error or disposal.
        addDisposable(Observable.create((ObservableEmitter<Object> emitter) -> requestCancel(orderId, emitter)).firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showCancelDialog(waitDialog, disposable))
                .doFinally(waitDialog::dismiss)
                .subscribe(o -> onCancelSucceed(adapter.getData().indexOf(order), o),
                        e -> onCancelError(e)));
    }

    private void requestCancel(String orderId, ObservableEmitter emitter) throws Exception {
        JaltanoApi.getInstance().cancelOrderAsync(orderId, new RequestCallback() {
            @Override
            public void onSuccess() {
                if (!emitter.isDisposed()) {
                    emitter.onNext("success");
                }
            }

            @Override
            public void onFailure(JaltanoException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Backing out of the wait dialog disposes the pending request, so neither result handler runs
     * afterwards.
     */
    private static void showCancelDialog(final LoadingDialog waitDialog, final Disposable disposable) throws Exception {
        waitDialog.show();
        waitDialog.setOnCancelListener(dialogInterface -> disposeOnCancel(disposable, dialogInterface));
    }

    private static void disposeOnCancel(final Disposable disposable, final DialogInterface dialog) {
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Removes the row only when it is still present (position is 0 or more), then confirms,
     * updates the pending-tab emptiness and plays the cancel sound.
     */
    private void onCancelSucceed(int position, Object o) throws Exception {
        if (position >= 0) {
            adapter.remove(position);
        }
        showSnackbarRes(R.string.str_order_cancel_succeed, 0);

        notifyDataEmpty();

        if (null != cancelSound) {
            cancelSound.start();
        }
    }

    private void onCancelError(Throwable e) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, requireActivity(), getString(R.string.str_order_cancel_failure));
        }
    }

    /**
     * Triggered by OrdersFragment after a successful cancel-all. It empties the rows and turns off
     * load-more, so no further pages are requested.
     */
    private class CancelAllReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.setNewData(new ArrayList<>());
            adapter.setEnableLoadMore(false);
        }
    }
}
