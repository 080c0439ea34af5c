/*
 * Runs the withdrawal screen. The user picks a network, an account type, an address and an amount;
 * the screen checks them, pre-creates the withdrawal on the server, shows a confirm dialog, and
 * then either opens two-factor verification or confirms directly. onCreate turns the passed
 * WalletAsset's gateways into network choices and applies a default network, then loads account
 * balance and quota. Those results set maxAmount, limited and the displayed balance that
 * validation reads. Text changes flow through a combined stream into validateField. The submit
 * click runs a server address check whose internal flag decides whether fees apply before
 * submitWithdraw. Each request runs on the RxJava io scheduler, returns to the main thread, is
 * tracked by addDisposable, and shares the one LoadingDialog.
 */
package com.jaltano.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.danielstudio.lib.ditto.DittoLinearLayout;
import com.danielstudio.lib.ditto.DittoRelativeLayout;
import com.danielstudio.lib.ditto.DittoTextView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.HttpStatusException;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.account.session.store.AccountCredentials;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.AssetConfig;
import com.jaltano.model.WalletAsset;
import com.jaltano.model.AssetFlags;
import com.jaltano.model.CreateSendVerificationCodeInput;
import com.jaltano.model.CreateWithdrawalInput;
import com.jaltano.model.CreateWithdrawalInput.WithdrawalAccountType;
import com.jaltano.model.FundAccounts;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.OrderInfo;
import com.jaltano.model.QuotaLimit;
import com.jaltano.model.SubscriptionList;
import com.jaltano.model.SubscriptionStatus;
import com.jaltano.model.TipsResponse;
import com.jaltano.model.TwoFaPinInput;
import com.jaltano.model.UserProfile;
import com.jaltano.model.VerificationResult;
import com.jaltano.model.WalletEntry;
import com.jaltano.model.WithdrawalAddress;
import com.jaltano.model.WithdrawalItem;
import com.jaltano.model.WhitelistAddress;
import com.jaltano.model.EquityValue;
import com.jaltano.model.LevelResponse;
import com.jaltano.model.WithdrawQuotaRule;
import com.jaltano.text.MemoTipsProvider;
import com.jaltano.text.TextStyle;
import com.jaltano.ui.ItemInfo;
import com.jaltano.ui.SingleChoiceDialog;
import com.jaltano.ui.TransferNetworkDialog;
import com.jaltano.ui.TwoFactorVerificationDialog;
import com.jaltano.ui.WithdrawConfirmDialog;
import com.jaltano.ui.WithdrawQuotaDialog;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.transfer.TransferHelper;
import com.jaltano.ui.transfer.TransferType;
import com.jaltano.ui.wallet.AccountListActivity;
import com.jaltano.ui.withdraw.WithDrawResultActivity;
import com.jaltano.ui.withdraw.WithdrawWhitelistAddressActivity;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.DialogUtils;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.HighlightBuilder;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.EditTextPlushView;
import com.jaltano.view.RTextView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

import one.big.R;

import org.jetbrains.anko.ToastsKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.jakewharton.rxbinding2.widget.RxTextView;

