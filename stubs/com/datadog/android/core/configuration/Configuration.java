// Stand-in for the Datadog Android SDK 1.x (com.datadoghq:dd-sdk-android), which no registry
// serves: initialisation, user info, RUM monitor and the OkHttp hooks, recording what the app
// hands it in memory (nothing is sent anywhere).
package com.datadog.android.core.configuration;

import com.datadog.android.rum.tracking.ActivityViewTrackingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Configuration {
    public final boolean logsEnabled;
    public final boolean tracesEnabled;
    public final boolean crashReportsEnabled;
    public final boolean rumEnabled;
    public final boolean trackInteractions;
    public final ActivityViewTrackingStrategy viewTrackingStrategy;
    public final List<String> firstPartyHosts;

    private Configuration(Builder b) {
        logsEnabled = b.logsEnabled;
        tracesEnabled = b.tracesEnabled;
        crashReportsEnabled = b.crashReportsEnabled;
        rumEnabled = b.rumEnabled;
        trackInteractions = b.trackInteractions;
        viewTrackingStrategy = b.viewTrackingStrategy;
        firstPartyHosts = Collections.unmodifiableList(new ArrayList<>(b.firstPartyHosts));
    }

    public static final class Builder {
        private final boolean logsEnabled;
        private final boolean tracesEnabled;
        private final boolean crashReportsEnabled;
        private final boolean rumEnabled;
        private boolean trackInteractions;
        private ActivityViewTrackingStrategy viewTrackingStrategy;
        private List<String> firstPartyHosts = new ArrayList<>();

        public Builder(boolean logsEnabled, boolean tracesEnabled, boolean crashReportsEnabled, boolean rumEnabled) {
            this.logsEnabled = logsEnabled;
            this.tracesEnabled = tracesEnabled;
            this.crashReportsEnabled = crashReportsEnabled;
            this.rumEnabled = rumEnabled;
        }

        public Builder trackInteractions() {
            trackInteractions = true;
            return this;
        }

        public Builder useViewTrackingStrategy(ActivityViewTrackingStrategy strategy) {
            viewTrackingStrategy = strategy;
            return this;
        }

        public Builder setFirstPartyHosts(List<String> hosts) {
            firstPartyHosts = new ArrayList<>(hosts);
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
