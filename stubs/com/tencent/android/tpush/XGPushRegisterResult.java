// Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves: a local
// push client that registers the device with a generated token and keeps accounts and tags on the
// device, so the app's push code runs without the vendor service.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
