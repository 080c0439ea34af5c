/*
 * Wraps the investment_profits list of InvestSummary records. The getter returns null when the key
 * is absent, and toString delegates through the list to each record's own toString.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InvestmentProfits {

    @SerializedName("investment_profits")
    private List<InvestSummary> investmentProfits;

    public List<InvestSummary> getInvestmentProfits() {
        return investmentProfits;
    }

    @Override
    public String toString() {
        return "InvestimentProfits{" +
                "investimentProfits=" + investmentProfits +
                '}';
    }
}
