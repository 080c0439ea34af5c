/*
 * Hosts four market tabs in a ViewPager under a TabLayout with custom title views: favourites,
 * spot, contract and concept. onActivityCreated builds the views, then either shows the tabs at
 * once or first loads market groups through MarketFavouriteManager. While loading it shows a
 * progress view, and an empty view offers a retry button. The pager adapter keeps a reference to
 * each page it creates. onHiddenChanged, onResume, onPause and page selection use these references
 * to start or stop the live data of the page being shown.
 */
package com.jaltano.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.google.android.material.tabs.TabLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.activity.BaseActivity;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.model.MarketWithPairs;
import com.jaltano.ui.index.ConceptFragment;
import com.jaltano.ui.index.FavMarketListFragment;
import com.jaltano.ui.index.SpotMarketsFragment;
import com.jaltano.ui.market.ContractAssetPairListFragment;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.EmptyView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

/**
 * Main markets container for the market tabs.
 */
public class MarketsFragment extends AbsFragment implements View.OnClickListener {

    @BindView(R.id.dataLayout)
    ViewGroup dataLayout;
    @BindView(R.id.iv_search_button)
    ImageView searchIv;
    @BindView(R.id.favEditIv)
    ImageView favEditIv;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.topBar)
    View topBar;
    @BindView(R.id.market_split)
    View topDivider;
    @BindView(R.id.progress)
    View progressView;

    /**
     * The market-list load; onDestroy disposes it so a late result does not reach destroyed views.
     */
    private Disposable marketsDisposable;
    private MarketFavouriteManager marketManager;
    /**
     * The pager adapter sets each page field when it creates that page, and the field stays null
     * until then, so every use checks for null.
     */
    private FavMarketListFragment favFragment;
    private SpotMarketsFragment spotFragment;
    private ContractAssetPairListFragment contractFragment;
    private ConceptFragment conceptFragment;

    private MarketsPagerAdapter pagerAdapter = null;
    private EmptyView emptyView = null;
    /**
     * Set on the instance, not stored in arguments. It is passed to the favourites and spot pages
     * and makes loadData fetch again.
     */
    private boolean fromHome = false;

    /**
     * String ids of the tab titles in page order. Its size is the page count and also the
     * offscreen page limit.
     */
    private final List<Integer> tabTitles = new ArrayList<>();

    public static MarketsFragment newInstance(boolean fromHome) {
        MarketsFragment fragment = new MarketsFragment();
        fragment.fromHome = fromHome;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadData();
    }

    private void initViews() {
        CommonExtKt.setImageIfEnabledDefault(searchIv, R.drawable.ic_market_search);
        searchIv.setOnClickListener(this);

        CommonExtKt.setImageIfEnabledDefault(favEditIv, R.drawable.icon_edit);
        favEditIv.setOnClickListener(this);
        // The empty view's button runs the same market request again.
        emptyView = new EmptyView.Builder(activity).setIconId(UiUtilsKt.isLightTheme() ? R.drawable.ic_empty_purple : R.drawable.ic_empty).setMessage(getString(R.string.str_common_not_result)).setButtonClickListener(this::requestMarkets).
                build();
        dataLayout.addView(emptyView);
        tabTitles.clear();
        tabTitles.add(R.string.str_favourite_market_tab_title);
        tabTitles.add(R.string.wallet_account_tab_spot);
        tabTitles.add(R.string.wallet_account_tab_contract);
        tabTitles.add(R.string.section);

        pagerAdapter = new MarketsPagerAdapter();
    }

    private void loadData() {
        // When shouldShowXn is false the tabs appear at once, with no load and no progress view.
        if (!UiUtilsKt.shouldShowXn()) {
            showTabs();
            return;
        }
        marketManager = MarketFavouriteManager.getInstance();
        // Cached markets are reused unless opened from home, and an empty cache also loads again.
        // For example, fromHome false with groups already loaded shows the tabs without a request.
        if (!fromHome && !marketManager.getMarkets().isEmpty()) {
            showTabs();
        } else {
            progressView.setVisibility(View.VISIBLE);
            requestMarkets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pause and resume reuse the hidden-state logic, but only while the fragment is added,
        // shown and has its view. A hidden fragment already stopped its page when it was hidden.
        if (isVisible()) {
            onHiddenChanged(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVisible()) {
            onHiddenChanged(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the selected page is started or stopped. The super call also updates the base
        // visibility flag.
        int index = viewPager.getCurrentItem();
        if (hidden) {
            // The favourites and contract pages are touched only when their feature checks pass.
            if (favFragment != null && index == 0 && UiUtilsKt.shouldShowXn()) {
                favFragment.unsubscribeTickers();
            }
            if (spotFragment != null && index == 1) {
                // The spot page is given the new hidden state directly.
                spotFragment.updateXnStatus(true);
            }
            if (contractFragment != null && index == 2 && UiUtilsKt.shouldShowContract()) {
                contractFragment.pauseSubscription();
            }
            if (conceptFragment != null && index == 3) {
                conceptFragment.stopPolling();
            }
        } else {
            if (favFragment != null && index == 0 && UiUtilsKt.shouldShowXn()) {
                favFragment.subscribeTickers();
            }
            if (spotFragment != null && index == 1) {
                spotFragment.updateXnStatus(false);
            }
            if (contractFragment != null && index == 2 && UiUtilsKt.shouldShowContract()) {
                contractFragment.resumeSubscription();
            }
            if (conceptFragment != null && index == 3) {
                conceptFragment.onResumeRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (marketsDisposable != null) {
            marketsDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_markets;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.favEditIv:
                ActivityNavigator.openMarketManage(activity);
                break;
            case R.id.iv_search_button:
                // The cast requires the host activity to be a BaseActivity.
                ActivityNavigator.openSearchMarket((BaseActivity) activity);
                break;

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void requestMarkets() {
        // doFinally hides the progress view after success or error; results go to onMarketsLoaded
        // and failures to onLoadError.
        marketsDisposable = marketManager.getMarketListObservable().
                doFinally(this::hideProgress).
                subscribe((Consumer<List<MarketWithPairs>>) this::onMarketsLoaded, (Consumer<Throwable>) this::onLoadError);
    }

    private void hideProgress() throws Exception {
        progressView.setVisibility(View.GONE);
    }

    private void onMarketsLoaded(List<MarketWithPairs> markets) throws Exception {
        // Decides by the manager's stored markets, not the emitted list. If they are empty the
        // empty view is refreshed; otherwise it is hidden and the tabs are built.
        if (marketManager.getMarkets().isEmpty()) {
            emptyView.refresh();
        } else {
            emptyView.setVisibility(View.GONE);
            showTabs();
        }
    }

    private void onLoadError(Throwable error) throws Exception {
        emptyView.showError(error, activity);
    }

    private void showTabs() {
        topBar.setVisibility(View.VISIBLE);
        // The pager gets its adapter only here, so the page fragments exist only after the tabs
        // are shown.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                NBSActionInstrumentation.onPageSelectedEnter(index, this);
                // INVISIBLE keeps the edit icon's space in the bar when the favourites tab is not
                // selected.
                favEditIv.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
                topDivider.setVisibility(index == 1 ? View.INVISIBLE : View.VISIBLE);
                // Concept polling runs only while page 3 is selected.
                if (conceptFragment != null) {
                    if (index == 3) {
                        conceptFragment.onResumeRefresh();
                    } else {
                        conceptFragment.stopPolling();
                    }
                }
                // After any page is selected all four pages are kept alive offscreen, so switching
                // tabs keeps their fragments.
                viewPager.setOffscreenPageLimit(tabTitles.size());
                NBSActionInstrumentation.onPageSelectedExit();
            }
        });
        // setupWithViewPager creates the tabs from the adapter's count, so custom views can only
        // be attached afterwards. getTabAt(i) exists for each title because that count is
        // tabTitles.size().
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0, size = tabTitles.size(); i < size; i++) {
            MarketTabView customTabView = new MarketTabView(activity);
            customTabView.setTitle(tabTitles.get(i));
            tabLayout.getTabAt(i).setCustomView(customTabView);
        }
    }

    /**
     * Tab title that grows from 16 to 20 sp and switches to the stronger theme color when
     * selected.
     */
    private static class MarketTabView extends FrameLayout {
        private final AppCompatTextView titleView;

        public MarketTabView(Context context) {
            super(context);
            titleView = new AppCompatTextView(context);
            titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            titleView.setTextSize(16);
            titleView.setTextColor(AppUtils.resolveThemeColor(context, R.attr.b1_text_light_dark_gray));
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setIncludeFontPadding(false);
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine();
            addView(titleView);
        }

        /**
         * Called when TabLayout changes the tab view's selected state, which restyles the title.
         */
        @Override
        public void dispatchSetSelected(boolean selected) {
            super.dispatchSetSelected(selected);
            titleView.setTextColor(selected ? AppUtils.resolveThemeColor(getContext(), R.attr.b1_text_white_or_black) : AppUtils.resolveThemeColor(getContext(), R.attr.b1_text_light_dark_gray));
            titleView.setTextSize(selected ? 20 : 16);
        }

        public void setTitle(int titleId) {
            titleView.setText(titleId);
        }
    }

    private class MarketsPagerAdapter extends FragmentStatePagerAdapter {

        MarketsPagerAdapter() {
            // Behavior 1 resumes only the current page, so pages that are not selected stay
            // started but not resumed.
            super(MarketsFragment.this.getChildFragmentManager(), 1);
        }

        /**
         * Each call creates a new page and overwrites the matching field, so the fields hold the
         * instances the adapter made most recently.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    favFragment = FavMarketListFragment.Companion.newInstance(fromHome);
                    return favFragment;
                case 1:
                    spotFragment = SpotMarketsFragment.Companion.newInstance(fromHome);
                    return spotFragment;
                case 2:
                    contractFragment = new ContractAssetPairListFragment();
                    return contractFragment;
                case 3:
                    conceptFragment = new ConceptFragment();
                    return conceptFragment;
                default:
                    // Positions past 3 get a blank fragment.
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

    }
}
