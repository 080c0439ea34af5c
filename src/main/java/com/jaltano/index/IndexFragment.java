package com.jaltano.index;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaltano.MainActivity;
import com.jaltano.activity.BaseActivity;
import com.jaltano.fragment.AbsFragment;
import com.jaltano.model.AnnouncementItem;
import com.jaltano.model.AssetPair;
import com.jaltano.model.HomeConfig;
import com.jaltano.model.TradingPair;
import com.jaltano.model.VolumeSummary;
import com.jaltano.ui.index.QuickEntrySection;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.view.EmptyView;
import com.jaltano.view.RecyclerViewBanner;
import com.jaltano.view.ViewFlipperPlush;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import one.big.R;

/**
 * The home tab: search and drawer entries, banners, the announcement flipper, featured pairs, the
 * quick entries and three top lists (hot, gainers, volume) that IndexRepository refreshes every
 * 15 s while the tab is shown. The views are bound by IndexFragment_ViewBinding.
 */
public class IndexFragment extends AbsFragment {

    private static final String ARG_FORCE_REFRESH = "force_refresh";
    private static final int TAB_HOT = 0;
    private static final int TAB_CHANGE = 1;
    private static final int TAB_VOLUME = 2;

    ImageView drawerAction;
    EmptyView emptyView;
    ProgressBar progressBar;
    NestedScrollView scrollView;
    TextView searchHintTv;
    ImageView scanIv;
    ImageView msgIv;
    View redDot;
    View topShadowView;
    RecyclerViewBanner banner;
    ViewFlipperPlush postInfoFlipper;
    ImageView moreNotice;
    View announcementTip;
    View announcementProgress;
    ViewPager topAssetPairViewPager;
    View dotView1;
    View dotView2;
    View dotView3;
    TextView switchTopHotView;
    TextView switchTopChangeView;
    TextView switchTopVolumeView;
    View topHotLayout;
    LinearLayout topHotContainer;
    View topChangeLayout;
    LinearLayout topChangeContainer;
    View topVolumeLayout;
    LinearLayout topVolumeContainer;
    TextView topVolumePriceTitle;
    TextView topVolumeChangeTitle;
    RecyclerViewBanner mSmallBanner;
    RelativeLayout leftBoxLayout;
    RelativeLayout contractLayout;
    View quickEntryLayout;
    LinearLayout dotContainer;
    ImageView emptyFa;
    LinearLayout quickBtContainer;

    private final IndexRepository repository = IndexRepository.getInstance();
    private QuickEntrySection quickEntrySection;
    private Disposable snapshotDisposable;
    private boolean forceRefresh;
    private int currentTab = TAB_HOT;

