package com.jaltano.app;

import android.app.Activity;

/**
 * Fiat price refresh runs only while the app is in the foreground. Both background and exit stop
 * it.
 */
public class SocketLifecycleListener extends ActivityTracker.ActivityLifecycleAdapter
{
  @Override
  public void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis) { connectSocket(); }
  
  @Override
  public void onEnterForeground(Activity activity, long backgroundMillis) { connectSocket(); }
  
  @Override
  public void onEnterBackground(Activity activity) { disconnectSocket(); }
  
  @Override
  public void onAppExit() { disconnectSocket(); }
  
  private void connectSocket() { FiatPriceManager.INSTANCE.startPriceRefresh(); }
  
  private void disconnectSocket() { FiatPriceManager.INSTANCE.stopPriceRefresh(); }
}
