/*
 * Maps a balance response into one object per account section: total, funding, spot, OTC, coffer,
 * margin and contract. Each section exposes its amount as an unparsed string. Gson fills the
 * nested objects from the matching JSON keys and the getters return them unchanged, so a section
 * missing from the response comes back as null and callers must check it before reading its
 * amount. Only the total section reads its amount from the key balance; every other section reads
 * total_balance.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 余额统一总结实体类
 * 该类用于存储用户的余额信息，包括总余额、资金账户、现货账户、OTC账户、保险箱账户、杠杆账户和合约账户。
 */
public class BalanceSummary {

    /**
     * 总余额信息
     */
    @SerializedName("total")
    private TotalBalance total;

    /**
     * 资金账户余额信息
     */
    @SerializedName("funding")
    private FundingBalance funding;

    /**
     * 现货账户余额信息
     */
    @SerializedName("spot")
    private SpotBalance spot;

    /**
     * OTC账户余额信息
     */
    @SerializedName("otc")
    private OtcBalance otc;

    /**
     * 保险箱账户余额信息
     */
    @SerializedName("coffer")
    private CofferBalance coffer;

    /**
     * 杠杆账户余额信息
     */
    @SerializedName("margin")
    private MarginBalance margin;

    /**
     * 合约账户余额信息
     */
    @SerializedName("contract")
    private ContractBalance contract;

    /**
     * Returns the overall total section, whose amount comes from the key balance rather than the
     * total_balance key used by the per-account sections.
     */
    public TotalBalance getTotal() {
        return total;
    }

    public FundingBalance getFunding() {
        return funding;
    }

    public SpotBalance getSpot() {
        return spot;
    }

    public OtcBalance getOtc() {
        return otc;
    }

    public CofferBalance getCoffer() {
        return coffer;
    }

    public MarginBalance getMargin() {
        return margin;
    }

    public ContractBalance getContract() {
        return contract;
    }

    /**
     * Each account section below wraps a single string amount read from total_balance. The value
     * is kept as text, so any arithmetic needs the caller to parse it first, for example into a
     * BigDecimal.
     */
    public class ContractBalance {
        @SerializedName("total_balance")
        private String totalBalance;

        public String getTotalBalance() {
            return totalBalance;
        }
    }

    public class MarginBalance {
        /**
         * 杠杆账户总余额，字符串格式。
         */
        @SerializedName("total_balance")
        private String totalBalance;

        /**
         * 获取杠杆账户总余额
         *
         * @return 当前杠杆账户的总余额
         */
        public String getTotalBalance() {
            return totalBalance;
        }

    }

    public class CofferBalance {
        /**
         * 保险箱账户总余额，字符串格式。
         */
        @SerializedName("total_balance")
        private String totalBalance;

        /**
         * 获取保险箱账户总余额
         *
         * @return 当前保险箱账户的总余额
         */
        public String getTotalBalance() {
            return totalBalance;
        }
    }

    public class OtcBalance {
        @SerializedName("total_balance")
        private String totalBalance;

        public String getTotalBalance() {
            return totalBalance;
        }
    }

    public class SpotBalance {
        @SerializedName("total_balance")
        private String totalBalance;

        public String getTotalBalance() {
            return totalBalance;
        }
    }

    public class FundingBalance {
        /**
         * 资金账户总余额，字符串格式。
         */
        @SerializedName("total_balance")
        private String totalBalance;

        /**
         * 获取资金账户总余额
         *
         * @return 当前资金账户的总余额
         */
        public String getTotalBalance() {
            return totalBalance;
        }
    }

    /**
     * Unlike the account sections, this one maps its amount from the key balance, so a response
     * that sends total_balance here leaves the value null.
     */
    public class TotalBalance {
        /**
         * 资产总额，字符串格式。
         */
        @SerializedName("balance")
        private String balance;

        /**
         * 获取资产总额
         *
         * @return 当前用户的资产总额
         */
        public String getBalance() {
            return balance;
        }
    }
}