/**
 * Handles all clicks through the single onClick switch; onCreate registers this activity as the
 * listener on each clickable view.
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used when launching the camera scanner; onActivityResult matches it through the literal 101
     * and puts the scanned text into the address field.
     */
    private static final int REQUEST_SAFE_VERIFIER = 101;
    /**
     * Used for the whitelist address picker. A RESULT_OK reply with data fills address and memo
     * and turns off extra verification; any other reply for this code clears the selection.
     */
    private static final int REQUEST_WHITELIST_ADDRESS = 106;
    /**
     * For this code onActivityResult only shows the success toast and resets the form.
     */
    private static final int REQUEST_WALLET_CONFIRM = 111;
    @BindView(R.id.iv_back_button)

    ImageView ivBackButton;
    @BindView(R.id.iv_currency_icon)

    ImageView ivCurrencyIcon;
    @BindView(R.id.tv_header_currency_name)

    TextView tvHeaderCurrencyName;
    @BindView(R.id.tv_currency_full_name)

    TextView tvCurrencyFullName;
    @BindView(R.id.tv_history_button)

    ImageView tvHistoryButton;
    @BindView(R.id.et_address_value)
    EditTextPlushView etAddressValue;
    @BindView(R.id.iv_address_right_view)
    ImageView ivAddressRightView;
    @BindView(R.id.et_address_value_rl)

    RelativeLayout etAddressValueRl;
    @BindView(R.id.et_marking_value)
    EditTextPlushView etMarkingValue;
    @BindView(R.id.whitelist_ima)

    View whitelistIma;
    @BindView(R.id.et_note_value)
    EditTextPlushView etNoteValue;
    @BindView(R.id.tv_request_withdrawal)

    TextView tvRequestWithdrawal;
    @BindView(R.id.et_amount_value)
    EditTextPlushView etAmountValue;
    @BindView(R.id.iv_amount_right_view)

    TextView ivAmountRightView;
    @BindView(R.id.networkValue)

    DittoTextView networkValue;
    @BindView(R.id.limit_tip_text)

    TextView limitTipTextView;
    @BindView(R.id.memoTv)

    RTextView memoTv;
    @BindView(R.id.expectedToAccountAmount)

    TextView expectedToAccountAmount;
    @BindView(R.id.tv_service_charge_tip)

    TextView tvServiceChargeTip;
    @BindView(R.id.tv_service_charge_ll)

    LinearLayout tvServiceChargeLl;
    @BindView(R.id.poundageAmount)

    TextView poundageAmount;
    @BindView(R.id.tv_active_value)

    TextView tvActiveValue;
    @BindView(R.id.tv_amount_tip)
    TextView tvAmountTip;
    @BindView(R.id.et_address_value_tip)
    TextView tvAddressTip;
    @BindView(R.id.WithdrawalAmountTv)
    TextView withdrawalAmountTv;
    @BindView(R.id.transfer_ima)
    View transferIv;
    @BindView(R.id.accountPromptTv)
    TextView accountPromptTv;
    @BindView(R.id.accountPromptLl)
    LinearLayout accountPromptLl;
    @BindView(R.id.yasWithdrawTipTvLl)
    LinearLayout yasWithdrawTipTvLl;
    @BindView(R.id.withdrawAccountRl)
    DittoRelativeLayout withdrawAccountRl;
    @BindView(R.id.accountTv)
    TextView accountTv;
    @BindView(R.id.withdraw_account_icon)
    ImageView withdrawAccountIcon;

    @BindView(R.id.accountSelectRl)
    LinearLayout mAccountSelectRl;
    @BindView(R.id.mAccountSelect)
    TextView mAccountSelect;

    @BindView(R.id.iv_amount_right)
    DittoLinearLayout etAmountValueRl;
    @BindView(R.id.withdraw_account_space)
    View withdrawAccountSpace;
    @BindView(R.id.tips_container)
    LinearLayout tipsContainer;

    /**
     * Asset being withdrawn. It starts as the intent's "model_param" extra and is rebuilt by
     * WalletEntry.fromWallet each time account info loads, so its balance and status can change
     * after network calls.
     */
    private WalletEntry asset = null;
    private LoadingDialog loadingDialog = null;
    private RxPermissions permissions = null;
    /**
     * Tag and message for the memo help dialog, looked up once by asset symbol in onCreate.
     */
    private MemoTipsProvider.MemoTip memoTips = null;
    /**
     * True unless the current address was taken from the whitelist picker. It decides whether
     * confirming goes through two-factor verification or straight to startWithdrawFlow.
     */
    private boolean needVerify = true;
    /**
     * Set by onQuotaLoaded only when the quota has both a total and a remaining value. The submit
     * click reads it just to pick which over-limit message to show.
     */
    private boolean limited = false;
    /**
     * Fee in asset units: the gateway's withdrawal fee plus any percentage charge, recomputed by
     * updatePoundage from the amount currently typed.
     */
    private BigDecimal poundage = BigDecimal.ZERO;
    private final List<NetworkItem> networkItems = new ArrayList<>();
    private boolean memoRequired = false;
    /**
     * Decimal places allowed in the amount. It comes from the gateway's withdrawal scale, with any
     * value above 12 replaced by 8 in applyNetwork.
     */
    private int precision = 8;
    /**
     * Main-looper handler used only to delay address checks. Each new check clears it first, and
     * so does onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Display names for the SMS and GA channels, handed to the two-factor dialog.
     */
    private final Map<LoginRequest.TwoFaChannel, String> statusNames = new HashMap<>();
    /**
     * Upper bound for the amount. It starts at Integer.MAX_VALUE, so no amount counts as over the
     * limit until balance and quota load and showLimitTip replaces it.
     */
    private BigDecimal maxAmount = new BigDecimal(Integer.MAX_VALUE);
    /**
     * True when the typed amount is above maxAmount. It is recomputed on every text change and
     * after limits load, and only the submit click acts on it.
     */
    private boolean amountOverMax = false;
    /**
     * minAmount plus poundage is the floor for external addresses; minAmountAlt is the floor once
     * the server reports the address as internal.
     */
    private BigDecimal minAmount = BigDecimal.ZERO;
    private BigDecimal minAmountAlt = BigDecimal.ZERO;
    /**
     * Latest quota from fetchAccountInfo. It is null until the first account load finishes, which
     * is why applyNetwork checks it before use.
     */
    private QuotaLimit withdrawQuota;
    /**
     * Holds the quota's remaining value. onResume reloads quota info only when it is non-empty.
     */
    private String quotaId;
    /**
     * Subscription list from the server, passed to the network dialog and replaced on every
     * successful loadNetworkList.
     */
    private List<SubscriptionStatus.Subscription> networks = new ArrayList<>();
    /**
     * Whitelist entry chosen in the picker, or null. The text-change stream compares the typed
     * address with it to decide whether verification is needed again.
     */
    private WhitelistAddress selectedAddress;
    /**
     * Gateway of the chosen network. Fee, precision, memo and request code all read it, so
     * applyNetwork must run before any of them.
     */
    private AssetConfig selectedGateway;
    /**
     * Position in networkItems that the network dialog shows as chosen.
     */
    private int selectedNetworkIndex = 0;
    /**
     * 0 for FUNDING and 1 for SPOT, matching the order of the array in the account choice dialog.
     */
    private int accountTypeIndex = 0;
    private WithdrawalAccountType accountType = WithdrawalAccountType.FUNDING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing hooks bracket onCreate; each early return must also call the matching end hook.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // Both extras are cast without checks, so a missing or wrong-typed extra fails here or at
        // its first use.
        asset = (WalletEntry) getIntent().getSerializableExtra("model_param");
        WalletAsset walletAsset = (WalletAsset) getIntent().getSerializableExtra("fresh_asset");
        setContentView(R.layout.avtivity_withdraw);
        ButterKnife.bind(this);
        mAccountSelect.setText(asset.getAssetSymbol());
        // The memo tips are looked up by symbol now, because the memo info click reads memoTips
        // without checking it.
        memoTips = new MemoTipsProvider(this).getTips(asset.getAssetSymbol());
        permissions = new RxPermissions(this);
        statusNames.put(LoginRequest.TwoFaChannel.SMS, getString(R.string.account_phone_verification));
        statusNames.put(LoginRequest.TwoFaChannel.GA, getString(R.string.account_ga_verification));
        ivBackButton.setOnClickListener(this);
        tvHistoryButton.setOnClickListener(this);
        ivAddressRightView.setOnClickListener(this);
        tvRequestWithdrawal.setOnClickListener(this);
        memoTv.setOnClickListener(this);
        ivAmountRightView.setOnClickListener(this);
        mAccountSelectRl.setOnClickListener(this);
        // The four inputs share a 4dp text spacing; only the amount field shows a prefix, which
        // bindAssetInfo later sets to the asset status.
        etAddressValue.setShowFadeEdges(false).setShowClearIcon(true).setTextSpacing((float) AppUtils.dpToPx(this, 4.0F));
        etMarkingValue.setShowFadeEdges(true).setShowClearIcon(true).setTextSpacing((float) AppUtils.dpToPx(this, 4.0F));
        etNoteValue.setShowFadeEdges(true).setShowClearIcon(true).setTextSpacing((float) AppUtils.dpToPx(this, 4.0F));
        etAmountValue.setShowFadeEdges(true).setShowPrefix(true).setShowClearIcon(true).setPrefixStyle(TextStyle.NORMAL).setPrefixColor(R.color.market_list_header_text_color).setPrefixTextSize(R.dimen.sp_13).setTextSpacing((float) AppUtils.dpToPx(this, 4.0F));
        whitelistIma.setOnClickListener(this);
        limitTipTextView.setOnClickListener(this);
        transferIv.setOnClickListener(this);
        withdrawAccountRl.setOnClickListener(this);
        // One NetworkItem per bound gateway, in server order. The get(0) below needs at least one
        // gateway, or it throws IndexOutOfBoundsException.
        for (AssetConfig assetConfig : walletAsset.getBindingGateways()) {
            networkItems.add(new NetworkItem(assetConfig));
        }
        // The default is the first gateway unless one titled exactly "TRC20" exists. For example,
        // titles [ERC20, TRC20] select index 1, and the loop stops at the first match.
        ItemInfo defaultNetworkItemInfo = networkItems.get(0);
        for (NetworkItem networkItem : networkItems) {
            if (networkItem.getTitle().equals("TRC20")) {
                selectedNetworkIndex = networkItems.indexOf(networkItem);
                defaultNetworkItemInfo = networkItem;
                break;
            }
        }
        networkValue.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this, getString(R.string.str_loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        // Cancelling the loading dialog at this stage closes the screen. Later loaders that
        // install their own listener replace this one with a disposal of their request.
        loadingDialog.setOnCancelListener(this::onLoadingCancelled);
        if (asset == null) {
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        // The order here matters. applyNetwork sets selectedGateway and precision, which
        // bindAssetInfo and the fee text read. Validation is bound next, so its first pass sees
        // them. The account load comes last and fills balance and limits.
        applyNetwork(defaultNetworkItemInfo, selectedNetworkIndex);
        bindAssetInfo();
        bindInputValidation();
        loadAccountInfo();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void onLoadingCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.iv_back_button:
                finish();
                break;
            case R.id.networkValue:
                // Picking a row calls onNetworkSelected with the item and its position; the
                // dialog's refresh action calls reloadNetworks.
                new TransferNetworkDialog(this,
                        asset.getAssetSymbol(),
                        networkItems,
                        selectedNetworkIndex,
                        networks,
                        this::onNetworkSelected,
                        this::reloadNetworks
                ).show();
                break;
            case R.id.iv_address_right:
                // The picker gets the asset, the memo rule, the current selection and the gateway
                // name. Its title includes the network name only when more than one network
                // exists.
                Intent intent = new Intent(this, WithdrawWhitelistAddressActivity.class);
                intent.putExtra("asset_uuid", asset.getAssetId());
                intent.putExtra("asset_symbol", asset.getAssetSymbol());
                intent.putExtra("memo_require", memoRequired);
                if (selectedAddress != null) {
                    intent.putExtra("selected_address", selectedAddress);
                }
                if (selectedGateway != null) {
                    intent.putExtra("gateway_name", selectedGateway.getGatewayName());
                    if (networkItems.size() > 1) {
                        intent.putExtra("title", asset.getAssetSymbol() + "-" + selectedGateway.getDisplayName());
                    }
                }
                startActivityForResult(intent, REQUEST_WHITELIST_ADDRESS);
                break;
            case R.id.iv_address_right_view:
                // Asks for camera permission first; the scanner opens only if it is granted, with
                // the address request code.
                requestCameraPermission(REQUEST_SAFE_VERIFIER);
                break;
            case R.id.memoTv:
                DialogUtils.showTipsDialog(this, getString(R.string.str_marking_tips_title, memoTips.tag), memoTips.message, null);
                break;

            case R.id.iv_amount_right_view:
                // Fills the amount with maxAmount passed through truncateAndStrip at the current
                // precision, placing the text at the cursor.
                etAmountValue.setTextOfCursor((CommonExtKt.truncateAndStrip(maxAmount, precision)).toPlainString());
                break;

            // Submit path. Both branches act the same and differ only in the message shown when
            // the amount is over maxAmount; otherwise the address check runs at once with skipFees
            // true, which leads to pre-creation.
            case R.id.tv_request_withdrawal:
                if (limited) {
                    if (amountOverMax) {
                        showLongErrorMessageRes(R.string.limit_withdraw_exceeding);
                        // The exit hook is called here because the return skips the shared call at
                        // the end of onClick.
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    } else {
                        checkAddressDelayed(true);
                    }
                } else {

                    if (amountOverMax) {
                        showLongErrorMessageRes(R.string.str_withdraw_input_amount_maximum_withdrawal_amount_error);
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    } else {
                        checkAddressDelayed(true);
                    }
                }
                break;
            case R.id.limit_tip_text:
                showLimitTip(this.withdrawQuota);
                break;
            case R.id.tv_history_button:
                startActivity(new Intent(this, RechargeHistoryActivity.class)
                        .putExtra("init_status", 1)
                        .putExtra("asset_uuid", asset.getAssetId())
                        .putExtra("asset_name", asset.getAssetSymbol()));
                break;
            case R.id.transfer_ima:
                // Opens the transfer flow for this asset from the FUND side to the XN side.
                TransferHelper.instance.openTransfer(this, TransferType.FUND, asset.getAssetSymbol(), null, TransferType.XN, null, "normal", true);
                break;
            case R.id.withdrawAccountRl:
                // The array order gives FUNDING index 0 and SPOT index 1, which is what
                // accountTypeIndex and setAccountType assume.
                WithdrawalAccountType[] accountItems = {WithdrawalAccountType.FUNDING, WithdrawalAccountType.SPOT};
                new SingleChoiceDialog<>(
                        this,
                        accountItems,
                        this::getAccountTypeName,
                        this::onAccountTypeSelected,
                        accountTypeIndex,
                        true
                ).show();
                break;
            case R.id.accountSelectRl:
                // Opens the account list with the current account type and then finishes this
                // screen, so form state is not kept.
                Intent accountListIntent = new Intent(this, AccountListActivity.class);
                accountListIntent.putExtra("operationType", 2);
                accountListIntent.putExtra("accountType", this.accountType);
                startActivity(accountListIntent);
                this.finish();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    /**
     * Network dialog callback; it applies the chosen network, which resets the form.
     */
    private Unit onNetworkSelected(ItemInfo itemInfo, Integer position) {
        applyNetwork(itemInfo, position);
        return null;
    }

    /**
     * Refresh callback for the network dialog; it refetches the subscription list.
     */
    private Unit reloadNetworks() {
        loadNetworkList();
        return null;
    }

    /**
     * Label for each account type in the choice dialog; any type other than SPOT or FUNDING gets
     * an empty string.
     */
    private String getAccountTypeName(WithdrawalAccountType accountType) {
        if (accountType == WithdrawalAccountType.SPOT) {
            return getString(R.string.exchange_account_str);
        } else if (accountType == WithdrawalAccountType.FUNDING) {
            return getString(R.string.str_fund_account);
        } else {
            return "";
        }
    }

    private Unit onAccountTypeSelected(WithdrawalAccountType accountType) {
        setAccountType(accountType);
        return null;
    }

    /**
     * Each text getter trims, so surrounding spaces are never checked or sent to the server.
     */
    private String getAddressText() {
        return CommonExtKt.getTextOrEmpty(etAddressValue).trim();
    }

    private String getAmountText() {
        return CommonExtKt.getTextOrEmpty(etAmountValue).trim();
    }

    private String getMemoText() {
        return CommonExtKt.getTextOrEmpty(etMarkingValue).trim();
    }

    /**
     * Returns early when the type has not changed. onAccountInfoLoaded calls this, so a reload
     * only follows a real change, not every load.
     */
    private void setAccountType(WithdrawalAccountType accountType) {
        if (this.accountType != null && this.accountType == accountType) {
            return;
        }
        this.accountType = accountType;
        if (accountType == WithdrawalAccountType.FUNDING) {
            accountTv.setText(R.string.str_fund_account);
            accountTypeIndex = 0;

        } else {
            accountTv.setText(R.string.exchange_account_str);
            accountTypeIndex = 1;
        }
        // Switching account type reloads balance and quota, because maxAmount and the available
        // balance depend on the account.
        loadAccountInfo();
    }

    /**
     * Only NetworkItem instances are accepted, because of the cast. For precision, a gateway scale
     * of 18 becomes 8 and a scale of 6 stays 6.
     */
    private void applyNetwork(ItemInfo itemInfo, int position) {
        NetworkItem network = (NetworkItem) itemInfo;
        this.selectedGateway = network.assetConfig;
        this.precision = selectedGateway.getWithdrawalScale();
        if (precision > 12) {
            precision = 8;
        }
        this.memoRequired = selectedGateway.isMemoRequired();
        // Missing or unparsable minimums become the default from toBigOrDefault instead of
        // failing.
        this.minAmount = CommonExtKt.toBigOrDefault(selectedGateway.getMinWithdrawalAmount());
        this.minAmountAlt = CommonExtKt.toBigOrDefault(selectedGateway.getMinInternalWithdrawalAmount());
        memoTv.setVisibility(memoRequired ? View.VISIBLE : View.GONE);
        etMarkingValue.setVisibility(memoRequired ? View.VISIBLE : View.GONE);
        etAmountValue.setMaxDecimals(precision);
        // The form is cleared before the fee is recalculated, so the new fee is based on an empty
        // amount and no address or amount from the old network remains.
        this.resetForm();
        updatePoundage();
        AppUtils.hideKeyboard(this);
        // withdrawQuota is null on the first call from onCreate, because account info has not
        // loaded yet.
        if (withdrawQuota != null) {
            showWalletLimitTip();
        }
        networkValue.setText(itemInfo.getTitle());
        this.selectedNetworkIndex = position;
        // Tips are loaded by the gateway guid that NetworkItem.getValue returns.
        loadWithdrawForm(itemInfo.getValue());
        loadNetworkList();
    }


    /**
     * Shows the shared loading dialog and replaces networks when the subscription list arrives;
     * errors go through handleLoadError.
     */
    private void loadNetworkList() {
        loadingDialog.show();
        addDisposable(Single.<SubscriptionList>create(WithdrawActivity::fetchAssetInfo)
                .toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::dismissLoading)
                .subscribe(this::onNetworksLoaded, this::handleLoadError));
    }

    /**
     * Runs on the io thread and emits only if the subscriber has not been disposed; an exception
     * from the API becomes the error signal.
     */
    private static void fetchAssetInfo(SingleEmitter<SubscriptionList> emitter) throws Exception {
        SubscriptionList subscriptions = JaltanoApi.getInstance().getSubscriptions();
        if (!emitter.isDisposed()) {
            emitter.onSuccess(subscriptions);
        }
    }

    private void dismissLoading() throws Exception {
        loadingDialog.dismiss();
    }

    private void onNetworksLoaded(SubscriptionList subscriptions) throws Exception {
        this.networks = subscriptions.getSubscriptions();
    }

    /**
     * Token expiry is handled centrally; any other error is toasted.
     */
    private void handleLoadError(Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, this, null);
        }
    }

    /**
     * The quota argument is the stored quota captured at tap time; four more pieces are fetched
     * before the dialog opens.
     */
    private void showLimitTip(QuotaLimit quotaLimit) {
        addDisposable(Single.<Object[]>create(WithdrawActivity::fetchQuota)
                .toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showQuotaLoading)
                .doFinally(loadingDialog::dismiss)
                .subscribe(result -> showQuotaDialog(quotaLimit, result), this::handleQuotaError));
    }

    /**
     * The four API calls run one after another on the io thread, and the first one that throws
     * fails the whole request.
     */
    private static void fetchQuota(SingleEmitter<Object[]> emitter) throws Exception {
        List<WithdrawQuotaRule> quotaRules = JaltanoApi.getInstance().getWithdrawQuotaRules(WithdrawQuotaRule.QuotaGroup.KYC);
        LevelResponse.LevelTier level = JaltanoApi.getInstance().getVipLevel().getLevel().level;
        EquityValue assets = (EquityValue) JaltanoApi.getInstance().getVipEquities().getEquities().get("counter_withdrawal_quota");
        UserProfile userProfile = JaltanoApi.getInstance().getProfile();
        // The index order is fixed: showQuotaDialog casts 0 as rules, 1 as level, 2 as equity and
        // 3 as profile.
        Object[] data = {quotaRules, level, assets, userProfile};
        if (!emitter.isDisposed()) {
            emitter.onSuccess(data);
        }
    }

    /**
     * Replaces the dialog's cancel listener, so cancelling now disposes this request instead of
     * finishing the activity.
     */
    private void showQuotaLoading(Disposable disposable) throws Exception {
        loadingDialog.show();
        loadingDialog.setOnCancelListener(dialog -> cancelDisposable(disposable, dialog));
    }

    /**
     * Disposing stops delivery of the result; the dialog argument is not used.
     */
    private static void cancelDisposable(Disposable ds, DialogInterface dialog) {
        if (!ds.isDisposed()) {
            ds.dispose();
        }
    }

    private void showQuotaDialog(QuotaLimit quota, Object[] result) throws Exception {
        // The fresh profile and the current token are written to the session before the dialog
        // shows.
        AccountCredentials credentials = new AccountCredentials((UserProfile) result[3], JaltanoConfig.getToken());
        AccountSessionManager.getInstance().updateUser(credentials);
        new WithdrawQuotaDialog(this, quota, asset.getBalance(), asset.getAssetSymbol(), precision,
                (List<WithdrawQuotaRule>) result[0],
                (LevelResponse.LevelTier) result[1],
                (EquityValue) result[2]
        ).show();
    }

    private void handleQuotaError(Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, this, null);
        }
    }

    private void requestCameraPermission(int requestCode) {
        addDisposable(permissions.request(new String[]{"android.permission.CAMERA"}).subscribe(granted -> onCameraPermissionResult(requestCode, granted)));
    }

    /**
     * The scanner is started for a result with the same request code, which onActivityResult then
     * uses to choose the field.
     */
    private void onCameraPermissionResult(int requestCode, Boolean granted) throws Exception {
        if (granted) {
            startActivityForResult(new Intent(this, ScannerActivity.class), requestCode);
        } else {
            showLongErrorMessageRes(R.string.str_common_permission_acquisition_failed_message);
        }
    }

    /**
     * Does nothing when the flag is unchanged. Otherwise it reapplies memo visibility and
     * revalidates both fields, showing errors only in the field that has focus.
     */
    private void setNeedVerify(boolean needVerify) {
        if (this.needVerify == needVerify) {
            return;
        }
        this.needVerify = needVerify;
        if (memoRequired) {
            memoTv.setVisibility(View.VISIBLE);
            etMarkingValue.setVisibility(View.VISIBLE);
        } else {
            memoTv.setVisibility(View.GONE);
            etMarkingValue.setVisibility(View.GONE);
        }
        boolean valid = true;
        valid &= validateField(WithdrawField.ADDRESS, etAddressValue, tvAddressTip, etAddressValue.hasFocus());
        valid &= validateField(WithdrawField.AMOUNT, etAmountValue, tvAmountTip, etAmountValue.hasFocus());
        // The submit button is enabled only when both the address and the amount pass.
        tvRequestWithdrawal.setEnabled(valid);
    }

    /**
     * Called after an address check started from the submit button: it refreshes the expected
     * amount and then pre-creates the withdrawal.
     */
    private void refreshAmountAndNote(boolean skip) {
        updateExpectedAmount(skip);
        submitWithdraw();
    }

    /**
     * Reads selectedGateway, so it must run after applyNetwork. The YAS header and tip appear only
     * when both the asset and the gateway are named YAS.
     */
    private void bindAssetInfo() {
        CommonExtKt.loadCoinIcon(ivCurrencyIcon, UiUtilsKt.pickByTheme(asset.getAccountId(), asset.getMarketId()));
        if (asset.getAssetSymbol().equalsIgnoreCase("YAS") && selectedGateway.getGatewayName().equalsIgnoreCase("YAS")) {
            tvCurrencyFullName.setText("YAS-Mainnet");
            yasWithdrawTipTvLl.setVisibility(View.VISIBLE);
        } else {
            tvCurrencyFullName.setText(asset.getQuoteSymbol());
            yasWithdrawTipTvLl.setVisibility(View.GONE);
        }
        // Listed symbols get their own prompt text; some of them also hide the fee row. Other
        // symbols hide the prompt and show the fee row.
        if (asset.getAssetSymbol().equalsIgnoreCase("HOGE")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_withdraw_hoge_prompt_copywriter);
            tvServiceChargeLl.setVisibility(View.VISIBLE);
        } else if (asset.getAssetSymbol().equalsIgnoreCase("KISHU")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_withdraw_kishu_prompt_copywriter);
            tvServiceChargeLl.setVisibility(View.VISIBLE);
        } else if (asset.getAssetSymbol().equalsIgnoreCase("WCOM")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_withdraw_wcom_prompt_copywriter);
            tvServiceChargeLl.setVisibility(View.VISIBLE);
        } else if (asset.getAssetSymbol().equalsIgnoreCase("BABYDOGE")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_withdraw_babydoge_prompt_copywriter);
            tvServiceChargeLl.setVisibility(View.GONE);
        } else if (asset.getAssetSymbol().equalsIgnoreCase("GM")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_withdraw_gm_prompt_copywriter);
            tvServiceChargeLl.setVisibility(View.GONE);
        } else if (asset.getAssetSymbol().equalsIgnoreCase("EGX")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_withdraw_egx_prompt_copywriter);
            tvServiceChargeLl.setVisibility(View.GONE);
        } else {
            accountPromptLl.setVisibility(View.GONE);
            tvServiceChargeLl.setVisibility(View.VISIBLE);
        }

        // getStatus is used as the unit label throughout the amount fields.
        etAmountValue.setPrefix(asset.getStatus()).setMaxDecimals(precision);
        expectedToAccountAmount.setText("0 " + asset.getStatus());
        updatePoundage();
        setActiveBalance("0");
    }

    /**
     * Fee equals the gateway fee plus a percentage charge for WCOM and HOGE (2%) or DYNMT (3%),
     * rounded up at the current precision. Other assets have no percentage part.
     */
    private void updatePoundage() {
        String unit = "";
        BigDecimal amount = CommonExtKt.toBigOrDefault(getAmountText());
        BigDecimal settledAmount = BigDecimal.ZERO;
        if (asset.getAssetSymbol().equalsIgnoreCase("WCOM") || asset.getAssetSymbol().equalsIgnoreCase("HOGE")) {
            // Example: an amount of 100.5 at precision 8 gives 0.02 × 100.5 = 2.010, and
            // ROUND_CEILING makes it 2.01000000. A gateway fee of "1" then gives a poundage of
            // 3.01000000.
            settledAmount = new BigDecimal("0.02").multiply(amount).setScale(precision, BigDecimal.ROUND_CEILING);

            unit = "2%";
        } else if (asset.getAssetSymbol().equalsIgnoreCase("DYNMT")) {
            settledAmount = new BigDecimal("0.03").multiply(amount).setScale(precision, BigDecimal.ROUND_CEILING);

            unit = "3%";
        }
        this.poundage = CommonExtKt.toBigOrDefault(selectedGateway.getWithdrawalFee()).add(settledAmount);
        // With no percentage, the hint fills the fee, then the unit twice. The special hint fills
        // the percentage, unit, fee and unit, bolding and coloring the parts that follow
        // applyColor and applyStyle.
        if (unit.isEmpty()) {
            String poundageText = CommonExtKt.truncateAndStrip(poundage, selectedGateway.getScale()).toPlainString();
            tvServiceChargeTip.setText(new HighlightBuilder(getString(R.string.str_withdraw_poundage_hint))
                    .replacePlaceholder(poundageText)
                    .applyColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray))
                    .applyStyle(Typeface.BOLD)
                    .replacePlaceholder(asset.getStatus())
                    .replacePlaceholder(asset.getStatus())
                    .build());
        } else {
            tvServiceChargeTip.setText(new HighlightBuilder(getString(R.string.str_withdraw_poundage_hint_special))
                    .replacePlaceholder(unit)
                    .applyColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray))
                    .applyStyle(Typeface.BOLD)
                    .replacePlaceholder(asset.getStatus())
                    .replacePlaceholder(CommonExtKt.truncateAndStrip(poundage, selectedGateway.getScale()).toPlainString())
                    .applyColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray))
                    .applyStyle(Typeface.BOLD)
                    .replacePlaceholder(asset.getStatus())
                    .build());
        }

        // The fee row is shown at the gateway's display scale, which can differ from the
        // withdrawal precision used in the calculation.
        poundageAmount.setText(buildAmountSpan(CommonExtKt.truncateAndStrip(poundage, selectedGateway.getScale()).toPlainString(), asset.getStatus()));
    }

    /**
     * The tag keeps the displayed balance text; validateField parses it back to check the amount
     * against what is available.
     */
    private void setActiveBalance(String balance) {
        tvActiveValue.setText(CommonExtKt.formatFixedDigits(balance, asset.getPrecision()));
        tvActiveValue.setTag(tvActiveValue.getText());
    }

    /**
     * Returns whether the field passes and updates its tip. Errors are colored and shown only when
     * showError is true, which callers pass as the field's focus state.
     */
    private boolean validateField(WithdrawField field, EditText input, TextView tipView, boolean showError) {
        String value = input.getText().toString();
        BigDecimal bigValue = CommonExtKt.toBigOrDefault(value);
        boolean ok = true;
        String message = "";
        switch (field) {
            // An empty address also resets skipFees, so later amount checks go back to the
            // external minimum plus fee.
            case ADDRESS: {
                if (TextUtils.isEmpty(value)) {
                    ok = false;
                    message = getString(R.string.str_withdraw_address_not_null);
                    skipFees = false;
                    if (showError) {
                        etAddressValueRl.setSelected(true);
                    }
                }
                if (ok) {
                    etAddressValueRl.setSelected(false);
                }
                // Each ADDRESS pass sets the expected amount to zero. isFormValid checks AMOUNT
                // afterwards, and a valid amount writes the real figure back.
                expectedToAccountAmount.setText("0 " + asset.getStatus());
                break;
            }
            case NOTE: {
                break;
            }
            case AMOUNT: {
                if (TextUtils.isEmpty(value)) {
                    ok = false;
                    message = getString(R.string.str_withdraw_amount_not_null);
                    if (showError) {
                        etAmountValueRl.setSelected(true);
                    }
                    expectedToAccountAmount.setText("0 " + asset.getStatus());
                } else if (bigValue.compareTo(BigDecimal.ZERO) <= 0) {
                    ok = false;
                    message = getString(R.string.str_withdraw_amount_greater_than_zero);
                    if (showError) {
                        etAmountValueRl.setSelected(true);
                    }
                    expectedToAccountAmount.setText("0 " + asset.getStatus());
                } else {
                    // && binds tighter than ||, so each address type is checked against its own
                    // floor. Example: external, with minAmount 10 and poundage 0.5, rejects 10.2
                    // and the message shows 10.5.
                    if (skipFees && bigValue.compareTo(minAmountAlt) < 0 || !skipFees && bigValue.compareTo(minAmount.add(poundage)) < 0) {
                        ok = false;
                        message = getString(R.string.str_withdraw_amount_min, skipFees ? minAmountAlt : minAmount.add(poundage), asset.getStatus());
                        if (showError) {
                            etAmountValueRl.setSelected(true);
                        }
                        expectedToAccountAmount.setText("0 " + asset.getStatus());
                    } else if (CommonExtKt.toBigOrDefault(tvActiveValue.getTag().toString()).compareTo(bigValue) < 0) {
                        ok = false;
                        message = getString(R.string.str_withdraw_amount_insufficient_quantity_available);
                        if (showError) {
                            etAmountValueRl.setSelected(true);
                        }
                        expectedToAccountAmount.setText("0 " + asset.getStatus());
                    } else if (bigValue.compareTo(maxAmount) > 0) {
                        // Over the limit stays valid here; the submit click reports it.
                        message = getString(R.string.withdraw_insufficient_balance_for_withdrawal_error);
                        if (showError) {
                            etAmountValueRl.setSelected(true);
                        }
                        expectedToAccountAmount.setText("0 " + asset.getStatus());
                    } else {
                        // For internal addresses the fee is not recalculated, and
                        // updateExpectedAmount leaves it out.
                        if (!skipFees) {
                            updatePoundage();
                        }
                        updateExpectedAmount(skipFees);
                    }
                }
                if (ok) {
                    etAmountValueRl.setSelected(false);
                }
                break;
            }
            case MARKING: {
                break;
            }
        }
        // When the field passes, the tip is replaced with the message, which is empty except in
        // the over-maximum case. When it fails without showError, the tip is left as it was.
        if (ok) {
            tipView.setText(message);
        } else if (showError) {
            tipView.setTextColor(getResources().getColor(R.color.pxn_input_tips_error));
            tipView.setText(message);
        }
        return ok;
    }

    /**
     * Expected amount is the typed amount minus poundage, or minus nothing when fees are skipped.
     * For example, 50 minus 1.5 shows "48.5"; 1 minus 1.5 is not positive, so it shows "0".
     */
    private void updateExpectedAmount(boolean skipFees) {
        BigDecimal fees = BigDecimal.ZERO;
        if (!skipFees) {
            fees = poundage;
        }
        String unit = asset.getStatus();
        BigDecimal toAmount = CommonExtKt.toBigOrDefault(getAmountText()).subtract(fees);
        if (toAmount.compareTo(BigDecimal.ZERO) <= 0) {
            expectedToAccountAmount.setText("0 " + unit);
        } else {
            expectedToAccountAmount.setText(CommonExtKt.truncateScale(toAmount, precision) + " " + unit);
        }
    }

    /**
     * Field kinds for validateField; NOTE and MARKING accept any text.
     */
    enum WithdrawField {
        ADDRESS,
        AMOUNT,
        NOTE,
        MARKING,
    }

    /**
     * combineLatest fires once both fields have emitted; RxBinding's textChanges sends the current
     * text on subscribe, so one pass also runs at startup.
     */
    private void bindInputValidation() {
        addDisposable(Observable
                .combineLatest(RxTextView.textChanges(etAddressValue), RxTextView.textChanges(etAmountValue),
                        (address, amount) -> {
                            boolean canRequest = true;
                            // A typed or edited address that no longer matches the whitelist entry
                            // requires verification again.
                            if (selectedAddress == null || !TextUtils.equals(address, selectedAddress.getAddress())) {
                                setNeedVerify(true);
                            }
                            // An address check is queued only while the amount field does not have
                            // focus, so typing an amount does not trigger server checks.
                            if (!TextUtils.isEmpty(address) && !etAmountValue.hasFocus()) {
                                checkAddressDelayed(false);
                            }
                            amountOverMax = CommonExtKt.toBigOrDefault(amount.toString()).compareTo(maxAmount) > 0;
                            canRequest = isFormValid();
                            return canRequest;
                        })
                .subscribe(canRequest -> tvRequestWithdrawal.setEnabled(canRequest)));
    }

    /**
     * Loads balances and quota together. onCreate, onResume, account type changes and each
     * post-withdrawal refresh call this.
     */
    private void loadAccountInfo() {
        addDisposable(Single.<Object[]>create(this::fetchAccountInfo)
                .toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showAccountLoading)
                .doFinally(loadingDialog::dismiss)
                .subscribe(this::onAccountInfoLoaded, this::handleAccountError));
    }

    private void fetchAccountInfo(SingleEmitter<Object[]> emitter) throws Exception {
        // 用户账户信息
        FundAccounts fundAccounts = JaltanoApi.getInstance().getTransferableAccount(asset.getAssetSymbol());
        // 提币限制
        QuotaLimit quotaLimit = JaltanoApi.getInstance().getQuotaLimit(asset.getAssetId());

        Object[] data = {fundAccounts, quotaLimit};
        if (!emitter.isDisposed()) {
            emitter.onSuccess(data);
        }
    }

    /**
     * Unlike the other loaders, this does not replace the dialog's cancel listener.
     */
    private void showAccountLoading(Disposable disposable) throws Exception {
        loadingDialog.show();
    }

    private void onAccountInfoLoaded(Object[] data) throws Exception {
        FundAccounts fundAccounts = (FundAccounts) data[0];
        // When only one account exists, that account is forced and the selector is locked, with
        // its icon hidden and a spacer shown instead.
        if (fundAccounts.getSpot() == null) {
            setAccountType(WithdrawalAccountType.FUNDING);
            withdrawAccountRl.setClickable(false);
            withdrawAccountIcon.setVisibility(View.GONE);
            withdrawAccountSpace.setVisibility(View.VISIBLE);
        } else {
            if (fundAccounts.getFunding() == null) {
                setAccountType(WithdrawalAccountType.SPOT);
                withdrawAccountRl.setClickable(false);
                withdrawAccountIcon.setVisibility(View.GONE);
                withdrawAccountSpace.setVisibility(View.VISIBLE);
            }
        }
        // asset is rebuilt from the returned accounts for the current type, so later balance and
        // status reads use fresh data.
        asset = WalletEntry.fromWallet(fundAccounts, accountType);
        // The branch above ensures that the account read here exists whenever the other one is
        // missing.
        setActiveBalance((accountType == WithdrawalAccountType.SPOT ? fundAccounts.getSpot() : fundAccounts.getFunding()).getTransferableAmount());

        // The quota is stored before showLimitTip, which reads withdrawQuota to compute maxAmount.
        this.withdrawQuota = (QuotaLimit) data[1];
        showLimitTip(fundAccounts);
        onQuotaLoaded((QuotaLimit) data[1]);
        tvRequestWithdrawal.setEnabled(isFormValid());

    }

    private void handleAccountError(Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, this, null);
        }
    }

    /**
     * maxAmount is the wallet balance cut down at precision, capped by the 24h remaining quota
     * unless the quota says to skip that check. Example: balance 123.456789123 at precision 8
     * gives 123.45678912; with a remaining quota of 100 the cap is 100, and stripTrailingZeros
     * stores it as 1E+2.
     */
    private void showLimitTip(FundAccounts fundAccounts) {
        FundAccounts.FundAccount fundAccount;
        if (accountType == WithdrawalAccountType.SPOT) {
            fundAccount = fundAccounts.getSpot();
        } else {
            fundAccount = fundAccounts.getFunding();
        }
        BigDecimal walletBalance = new BigDecimal(fundAccount.getTransferableAmount()).setScale(precision, BigDecimal.ROUND_DOWN);
        if (this.withdrawQuota.getSkipRemainingCheck()) {
            this.maxAmount = walletBalance.stripTrailingZeros();
        } else {
            this.maxAmount = CommonExtKt.toBigOrDefault(this.withdrawQuota.getRemainingQuotaIn24h()).min(walletBalance).stripTrailingZeros();
        }
        this.limitTipTextView.setText(getString(R.string.withdraw_amount, CommonExtKt.truncateAndStrip(maxAmount, precision).toPlainString()) + " " + fundAccount.getAsset().getSymbol());
        // amountOverMax is refreshed here because the cap may have changed while an amount was
        // already typed.
        amountOverMax = CommonExtKt.toBigOrDefault(getAmountText()).compareTo(maxAmount) > 0;
    }

    /**
     * The same cap calculation as showLimitTip(FundAccounts), but based on asset's balance;
     * applyNetwork uses it when precision changes.
     */
    private void showWalletLimitTip() {
        BigDecimal walletBalance = asset.getBalance().setScale(precision, BigDecimal.ROUND_DOWN);
        if (this.withdrawQuota.getSkipRemainingCheck()) {
            this.maxAmount = walletBalance.stripTrailingZeros();
        } else {
            this.maxAmount = CommonExtKt.toBigOrDefault(this.withdrawQuota.getRemainingQuotaIn24h()).min(walletBalance).stripTrailingZeros();

        }
        this.limitTipTextView.setText(getString(R.string.withdraw_amount, CommonExtKt.truncateAndStrip(maxAmount, precision).toPlainString()) + " " + asset.getAssetSymbol());
    }


    /**
     * ADDRESS is checked before AMOUNT because the address pass zeroes the expected amount and the
     * amount pass restores it.
     */
    private boolean isFormValid() {
        boolean valid = true;
        valid &= validateField(WithdrawField.ADDRESS, etAddressValue, tvAddressTip, etAddressValue.hasFocus());
        valid &= validateField(WithdrawField.AMOUNT, etAmountValue, tvAmountTip, etAmountValue.hasFocus());
        return valid;
    }

    /**
     * Refreshes only the limited flag and quotaId; it does not touch maxAmount.
     */
    private void loadQuotaInfo() {
        addDisposable(AccountActions.fetchAssetDetail(asset.getAssetId())
                .subscribe(quota -> onQuotaLoaded(quota)));
    }

    /**
     * Limited only when both total and remaining are present. Otherwise quotaId keeps its earlier
     * value.
     */
    private void onQuotaLoaded(QuotaLimit result) {
        if (TextUtils.isEmpty(result.getTotal()) || TextUtils.isEmpty(result.getRemaining())) {
            limited = false;
        } else {
            limited = true;
            quotaId = result.getRemaining();
        }
    }

    /**
     * Cancels any pending check, then posts a new one. Typing waits 600 ms, so only the last
     * keystroke within that window reaches the server; a submit runs at once.
     */
    private void checkAddressDelayed(boolean skipFees) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> checkAddress(skipFees), skipFees ? 0L : 600L);
    }

    /**
     * Address and memo are read here on the main thread before the request moves to the io thread.
     */
    private void checkAddress(boolean skipFees) {
        String address = getAddressText(), memo = getMemoText();
        addDisposable(Single.<AssetFlags>create(e -> fetchAddressCheck(address, memo, e))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showAddressLoading)
                .doFinally(loadingDialog::dismiss)
                .subscribe(flags -> onAddressChecked(skipFees, flags), this::handleAddressError));
    }

    /**
     * The server check is made for the current asset, gateway, address and memo.
     */
    private void fetchAddressCheck(String address, String memo, SingleEmitter<AssetFlags> emitter) throws Exception {
        WithdrawalAddress withdrawalAddress = new WithdrawalAddress.WithdrawalAddressBuilder()
                .setAssetUuid(asset.getAssetId())
                .setAddressValue(address)
                .setAddressMemo(memo)
                .setGatewayName(selectedGateway.getGatewayName())
                .build();
        AssetFlags flags = JaltanoApi.getInstance().inspectAddress(withdrawalAddress);
        if (!emitter.isDisposed()) {
            emitter.onSuccess(flags);
        }
    }

    private void showAddressLoading(Disposable disposable) throws Exception {
        loadingDialog.show();
        loadingDialog.setOnCancelListener(dialog -> cancelDisposable(disposable, dialog));
    }

    /**
     * The parameter skipFees tells whether the check came from submit, and the field this.skipFees
     * holds the server's internal flag. Deprecated or invalid addresses only show an error, so
     * nothing is submitted.
     */
    private void onAddressChecked(boolean skipFees, AssetFlags flags) throws Exception {
        if (flags.getDeprecated()) {
            showLongErrorMessageRes(R.string.str_deprecated_address);
        } else if (!flags.getValid()) {
            showLongErrorMessageRes(R.string.str_invalid_address);
        } else {
            this.skipFees = flags.getInternal();
            if (skipFees) {
                refreshAmountAndNote(this.skipFees);
            } else {
                // On a typing check, an internal address shows a zero fee and an external one gets
                // the fee recalculated; the expected amount follows either way.
                if (this.skipFees) {
                    poundageAmount.setText(buildAmountSpan("0", asset.getStatus()));
                } else {
                    updatePoundage();
                }
                updateExpectedAmount(this.skipFees);
            }
        }

    }

    private void handleAddressError(Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, this, null);
        }
    }

    /**
     * Focus is cleared before the text is emptied so that the resulting text-change validation
     * does not show errors. The button stays disabled until new input passes.
     */
    private void resetForm() {
        etAddressValue.clearFocus();
        etAmountValue.clearFocus();
        etNoteValue.clearFocus();
        etMarkingValue.clearFocus();
        etAddressValue.setText("");
        etAmountValue.setText("");
        etNoteValue.setText("");
        etMarkingValue.setText("");
        selectedAddress = null;
        expectedToAccountAmount.setText("0 " + asset.getStatus());
        tvRequestWithdrawal.setEnabled(false);
    }

    /**
     * Each attempt gets a new UUID as its guid, which is also used to look up the outcome if the
     * request fails.
     */
    private void submitWithdraw() {
        String note = CommonExtKt.getTextOrEmpty(etNoteValue);
        String operationId = UUID.randomUUID().toString();

        String targetAddress = getAddressText(), memo = getMemoText(), withdrawAmount = getAmountText();
        addDisposable(Single.<WithdrawalItem>create(e -> requestWithdraw(note, targetAddress, memo, withdrawAmount, operationId, e))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showWithdrawLoading)
                .doFinally(loadingDialog::dismiss)
                .subscribe(item -> showConfirmDialog(note, item),
                        error -> handleWithdrawError(operationId, error)));
    }

    /**
     * Pre-creation sends no asset PIN or two-factor data. The returned item carries the id, amount
     * and fee used by the confirm dialog.
     */
    private void requestWithdraw(String note, String targetAddress, String memo, String withdrawAmount, String operationId, SingleEmitter<WithdrawalItem> emitter) throws Exception {
        CreateWithdrawalInput input = new CreateWithdrawalInput.CreateWithdrawalInputBuilder()
                .withAssetUuid(asset.getAssetId())
                .withTargetAddress(targetAddress)
                .withTargetAccount(accountType)
                .withGatewayName(selectedGateway.getGatewayName())
                .withMemo(memo)
                .withAmount(withdrawAmount)
                .withNote(note)
                .withAssetPin(null)
                .withEncryptedAssetPin(null)
                .withTwoFaChannel(null)
                .withTwoFaCode(null)
                .withGuid(operationId)
                .withIsPreCreation(true)
                .build();
        WithdrawalItem item = JaltanoApi.getInstance().createWithdrawal(input);
        if (!emitter.isDisposed()) {
            emitter.onSuccess(item);
        }
    }

    private void showWithdrawLoading(Disposable disposable) throws Exception {
        loadingDialog.show();
        loadingDialog.setOnCancelListener(dialog -> cancelWithdraw(disposable, dialog));
    }

    private static void cancelWithdraw(Disposable ds, DialogInterface dialog) {
        if (!ds.isDisposed()) {
            ds.dispose();
        }
    }

    /**
     * The dialog shows the server's amount and fee at the asset scale. Confirming calls
     * verifyAndConfirm with the pre-created item.
     */
    private void showConfirmDialog(String note, WithdrawalItem item) throws Exception {
        new WithdrawConfirmDialog(
                this,
                item.getAmount(),
                CommonExtKt.toBigOrDefault(item.getFee()),
                item.getAsset().getScale(),
                needVerify,
                getAddressText(),
                asset,
                () -> verifyAndConfirm(note, item)).show();
    }

    /**
     * When verification is needed, the available channels are fetched and the two-factor dialog
     * finishes the flow; otherwise the pre-created withdrawal is confirmed directly.
     */
    private Unit verifyAndConfirm(String note, WithdrawalItem item) {
        if (needVerify) {
            addDisposable(AccountActions.fetchVerificationChannels(CreateSendVerificationCodeInput.VerificationCodeType.withdrawal)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showVerifyLoading)
                    .doFinally(loadingDialog::dismiss)
                    .subscribe(result -> showSecurityDialog(note, item, result), this::handleVerifyError));
        } else {
            startWithdrawFlow(item.getId());
        }
        return null;
    }

    private void showVerifyLoading(Disposable disposable) throws Exception {
        loadingDialog.show();
        loadingDialog.setOnCancelListener(dialog -> cancelVerify(disposable, dialog));
    }

    private static void cancelVerify(Disposable ds, DialogInterface dialog) {
        if (!ds.isDisposed()) {
            ds.dispose();
        }
    }

    /**
     * Order details are taken from the current field values, so they match what was submitted only
     * if the fields were not edited in between.
     */
    private void showSecurityDialog(String note, WithdrawalItem item, List<VerificationResult.VerificationChannel> resultVerificationChannels) throws Exception {
        OrderInfo orderInfo = new OrderInfo(
                asset.getAssetId(),
                getAddressText(),
                accountType,
                getMemoText(),
                note,
                selectedGateway.getGatewayName(),
                getAmountText());
        new TwoFactorVerificationDialog(this, item.getId(), true, resultVerificationChannels, statusNames, null, orderInfo).show();
    }

    private void handleVerifyError(Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            // Unlike the other error handlers, this passes an empty string as the last argument.
            ErrorToaster.showError(error, this, "");
        }
    }

    /**
     * Error code 40323 opens the duplicate warning. Known codes show their message through
     * handleErrorCode. Unknown HTTP codes and non-HTTP errors ask
     * AccountActions.checkWithdrawStatus about the guid, with a callback that refreshes the
     * screen.
     */
    private void handleWithdrawError(String operationId, Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            if (error instanceof HttpStatusException) {
                if (((HttpStatusException) error).getErrorCode() == 40323) {
                    showDuplicateWithdrawWarning(this, asset.getAssetId(), asset.getAssetSymbol());
                } else {
                    if (!handleErrorCode(this, error)) {
                        AccountActions.checkWithdrawStatus(this, operationId, this::onWithdrawSucceededThenRefresh);
                    }
                }
            } else {
                AccountActions.checkWithdrawStatus(this, operationId, this::onWithdrawSucceeded);
            }
        }
    }

    /**
     * Toasts, reloads quota and account info, and clears the form.
     */
    private Unit onWithdrawSucceededThenRefresh() {
        ErrorToaster.showToast(this, getString(R.string.str_withdraw_success));
        loadQuotaInfo();
        loadAccountInfo();
        resetForm();
        return null;
    }

    /**
     * Same refresh as onWithdrawSucceededThenRefresh, used for non-HTTP errors.
     */
    private Unit onWithdrawSucceeded() {
        ErrorToaster.showToast(this, getString(R.string.str_withdraw_success));
        loadQuotaInfo();
        loadAccountInfo();
        resetForm();
        return null;
    }

    /**
     * True when the server reported the address as internal. validateField, onAddressChecked and
     * updateExpectedAmount read it to choose the floor and whether the fee is deducted.
     */
    private boolean skipFees = false;

    /**
     * Confirms the pre-created withdrawal by its id; that id also serves as the guid for status
     * lookup on failure.
     */
    private void startWithdrawFlow(String withdrawalGuid) {
        String operationId = withdrawalGuid;
        addDisposable(Single.<WithdrawalItem>create(e -> fetchWithdrawOrder(withdrawalGuid, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showSubmitLoading)
                .doFinally(this::dismissWithdrawLoading)
                .subscribe(this::onWithdrawCreated, error -> handleWithdrawFailure(operationId, error)));
    }

    /**
     * Confirms with an empty PIN and two-factor input; this is reached only when needVerify is
     * false.
     */
    private static void fetchWithdrawOrder(String withdrawalId, SingleEmitter<WithdrawalItem> emitter) throws Exception {
        WithdrawalItem item = JaltanoApi.getInstance().confirmWithdrawal(withdrawalId, new TwoFaPinInput(null, null, null));
        if (!emitter.isDisposed()) {
            emitter.onSuccess(item);
        }
    }

    /**
     * The submit button is disabled while confirming, and dismissWithdrawLoading re-enables it.
     */
    private void showSubmitLoading(Disposable disposable) throws Exception {
        loadingDialog.show();
        loadingDialog.setOnCancelListener(dialog -> cancelStartLoading(disposable, dialog));
        tvRequestWithdrawal.setEnabled(false);
    }

    private static void cancelStartLoading(Disposable ds, DialogInterface dialog) {
        if (!ds.isDisposed()) {
            ds.dispose();
        }
    }

    private void dismissWithdrawLoading() throws Exception {
        loadingDialog.dismiss();
        tvRequestWithdrawal.setEnabled(true);
    }

    /**
     * After the refresh, the result screen opens with the server's address, amount, symbol, time
     * and asset uuid, and this screen finishes.
     */
    private void onWithdrawCreated(WithdrawalItem item) throws Exception {
        ErrorToaster.showToast(this, getString(R.string.str_withdraw_success));
        loadQuotaInfo();
        loadAccountInfo();
        resetForm();
        Intent intent = new Intent(this, WithDrawResultActivity.class);

        intent.putExtra("address", item.getTargetAddress());
        intent.putExtra("amount", item.getAmount());
        intent.putExtra("symbol", item.getAsset().getSymbol());
        intent.putExtra("time", item.getInsertedAt());
        intent.putExtra("uuid", item.getAsset().getUuid());
        startActivity(intent);
        finish();
    }

    /**
     * Same routing as handleWithdrawError, but the status lookup uses the pre-created withdrawal
     * id.
     */
    private void handleWithdrawFailure(String operationId, Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            if (error instanceof HttpStatusException) {
                if (((HttpStatusException) error).getErrorCode() == 40323) {
                    showDuplicateWithdrawWarning(this, asset.getAssetId(), asset.getAssetSymbol());
                } else {
                    if (!handleErrorCode(this, error)) {
                        AccountActions.checkWithdrawStatus(this, operationId, this::retryWithdraw);
                    }
                }
            } else {
                AccountActions.checkWithdrawStatus(this, operationId, this::onWithdrawFailed);
            }
        }
    }

    /**
     * Toasts, reloads quota and account info, and clears the form.
     */
    private Unit retryWithdraw() {
        ErrorToaster.showToast(this, getString(R.string.str_withdraw_success));
        loadQuotaInfo();
        loadAccountInfo();
        resetForm();
        return null;
    }

    /**
     * Same refresh as retryWithdraw, used for non-HTTP errors.
     */
    private Unit onWithdrawFailed() {
        ErrorToaster.showToast(this, getString(R.string.str_withdraw_success));
        loadQuotaInfo();
        loadAccountInfo();
        resetForm();
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with RESULT_OK and data are routed by request code; the two branches after the
        // switch cover the other cases.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 101:
                    // Scanner result for the address field.
                    etAddressValue.setText(data.getStringExtra("scanner_result"));
                    break;
                case 102:
                    // Scanner result for the memo field.
                    etMarkingValue.setText(data.getStringExtra("scanner_result"));
                    break;
                case REQUEST_WHITELIST_ADDRESS:
                    // needVerify is turned off and selectedAddress is set before setText. The text
                    // change then matches the selection, so the stream does not switch
                    // verification back on.
                    setNeedVerify(false);
                    selectedAddress = (WhitelistAddress) data.getSerializableExtra("selected_address");
                    etAddressValue.setText(selectedAddress.getAddress());
                    // The memo is filled only when the whitelist entry has one; an empty memo
                    // leaves the field as it was.
                    if (!TextUtils.isEmpty(selectedAddress.getMemo())) {
                        etMarkingValue.setText(selectedAddress.getMemo());
                    }
                    break;
            }
        } else if (requestCode == 106) {
            selectedAddress = null;
            setNeedVerify(true);
            tvRequestWithdrawal.setEnabled(false);
        } else if (requestCode == REQUEST_WALLET_CONFIRM && resultCode == Activity.RESULT_OK) {
            ErrorToaster.showToast(this, getString(R.string.str_withdraw_success));
            resetForm();
        }
    }

    /**
     * Fetches the withdrawal form tips for a gateway guid; no loading dialog is shown.
     */
    private void loadWithdrawForm(String gatewayId) {
        addDisposable(Single.<TipsResponse>create(e -> fetchWithdrawForm(gatewayId, e))
                .toObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showWithdrawTips, this::handleTipsError)
        );
    }

    private static void fetchWithdrawForm(String gatewayId, SingleEmitter<TipsResponse> emitter) throws Exception {
        TipsResponse tipsResponse = JaltanoApi.getInstance().getTips(TipsResponse.TipPage.WITHDRAWAL_FORM, gatewayId);
        if (!emitter.isDisposed()) {
            emitter.onSuccess(tipsResponse);
        }
    }

    private void showWithdrawTips(TipsResponse tipsResponse) throws Exception {
        // The container is emptied first so that switching networks does not stack tips; one
        // inflated row is added per tip, in server order.
        tipsContainer.removeAllViews();
        if (!tipsResponse.getTips().isEmpty()) {
            for (int i = 0; i < tipsResponse.getTips().size(); i++) {
                View toolTipsView = CommonExtKt.inflateLayout(this, R.layout.view_withdraw_deposit_tips_item);
                TextView tipsTv = toolTipsView.findViewById(R.id.tipsTv);
                tipsTv.setText(tipsResponse.getTips().get(i).getContent());
                tipsContainer.addView(toolTipsView);
            }
        }
    }

    private void handleTipsError(Throwable error) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, this, null);
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // quotaId is set only after a limited quota has been seen, so quota info is reloaded only
        // for accounts that have a limit.
        if (!TextUtils.isEmpty(quotaId)) {
            loadQuotaInfo();
        }
        // Runs on every resume, including the first one, right after onCreate's own load.
        loadAccountInfo();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed address check so it cannot run after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Adapts an AssetConfig to the network dialog's ItemInfo: the title is the display name, the
     * subtitle the withdrawal fee, the selected state the withdrawal-enabled flag, and the value
     * the gateway guid.
     */
    private static class NetworkItem implements ItemInfo {
        AssetConfig assetConfig;

        NetworkItem(AssetConfig assetConfig) {
            this.assetConfig = assetConfig;
        }

        @Override
        public String getTitle() {
            return assetConfig.getDisplayName();
        }

        @Override
        public String getSubtitle() {
            return assetConfig.getWithdrawalFee();
        }

        @Override
        public boolean isSelected() {
            return assetConfig.isWithdrawalEnabled();
        }

        @Override
        public String getValue() {
            return assetConfig.getGuid();
        }
    }

    /**
     * Returns true only when the error is an HttpStatusException whose code has a listed message,
     * after showing it. Other codes and non-HTTP errors return false, so callers fall back to a
     * status lookup.
     */
    public static boolean handleErrorCode(BaseActivity activity, Throwable error) {
        boolean b = true;
        if (error instanceof HttpStatusException) {
            switch (((HttpStatusException) error).getErrorCode()) {
                case 42213:
                    activity.showLongErrorMessageRes(R.string.otc_transfer_not_enough);
                    break;
                case 40019:
                    activity.showLongErrorMessageRes(R.string.str_not_asset_pin_title);
                    break;//未设置资金密码
                case 40301:
                    activity.showLongErrorMessageRes(R.string.error_you_can_not_withdraw_this_coin);
                    break;//禁止提币
                case 40311://未KYC认证
                    activity.showLongErrorMessageRes(R.string.str_not_kyc_title);
                    break;
                case 40327:
                    activity.showLongErrorMessageRes(R.string.error_net_value_exceeds_limit);
                    break;//净值超限制
                case 40321:
                    activity.showLongErrorMessageRes(R.string.bc_to_avoid_security_risks);
                    break;
                case 40320:
                    activity.showLongErrorMessageRes(R.string.bc_exceed_the_withdraw_quota);
                    break;
                case 40355:
                    activity.showLongErrorMessageRes(R.string.asset_pin_has_freezing_with_2_hours);
                    break;//禁止提币两小时
                case 40322:
                    activity.showLongErrorMessageRes(R.string.bc_withdrawal_denied);
                    break;
                case 40324:
                    activity.showLongErrorMessageRes(R.string.withdraw_disable_within_24h_after_position_close);
                    break;
                case 40325:
                    activity.showLongErrorMessageRes(R.string.withdraw_disable_with_borrowing_coffer_order);
                    break;
                case 40328:
                    activity.showLongErrorMessageRes(R.string.error_risk_cause_action_failed);
                    break;
                case 40326:
                    activity.showLongErrorMessageRes(R.string.error_you_have_on_going_withdraw);
                    break;
                case 40310:
                    activity.showLongErrorMessageRes(R.string.bc_reset_password);
                    break;
                case 40104:
                    activity.showLongErrorMessageRes(R.string.account_asset_pin_incorrect);
                    break;

                default:
                    b = false;
            }
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Shows a toast and opens the history screen with the same extras as the history button, so
     * the user can check for an existing withdrawal.
     */
    public static void showDuplicateWithdrawWarning(BaseActivity activity, String assetUuid, String assetSymbol) {
        ToastsKt.toast(activity, R.string.please_check_duplicate_withdraw);
        activity.startActivity(new Intent(activity, RechargeHistoryActivity.class)
                .putExtra("init_status", 1)
                .putExtra("asset_uuid", assetUuid)
                .putExtra("asset_name", assetSymbol));

    }

    /**
     * Builds amount and unit in two theme colors; the non-breaking space keeps the unit on the
     * same line as the number.
     */
    private Spanned buildAmountSpan(String amount, String unit) {
        return Html.fromHtml("<font color=" + AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black) + ">" + amount + "</font>" + "<font color=" + AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray) + ">" + "&nbsp;" + unit + "</font>");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Tracing hooks wrap the restart; behavior is otherwise the base class's.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        // Reports start and stop to the app state monitor before the base lifecycle call.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
