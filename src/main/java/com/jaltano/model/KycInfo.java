/*
 * Holds KYC data parsed by Gson: nation, name, document number, basic and advanced acceptance
 * times, a state, a reasons list and two flags. The class is Serializable, so every field type,
 * including the list Gson fills, must stay serializable.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class KycInfo implements Serializable {

    @SerializedName("nation")
    private String nation;
    @SerializedName("basic_accepted_at")
    private Date basicAcceptedAt;
    @SerializedName("advanced_accepted_at")
    private Date advancedAcceptedAt;
    @SerializedName("name")
    private String name;
    @SerializedName("doc_number")
    private String docNumber;
    @SerializedName("state")
    private KycState state;
    @SerializedName("reasons")
    private List<String> reasons;
    /**
     * Primitive booleans, so a missing is_invalid or liveness_verifiable key reads as false.
     */
    @SerializedName("is_invalid")
    private boolean invalid;
    @SerializedName("liveness_verifiable")
    private boolean livenessVerifiable;

    public String getNation() {
        return nation;
    }

    public Date getBasicAcceptedAt() {
        return basicAcceptedAt;
    }

    public Date getAdvancedAcceptedAt() {
        return advancedAcceptedAt;
    }

    public String getName() {
        return name;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public KycState getState() {
        return state;
    }

    public List<String> getReasons() {
        return reasons;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean isLivenessVerifiable() {
        return livenessVerifiable;
    }

    /**
     * The ADV_ constants parallel SUBMITTED, ACCEPTED and REJECTED, just as advancedAcceptedAt
     * sits beside basicAcceptedAt. A state string not listed here deserializes to null.
     */
    public enum KycState {
        PENDING,
        SUBMITTED,
        ACCEPTED,
        REJECTED,
        ADV_SUBMITTED,
        ADV_ACCEPTED,
        ADV_REJECTED;
    }
}
