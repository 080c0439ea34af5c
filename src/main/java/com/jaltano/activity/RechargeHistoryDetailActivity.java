/*
 * Shows the details of one deposit or withdrawal record passed in through the launching intent.
 * onCreate does all the setup: it binds the views, reads an int "status" extra and a serialized
 * TransferRecord extra, then fills in the amount, time, type, fee, confirmation status, txid row,
 * memo and account label, hiding the rows that do not apply. onClick reads the same record from
 * the recharge field, so onCreate must run first. Taps on either copy control copy the record's
 * network value, and the schedule button passes the record's address to ActivityNavigator. The
 * lifecycle overrides wrap the superclass calls in instrumentation hooks.
 */
package com.jaltano.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.app.AppTheme;
import com.jaltano.model.AccountTypeHolder;
import com.jaltano.model.Deposit;
import com.jaltano.model.TransferRecord;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;

import java.text.SimpleDateFormat;
import java.util.Locale;

import one.big.R;

public class RechargeHistoryDetailActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.title)
    TextView titleTv;
    @BindView(R.id.amount)
    TextView amountTv;
    @BindView(R.id.time)
    TextView timeTv;
    @BindView(R.id.type)
    TextView typeTv;
    @BindView(R.id.fee)
    TextView feeTv;
    @BindView(R.id.status)
    TextView statusTv;
    @BindView(R.id.target_address)
    TextView targetAddressTv;
    @BindView(R.id.txid)
    TextView txidTv;
    @BindView(R.id.note)
    TextView noteTv;
    @BindView(R.id.copy)
    View copy;
    @BindView(R.id.target_address_container)
    View targetAddressContainer;
    @BindView(R.id.amount_unit)
    TextView amountUnit;
    @BindView(R.id.note_container)
    View noteContainer;
    @BindView(R.id.fee_container)
    View feeContainer;
    @BindView(R.id.bottom_container)
    View bottomContainer;
    @BindView(R.id.copy_txid)
    TextView copyTxid;
    @BindView(R.id.check_schedule)
    TextView checkSchedule;
    @BindView(R.id.accountTv)
    TextView accountTv;

    /**
     * Set once in onCreate from the intent and read again in onClick for the copy and open-address
     * actions.
     */
    private TransferRecord recharge = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation, including layout inflation,
        // is measured until activityCreateEndIns at the end of this method.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history_detail);
        ButterKnife.bind(this);
        // The back arrow drawable is white by default, so in the light theme it is tinted gray to
        // stay visible on a light background.
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT){
            back.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_back_arrow_left_white, getResources().getColor(R.color.gray_A8B4BF_light),true));
        }
        back.setOnClickListener(this);

        // A missing extra yields -1. Any value other than 0, including -1, takes the withdrawal
        // layout below, but the switch gives an empty type label for it.
        int status = getIntent().getIntExtra("status", -1);
        // The launching intent must carry a TransferRecord under "recharge", because the next line
        // dereferences it with no null check.
        recharge = (TransferRecord) getIntent().getSerializableExtra("recharge");
        // The amount is formatted using the record's serial number as the precision argument. The
        // sign is added separately below.
        String amount = CommonExtKt.formatTruncatedDecimal(recharge.getAmount(), recharge.getSerialNumber(), true);
        // A deposit (0) hides the fee, target-address and note rows and shows a "+" amount. Every
        // other status shows those rows and a "-" amount. For example, status 1 with an amount of
        // 5 shows "-5".
        if (status == 0) { // 充值
            feeContainer.setVisibility(View.GONE);
            targetAddressContainer.setVisibility(View.GONE);
            noteContainer.setVisibility(View.GONE);
            amountTv.setText("+" + amount);
        } else { // 提现
            feeContainer.setVisibility(View.VISIBLE);
            targetAddressContainer.setVisibility(View.VISIBLE);
            noteContainer.setVisibility(View.VISIBLE);
            amountTv.setText("-" + amount);
        }

        // Only statuses 0 and 1 get a label. Any other status leaves type empty, so the title and
        // the type row get an empty label.
        String type = "";
        switch (status) {
            case 0:
                type = getString(R.string.str_deposit);
                break;
            case 1:
                type = getString(R.string.str_withdraw);
                break;
        }

        titleTv.setText(getString(R.string.str_recharge_detail, type));
        // The date pattern comes from a string resource, so each translation sets its own format,
        // and the current default locale is used for names such as months.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.str_recharge_detail_time_format), Locale.getDefault());
        timeTv.setText(sdf.format(recharge.getCreatedAt()));
        // Confirmed records get the internal label appended inside full-width parentheses,
        // matching the Chinese-style punctuation of the resource strings.
        typeTv.setText(type + (recharge.isConfirmed() ? "（" + getString(R.string.str_recharge_internal) + "）" : ""));
        amountUnit.setText(recharge.getName());
        // The fee row shows the formatted fee (or zero if there is none), then a space, then the
        // record's txHash value. It uses the same serial-number precision as the amount.
        feeTv.setText(CommonExtKt.formatTruncated(AppUtils.toPlainStringOrZero(recharge.getFee()), recharge.getSerialNumber(), true) + " " + recharge.getTxHash());
        if (recharge.getDirection() == TransferRecord.TransferType.DEPOSIT) {
            // Progress is only shown for pending deposits that have both block numbers and a
            // positive blockIndex. Everything else, including all withdrawals, shows the reason
            // text instead.
            if (recharge.getSide() == Deposit.DepositState.PENDING && recharge.getBlockHeight() != null && recharge.getBlockIndex() != null && recharge.getBlockIndex() > 0) {
                // The count is capped at one less than the target, so a pending deposit never
                // reads as complete. With height 3 and index 12 this gives min(3, 11) = 3, shown
                // as "3 / 12". With height 15 it gives min(15, 11) = 11, shown as "11 / 12".
                long confirmedCount = Math.min(recharge.getBlockHeight(), recharge.getBlockIndex() - 1);
                statusTv.setText(confirmedCount + " / " + recharge.getBlockIndex());
            } else {
                statusTv.setText(recharge.getReason());
            }
        } else {
            statusTv.setText(recharge.getReason());
        }
        targetAddressTv.setText(recharge.getExplorerUrl());
        // With no network value there is nothing to copy, so the txid row shows "-" and both the
        // copy icon and the bottom container are hidden.
        if (TextUtils.isEmpty(recharge.getNetwork())) {
            txidTv.setText("-");
            txidTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
            copy.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
        } else {
            txidTv.setText(recharge.getNetwork());
            txidTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
            txidTv.setOnClickListener(this);
            copy.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
        }
        // These listeners are attached in both branches. A hidden copy view simply cannot be
        // tapped, and both copy controls copy the same network value in onClick.
        copy.setOnClickListener(this);
        copyTxid.setOnClickListener(this);

        if (!TextUtils.isEmpty(recharge.getMemo())) {
            noteTv.setText(recharge.getMemo());
        } else {
            noteTv.setText("-");
        }
        checkSchedule.setOnClickListener(this);
        // The schedule button is enabled only when both address and network are non-empty and the
        // address starts with "http". A value starting with "https" also passes this prefix check.
        if (TextUtils.isEmpty(recharge.getAddress()) || TextUtils.isEmpty(recharge.getNetwork())) {
            checkSchedule.setEnabled(false);
        } else {
            if (recharge.getAddress().startsWith("http")) {
                checkSchedule.setEnabled(true);
            } else {
                checkSchedule.setEnabled(false);
            }
        }
        // Account types other than SPOT and FUNDING leave accountTv with whatever text the layout
        // gives it.
        if (recharge.getTxType() == AccountTypeHolder.AccountType.SPOT) {
            accountTv.setText(R.string.exchange_account_str);
        } else if (recharge.getTxType() == AccountTypeHolder.AccountType.FUNDING) {
            accountTv.setText(R.string.str_fund_account);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Each click is bracketed by instrumentation enter and exit calls, and ids that match no case
     * do nothing between them.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.copy:
            case R.id.copy_txid:
                // Copies the network value, the same text shown in the txid row, and then shows a
                // success message whose second argument is 0.
                AppUtils.copyToClipboard(this, recharge.getNetwork());
                showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0);
                break;
            case R.id.check_schedule:
                ActivityNavigator.openWebUrl((Activity) this, recharge.getAddress());
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This and the following lifecycle overrides only call the superclass, surrounded by
     * instrumentation begin and end hooks or state notifications.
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
