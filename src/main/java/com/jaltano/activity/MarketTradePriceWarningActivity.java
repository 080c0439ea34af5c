/*
 * Shows the live ticker of one trading pair and lets the user create, list and delete price alerts
 * for it. onCreate parses the pair from a JSON intent extra, fills the header from its embedded
 * ticker, wires the price input filter and inflates four empty alert rows. Each onResume opens a
 * fresh socket ticker subscription, which onPause closes, and reloads the alert list. Create, load
 * and delete run as RxJava Singles on the io scheduler behind one shared loading dialog. A
 * successful create or delete triggers a reload that redraws the rows. Shared state such as
 * marketPrice, inputPrice and the direction and frequency fields links the input, the validation
 * and the request.
 */
package com.jaltano.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.danielstudio.lib.ditto.DittoFrameLayout;
import com.danielstudio.lib.ditto.DittoLinearLayout;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.HttpStatusException;
import com.jaltano.MarketSocketClient;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.SimpleCallback;
import com.jaltano.app.AppHolder;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.app.PriceTextFormatter;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.PriceWarning;
import com.jaltano.model.PriceWarningRequest;
import com.jaltano.model.TickerPatch;
import com.jaltano.model.TradingPair;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.DialogUtils;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.UiUtilsKt;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MarketTradePriceWarningActivity extends BaseActivity {

    @BindView(one.big.R.id.iv_back)
    ImageView mIvBack;
    @BindView(one.big.R.id.tv_market_name)
    TextView mTvMarketName;
    @BindView(one.big.R.id.tv_market_price)
    TextView mTvMarketPrice;
    @BindView(one.big.R.id.tv_market_cny)
    TextView mTvMarketCny;
    @BindView(one.big.R.id.tv_change_percent)
    TextView mTvChangePercent;
    @BindView(one.big.R.id.tv_24h_vol_price)
    TextView mTv24hvolPrice;
    @BindView(one.big.R.id.price_rise)
    TextView mPriceRise;
    @BindView(one.big.R.id.price_down)
    TextView mPriceDown;
    @BindView(one.big.R.id.ll_contain)
    LinearLayout mLlContain;
    @BindView(one.big.R.id.rl_remind)
    DittoLinearLayout mRemindRl;
    @BindView(one.big.R.id.price_input)
    EditText mPriceInput;
    @BindView(one.big.R.id.rl_mark)
    ImageView rlMark;
    @BindView(one.big.R.id.add_rl)
    DittoFrameLayout mAddRl;
    @BindView(one.big.R.id.switchButton)
    Switch mSwitchButton;

    /**
     * Parsed once in onCreate and read by nearly every method, including the socket callbacks and
     * the input watcher, for its name, quote name and quote scale.
     */
    private TradingPair assetPair = null;
    /**
     * Last close price after defaultZero, kept unformatted; it feeds the add-button comparison,
     * the fiat label and the broadcast refresh.
     */
    private String marketPrice = "";

    /**
     * Built on the first onResume only, holding just the pair name, and reused by every later
     * subscription.
     */
    private List<String> subscribedKeys = null;
    /**
     * Handle returned by subscribeTickers; onPause calls onFinish on it, so it must have been set
     * by a preceding onResume.
     */
    private SimpleCallback quoteSubscription = null;
    private PriceRefreshReceiver priceRefreshReceiver = null;
    /**
     * Flipped by the switch click and pushed back onto the Switch; it decides warningFrequency.
     */
    private boolean repeatEnabled = false;
    /**
     * Mirror of the input text set in afterTextChanged; empty means the add click does nothing.
     */
    private String inputPrice = "";
    /**
     * One dialog shared by all three network calls; cancelling it disposes whichever request
     * showed it last.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Boolean twin of warningDirection that picks the comparison rule on add; both are set
     * together in the rise and fall click branches.
     */
    private Boolean riseMode = true;
    /**
     * Sent with warningFrequency in the create request; the defaults match the rise button styling
     * applied in onCreate.
     */
    private PriceWarning.WarningDirection warningDirection = PriceWarning.WarningDirection.RISE;
    private PriceWarning.RemindMode warningFrequency = PriceWarning.RemindMode.ONCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is timed.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(one.big.R.layout.activity_market_trade_price_warning);


        // Binding must run before any annotated view field is touched below.
        ButterKnife.bind(this);

        // Outside taps cannot close the dialog, but a back press still cancels it, and the cancel
        // listeners set per request dispose the running call.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);

        mIvBack.setImageDrawable(AppUtils.themedIcon(this, one.big.R.drawable.ic_back_arrow_left_white));

        // Initial styling marks rise as selected, matching the riseMode and warningDirection
        // defaults.
        mPriceRise.setBackground(AppUtils.tintDrawable(this,
                                                       one.big.R.drawable.ic_price_warning_rise_blue,
                                                       AppUtils.resolveThemeColor(this, one.big.R.attr.b1_blue),
                                                       true));
        mPriceDown.setBackground(AppUtils.tintDrawable(this,
                                                       one.big.R.drawable.ic_price_warning_down_gray,
                                                       AppUtils.resolveThemeColor(this, one.big.R.attr.b1_edittext_and_operable_button),
                                                       true));

        rlMark.setImageDrawable(AppUtils.themedDrawable(this,
                                                        one.big.R.drawable.ic_wallet_tips,
                                                        getResources().getColor(one.big.R.color.gray_C7D2DC_light),
                                                        getResources().getColor(one.big.R.color.gray_41515F_dark)));

        try {
            String assetPairJson = (String) getIntent().getStringExtra("asset_pair_json");
            Gson gson = new Gson();
            // Because gson is always a Gson here, the instrumented fromJson branch is the one
            // taken. Any parse exception is swallowed and assetPair keeps its previous value.
            assetPair = (TradingPair) (!(gson instanceof Gson) ? gson.fromJson(assetPairJson, TradingPair.class)
                    : NBSGsonInstrumentation.fromJson((Gson) gson, assetPairJson, TradingPair.class));
        } catch (Exception e) {
            // do nothing
        }

        // updateMarketPrice must run before updatePriceChange, because the latter converts the
        // freshly stored marketPrice to fiat.
        mTvMarketName.setText(getString(one.big.R.string.str_market_name, assetPair.getBaseName(), assetPair.getQuoteName()));
        updateMarketPrice(assetPair.getTicker().getClose());
        updatePriceChange(assetPair.getTicker().getDailyChangePerc(), assetPair.getTicker().getVolume());

        priceRefreshReceiver = new PriceRefreshReceiver();

        // The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_asset_price_refresh");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(priceRefreshReceiver, filter);

        mPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText calls made here re-enter this watcher with the corrected text, which
                // then passes the checks unchanged.
                String str = s.toString();
                if (str.contains(".")) {
                    // Limit the fractional digits to the pair's quote scale
                    if (str.length() - 1 - str.indexOf(".") > assetPair.getQuoteScale().intValue()) {
                        // With quote scale 2, "1.234" gives 5 - 1 - 1 = 3 fractional digits, more
                        // than 2, so it is cut to substring(0, 1 + 2 + 1), which is "1.23".
                        str = str.subSequence(0, str.indexOf(".") + assetPair.getQuoteScale().intValue() + 1).toString();
                        setPriceInputText(str);
                    }

                    // At scale 0, any dot is dropped: "5.3" is first cut to "5.", and then the
                    // text becomes "5". This path sets the text directly, without moving the
                    // cursor.
                    if (assetPair.getQuoteScale().intValue() == 0) {
                        mPriceInput.setText(str.substring(0, str.indexOf(".")));
                    }
                }

                // A leading dot gets a zero in front, so ".5" becomes "0.5".
                if (str.trim().startsWith(".")) {
                    str = "0" + str.trim();
                    setPriceInputText(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The current EditText contents are read rather than s, picking up any rewrite
                // done in onTextChanged.
                inputPrice = mPriceInput.getText().toString();

                // A bare "." or "0." is stored as "0" so the later BigDecimal comparison receives
                // a plain number.
                if (s.toString().trim().equals("0.") || s.toString().trim().equals(".")) {//特别处理这种情况
                    inputPrice = "0";
                }

                // The add button's selected and focusable state follows whether there is input;
                // the click handler checks inputPrice again on its own.
                if (TextUtils.isEmpty(inputPrice)) {
                    mAddRl.setSelected(false);
                    mAddRl.setFocusable(false);

                } else {
                    mAddRl.setSelected(true);
                    mAddRl.setFocusable(true);
                }
            }
        });

        // Rows are inflated once here, and renderWarnings fills or hides them by index.
        addRemindRows();

        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * setText moves the cursor to the start, so while the field has focus the cursor is put back
     * at the end for uninterrupted typing.
     */
    private void setPriceInputText(String text) {
        mPriceInput.setText(text);
        if (mPriceInput.hasFocus()) {
            // Set EditText to the cursor at the last
            mPriceInput.setSelection(mPriceInput.getText().length());
        }
    }

    /**
     * The displayed price is formatted to the quote scale, while marketPrice keeps the full
     * unformatted value.
     */
    private void updateMarketPrice(String price) {
        marketPrice = AppUtils.defaultZero(price);
        // 格式化显示
        mTvMarketPrice.setText(AppUtils.formatDecimalPlaces(marketPrice, assetPair.getQuoteScale().intValue()));
    }

    /**
     * If convertAmount returns null, the fiat label keeps whatever text it had before.
     */
    private void updateMarketCny(String price) {
        BigDecimal xcnyPrice = FiatPriceManager.INSTANCE.convertAmount(assetPair.getQuoteName(), price);
        if (xcnyPrice != null) {
            PriceTextFormatter.setPriceText(mTvMarketCny, xcnyPrice);
        }
    }

    /**
     * Converts to two decimals rounding toward zero, so 6.4789 becomes "6.47". With no conversion
     * it returns an empty string, which leaves the brackets in the alert row empty.
     */
    private String convertToCny(String price) {
        BigDecimal xcnyPrice = FiatPriceManager.INSTANCE.convertAmount(assetPair.getQuoteName(), price);
        if (xcnyPrice != null) {
            return xcnyPrice.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
        }
        return "";
    }

    /**
     * Null or empty inputs go through defaultZero first, so the BigDecimal constructor below
     * receives a value.
     */
    private void updatePriceChange(String dailyChangePercent, String volume) {
        dailyChangePercent = AppUtils.defaultZero(dailyChangePercent);
        volume = AppUtils.defaultZero(volume);

        // This depends on marketPrice already holding the new close, which is why callers update
        // the price first.
        updateMarketCny(marketPrice);

        BigDecimal changePercent = new BigDecimal(dailyChangePercent);
        // Zero counts as a rise, so 0 shows "+ 0.00%".
        String arrow = changePercent.signum() >= 0 ? "+ " : "- ";

        // The background XORs the trend with the reversed-color setting: a rise uses
        // bg_warning_rise unless colors are reversed, and then it uses bg_warning_drop.
        mTvChangePercent.setBackgroundResource(changePercent.signum() >= 0 != UiUtilsKt.isColorReversed() ? one.big.R.drawable.bg_warning_rise : one.big.R.drawable.bg_warning_drop);
        mTvChangePercent.setTextColor(UiUtilsKt.pickTrendColor(changePercent.signum() >= 0));
        // -1.2345 truncates to -1.23 and takes the absolute value, so it shows "- 1.23%" with the
        // sign carried only by the arrow.
        mTvChangePercent.setText(arrow + changePercent.setScale(2, BigDecimal.ROUND_DOWN).abs().toPlainString() + "%");

        // Volume is always shown with two decimals, whatever the quote scale.
        mTv24hvolPrice.setText(AppUtils.formatDecimalPlaces(volume, 2));
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();

        // The key list survives pause and resume, so it is created only once.
        if (subscribedKeys == null) {
            subscribedKeys = new ArrayList<>();
            subscribedKeys.add(assetPair.getName());
        }

        // A new subscription is made on every resume. Callbacks may arrive off the main thread, so
        // each one posts its view work through runOnUiThread.
        quoteSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeTickers(subscribedKeys, new MarketSocketClient.SubscriptionCallback() {
            @Override
            public void onSnapshot(Object snapshot) {
                // The untyped snapshot is cast to a list of TickerPatch. An empty list is ignored,
                // and only element 0 is used since a single key is subscribed.
                onSnapshot((List) snapshot);
            }

            public void onSnapshot(List<TickerPatch> snapshot) {
                if (snapshot.isEmpty()) {
                    return;
                }

                runOnUiThread(() -> applySnapshot(snapshot));

            }

            private void applySnapshot(List snapshot) {
                updateMarketPrice(((TickerPatch) snapshot.get(0)).getClose());
                updatePriceChange(((TickerPatch) snapshot.get(0)).getDailyChangePercent(), ((TickerPatch) snapshot.get(0)).getVolume());
            }

            @Override
            public void onUpdate(Object update) {
                // Each incremental update carries one TickerPatch and is applied exactly like a
                // snapshot entry.
                onUpdate(((TickerPatch) update));
            }

            public void onUpdate(TickerPatch tickerPatch) {
                runOnUiThread(() -> applyUpdate(tickerPatch));
            }

            private void applyUpdate(TickerPatch tickerPatch) {
                updateMarketPrice(tickerPatch.getClose());
                updatePriceChange(tickerPatch.getDailyChangePercent(), tickerPatch.getVolume());
            }

            @Override
            public void onError(JaltanoException e) {
                // Socket errors are only printed, and the header keeps its last values.
                e.printStackTrace();
            }
        });

        // Alerts are reloaded on every resume, which also shows the loading dialog each time the
        // screen returns.
        loadPriceWarnings();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This ends the stream opened in onResume, so no updates touch the views while the
        // activity is paused.
        quoteSubscription.onFinish();
    }

    @Override
    protected void onDestroy() {
        // Guarded so teardown works even if onCreate stopped before registering the receiver.
        if (priceRefreshReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(priceRefreshReceiver);
        }
        super.onDestroy();
    }

    @OnClick({one.big.R.id.iv_back, one.big.R.id.tv_my_warning, one.big.R.id.rl_mark, one.big.R.id.price_rise, one.big.R.id.price_down, one.big.R.id.add_rl, one.big.R.id.switchButton})
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            // One handler serves all bound clicks and dispatches on the view id.
            case one.big.R.id.iv_back:
                finish();
                break;
            case one.big.R.id.tv_my_warning:
                ActivityNavigator.startMarketTradeWarning(this, assetPair);

                break;
            // The Switch state is forced from repeatEnabled rather than trusted as toggled, and
            // the frequency is then read back from it.
            case one.big.R.id.switchButton://重复提醒
                repeatEnabled = !repeatEnabled;
                mSwitchButton.setChecked(repeatEnabled);
                if (mSwitchButton.isChecked()) {
                    warningFrequency = PriceWarning.RemindMode.REPEAT;
                } else {
                    warningFrequency = PriceWarning.RemindMode.ONCE;
                }

                break;
            case one.big.R.id.rl_mark://弹框描述提醒方式
                DialogUtils.showTipsDialog(this, getString(one.big.R.string.hint_str), getString(one.big.R.string.market_trade_price_repeat_message), null);
                break;
            case one.big.R.id.price_rise:
                // Switching direction restyles both buttons, changes the hint and clears the
                // input. Clearing fires the watcher, which empties inputPrice, so a price typed
                // for one direction cannot be submitted for the other.
                this.riseMode = true;
                this.warningDirection = PriceWarning.WarningDirection.RISE;
                mPriceRise.setTextColor(0xFFFFFFFF);
                mPriceDown.setTextColor(AppUtils.resolveThemeColor(this, one.big.R.attr.b1_text_light_dark_gray));

                mPriceRise.setBackground(AppUtils.tintDrawable(this,
                                                               one.big.R.drawable.ic_price_warning_rise_blue,
                                                               AppUtils.resolveThemeColor(this, one.big.R.attr.b1_blue),
                                                               true));
                mPriceDown.setBackground(AppUtils.tintDrawable(this,
                                                               one.big.R.drawable.ic_price_warning_down_gray,
                                                               AppUtils.resolveThemeColor(this, one.big.R.attr.b1_edittext_and_operable_button),
                                                               true));

                mPriceInput.setHint(getString(one.big.R.string.market_trade_price_warning_input_rise));
                mPriceInput.setText(null);
                break;
            case one.big.R.id.price_down:
                this.riseMode = false;
                this.warningDirection = PriceWarning.WarningDirection.FALL;

                mPriceRise.setTextColor(AppUtils.resolveThemeColor(this, one.big.R.attr.b1_text_light_dark_gray));
                mPriceDown.setTextColor(0xFFFFFFFF);
                mPriceRise.setBackground(AppUtils.tintDrawable(this,
                                                               one.big.R.drawable.ic_price_warning_rise_gray,
                                                               AppUtils.resolveThemeColor(this, one.big.R.attr.b1_edittext_and_operable_button),
                                                               true));
                mPriceDown.setBackground(AppUtils.tintDrawable(this,
                                                               one.big.R.drawable.ic_price_warning_down_blue,
                                                               AppUtils.resolveThemeColor(this, one.big.R.attr.b1_blue),
                                                               true));

                mPriceInput.setHint(getString(one.big.R.string.market_trade_price_warning_input_down));
                mPriceInput.setText(null);
                break;
            // If marketPrice formats to "100.45", a rise alert needs more than 100.45 while a fall
            // alert accepts 100.45 or less. The keyboard is hidden whenever there is input, even
            // when the price is rejected.
            case one.big.R.id.add_rl:
                // add warning

                if (!TextUtils.isEmpty(inputPrice)) {
                    if (riseMode) {
                        if (new BigDecimal(inputPrice).compareTo(new BigDecimal(AppUtils.formatDecimalPlaces(this.marketPrice, this.assetPair.getQuoteScale().intValue()))) > 0) {
                            submitPriceWarning();
                        } else {
                            Toast.makeText(this, getString(one.big.R.string.market_trade_price_low), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (new BigDecimal(inputPrice).compareTo(new BigDecimal(AppUtils.formatDecimalPlaces(this.marketPrice, this.assetPair.getQuoteScale().intValue()))) <= 0) {
                            submitPriceWarning();
                        } else {
                            Toast.makeText(this, getString(one.big.R.string.market_trade_price_high), Toast.LENGTH_SHORT).show();
                        }
                    }
                    hideSoftKeyboard();
                }
                break;

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * The blocking createPrice call runs on the io scheduler, and the result is emitted only if
     * the subscriber is still there.
     */
    private void submitPriceWarning() {
        addDisposable(Single.create((SingleOnSubscribe<PriceWarning>) emitter -> {
            PriceWarning priceWarning = JaltanoApi.getInstance().createPrice(new PriceWarningRequest(
                    assetPair.getName(), inputPrice, warningDirection, warningFrequency));
            if (!emitter.isDisposed()) {
                emitter.onSuccess(priceWarning);
            }
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable -> {
            loadingDialog.show();
            loadingDialog.setOnCancelListener(dialog -> {
                if (!disposable.isDisposed())
                    disposable.dispose();
            });
        }).doFinally(loadingDialog::dismiss).subscribe(priceWarning -> {
            // On success the list is refetched and the input cleared, which also empties
            // inputPrice through the watcher.
            loadPriceWarnings();
            mPriceInput.setText(null);

        }, throwable -> {
            // If the token-expiry handler consumes the error, nothing else is shown.
            if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
                return;
            }
            // Server codes 50035 and 50036 map to the market_trade_price_exist and
            // market_trade_price_max_number messages, and every other error goes to the generic
            // toaster.
            if (throwable instanceof HttpStatusException) {
                switch (((HttpStatusException) throwable).getErrorCode()) {
                    case 50035:
                        showSuccessMessageRes(one.big.R.string.market_trade_price_exist, 1);
                        break;
                    case 50036:
                        showSuccessMessageRes(one.big.R.string.market_trade_price_max_number, 1);
                        break;
                    default:
                        ErrorToaster.showError(throwable, this, "");
                }
            } else {
                ErrorToaster.showError(throwable, this, "");
            }

        }));
    }

    /**
     * Fetches every alert for this pair name off the main thread and hands the list to
     * renderWarnings on the main thread.
     */
    private void loadPriceWarnings() {
        addDisposable(Single.create((SingleOnSubscribe<List<PriceWarning>>) emitter -> {
            List<PriceWarning> priceWarnings = JaltanoApi.getInstance().getPrices(
                    assetPair.getName());
            if (!emitter.isDisposed()) {
                emitter.onSuccess(priceWarnings);
            }
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable -> {
            loadingDialog.show();
            loadingDialog.setOnCancelListener(dialog -> {
                if (!disposable.isDisposed())
                    disposable.dispose();
            });
        }).doFinally(loadingDialog::dismiss).subscribe(priceWarnings -> {
            renderWarnings(priceWarnings);
        }, throwable -> {
            if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
                return;
            }
            ErrorToaster.showError(throwable, this, "");
        }));
    }

    /**
     * Four rows are attached directly to mLlContain, which is why renderWarnings can use
     * getChildAt(0 through 3).
     */
    private void addRemindRows() {
        for (int i = 0; i < 4; i++) {
            getLayoutInflater().inflate(one.big.R.layout.row_price_warning_remind, mLlContain, true);
        }
    }

    /**
     * At most the first four alerts are drawn, and any beyond that are ignored. Rows past the list
     * size are hidden. An empty list hides the whole section and leaves the rows untouched.
     */
    private void renderWarnings(List<PriceWarning> priceWarnings) {
        if (!priceWarnings.isEmpty()) {
            for (int i = 0; i < 4; i++) {
                View v = mLlContain.getChildAt(i);
                if (i < priceWarnings.size()) {
                    PriceWarning priceWarning = priceWarnings.get(i);
                    // Any remind mode other than ONCE is shown with the repeat label.
                    if (priceWarnings.get(i).getRemind() == PriceWarning.RemindMode.ONCE) {
                        ((TextView) v.findViewById(one.big.R.id.repeat_result)).setText(one.big.R.string.market_trade_price_remind_once);
                    } else {
                        ((TextView) v.findViewById(one.big.R.id.repeat_result)).setText(one.big.R.string.market_trade_price_remind_repeat);
                    }

                    // The text reads as the price at quote scale followed by its fiat value in
                    // brackets from convertToCny.
                    if (priceWarnings.get(i).getType() == PriceWarning.WarningDirection.RISE) {
                        ((ImageView) v.findViewById(one.big.R.id.price_warning_result_ima)).setImageDrawable(
                                CommonExtKt.getTintedDrawable(one.big.R.drawable.ic_price_rise, UiUtilsKt.pickTrendColor(true), false)
                                                                                                              );
                        ((TextView) v.findViewById(one.big.R.id.price_warning_result)).setText(
                                AppUtils.formatDecimalPlaces(priceWarnings.get(i).getPrice(), assetPair.getQuoteScale().intValue())
                                + " “≈"
                                + convertToCny(priceWarnings.get(i).getPrice())
                                + "”");
                    } else {
                        ((ImageView) v.findViewById(one.big.R.id.price_warning_result_ima)).setImageDrawable(
                                CommonExtKt.getTintedDrawable(one.big.R.drawable.ic_price_down, UiUtilsKt.pickTrendColor(false), false)
                                                                                                              );
                        ((TextView) v.findViewById(one.big.R.id.price_warning_result)).setText(
                                AppUtils.formatDecimalPlaces(priceWarnings.get(i).getPrice(), assetPair.getQuoteScale().intValue())
                                + " “≈"
                                + convertToCny(priceWarnings.get(i).getPrice())
                                + "”");
                    }

                    // The delete listener is replaced on each render and captures this row's
                    // current alert, so a reused row never deletes a stale entry.
                    v.findViewById(one.big.R.id.deleteIma).setOnClickListener(view -> onDeleteClicked(priceWarning, view));

                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }

            mRemindRl.setVisibility(View.VISIBLE);
        } else {
            mRemindRl.setVisibility(View.GONE);
        }

    }

    /**
     * The clicked view is not used; only the alert id goes on.
     */
    private void onDeleteClicked(PriceWarning priceWarning, View view) {
        deleteWarning(priceWarning.getId());
    }

    /**
     * A successful delete triggers a full reload instead of removing the row locally.
     */
    private void deleteWarning(int id) {
        addDisposable(Single.create((SingleOnSubscribe<Object>) emitter -> {
            JaltanoApi.getInstance().deletePrice(id);
            if (!emitter.isDisposed()) {
                emitter.onSuccess("success");
            }
        }).toObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable -> {
            loadingDialog.show();
            loadingDialog.setOnCancelListener(dialog -> {
                if (!disposable.isDisposed())
                    disposable.dispose();
            });
        }).doFinally(loadingDialog::dismiss).subscribe(o -> {
            loadPriceWarnings();
        }, throwable -> {
            if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
                return;
            }
            // Server code 40413 shows the price_alert_delete_failed message, and other errors use
            // the generic toaster.
            if (throwable instanceof HttpStatusException && ((HttpStatusException) throwable).getErrorCode() == 40413) {
                showSuccessMessageRes(one.big.R.string.price_alert_delete_failed, 1);
            } else {
                ErrorToaster.showError(throwable, this, "");
            }
        }));
    }

    /**
     * Any view's token in the window is enough to close the keyboard, so the decor view is used.
     * Nothing happens if the decor view has not been created.
     */
    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getWindow().peekDecorView();
        if (null != focusedView) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Only delegates, so key handling is the same as in the base activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);

    }

    /**
     * The restart, start and stop overrides only wrap the super calls with performance tracing
     * hooks.
     */
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    /**
     * Recomputes the fiat label from the stored marketPrice when the price-refresh broadcast
     * arrives, without waiting for a new ticker.
     */
    private class PriceRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check repeats the filter registered in onCreate.
            if ("action_asset_price_refresh".equals(intent.getAction())) {
                updateMarketCny(marketPrice);
            }
        }
    }
}
