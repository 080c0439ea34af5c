/*
 * Hosts the liveness check screen. It reads the motions, complexity, sound and video options from
 * the launching intent, builds a FaceDetector and a LivenessController that wraps it, and shows a
 * camera preview under a round overlay view. The controller and detector report back through the
 * MotionListener and DetectionListener callbacks. Each callback that touches views does that work
 * through runOnUiThread. The round view's status is set to 0 when a motion starts, 1 once frames
 * are captured and 2 after the hack check, and onResume branches on it. Frames, video path, score
 * and ids go back to the caller via setResult.
 */
package cn.welvarex.liveness.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.welvarex.FaceDetector;
import one.big.R;
import cn.welvarex.liveness.model.CapturedFrame;
import cn.welvarex.liveness.model.HackResult;
import cn.welvarex.liveness.dialog.ConfirmDialog;
import cn.welvarex.liveness.enums.Complexity;
import cn.welvarex.liveness.enums.ErrorType;
import cn.welvarex.liveness.enums.FaceQuality;
import cn.welvarex.liveness.enums.Motion;
import cn.welvarex.liveness.enums.OutType;
import cn.welvarex.liveness.listener.DetectionListener;
import cn.welvarex.liveness.listener.MotionListener;
import cn.welvarex.liveness.storage.LivenessStorage;
import cn.welvarex.liveness.util.DetectResult;
import cn.welvarex.liveness.util.Logger;
import cn.welvarex.liveness.util.MusicPlayer;
import cn.welvarex.liveness.util.WindowHelper;
import cn.welvarex.liveness.cleanup.NativeCleaner;
import cn.welvarex.liveness.transformation.AffineJNI;
import cn.welvarex.liveness.view.FaceDetectRoundView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.File;
import java.util.ArrayList;

/**
 * 活体检测界面，负责UI的展示与相关交互。
 */
public class LivenessActivity extends Activity implements MotionListener, DetectionListener {
	public static final String TAG = "LivenessActivity";
	// 活体检测动作需要设置
	private ArrayList<Motion> motions;
	/**
	 * This defaults to Complexity.NORMAL when the intent does not carry it.
	 */
	private Complexity complexity;
	private SurfaceHolder surfaceHolder;
	//活体检测页面最底层展示的一个图片
	private ImageView blurredImage;
	//用来控制设置中是否开启音乐自动播放
	private boolean musicTipSwitch = true;
	private FaceDetectRoundView roundView;
	private Context context;
	private FaceDetector detector;
	private LivenessController controller;
	private ImageView closeButton;
	private ImageView switchButton;
	/**
	 * This holds the one error dialog. isDialogShowing checks it so that a second dialog is not
	 * stacked on top.
	 */
	private ConfirmDialog dialog;
	//图片的输出类型需要配置
    private OutType outType;
	// 是否返回视频
	private boolean returnVideoSwitch;
	/**
	 * Only the first onResume that gets past the status checks starts the detector and camera.
	 */
	private boolean firstResume = true;
	/**
	 * This is the last motion announced. The sound toggle replays its sound, and it stays null
	 * until the first motion callback.
	 */
	private Motion currentMotion;
	/**
	 * imageId and requestId are taken from a non-null HackResult and copied into the result
	 * intent. Otherwise they stay null.
	 */
	private String imageId;
	private String requestId;

	static {
		// These settings are written onto the shared enum constants once per class load. Any code
		// that later reads a prompt or sound path sees them.
		Motion.BLINK.setMusicPath(R.raw.blink).setPrompt("眨眨眼");
		Motion.OPEN_MOUTH.setMusicPath(R.raw.open_mouth).setPrompt("张张嘴");
		Motion.SHAKE_HEAD.setMusicPath(R.raw.shake_head).setPrompt("摇摇头");
		Motion.NOD_HEAD.setMusicPath(R.raw.nod_head).setPrompt("点点头");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
		// 调高窗口亮度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Window brightness is a fraction between 0 and 1. It applies only while this window is in
		// front.
		lp.screenBrightness = 0.7843138F;
		getWindow().setAttributes(lp);
		// 使屏幕在活体检测界面不会熄灭
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_liveness);
		context = this;

