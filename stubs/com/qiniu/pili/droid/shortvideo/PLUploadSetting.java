// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the upload settings.
package com.qiniu.pili.droid.shortvideo;

public class PLUploadSetting {
    private boolean httpsEnabled = true;

    public PLUploadSetting setHttpsEnabled(boolean enabled) {
        httpsEnabled = enabled;
        return this;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }
}
