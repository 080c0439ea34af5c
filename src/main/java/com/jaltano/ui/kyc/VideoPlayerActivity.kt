/*
 * Plays the video given by the "path" intent extra in a full-page player that has a back button.
 * Playback is set up and started in onCreate. It stops in onPause, and the back key first goes to
 * the player. The other lifecycle overrides only wrap their super calls with
 * performance-monitoring hooks. They record when the start, restart, resume and stop phases begin
 * and end.
 */
package com.jaltano.ui.kyc

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import one.big.R

class VideoPlayerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        findViewById<ImageView>(ViewIds.backIv).setOnClickListener { finish() }
        // The second argument is the title and is left empty. A missing "path" extra passes null
        // on to the player.
        findViewById<JzvdStd>(ViewIds.videoPlayer).setUp(intent.getStringExtra("path"),"")
        findViewById<JzvdStd>(ViewIds.videoPlayer).startVideo()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onPause() {
        super.onPause()
        // Every player is released here, and onResume does not start one again. Coming back to the
        // screen therefore does not resume playback.
        Jzvd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // When backPress reports that the player handled the key, for example by leaving
        // fullscreen, the activity stays open.
        if (Jzvd.backPress()) return
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
