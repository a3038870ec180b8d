/*
 * Runs the full-screen in-call video screen, with the remote video view sized to fit the codec
 * resolution from the bitrate preference. onCreate reads the codec type and number from the intent
 * extras and registers local broadcast receivers. It also starts the call-duration timer and the
 * 5-second control-hide timer, attaches encoding and decoding callbacks to the camera and video
 * surfaces, and routes audio. Mute, speaker and end-call actions reach the dialer as local
 * broadcasts on one action. startPlaying builds the player and receiver for the codec, endCall
 * stops that receiver, and onDestroy unregisters the receivers and resumes music if this screen
 * paused it.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraIdProvider;
import com.elvalio.itelmobiledialer.customview.DragTouchListener;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BitrateLevels;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactNameLookup;
import com.elvalio.itelmobiledialer.util.ResumeStateTracker;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.FfmpegH264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H2631998Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.player.HardwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.receiver.H2631998Receiver;
import com.elvalio.itelmobiledialer.video.receiver.H263Receiver;
import com.elvalio.itelmobiledialer.video.receiver.H264Receiver;
import com.elvalio.itelmobiledialer.video.receiver.VideoReceiver;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi") public class VideoCallFrameActivity extends Activity implements SensorEventListener
{
	SurfaceHolder.Callback videoSurfaceCallback;
	SurfaceHolder.Callback cameraSurfaceCallback;
	SurfaceView videoPlayerView;
	/**
	 * Static, so every instance shares it; in the code shown it changes only when the hold button
	 * flips it.
	 */
	public static boolean isOnHold;
	
	/**
	 * Screen size in pixels, filled in onCreate from the default display; static, so the values of
	 * the most recent onCreate are shared across instances.
	 */
	public static double screenWidth = 1.0, screenHeight = 1.0;
	/**
	 * Pixel size given to the remote video view; onCreate overwrites these defaults so the view
	 * keeps the codec's aspect ratio inside the screen.
	 */
	public static double videoDisplayWidth = 240, videoDisplayHeight = 320;

	static String TAG = "VideoCallFrameActivity";
	public static SurfaceView cameraPreview;
	CameraIdProvider cameraController;
	public static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * shrinkPreview sets this to MEDIUM and minimizePreview sets it to SMALL.
	 */
	public String quality = "MEDIUM";
	public static int orientation = Configuration.ORIENTATION_PORTRAIT;
	VideoReceiver videoController;
	DragTouchListener touchListener;

	LinearLayout buttonsView = null;
	Animation.AnimationListener slideDownAnimListener;
	Animation.AnimationListener slideUpAnimListener;

	LinearLayout durationView = null;
	Animation buttonsSlideDownAnim, buttonsSlideUpAnim;
	Animation durationSlideUpAnim, durationSlideDownAnim;

	/**
	 * Daemon timer whose task fires 5000 ms after onCreate or after the last restartHideTimer; a
	 * cancelled Timer cannot take new tasks, so restarts build a new one.
	 */
	Timer hideTimer;
	TimerTask hideTimerTask;
	long lastTapTime;

	

	TextView nameTextView, timerTextView;
	/**
	 * Built during field initialisation, so its start time is the activity's construction time and
	 * the shown duration counts from then, not from start().
	 */
	ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Default index 2, replaced in onCreate by the stored preference.
	 */
	String bitrateName = BitrateLevels.LEVELS[2];

	int codecWidth, codecHeight;
	VideoPlayer videoPlayer = null;

	// H264 stuff
	private H264ParameterSets parameterSets = null;

	Encoder encoder = null;
	public static boolean encoderStarted = false;
	/**
	 * Volatile flag that makes ExitRunnable finish the activity at most once, however many times
	 * postFinish is called.
	 */
	private volatile boolean finishRequested = false;
	/**
	 * onCreate replaces this with the intent's codec_type; the code checks for 264, 263 and
	 * 2631998.
	 */
	int codecType = 264;
	Handler handler = null;

	SharedPreferences prefs;

	/* Broadcast receiver for self-destructing this video activity */
	private BroadcastReceiver killReceiver = new VideoCrashReceiver(this);

	/**
	 * Uses the action that killReceiver is registered for in onCreate and puts the message under
	 * video_crashed; LocalBroadcastManager delivers it only inside this process.
	 */
	public static void sendKillVideoBroadcast(final Context context, final String errorMessage)
	{
		final Intent intent = new Intent("kill_video_activity");
		intent.putExtra("video_crashed", errorMessage);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/* Broadcast receiver for handling decoder initiation */
	private BroadcastReceiver openDecoderReceiver = new CallRestartReceiver(this);

	/**
	 * Uses the action that openDecoderReceiver listens for; the intent carries no extras.
	 */
	public static void sendOpenDecoderBroadcast(Context context)
	{
		final Intent intent = new Intent("open_ffmpeg_decoder");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Acquired in onCreate and released only through releaseWifiLock; it stays null if acquisition
	 * threw.
	 */
	private WifiManager.WifiLock wifiLock;
	float density;
	GestureDetectorCompat gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("VideoCallFrameActivity", "onCreate");
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_main);
		
		// create the reference of the Handler on the main thread to handle the messages from other threads
		handler = new Handler(getMainLooper());

		
		
		// Together these flags let the call window appear over the lock screen, wake the display
		// and keep it on for the whole call.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A failure here is only logged, so the call continues without the Wi-Fi lock.
		try
		{
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		}
		catch (Exception e)
		{
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		// All three local receivers registered in onCreate are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("kill_video_activity"));
		LocalBroadcastManager.getInstance(this).registerReceiver(openDecoderReceiver, new IntentFilter("open_ffmpeg_decoder"));

		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		// The stored value is used as an array index, so an index outside LEVELS throws here.
		bitrateName = BitrateLevels.LEVELS[prefs.getInt("video_bitrate", 2)];

		// LEVELS[0] and LEVELS[1] both select 640x480; any other level selects 320x240.
		if (bitrateName.equalsIgnoreCase(BitrateLevels.LEVELS[0]) == true)
		{// 640x480
			codecWidth = 640;
			codecHeight = 480;
		}
		else if (bitrateName.equalsIgnoreCase(BitrateLevels.LEVELS[1]) == true)
		{// 640x480
			codecWidth = 640;
			codecHeight = 480;
		}
		else
		{// 320x240
			codecWidth = 320;
			codecHeight = 240;
		}

		WindowManager wm = getWindowManager();

		/* check the screen dimension */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else
		{
			Display d = wm.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}

		orientation = this.getResources().getConfiguration().orientation;

		density = this.getResources().getDisplayMetrics().density;

		videoPlayerView = (SurfaceView) findViewById(R.id.videoPlayer);
		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
		buttonsView = (LinearLayout) findViewById(R.id.view);

		durationView = (LinearLayout) findViewById(R.id.durationView);
		nameTextView = (TextView) findViewById(R.id.nametview);
		timerTextView = (TextView) findViewById(R.id.timertview);
		speakerButton = (ImageView) findViewById(R.id.speaker_button);
		keypadButton = (ImageView) findViewById(R.id.keypad_button);
		muteButton = (ImageView) findViewById(R.id.mute_button);
		holdButton = (ImageView) findViewById(R.id.hold_button);
		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		handleButton = (ImageView) findViewById(R.id.handle);
		dialpadDrawer.setOnDrawerOpenListener(new DrawerOpenListener(this));
		dialpadDrawer.setOnDrawerCloseListener(new DrawerCloseListener(this));
		ViewGroup.LayoutParams lp;

		lp = videoPlayerView.getLayoutParams();

		// Both codec sizes compare against 640/480 = 1.33. For example, a 1080x1920 portrait
		// screen gives 1.78 > 1.33 and takes the width-bound branch.
		if ((screenHeight / screenWidth) > ((double) codecWidth / codecHeight))
		{
			// Width-bound case: for a 1080x1920 screen and a 640x480 codec, the width becomes 1080
			// and the height 1080*640/480 = 1440. The codec width runs along the screen height.
			videoDisplayWidth = screenWidth;
			videoDisplayHeight = (screenWidth * codecWidth / codecHeight);
		}
		else
		{
			// Height-bound case: for a 1920x1080 landscape screen, 1080/1920 = 0.56 is not above
			// 1.33, so the height becomes 1080 and the width 1080*480/640 = 810.
			videoDisplayHeight = screenHeight;
			videoDisplayWidth = (screenHeight * codecHeight / codecWidth);
		}

		lp.width = (int) (videoDisplayWidth);
		lp.height = (int) (videoDisplayHeight);
		videoPlayerView.setLayoutParams(lp);

		try
		{
			float x = videoPlayerView.getX();
			float y = videoPlayerView.getY();

			// Puts the camera preview at the video view's x and at half its y; any exception is
			// only printed.
			cameraPreview.setY(y / 2);
			cameraPreview.setX(x);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Bundle extras = this.getIntent().getExtras();

		// codec_type must be a numeric string; if it is missing or non-numeric, parseInt throws,
		// and onCreate does not catch it.
		codecType = Integer.parseInt(extras.getString("codec_type"));
		phoneNumber = extras.getString("number");
		// Shows the raw number first; it is kept only if the contact lookup returns null.
		nameTextView.setText(phoneNumber);
		String name = ContactNameLookup.getContactName(this, phoneNumber);
		if (name == null)
			name = phoneNumber;
		nameTextView.setText(name);

		elapsedTimer.start();

		// These callbacks run when each surface is created or destroyed, so encoding and decoding
		// start from the surface lifecycle rather than from here.
		cameraSurfaceCallback = new EncodingSurfaceCallback(this);
		videoSurfaceCallback = new DecodingSurfaceCallback(this);
		cameraPreview.getHolder().addCallback(cameraSurfaceCallback);
		videoPlayerView.getHolder().addCallback(videoSurfaceCallback);

		// The same two listeners serve the button and duration animations: the hide listener ends
		// each hide animation and the restart listener ends each show animation.
		slideDownAnimListener = new HideViewsAnimationListener(this);

		slideUpAnimListener = new RestartAnimationListener(this);

		buttonsSlideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_down);
		buttonsSlideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_up);

		// set the listener to the animations
		buttonsSlideDownAnim.setAnimationListener(slideDownAnimListener);
		buttonsSlideUpAnim.setAnimationListener(slideUpAnimListener);

		durationSlideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_up);
		durationSlideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_down);

		// set the listener to the animations
		durationSlideUpAnim.setAnimationListener(slideDownAnimListener);
		// The duration bar moves opposite to the buttons: its slide-up hides it and its slide-down
		// shows it, matching toggleControls.
		durationSlideDownAnim.setAnimationListener(slideUpAnimListener);

		lastTapTime = 0;
		hideTimer = new Timer(true);
		// The first automatic hide runs 5000 ms after creation; later hides come from
		// restartHideTimer.
		hideTimerTask = new FirstHideTask(this);
		hideTimer.schedule(hideTimerTask, 5000);

		// dialerReceiver is assigned in its field initialiser, which runs before onCreate, so it
		// is non-null here.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// touch-drag
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
		touchListener = new DragTouchListener(this, this, cameraPreview, layout);
		cameraPreview.setOnTouchListener(touchListener);
		// end touch drag

		gestureDetector = new GestureDetectorCompat(this, new TapGestureListener());
		// Saved so onDestroy can give volume keys back to the stream they controlled before the
		// call.
		savedVolumeStream = getVolumeControlStream();
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		setSpeakerOn(true);

		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Pauses music with a broadcast and records it in preferences, so onDestroy resumes
		// playback only when this path ran.
		if (audioManager.isMusicActive())
		{
			final Intent intent1 = new Intent("com.android.music.musicservicecommand");
			intent1.putExtra("command", "pause");
			sendBroadcast(intent1);
			setMusicPauseFlag(prefs, true);
		}
	
		// After both calls the speaker ends up off when a wired headset is plugged in and on
		// otherwise.
		if (audioManager.isWiredHeadsetOn())
		{
			setSpeakerOn(false);
		}
		else
		{
			setSpeakerOn(true);
		}

	}

	private static void setMusicPauseFlag(final SharedPreferences sharedPrefs, final boolean newValue)
	{
		// commit writes synchronously, so the flag is on disk before onCreate continues.
		sharedPrefs.edit().putBoolean("music_pause_request_flag", newValue).commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Feeds every touch to the detector, whose onDown toggles the controls.
		this.gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	final class TapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public final boolean onDown(MotionEvent e)
		{
			// Returning true from onDown lets the detector keep tracking the rest of the gesture.
			Log.w(TAG, "onDown");
			ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();
			// Setting the same parameters again asks the preview for a new layout pass.
			cameraPreview.setLayoutParams(lp);

			toggleControls();

			return true;
		}

	}

	@Override
	protected void onResume()
	{
		Log.i("VideoCallFrameActivity", "onResume");
		super.onResume();
		ResumeStateTracker.activityResumed();
		// When the SIP call state is READY, the activity finishes at once and skips the proximity
		// sensor registration.
		if (SIPProvider.callState == CallState.READY)
		{
			this.finish();
			return;
		}
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The proximity listener is registered here and removed in onPause, so it is active only
		// while the screen is in the foreground.
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// Sends the current display rotation and the codec size to the camera controller before
		// the base class handles the configuration change.
		cameraController.onRotationChanged(rotation, codecWidth, codecHeight);

		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onPause()
	{
		Log.i("VideoCallFrameActivity", "onPause");
		ResumeStateTracker.activityPaused();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.i("VideoCallFrameActivity", "onDestroy");
		elapsedTimer.cancel();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openDecoderReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);

		// Turns the speaker off through the dialer and restores the volume stream saved in
		// onCreate.
		setSpeakerOn(false);
		setVolumeControlStream(savedVolumeStream);

		// The flag is stored in preferences, so it survives across runs; it is cleared once the
		// play command is sent.
		final boolean shouldRestartMusic = prefs.getBoolean("music_pause_request_flag", false);
		if (shouldRestartMusic == true)
		{
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			final Intent broadCastIntent = new Intent("com.android.music.musicservicecommand");
			broadCastIntent.putExtra("command", "play");
			sendBroadcast(broadCastIntent);
			setMusicPauseFlag(prefs, false);

		}

		super.onDestroy();

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Builds and starts an encoder for codec 264 or 2631998, with the frame size passed as height
	 * then width and a start timestamp in microseconds from nanoTime. For any other codec type it
	 * returns null but still sets encoderStarted. If any step throws, it finishes the activity and
	 * returns whatever encoder was built so far.
	 */
	protected final Encoder createEncoder()
	{
		Encoder encoder = null;
		try
		{
			if (codecType == 264)
			{
				Log.i("VideoCallFrameActivity",
						"VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : "
								+ prefs.getString("video_selected_codec_for_next_run_for_h264", "video_codec_library_undefined"));
				encoder = new FfmpegH264Encoder(codecWidth, codecHeight, this);
				ColorFormatAndRotationHandler.setFrameSize(codecHeight, codecWidth);
				encoder.setTimestamp((System.nanoTime()) / 1000);
				encoder.startEncoding();
			}
			else if (codecType == 2631998)
			{
				encoder = new H2631998Encoder(codecWidth, codecHeight, this);
				ColorFormatAndRotationHandler.setFrameSize(codecHeight, codecWidth);
				encoder.setTimestamp((System.nanoTime()) / 1000);
				encoder.startEncoding();
			}

			encoderStarted = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			this.finish();
		}
		return encoder;
	}

	/**
	 * Keeps the speaker flag and button background in step with the start_speaker or stop_speaker
	 * command sent to the dialer.
	 */
	private void setSpeakerOn(boolean on)
	{
		if (on == true)
		{
			sendDialerBroadcast("from_call", "start_speaker");
			speakerOn = true;
			speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		}
		else
		{
			sendDialerBroadcast("from_call", "stop_speaker");
			speakerOn = false;
			speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	private final class ExitRunnable implements Runnable
	{
		public final void run()
		{
			// The first run sets the flag, blocks the main thread for 200 ms and then finishes the
			// activity; any later run does nothing.
			if (finishRequested == false)
			{
				finishRequested = true;
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				VideoCallFrameActivity.this.finish();
			}
		}
	}

	final void postFinish()
	{
		// Runs ExitRunnable on the main looper, so finish happens after any messages already
		// queued.
		handler.post(new ExitRunnable());
	}

	private void sendDialerBroadcast(String key, String value)
	{
		// Every call-control command uses this one action, with the command held under the given
		// key.
		final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	final class ElapsedTimer extends CountDownTimer
	{
		long startTime;
		StringBuilder timeBuilder = new StringBuilder();

		public ElapsedTimer()
		{
			// Runs for Integer.MAX_VALUE ms, about 24.8 days, with a tick each second; onTick
			// ignores the remaining time it is given.
			super(Integer.MAX_VALUE, 1000);

			startTime = System.currentTimeMillis();
		}

		@Override
		public final void onFinish()
		{
		}

		@Override
		public final void onTick(long l)
		{
			timeBuilder.setLength(0);
			// Example: 3,725,000 ms elapsed gives "1:" with 125,000 left, then minute 2 gives
			// "02:" with 5,000 left, then "05", for a display of 1:02:05. Under an hour, the hour
			// part is left out.
			l = System.currentTimeMillis() - startTime;
			if (l > (1000 * 3600))
			{
				long hour = l / (1000 * 3600);
				timeBuilder.append(hour);
				timeBuilder.append(':');
				l = l % (1000 * 3600);
			}

			if (l > (1000 * 60))
			{
				long minute = l / (1000 * 60);
				if (minute < 10)
					timeBuilder.append('0');

				timeBuilder.append(minute);
				timeBuilder.append(':');
				l = l % (1000 * 60);
			}
			else
			{
				timeBuilder.append("00:");
			}

			long second = l / 1000;
			if (second < 10)
				timeBuilder.append('0');
			timeBuilder.append(second);

			timerTextView.setText(timeBuilder.toString());
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.mute_button:
				// Mute state is tracked only by this field; each tap flips it, sends start_mute or
				// stop_mute and updates the button.
				if (muted == false)
				{
					Toast.makeText(this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
					sendDialerBroadcast("from_call", "start_mute");
					muted = true;
					muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
				}
				else
				{
					Toast.makeText(this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
					sendDialerBroadcast("from_call", "stop_mute");
					muted = false;
					muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				break;

			case R.id.speaker_button:
				setSpeakerOn(!speakerOn);
				break;

			case R.id.endcall_button:
				endCall();
				break;

			case R.id.keypad_button:
				if (dialpadDrawer.isOpened() == false)
				{
					dialpadDrawer.open();
					keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
				}
				else
				{
					dialpadDrawer.close();
					keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				break;


			case R.id.cameraSwitchButton:
				Toast.makeText(getApplicationContext(), "Switching Camera", Toast.LENGTH_SHORT).show();
				// Uses the static orientation captured in onCreate, not the current one.
				cameraController.switchCamera(codecWidth, codecHeight, VideoCallFrameActivity.orientation);

				break;

			case R.id.hold_button:
				// Hold only flips the static flag; the case falls through to the default's break.
				isOnHold = !isOnHold;
			default:
				break;
		}

	}

	BroadcastReceiver dialerReceiver = new CallEndReceiver(this);
	private ImageView speakerButton, muteButton, holdButton;
	ImageView keypadButton, handleButton;
	private MultiDirectionSlidingDrawer dialpadDrawer;

	public final void shrinkPreview()
	{

		View v = (View) cameraPreview.getParent();
		ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();
		// Converts 120x160 dp to pixels, with +0.5 rounding; for example, density 2.0 gives
		// 240x320.
		lp.width = (int) (120 * density + 0.5f);
		lp.height = (int) (160 * density + 0.5f);
		cameraPreview.setLayoutParams(lp);
		try
		{
			float x = v.getX();
			float y = v.getY();
			float svx = cameraPreview.getX();
			float svy = cameraPreview.getY();
			// If the preview sits at or left of (or above) the parent's origin, it is moved inside
			// by 45 dp or 60 dp.
			if (svx <= x)
				cameraPreview.setX(x + (45 * density + 0.5f));
			if (svy <= y)
				cameraPreview.setY(y + (60 * density + 0.5f));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		quality = "MEDIUM";

	}

	public final void minimizePreview()
	{
		ViewGroup.LayoutParams lp;
		lp = cameraPreview.getLayoutParams();
		// Converts 75x100 dp to pixels; for example, density 3.0 gives 225x300. The position is
		// left unchanged.
		lp.width = (int) (75 * density + 0.5f);
		lp.height = (int) (100 * density + 0.5f);
		cameraPreview.setLayoutParams(lp);

		quality = "SMALL";
	}

	private String phoneNumber;
	private boolean muted = false;
	private boolean speakerOn = false;
	private int savedVolumeStream;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		final int deviceId = event.getDeviceId();
		final KeyCharacterMap kmap = KeyCharacterMap.load(deviceId);

		// Maps the key to its number character for this device's keymap. Digits, * and # are
		// consumed, as is delete; every other key returns false, and the base method is never
		// called.
		final char c = kmap.getNumber(keyCode);

		if (c == '#' || c == '*' || (c >= '0' && c <= '9' ))
			return true;
		return keyCode == KeyEvent.KEYCODE_DEL;

	}

	final void endCall()
	{
		// Needs startPlaying to have set videoController; finish runs later on the main thread, so
		// stopReceiving runs first.
		sendDialerBroadcast("from_call", "reject");
		postFinish();

		// ---- stop video controller work
		videoController.stopReceiving();
	}

	public final void releaseWifiLock()
	{
		// Can be called repeatedly, and after a failed acquisition, because of the null and isHeld
		// checks.
		if ((wifiLock != null) && wifiLock.isHeld())
		{
			wifiLock.release();
		}
	}

	/* Function that handles the Sensor Changes(up and down show/hide the surfaceview */

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Any proximity reading above zero counts as far and shows the content; a zero reading
		// hides the content and sets the window to fullscreen.
		Window window = getWindow();
		WindowManager.LayoutParams winParams = getWindow().getAttributes();

		ViewGroup contentParent = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
		View contentView = contentParent.getChildAt(0);

		if (event.values[0] > 0.0)
		{
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentView.setVisibility(View.VISIBLE);
		}
		else
		{
			winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentView.setVisibility(View.INVISIBLE);
		}

		window.setAttributes(winParams);

	}

	public final void restartHideTimer(Timer hideTimerTmp, TimerTask hideTaskTmp)
	{
		if (hideTimerTmp != null)
		{
			// Cancelling the old Timer discards its scheduled task; the task is also cancelled on
			// its own, and a fresh timer and task then run 5000 ms later.
			hideTimerTmp.cancel();
		}
		// The new timer and task are kept in the fields, so the next restart cancels them.
		hideTimer = new Timer(true);
		if (hideTaskTmp != null)
		{
			hideTaskTmp.cancel();

		}
		hideTimerTask = new AnimationTimer(this);
		hideTimer.schedule(hideTimerTask, 5000);
	}

	public final void toggleControls()
	{
		lastTapTime = System.currentTimeMillis();
		Log.w("SingleTap", "visilibility : " + buttonsView.getVisibility());
		// Hidden controls are shown with their slide-in animations; visible controls only push the
		// hide back by another 5000 ms; GONE changes nothing.
		if (buttonsView.getVisibility() == View.INVISIBLE)
		{
			buttonsView.setVisibility(View.VISIBLE);
			buttonsView.startAnimation(buttonsSlideUpAnim);

			durationView.setVisibility(View.VISIBLE);
			durationView.startAnimation(durationSlideDownAnim);

		}
		else if (buttonsView.getVisibility() == View.VISIBLE)
		{
			restartHideTimer(hideTimer, hideTimerTask);
		}
	}

	// replaces any running player with a new one for the negotiated codec and starts receiving into it
	final void startPlaying(RenderingSurface surface, boolean useHardwareDecoder)
	{
		Log.d("VideoCallFrameActivity", "startPlaying() function called");
		try
		{
			try
			{
				// Errors while stopping or releasing the previous player are only printed, so the
				// new player is still built.
				if (videoPlayer != null)
				{
					videoPlayer.stop();
					videoPlayer.release();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (codecType == 264)
			{
				Log.d(TAG, "H.264");
				// The hardware or software choice only picks the player class; the receiver
				// depends only on codecType.
				if (useHardwareDecoder)
					videoPlayer = new HardwareVideoPlayer(264, this);
				else
					videoPlayer = new SoftwareVideoPlayer(264, this);
				videoPlayer.setSize(codecWidth, codecHeight);
				videoPlayer.setRenderingSurface(surface);
				videoController = new H264Receiver(videoPlayer);
			}
			else
			{
				Log.d(TAG, "H.263");
				if (useHardwareDecoder)
					videoPlayer = new HardwareVideoPlayer(263, this);
				else
					videoPlayer = new SoftwareVideoPlayer(263, this);
				videoPlayer.setSize(codecWidth, codecHeight);
				videoPlayer.setRenderingSurface(surface);
				// For a codecType other than 263 or 2631998 this branch assigns no new receiver,
				// so videoController keeps its previous value.
				if (codecType == 263)
					videoController = new H263Receiver(videoPlayer);
				else if (codecType == 2631998)
					videoController = new H2631998Receiver(videoPlayer);
			}
			// Only NumberFormatException and SocketException are caught; any other exception from
			// building or starting propagates to the caller.
			videoController.start();
		}
		catch (NumberFormatException | SocketException e)
		{
			e.printStackTrace();
		}
	}

}
