/*
 * Keeps domain data and OTC order polling in step with the app's state. When the app returns after
 * a long absence, it sends the user to a verification page. Polling starts on launch and on every
 * foreground return, and stops on background and on exit.
 */
package com.jaltano.app;

import android.app.Activity;
import android.content.Intent;

import com.jaltano.DebugBridge;
import com.jaltano.account.FingerprintLoginActivity;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.ui.account.OperatGesturesPasswordActivity;
import com.jaltano.ui.transfer.TransferHelper;
import com.orhanobut.hawk.Hawk;

import java.util.concurrent.TimeUnit;

public class GestureLockListener extends ActivityTracker.ActivityLifecycleAdapter
{
  @Override
  public void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis) {
    refreshDomain();
    OtcOrderPoller.instance.startPolling();
  }
  
  // After two hours in background, ask for gesture or fingerprint verification
  @Override
  public void onEnterForeground(Activity activity, long backgroundMillis) {
    // toHours truncates, so 7,199,999 ms counts as 1 hour and prompts nothing, while 7,200,000 ms
    // counts as 2. Verification also needs DebugBridge.isKeepLoginEnabled() to be false, an
    // unexpired token, and either fingerprint login or the stored isGesture flag enabled.
    if (TimeUnit.MILLISECONDS.toHours(backgroundMillis) >= 2L && !DebugBridge.isKeepLoginEnabled() && !AccountSessionManager.getInstance().isTokenExpired() && (AccountSessionManager.getInstance().isFingerprintLoginEnabled() || ((Boolean)Hawk.get("isGesture", Boolean.valueOf(false))).booleanValue())) {
      // When both are enabled, the gesture page is chosen over fingerprint.
      if (((Boolean)Hawk.get("isGesture", Boolean.valueOf(false))).booleanValue())
        activity.startActivity((new Intent(activity, OperatGesturesPasswordActivity.class)).putExtra("GPwdType", OperatGesturesPasswordActivity.GesturesPassword.LOGINVERIFICATION)); 
      else
        activity.startActivity(new Intent(activity, FingerprintLoginActivity.class));  
    } 
    // These run whether or not a verification page was opened.
    refreshDomain();
    TransferHelper.instance.getAssetsAccounts();
    OtcOrderPoller.instance.startPolling();
  }
  
  @Override
  public void onEnterBackground(Activity activity) { OtcOrderPoller.instance.stopPolling(); }
  
  @Override
  public void onAppExit() { OtcOrderPoller.instance.stopPolling(); }
  
  private void refreshDomain() { DomainHolder.instance.refreshDomains(); }
}
