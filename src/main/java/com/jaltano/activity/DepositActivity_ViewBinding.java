/*
 * Wires the deposit screen's layout into a DepositActivity and later releases it. The constructor
 * looks up each view id under the given root view, checks its type and stores it straight into a
 * field of the activity, so those fields must be reachable from this package and are set only once
 * this object is built. unbind nulls every field the constructor set and drops the target, after
 * which a second unbind call fails. Nothing here inflates layouts or reads data; it only assigns
 * and clears references.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.danielstudio.lib.ditto.DittoTextView;
import com.jaltano.ui.withdraw.AddressTypeSelectView;

import one.big.R;

/**
 * Implements Unbinder so the owner can release all bound views with one unbind call; one instance
 * serves one activity.
 */
public class DepositActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields are filled; it is non-null from construction until the first unbind,
     * and that null or non-null state is what unbind uses to tell a first call from a repeat.
     */
    private DepositActivity target;

    /**
     * Takes the activity to fill and the root view to search. Every lookup is required, so if the
     * layout lacks any listed id or gives it another type, construction throws and only the fields
     * bound before that lookup are set.
     */
    public DepositActivity_ViewBinding(DepositActivity depositActivity, View view) {
        this.target = depositActivity;
        // The quoted text names the field and is used only in the error message, so a missing id
        // reports which field failed. The field name need not match the id: depositTv comes from
        // deposit_name and yasDepositHintTv from tv_yas_deposit_operation_hint, so renaming a
        // layout id means changing the R.id here, not the field.
        depositActivity.back = Utils.findRequiredViewAsType(view, R.id.back, "field 'back'", ImageView.class);
        depositActivity.depositTv = Utils.findRequiredViewAsType(view, R.id.deposit_name, "field 'depositTv'", TextView.class);
        depositActivity.history = Utils.findRequiredViewAsType(view, R.id.history, "field 'history'", ImageView.class);
        // The stored type can be a project view class such as AddressTypeSelectView; the cast
        // check fails if the layout declares any other class at this id.
        depositActivity.typeSelectView = Utils.findRequiredViewAsType(view, R.id.typeSelectedView, "field 'typeSelectView'", AddressTypeSelectView.class);
        depositActivity.qrcodeIv = Utils.findRequiredViewAsType(view, R.id.qrcode, "field 'qrcodeIv'", ImageView.class);
        depositActivity.addressTv = Utils.findRequiredViewAsType(view, R.id.address, "field 'addressTv'", TextView.class);
        // findRequiredView checks only that the id exists and stores the result as a plain View
        // with no cast, so the field has to be declared as View.
        depositActivity.copy = Utils.findRequiredView(view, R.id.copy, "field 'copy'");
        depositActivity.ivMarkingLabelTips = Utils.findRequiredViewAsType(view, R.id.iv_marking_label_tips, "field 'ivMarkingLabelTips'", ImageView.class);
        depositActivity.ivMarkingCopyButton = Utils.findRequiredViewAsType(view, R.id.tv_marking_copy_button, "field 'ivMarkingCopyButton'", ImageView.class);
        depositActivity.tvMarking = Utils.findRequiredViewAsType(view, R.id.tv_marking, "field 'tvMarking'", TextView.class);
        depositActivity.tvMarkingDepositOperationHint = Utils.findRequiredViewAsType(view, R.id.tv_marking_deposit_operation_hint, "field 'tvMarkingDepositOperationHint'", TextView.class);
        depositActivity.yasDepositHintTv = Utils.findRequiredViewAsType(view, R.id.tv_yas_deposit_operation_hint, "field 'yasDepositHintTv'", TextView.class);
        depositActivity.bottom = Utils.findRequiredViewAsType(view, R.id.bottom, "field 'bottom'", LinearLayout.class);
        depositActivity.tvRegularDepositTip = Utils.findRequiredViewAsType(view, R.id.regular_deposit_tip, "field 'tvRegularDepositTip'", TextView.class);
        depositActivity.mAccountSelectRl = Utils.findRequiredViewAsType(view, R.id.accountSelectRl, "field 'mAccountSelectRl'", RelativeLayout.class);
        depositActivity.mAccountSelect = Utils.findRequiredViewAsType(view, R.id.accountSelect, "field 'mAccountSelect'", TextView.class);
        depositActivity.minDepositAmount = Utils.findRequiredViewAsType(view, R.id.min_deposit_amount, "field 'minDepositAmount'", TextView.class);
        depositActivity.minDepositAmountBottom = Utils.findRequiredViewAsType(view, R.id.min_deposit_amount_bottom, "field 'minDepositAmountBottom'", TextView.class);
        // mainContentLayout, addressEmptyLayout and erc20DisableLayout are also bound as plain
        // View, so the container class used for them in the layout can change without touching
        // these lines.
        depositActivity.mainContentLayout = Utils.findRequiredView(view, R.id.mainContentLayout, "field 'mainContentLayout'");
        depositActivity.addressEmptyLayout = Utils.findRequiredView(view, R.id.addressEmptyLayout, "field 'addressEmptyLayout'");
        depositActivity.addressEmptyTv = Utils.findRequiredViewAsType(view, R.id.addressEmptyTv, "field 'addressEmptyTv'", TextView.class);
        depositActivity.symbolIv = Utils.findRequiredViewAsType(view, R.id.symbolIv, "field 'symbolIv'", ImageView.class);
        depositActivity.accountNameTv = Utils.findRequiredViewAsType(view, R.id.accountNameTv, "field 'accountNameTv'", TextView.class);
        depositActivity.arrowIv = Utils.findRequiredViewAsType(view, R.id.arrowIv, "field 'arrowIv'", ImageView.class);
        depositActivity.selectCurrencyTv = Utils.findRequiredViewAsType(view, R.id.selectCurrencyTv, "field 'selectCurrencyTv'", TextView.class);
        depositActivity.memoLayout = Utils.findRequiredViewAsType(view, R.id.memoLayout, "field 'memoLayout'", LinearLayout.class);
        // saveIma must be a DittoTextView in the layout; the cast check rejects any other class.
        depositActivity.saveIma = Utils.findRequiredViewAsType(view, R.id.saveIma, "field 'saveIma'", DittoTextView.class);
        depositActivity.minDepositAmountBottomLl = Utils.findRequiredViewAsType(view, R.id.min_deposit_amount_bottom_ll, "field 'minDepositAmountBottomLl'", LinearLayout.class);
        depositActivity.tvYasDepositOperationHintLl = Utils.findRequiredViewAsType(view, R.id.tv_yas_deposit_operation_hint_ll, "field 'tvYasDepositOperationHintLl'", LinearLayout.class);
        depositActivity.tvMarkingDepositOperationHint_Ll = Utils.findRequiredViewAsType(view, R.id.tv_marking_deposit_operation_hint_ll, "field 'tvMarkingDepositOperationHint_Ll'", LinearLayout.class);
        depositActivity.minDepositAmountLl = Utils.findRequiredViewAsType(view, R.id.min_deposit_amount_ll, "field 'minDepositAmountLl'", LinearLayout.class);
        depositActivity.depositOperationLl = Utils.findRequiredViewAsType(view, R.id.deposit_operation_ll, "field 'depositOperationLl'", LinearLayout.class);
        depositActivity.erc20DisableLayout = Utils.findRequiredView(view, R.id.erc20DisableLayout, "field 'erc20DisableLayout'");
        depositActivity.selectRl = Utils.findRequiredViewAsType(view, R.id.selectRl, "field 'selectRl'", RelativeLayout.class);
        depositActivity.accountTypeTv = Utils.findRequiredViewAsType(view, R.id.accountTypeTv, "field 'accountTypeTv'", TextView.class);
        depositActivity.riskWarningTv = Utils.findRequiredViewAsType(view, R.id.riskWarningTv, "field 'riskWarningTv'", TextView.class);
        depositActivity.accountPromptLl = Utils.findRequiredViewAsType(view, R.id.accountPromptLl, "field 'accountPromptLl'", LinearLayout.class);
        depositActivity.accountPromptTv = Utils.findRequiredViewAsType(view, R.id.accountPromptTv, "field 'accountPromptTv'", TextView.class);
        depositActivity.tipsContainer = Utils.findRequiredViewAsType(view, R.id.tipsContainer, "field 'tipsContainer'", LinearLayout.class);
        depositActivity.stopDepositTv = Utils.findRequiredViewAsType(view, R.id.stopDepositTv, "field 'stopDepositTv'", TextView.class);
        depositActivity.banImaRl = Utils.findRequiredViewAsType(view, R.id.banImaRl, "field 'banImaRl'", RelativeLayout.class);
        depositActivity.stopDepositContainer = Utils.findRequiredViewAsType(view, R.id.stopDepositContainer, "field 'stopDepositContainer'", LinearLayout.class);
        depositActivity.addressContainer = Utils.findRequiredViewAsType(view, R.id.addressContainer, "field 'addressContainer'", FrameLayout.class);
        depositActivity.subscribeStateTv = Utils.findRequiredViewAsType(view, R.id.subscribeStateTv, "field 'subscribeStateTv'", TextView.class);
        depositActivity.subscribeTv = Utils.findRequiredViewAsType(view, R.id.subscribeTv, "field 'subscribeTv'", TextView.class);
        depositActivity.subscribeView = Utils.findRequiredView(view, R.id.subscribeView, "field 'subscribeView'");
        depositActivity.subscribeLl = Utils.findRequiredViewAsType(view, R.id.subscribeLl, "field 'subscribeLl'", LinearLayout.class);
    }

    /**
     * Clears the bindings so the activity no longer holds view references; callers must invoke it
     * at most once per instance.
     */
    @Override
    public void unbind() {
        DepositActivity depositActivity = this.target;
        // A null target means unbind already ran, and the call falls through to the exception
        // below.
        if (depositActivity != null) {
            // Nulling the target first is what sends a later call to the exception, and it also
            // drops this object's own reference to the activity.
            this.target = null;
            // Fields are cleared in the same order they were bound, one line for each field the
            // constructor sets; a field added to the constructor needs a matching line here or it
            // keeps its view after unbind.
            depositActivity.back = null;
            depositActivity.depositTv = null;
            depositActivity.history = null;
            depositActivity.typeSelectView = null;
            depositActivity.qrcodeIv = null;
            depositActivity.addressTv = null;
            depositActivity.copy = null;
            depositActivity.ivMarkingLabelTips = null;
            depositActivity.ivMarkingCopyButton = null;
            depositActivity.tvMarking = null;
            depositActivity.tvMarkingDepositOperationHint = null;
            depositActivity.yasDepositHintTv = null;
            depositActivity.bottom = null;
            depositActivity.tvRegularDepositTip = null;
            depositActivity.mAccountSelectRl = null;
            depositActivity.mAccountSelect = null;
            depositActivity.minDepositAmount = null;
            depositActivity.minDepositAmountBottom = null;
            depositActivity.mainContentLayout = null;
            depositActivity.addressEmptyLayout = null;
            depositActivity.addressEmptyTv = null;
            depositActivity.symbolIv = null;
            depositActivity.accountNameTv = null;
            depositActivity.arrowIv = null;
            depositActivity.selectCurrencyTv = null;
            depositActivity.memoLayout = null;
            depositActivity.saveIma = null;
            depositActivity.minDepositAmountBottomLl = null;
            depositActivity.tvYasDepositOperationHintLl = null;
            depositActivity.tvMarkingDepositOperationHint_Ll = null;
            depositActivity.minDepositAmountLl = null;
            depositActivity.depositOperationLl = null;
            depositActivity.erc20DisableLayout = null;
            depositActivity.selectRl = null;
            depositActivity.accountTypeTv = null;
            depositActivity.riskWarningTv = null;
            depositActivity.accountPromptLl = null;
            depositActivity.accountPromptTv = null;
            depositActivity.tipsContainer = null;
            depositActivity.stopDepositTv = null;
            depositActivity.banImaRl = null;
            depositActivity.stopDepositContainer = null;
            depositActivity.addressContainer = null;
            depositActivity.subscribeStateTv = null;
            depositActivity.subscribeTv = null;
            depositActivity.subscribeView = null;
            depositActivity.subscribeLl = null;
            return;
        }
        // Reached on any repeat call: unbind followed by unbind throws here on the second call, so
        // callers that might release twice must guard it themselves.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
