/*
 * Gson reads the "tips" array into a list of Tip objects, each holding one text content, and
 * TipPage names two pages.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TipsResponse {
    @SerializedName("tips")
    private List<Tip> tips;

    public List<Tip> getTips() {
        return tips;
    }

    public class Tip {
        @SerializedName("content")
        private String content;

        public String getContent() {
            return content;
        }
    }

    public enum TipPage{
        DEPOSIT_ADDRESS_PAGE, WITHDRAWAL_FORM
    }
}
