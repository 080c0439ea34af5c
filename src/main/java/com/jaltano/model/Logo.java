/*
 * Holds two logo strings, a default one and a white one; the JSON key default is a Java keyword
 * and cannot be a field name, so SerializedName maps it to defaultLogo.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Logo implements Serializable {

    @SerializedName("default")
    private String defaultLogo;

    @SerializedName("white")
    private String whiteLogo;

    public String getDefaultLogo() {
        return defaultLogo;
    }

    public String getWhiteLogo() {
        return whiteLogo;
    }

    /**
     * Prints a multi-line block that starts with a newline, in the same layout as Market and
     * Order.
     */
    @Override
    public String toString() {
        return "\n" +
                "class Logo {\n" +
                "  default: " + defaultLogo + "\n" +
                "  white: " + whiteLogo + "\n" +
                "}\n";
    }
}
