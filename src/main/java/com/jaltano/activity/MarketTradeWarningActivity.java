/*
 * Shows the user's price warnings in a pull-to-refresh list and lets them delete one. onCreate
 * reads the trading pair from the intent, builds the list and refresh header in initViews, and
 * then loads. Loads and deletes each run a blocking JaltanoApi call on an RxJava io thread and
 * handle the result on the main thread, with subscriptions registered through addDisposable. The
 * isLoading flag keeps loads from overlapping, and each finished delete reloads the list. The
 * loading dialog covers a delete, and cancelling the dialog disposes that request.
 */
package com.jaltano.activity;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoApi;
import com.jaltano.adapter.PriceWarningAdapter;
import com.jaltano.app.AppTheme;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.PriceWarning;
import com.jaltano.model.TradingPair;
import com.jaltano.util.AppUtils;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.SuperSwipeRefreshLayout;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.EmptyView;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.List;

import one.big.R;

public class MarketTradeWarningActivity extends BaseActivity {
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.rl_title)
    RelativeLayout mRlTitle;
    @BindView(R.id.rl_warning)
    RelativeLayout mRlWarning;
    @BindView(R.id.swipe_refresh)
    SuperSwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.iv_back)
    ImageView mIvBack;

    /**
     * Parsed from the asset_pair_json extra. It stays null if the extra is missing or cannot be
     * parsed, and is handed to the adapter either way.
     */
    private TradingPair assetPair = null;
    private LoadingDialog loadingDialog = null;
    private PriceWarningAdapter priceWarningAdapter = null;
    /**
     * True from the moment a load subscribes until it ends; only loadWarnings reads it.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_trade_warning);
        ButterKnife.bind(this);

        try {
            String assetPairJson = getIntent().getStringExtra("asset_pair_json");
            Gson gson = new Gson();
            assetPair = (TradingPair) (!(gson instanceof Gson) ? gson.fromJson(assetPairJson, TradingPair.class)
                    : NBSGsonInstrumentation.fromJson(gson, assetPairJson, TradingPair.class));
        } catch (Exception e) {
            // a missing or malformed extra leaves assetPair null
        }
        // initViews builds the adapter from assetPair, so it must run after parsing.
        // loadWarnings then starts the first load.
        initViews();
        loadWarnings();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        // Touches outside the dialog do not cancel it, so a delete is cancelled only through the
        // dialog's own cancel, such as Back. onDeleteStart routes that cancel to disposing the
        // request.
        loadingDialog.setCanceledOnTouchOutside(false);

        mIvBack.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white));
        priceWarningAdapter = new PriceWarningAdapter(assetPair);
        priceWarningAdapter.bindToRecyclerView(mRecyclerView);
        // The empty-view icon follows the current theme: the LIGHT theme gets the purple variant,
        // and any other theme the default one. The empty view's button retries the load.
        int emptyIcon = AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT ? R.drawable.ic_empty_purple : R.drawable.ic_empty;
        priceWarningAdapter.setEmptyView(new EmptyView.Builder(this).setIconId(emptyIcon).setMessage(getString(R.string.str_have_no_data)).setButtonClickListener(() -> {
            loadWarnings();
        }).build());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // 8 dp, converted to pixels once when the decoration is created.
            private int offset = UiUtilsKt.dpToPx(8);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Left, top and right get the offset, and bottom is left as super set it, so rows
                // are separated by one offset.
                outRect.left = offset;
                outRect.top = offset;
                outRect.right = offset;
            }
        });
        // Every child-view click that the adapter reports deletes the warning at that position,
        // with no confirmation.
        priceWarningAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            onItemChildClick(adapter, view, position);
        });

        View view = LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false);
        LottieAnimationView refreshingAnim = view.findViewById(R.id.animation_refreshing);
        LottieAnimationView viewAnim = view.findViewById(R.id.animation_view);
        ImageView afterImage = view.findViewById(R.id.iv_after);
        mSwipeRefresh.setHeaderView(view);
        mSwipeRefresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                // While refreshing, the refreshing animation and the after-image show and the pull
                // animation hides; onPullEnable swaps them back.
                refreshingAnim.setVisibility(View.VISIBLE);
                afterImage.setVisibility(View.VISIBLE);
                viewAnim.setVisibility(View.GONE);
                loadWarnings();
            }

            @Override
            public void onPullDistance(int progress) {
                if (progress >= 0) {
                    // Maps pull distance to an animation frame with integer division. Progress 100
                    // gives 100 / 5 - 10 = 10, progress 50 gives frame 0, and progress 49 gives 9
                    // - 10 = -1.
                    viewAnim.setFrame(progress / 5 - 10);
                }
            }

            @Override
            public void onPullEnable(boolean canRefresh) {
                refreshingAnim.setVisibility(View.GONE);
                afterImage.setVisibility(View.GONE);
                viewAnim.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        deleteWarning(((PriceWarning) adapter.getData().get(position)).getId());
    }

    private void loadWarnings() {
        // isLoading is set by onLoadStart and cleared by onLoadFinish. While it is set, further
        // calls start no new load.
        if (!isLoading) {
            // doOnSubscribe runs onLoadStart on the calling thread during subscribe, so isLoading
            // is already true when loadWarnings returns. doFinally resets it after success, error
            // or disposal.
            addDisposable(Single.create(MarketTradeWarningActivity::subscribeWarnings)
                    .toObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::onLoadStart)
                    .doFinally(this::onLoadFinish)
                    .subscribe(this::showWarnings, this::handleLoadError));
        }

    }

    private static void subscribeWarnings(SingleEmitter<List<PriceWarning>> emitter) throws Exception {
        // Runs on the io thread and blocks until the server answers. An exception thrown here
        // reaches handleLoadError through the Single, and nothing is emitted once the subscription
        // has been disposed.
        List<PriceWarning> data = JaltanoApi.getInstance().getPrices("");
        if (!emitter.isDisposed()) emitter.onSuccess(data);
    }

    private void onLoadStart(Disposable disposable) throws Exception {
        isLoading = true;
        // A pull-to-refresh already shows the spinner. The spinner is switched on here only for
        // loads started in code, such as the first load or the reload after a delete.
        if (!mSwipeRefresh.isRefreshing())
            mSwipeRefresh.setRefreshing(true);
    }

    private void onLoadFinish() throws Exception {
        // Clearing the flag lets the next loadWarnings call start a load.
        isLoading = false;
        mSwipeRefresh.setRefreshing(false);
    }

    private void showWarnings(List<PriceWarning> data) throws Exception {
        // Replaces the whole list; an empty list makes the adapter show the empty view set in
        // initViews.
        priceWarningAdapter.setNewData(data);
    }

    private void handleLoadError(Throwable throwable) throws Exception {
        // When handleTokenExpiry returns true, no error toast is shown; otherwise the error goes
        // through ErrorToaster.
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, this, "");
        }
    }

    private void deleteWarning(int warningId) {
        // Unlike loading, deletes have no in-flight guard, so each click starts its own request.
        // doFinally dismisses the dialog whether the request succeeds, fails or is cancelled.
        addDisposable(Single.create((SingleEmitter<Object> emitter) -> deleteWarningRequest(warningId, emitter))
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(this::onDeleteStart)
                .doFinally(loadingDialog::dismiss)
                .subscribe(this::onDeleteSuccess, this::onDeleteError));
    }

    private static void deleteWarningRequest(int warningId, SingleEmitter<Object> emitter) throws Exception {
        JaltanoApi.getInstance().deletePrice(warningId);
        // The emitted value is not read; onDeleteSuccess only needs the signal that the delete
        // returned.
        if (!emitter.isDisposed()) emitter.onSuccess("success");
    }

    private void onDeleteStart(Disposable disposable) throws Exception {
        loadingDialog.show();
        // Each delete replaces the cancel listener, so cancelling disposes the latest request's
        // subscription.
        loadingDialog.setOnCancelListener(dialog -> onDeleteCancel(disposable, dialog));
    }

    private static void onDeleteCancel(Disposable disposable, DialogInterface dialog) {
        // Disposing triggers doFinally, which dismisses the dialog, and suppresses the success and
        // error callbacks.
        if (!disposable.isDisposed()) disposable.dispose();
    }

    private void onDeleteSuccess(Object o) throws Exception {
        // Reloads so the deleted row disappears. If a load is already running, this call starts
        // nothing, and the list keeps the row until the next load.
        loadWarnings();
    }

    private void onDeleteError(Throwable throwable) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            // Error code 40413 shows the price_alert_delete_failed message instead of the generic
            // error toast.
            if (throwable instanceof HttpStatusException && ((HttpStatusException) throwable).getErrorCode() == 40413) {
                showSuccessMessageRes(R.string.price_alert_delete_failed, 1);
            } else {
                ErrorToaster.showError(throwable, this, "");
            }
        }
    }

    @OnClick(R.id.iv_back)
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Views other than iv_back are ignored.
        if (view.getId() == R.id.iv_back) {
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
