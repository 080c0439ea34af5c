/*
 * Shows the deposit screen for one asset, whose name and uuid come from the intent. Startup fires
 * two background requests: one loads the asset and its addresses, pairs each address with a
 * gateway config and feeds the pairs to a gateway selector; the other reads the deposit account
 * type. Picking a gateway runs showAddress. That method sets which address, memo, minimum-amount
 * and warning views are visible, builds QR bitmaps and loads the reminder state and tips for that
 * gateway's GUID. Each request is a Single wrapped as an Observable that runs on the io scheduler,
 * delivers on the main thread and is registered with addDisposable. Most requests show the same
 * loading dialog.
 */
package com.jaltano.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.danielstudio.lib.ditto.DittoTextView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.JaltanoApi;
import com.jaltano.HttpStatusException;
import com.jaltano.app.AppConfigLoader;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.AccountTypeHolder;
import com.jaltano.model.WalletAsset;
import com.jaltano.model.Address;
import com.jaltano.model.AssetConfig;
import com.jaltano.model.SubscriptionStatus;
import com.jaltano.model.TipsResponse;
import com.jaltano.text.MemoTipsProvider;
import com.jaltano.ui.wallet.AccountListActivity;
import com.jaltano.ui.withdraw.AddressTypeSelectView;
import com.jaltano.ui.withdraw.HasAddressId;
import com.jaltano.ui.SetReminderDialog;
import com.jaltano.ui.SingleChoiceDialog;
import com.jaltano.util.AppUtils;
import com.jaltano.util.DialogUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.UiUtilsKt;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import one.big.R;

import static com.jaltano.util.UiUtilsKt.dpToPxFloat;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Acts as its own click listener: initView registers it on each clickable view, and onClick
 * dispatches by view id.
 */
