/*
 * Turns Android activity lifecycle callbacks into app-wide events for registered listeners. A
 * launch is reported when the first live activity is created. Background is reported when the last
 * started activity stops, foreground on the next resume after that, and exit when the last live
 * activity is destroyed. One shared instance holds the counters and timestamps across these
 * callbacks, so register must be called on the Application before any listener hears anything.
 * Listeners are notified in the order they were added, and this class has no method to remove one.
 */
package com.jaltano.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jaltano.MainActivity;
import com.jaltano.activity.LauncherActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityTracker
  implements Application.ActivityLifecycleCallbacks
{
  private static final ActivityTracker INSTANCE = new ActivityTracker();
  private ArrayList<AppStateListener> listeners = new ArrayList();
  /**
   * Live activities in creation order: added on create and removed on destroy.
   */
  private List<Activity> activities = new ArrayList();
  private boolean firstLaunch = true;
  private long lastDestroyedAt;
  /**
   * Set by suppressBackground. While it is true, the next drop of startedCount to zero neither
   * notifies listeners nor records stoppedAt, so the following resume sends no foreground event
   * either. It is cleared only on full exit.
   */
  private boolean ignoreBackground;
  private long lastExitTime;
  private int taskId;
  private boolean isMainPageShown = true;
  /**
   * Activities created but not yet destroyed; zero means the app has exited.
   */
  private int createdCount;
  /**
   * Time the app last went to background, or 0 when no foreground event is pending.
   */
  private long stoppedAt;
  /**
   * Activities started but not yet stopped; its drop to zero marks the move to background.
   */
  private int startedCount;
  
  public static ActivityTracker getInstance() { return INSTANCE; }
  
  public void register(Application application) { application.registerActivityLifecycleCallbacks(this); }
  
  public void addListener(AppStateListener listener) { this.listeners.add(listener); }
  
  public void suppressBackground() { this.ignoreBackground = true; }
  
  public long getLastExitTime() { return this.lastExitTime; }
  
  /**
   * Returns the tracked list itself, so callers see later additions and removals.
   */
  public List<Activity> getActivities() { return this.activities; }
  
  public void finishAllActivities() {
    for (Activity activity : this.activities) {
      activity.finish();
    }
  }
  
  public int getTaskId() { return this.taskId; }
  
  public boolean isMainPage() { return this.isMainPageShown; }
  
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // Only the 0 to 1 transition counts as a launch. Example: a last exit at t=1000 ms and a new
    // create at t=6000 ms give sinceLastExitMillis 5000. On the very first launch the value is 0.
    if (++this.createdCount == 1) {
      long l = 0L;
      if (!this.firstLaunch) {
        l = System.currentTimeMillis() - this.lastDestroyedAt;
      }
      Iterator iterator = this.listeners.iterator();
      while (iterator.hasNext()) {
        AppStateListener appStateListener = (AppStateListener)iterator.next();
        appStateListener.onAppLaunch(activity, this.firstLaunch, l);
      } 
      this.firstLaunch = false;
      // lastDestroyedAt is cleared once it has been reported, while lastExitTime keeps the value
      // for getLastExitTime.
      this.lastDestroyedAt = 0L;
    } 
    this.activities.add(activity);
    // Creating either of these pages sets the flag to false; only destroying MainActivity sets it
    // back to true.
    if (activity instanceof LauncherActivity || activity instanceof MainActivity) {
      this.isMainPageShown = false;
    }
  }
  
  @Override
  public void onActivityStarted(Activity activity) { this.startedCount++; }
  
  @Override
  public void onActivityResumed(Activity activity) {
    // Updated on every resume, so it holds the task of the most recently resumed activity.
    this.taskId = activity.getTaskId();
    // stoppedAt is nonzero only after a reported background, so ordinary switches between
    // activities notify no one. It is reset to 0 so that one background period yields one
    // foreground event.
    if (this.stoppedAt > 0L) {
      long l = System.currentTimeMillis() - this.stoppedAt;
      Iterator iterator = this.listeners.iterator();
      while (iterator.hasNext()) {
        AppStateListener appStateListener = (AppStateListener)iterator.next();
        appStateListener.onEnterForeground(activity, l);
      } 
      this.stoppedAt = 0L;
    } 
  }
  
  @Override
  public void onActivityPaused(Activity activity) {}
  
  @Override
  public void onActivityStopped(Activity activity) {
    // The decrement happens even while background is suppressed, so the count stays in step with
    // the started activities.
    if (--this.startedCount == 0 && !this.ignoreBackground) {
      Iterator iterator = this.listeners.iterator();
      while (iterator.hasNext()) {
        AppStateListener appStateListener = (AppStateListener)iterator.next();
        appStateListener.onEnterBackground(activity);
      } 
      this.stoppedAt = System.currentTimeMillis();
    } 
  }
  
  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  
  @Override
  public void onActivityDestroyed(Activity activity) {
    // When the last live activity goes, listeners get onAppExit, the suppression flag is lifted,
    // and both exit timestamps are set to the same instant for the next launch's elapsed time.
    if (--this.createdCount == 0) {
      Iterator iterator = this.listeners.iterator();
      while (iterator.hasNext()) {
        AppStateListener appStateListener = (AppStateListener)iterator.next();
        appStateListener.onAppExit();
      } 
      this.ignoreBackground = false;
      this.lastExitTime = this.lastDestroyedAt = System.currentTimeMillis();
    } 
    this.activities.remove(activity);
    if (activity instanceof MainActivity) {
      this.isMainPageShown = true;
    }
  }
  
  /**
   * Events delivered by ActivityTracker; all durations are in milliseconds.
   */
  public static interface AppStateListener {
    void onEnterForeground(Activity activity, long backgroundMillis);
    
    void onEnterBackground(Activity activity);
    
    void onAppExit();
    
    void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis);
  }
  
  /**
   * Empty implementations, so a listener overrides only the events it needs.
   */
  public static abstract class ActivityLifecycleAdapter implements AppStateListener {
    @Override
    public void onAppLaunch(Activity activity, boolean firstLaunch, long sinceLastExitMillis) {}
    
    @Override
    public void onEnterForeground(Activity activity, long backgroundMillis) {}
    
    @Override
    public void onEnterBackground(Activity activity) {}
    
    @Override
    public void onAppExit() {}
  }
}
