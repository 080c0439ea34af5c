/*
 * Keeps two BigDecimal values that are never null: both start at zero and each BigDecimal setter
 * maps null to zero. The string setters parse their text, report any parse failure through
 * AppUtils.handleError and fall back to zero, then pass the result through the BigDecimal setter.
 */
package com.jaltano.model;

import com.jaltano.util.AppUtils;

import java.math.BigDecimal;

public class DecimalPair {
    private BigDecimal firstValue = BigDecimal.ZERO;
    private BigDecimal secondValue = BigDecimal.ZERO;

    public void setFirstValue(BigDecimal firstValue) {
        this.firstValue = firstValue == null ? BigDecimal.ZERO : firstValue;
    }

    /**
     * For example, "1.50" stores 1.50, while "abc" or a null string throws inside the try block
     * and stores zero.
     */
    public void setFirstValue(String value) {
        BigDecimal result;
        try {
            result = new BigDecimal(value);
        } catch (Exception e) {
            AppUtils.handleError(e);
            result = BigDecimal.ZERO;
        }
        this.setFirstValue(result);
    }

    public BigDecimal getFirstValue() {
        return firstValue;
    }

    public void setSecondValue(BigDecimal secondValue) {
        this.secondValue = secondValue == null ? BigDecimal.ZERO : secondValue;
    }

    public void setSecondValue(String value) {
        BigDecimal result;
        try {
            result = new BigDecimal(value);
        } catch (Exception e) {
            AppUtils.handleError(e);
            result = BigDecimal.ZERO;
        }
        this.setSecondValue(result);
    }

    public BigDecimal getSecondValue() {
        return secondValue;
    }
}
