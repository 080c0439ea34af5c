/*
 * Describes one wallet asset as Gson parses it: ids, name, logo, scale, flags, gateways, payments,
 * withdrawal fee and gateway bindings. The flags and scale use wrapper types, so each is null when
 * its key is absent. hasBoundGateway scans the bindings for one that allows withdrawal. A note can
 * be attached after parsing, and AssetType names the same seven account kinds as the lists in
 * AssetCategories.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WalletAsset implements Serializable {

    @SerializedName("contract_address")
    private String contractAddress;

    @SerializedName("default_gateway")
    private Gateway defaultGateway;

    @SerializedName("gateways")
    private List<Gateway> gateways;

    /**
     * Boxed so a missing key gives null rather than false; callers unboxing these getters must
     * check for null first.
     */
    @SerializedName("is_fiat")
    private Boolean fiat;

    @SerializedName("is_stub")
    private Boolean stub;

    @SerializedName("is_memo_required")
    private Boolean memoRequired;

    @SerializedName("logo")
    private Logo logo;

    @SerializedName("name")
    private String name;

    @SerializedName("payments")
    private List<Object> payments;

    @SerializedName("scale")
    private Integer scale;

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("withdrawal_fee")
    private String withdrawalFee;

    @SerializedName("binding_gateways")
    private List<AssetConfig> bindingGateways;

    /**
     * Has no SerializedName, so Gson maps it under the key note; setNote also lets callers set it
     * after parsing.
     */
    private String note;

    public Gateway getDefaultGateway() {
        return defaultGateway;
    }

    public Boolean getStub() {
        return stub;
    }

    public Boolean getMemoRequired() {
        return memoRequired;
    }

    /**
     * True as soon as any binding reports withdrawal enabled; a null or empty list, or one with
     * none enabled, gives false. The result is boxed but never null.
     */
    public Boolean hasBoundGateway() {
        if (bindingGateways != null) {
            for (AssetConfig config : bindingGateways) {
                if (config.isWithdrawalEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Logo getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public Integer getScale() {
        return scale;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getUuid() {
        return uuid;
    }

    public List<AssetConfig> getBindingGateways() {
        return bindingGateways;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Labels the output Asset and leaves out binding gateways and note.
     */
    @Override
    public String toString() {
        return "\n" +
                "class " + "Asset {\n" +
                "  " +
                "contractAddress: " + contractAddress + "\n" +
                "  " +
                "defaultGateway: " + defaultGateway + "\n" +
                "  " +
                "gateways: " + gateways + "\n" +
                "  " +
                "isFiat: " + fiat + "\n" +
                "  " +
                "isStub: " + stub + "\n" +
                "  " +
                "isMemoRequired: " + memoRequired + "\n" +
                "  " +
                "logo: " + logo + "\n" +
                "  " +
                "name: " + name + "\n" +
                "  " +
                "payments: " + payments + "\n" +
                "  " +
                "scale: " + scale + "\n" +
                "  " +
                "symbol: " + symbol + "\n" +
                "  " +
                "uuid: " + uuid + "\n" +
                "  " +
                "withdrawalFee: " + withdrawalFee + "\n" +
                "}\n";
    }

    public enum AssetType {
        FUND,
        SPOT,
        OTC,
        COFFER,
        MARGIN,
        CONTRACT,
        MIXIN,
    }
}
