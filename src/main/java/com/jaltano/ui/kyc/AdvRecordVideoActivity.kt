/*
 * Records up to one minute of front-camera video into a temporary MP4, lets the user confirm or
 * redo it, and returns the file path as the activity result. onCreate wires the recorder's
 * listener and prepares it, then keeps a loading dialog up until the recorder reports ready.
 * Record taps start or end a section, and a stop or completion opens a confirm dialog. Confirming
 * joins the sections into the file and finishes with RESULT_OK. The isReady, isRecording and
 * isSaved flags are changed only inside runOnUiThread blocks or click and save handlers, and they
 * gate taps, dialogs and file cleanup.
 */
package com.jaltano.ui.kyc

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import one.big.R.id as ViewIds
import com.jaltano.util.dpToPx
import com.qiniu.pili.droid.shortvideo.PLAudioEncodeSetting
import com.qiniu.pili.droid.shortvideo.PLCameraSetting
import com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting
import com.qiniu.pili.droid.shortvideo.PLRecordSetting
import com.qiniu.pili.droid.shortvideo.PLRecordStateListener
import com.qiniu.pili.droid.shortvideo.PLShortVideoRecorder
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener

import java.io.File

import one.big.R

class AdvRecordVideoActivity : BaseActivity() {
  /**
   * Created with the activity, prepared in onCreate, paused and resumed with it, and destroyed in
   * onDestroy.
   */
  private val recorder = PLShortVideoRecorder()
  /**
   * Set only by onReady; until then onRecordClicked ignores taps.
   */
  private var isReady = false
  /**
   * Set on record start and cleared on stop or completion; the check in those callbacks lets only
   * the first of them refresh the button and open the confirm dialog.
   */
  private var isRecording = false
  /**
   * Set only after a successful save, so onDestroy keeps the file for the caller.
   */
  private var isSaved = false
  /**
   * The file is created when the activity is constructed, so an empty file exists before any
   * recording; mkdirs ensures the kyc folder exists first.
   */
  private val videoFile = File.createTempFile("KYC_", ".mp4",
      File(
          AppHolder.getApp()
              .cacheDir.toString() + File.separator + "kyc"
      ).apply { mkdirs() }
  )

  /**
   * One drawable instance is shared as the background of both the hint and confirm text views.
   */
  private val background = GradientDrawable().apply {
    cornerRadius = dpToPx(8).toFloat()
    setColor(ColorStateList.valueOf(Color.parseColor("#4d000000")))
  }

  private lateinit var loadingDialog: LoadingDialog

  override fun onCreate(savedInstanceState: Bundle?) {
    NBSTraceEngine.startTracing(javaClass.name)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_adv_record_video)

    // Text comes from the caller's "confirm_text" extra; a missing extra leaves the view empty.
    findViewById<TextView>(ViewIds.confirmText).text = intent.getStringExtra("confirm_text")

    // Cannot be dismissed by tapping outside; it is shown at the end of onCreate and dismissed by
    // onReady, onError or the save callbacks.
    loadingDialog = LoadingDialog(this).apply {
      setCanceledOnTouchOutside(false)
    }

    findViewById<ImageView>(ViewIds.closeButton).setOnClickListener { onCloseClicked(it) }

    findViewById<TextView>(ViewIds.hintText).background = background
    findViewById<TextView>(ViewIds.confirmText).background = background

    recorder.setRecordStateListener(object : PLRecordStateListener {
      override fun onReady() {
        runOnUiThread {
          loadingDialog.dismiss()
          isReady = true
        }
      }

      override fun onSectionRecording(sectionDurationMs: Long, videoDurationMs: Long, p2: Int) {
        runOnUiThread {
          // E.g. 75_500 ms gives 75_500 % 60_000 = 15_500, / 1000 = 15 seconds, and 75_500 /
          // 60_000 = 1 minute, shown as "01:15"; single digits get a leading zero.
          val second = sectionDurationMs % (60 * 60 * 1000) % (60 * 1000) / 1000
          val seconds =
            if (second < 10) "0$second" else "$second"
          val minute = sectionDurationMs % (60 * 60 * 1000) / (60 * 1000)
          val minutes =
            if (minute < 10) "0$minute" else "$minute"
          findViewById<TextView>(ViewIds.durationText).text = "$minutes:$seconds"
        }
      }

      override fun onSectionIncreased(p0: Long, p1: Long, p2: Int) {
        // do nothing
      }

      override fun onSectionDecreased(p0: Long, p1: Long, p2: Int) {
        // do nothing
      }

      override fun onRecordStarted() {
        runOnUiThread {
          isRecording = true
          refreshRecordButton()
        }
      }

      override fun onRecordStopped() {
        runOnUiThread {
          if (isRecording) {
            isRecording = false
            refreshRecordButton()
            showConfirmDialog()
          }
        }
      }

      override fun onRecordCompleted() {
        runOnUiThread {
          if (isRecording) {
            isRecording = false
            refreshRecordButton()
            showConfirmDialog()
          }
        }
      }

      override fun onDurationTooShort() {
        // do nothing
      }

      // Only the dialog is dismissed; isReady is left unchanged, so record taps stay ignored if
      // the error comes before readiness.
      override fun onError(p0: Int) {
        runOnUiThread {
          loadingDialog.dismiss()
        }
      }
    })

