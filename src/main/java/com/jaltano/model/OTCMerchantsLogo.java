package com.jaltano.model;

import java.io.Serializable;

/**
 * An asset's symbol with its two logo URLs (default and white theme) and a description, built by
 * the merchant screens from the OTC accounts and passed between them as a Serializable extra.
 * token is the symbol; fullName is the description.
 */
public class OTCMerchantsLogo implements Serializable {
    private final String symbol;
    private final String logoDefault;
    private final String logoWhitet;
    private final String desc;

    public OTCMerchantsLogo(String symbol, String logoDefault, String logoWhitet, String desc) {
        this.symbol = symbol;
        this.logoDefault = logoDefault;
        this.logoWhitet = logoWhitet;
        this.desc = desc;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getToken() {
        return symbol;
    }

    public String getLogoDefault() {
        return logoDefault;
    }

    public String getLogoWhitet() {
        return logoWhitet;
    }

    public String getDesc() {
        return desc;
    }

    public String getFullName() {
        return desc;
    }
}