		// 获取设置
		readIntentExtras();
		initViews();
		bindClickListeners();
		createDetector();
		// This must follow createDetector, because the controller is built around the detector
		// field.
		startDetector();
		deleteCachedFiles();
			WindowHelper.apply(this);
			NBSAppInstrumentation.activityCreateEndIns();
		}

		/**
		 * Deletes each entry directly inside the storage directory, and returns early if the
		 * directory does not exist. File.delete does not remove a subdirectory that still has
		 * content.
		 */
		private void deleteCachedFiles() {
		LivenessStorage storage = new LivenessStorage(this);
		File dir = new File(storage.getStorageDir());
		if (!dir.exists()) {
			return;
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
	}

	/**
	 * The timeout passed here is 10, in whatever unit the builder uses. If building fails, onError
	 * finishes with RESULT_CANCELED and detector stays null, so onResume skips detector.start().
	 */
	private void createDetector() {
		try {
			detector = new FaceDetector.Builder(this)
					.setComplexity(complexity)
					.setMotions(motions)
					.setTimeout(10)
                    .setOutType(outType)
					.build();
			detector.setListener(this);
		} catch (Exception e) {
			onError(ErrorType.DETECTOR_CREATE_ERROR, e.getMessage());
		}
	}

	private void initViews() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Both the preview and the backing image take 70% of the screen in each dimension and are
		// centred. For example, a 1080x2340 screen gives 756x1638.
		int previewWidth = (int) (0.7f * screenWidth);
		int previewHeight = (int) (0.7f * screenHeight);

		FrameLayout container = (FrameLayout) findViewById(R.id.detect_container);
		SurfaceView preview = new SurfaceView(this);
		preview.setLayoutParams(new FrameLayout.LayoutParams(previewWidth, previewHeight, Gravity.CENTER));
		container.addView(preview);

		//设置底层显示图片
		ImageView imageView = new ImageView(this);
		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(previewWidth, previewHeight, Gravity.CENTER);
		imageView.setLayoutParams(imageViewParams);
		// The image is added after the preview, so when it is made visible it draws on top of the
		// preview and covers it.
		container.addView(imageView);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setVisibility(View.GONE);
		blurredImage=imageView;

		surfaceHolder = preview.getHolder();
		roundView = (FaceDetectRoundView) findViewById(R.id.round_view);
		closeButton = (ImageView) findViewById(R.id.close_button);
		switchButton = (ImageView) findViewById(R.id.switch_button);
		if (musicTipSwitch) {
			//修改为系统音乐播放时用于展示的图标，
			switchButton.setImageResource(R.drawable.ic_music_on);
		} else {
			switchButton.setImageResource(R.drawable.ic_music_off);
		}
	}

	/**
	 * Missing extras cancel and finish the activity. A missing complexity falls back to NORMAL.
	 * Motions and outType may be null and are handed to the builder as they are.
	 */
	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		motions = (ArrayList<Motion>) extras.getSerializable("cn.welvarex.liveness.motion");
		complexity = (Complexity) extras.getSerializable("complexity");
		if (complexity == null) {
			complexity = Complexity.NORMAL;
		}
		musicTipSwitch = extras.getBoolean("music_tip_switch", false);
		returnVideoSwitch = extras.getBoolean("return_video_switch", false);
		outType = (OutType) extras.getSerializable("outType");
	}

	private void bindClickListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				finish();
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				// Turning sound back on replays the current motion's prompt. Turning it off stops
				// playback.
				musicTipSwitch = !musicTipSwitch;
				if (musicTipSwitch) {
					// 动作尚未开始时没有可播放的提示音
					if (currentMotion != null) {
						MusicPlayer.play(context, currentMotion.getMusicPath());
					}
					switchButton.setImageResource(R.drawable.ic_music_on);
				} else {
					switchButton.setImageResource(R.drawable.ic_music_off);
					MusicPlayer.stop();
				}
				NBSActionInstrumentation.onClickEventExit();
            }
		});
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
		super.onResume();
		// Status 1 means frames were already captured and shown, so nothing is restarted. Status 0
		// means a motion was in progress: the controller's blurred frame is shown and a dialog
		// offers to start again.
		if (roundView.getCurrentStatus() == 1) {
			NBSAppInstrumentation.activityResumeEndIns();
			return;
		}
		if (roundView.getCurrentStatus() == 0) {
			showImage(null, false);
			showErrorDialog(getResString(R.string.start_preparing), null);
			NBSAppInstrumentation.activityResumeEndIns();
			return;
		}


		// 传递外框参数
		roundView.post(new Runnable() {
			@Override
			public void run() {
				if(controller.getFaceImage()!=null)
				controller.updateFaceRect(roundView.getFaceRoundRect());
			}
		});
		if (firstResume) {
			firstResume = false;
			if (detector != null) {
				detector.start();
			}
			// start returns false when the camera cannot be opened, and the activity then cancels.
			if (!controller.start(surfaceHolder)) {
				Logger.w(TAG, "无法打开摄像头");
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		NBSAppInstrumentation.activityResumeEndIns();
    }


	/**
	 * 显示底层图片
	 */
	private void showImage(Bitmap bitmap, boolean blur){
		// With no bitmap, the controller supplies its own frame, blurred when asked. A given
		// bitmap is blurred by the native call with radius 20 before it is displayed.
		if(bitmap==null){
			Bitmap blurredBitmap=controller.getBlurredBitmap(blur);
			blurredImage.setImageBitmap(blurredBitmap);
		}else {
			if(blur){
				AffineJNI.blurBitmap(bitmap,20);
			}
			blurredImage.setImageBitmap(bitmap);
		}
		blurredImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
		super.onStop();
		// Recording is disabled before the controller stops. The detector is released only in
		// onDestroy.
		stopDetector();
		// music release
		if(musicTipSwitch){
			MusicPlayer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		// The controller is torn down before the detector it wraps, and then music and native
		// resources are released.
		if (controller != null) {
			controller.destroy();
			controller = null;
		}
		if (detector != null) {
			detector.release();
			detector = null;
		}
		MusicPlayer.release();
		NativeCleaner.clean();
		super.onDestroy();
	}

	private void stopDetector() {
		if (controller != null) {
			controller.setRecordingEnabled(false);
			controller.stop();
		}
	}

	private void startDetector() {
		controller = new LivenessController(this, returnVideoSwitch, detector);
		controller.setListener(this);
	}

	@Override
	public void onMotionStart(final Motion motion) {
		// A null motion is ignored.
		if (motion == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switchButton.setVisibility(View.VISIBLE);
			    blurredImage.setVisibility(View.GONE);
				// Status 0 records that a motion is in progress, which onResume relies on. The
				// controller is started again on the same surface for each new motion.
				roundView.setCurrentStatus(0);
				roundView.setCurrentMotion("请将脸移入框内，" + motion.getPrompt());
				if(musicTipSwitch){
					MusicPlayer.play(context,motion.getMusicPath());
				}
				currentMotion=motion;

				controller.start(surfaceHolder);
			}
		});
	}

	@Override
	public void onMotionProgress(final Motion motion, float progress) {
		if (motion == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				roundView.setCurrentMotion("请"+ motion.getPrompt());
				if(musicTipSwitch){
					MusicPlayer.play(context, motion.getMusicPath());
				}
				currentMotion=motion;
			}
		});
	}

	@Override
	public void onFaceStatus(Motion motion, final FaceQuality quality, final float proportion) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The face proportion is updated only when a face was found. The quality tip is
				// always shown.
				if (!FaceQuality.NO_FACE.equals(quality)) {
					roundView.setFaceProportion(proportion);
				}
				roundView.setErrorTip(quality.getTip());
			}
		});
	}

	@Override
	public void onMotionTimeout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//当前如果要退出活体检测，音乐也要退出
				if(musicTipSwitch){
					MusicPlayer.stop();
				}
				controller.stop();
				showErrorDialog(getResString(R.string.title_timeout), getResString(R.string.message_timeout));
			}
		});
	}

	@Override
	public void onDetectionError(final int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(musicTipSwitch){
					MusicPlayer.stop();
				}
				controller.stop();
				// Error code 0 shows the detect-failed message and code 1 the multi-face message.
				// Any other code stops detection without a dialog.
				if (errorCode == 0) {
					showErrorDialog(getResString(R.string.title_error), getResString(R.string.message_detect_failed));
				} else if (errorCode == 1) {
					showErrorDialog(getResString(R.string.title_error), getResString(R.string.message_multi_face));
				}
			}
		});
	}

	@Override
	public void onFramesCaptured(final CapturedFrame[] frames) {
		// The controller is stopped on the callback's thread before the UI work is queued.
		controller.stop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(musicTipSwitch){
					MusicPlayer.release();
				}
				switchButton.setVisibility(View.GONE);
				if (null != frames && frames.length > 0) {
					// The last frame in the array is the one displayed. Its bytes are decoded and
					// blurred. An empty or null array falls back to the controller's blurred
					// bitmap.
					CapturedFrame bestFrame = frames[frames.length-1];
					Bitmap image = NBSBitmapFactoryInstrumentation.decodeByteArray(bestFrame.getData(), 0, bestFrame.getData().length);
					showImage(image, true);
				} else {
					showImage(null, true);
				}
                roundView.setCurrentStatus(1);
			}
		});
	}

	@Override
	public void onHackCheckPassed(final CapturedFrame[] frames, final HackResult result) {
		if (result != null) {
			Logger.d(TAG, "hackLiveSuccess: "+ result.toString());
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a HackResult the score sent back is Double.MAX_VALUE, and the ids keep
				// whatever values they already had.
				if(result!=null){
					imageId = result.getImageId();
					requestId = result.getRequestId();
					finishWithResult(frames, result.getScore());
				}else{
					finishWithResult(frames, Double.MAX_VALUE);
				}
				// This runs right after finishWithResult schedules its work, which fires 500 ms
				// later, so the status update is shown before the activity finishes.
				roundView.setCurrentStatus(2);
			}
		});
	}

	@Override
	public void onHackCheckFailed(final CapturedFrame[] frames, final String error) {
		Logger.d(TAG, "hackLiveFail: "+ error);

		// 不提示失败，动画结束后直接返回结果

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On failure no message is shown. The result is returned only after the round
				// view's animation finishes, with score Double.MAX_VALUE.
				roundView.setAnimatorFinishedListener(new FaceDetectRoundView.AnimatorFinishedListener() {
					@Override
					public void onFinished() {
						finishWithResult(frames, Double.MAX_VALUE);
					}
				});
				roundView.setCurrentStatus(2);
			}
		});
	}

	/**
	 * Waits 500 ms on a Handler bound to the calling thread's looper, which is the UI thread for
	 * both callers here, and then builds the result on the UI thread. The null check skips the
	 * result if onDestroy has already cleared the controller.
	 */
	private void finishWithResult(final CapturedFrame[] frames, final double score){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (controller == null) {
							return;
						}
						String videoPath = controller.getVideoPath();
						Intent intent = new Intent();
						DetectResult result = new DetectResult();
						result.setFrames(frames);
						intent.putExtra("key_detect_result", result);
						intent.putExtra("key_detect_video_result", videoPath);
						intent.putExtra("key_detect_hack_score", score);
						intent.putExtra("key_image_id", imageId);
						intent.putExtra("key_request_id", requestId);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}, 500);
    }

	@Override
	public void onError(ErrorType error, String message) {
		// Every error type ends the same way after logging: the activity finishes with
		// RESULT_CANCELED.
		switch (error) {
			case DETECTOR_CREATE_ERROR:
				break;
			case CAMERA_ERROR:
				break;
			case UNKNOW:
				break;
		}
		Logger.w(TAG, error.toString() + ", " + message);
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showErrorDialog(String title, String message) {
		// Returns when a dialog is already up or the activity is finishing, so at most one dialog
		// is shown.
		if (isDialogShowing()) {
			return;
		}

		dialog = new ConfirmDialog(this).create()
				.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSActionInstrumentation.onClickEventEnter(v, this);
						dialog.dismiss();
						if(!isFinishing()){
							finish();
						}
						NBSActionInstrumentation.onClickEventExit();
					}
				})
				.setNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSActionInstrumentation.onClickEventEnter(v, this);
						dialog.dismiss();
						detector.start();
						NBSActionInstrumentation.onClickEventExit();
					}
				});
		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.show();
	}

	private boolean isDialogShowing() {
		return (dialog != null && dialog.isShowing()) || isFinishing();
	}

	private String getResString(int id) {
		return getResources().getString(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	public void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}
}