    // Binds the preview surface with the front camera and default microphone and encoder settings,
    // caps recording at 60_000 ms, and writes output to videoFile's path.
    recorder.prepare(
        findViewById<GLSurfaceView>(ViewIds.previewView),
        PLCameraSetting()
            .apply { cameraId = PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT },
        PLMicrophoneSetting(),
        PLVideoEncodeSetting(this),
        PLAudioEncodeSetting(),
        PLRecordSetting().apply {
          maxRecordDuration = 60_000L
          videoFilepath = videoFile.absolutePath
        }
    )

    // The outer button gets an oval background once here; only the inner indicator changes with
    // recording state.
    findViewById<FrameLayout>(ViewIds.recordButton).run {
      background = ShapeDrawable(OvalShape()).apply {
        paint.color = Color.parseColor("#4dffffff")
      }

      setOnClickListener { onRecordClicked(it) }
    }

    // Draws the idle circle before any recording has started.
    refreshRecordButton()

    loadingDialog.show()
    NBSAppInstrumentation.activityCreateEndIns()
  }

  private fun onCloseClicked(view: View) {
    finish()
  }

  /**
   * The same button toggles between starting and ending a section; the listener callbacks, not
   * this method, update isRecording.
   */
  private fun onRecordClicked(view: View) {
    if (!isReady) {
      return
    }
    if (isRecording) {
      recorder.endSection()
    } else {
      recorder.beginSection()
    }
  }

  override fun onResume() {
    NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
    super.onResume()
    recorder.resume()
    NBSAppInstrumentation.activityResumeEndIns()
  }

  override fun onPause() {
    super.onPause()
    recorder.pause()
  }

  /**
   * Unless a save succeeded, the temp file is deleted so abandoned recordings do not stay in the
   * cache.
   */
  override fun onDestroy() {
    super.onDestroy()
    recorder.destroy()
    if (!isSaved) {
      videoFile.delete()
    }
  }

  // Rounded square while recording, circle otherwise
  private fun refreshRecordButton() {
    // The indicator is 22 dp while recording and 44 dp otherwise, always centred in the button
    // frame.
    val view = findViewById<View>(ViewIds.recordIndicator)
    if (isRecording) {
      val rect = GradientDrawable().apply {
        cornerRadius = dpToPx(4).toFloat()
        setColor(ColorStateList.valueOf(Color.parseColor("#F53333")))
      }
      view.background = rect
      view.layoutParams = FrameLayout.LayoutParams(dpToPx(22), dpToPx(22)).apply {
        gravity = Gravity.CENTER
      }
    } else {
      view.background = ShapeDrawable(OvalShape()).apply {
        paint.color = Color.parseColor("#F53333")
      }
      view.layoutParams = FrameLayout.LayoutParams(dpToPx(44), dpToPx(44)).apply {
        gravity = Gravity.CENTER
      }
    }
  }

  /**
   * Not cancelable, so the user must choose either restart or confirm.
   */
  private fun showConfirmDialog() {
    CommonDialog.Builder(this)
      .setCustomViewRes(R.layout.view_adv_kyc_video_record_confirm_dialog)
      .setCancelButtonRes(R.string.restart_video_record, ::onRestartClicked)
      .setConfirmButtonRes(R.string.str_confirm, ::onConfirmClicked)
      .setCancelable(false)
      .build()
      .apply {
        setOnCancelListener { onDialogCancelled(this, it) }
      }.show()
  }

  private fun onRestartClicked(view: View) {
    // Discards every recorded section and clears the timer; isReady stays true, so recording can
    // start again at once.
    recorder.deleteAllSections()
    findViewById<TextView>(ViewIds.durationText).text = ""
  }

  private fun onConfirmClicked(view: View) {
    loadingDialog.show()
    // Joins the recorded sections into the file at videoFile's path and reports the outcome
    // through this listener.
    recorder.concatSections(object : PLVideoSaveListener {
      override fun onSaveVideoSuccess(p0: String?) {
        loadingDialog.dismiss()
        isSaved = true
        // The caller receives the absolute path under "file_path".
        setResult(RESULT_OK, Intent().putExtra("file_path", videoFile.absolutePath))
        finish()
      }

      override fun onSaveVideoFailed(p0: Int) {
        loadingDialog.dismiss()
        // After a failed save, the sections are discarded and the timer is cleared, so the user
        // starts over.
        showSuccessMessage("视频保存失败", 1)
        recorder.deleteAllSections()
        findViewById<TextView>(ViewIds.durationText).text = ""
      }

      override fun onSaveVideoCanceled() {
        loadingDialog.dismiss()
      }

      override fun onProgressUpdate(p0: Float) {
        // do nothing
      }

    })
  }

  /**
   * Discards sections and clears the duration text, as onRestartClicked does.
   */
  private fun onDialogCancelled(dialog: CommonDialog, dis: DialogInterface) {
    recorder.deleteAllSections()
    dialog.findViewById<TextView>(ViewIds.durationText).text = ""
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    return super.onKeyDown(keyCode, event)
  }

  override fun onRestart() {
    NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
    super.onRestart()
    NBSAppInstrumentation.activityRestartEndIns()
  }

  override fun onStart() {
    NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
    super.onStart()
    NBSAppInstrumentation.activityStartEndIns()
  }

  override fun onStop() {
    NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
    super.onStop()
  }
}
