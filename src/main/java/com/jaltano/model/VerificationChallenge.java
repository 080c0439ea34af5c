/*
 * Holds a challenge id and its config, a complexity level and an ordered list of actions, both
 * read from JSON into enums.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VerificationChallenge {

    @SerializedName("id")
    private String id;

    @SerializedName("config")
    private ChallengeConfig config;

    public String getId() {
        return id;
    }

    public ChallengeConfig getConfig() {
        return config;
    }

    public static class ChallengeConfig {
        @SerializedName("complexity")
        private ChallengeComplexity complexity;

        /**
         * List order follows the JSON array; an unknown action name becomes a null element.
         */
        @SerializedName("sequence")
        private List<ChallengeAction> sequence;

        public enum ChallengeComplexity {
            EASY,
            NORMAL,
            HARD,
            HELL,
        }

        public enum ChallengeAction {
            BLINK,
            MOUTH,
            NOD,
            YAW
        }


        public ChallengeComplexity getComplexity() {
            return complexity;
        }

        public List<ChallengeAction> getSequence() {
            return sequence;
        }


    }
}
