/*
 * Holds the warnings Gson reads from the JSON: a list of Warning entries, each carrying only a
 * content string.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WarningList {
    @SerializedName("warnings")
    private List<Warning> warnings;

    public List<Warning> getWarnings() {
        return warnings;
    }

    public class Warning {
        @SerializedName("content")
        private String content;

        public String getContent() {
            return content;
        }
    }
}
