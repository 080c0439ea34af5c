/*
 * Wraps the onboarding screen Gson reads from the JSON: an image URL, activation and expiry times,
 * and a language code. The language code is the only field with a setter, so it can be changed
 * after parsing.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Onboarding {

    @SerializedName("onboarding_screen")
    private OnboardingScreen onboardingScreen;

    public OnboardingScreen getOnboardingScreen() {
        return onboardingScreen;
    }

    public static class OnboardingScreen {

        @SerializedName("image_url")
        private String imageUrl;

        /**
         * Either date stays null when its key is absent, so callers comparing against the current
         * time must handle null.
         */
        @SerializedName("activated_at")
        private Date activatedAt;

        @SerializedName("expired_at")
        private Date expiredAt;

        @SerializedName("_language_code")
        private String languageCode;


        public String getImageUrl() {
            return imageUrl;
        }

        public Date getActivatedAt() {
            return activatedAt;
        }

        public Date getExpiredAt() {
            return expiredAt;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }
    }

}
