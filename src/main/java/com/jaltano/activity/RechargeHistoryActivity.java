/*
 * Shows deposit and withdrawal records on two swipeable tabs, for one asset when an asset id is
 * given. The intent supplies the starting tab and the optional asset id, and each tab's fragment
 * gets its index and that id. When an id is present, a view-all control opens this screen again
 * without one, on the tab currently shown. The title list sets the page count, and each tab gets a
 * custom view that shows its title.
 */
package com.jaltano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.fragment.RechargeHistoryListFragment;
import com.jaltano.ui.OrderTabView;
import com.jaltano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class RechargeHistoryActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.title)
    TextView titleTv;
    @BindView(R.id.view_all)
    View viewAll;
    @BindView(R.id.tablayout)
    TabLayout tabLayout;
    @BindView(R.id.viewpager)
    ViewPager viewPager;


    /**
     * Replaced in onCreate by the intent extra, so it is null when the extra is absent; view-all
     * is hidden when it is null or empty.
     */
    private String assetUuid = "";
    /**
     * List order fixes the tab index: 0 for deposits and 1 for withdrawals, and getCount reads its
     * size.
     */
    List<String> tabTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        ButterKnife.bind(this);

        back.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white));
        // Any nonzero value selects the withdrawal tab: 0 gives page 0, while 1 or 5 give page 1.
        int tabPosition = getIntent().getIntExtra("init_status", 0);
        assetUuid = getIntent().getStringExtra("asset_uuid");
        TextUtils.isEmpty(getIntent().getStringExtra("asset_name"));
        tabTitles.add(getString(R.string.str_deposit_record));
        tabTitles.add(getString(R.string.str_withdraw_record));
        viewAll.setVisibility(TextUtils.isEmpty(assetUuid) ? View.INVISIBLE :
                View.VISIBLE);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates the tabs from the adapter, so setupTabViews must run after it
        // or getTabAt would find no tabs.
        tabLayout.setupWithViewPager(viewPager);

        setupTabViews();
        viewPager.setCurrentItem(tabPosition != 0 ? 1 : 0);

        back.setOnClickListener(this);
        viewAll.setOnClickListener(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void setupTabViews() {
        // Indexes line up because the adapter's count is this same list's size, so every title has
        // a tab.
        for (int i = 0; i < tabTitles.size(); i++) {
            OrderTabView view = new OrderTabView(this);
            tabLayout.getTabAt(i).setCustomView(view);
            view.setText(tabTitles.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.view_all:
                // Keeps the tab being viewed; the new screen gets no asset_uuid, so its view-all
                // control is hidden.
                int targetIndex = viewPager.getCurrentItem() == 0 ? 0 : 1;
                Intent i = new Intent(this, RechargeHistoryActivity.class)
                        .putExtra("init_status", targetIndex);
                // This screen is not finished, so back returns to the filtered list.
                startActivity(i);
                break;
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

    /**
     * The pager asks getItem only for positions it has no fragment for; positions other than 0 and
     * 1 get an empty Fragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return RechargeHistoryListFragment.newInstance(0, assetUuid);
                case 1:
                    return RechargeHistoryListFragment.newInstance(1, assetUuid);
            }
            return new Fragment();
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }
    }
}
