/*
 * Builds locale records by hand from an org.json JSONObject rather than through Gson. fromJson is
 * the only way to fill the fields, which have getters but no setters.
 */
package com.jaltano.model;

import org.json.JSONObject;

public class LocaleInfo {
    private int id;
    private int index;
    private String reqKey;
    private String name;
    private String currencySymbol;
    private String languageCode;

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getReqKey() {
        return reqKey;
    }

    public String getName() {
        return name;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns null for null input. Otherwise every key is read with an opt method, so a missing or
     * non-numeric id or index becomes 0 and a missing string key becomes an empty string; no
     * exception is thrown.
     */
    public static LocaleInfo fromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        LocaleInfo info = new LocaleInfo();
        info.id = jsonObject.optInt("id");
        info.index = jsonObject.optInt("index");
        info.reqKey = jsonObject.optString("req_key");
        info.name = jsonObject.optString("name");
        info.currencySymbol = jsonObject.optString("currency_symbol");
        info.languageCode = jsonObject.optString("language_code");
        return info;
    }
}