public class DepositActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.history)
    ImageView history;
    @BindView(R.id.symbolIv)
    ImageView symbolIv;
    @BindView(R.id.accountNameTv)
    TextView accountNameTv;
    @BindView(R.id.typeSelectView)
    AddressTypeSelectView typeSelectView;
    @BindView(R.id.qrcodeIv)
    ImageView qrcodeIv;
    @BindView(R.id.addressTv)
    TextView addressTv;
    @BindView(R.id.arrowIv)
    ImageView arrowIv;
    @BindView(R.id.minDepositAmount)
    TextView minDepositAmount;
    @BindView(R.id.bottom)
    LinearLayout bottom;
    @BindView(R.id.saveIma)
    DittoTextView saveIma;
    @BindView(R.id.addressContainer)
    FrameLayout addressContainer;
    @BindView(R.id.subscribeLl)
    LinearLayout subscribeLl;
    @BindView(R.id.subscribeTv)
    TextView subscribeTv;
    @BindView(R.id.subscribeView)
    View subscribeView;
    @BindView(R.id.subscribeStateTv)
    TextView subscribeStateTv;
    @BindView(R.id.depositTv)
    TextView depositTv;
    @BindView(R.id.minDepositAmountBottom)
    TextView minDepositAmountBottom;
    @BindView(R.id.minDepositAmountBottomLl)
    LinearLayout minDepositAmountBottomLl;
    @BindView(R.id.minDepositAmountLl)
    LinearLayout minDepositAmountLl;
    /**
     * Made visible only when the selected gateway's name is exactly "Ethereum"; showAddress also
     * sets the warning text in that case.
     */
    @BindView(R.id.erc20DisableLayout)
    View erc20DisableLayout;
    @BindView(R.id.riskWarningTv)
    TextView riskWarningTv;
    @BindView(R.id.tvRegularDepositTip)
    TextView tvRegularDepositTip;
    @BindView(R.id.tipsContainer)
    LinearLayout tipsContainer;
    @BindView(R.id.accountPromptTv)
    TextView accountPromptTv;
    @BindView(R.id.accountPromptLl)
    LinearLayout accountPromptLl;
    @BindView(R.id.mainContentLayout)
    View mainContentLayout;
    @BindView(R.id.addressEmptyTv)
    TextView addressEmptyTv;
    @BindView(R.id.addressEmptyLayout)
    View addressEmptyLayout;
    @BindView(R.id.stopDepositTv)
    TextView stopDepositTv;
    @BindView(R.id.banImaRl)
    RelativeLayout banImaRl;
    @BindView(R.id.stopDepositContainer)
    LinearLayout stopDepositContainer;
    @BindView(R.id.selectCurrencyTv)
    TextView selectCurrencyTv;

    /**
     * Holds the memo of the selected address, or an empty string when no memo is required; its
     * copy button copies whatever text it currently shows.
     */
    @BindView(R.id.tv_marking)
    TextView tvMarking;
    @BindView(R.id.tv_marking_copy_button)
    ImageView ivMarkingCopyButton;
    @BindView(R.id.iv_marking_label_tips)
    ImageView ivMarkingLabelTips;
    @BindView(R.id.memoLayout)
    LinearLayout memoLayout;
    @BindView(R.id.copy)
    View copy;
    /**
     * Clicking this opens the account list and then finishes this screen.
     */
    @BindView(R.id.accountSelectRl)
    RelativeLayout mAccountSelectRl;
    @BindView(R.id.accountTypeTv)
    TextView accountTypeTv;
    @BindView(R.id.selectRl)
    RelativeLayout selectRl;
    @BindView(R.id.depositOperationLl)
    LinearLayout depositOperationLl;
    @BindView(R.id.tvMarkingDepositOperationHint_Ll)
    LinearLayout tvMarkingDepositOperationHint_Ll;
    @BindView(R.id.tvMarkingDepositOperationHint)
    TextView tvMarkingDepositOperationHint;
    @BindView(R.id.tv_yas_deposit_hint_tv)
    TextView yasDepositHintTv;
    @BindView(R.id.tv_yas_deposit_operation_hint_ll)
    LinearLayout tvYasDepositOperationHintLl;
    @BindView(R.id.account_select)
    TextView mAccountSelect;

    /**
     * Created in initView. Every loader except the tips request calls show on it, so none of them
     * may run before initView has built it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Position of the current account type in the two-entry SPOT, FUNDING array that the choice
     * dialog shows: 0 for SPOT, 1 for FUNDING.
     */
    private int accountTypeIndex = 0;
    private Dialog cancelDialog;
    /**
     * QR of the selected gateway's deposit address, rebuilt on each showAddress call; the save
     * button composes the share image from it and refuses when it is null or recycled.
     */
    private Bitmap qrCodeBitmap = null;
    /**
     * Built only in the general branch of showAddress, and only when the address carries a
     * nonempty memo.
     */
    private Bitmap memoQrBitmap = null;
    private String assetName = null;
    private String assetFullName = null;
    /**
     * Mirrors isMemoRequired of the selected gateway; showAddress sets it before
     * updateMemoVisibility and the minimum-amount logic read it.
     */
    private boolean hasMemo = false;
    private String assetUuid = null;
    /**
     * Looked up once from MemoTipsProvider by asset name in initView; the memo tips dialog takes
     * its title tag and body message from it.
     */
    private MemoTipsProvider.MemoTip markingInfo = null;
    /**
     * Label drawn under the QR in the share image, built as asset name plus gateway display name
     * in parentheses, for example "XYZ(Main)" for asset XYZ on a gateway shown as Main.
     */
    private String shareText = null;
    /**
     * Every composed share image is kept here after the gallery save so that onDestroy can recycle
     * it.
     */
    private List<Bitmap> savedBitmaps = new ArrayList<>();

    /**
     * Null until the first non-empty address is shown, so loadSubscription must not run before
     * showAddress has set it.
     */
    private String address;
    /**
     * Asset name and gateway display name joined with a hyphen; it is handed to the reminder
     * dialog as its label.
     */
    private String addressLabel;
    /**
     * Taken from the latest subscription state. A click on the reminder row cancels reminderId
     * when this is true and opens the reminder dialog otherwise.
     */
    private boolean subscribed;
    /**
     * Updated only when the state carries a subscription object, so otherwise it keeps the last
     * value seen (0 at first).
     */
    private int reminderId;

    /**
     * Null until onAccountLoaded or onAccountSwitched stores a type; onAccountSwitched compares
     * the new type against it to skip redundant updates.
     */
    private AccountTypeHolder.AccountType accountType;

    /**
     * Reads the asset extras and finishes at once when the name or uuid is missing, which skips
     * layout, binding and every request. Both exits close the create trace with
     * activityCreateEndIns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opens a trace under this class name; each of the two exit paths below ends it.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        assetName = getIntent().getStringExtra("name");
        assetFullName = getIntent().getStringExtra("full_name");
        assetUuid = getIntent().getStringExtra("asset_uuid");
        // TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty one both end
        // the screen here.
        if (TextUtils.isEmpty(assetName) || TextUtils.isEmpty(assetUuid)) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        // The layout and the view binding must come before initView, which touches bound views and
        // starts the requests.
        setContentView(R.layout.activity_deposit);
        ButterKnife.bind(this);
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    /**
     * Listener for the gateway selector. It casts the item to AddressItem, the only type
     * fetchAssetInfo puts in the list handed to setData.
     */
    private kotlin.Unit showAddress(HasAddressId item) {
        AddressItem detailItem = (AddressItem) item;
        // Set before the empty-address check, so the share label follows the selection even when
        // no address exists yet.
        shareText = assetName + "(" + detailItem.name + ")";
        // An empty address value swaps in the placeholder layout, with text built from the asset
        // name and the item id, for example "XYZ-Main". It then returns before any reminder, tips
        // or QR work starts.
        if (TextUtils.isEmpty(detailItem.depositAddress.getValue())) {
            mainContentLayout.setVisibility(View.GONE);
            addressEmptyLayout.setVisibility(View.VISIBLE);
            addressEmptyTv.setText(getString(R.string.deposit_address_creating, assetName + "-" + item.getId()));
            return null;
        }
        mainContentLayout.setVisibility(View.VISIBLE);
        addressEmptyLayout.setVisibility(View.GONE);
        // Must be set before updateMemoVisibility, which reads it to choose which rows to show.
        hasMemo = detailItem.asset.isMemoRequired();
        updateMemoVisibility();
        // address holds the gateway GUID, not the deposit address string. It is the key for the
        // subscription lookup and the reminder dialog, so it must be set before
        // loadSubscription below.
        address = detailItem.asset.getGuid();
        // For example, asset XYZ on a gateway whose display name is Main gives "XYZ-Main".
        addressLabel = assetName + "-" + detailItem.asset.getDisplayName();
        loadSubscription();
        // When deposits are disabled, the address, copy-to-gallery and memo views are hidden and
        // the stop-deposit views are shown instead. When they are enabled, the reverse applies.
        if (detailItem.asset.isDepositEnabled()) {
            stopDepositTv.setVisibility(View.GONE);
            banImaRl.setVisibility(View.GONE);
            stopDepositContainer.setVisibility(View.GONE);
            addressContainer.setVisibility(View.VISIBLE);
            addressTv.setVisibility(View.VISIBLE);
            saveIma.setVisibility(View.VISIBLE);
            // Overrides the memo row set by updateMemoVisibility: shown only when a memo is
            // required and the asset is neither of the two special-cased assets.
            memoLayout.setVisibility(hasMemo && !isMarkingAsset() && !isVcashAsset() ? View.VISIBLE : View.GONE);
        } else {
            stopDepositTv.setVisibility(View.VISIBLE);
            banImaRl.setVisibility(View.VISIBLE);
            stopDepositContainer.setVisibility(View.VISIBLE);
            addressContainer.setVisibility(View.GONE);
            addressTv.setVisibility(View.GONE);
            saveIma.setVisibility(View.GONE);
            memoLayout.setVisibility(View.GONE);
        }
        // Loads the tips for this gateway GUID into tipsContainer. It runs whether or not deposits
        // are enabled.
        requestDepositAddress(detailItem.asset.getGuid());
        // A fixed set of asset names, compared ignoring case, each shows its own prompt string;
        // any other asset hides the prompt row.
        if (assetName.equalsIgnoreCase("HOGE")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_deposit_hoge_prompt_copywriter);
        } else if (assetName.equalsIgnoreCase("KISHU")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_deposit_kishu_prompt_copywriter);
        } else if (assetName.equalsIgnoreCase("WCOM")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_deposit_wcom_prompt_copywriter);
        } else if (assetName.equalsIgnoreCase("BABYDOGE")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_deposit_babydoge_prompt_copywriter);
        } else if (assetName.equalsIgnoreCase("GM")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_deposit_gm_prompt_copywriter);
        } else if (assetName.equalsIgnoreCase("EGX")) {
            accountPromptLl.setVisibility(View.VISIBLE);
            accountPromptTv.setText(R.string.str_deposit_egx_prompt_copywriter);
        } else {
            accountPromptLl.setVisibility(View.GONE);
        }
        // getProtocol holds the gateway's minimum deposit amount. A null or non-numeric string
        // makes the BigDecimal constructor throw. compareTo is used because equals also compares
        // scale: "0.00" compares equal to ZERO this way but would not be equal.
        BigDecimal minAmount = new BigDecimal(detailItem.getProtocol());
        if (minAmount.compareTo(BigDecimal.ZERO) == 0) {
            minDepositAmountLl.setVisibility(View.GONE);
            minDepositAmountBottomLl.setVisibility(View.GONE);
        } else {
            // The top row is shown only when a memo is required; otherwise updateMemoVisibility
            // has already hidden it. The bottom row shows whenever the amount is nonzero.
            if (hasMemo) {
                minDepositAmountLl.setVisibility(View.VISIBLE);
            }
            minDepositAmountBottomLl.setVisibility(View.VISIBLE);
        }
        // Both texts are filled even when their rows are hidden; a minimum of "0.01" for asset XYZ
        // passes "0.01 XYZ" into the format.
        minDepositAmount.setText(getString(R.string.str_min_deposit_amount, detailItem.getProtocol() + " " + assetName));
        minDepositAmountBottom.setText(getString(R.string.str_min_deposit_amount, detailItem.getProtocol() + " " + assetName));
        Address adr = detailItem.depositAddress;
        // The two special-cased assets take their own branches: the address QR and text are set
        // and the operation hint row is shown. The memo text, the memo QR, the qrcodeIv image and
        // the YAS hint row are handled only in the general branch.
        if (isMarkingAsset()) {
            qrCodeBitmap = createQrCode(adr.getValue());
            addressTv.setText(adr.getValue());
            String notes = getString(R.string.str_deposit_operation_hint, assetName);
            tvMarkingDepositOperationHint.setText(notes);
            tvMarkingDepositOperationHint_Ll.setVisibility(View.VISIBLE);
        } else if (isVcashAsset()) {
            qrCodeBitmap = createQrCode(adr.getValue());
            addressTv.setText(adr.getValue());
            String notes = getString(R.string.str_deposit_operation_hint, assetName);
            tvMarkingDepositOperationHint.setText(notes);
            tvMarkingDepositOperationHint_Ll.setVisibility(View.VISIBLE);
        } else {
            qrCodeBitmap = createQrCode(adr.getValue());
            // The memo QR is built only when the address actually carries a memo.
            if (!TextUtils.isEmpty(adr.getMemo())) {
                memoQrBitmap = createQrCode(adr.getMemo());
            }
            addressTv.setText(adr.getValue());
            // Cleared when no memo is required, so the memo copy button would then copy an empty
            // string.
            tvMarking.setText(hasMemo ? adr.getMemo() : "");
            qrcodeIv.setImageBitmap(qrCodeBitmap);
            // The item's code holds the gateway name. A gateway named YAS or EOS (ignoring case)
            // gets its own tip, and any other gateway hides the hint row.
            if (isYasAsset()) {
                String code = detailItem.code;
                if (code.equalsIgnoreCase("YAS")) {
                    yasDepositHintTv.setText(R.string.str_yas_yas_deposit_tip);
                    tvYasDepositOperationHintLl.setVisibility(View.VISIBLE);
                } else if (code.equalsIgnoreCase("EOS")) {
                    yasDepositHintTv.setText(R.string.str_yas_eos_deposit_tip);
                    tvYasDepositOperationHintLl.setVisibility(View.VISIBLE);
                } else {
                    tvYasDepositOperationHintLl.setVisibility(View.GONE);
                }
            } else {
                tvYasDepositOperationHintLl.setVisibility(View.GONE);
            }
        }
        // The comparison with "Ethereum" is case-sensitive. The warning text is set only in that
        // case; otherwise the layout is simply hidden.
        erc20DisableLayout.setVisibility(
                detailItem.asset.getGatewayName().equals("Ethereum") ? View.VISIBLE : View.GONE);
        if (detailItem.asset.getGatewayName().equals("Ethereum")) {
            riskWarningTv.setText(R.string.erc20_contract_disable);
        }
        return null;
    }

    /**
     * Cancelling the shared loading dialog ends the screen, whichever request happened to be
     * running.
     */
    private void onLoadingCancel(DialogInterface dialog) {
        finish();

    }

    /**
     * The instrumentation enter and exit calls must stay paired: the save case returns early, so
     * it calls exit itself before returning.
     */
    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {

            case R.id.back:
                finish();
                break;
            case R.id.history:
                // The history screen receives the uuid and name under "asset_uuid" and
                // "asset_name"; these keys differ from the "name" extra this screen reads.
                startActivity(new Intent(this, RechargeHistoryActivity.class)
                        .putExtra("asset_uuid", assetUuid)
                        .putExtra("asset_name", assetName));
                break;
            // Copies whatever memo text showAddress last set.
            case R.id.tv_marking_copy_button:
                AppUtils.copyToClipboard(this, tvMarking.getText().toString());
                showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT);
                break;
            // Copies the address text as currently shown, which showAddress last set.
            case R.id.copy:
                AppUtils.copyToClipboard(this, addressTv.getText().toString());
                showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT);
                break;
            case R.id.iv_marking_label_tips:
                // The title formats markingInfo.tag into a string resource, and the body is
                // markingInfo.message.
                DialogUtils.showTipsDialog(this, getString(R.string.str_marking_tips_title, markingInfo.tag), markingInfo.message, null);
                break;
            // Refuses with a retry message when no usable QR exists. Otherwise it composes a new
            // bitmap and saves it to the gallery. The composed bitmap is kept for recycling, while
            // qrCodeBitmap itself stays in use.
            case R.id.saveIma:
                if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                    showSuccessMessageRes(R.string.common_try_again, Toast.LENGTH_LONG);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Bitmap bitmap = createShareImage(qrCodeBitmap);
                CommonExtKt.saveImageToGallery(bitmap, this);
                savedBitmaps.add(bitmap);
                break;
            case R.id.iv_close_btn:
                cancelDialog.dismiss();
                break;
            // Toggles on the last loaded state. Cancelling uses the stored reminderId. Otherwise
            // the reminder dialog opens keyed by the gateway GUID with the DEPOSIT_ON type, and
            // its callback reloads the state.
            case R.id.subscribeLl:
                if (subscribed) {
                    cancelSubscription(reminderId);
                } else {
                    new SetReminderDialog(this, address, addressLabel, SubscriptionStatus.SubscribeType.DEPOSIT_ON,
                            () -> onSubscribeChanged()).show();
                }
                break;
            case R.id.selectRl:
                // The array order SPOT then FUNDING must match accountTypeIndex (0 and 1) so the
                // dialog preselects the current type; labels come from getAccountTypeName.
                new SingleChoiceDialog<AccountTypeHolder.AccountType>(this,
                        new AccountTypeHolder.AccountType[]{AccountTypeHolder.AccountType.SPOT, AccountTypeHolder.AccountType.FUNDING},
                        (AccountTypeHolder.AccountType type) -> getAccountTypeName(type),
                        type -> onAccountTypeSelected(type),
                        accountTypeIndex, true).show();
                break;
            case R.id.accountSelectRl:
                // Opens the account list with operationType 1 and then finishes this screen.
                Intent intent = new Intent(this, AccountListActivity.class);
                intent.putExtra("operationType", 1);
                startActivity(intent);
                finish();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    /**
     * Any type other than the two offered in the dialog yields an empty label.
     */
    private String getAccountTypeName(AccountTypeHolder.AccountType type) {
        if (type == AccountTypeHolder.AccountType.SPOT) {
            return getString(R.string.exchange_account_str);
        } else if (type == AccountTypeHolder.AccountType.FUNDING) {
            return getString(R.string.str_fund_account);
        }
        return "";
    }

    /**
     * Goes straight to the server; the label and index change only after the switch succeeds, in
     * onAccountSwitched.
     */
    private kotlin.Unit onAccountTypeSelected(AccountTypeHolder.AccountType type) {
        requestAccountSwitch(type);
        return null;
    }


    private kotlin.Unit onSubscribeChanged() {
        loadSubscription();
        return null;
    }

    /**
     * Shows the shared dialog, deletes the reminder on the io scheduler and handles the result on
     * the main thread.
     */
    private void cancelSubscription(int reminderId) {
        loadingDialog.show();
        // doFinally dismisses the dialog after either success or error. The chain is handed to
        // addDisposable.
        addDisposable(Single.create((SingleOnSubscribe<Object>) e -> DepositActivity.sendCancelSubscription(reminderId, e))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideCancelLoading)
                .subscribe(this::onCancelSubscribed, this::onCancelError));

    }

    /**
     * Blocking delete call. It emits only if the subscriber is still attached. An exception from
     * the call escapes this method, and Single.create turns it into onError.
     */
    private static void sendCancelSubscription(int reminderId, SingleEmitter e) throws Exception {
        JaltanoApi.getInstance().deleteSubscription(reminderId);
        if (!e.isDisposed()) {
            e.onSuccess("success");
        }
    }

    private void hideCancelLoading() throws Exception {
        loadingDialog.dismiss();
    }


    /**
     * Reloads the state afterwards so that the button text, the subscribed flag and reminderId
     * match the server.
     */
    private void onCancelSubscribed(Object msg) throws Exception {
        showSuccessMessage(getString(R.string.str_cancel_success), Toast.LENGTH_SHORT);
        loadSubscription();
    }

    /**
     * The token-expiry handler sees the error first; when it reports the error as handled, no
     * toast is shown.
     */
    private void onCancelError(Throwable error) throws Exception {
        if (TokenExpiryHandler.handleTokenExpiry(error)) {
            return;
        }
        ErrorToaster.showError(error, this, null);
    }


    /**
     * Called from showAddress once address is set, after a cancel, and from the reminder dialog
     * callback.
     */
    private void loadSubscription() {
        loadingDialog.show();
        addDisposable(Single.create((SingleOnSubscribe<SubscriptionStatus>) e -> fetchSubscription(e))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideSubscriptionLoading)
                .subscribe(this::onSubscriptionLoaded, this::onSubscriptionError));
    }

    /**
     * Reads the address field when the task runs on the io thread, so it uses the GUID current at
     * that moment.
     */
    private void fetchSubscription(SingleEmitter e) throws Exception {
        SubscriptionStatus status = JaltanoApi.getInstance().getSubscriptionState(address, SubscriptionStatus.SubscribeType.DEPOSIT_ON);
        if (!e.isDisposed()) {
            e.onSuccess(status);
        }
    }

    private void hideSubscriptionLoading() throws Exception {
        loadingDialog.dismiss();
    }


    /**
     * The state label appears only while subscribed, and the button text switches between cancel
     * and set-reminder.
     */
    private void onSubscriptionLoaded(SubscriptionStatus status) throws Exception {
        subscribed = status.getState().isSubscribed();
        if (status.getState().getSubscription() != null) {
            reminderId = status.getState().getSubscription().getId();
        }

        if (status.getState().isSubscribed()) {
            subscribeStateTv.setVisibility(View.VISIBLE);
            subscribeTv.setText(getString(R.string.str_cancel));
        } else {
            subscribeStateTv.setVisibility(View.GONE);
            subscribeTv.setText(getString(R.string.str_set_reminders));
        }
    }

    private void onSubscriptionError(Throwable error) throws Exception {
        if (TokenExpiryHandler.handleTokenExpiry(error)) {
            return;
        }
        ErrorToaster.showError(error, this, null);

    }

    /**
     * Only delegates to switchAccountRemote; both user picks and onAccountLoaded come through
     * here.
     */
    private void requestAccountSwitch(AccountTypeHolder.AccountType accountType) {
        switchAccountRemote(accountType);
    }


    /**
     * Posts the chosen type on the io scheduler. The success handler receives the type captured
     * here, not anything from the response.
     */
    private void switchAccountRemote(AccountTypeHolder.AccountType accountType) {
        loadingDialog.show();
        addDisposable(Single.create((SingleOnSubscribe<Object>) e -> sendSwitchAccount(accountType, e))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideSwitchLoading)
                .subscribe(o -> onAccountSwitched(accountType, o), this::onAccountSwitchError));

    }

    /**
     * Wraps the type in an AccountTypeHolder and sends it for this asset's uuid. The "success"
     * string is a placeholder value that the handler ignores.
     */
    private void sendSwitchAccount(AccountTypeHolder.AccountType accountType, SingleEmitter e) throws Exception {
        AccountTypeHolder accountTypeHolder = new AccountTypeHolder(accountType);
        JaltanoApi.getInstance().updateDepositChannel(assetUuid, accountTypeHolder);
        if (!e.isDisposed()) {
            e.onSuccess("success");
        }
    }

    private void hideSwitchLoading() throws Exception {
        loadingDialog.dismiss();
    }

    /**
     * Skips when the type equals the stored one. For example, onAccountLoaded stores SPOT and then
     * requests a switch to SPOT; on success this returns at once because the label and index are
     * already set.
     */
    private void onAccountSwitched(AccountTypeHolder.AccountType accountType, Object o) throws Exception {
        if (this.accountType != null && this.accountType == accountType) {
            return;
        }
        this.accountType = accountType;
        if (accountType == AccountTypeHolder.AccountType.SPOT) {
            accountTypeTv.setText(getString(R.string.exchange_account_str));
            accountTypeIndex = 0;
        } else if (this.accountType == AccountTypeHolder.AccountType.FUNDING) {
            accountTypeTv.setText(getString(R.string.str_fund_account));
            accountTypeIndex = 1;
        }

    }

    /**
     * Error code 40021 shows a fixed account-detail message as a long toast. Every other HTTP code
     * and every non-HTTP error goes to ErrorToaster with an empty string rather than null.
     */
    private void onAccountSwitchError(Throwable error) throws Exception {
        if (TokenExpiryHandler.handleTokenExpiry(error)) {
            return;
        }
        if (error instanceof HttpStatusException) {
            HttpStatusException exception = (HttpStatusException) error;
            int code = exception.getErrorCode();
            if (code != 40021) {
                ErrorToaster.showError(error, DepositActivity.this, "");
            } else {
                showSuccessMessageRes(R.string.account_asset_detail_to_account_error, Toast.LENGTH_LONG);
            }
        } else {
            ErrorToaster.showError(error, DepositActivity.this, "");
        }

    }


    /**
     * Started from initView at the same time as loadAssetInfo, using the same loading dialog.
     */
    private void loadAccount() {
        loadingDialog.show();
        addDisposable(Single.create((SingleOnSubscribe<AccountTypeHolder>) e -> fetchAccount(e))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideAccountLoading)
                .subscribe(this::onAccountLoaded, this::onAccountError));

    }

    /**
     * Blocking read of this asset's deposit channel on the io scheduler.
     */
    private void fetchAccount(SingleEmitter e) throws Exception {
        AccountTypeHolder accountTypeHolder = JaltanoApi.getInstance().getDepositChannels(assetUuid);

        if (!e.isDisposed()) {
            e.onSuccess(accountTypeHolder);
        }
    }

    private void hideAccountLoading() throws Exception {
        loadingDialog.dismiss();
    }


    /**
     * Stores the type from the server with its label and index, then sends that type back through
     * requestAccountSwitch. For a type that is neither SPOT nor FUNDING the fields are left
     * untouched and the current accountType is passed on.
     */
    private void onAccountLoaded(AccountTypeHolder accountTypeHolder) throws Exception {
        if (accountTypeHolder.getAccountType() == AccountTypeHolder.AccountType.SPOT) {
            accountType = AccountTypeHolder.AccountType.SPOT;
            accountTypeTv.setText(getString(R.string.exchange_account_str));
            accountTypeIndex = 0;
        } else if (accountTypeHolder.getAccountType() == AccountTypeHolder.AccountType.FUNDING) {
            accountType = AccountTypeHolder.AccountType.FUNDING;
            accountTypeTv.setText(getString(R.string.str_fund_account));
            accountTypeIndex = 1;
        }
        requestAccountSwitch(accountType);
    }

    /**
     * Same handling as the other loaders: token expiry first, then a generic error toast.
     */
    private void onAccountError(Throwable error) throws Exception {
        if (TokenExpiryHandler.handleTokenExpiry(error)) {
            return;
        }
        ErrorToaster.showError(error, this, null);
    }

    /**
     * No-op hook for the tips chain's doOnSubscribe. Unlike the other loaders, the tips request
     * shows no loading dialog.
     */
    private static void onTipsSubscribed(Disposable disposable) throws Exception {

    }

    /**
     * No-op hook for the tips chain's doFinally.
     */
    private static void onTipsCleared() throws Exception {

    }

    //分享图片的样式
    private Bitmap createShareImage(Bitmap qr) {
        // Draws on a 375 by 510 dp canvas. A gradient fills the top 375 by 415 dp. A white rounded
        // 244 dp square starts 72 dp from the top and holds the QR. The label sits below it, and a
        // white strip with the logo fills the bottom 95 dp.
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        Bitmap bitmap = Bitmap.createBitmap((int) dpToPxFloat(375), (int) dpToPxFloat(510), Bitmap.Config.ARGB_8888);
        Paint bgCpaint = new Paint();
        //添加渐变色
        LinearGradient linearGradient = new LinearGradient(0, 0, dpToPxFloat(375), dpToPxFloat(415), Color.parseColor("#BE88FF"), Color.parseColor("#764DFF"), Shader.TileMode.CLAMP);
        bgCpaint.setShader(linearGradient);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, dpToPxFloat(375), dpToPxFloat(415), bgCpaint);

        float qrTopPX = dpToPxFloat(72);
        float qrHeightPx = dpToPxFloat(244);
        float qrWidthPx = qrHeightPx;
        float cornerPx = dpToPxFloat(4);
        Paint qrC = new Paint();
        qrC.reset();
        qrC.setColor(Color.parseColor("#FFFFFF"));
        // Centred horizontally: the left edge is (375 - 244) / 2 = 65.5 dp and the right edge
        // 309.5 dp; the square runs from 72 to 316 dp vertically.
        RectF rectF = new RectF((dpToPxFloat(375) - qrWidthPx) / 2.0f, qrTopPX, (dpToPxFloat(375) - qrWidthPx) / 2.0f + qrWidthPx, qrTopPX + qrHeightPx);
        //画圆角
        canvas.drawRoundRect(rectF, cornerPx, cornerPx, qrC);

        //将二维码图片画入bitmap
        float qrMargin = dpToPxFloat(16);
        // The QR is scaled into the square inset by 16 dp on each side, covering 81.5 to 293.5 dp
        // across and 88 to 300 dp down, a 212 dp square; the int casts truncate the pixel edges.
        canvas.drawBitmap(qr, null, new Rect((int) ((dpToPxFloat(375) - qrWidthPx) / 2.0f + qrMargin), (int) (qrMargin + qrTopPX), (int) ((dpToPxFloat(375) - qrWidthPx) / 2.0f + qrWidthPx - qrMargin), (int) (qrTopPX + qrHeightPx - qrMargin)), null);


        //画出币种+名称
        Rect textRect = new Rect();
        Paint namePaint = new Paint();
        // nameTop is 316 dp, the bottom of the white square; with the 40 dp margin the text is
        // centred on 356 dp.
        float nameTop = qrTopPX + qrHeightPx;
        float nameMargin = dpToPxFloat(40);
        namePaint.reset();
        namePaint.setColor(Color.parseColor("#FFFFFF"));
        namePaint.setTextSize(spToPx(18));
        namePaint.setTypeface(tf);
        // shareText comes from the latest showAddress call.
        String txt = shareText;
        namePaint.getTextBounds(txt, 0, txt.length(), textRect);
        // Half the measured width is subtracted from the 187.5 dp midpoint to centre horizontally.
        // Adding half the height and subtracting the midpoint of the bounds' top and bottom (top
        // is negative above the baseline) turns the vertical centre into a baseline.
        canvas.drawText(txt, (int) (dpToPxFloat(375) / 2f - textRect.width() / 2), nameTop + nameMargin + textRect.height() / 2 - (textRect.top + textRect.bottom) / 2, namePaint);


        //画白色矩形
        Paint white = new Paint();
        white.reset();
        white.setColor(Color.parseColor("#FFFFFF"));
        float whiteHeight = dpToPxFloat(95);
        // The strip runs from 415 dp to 510 dp, starting exactly where the gradient ends.
        float whiteRealHeight = dpToPxFloat(510) - whiteHeight;
        canvas.drawRect(0, whiteRealHeight, dpToPxFloat(375), dpToPxFloat(510), white);

        //画底部logo
        int logoWidth = 152;
        Bitmap logo = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_save_qcode_bigone);
        // The logo is 152 dp wide and centred, so its left edge is (375 - 152) / 2 = 111.5 dp. It
        // spans 440 to 489 dp vertically, 49 dp tall.
        Rect logoRect = new Rect((int) ((dpToPxFloat(375) - dpToPxFloat(logoWidth)) / 2), (int) (dpToPxFloat(510) - dpToPxFloat(70)), (int) ((dpToPxFloat(375) - dpToPxFloat(logoWidth)) / 2 + dpToPxFloat(logoWidth)), (int) (dpToPxFloat(510) - dpToPxFloat(21)));
        canvas.drawBitmap(logo, null, logoRect, null);

        canvas.save();
        canvas.restore();
        // The logo is decoded on every call and recycled once drawn; the returned bitmap stays
        // alive and is tracked by the caller.
        logo.recycle();
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        // Recycles each composed share image once, skipping null and already-recycled entries; the
        // QR bitmaps are not in this list.
        super.onDestroy();
        for (Bitmap bm : savedBitmaps) {
            if (bm == null || bm.isRecycled()) {
                continue;
            }
            bm.recycle();
        }
    }

    /**
     * scaledDensity includes the user's font scale, and adding 0.5 rounds before the int cast. For
     * example, 18 sp at scale 2.75 gives 49.5 + 0.5 = 50 px.
     */
    public int spToPx(float sp) {
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key straight to the superclass without changing its behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Encodes the value as a QR square of 200 dp converted to pixels with zero margin, so the
     * bitmap size follows screen density.
     */
    private Bitmap createQrCode(String value) {
        return new com.mylhyl.zxing.scanner.encode.QREncode.Builder(this)
                .setContents(value)
                .setSize(AppUtils.dpToPx(this, 200))
                .setMargin(0)
                .build()
                .encodeAsBitmap();
    }

    /**
     * Sets up icons, backgrounds and listeners, builds the loading dialog and then starts the two
     * loaders. The selector listener is attached before loadAssetInfo can deliver any data.
     */
    private void initView() {
        mAccountSelect.setText(assetName);
        // Computed once here; the tips dialog reads it on every click.
        markingInfo = new MemoTipsProvider(this).getTips(assetName);
        back.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white));
        history.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_deposit_history));
        arrowIv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_arrow_right_grey_small));

        GradientDrawable subscribeBg = new GradientDrawable();
        subscribeBg.setShape(GradientDrawable.LINE);
        // A LINE shape with a 1 dp stroke in the theme's b1_blue colour, with 2 dp dashes and 2 dp
        // gaps.
        subscribeBg.setStroke(UiUtilsKt.dpToPx(1), AppUtils.resolveThemeColor(this, R.attr.b1_blue), dpToPxFloat(2), dpToPxFloat(2));
        subscribeView.setBackground(subscribeBg);


        back.setOnClickListener(this);
        history.setOnClickListener(this);
        copy.setOnClickListener(this);
        ivMarkingCopyButton.setOnClickListener(this);
        ivMarkingLabelTips.setOnClickListener(this);
        mAccountSelectRl.setOnClickListener(this);
        saveIma.setOnClickListener(this);
        // The regular hint and the memo hint below both use the same operation-hint string
        // formatted with the asset name.
        tvRegularDepositTip.setText(getString(R.string.str_deposit_operation_hint, assetName));
        selectRl.setOnClickListener(this);
        subscribeLl.setOnClickListener(this);
        typeSelectView.setAssetSymbol(assetName);
        typeSelectView.setOnItemSelectedListener(this::showAddress);
        if (hasMemo) {
            ((RelativeLayout.LayoutParams) typeSelectView.getLayoutParams()).bottomMargin = AppUtils.dpToPx(this, 16);
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFFFFFFFF);
        gd.setCornerRadius(AppUtils.dpToPx(this, 6));
        qrcodeIv.setBackground(gd);
        // A single drawable instance serves as the background for both the address text and the
        // memo text.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppUtils.resolveThemeColor(this, R.attr.b1_background));
        bg.setCornerRadius(AppUtils.dpToPx(this, 3));
        addressTv.setBackground(bg);
        tvMarking.setBackground(bg);

        // One dialog is shared by every request. loadAssetInfo and loadAccount both show it, and
        // the first to finish dismisses it. Outside touches cannot cancel it, but a cancel
        // finishes the activity.
        loadingDialog = new LoadingDialog(this, getString(R.string.str_loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(this::onLoadingCancel);
        // An empty string fills the format argument of the deposit title.
        depositTv.setText(getString(R.string.str_deposit_with_what, ""));
        tvMarkingDepositOperationHint_Ll.setVisibility(View.GONE);
        tvMarkingDepositOperationHint.setGravity(Gravity.LEFT);
        tvMarkingDepositOperationHint.setText(getString(R.string.str_deposit_operation_hint, assetName));

        // Both requests start together. Asset info fills the gateway selector, and loadAccount
        // loads the account type.
        loadAssetInfo();
        loadAccount();
    }

    /**
     * Its errors go to onAccountLoadError, which also disables both copy buttons.
     */
    private void loadAssetInfo() {
        loadingDialog.show();
        addDisposable(Single.create((SingleOnSubscribe<List<Object>>) e -> fetchAssetInfo(e))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideAssetLoading)
                .subscribe(this::bindAssetInfo, this::onAccountLoadError));

    }

    /**
     * Runs two blocking calls in sequence on the io scheduler. Each address is paired with the
     * first gateway config whose gateway name matches exactly; addresses with no match are
     * dropped, and the break keeps one item per address. For example, addresses on gateways A and
     * C with bindings A and B yield one item, for A.
     */
    private void fetchAssetInfo(SingleEmitter e) throws Exception {
        List<Object> result = new ArrayList<>();
        WalletAsset account = JaltanoApi.getInstance().getAsset(assetUuid);
        List<Address> addresses = JaltanoApi.getInstance().getAssetAddresses(assetUuid);
        List<AddressItem> addressList = new ArrayList<>();
        for (Address address : addresses) {
            for (AssetConfig asset : account.getBindingGateways()) {
                if (address.getGatewayName().equals(asset.getGatewayName())) {
                    AddressItem addressItem = new AddressItem(address, asset);
                    // code takes the gateway name, name the display name, protocol the minimum
                    // deposit amount and network the GUID.
                    addressItem.code = asset.getGatewayName();
                    addressItem.name = asset.getDisplayName();
                    addressItem.protocol = asset.getMinDepositAmount();
                    addressItem.network = asset.getGuid();
                    addressList.add(addressItem);
                    break;
                }
            }
        }
        // Order matters: bindAssetInfo reads index 0 as WalletAsset and index 1 as the address list.
        result.add(account);
        result.add(addressList);
        if (!e.isDisposed()) {
            e.onSuccess(result);
        }

    }

    private void hideAssetLoading() throws Exception {
        loadingDialog.dismiss();
    }


    /**
     * Casts index 1 to the item list. An empty list shows a long message and disables both copy
     * buttons; the selector then receives no data and showAddress never runs.
     */
    private void bindAssetInfo(List<Object> account) throws Exception {
        WalletAsset walletAsset = (WalletAsset) account.get(0);
        // The coin icon is chosen from the default and white logos according to the current theme.
        CommonExtKt.loadCoinIcon(symbolIv, UiUtilsKt.pickByTheme(
                walletAsset.getLogo().getDefaultLogo(), walletAsset.getLogo().getWhiteLogo())
        );
        accountNameTv.setText(walletAsset.getName());
        List<AddressItem> addressList = (List<AddressItem>) account.get(1);
        if (addressList.isEmpty()) {
            showSuccessMessageRes(R.string.deposit_address_unavailable, Toast.LENGTH_LONG);
            copy.setEnabled(false);
            ivMarkingCopyButton.setEnabled(false);
        } else {
            typeSelectView.setData(addressList);
        }
    }

    /**
     * The copy buttons are disabled before the token check, so even a token-expiry error leaves
     * them disabled.
     */
    private void onAccountLoadError(Throwable error) throws Exception {
        copy.setEnabled(false);
        ivMarkingCopyButton.setEnabled(false);
        if (TokenExpiryHandler.handleTokenExpiry(error)) {
            return;
        }
        ErrorToaster.showError(error, this, null);
    }


    /**
     * Fetches tips for the given gateway GUID. Each gateway selection starts a new fetch, and the
     * response is rendered by showTips.
     */
    private void requestDepositAddress(String id) {
        addDisposable(Single.create((SingleOnSubscribe<TipsResponse>) e -> DepositActivity.fetchTips(id, e))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(DepositActivity::onTipsSubscribed)
                .doFinally(DepositActivity::onTipsCleared)
                .subscribe(this::showTips, this::onDepositAddressError));
    }

    private static void fetchTips(String id, SingleEmitter e) throws Exception {
        // Tips are requested for the deposit-address page, keyed by the gateway GUID.
        TipsResponse tips = JaltanoApi.getInstance().getTips(TipsResponse.TipPage.DEPOSIT_ADDRESS_PAGE, id);
        if (!e.isDisposed()) {
            e.onSuccess(tips);
        }
    }

    /**
     * The container is cleared first, so an empty response leaves no tips on screen.
     */
    private void showTips(TipsResponse response) throws Exception {
        tipsContainer.removeAllViews();
        if (response.getTips().isEmpty()) {
            return;
        }
        for (int i = 0; i < response.getTips().size(); i++) {
            // Inflated without a parent, so the item root's layout params are not applied. Items
            // replace the tips of the previously shown gateway.
            View tipsLayout = getLayoutInflater().inflate(R.layout.view_withdraw_deposit_tips_item, null,
                    false);
            TextView tipsTv = tipsLayout.findViewById(R.id.tipsTv);
            // Each list entry is cast to TipsResponse.Tip to read its content text.
            tipsTv.setText(((TipsResponse.Tip) response.getTips().get(i)).getContent());
            tipsContainer.addView(tipsLayout);
        }
    }

    /**
     * Token expiry is handled first; any other error is shown as a toast.
     */
    private void onDepositAddressError(Throwable error) throws Exception {
        if (TokenExpiryHandler.handleTokenExpiry(error)) {
            return;
        }
        ErrorToaster.showError(error, this, null);


    }

    /**
     * With a memo required: the operation hint and deposit operation rows show, the bottom row
     * hides, and the memo row shows unless the asset is one of the two special cases. Without a
     * memo the reverse applies, and the top minimum-amount row is hidden as well. showAddress
     * calls this before its own minimum-amount logic, which may show that row again.
     */
    private void updateMemoVisibility() {
        if (hasMemo) {
            tvMarkingDepositOperationHint_Ll.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.GONE);
            depositOperationLl.setVisibility(View.VISIBLE);
            memoLayout.setVisibility(View.VISIBLE);
            if (isMarkingAsset() || isVcashAsset()) {
                memoLayout.setVisibility(View.GONE);
            }
        } else {
            tvMarkingDepositOperationHint_Ll.setVisibility(View.GONE);
            minDepositAmountLl.setVisibility(View.GONE);
            bottom.setVisibility(View.VISIBLE);
            depositOperationLl.setVisibility(View.GONE);
            memoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the configured broker name equals one fixed value and the asset name,
     * upper-cased by toUpperCaseUs, is GRIN.
     */
    private boolean isMarkingAsset() {
        return AppConfigLoader.INSTANCE.getBrokerName().equals("bigone") &&
                AppUtils.toUpperCaseUs(assetName).equals("GRIN");
    }

    /**
     * Same broker check, but for the asset name VCASH.
     */
    private boolean isVcashAsset() {
        return AppConfigLoader.INSTANCE.getBrokerName().equals("bigone") &&
                AppUtils.toUpperCaseUs(assetName).equals("VCASH");
    }

    /**
     * Same broker check, for YAS; it selects the gateway-specific hint in showAddress.
     */
    private boolean isYasAsset() {
        return AppConfigLoader.INSTANCE.getBrokerName().equals("bigone") &&
                AppUtils.toUpperCaseUs(assetName).equals("YAS");
    }

    /**
     * Pairs one deposit Address with the gateway AssetConfig it matched in fetchAssetInfo, plus
     * copied fields read by showAddress.
     */
    private class AddressItem implements HasAddressId {
        Address depositAddress;
        String name;
        String code;
        String protocol;
        String network;
        AssetConfig asset;

        AddressItem(Address depositAddress, AssetConfig asset) {
            this.depositAddress = depositAddress;
            this.asset = asset;
        }

        /**
         * The gateway display name serves as the id; showAddress places it in the placeholder text
         * for an empty address.
         */
        @Override
        public String getId() {
            return name;
        }

        /**
         * Despite the name, this holds the gateway's minimum deposit amount string, copied in
         * fetchAssetInfo.
         */
        public String getProtocol() {
            return protocol;
        }
    }


    /**
     * Wraps the superclass call with instrumentation begin and end markers so the restart timing
     * covers it.
     */
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Resume timing brackets the superclass call in the same way.
     */
    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Records the start with the application state monitor before the superclass call and ends the
     * start trace after it.
     */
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
}
