/*
 * Settings screen for language, fiat price display, server domain, color scheme and logout.
 * onCreate fills each row's label from the stored setting. Each bottom-sheet picker applies its
 * choice at once, except the fiat price, which is held in the fiatPrice field and committed only
 * in finish(). Language and domain picks raise the languageChanged and hostChanged flags.
 * onSaveInstanceState carries those flags across the recreate() that a language switch performs.
 * finish() checks the fiat price and both flags and, if any changed, restarts MainActivity as a
 * fresh task, asking the socket client to reconnect first when the domain changed.
 */
package com.jaltano.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.orhanobut.hawk.Hawk;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.MainActivity;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.DomainHolder;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.app.push.PushAccountManager;
import com.jaltano.basefex.BFWS;
import com.jaltano.dialog.CommonDialog;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.LocaleInfo;
import com.jaltano.model.UpdateCustomerInput;
import com.jaltano.model.UserProfile;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.AppUtils;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.ImageUtils;
import com.jaltano.util.LanguageUtils;
import com.jaltano.util.UiUtilsKt;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import one.big.R;

/**
 * Acts as its own click listener, so one onClick switch handles the rows wired in onCreate; the
 * domain row is wired separately, by the binding class, to onDomainLayoutClick().
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.back)
    ImageView back;

    @BindView(R.id.language)
    View language;
    @BindView(R.id.language_name)
    TextView languageNameTv;
    @BindView(R.id.settings_color)
    View colorLayout;
    @BindView(R.id.settings_color_value)
    TextView colorValue;

    @BindView(R.id.fiat_price)
    View vFiatPrice;
    @BindView(R.id.fiat_price_name)
    TextView tvFiatPrice;

    @BindView(R.id.domainNameTv)
    TextView domainNameTv;

    @BindView(R.id.exit)
    View exit;

    @BindView(R.id.diagnosis)
    View diagnosis;

    private FiatPriceManager fiatPriceManager;

    /**
     * Fiat entry chosen on this screen; it can differ from the manager's current entity until
     * saveFiatPriceIfChanged() writes it during finish().
     */
    private LocaleInfo fiatPrice;

    /**
     * Set by the language and domain pickers. Both flags are saved into the instance state so a
     * recreate() does not lose them, and finish() reads them to decide whether to restart the main
     * screen.
     */
    private boolean languageChanged = false;
    private boolean hostChanged = false;

    /**
     * The domain picker opens only when AppUtils.isDomainHolderReady() returns false; when it
     * returns true the tap does nothing.
     */
    @OnClick(R.id.domainLayout)
    void onDomainLayoutClick() {
        if (AppUtils.isDomainHolderReady()) {
            return;
        }
        showDomainDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracing and instrumentation calls at the start and end of each lifecycle method
        // bracket the real work around super and the screen setup.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must follow setContentView, because binding looks each view up in the layout that was
        // just inflated.
        ButterKnife.bind(this);
        ImageUtils.setImageIfEnabledDefault(back, R.drawable.ic_back_arrow_left_white);
        back.setOnClickListener(this);
        language.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        vFiatPrice.setOnClickListener(this);
        diagnosis.setOnClickListener(this);

        exit.setOnClickListener(this);

        new ShapeDrawable(new OvalShape()).getPaint().setColor(AppUtils.resolveThemeColor(this, R.attr.b1_red));
        // The logout row is shown only while the session holds a token.
        exit.setVisibility(AccountSessionManager.getInstance().hasToken() ? View.VISIBLE : View.GONE);

        if (LanguageUtils.isMultiLanguage(this)) {
            // Looks up the saved language key in the language map; the value found is the same
            // label the language sheet shows for that key's row.
            String code = (String) LanguageUtils.getLanguageMap(this).get(LanguageUtils.getSavedLanguage(this));
            languageNameTv.setText(code);
            language.setVisibility(View.VISIBLE);
        }

        fiatPriceManager = FiatPriceManager.INSTANCE;
        // With a saved fiat choice, start from the manager's current entity and let a list entry
        // whose id equals savedId replace it; if no entry matches, for example with the default
        // -1, the current entity stays.
        if (fiatPriceManager.hasSavedFiatPrice()) {
            fiatPrice = fiatPriceManager.getCurrentFiatPriceEntity();
            // the saved id, also one picked earlier in this visit (before a language switch's recreate())
            int savedId = Hawk.get("last_fiat_price_entity_id", -1);
            for (LocaleInfo info : fiatPriceManager.getFiatPriceList()) {
                if (info.getId() == savedId) fiatPrice = info;
            }
        } else {
            // With nothing saved, fall back to the language-based default chosen by
            // findDefaultFiatPrice().
            fiatPrice = findDefaultFiatPrice();
        }
        tvFiatPrice.setText(fiatPrice.getCurrencySymbol() + " " + fiatPrice.getName());
        domainNameTv.setText(DomainHolder.instance.getLastDomain().getName());
        // After recreate() the flags come back from the bundle; on a first launch they keep their
        // false defaults.
        if (savedInstanceState != null) {
            languageChanged = savedInstanceState.getBoolean("language_changed");
            hostChanged = savedInstanceState.getBoolean("host_changed");
        }

        colorValue.setText(UiUtilsKt.isColorReversed() ? R.string.set_color_reverse
                : R.string.set_color_def);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without these entries, the recreate() after a language switch would reset
        // languageChanged to false, and finish() would then skip restarting the main screen.
        outState.putBoolean("language_changed", languageChanged);
        outState.putBoolean("host_changed", hostChanged);
    }

    @Override
    public void finish() {
        super.finish();
        // Restart the main screen so that changed settings take effect
        if (saveFiatPriceIfChanged() || languageChanged || hostChanged) {
            if (hostChanged) {
                // Only a domain change asks the socket client to reconnect; language or fiat
                // changes just restart the main screen.
                BFWS.Companion.getInstance(getApplication()).requestReconnect();
            }
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so MainActivity
            // starts fresh and nothing returns to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("force_refresh", true);
            startActivity(intent);
        }
    }

    /**
     * Builds one row per language map entry, labelled with the map value. The key goes into the
     * row's tag, so the click listener can tell which language was picked.
     */
    private void showLanguageDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View root = getLayoutInflater().inflate(R.layout.dialog_language_switcher, null, false);
        Map<String, String> languageMap = LanguageUtils.getLanguageMap(this);
        List<String> languageKeys = new ArrayList<>(languageMap.keySet());
        // Plain String order on the keys, so for example "zh-CN" is listed before "zh-TW".
        Collections.sort(languageKeys, (o1, o2) -> o1.compareTo(o2));

        ViewGroup container = root.findViewById(R.id.language_container);
        for (int i = 0; i < languageKeys.size(); i++) {
            View item = getLayoutInflater().inflate(R.layout.row_language_item, null, false);

            String key = languageKeys.get(i);
            TextView name = item.findViewById(R.id.name);
            name.setText(languageMap.get(key));
            item.setTag(key);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Picking the language that is already saved only closes the sheet, with no
                    // upload, flag or recreate().
                    if (!v.getTag().equals(LanguageUtils.getSavedLanguage(SettingsActivity.this))) {
                        String lang = (String) v.getTag();
                        // setLanguage must run before uploadLocale(), which reads the saved language
                        // and sends it as the new locale.
                        LanguageUtils.setLanguage(SettingsActivity.this, lang);
                        uploadLocale();
                        JaltanoConfig.setLanguage(lang);
                        PushAccountManager.Instance.updateTags();
                        // The sheet is dismissed before recreate() so it is not left attached to
                        // the window being torn down.
                        dialog.dismiss();
                        languageChanged = true;
                        recreate();
                    } else {
                        dialog.dismiss();
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            container.addView(item);
        }
        Drawable d = AppUtils.tintDrawable(this, R.drawable.ic_close_normal, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true);
        ImageView cancelView = root.findViewById(R.id.cancel_icon);
        cancelView.setImageDrawable(d);
        root.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(root);

        // Opens the sheet fully expanded rather than at its collapsed peek height, so a long
        // language list is visible without dragging.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        dialog.show();
    }

    /**
     * Sends the saved language as the profile locale, and only for a logged-in session. The call
     * is asynchronous and success is ignored. On failure the error goes to TokenExpiryHandler,
     * whose return value is dropped here, so other failures pass without any message to the user.
     */
    private void uploadLocale() {
        if (AccountSessionManager.getInstance().hasToken()) {
            final UpdateCustomerInput input = new UpdateCustomerInput.UpdateCustomerInputBuilder()
                    .setLocale(LanguageUtils.getSavedLanguage(this))
                    .build();
            JaltanoApi.getInstance().updateProfile(input, new ResultCallback<UserProfile>() {
                @Override
                public void onSuccess(UserProfile userProfile) {
                }

                @Override
                public void onFailure(JaltanoException exception) {
                    TokenExpiryHandler.handleTokenExpiry(exception);
                }
            });
        }
    }

    /**
     * Lists fiat entries by getIndex() ascending. A tap updates the label, records the entry's id
     * and replaces fiatPrice, but leaves the manager's current entity alone until finish() calls
     * saveFiatPriceIfChanged().
     */
    private void showFiatPriceDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View parent = getLayoutInflater().inflate(R.layout.dialog_fiat_price_switcher, null, false);
        List<LocaleInfo> fiatPriceList = fiatPriceManager.getFiatPriceList();
        // Integer.compare is used rather than subtraction, so indexes far apart cannot overflow
        // the comparison.
        Collections.sort(fiatPriceList, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
        ViewGroup container = parent.findViewById(R.id.fiat_container);
        for (int i = 0; i < fiatPriceList.size(); i++) {
            View item = getLayoutInflater().inflate(R.layout.row_fiat_price_item, null, false);
            LocaleInfo localeInfo = fiatPriceList.get(i);
            TextView name = item.findViewById(R.id.name);
            name.setText(localeInfo.getCurrencySymbol() + " " + localeInfo.getName());
            item.setTag(localeInfo);
            item.setOnClickListener(v -> {
                LocaleInfo lastLocaleInfo = (LocaleInfo) v.getTag();
                tvFiatPrice.setText(lastLocaleInfo.getCurrencySymbol() + " " + lastLocaleInfo.getName());
                fiatPriceManager.saveLastFiatPriceId(lastLocaleInfo.getId());
                fiatPrice = lastLocaleInfo;
                dialog.dismiss();
            });
            container.addView(item);
        }
        Drawable d = AppUtils.tintDrawable(this, R.drawable.ic_close_normal, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true);
        ImageView cancelView = parent.findViewById(R.id.cancel_icon);
        cancelView.setImageDrawable(d);
        parent.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(parent);
        dialog.show();
    }

    /**
     * Compares by id, not by reference, and commits fiatPrice only when the ids differ. For
     * example, current id 3 and picked id 5 writes entry 5 and returns true, which makes finish()
     * restart the main screen.
     */
    private boolean saveFiatPriceIfChanged() {
        if (fiatPrice.getId() != fiatPriceManager.getCurrentFiatPriceEntity().getId()) {
            fiatPriceManager.setCurrentFiatPriceEntity(fiatPrice);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks a default fiat entry from the saved language. It first takes an entry with the same
     * language code, then one named "USD", and otherwise returns null.
     */
    private LocaleInfo findDefaultFiatPrice() {
        String deviceLangTag = LanguageUtils.getSavedLanguage(this);
        // The check ignores case, so "zh-TW" or "ZH-tw" is looked up as "zh-CN".
        if (deviceLangTag.equalsIgnoreCase("zh-TW")) {
            deviceLangTag = "zh-CN";
        }
        List<LocaleInfo> fiatPriceList = fiatPriceManager.getFiatPriceList();
        for (LocaleInfo info : fiatPriceList) {
            // This match is exact and case-sensitive, unlike the zh-TW check above.
            if (info.getLanguageCode().equals(deviceLangTag)) {
                return info;
            }
        }
        for (LocaleInfo info : fiatPriceList) {
            if (info.getName().equals("USD")) {
                return info;
            }
        }
        return null;
    }

    /**
     * Lists the holder's domains. Picking a different one switches the holder and raises
     * hostChanged; picking the current one only closes the sheet.
     */
    private void showDomainDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View root = getLayoutInflater().inflate(R.layout.dialog_domain_switcher, null, false);
        List<DomainHolder.Domain> leftDomainList = DomainHolder.instance.getDomainList();
        ViewGroup rightContainer = root.findViewById(R.id.domain_container);
        for (int i = 0; i < leftDomainList.size(); i++) {
            View item = getLayoutInflater().inflate(R.layout.row_domain_item, null, false);
            DomainHolder.Domain domain = leftDomainList.get(i);
            TextView name = item.findViewById(R.id.name);
            name.setText(domain.getName());
            item.setTag(domain);
            item.setOnClickListener(v -> {
                DomainHolder.Domain tag = (DomainHolder.Domain) v.getTag();
                if (!tag.equals(DomainHolder.instance.getLastDomain())) {
                    DomainHolder.instance.setDomain(tag);
                    // The label is read back from the holder rather than from the tag, so it shows
                    // whatever setDomain() left as the last domain.
                    domainNameTv.setText(DomainHolder.instance.getLastDomain().getName());
                    hostChanged = true;
                }
                dialog.dismiss();
            });
            rightContainer.addView(item);
        }
        Drawable d = AppUtils.tintDrawable(this, R.drawable.ic_close_normal, AppUtils.resolveThemeColor(this, R.attr.b1_blue), true);
        ImageView cancelView = root.findViewById(R.id.cancel_icon);
        cancelView.setImageDrawable(d);
        root.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * The check marks show the current color mode, and a selection applies immediately. No flag is
     * raised, so a color change alone does not make finish() restart the main screen.
     */
    private void showColorDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View root = getLayoutInflater().inflate(R.layout.dialog_color_setting, null, false);
        ImageView colorDefCheck = root.findViewById(R.id.color_def_check);
        ImageView colorReverseCheck = root.findViewById(R.id.color_reverse_check);
        colorDefCheck.setSelected(!UiUtilsKt.isColorReversed());
        colorReverseCheck.setSelected(UiUtilsKt.isColorReversed());

        root.findViewById(R.id.color_close).setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.color_def).setOnClickListener(v -> {
            UiUtilsKt.setColorReversed(false);
            dialog.dismiss();
        });
        root.findViewById(R.id.color_reverse).setOnClickListener(v -> {
            UiUtilsKt.setColorReversed(true);
            dialog.dismiss();
        });

        // Refreshing the label here covers every way the sheet closes: a selection, the close
        // button, or a tap outside.
        dialog.setOnDismissListener(dialogInterface -> {
            colorValue.setText(UiUtilsKt.isColorReversed() ? R.string.set_color_reverse
                    : R.string.set_color_def);
        });

        dialog.setContentView(root);
        dialog.show();

    }


    @Override
    public void onClick(final View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.back: //返回
                // This goes through the overridden finish(), so leaving by the back arrow also
                // runs the restart check.
                finish();
                break;
            case R.id.language: //切换语言
                showLanguageDialog();
                break;
            case R.id.exit: //退出
                new CommonDialog.Builder(SettingsActivity.this)
                        .setCustomViewRes(R.layout.view_logout)
                        .setCancelButtonRes(R.string.str_no, null)
                        .setConfirmButtonRes(R.string.str_yes, this::confirmLogout)
                        .build()
                        .show();
                break;
            case R.id.fiat_price:
                showFiatPriceDialog();
                break;
            case R.id.diagnosis:
                ActivityNavigator.openWebUrl(this, "https://b.jaltano.com/html/h5/appSpeedTest/index.html?ver=9");
                break;
            case R.id.settings_color:
                showColorDialog();
                break;

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Runs the blocking logout call on an io thread and shows a loading dialog while it runs. On
     * success the user is sent away via logoutAndRedirect; on error the token-expiry handler gets
     * the first chance, and otherwise a toast is shown. doFinally closes the loading dialog on
     * success, on error or when the subscription is disposed.
     */
    private void confirmLogout(View view) {
        final LoadingDialog loadingDialog = new LoadingDialog(SettingsActivity.this);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Handing the subscription to addDisposable lets the activity keep hold of it alongside
        // its other subscriptions.
        addDisposable(Single.create((SingleOnSubscribe<Object>) emitter -> {
            JaltanoApi.getInstance().logout();
            // Skips emitting if the subscription was disposed while logout() was running, for
            // example after the user cancelled the loading dialog.
            if (!emitter.isDisposed()) {
                emitter.onSuccess("success");
            }
        })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<? super Disposable>) disposable -> {
                    // doOnSubscribe sits below subscribeOn, so this runs on the thread that calls
                    // subscribe, the click's main thread, where showing a dialog is allowed.
                    loadingDialog.show();
                    // Cancelling the loading dialog disposes the subscription, so the result
                    // handlers do not run afterwards.
                    loadingDialog.setOnCancelListener(dialog -> {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    });
                })
                .doFinally(loadingDialog::dismiss)
                .subscribe((Consumer<Object>) res -> {
                    AccountSessionManager.logoutAndRedirect(SettingsActivity.this, false);
                }, (Consumer<Throwable>) error -> {
                    // handleTokenExpiry returns true when it dealt with the error itself; only
                    // other errors are toasted.
                    if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                        ErrorToaster.showError(error, SettingsActivity.this, "");
                    }
                }));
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
