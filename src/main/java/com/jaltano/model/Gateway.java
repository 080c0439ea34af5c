/*
 * Describes one gateway by kind, name, uuid and required confirmation count. Every field type is
 * itself Serializable, so the whole object can be written with Java serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Gateway implements Serializable {
    @SerializedName("kind")
    private GatewayKind kind;

    @SerializedName("name")
    private String name;

    /**
     * An Integer rather than an int, so a missing key yields null, and the getter's result must be
     * null-checked before unboxing.
     */
    @SerializedName("required_confirmations")
    private Integer requiredConfirmations;

    @SerializedName("uuid")
    private String uuid;

    public enum GatewayKind {
        BANK, CHAIN
    }

    public Integer getRequiredConfirmations() {
        return requiredConfirmations;
    }

    @Override
    public String toString() {
        return "\nclass Gateway {\n" +
                "  kind: " + kind + "\n" +
                "  name: " + name + "\n" +
                "  requiredConfirmations: " + requiredConfirmations + "\n" +
                "  uuid: " + uuid + "\n" +
                "}\n";
    }
}
