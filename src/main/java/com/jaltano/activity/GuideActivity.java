/*
 * Runs a five-page swipe guide in which each page plays its own Lottie animation under a shared
 * title, description and row of five dots. onCreate inflates five copies of one page layout, loads
 * a different animation into each and hands the cached views to a ViewPager adapter. The
 * page-change listener then changes the text, marks one dot, toggles the skip and start buttons
 * and plays that page's animation. Back moves one page left until the first, and skip or start
 * stores a flag with Hawk, opens MainActivity and finishes. Lifecycle overrides wrap their super
 * calls in NBS tracing calls.
 */
package com.jaltano.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.orhanobut.hawk.Hawk;
import com.danielstudio.lib.ditto.DittoTextView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.MainActivity;
import com.jaltano.util.UiUtilsKt;

import one.big.R;

public class GuideActivity extends BaseActivity {

    /**
     * Page views built once in createPages and reused by the adapter for the whole life of the
     * activity; null until then.
     */
    private View currencyPage = null;
    private View otcPage = null;
    private View coinExchangePage = null;
    private View contractPage = null;
    private View financialPage = null;

    /**
     * Animation views found inside the matching page views by loadPageAnimations; each page change
     * plays the one for the selected page.
     */
    private LottieAnimationView currencyAnimationView;
    private LottieAnimationView financialAnimationView;
    private LottieAnimationView contractAnimationView;
    private LottieAnimationView coinExchangeAnimationView;
    private LottieAnimationView otcAnimationView;
    /**
     * Index of the selected page, written by the page-change listener and read by onBackPressed;
     * starts at 0, matching the pager's first page.
     */
    private int currentPosition = 0;

    /**
     * Layout params of the five dots, fetched again by resetDots each time a page is selected;
     * null until the first selection, so they must not be read before resetDots runs.
     */
    private ViewGroup.LayoutParams dot1Params;
    private ViewGroup.LayoutParams dot2Params;
    private ViewGroup.LayoutParams dot3Params;
    private ViewGroup.LayoutParams dot4Params;
    private ViewGroup.LayoutParams dot5Params;

