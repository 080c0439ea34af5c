package com.jaltano.app;

import android.app.Activity;

/**
 * The market and contract sockets are made as the app's first screen is created, so they follow
 * the app's foreground from its first resume and connect with it. Fiat price refresh runs only
 * while the app is in the foreground. Both background and exit stop it.
 */
public class SocketLifecycleListener extends ActivityTracker.ActivityLifecycleAdapter
{
  @Override
  public void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis) {
    com.jaltano.MarketSocketClient.getInstance(activity.getApplication());
    com.jaltano.basefex.BFWS.Companion.getInstance(activity.getApplication());
    connectSocket();
  }
  
  @Override
  public void onEnterForeground(Activity activity, long backgroundMillis) { connectSocket(); }
  
  @Override
  public void onEnterBackground(Activity activity) { disconnectSocket(); }
  
  @Override
  public void onAppExit() { disconnectSocket(); }
  
  private void connectSocket() { FiatPriceManager.INSTANCE.startPriceRefresh(); }
  
  private void disconnectSocket() { FiatPriceManager.INSTANCE.stopPriceRefresh(); }
}
