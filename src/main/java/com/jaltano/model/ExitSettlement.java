/*
 * Describes what an exit yields: the asset symbol, an exit damage figure, the principal returned,
 * and two lists of per-symbol profits. Every amount stays a JSON string, so callers choose their
 * own decimal parsing. ExpireProfit and ExitProfit have the same shape but are separate types, so
 * a list of one cannot be used where the other is expected.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExitSettlement {

    @SerializedName("asset_symbol")
    private String assetSymbol;

    @SerializedName("exit_damage")
    private String exitDamage;

    /**
     * The principal returned on exit, in assetSymbol.
     */
    @SerializedName("amount")
    private String amount;

    /**
     * Each list is null when its key is absent and empty when the JSON sends [], so check for null
     * before iterating.
     */
    @SerializedName("expire_profits")
    private List<ExpireProfit> expireProfits;

    @SerializedName("exit_profits")
    private List<ExitProfit> exitProfits;

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public String getExitDamage() {
        return exitDamage;
    }

    public String getAmount() {
        return amount;
    }

    public List<ExpireProfit> getExpireProfits() {
        return expireProfits;
    }

    public List<ExitProfit> getExitProfits() {
        return exitProfits;
    }

    public static class ExpireProfit {
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("amount")
        private String amount;

        public String getSymbol() {
            return symbol;
        }

        public String getAmount() {
            return amount;
        }
    }

    public static class ExitProfit {
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("amount")
        private String amount;

        public String getSymbol() {
            return symbol;
        }

        public String getAmount() {
            return amount;
        }
    }
}
