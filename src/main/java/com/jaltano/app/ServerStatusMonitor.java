/*
 * Checks a server status endpoint and tells the app whether the server is up. It does this through
 * local broadcasts and, when the server is down, by opening ServerDownActivity. Checks run on
 * launch and on foreground, from a repeating timer, on every connectivity broadcast, and on demand
 * through checkServerStatus. Background and exit cancel the timer and unregister the receiver.
 * Each check fetches on an RxJava io thread and handles the result on the main thread.
 */
package com.jaltano.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaltano.JaltanoApi;
import com.jaltano.activity.ServerDownActivity;
import com.jaltano.model.SystemStatusResponse;
import com.jaltano.util.AppUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

public class ServerStatusMonitor
  implements ActivityTracker.AppStateListener
{
  private static ServerStatusMonitor INSTANCE;
  private ConnectivityReceiver connectivityReceiver = null;
  private Timer statusTimer = null;
  
  private Context context;
  
  private IntentFilter intentFilter;
  
  private ServerStatusMonitor(Context context) {
    this.context = context;
    this.intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
  }
  
  /**
   * Lazily creates the single instance; only the first caller's context is kept.
   */
  public static ServerStatusMonitor getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new ServerStatusMonitor(context);
    }
    return INSTANCE;
  }
  
  @Override
  public void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis) {
    requestStatus(null);
    startMonitoring();
  }
  
  @Override
  public void onAppExit() { stopMonitoring(); }
  
  @Override
  public void onEnterForeground(Activity activity, long backgroundMillis) {
    requestStatus(null);
    startMonitoring();
  }
  
  @Override
  public void onEnterBackground(Activity activity) { stopMonitoring(); }
  
  public void checkServerStatus(StatusCallback callback) { requestStatus(callback); }
  
  /**
   * Synchronized because the timer thread, the receiver and main-thread callers can all enter.
   * Without a network connection it makes no request and sends no broadcast; it only calls the
   * callback. In each of the offline, success and error paths, a non-null callback is called once.
   */
  private synchronized void requestStatus(StatusCallback callback) {
    if (!AppUtils.isNetworkConnected(this.context)) {
      if (callback != null) {
        callback.onStatusChecked();
      }
      return;
    } 
    io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<SystemStatusResponse>) emitter -> fetchStatus(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> handleStatus(callback, response), error -> handleStatusError(callback, error));
  }
  
  /**
   * Runs the blocking API call on the io thread. An exception thrown here reaches
   * handleStatusError through Single.create, and no value is emitted once the subscription is
   * disposed.
   */
  private static void fetchStatus(io.reactivex.SingleEmitter<SystemStatusResponse> emitter) throws Exception {
    SystemStatusResponse systemStatusResponse = JaltanoApi.getInstance().getSwitchStatus();
    if (!emitter.isDisposed()) {
      emitter.onSuccess(systemStatusResponse);
    }
  }
  
  /**
   * The callback runs first, then isOk() picks the broadcast. A not-ok response also opens the
   * down page, and each further not-ok check opens it again.
   */
  private void handleStatus(StatusCallback callback, SystemStatusResponse response) throws Exception {
    if (callback != null) {
      callback.onStatusChecked();
    }
    if (response.isOk()) {
      broadcastAction("action_server_status_online");
    } else {
      broadcastAction("action_server_status_offline");
      openServerDownPage();
    } 
  }
  
  // A failed request is treated as the server being online
  private void handleStatusError(StatusCallback callback, Throwable error) throws Exception {
    if (callback != null) {
      callback.onStatusChecked();
    }
    broadcastAction("action_server_status_online");
  }
  
  private void openServerDownPage() {
    Intent intent = new Intent(this.context, ServerDownActivity.class);
    intent.addFlags(268435456);
    this.context.startActivity(intent);
  }
  
  /**
   * Uses LocalBroadcastManager, so only receivers registered with it inside this process see the
   * action.
   */
  private void broadcastAction(String action) {
    Intent intent = new Intent(action);
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
  }
  
  private void startMonitoring() {
    startTimer();
    registerReceiver();
  }
  
  private void stopMonitoring() {
    cancelTimer();
    unregisterReceiver();
  }
  
  private void registerReceiver() {
    if (this.connectivityReceiver == null) {
      this.connectivityReceiver = new ConnectivityReceiver();
    }
    this.context.registerReceiver(this.connectivityReceiver, this.intentFilter);
  }
  
  private void unregisterReceiver() {
    if (this.connectivityReceiver != null) {
      this.context.unregisterReceiver(this.connectivityReceiver);
      this.connectivityReceiver = null;
    } 
  }
  
  // Checks the server status right away and then every 200 seconds
  private void startTimer() {
    // Each call makes a new Timer whose task runs on that timer's own background thread.
    this.statusTimer = new Timer();
    this.statusTimer.schedule(new TimerTask() {
          @Override
          public void run() { ServerStatusMonitor.this.requestStatus(null); }
        },  0L, 200000L);
  }
  
  private void cancelTimer() {
    if (this.statusTimer != null) {
      // A cancelled Timer cannot be scheduled again, which is why startTimer always builds a new
      // one.
      this.statusTimer.cancel();
    }
  }
  
  public static interface StatusCallback {
    void onStatusChecked();
  }
  
  private class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { ServerStatusMonitor.this.requestStatus(null); }
  }
}