    public static IndexFragment newInstance(boolean forceRefresh) {
        IndexFragment fragment = new IndexFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_index;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        forceRefresh = getArguments() != null && getArguments().getBoolean(ARG_FORCE_REFRESH, false);

        drawerAction.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(GravityCompat.START);
            }
        });
        searchHintTv.setOnClickListener(v -> {
            if (getActivity() instanceof BaseActivity) {
                ActivityNavigator.openSearchMarket((BaseActivity) getActivity());
            }
        });
        scanIv.setOnClickListener(v -> ActivityNavigator.startScanWithCameraPermission(this));
        View.OnClickListener openHelpCenter = v -> ActivityNavigator.openWebUrl(getActivity(), repository.getCachedHelpCenterUrl());
        msgIv.setOnClickListener(openHelpCenter);
        moreNotice.setOnClickListener(openHelpCenter);
        redDot.setVisibility(View.GONE);

        switchTopHotView.setOnClickListener(v -> selectTab(TAB_HOT));
        switchTopChangeView.setOnClickListener(v -> selectTab(TAB_CHANGE));
        switchTopVolumeView.setOnClickListener(v -> selectTab(TAB_VOLUME));
        selectTab(TAB_HOT);

        if (getActivity() instanceof BaseActivity) {
            quickEntrySection = new QuickEntrySection((BaseActivity) getActivity(), quickEntryLayout);
        }

        topAssetPairViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });

        List<AnnouncementItem> cached = repository.getCachedArticles();
        if (cached != null) {
            postInfoFlipper.showNotices(cached);
        }
        loadArticles();
        loadMidButton();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            startRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopRefresh();
        } else if (isResumed()) {
            startRefresh();
        }
    }

    /**
     * The view the new-user guide highlights on the home tab.
     */
    public View getGuideAnchorView() {
        return quickEntryLayout != null ? quickEntryLayout : getView();
    }

    private void startRefresh() {
        if (snapshotDisposable == null || snapshotDisposable.isDisposed()) {
            snapshotDisposable = repository.observeIndexSnapshot().subscribe(this::showSnapshot, this::showError);
            addDisposable(snapshotDisposable);
        }
        if (forceRefresh) {
            repository.stopPolling();
            forceRefresh = false;
        }
        repository.autoRefresh = true;
        repository.startPolling();
    }

    private void stopRefresh() {
        repository.stopPolling();
    }

    private void loadArticles() {
        announcementProgress.setVisibility(View.VISIBLE);
        addDisposable(repository.observeArticles().subscribe(items -> {
            announcementProgress.setVisibility(View.GONE);
            announcementTip.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            postInfoFlipper.showNotices(items);
        }, error -> {
            announcementProgress.setVisibility(View.GONE);
            announcementTip.setVisibility(View.VISIBLE);
        }));
    }

    private void loadMidButton() {
        addDisposable(repository.observeMidButton().subscribe(config -> {
            HomeConfig.ConfigBundle configs = config.getConfigs();
            if (configs != null) {
                if (quickEntrySection != null) {
                    quickEntrySection.updateEntries(configs.getQuickEntries());
                }
                if (configs.getSearch() != null && !TextUtils.isEmpty(configs.getSearch().getDefaultValue())) {
                    searchHintTv.setText(configs.getSearch().getDefaultValue());
                }
            }
            if (configs != null) {
                showBanners(banner, configs.getBanners());
            }
            showSelectedPairs(repository.selectedPairs);
        }, error -> quickEntryLayout.setVisibility(View.GONE)));
    }

    private void showBanners(RecyclerViewBanner view, List<HomeConfig.ConfigBundle.Banner> banners) {
        List<String> urls = new ArrayList<>();
        if (banners != null) {
            for (HomeConfig.ConfigBundle.Banner item : banners) {
                urls.add(item.getImageUrl());
            }
        }
        view.setImageUrls(urls);
        view.setOnBannerClickListener(position -> {
            String link = banners.get(position).getLinkUrl();
            if (!TextUtils.isEmpty(link)) {
                ActivityNavigator.openWebUrl(getActivity(), link);
            }
        });
    }

    private void showSnapshot(IndexSnapshot snapshot) {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        fillPairs(topHotContainer, snapshot.hotPairs);
        fillPairs(topChangeContainer, snapshot.changePairs);
        fillVolumes(topVolumeContainer, snapshot.announcements);
    }

    private void showError(Throwable error) {
        progressBar.setVisibility(View.GONE);
        if (topHotContainer.getChildCount() == 0 && getActivity() != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showError(error, getActivity());
        }
    }

    private void selectTab(int tab) {
        currentTab = tab;
        switchTopHotView.setSelected(tab == TAB_HOT);
        switchTopChangeView.setSelected(tab == TAB_CHANGE);
        switchTopVolumeView.setSelected(tab == TAB_VOLUME);
        topHotLayout.setVisibility(tab == TAB_HOT ? View.VISIBLE : View.GONE);
        topChangeLayout.setVisibility(tab == TAB_CHANGE ? View.VISIBLE : View.GONE);
        topVolumeLayout.setVisibility(tab == TAB_VOLUME ? View.VISIBLE : View.GONE);
    }

    private void fillPairs(LinearLayout container, List<TradingPair> pairs) {
        container.removeAllViews();
        if (pairs == null) {
            return;
        }
        for (TradingPair pair : pairs) {
            if (pair == null) {
                continue;
            }
            String price = pair.getTicker() != null ? pair.getTicker().getClose() : null;
            String change = pair.getTicker() != null ? pair.getTicker().getDailyChangePerc() : null;
            View row = addRow(container, pair.getName(), price, change);
            row.setOnClickListener(v -> ActivityNavigator.openMainTradePage(getActivity(), pair, true));
        }
    }

    private void fillVolumes(LinearLayout container, List<VolumeSummary> summaries) {
        container.removeAllViews();
        if (summaries == null) {
            return;
        }
        for (VolumeSummary summary : summaries) {
            AssetPair pair = summary.getMaxVolumeAssetPair();
            String name = pair != null ? pair.getName() : "";
            String change = pair != null && pair.getTicker() != null ? pair.getTicker().getDailyChangePerc() : null;
            View row = addRow(container, name, summary.getFiatVolume(), change);
            if (pair != null) {
                row.setOnClickListener(v -> ActivityNavigator.openMainTradePage(getActivity(), new TradingPair(pair), true));
            }
        }
    }

    private View addRow(LinearLayout container, String name, String price, String change) {
        View row = LayoutInflater.from(container.getContext()).inflate(R.layout.row_index_top_pair, container, false);
        ((TextView) row.findViewById(R.id.pairName)).setText(name);
        ((TextView) row.findViewById(R.id.pairPrice)).setText(price == null ? "--" : price);
        ((TextView) row.findViewById(R.id.pairChange)).setText(change == null ? "--" : change + "%");
        container.addView(row);
        return row;
    }

    private void showSelectedPairs(List<AssetPair> pairs) {
        List<AssetPair> pages = new ArrayList<>(pairs);
        topAssetPairViewPager.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
        dotContainer.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        topAssetPairViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return Math.min(pages.size(), 3);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                AssetPair pair = pages.get(position);
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.row_index_top_pair, container, false);
                ((TextView) page.findViewById(R.id.pairName)).setText(pair.getName());
                ((TextView) page.findViewById(R.id.pairPrice)).setText(pair.getTicker() != null ? pair.getTicker().getClose() : "--");
                ((TextView) page.findViewById(R.id.pairChange)).setText(pair.getTicker() != null ? pair.getTicker().getDailyChangePerc() + "%" : "--");
                page.setOnClickListener(v -> ActivityNavigator.openMainTradePage(getActivity(), new TradingPair(pair), true));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        updateDots(0);
    }

    private void updateDots(int position) {
        dotView1.setSelected(position == 0);
        dotView2.setSelected(position == 1);
        dotView3.setSelected(position == 2);
    }
}
