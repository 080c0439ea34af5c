/*
 * Describes one balance record: the WalletAsset it concerns, amount and balance strings, a
 * timestamp, and the reason for the record. The reason comes at two levels of detail: a broad
 * ReasonType, and a finer remark inside a nested Reason object. Gson fills every field. There are
 * no setters, and the asset is exposed only through toString.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class CofferAssetDetail implements Serializable, Cloneable {
    @SerializedName("asset")
    private WalletAsset asset;
    @SerializedName("amount")
    private String amount;
    @SerializedName("balance")
    private String balance;
    @SerializedName("timestamp")
    private Date timestamp;
    /**
     * When reason_type is absent or JSON null, getReasonType returns null, and a switch over that
     * null value throws NullPointerException, so check for null first.
     */
    @SerializedName("reason_type")
    private ReasonType reasonType;
    @SerializedName("reason")
    private Reason reason;

    /**
     * Labels the field reason_type and puts quotes around the Date timestamp, so this text is
     * meant for reading rather than for parsing back.
     */
    @Override
    public String toString() {
        return "CofferAssetDetail{" +
                "asset=" + asset +
                ", amount='" + amount + '\'' +
                ", balance='" + balance + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", reason_type=" + reasonType +
                ", reason=" + reason +
                '}';
    }

    public String getAmount() {
        return amount;
    }

    public String getBalance() {
        return balance;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ReasonType getReasonType() {
        return reasonType;
    }

    public Reason getReason() {
        return reason;
    }

    /**
     * The constants carry no SerializedName, so Gson matches them by exact name against the JSON
     * string, and a renamed constant no longer matches the same input.
     */
    public enum ReasonType {
        TRANSFER, PROFIT, DAMAGES, PAYMENT, REDEMPTION, INITIALIZE, INVEST, REFUND, BORROW, PAYBACK, BURST, COLLATERAL, LOTTERY, DEBIT, REBASE, FEE
    }

    /**
     * Wraps the remark in its own object to match a nested JSON shape such as {"remark":
     * "TRANSFER_IN"}; getReason is null when that object is absent.
     */
    public static class Reason {
        @SerializedName("remark")
        private RemarkType remark;

        public RemarkType getRemark() {
            return remark;
        }

        @Override
        public String toString() {
            return "reason{" +
                    "remark=" + remark +
                    '}';
        }

        /**
         * The closing brace of this enum sits on the TRANSFER_FROM_FUNDING line, so a new constant
         * must be added before that line, and the previous last constant needs a trailing comma.
         */
        public enum RemarkType {
            TRANSFER_IN, // 转入
            TRANSFER_OUT, // 转出
            POS_PROFIT, // 收益
            POS_EXIT, // 平仓
            POS_QUICK_EXIT, // 一键平仓
            BEAR_INVEST, // 做空投资
            BEAR_SETTLE, // 做空结算
            BEAR_PROFIT, // 做空收益
            LOTTERY_REWARD, // 推广活动奖励
            MIXIN_CANCEL_FEE, // MIXIN取消提现费
            MIXIN_PROFIT, // 空气币收益
            WEALTH_FIXED_PROFIT, // 定期收益
            WEALTH_DEMAND_PROFIT, // 活期收益
            DEBIT_BORROW, // 加仓借款
            DEBIT_DAMAGES, // 借款违约补偿
            DEBIT_PRINCIPAL, // 借款本金
            DEBIT_INTEREST, // 借款利息
            DEBIT_PAYBACK, // 主动还款
            DEBIT_BURST, // 强制还款
            DEBIT_BURST_REFUND, // 爆仓返还
            DEBIT_BURST_DAMAGES, // 爆仓补偿
            DEBIT_BURST_INTEREST, // 爆仓利息
            DEBIT_BURST_PRINCIPAL, // 爆仓本金
            DEBIT_BURST_FEE, // 爆仓费用
            LOTTERY_LEADER_REWARD, // 领导人奖励
            LOTTERY_MEMBER_REWARD, // 成员奖励
            ACCOUNT_REBASE, // 账户的rebase
            POS_EXIT_FEE, // 平仓手续费
            TPT_PROFIT, // 矿池收益
            TRANSFER_TO_SPOT, //  转入交易账户
            TRANSFER_FROM_SPOT, // 转出交易账户
            TRANSFER_TO_MARGIN, // 转入杠杆账户
            TRANSFER_FROM_MARGIN, // 转出杠杆账户
            TRANSFER_TO_OTC, // 转入otc账户
            TRANSFER_FROM_OTC, // 转出otc账户
            TRANSFER_TO_CONTRACT, // 转入期货账户
            TRANSFER_FROM_CONTRACT, // 转出期货账户
            TRANSFER_TO_FUNDING, // 转入funding账户
            TRANSFER_FROM_FUNDING } // 转出funding账户

    }
}
