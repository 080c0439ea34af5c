/*
 * Hosts the app's five bottom tabs above a drawer that swipes cannot open, and switches between
 * tab fragments that are created on first use and kept in one container, hiding all of them and
 * showing the chosen one. Tab numbers are 0 index, 1 markets, 2 trade, 3 wallet and 4 contract.
 * Tab clicks, intents in onNewIntent, the startup page and outside calls to selectTab all end in
 * switchToTab, which applies the login gates and restyles all five icons. EventBus events trigger
 * the newbie guide after registration and a recreate on theme change; the theme flag passes
 * through saved state so the new instance forces a refresh. Push routing and the startup tab are
 * posted to run after onCreate returns.
 */
package com.jaltano;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.RelativeGuide;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.manager.DeepLinkHandler;
import com.jaltano.account.AccountNavigator;
import com.jaltano.account.event.MainActivityRecreateEvent;
import com.jaltano.account.event.UserRegisterEvent;
import com.jaltano.account.event.ChangeThemeEvent;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.activity.BaseActivity;
import com.jaltano.app.ActivityTracker;
import com.jaltano.app.AppConfigLoader;
import com.jaltano.app.AppTheme;
import com.jaltano.app.AppUpdater;
import com.jaltano.app.push.PushRouterActivity;
import com.jaltano.basefex.Symbol;
import com.jaltano.fragment.MarketsFragment;
import com.jaltano.index.IndexFragment;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.TradingPair;
import com.jaltano.ui.ChangeThemeDialog;
import com.jaltano.ui.OTCNewOrderTipView;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.account.LoginActivity;
import com.jaltano.ui.index.DrawerFragment;
import com.jaltano.ui.index.TradeFragment;
import com.jaltano.ui.index.contract.ContractTradeFragment;
import com.jaltano.ui.wallet.WalletFragment;
import com.jaltano.util.AppUtils;
import com.jaltano.util.AppVersionUtils;
import com.jaltano.util.UiUtilsKt;