    @BindView(R.id.guide_title)
    TextView mGuideTitle;
    @BindView(R.id.guide_content)
    TextView mGuideContent;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.dot1)
    View mDot1;
    @BindView(R.id.dot2)
    View mDot2;
    @BindView(R.id.dot3)
    View mDot3;
    @BindView(R.id.dot4)
    View mDot4;
    @BindView(R.id.dot5)
    View mDot5;
    @BindView(R.id.skip)
    TextView mSkip;
    @BindView(R.id.start_trade)
    DittoTextView mStartTrade;
    @BindView(R.id.guide_ima)
    ImageView mGuideIma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the base class's work is included, and it ends
        // with activityCreateEndIns as the last step of this method.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Binding must follow setContentView, because the lookups search the content view just
        // set.
        ButterKnife.bind(this);
        // Immersive sticky mode hides the navigation bar and shows it only briefly after a swipe
        // from the screen edge, while the layout flags let content extend under the bars; the
        // transparent status bar then lets the page show through.
        final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Order matters. createPages creates the page views and loadPageAnimations looks up views
        // inside them, so swapping the two throws NullPointerException. Both must run before the
        // pager asks the adapter for pages.
        createPages();
        loadPageAnimations();
        // With five pages and a limit of four on each side, every page stays attached once
        // created; from page 0, pages 1 to 4 are all kept, so normal swiping does not reach
        // destroyItem.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new PagerAdapter() {
            // Returns a cached page instead of inflating a new one. A view can have only one
            // parent, so destroyItem must remove a page before the same view is added here again,
            // or addView throws IllegalStateException.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position == 0) {
                    view = currencyPage;
                } else if (position == 1){
                    view = otcPage;
                } else if (position == 2){
                    view = coinExchangePage;
                } else if (position == 3){
                    view = contractPage;
                } else  {
                    // Any position from 4 upward gets the financial page; getCount keeps positions
                    // within 0 to 4.
                    view = financialPage;
                }

                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // POSITION_NONE marks every page as changed, so a notifyDataSetChanged call would
            // destroy all pages and re-instantiate them from the same cached views.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return 5;
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Runs on each change of selected page, such as a swipe or the setCurrentItem call in
            // onBackPressed, and records the index first so a later back press starts from it.
            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                super.onPageSelected(position);
                currentPosition = position;
                if (position == 0) {
                    mGuideTitle.setText(getString(R.string.guide_bigone_currency));
                    mGuideContent.setText(getString(R.string.guide_not_just_asset_safety));
                    // resetDots must run before the width change below: it shrinks all five dots
                    // to 8dp with the unselected background and reloads dot1Params, which is still
                    // null on the first selection; this branch then widens only dot 1 to 16dp.
                    resetDots();
                    mDot1.setBackground(getDrawable(R.drawable.bg_guide_dot_select));
                    dot1Params.width = UiUtilsKt.dpToPx(16);
                    mDot1.setLayoutParams(dot1Params);
                    // Skip is shown on pages 0 to 3 and the start button only on the last page, so
                    // exactly one of the two is visible at a time.
                    mSkip.setVisibility(View.VISIBLE);
                    mStartTrade.setVisibility(View.GONE);
                    currencyAnimationView.playAnimation();
                } else if (position == 1) {
                    mGuideTitle.setText(getString(R.string.otc_trade));
                    mGuideContent.setText(getString(R.string.guide_currency_safe_simple_fast_entry));
                    resetDots();
                    mDot2.setBackground(getDrawable(R.drawable.bg_guide_dot_select));
                    dot2Params.width = UiUtilsKt.dpToPx(16);
                    mDot2.setLayoutParams(dot2Params);
                    mSkip.setVisibility(View.VISIBLE);
                    mStartTrade.setVisibility(View.GONE);
                    otcAnimationView.playAnimation();
                } else if (position == 2){
                    mGuideTitle.setText(getString(R.string.coin_to_coin_exchange));
                    mGuideContent.setText(getString(R.string.guide_millisecond_matchmaking_3_times_leverage));
                    resetDots();
                    mDot3.setBackground(getDrawable(R.drawable.bg_guide_dot_select));
                    dot3Params.width = UiUtilsKt.dpToPx(16);
                    mDot3.setLayoutParams(dot3Params);
                    mSkip.setVisibility(View.VISIBLE);
                    mStartTrade.setVisibility(View.GONE);
                    coinExchangeAnimationView.playAnimation();
                } else if (position == 3){
                    mGuideTitle.setText(getString(R.string.str_contract_trade));
                    mGuideContent.setText(getString(R.string.guide_two_position_100_times_the_lever));
                    resetDots();
                    mDot4.setBackground(getDrawable(R.drawable.bg_guide_dot_select));
                    dot4Params.width = UiUtilsKt.dpToPx(16);
                    mDot4.setLayoutParams(dot4Params);
                    mSkip.setVisibility(View.VISIBLE);
                    mStartTrade.setVisibility(View.GONE);
                    contractAnimationView.playAnimation();
                } else { //position == 4
                    mGuideTitle.setText(getString(R.string.guide_financial_services));
                    mGuideContent.setText(getString(R.string.guide_defi_wealth_enhancement));
                    resetDots();
                    mDot5.setBackground(getDrawable(R.drawable.bg_guide_dot_select));
                    dot5Params.width = UiUtilsKt.dpToPx(16);
                    mDot5.setLayoutParams(dot5Params);
                    // On the last page the roles swap, and both buttons lead into the same onClick
                    // handling.
                    mSkip.setVisibility(View.GONE);
                    mStartTrade.setVisibility(View.VISIBLE);
                    financialAnimationView.playAnimation();
                }
                NBSActionInstrumentation.onPageSelectedExit();
            }
        });
        ignoreAction("action_token_has_expired");
        ignoreAction("action_new_version");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Creates the five page views. Each is a separate inflation, so no two
     * pages share child views.
     */
    private void createPages() {
        // All five pages come from one layout and share ids, so lookups must be made on each page
        // view rather than on the activity, as loadPageAnimations does.
        currencyPage = inflatePage();
        otcPage = inflatePage();
        coinExchangePage = inflatePage();
        contractPage = inflatePage();
        financialPage = inflatePage();
    }

    /**
     * Gives each page its own animation file and hides the animation_bg view on the first four
     * pages, showing it only on the financial page.
     */
    private void loadPageAnimations() {
        currencyAnimationView = currencyPage.findViewById(R.id.animation_view);
        currencyAnimationView.setAnimation("currency.json");
        currencyPage.findViewById(R.id.animation_bg).setVisibility(View.GONE);

        otcAnimationView = otcPage.findViewById(R.id.animation_view);
        otcAnimationView.setAnimation("otc.json");
        otcPage.findViewById(R.id.animation_bg).setVisibility(View.GONE);

        coinExchangeAnimationView = coinExchangePage.findViewById(R.id.animation_view);
        coinExchangeAnimationView.setAnimation("xn.json");
        coinExchangePage.findViewById(R.id.animation_bg).setVisibility(View.GONE);

        contractAnimationView = contractPage.findViewById(R.id.animation_view);
        contractAnimationView.setAnimation("contract.json");
        contractPage.findViewById(R.id.animation_bg).setVisibility(View.GONE);

        financialAnimationView = financialPage.findViewById(R.id.animation_view);
        financialAnimationView.setAnimation("financial.json");
        financialPage.findViewById(R.id.animation_bg).setVisibility(View.VISIBLE);

    }

    private View inflatePage() {
        // With a null parent the inflated root is returned unattached, so the pager can later add
        // it to its own container.
        return getLayoutInflater().inflate(R.layout.view_guide_animation, null, true);
    }

    /**
     * Puts all five dots back to the unselected 8dp look and stores each dot's current
     * LayoutParams in the dot params fields, which the page-change branches then edit for the
     * selected dot.
     */
    private void resetDots() {
        mDot1.setBackground(getDrawable(R.drawable.bg_guide_got_unselect));
        mDot2.setBackground(getDrawable(R.drawable.bg_guide_got_unselect));
        mDot3.setBackground(getDrawable(R.drawable.bg_guide_got_unselect));
        mDot4.setBackground(getDrawable(R.drawable.bg_guide_got_unselect));
        mDot5.setBackground(getDrawable(R.drawable.bg_guide_got_unselect));
        dot1Params = mDot1.getLayoutParams();
        dot1Params.width = UiUtilsKt.dpToPx(8);
        mDot1.setLayoutParams(dot1Params);
        dot2Params = mDot2.getLayoutParams();
        dot2Params.width = UiUtilsKt.dpToPx(8);
        mDot2.setLayoutParams(dot2Params);
        dot3Params = mDot3.getLayoutParams();
        dot3Params.width = UiUtilsKt.dpToPx(8);
        mDot3.setLayoutParams(dot3Params);
        dot4Params = mDot4.getLayoutParams();
        dot4Params.width = UiUtilsKt.dpToPx(8);
        mDot4.setLayoutParams(dot4Params);
        dot5Params = mDot5.getLayoutParams();
        dot5Params.width = UiUtilsKt.dpToPx(8);
        mDot5.setLayoutParams(dot5Params);
    }

    /**
     * Steps back one page, for example from page 3 to page 2, which also fires onPageSelected for
     * page 2; only on the first page does back fall through to the base behaviour.
     */
    @Override
    public void onBackPressed() {
        if (currentPosition == 0) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(currentPosition - 1);
        }
    }

    @OnClick({R.id.skip, R.id.start_trade})
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.start_trade:
            case R.id.skip:
                // remember that the guide was shown
                Hawk.put("have_show_guide_page", true);
                // finish removes the guide from the back stack, so pressing back in MainActivity
                // does not return here.
                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean shouldSkipSystemBar() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each lifecycle override brackets its super call with begin and end tracing calls so the
     * measured time covers the base class's work; onStart and onStop report to the application
     * state monitor first.
     */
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
