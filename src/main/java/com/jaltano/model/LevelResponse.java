/*
 * Level data nested two deep: the "level" key holds a LevelProgress with the total score, and that
 * object's own "level" key holds the current LevelTier. The nested types are static with public
 * fields, so callers read them directly.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class LevelResponse {

    @SerializedName("level")
    private LevelProgress level;

    public LevelProgress getLevel() {
        return level;
    }

    /**
     * end_score is text, so comparing it with totalScore needs both parsed first.
     */
    public static class LevelTier {
        @SerializedName("title")
        public String title;
        @SerializedName("logo_url")
        public String logoUrl;
        @SerializedName("end_score")
        public String endScore;
    }

    public static class LevelProgress {
        @SerializedName("total_score")
        public String totalScore;
        @SerializedName("level")
        public LevelTier level;
    }

}