import one.big.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import com.orhanobut.hawk.Hawk;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These views are filled by MainActivity_ViewBinding when ButterKnife.bind runs in onCreate,
     * so they are null before that call.
     */
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @BindView(R.id.tab_index)
    View indexTab;
    @BindView(R.id.tab_markets)
    View marketsTab;
    @BindView(R.id.tab_trade)
    View tradeTab;
    @BindView(R.id.tab_contract)
    View contractTab;
    @BindView(R.id.tab_wallet)
    View walletTab;

    @BindView(R.id.markets_icon)
    LottieAnimationView marketsIv;
    @BindView(R.id.index_icon)
    LottieAnimationView indexIv;
    @BindView(R.id.trade_icon)
    LottieAnimationView tradeIv;
    @BindView(R.id.contract_icon)
    LottieAnimationView contractIv;
    @BindView(R.id.wallet_icon)
    LottieAnimationView walletIv;
    @BindView(R.id.markets_text)
    TextView marketsTv;
    @BindView(R.id.trade_text)
    TextView tradeTv;
    @BindView(R.id.contract_text)
    TextView contractTv;
    @BindView(R.id.wallet_text)
    TextView walletTv;
    @BindView(R.id.index_text)
    TextView indexTv;

    @BindView(R.id.bottom_tab)
    View bottomTab;

    @BindView(R.id.midBtnSpaceHolderView)
    View midBtnSpaceHolderView;
    @BindView(R.id.newOTCOrderTipView)
    OTCNewOrderTipView otcOrderTipView;



    /**
     * Idle drawables and Lottie asset paths for each tab, chosen for the current theme in
     * setupTabs. The selected tab plays its animation and the other tabs show their static
     * drawable.
     */
    private Drawable indexIcon = null;
    private String indexAnimationPath ;
    private Drawable marketsIcon = null;
    private String marketsAnimationPath ;
    private Drawable tradeIcon = null;
    private String tradeAnimationPath ;
    private Drawable contractIcon = null;
    private String contractAnimationPath ;
    private Drawable walletIcon = null;
    private String walletAnimationPath ;

    /**
     * Each tab fragment is created on its first visit and then reused. The log_out path in
     * onNewIntent nulls every tab fragment except indexFragment, which is set in onCreate and is
     * not cleared anywhere in this class.
     */
    private IndexFragment indexFragment = null;
    private MarketsFragment marketsFragment = null;
    private TradeFragment tradeFragment = null;
    private ContractTradeFragment contractFragment = null;
    private WalletFragment walletFragment = null;

    /**
     * -1 matches no tab, so the first switchToTab call always goes ahead, even to tab 0, whose
     * look setupTabs has already applied.
     */
    private int currentTab = -1;
    /**
     * Set just before recreate() so that onSaveInstanceState can pass the theme change on to the
     * next instance.
     */
    private boolean themeChanged = false;
    /**
     * Handed to the index and markets fragments when they are created. It is true when the launch
     * intent asks for it or after a theme recreate.
     */
    private boolean forceRefresh = false;
    /**
     * Only the back-press reset is posted here; onDestroy removes any callback still pending.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays true for 3500 ms after a first back press; a second press inside that window leaves
     * the activity.
     */
    private boolean exitArmed = false;
    /**
     * Set by a registration event and cleared by showUserGuide once the guide actually shows.
     */
    private boolean pendingUserGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing hook, paired with activityCreateEndIns at the end of onCreate.
        NBSTraceEngine.startTracing(getClass().getName());
        // Passing null means the base class restores no saved fragment state, so the transaction
        // below always starts from a new index fragment. savedInstanceState is still read
        // afterwards for the theme flag.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Registers for onUserRegisterEvent and onChangeThemeEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        forceRefresh = getIntent().getBooleanExtra("force_refresh", false);
        // This key is only present when the previous instance saved it after onChangeThemeEvent,
        // and such a restore also forces a data refresh.
        boolean restoredAfterThemeChange = savedInstanceState != null && savedInstanceState.getBoolean("change_theme", false);
        if (restoredAfterThemeChange) {
            forceRefresh = true;
        }

        // Must run after ButterKnife.bind because it writes to the bound views; it styles index as
        // the selected tab.
        setupTabs();

        // Swipes cannot open the drawer, but code can still open it, for example
        // showDrawerThenRefresh or callers of getDrawerLayout.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Index appears at once through replace, while currentTab stays -1 until applyStartupTab
        // runs.
        indexFragment = IndexFragment.newInstance(forceRefresh);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_container, new DrawerFragment())
                .replace(R.id.container, indexFragment)
                .commit();

        // An expired session opens login with intent_from 1, the forwarded error code (-1 if
        // absent) and the error message, and skips all startup routing.
        if (getIntent().getBooleanExtra("token_expired", false)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("intent_from", 1);
            intent.putExtra("error_code", getIntent().getIntExtra("error_code", -1));
            intent.putExtra("error_msg", getIntent().getStringExtra("error_msg"));
            startActivity(intent);
        } else {
            if (restoredAfterThemeChange) {
                // A theme recreate skips the feature dialog, the update check and the startup tab.
                // It posts the drawer step to run after onCreate returns.
                drawerLayout.post(this::showDrawerThenRefresh);
            } else {
                // On a normal launch this shows the one-time feature dialog and checks for
                // updates, then posts push routing and the startup tab, so both run after onCreate
                // returns.
                showV20FeatureDialog();
                AppUpdater.Companion.checkForUpdate(this, false);
                schedulePushRouting();
                scheduleStartupRouting();
            }
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void showDrawerThenRefresh() {
        // A Hawk flag, false by default, decides whether the drawer reopens without animation
        // after a theme recreate.
        if (Hawk.get("change_theme_show_drawer", false)) {
            drawerLayout.openDrawer(Gravity.START, false);
        }
        // A second post lets the drawer open before subscribers reload on the event.
        drawerLayout.post(MainActivity::postRefreshEvent);
    }

    /**
     * MainActivityRecreateEvent is used here only as a reload trigger for its subscribers.
     */
    private static void postRefreshEvent() {
        EventBus.getDefault().post(new MainActivityRecreateEvent());
    }

    private void setupTabs() {
        // Colors are resolved from theme attributes per instance, so the activity built by a theme
        // recreate picks up the new palette.
        unselectedColor = AppUtils.resolveThemeColor(this, R.attr.b1_main_tab_unselect_color);
        selectedColor = AppUtils.resolveThemeColor(this,R.attr.b1_blue);
        int color = Color.parseColor("#444444");
        // In a light theme each grey drawable is tinted with the color above; in a dark theme it
        // is used as it is. Each idle icon is paired with a light or dark Lottie file.
        indexIcon = AppTheme.manager.isLightTheme() ? AppUtils.tintDrawable(this, R.drawable.ic_index_grey, color, true) : getDrawable(R.drawable.ic_index_grey);
        indexAnimationPath = AppTheme.manager.isLightTheme() ?  "lottie/maintab/index_light.json" : "lottie/maintab/index_dark.json" ;
        marketsIcon = AppTheme.manager.isLightTheme() ? AppUtils.tintDrawable(this, R.drawable.ic_markets_grey, color, true) : getDrawable(R.drawable.ic_markets_grey);
        marketsAnimationPath = AppTheme.manager.isLightTheme() ?  "lottie/maintab/markets_light.json" : "lottie/maintab/markets_dark.json" ;
        tradeIcon = AppTheme.manager.isLightTheme() ? AppUtils.tintDrawable(this, R.drawable.ic_trade_grey, color, true) : getDrawable(R.drawable.ic_trade_grey);
        tradeAnimationPath = AppTheme.manager.isLightTheme() ?  "lottie/maintab/spot_light.json" : "lottie/maintab/spot_dark.json" ;
        contractIcon = AppTheme.manager.isLightTheme() ? AppUtils.tintDrawable(this, R.drawable.ic_index_contract_grey, color, true) : getDrawable(R.drawable.ic_index_contract_grey);
        contractAnimationPath = AppTheme.manager.isLightTheme() ?  "lottie/maintab/contract_light.json" : "lottie/maintab/contract_dark.json" ;
        walletIcon = AppTheme.manager.isLightTheme() ? AppUtils.tintDrawable(this, R.drawable.ic_wallet_grey, color, true) : getDrawable(R.drawable.ic_wallet_grey);
        walletAnimationPath = AppTheme.manager.isLightTheme() ?  "lottie/maintab/wallet_light.json" : "lottie/maintab/wallet_dark.json" ;

        // All five tabs share onClick, which maps view ids to tab numbers.
        indexTab.setOnClickListener(this);
        marketsTab.setOnClickListener(this);
        tradeTab.setOnClickListener(this);
        contractTab.setOnClickListener(this);
        walletTab.setOnClickListener(this);

        // The first look marks index as selected, matching the index fragment placed in onCreate.
        indexIv.setAnimation(indexAnimationPath);
        indexIv.playAnimation();
        indexTv.setTextColor(selectedColor);

        marketsIv.setImageDrawable(marketsIcon);
        marketsTv.setTextColor(unselectedColor);

        tradeIv.setImageDrawable(tradeIcon);
        tradeTv.setTextColor(unselectedColor);

        contractIv.setImageDrawable(contractIcon);
        contractTv.setTextColor(unselectedColor);

        walletIv.setImageDrawable(walletIcon);
        walletTv.setTextColor(unselectedColor);
    }

    private int unselectedColor;
    private int selectedColor;

    @Subscribe
    public void onUserRegisterEvent(UserRegisterEvent event) {
        // The flag is set first so that a guide that cannot show yet, because another tab is open
        // or the anchor view is not attached, shows the next time tab 0 is selected.
        pendingUserGuide = true;
        showUserGuide();
    }

    @Subscribe
    public void onChangeThemeEvent(ChangeThemeEvent event) {
        // recreate() leads to onSaveInstanceState, which stores change_theme only because this
        // flag is already set.
        themeChanged = true;
        recreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as applyStartupTab's, see this intent.
        setIntent(intent);
        // Extras are handled in order: logout, then KYC, then at most one page-opening flag, then
        // push routing.
        routeDeepLink(intent);

        if (intent.getBooleanExtra("log_out", false)) {
            // Logout removes every tab fragment except index, so those tabs build new fragments on
            // their next visit, and then returns to tab 0.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (marketsFragment != null) {
                transaction.remove(marketsFragment);
                marketsFragment = null;
            }
            if (tradeFragment != null) {
                transaction.remove(tradeFragment);
                tradeFragment = null;
            }
            if (contractFragment != null) {
                transaction.remove(contractFragment);
                contractFragment = null;
            }
            if (walletFragment != null) {
                transaction.remove(walletFragment);
                walletFragment = null;
            }
            transaction.commit();
            // If currentTab is already 0, switchToTab returns without any change.
            switchToTab(0);
        }

        if (intent.getBooleanExtra("from_kyc", false)) {
            drawerLayout.closeDrawers();
            // A return from KYC closes the drawer and goes to markets, tab 1.
            switchToTab(1);
        }

        if (intent.getBooleanExtra("open_trade_page", false)) {
            // The fragment is created before switchToTab so the pair is set on the same instance
            // that switchToTab will add.
            if (tradeFragment == null) {
                tradeFragment = new TradeFragment();
            }
            TradingPair tradingPair = (TradingPair) intent.getSerializableExtra("asset_pair");
            if (tradingPair != null) {
                // is_buy defaults to true when the extra is absent.
                tradeFragment.getXnFragment().updateAssetPair(tradingPair, intent.getBooleanExtra("is_buy", true));
            }
            switchToTab(2);
            // Selects the XN sub-tab inside the trade page after the main tab switch.
            tradeFragment.switchTab(TradeFragment.Tab.XN);
        } else if (intent.getBooleanExtra("open_margin_page", false)) {
            if (tradeFragment == null) {
                tradeFragment = new TradeFragment();
            }
            MarginMarket marginTradingPair = (MarginMarket) intent.getSerializableExtra("margin_asset_pair");
            if (marginTradingPair != null) {
                tradeFragment.getMarginFragment().updateAssetPair(marginTradingPair, intent.getBooleanExtra("is_buy", true));
            }
            switchToTab(2);
            // Same flow as the trade branch, but for the margin sub-tab and its MarginMarket
            // extra.
            tradeFragment.switchTab(TradeFragment.Tab.MARGIN);
        } else if (intent.getBooleanExtra("open_contract_page", false)) {
            if (contractFragment == null) {
                contractFragment = new ContractTradeFragment();
            }
            Symbol symbol = (Symbol) intent.getSerializableExtra("contract_symbol");
            if (symbol != null) {
                contractFragment.setSymbol(symbol, intent.getBooleanExtra("is_buy", true));
            }
            // Contract is tab 4 and wallet is tab 3, the same numbering onClick uses.
            switchToTab(4);
        } else if (intent.getBooleanExtra("open_wallet_page", false)) {
            switchToTab(3);
        } else if (intent.getBooleanExtra("open_markets_page", false)) {
            switchToTab(1);
        }

        // Runs for every new intent and is posted, so it runs after this method returns.
        schedulePushRouting();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a theme change marks the saved state. onCreate reads this key to force a refresh
        // and skip the startup dialogs.
        if (themeChanged) {
            outState.putBoolean("change_theme", true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops further events reaching this instance; removing
        // callbacks cancels a pending exit-arm reset.
        EventBus.getDefault().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press priority: close an open drawer first, then dismiss a visible OTC tip (a true
        // result from dismissIfShown ends handling), then apply the double-press exit.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (!otcOrderTipView.dismissIfShown()) {
            if (!exitArmed) {
                exitArmed = true;
                Toast.makeText(this, R.string.press_again_exit_app, Toast.LENGTH_LONG).show();
                // Example: a first press at 0 s arms and shows the toast; a press at 2 s exits,
                // while a press at 4 s finds the flag reset and arms again.
                mainHandler.postDelayed(this::resetExitArmed, 3500);
            } else {
                super.onBackPressed();
                ActivityTracker.getInstance().suppressBackground();
            }
        }
    }

    private void resetExitArmed() {
        exitArmed = false;
    }

    @Override
    public void onClick(View v) {
        // Tracing hooks bracket the click and both run for every view id.
        NBSActionInstrumentation.onClickEventEnter(v,this);
        int page;
        // Contract maps to 4 and wallet to 3. Any other id gives -1 and no switch happens.
        switch (v.getId()) {
            case R.id.tab_index:
                page = 0;
                break;
            case R.id.tab_markets:
                page = 1;
                break;
            case R.id.tab_trade:
                page = 2;
                break;
            case R.id.tab_contract:
                page = 4;
                break;
            case R.id.tab_wallet:
                page = 3;
                break;
            default:
                page = -1;
                break;
        }

        if (page != -1) {
            switchToTab(page);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Public entry point to switchToTab, with the same login gates.
     */
    public void selectTab(int page) {
        switchToTab(page);
    }

    private void switchToTab(int page) {
        // Choosing the current tab again does nothing, not even replaying its animation.
        if (currentTab == page) {
            return;
        }

        // With a token, trade, contract and wallet need isLoginSecured to be true, or the switch
        // is dropped silently. Without a token, only wallet is blocked and redirects to login;
        // trade and contract still open.
        if (AccountSessionManager.getInstance().hasToken()) {
            if ((page == 2 || page == 4 || page == 3) && !AccountActions.isLoginSecured(this)) {
                return;
            }
        } else {
            if (page == 3) {
                AccountNavigator.redirectToLogin(this);
                return;
            }
        }

        // currentTab changes only after the gates pass, so a refused switch leaves it as it was.
        currentTab = page;
        // One transaction hides every fragment held in fields and then adds or shows the target,
        // so the target is the only one of them left visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (page) {
            case 0:
                // Each case plays the chosen tab's animation and colors its text as selected, and
                // resets the other four tabs to their idle drawable and unselected color.
                indexIv.setAnimation(indexAnimationPath);
                indexIv.playAnimation();
                indexTv.setTextColor(selectedColor);

                marketsIv.setImageDrawable(marketsIcon);
                marketsTv.setTextColor(unselectedColor);

                tradeIv.setImageDrawable(tradeIcon);
                tradeTv.setTextColor(unselectedColor);

                contractIv.setImageDrawable(contractIcon);
                contractTv.setTextColor(unselectedColor);

                walletIv.setImageDrawable(walletIcon);
                walletTv.setTextColor(unselectedColor);

                hideAllFragments(transaction);

                if (indexFragment == null) {
                    indexFragment = IndexFragment.newInstance(forceRefresh);
                }

                // The fragment is added only on its first visit; later visits just show the hidden
                // instance, which keeps its state.
                if (!indexFragment.isAdded()) {
                    transaction.add(R.id.container, indexFragment);
                }
                transaction.show(indexFragment);
                // Tab 0 also retries a pending newbie guide; currentTab is already 0 here even
                // though the show has not been committed yet.
                showUserGuide();
                break;
            case 1:
                indexIv.setImageDrawable(indexIcon);
                indexTv.setTextColor(unselectedColor);

                marketsIv.setAnimation(marketsAnimationPath);
                marketsIv.playAnimation();
                marketsTv.setTextColor(selectedColor);

                tradeIv.setImageDrawable(tradeIcon);
                tradeTv.setTextColor(unselectedColor);

                contractIv.setImageDrawable(contractIcon);
                contractTv.setTextColor(unselectedColor);

                walletIv.setImageDrawable(walletIcon);
                walletTv.setTextColor(unselectedColor);

                hideAllFragments(transaction);

                if (marketsFragment == null) {
                    marketsFragment = MarketsFragment.newInstance(forceRefresh);
                }

                if (!marketsFragment.isAdded()) {
                    transaction.add(R.id.container, marketsFragment);
                }
                transaction.show(marketsFragment);
                break;
            case 2:
                indexIv.setImageDrawable(indexIcon);
                indexTv.setTextColor(unselectedColor);

                marketsIv.setImageDrawable(marketsIcon);
                marketsTv.setTextColor(unselectedColor);

                tradeIv.setAnimation(tradeAnimationPath);
                tradeIv.playAnimation();
                tradeTv.setTextColor(selectedColor);

                contractIv.setImageDrawable(contractIcon);
                contractTv.setTextColor(unselectedColor);

                walletIv.setImageDrawable(walletIcon);
                walletTv.setTextColor(unselectedColor);

                hideAllFragments(transaction);

                if (tradeFragment == null) {
                    tradeFragment = new TradeFragment();
                }

                if (!tradeFragment.isAdded()) {
                    transaction.add(R.id.container, tradeFragment);
                }
                transaction.show(tradeFragment);
                break;
            case 3:
                indexIv.setImageDrawable(indexIcon);
                indexTv.setTextColor(unselectedColor);

                marketsIv.setImageDrawable(marketsIcon);
                marketsTv.setTextColor(unselectedColor);

                tradeIv.setImageDrawable(tradeIcon);
                tradeTv.setTextColor(unselectedColor);

                contractIv.setImageDrawable(contractIcon);
                contractTv.setTextColor(unselectedColor);

                walletIv.setAnimation(walletAnimationPath);
                walletIv.playAnimation();
                walletTv.setTextColor(selectedColor);

                hideAllFragments(transaction);

                if (walletFragment == null) {
                    walletFragment = new WalletFragment();
                }

                if (!walletFragment.isAdded()) {
                    transaction.add(R.id.container, walletFragment);
                }
                transaction.show(walletFragment);
                break;
            case 4:
                indexIv.setImageDrawable(indexIcon);
                indexTv.setTextColor(unselectedColor);

                marketsIv.setImageDrawable(marketsIcon);
                marketsTv.setTextColor(unselectedColor);

                tradeIv.setImageDrawable(tradeIcon);
                tradeTv.setTextColor(unselectedColor);

                contractIv.setAnimation(contractAnimationPath);
                contractIv.playAnimation();
                contractTv.setTextColor(selectedColor);

                walletIv.setImageDrawable(walletIcon);
                walletTv.setTextColor(unselectedColor);

                hideAllFragments(transaction);

                if (contractFragment == null) {
                    contractFragment = new ContractTradeFragment();
                }

                if (!contractFragment.isAdded()) {
                    transaction.add(R.id.container, contractFragment);
                }
                transaction.show(contractFragment);
                break;
            // Any other number leaves icons and fragments as they are, but currentTab has already
            // taken that value.
            default:break;
        }
        // commit() schedules the transaction, so the change applies on a later pass of the main
        // thread.
        transaction.commit();
    }

    /**
     * The null checks skip tabs never visited and tabs dropped by logout.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (indexFragment != null) {
            transaction.hide(indexFragment);
        }
        if (marketsFragment != null) {
            transaction.hide(marketsFragment);
        }
        if (tradeFragment != null) {
            transaction.hide(tradeFragment);
        }
        if (contractFragment != null) {
            transaction.hide(contractFragment);
        }
        if (walletFragment != null) {
            transaction.hide(walletFragment);
        }

    }

    private void scheduleStartupRouting() {
        // new Handler() uses the looper of the calling thread, the main thread here, so the tab
        // choice waits until onCreate returns.
        new Handler().post(this::applyStartupTab);
    }

    private void applyStartupTab() {
        // This goes through selectTab, so the login gates also apply to the configured start page.
        selectTab(AppUpdater.Companion.getStartPage(this, false));
        // a pxn:// link that started the app goes on to its page once the tabs are up
        routeDeepLink(getIntent());
    }

    private void routeDeepLink(Intent intent) {
        // Only intents with a data URI are routed, and the full URI string is passed to
        // DeepLinkHandler.
        if (intent.getData() != null) {
            DeepLinkHandler.handleDeepLink(this, intent.getData().toString());
        }
    }

    private void showV20FeatureDialog() {
        // Shows once: only while the stored flag is still true and the app's version code equals
        // the value checked here, and the flag is cleared right after.
        if (Hawk.get("show_v20_feature_dialog", true) && AppVersionUtils.getVersionCode(this) == 97) {
            new ChangeThemeDialog(this).show();
            Hawk.put("show_v20_feature_dialog", false);
        }
    }

    private void showUserGuide() {
        // Only the broker name bigone from AppConfigLoader gets the guide. For any other broker it
        // never shows, and pendingUserGuide stays set.
        if (!AppConfigLoader.INSTANCE.getBrokerName().equals("bigone")) {
            return;
        }

        // indexFragment is set in onCreate and no code in this class clears it.
        View indexContentView = indexFragment.getGuideAnchorView();
        // All four conditions must hold. Clearing pendingUserGuide first makes the guide show once
        // per registration event.
        if (pendingUserGuide && currentTab == 0 && indexContentView != null && indexContentView.isAttachedToWindow()) {
            pendingUserGuide = false;

            // Two pages: the first highlights the index anchor view with a layout below it, the
            // second highlights the markets tab with a layout above it, offset by 16 dp.
            // alwaysShow(true) lets it appear again under the same label.
            drawerLayout.closeDrawers();
            NewbieGuide.with(this)
                    .setLabel("main")
                    .alwaysShow(true)
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLight(indexFragment.getGuideAnchorView(), new RelativeGuide(R.layout.view_user_guide1, Gravity.BOTTOM))
                            .setBackgroundColor(Color.parseColor("#e6000000")))
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLight(marketsTab, new RelativeGuide(R.layout.view_user_guide2, Gravity.TOP, UiUtilsKt.dpToPx(16)))
                            .setBackgroundColor(Color.parseColor("#e6000000")))
                    .show();
        }
    }

    public OTCNewOrderTipView getOtcOrderTipView() {
        return otcOrderTipView;
    }

    private void schedulePushRouting() {
        new Handler().post(this::routePushIntent);
    }

    private void routePushIntent() {
        // Runs only while PushRouterActivity.Launcher has a route pending.
        if (!PushRouterActivity.Launcher.getRoutePending()) {
            return;
        }
        // The pending payload is turned into text for the json_str extra and sent with the current
        // type to a new PushRouterActivity.
        JSONObject extraJson = PushRouterActivity.Launcher.getExtraJson();
        String jsonStr = null;
        if (!(extraJson instanceof JSONObject)) {
            jsonStr = extraJson.toString();
        } else {
            jsonStr = NBSJSONObjectInstrumentation.toString(extraJson);
        }
        Intent intent = new Intent(this, PushRouterActivity.class);
        intent.putExtra("json_str", jsonStr);
        intent.putExtra("type", PushRouterActivity.Launcher.getCurrentType());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The lifecycle overrides below only wrap the base call in the tracing agent's begin and end,
     * or start and stop, hooks.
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
