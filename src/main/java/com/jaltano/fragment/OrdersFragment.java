/*
 * Hosts three tabs of OrderListFragment (open, filled, cancelled) for one market, titled with the
 * market name or a default. The open-orders tab reports emptiness back here to show or hide the
 * Cancel All button. That button asks for confirmation, then calls the cancel-all API on an io
 * thread. On success it sends a "cancel_all_order" local broadcast, which each registered pending
 * list uses to clear itself.
 */
package com.jaltano.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;
import com.jaltano.JaltanoApi;
import com.jaltano.activity.OrdersActivity;
import com.jaltano.dialog.CommonDialog;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.Order;
import com.jaltano.util.ErrorToaster;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class OrdersFragment extends AbsFragment implements View.OnClickListener {

    @BindView(R.id.back)
    View back;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.cancel_all)
    View cancelAllTv;
    @BindView(R.id.title)
    TextView titleTv;
    @BindView(R.id.view_all)
    View viewAll;

    /**
     * Set by TabsAdapter.getItem for position 0 and read by the page-change listener to decide
     * whether Cancel All is shown.
     */
    private OrderListFragment openOrdersFragment = null;
    private OrderListFragment filledOrdersFragment = null;
    private MediaPlayer cancelSound = null;

    /**
     * Stays empty or becomes null when no uuid was passed. requestCancelAll then sends null
     * instead of an id.
     */
    private String marketUuid = "";

    public static OrdersFragment newInstance(String marketDisplayName, String marketUuid, boolean showBackArrow) {
        Bundle args = new Bundle();
        args.putString("market_name", marketDisplayName);
        args.putString("market_uuid", marketUuid);
        args.putBoolean("show_back_arrow", showBackArrow);
        OrdersFragment fragment = new OrdersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_orders;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            String marketName = args.getString("market_name");
            marketUuid = args.getString("market_uuid");
            boolean showBackArrow = args.getBoolean("show_back_arrow", false);

            // Falls back to the generic orders title when no market name was given, for example
            // when all markets are shown.
            if (TextUtils.isEmpty(marketName)) {
                titleTv.setText(getString(R.string.str_orders));
            } else {
                titleTv.setText(marketName);
            }

            back.setVisibility(showBackArrow ? View.VISIBLE : View.GONE);
        }

        // This fragment's own cancel sound, played after cancel-all and released in onDestroy.
        cancelSound = MediaPlayer.create(requireContext(), R.raw.order_canceled);

        back.setOnClickListener(this);
        cancelAllTv.setOnClickListener(this);
        viewAll.setOnClickListener(this);

        setupViewPager();
    }

    /**
     * Sets up the pager again each time the fragment becomes visible after being hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupViewPager();
        }
    }

    @Override
    public void onDestroy() {
        if (null != cancelSound) {
            cancelSound.release();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // back finishes the host activity, view_all opens OrdersActivity, and cancel_all asks for
        // confirmation before cancelAllOrders runs.
        switch (v.getId()) {
            case R.id.back:
                requireActivity().finish();
                break;
            case R.id.view_all:
                startActivity(new Intent(requireActivity(), OrdersActivity.class));
                break;
            case R.id.cancel_all:
                new CommonDialog.Builder(requireActivity())
                        .setCustomViewRes(R.layout.view_cancel_all_order)
                        .setCancelButton(getString(R.string.str_no), null)
                        .setConfirmButton(getString(R.string.str_yes), this::onCancelAllClick)
                        .build().show();
                break;
        }
    }

    private void onCancelAllClick(View v) {
        cancelAllOrders();
    }

    private class TabInfo {
        String title;
        String state;

        TabInfo(String title, String state) {
            this.title = title;
            this.state = state;
        }
    }

    /**
     * Tabs are in a fixed order: PENDING, FILLED, CANCELLED. Each state string must match a
     * constant name, because OrderListFragment parses it with valueOf.
     */
    private class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private List<TabInfo> tabs = new ArrayList<>();

        TabsAdapter() {
            super(getChildFragmentManager());
            tabs.add(new TabInfo(getString(R.string.str_order_state_open), Order.OrderState.PENDING.toString()));
            tabs.add(new TabInfo(getString(R.string.str_order_state_filled), Order.OrderState.FILLED.toString()));
            tabs.add(new TabInfo(getString(R.string.str_order_state_cancelled), Order.OrderState.CANCELLED.toString()));
        }

        /**
         * Called by the pager adapter when it creates a page. Only position 0 gets the emptiness
         * listener that drives the Cancel All button.
         */
        @Override
        public Fragment getItem(int position) {
            OrderListFragment fragment = OrderListFragment.newInstance(marketUuid, tabs.get(position).state);

            if (position == 0) {
                openOrdersFragment = fragment;
                openOrdersFragment.setOnDataEmptyListener(empty -> {
                    updateCancelAllVisibility(empty);
                });
            } else if (position == 1) {
                filledOrdersFragment = fragment;
            }

            return fragment;
        }

        private void updateCancelAllVisibility(boolean empty) {
            // INVISIBLE keeps the button's layout space, so the title bar does not shift as the
            // pending list empties or fills.
            cancelAllTv.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

    /**
     * Installs a new adapter, links the tabs, and selects the open-orders tab. The listener shows
     * Cancel All only on tab 0 when that list has rows; for example, moving to tab 1 always hides
     * it.
     */
    private void setupViewPager() {
        filledOrdersFragment = null;

        viewPager.setAdapter(new TabsAdapter());
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0 && null != openOrdersFragment && !openOrdersFragment.isOrderListEmpty()) {
                    cancelAllTv.setVisibility(View.VISIBLE);
                } else {
                    cancelAllTv.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        resetTabs();
    }

    private void resetTabs() {
    }

    /**
     * subscribeOn(io) is needed because requestCancelAll calls the API directly on the subscribing
     * thread. Results return to the main thread, and the wait dialog closes in doFinally.
     */
    private void cancelAllOrders() {
        LoadingDialog waitDialog = new LoadingDialog(requireActivity(), getString(R.string.str_loading));
        waitDialog.setCanceledOnTouchOutside(false);

        addDisposable(Observable.create((ObservableEmitter<Object> emitter) -> requestCancelAll(emitter)).firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showCancelAllDialog(waitDialog, disposable))
                .doFinally(waitDialog::dismiss)
                .subscribe(o -> onCancelAllSucceed(o),
                        e -> onCancelAllError(e)));
    }

    private void requestCancelAll(ObservableEmitter emitter) throws Exception {
        // Runs synchronously here. If it throws, Observable.create routes the exception to
        // onCancelAllError instead of emitting success.
        JaltanoApi.getInstance().cancelAllOrders(TextUtils.isEmpty(marketUuid) ? null : marketUuid);
        if (!emitter.isDisposed()) {
            emitter.onNext("success");
        }
    }

    /**
     * Shows the wait dialog. Backing out of it disposes the request, so no result handler runs
     * afterwards.
     */
    private static void showCancelAllDialog(final LoadingDialog waitDialog, final Disposable disposable) throws Exception {
        waitDialog.show();
        waitDialog.setOnCancelListener(dialogInterface -> disposeOnCancelAll(disposable, dialogInterface));
    }

    private static void disposeOnCancelAll(final Disposable disposable, final DialogInterface dialog) {
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Hides Cancel All and broadcasts "cancel_all_order", which each registered pending
     * OrderListFragment uses to clear its rows.
     */
    private void onCancelAllSucceed(Object o) throws Exception {
        showSnackbarRes(R.string.str_order_cancel_succeed, 0);
        cancelAllTv.setVisibility(View.INVISIBLE);

        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("cancel_all_order"));

        if (null != cancelSound) {
            cancelSound.start();
        }
    }

    /**
     * Shows the cancel-failure message unless TokenExpiryHandler has already dealt with an expired
     * token.
     */
    private void onCancelAllError(Throwable e) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            ErrorToaster.showError(e, requireActivity(), getString(R.string.str_order_cancel_failure));
        }
    }


}
