/*
 * Runs ModuleStatusMonitor only while the app is in the foreground and restarts it on each
 * connectivity change broadcast. Launch and foreground both start the monitor and register a
 * receiver for connectivity broadcasts. Background and exit stop the monitor and unregister the
 * receiver.
 */
package com.jaltano.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class NetworkMonitor
  implements ActivityTracker.AppStateListener
{
  private static NetworkMonitor instance;
  private ConnectivityReceiver connectivityReceiver = null;
  private Context context;
  private IntentFilter intentFilter;
  
  public NetworkMonitor(Context context) {
    this.context = context;
    this.intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
  }
  
  /**
   * Lazily creates one shared instance; the context passed on the first call is kept, and later
   * contexts are ignored.
   */
  public static NetworkMonitor getInstance(Context context) {
    if (instance == null) {
      instance = new NetworkMonitor(context);
    }
    return instance;
  }
  
  @Override
  public void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis) { startNetworkWatch(); }
  
  @Override
  public void onAppExit() { stopNetworkWatch(); }
  
  @Override
  public void onEnterForeground(Activity activity, long backgroundMillis) { startNetworkWatch(); }
  
  @Override
  public void onEnterBackground(Activity activity) { stopNetworkWatch(); }
  
  private void startNetworkWatch() {
    ModuleStatusMonitor.instance.start();
    registerReceiver();
  }
  
  private void stopNetworkWatch() {
    ModuleStatusMonitor.instance.stop();
    unregisterReceiver();
  }
  
  private void registerReceiver() {
    if (this.connectivityReceiver == null)
      this.connectivityReceiver = new ConnectivityReceiver(); 
    this.context.registerReceiver(this.connectivityReceiver, this.intentFilter);
  }
  
  private void unregisterReceiver() {
    // The field is cleared after unregistering, so a second stop does nothing.
    if (this.connectivityReceiver != null) {
      this.context.unregisterReceiver(this.connectivityReceiver);
      this.connectivityReceiver = null;
    } 
  }
  
  private class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The intent is not inspected, so any connectivity broadcast, whether for gaining or losing
      // a connection, calls start again.
      ModuleStatusMonitor.instance.start();
    }
  }
}
