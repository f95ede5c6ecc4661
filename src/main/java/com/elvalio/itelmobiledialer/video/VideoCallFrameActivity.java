/*
 * Runs the video half of a call. The camera preview surface drives a camera that encodes and sends
 * outgoing video, and the player surface hosts a decoder fed by an RTP receiver for incoming
 * video. onCreate only wires things up: each pipeline starts when its SurfaceView's surface is
 * created and stops when it is destroyed, so the surface callbacks own the lifetimes of the
 * camera, encoder, player and receiver. Call controls go out to the dialer as local broadcasts,
 * and dialer or crash broadcasts come back to end the activity through one posted finish. Around
 * this sit proximity-sensor screen blanking, wake and keyguard flags, a duration clock, and
 * controls that slide away 5 s after the last tap.
 */
package com.elvalio.itelmobiledialer.video;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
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

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.customview.MyCamera;
import com.elvalio.itelmobiledialer.customview.TouchListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.Constants;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.video.decoding.CodecParameters;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.FFMpegH264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.player.MediaCodecBasedVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.receiver.H263PlusVideoReceiver;
import com.elvalio.itelmobiledialer.video.receiver.H263VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiver.H264VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiver.RtpReceiver;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.dialer.R;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for one video call. It is also the proximity SensorEventListener registered in
 * acquireLocksInCall, so onSensorChanged receives proximity readings while the locks are held.
 */
@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements SensorEventListener {

    public static final boolean PLAYER_SURFACE_SIZE_SMALL = false;
    public static final boolean PREVIEW_SIZE_SMALL = true;

    private static final boolean DEBUG = true;
    private static String TAG = "VideoCallFrameActivity";
    /**
     * Camera facing in use. Each time the camera is opened in encodingCallback, the front camera
     * is chosen if present, otherwise the back one.
     */
    public static int CURRENT_CAMERA = 1;
    /**
     * Static so that the preview-size methods and touch handling can reach the camera preview
     * through the class.
     */
    public static SurfaceView preview;
    /**
     * Either "MEDIUM" or "SMALL"; togglePreviewSize switches between the two and ignores any other
     * value.
     */
    public String previewSizeInString = "MEDIUM";
    /**
     * Set to true by createEncoder once encoders are built without an exception.
     * decodingCallback.surfaceDestroyed reads it to decide whether the receiver and player are
     * torn down.
     */
    public static boolean receiveVideo = false;
    /**
     * Flipped by the hold button with XOR; nothing else in this class reads it.
     */
    public static boolean VIDEO_ON_HOLD = false;
    LinearLayout callView = null;
    LinearLayout durationView = null;
    Animation buttonsSlideDown;
    Animation buttonsSlideUp;
    Animation durationSlideUp;
    Animation durationSlideDown;
    /**
     * Wall-clock time of the last tap. Starts at 0, so the first scheduled hide check always
     * passes.
     */
    long lastInteractionTime;
    Timer slideDownTimer;
    TimerTask slideDownTask;
    PowerManager.WakeLock wakeLock;
    /**
     * The 1000 ms tick interval refreshes the duration text once a second; started in onCreate and
     * cancelled in onDestroy.
     */
    DurationTimer durationTimer = new DurationTimer(1000);
    /**
     * Default matches preference index 2; onCreate replaces it with the stored "video_bitrate"
     * entry.
     */
    String videoQuality = Constants.VIDEO_QUALITIES[2];
    private int videoWidth;
    private int videoHeight;
    private RtpReceiver receiver;
    private SurfaceView playerSurface;
    MyCamera camera;
    private VideoPlayer player = null;
    private H264ParameterSets h264params = null;
    private Encoder encoder = null;
    private String number;
    /**
     * Guards FinishRunnable so finish() runs once even when several end paths post it. It is
     * volatile because it is read and written from runnables posted to the handler.
     */
    private volatile boolean finishCalled = false;
    /**
     * True after the player surface was destroyed and mMessageReceiver was unregistered. The next
     * decoding surfaceCreated checks it so the receiver is re-registered exactly once and never
     * twice.
     */
    private boolean dialerReceiverUnregistered = false;
    /**
     * Default is replaced in onCreate by the "codec_type" extra; it selects both the encoder in
     * createEncoder and the player and receiver in startPlaying.
     */
    private int videoCodecType = CodecParameters.CODEC_ID_H264;
    /**
     * Built on the main looper in onCreate before acquireLocksInCall, which passes it to the
     * sensor registration.
     */
    private Handler handler = null; // Use to execute code in Main Thread.
    /**
     * Handles "kill_video_activity" broadcasts from sendVideoKillBroadcast. Only intents that
     * carry a "video_crashed" extra end the call.
     */
    private BroadcastReceiver killVideoActivityBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("video_crashed");
            if (msg != null) {
                String videoNotAvailMsg = "Video Not Available ";
                // An empty message gives "Video Not Available ", while "codec error" gives "Video
                // Not Available : codec error".
                if (msg.length() > 0) {
                    videoNotAvailMsg += ": ";
                }

                Toast.makeText(getApplicationContext(), videoNotAvailMsg + msg, Toast.LENGTH_LONG).show();
                Log.e("VideoCallFrameActivity", "Killing Video Activity : " + msg);
                // endCall tells the dialer to reject, posts the finish and stops the receiver, so
                // a crash report also hangs up the call.
                endCall();
            }
        }
    };
    /**
     * Handles status broadcasts from the dialer. The extras are checked in a fixed order:
     * display_duration first, then display_status, then call_finish.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("display_duration") != null) {
                // Duration updates are ignored; the local timer shows the call duration.
            } else {
                String msg = intent.getStringExtra("display_status");
                if (msg != null) {
                    if ("Call End".equals(msg)) {
                        // Only the exact text "Call End" ends the activity; every other status
                        // string is ignored.
                        endActivity();
                    }

                } else {
                    if (intent.getStringExtra("call_finish") != null) {
                        // endActivity only posts the finish, so the receiver is stopped here
                        // before the activity actually goes away.
                        endActivity();
                        receiver.stopReceiving();
                    }

                }
            }
        }
    };
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    SharedPreferences preferences;
    private boolean muteFlag = false;
    /**
     * Screen density factor, used to turn dp sizes into pixels in the preview-size methods.
     */
    float density; // to check the density for dpi of the phone
    TextView nameView;
    TextView timerView;
    private ImageView speakerButton;
    private ImageView muteButton;
    private ImageView holdButton;
    private ImageView keypadButton;
    private boolean isSpeakerOn = false;
    private MultiDirectionSlidingDrawer mDrawer;
    private ImageView drawerHandle;
    GestureDetectorCompat gestureDetector;
    Animation.AnimationListener hideAnimationListener;
    Animation.AnimationListener showAnimationListener;
    SurfaceHolder.Callback encodingCallback;
    SurfaceHolder.Callback decodingCallback;
    TouchListener touchListener;

    /**
     * Any component can end this activity with a local broadcast. msg becomes the toast suffix,
     * and an empty msg shows no detail.
     */
    public static void sendVideoKillBroadcast(Context context, String msg) {
        Intent i = new Intent("kill_video_activity");
        i.putExtra("video_crashed", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Order matters here. The handler and sensor manager must exist before acquireLocksInCall
     * registers the proximity listener. The surface callbacks are attached last, and they start
     * the media later, once Android creates each surface.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("VideoCallFrameActivity", "onCreate");

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(com.elvalio.mobiledialer.dialer.R.layout.video_main);
        handler = new Handler(this.getMainLooper());

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // wakeLock is still null at this point, so only the sensor listener and the window flags
        // take effect. The wake lock is created and acquired further down.
        acquireLocksInCall();

        LocalBroadcastManager.getInstance(this).
                registerReceiver(killVideoActivityBroadcastReceiver, new IntentFilter("kill_video_activity"));

        preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // The stored preference indexes Constants.VIDEO_QUALITIES, and 2 is used when it is unset.
        // Qualities 0 and 1 give 640x480; anything else gives 320x240.
        videoQuality = Constants.VIDEO_QUALITIES[preferences.getInt("video_bitrate", 2)];

        if (videoQuality.equalsIgnoreCase(Constants.VIDEO_QUALITIES[0])) {
            videoWidth = 640;
            videoHeight = 480;
        } else if (videoQuality.equalsIgnoreCase(Constants.VIDEO_QUALITIES[1])) {
            videoWidth = 640;
            videoHeight = 480;
        } else {
            videoWidth = 320;
            videoHeight = 240;
        }

        density = getResources().getDisplayMetrics().density;
        playerSurface = (SurfaceView) findViewById(com.elvalio.mobiledialer.dialer.R.id.videoPlayer);
        preview = (SurfaceView) findViewById(com.elvalio.mobiledialer.dialer.R.id.cameraPreview);
        callView = (LinearLayout) findViewById(com.elvalio.mobiledialer.dialer.R.id.view);
        durationView = (LinearLayout) findViewById(com.elvalio.mobiledialer.dialer.R.id.durationView);
        nameView = (TextView) findViewById(com.elvalio.mobiledialer.dialer.R.id.nametview);
        timerView = (TextView) findViewById(com.elvalio.mobiledialer.dialer.R.id.timertview);
        speakerButton = (ImageView) findViewById(com.elvalio.mobiledialer.dialer.R.id.speaker_button);
        keypadButton = (ImageView) findViewById(com.elvalio.mobiledialer.dialer.R.id.keypad_button);
        muteButton = (ImageView) findViewById(com.elvalio.mobiledialer.dialer.R.id.mute_button);
        holdButton = (ImageView) findViewById(com.elvalio.mobiledialer.dialer.R.id.hold_button);
        mDrawer = (MultiDirectionSlidingDrawer) findViewById(com.elvalio.mobiledialer.dialer.R.id.dialpad_drawer);
        drawerHandle = (ImageView) findViewById(com.elvalio.mobiledialer.dialer.R.id.handle);

        // Keeps the drawer handle icon and the keypad button highlight in step with the drawer,
        // including when it is opened or closed by dragging instead of the button.
        mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                drawerHandle.setImageResource(com.elvalio.mobiledialer.dialer.R.drawable.ic_callframe_dtmfpad_close);
                keypadButton.setBackgroundResource(com.elvalio.mobiledialer.dialer.R.drawable.btn_rec_pressed);

            }
        });

        mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                drawerHandle.setImageResource(android.R.color.transparent);
                keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            }
        });

        // The launching intent must carry "codec_type" as a decimal string and a "number" string;
        // a non-numeric codec_type makes parseInt throw.
        videoCodecType = Integer.parseInt(getIntent().getExtras().getString("codec_type"));
        number = getIntent().getExtras().getString("number");
        nameView.setText(number);

        String name = ContactEngine.getContactNamefromNumber(VideoCallFrameActivity.this,
                number);
        // The contact lookup may give no name, in which case the raw number is displayed.
        if (name == null) {
            name = number;
        }

        nameView.setText(name);
        durationTimer.start();

        // Outgoing video pipeline, bound to the camera preview surface. It starts the camera and
        // encoder when the surface appears and releases them when it goes.
        encodingCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("encodingCallback", "surfaceCreated");

                // The camera is opened only when there is none or it is closed. A new encoder is
                // still built on every surfaceCreated.
                if (camera == null || !camera.isCameraOpen()) {
                    camera = new MyCamera(getApplicationContext());

                    // A device without a front camera has nothing to switch to, so the switch
                    // button is hidden.
                    if (MyCamera.isCameraPresent(CAMERA_FACING_FRONT)) {
                        CURRENT_CAMERA = CAMERA_FACING_FRONT;
                    } else {
                        CURRENT_CAMERA = CAMERA_FACING_BACK;
                        ImageView cameraSwitchButton = (ImageView) findViewById(R.id.cameraSwitchButton);
                        cameraSwitchButton.setVisibility(View.GONE);
                    }

                    // If the camera cannot be opened or configured at the requested size in YV12,
                    // the activity finishes instead of sending video.
                    if (!camera.safeCameraOpen(CURRENT_CAMERA)) {
                        Log.e("Camera", "Failed to open camera");
                        finish();
                        return;
                    }

                    if (!camera.setCameraParameters(videoWidth, videoHeight, ImageFormat.YV12)) {
                        Log.e("Camera", "Failed to access camera");
                        finish();
                        return;
                    }
                }

                // createEncoder returns null when it fails or when the codec type has no encoder
                // branch. Both cases end here with a toast and finish.
                encoder = createEncoder();
                if (encoder == null) {
                    Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
                    Toast.makeText(getApplicationContext(), R.string.could_not_load_encoder, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
                try {
                    // The encoder is attached to the camera before the preview display and preview
                    // start.
                    camera.setEncoder(encoder);
                    camera.setPreviewDisplay(holder);
                    camera.startCameraPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
                // Places the preview surface above the player surface, so the small camera view is
                // drawn over the remote video.
                preview.setZOrderOnTop(true);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");
                try {
                    if (camera != null) {
                        // The camera is released before the encoder is stopped. Any failure in
                        // either step ends the call through an empty kill broadcast.
                        camera.releaseCamera();
                    }

                    if (encoder != null) {
                        encoder.stopSending();
                        encoder.stopEncoder();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendVideoKillBroadcast(VideoCallFrameActivity.this, "");
                }

            }
        };

        // Incoming video pipeline, bound to the player surface. It also owns the dialer message
        // receiver and the in-call locks, which follow this surface's lifetime.
        decodingCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("VideoCallFrameActivity", "decodingCallback surfaceCreated");
                // Set only by surfaceDestroyed below. This re-registers the dialer receiver and
                // locks that were dropped then, and avoids registering twice on first creation,
                // since onCreate already registered them.
                if (dialerReceiverUnregistered) {
                    dialerReceiverUnregistered = false;
                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                            new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
                    acquireLocksInCall();
                }

                // A new player and receiver are built each time, drawing into the player surface.
                startPlaying(new RenderingSurface(playerSurface.getHolder().getSurface(), VideoCallFrameActivity.this));
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("VideoCallFrameActivity", "decodingCallback surfaceChanged");
                preview.setZOrderMediaOverlay(true);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.w("VideoCallFrameActivity", "decodingCallback surfaceDestroyed");
                // receiveVideo is set by createEncoder on the encoding side, not by startPlaying,
                // so this teardown depends on the encoder having been built.
                if (receiveVideo) {
                    receiver.stopReceiving();
                    player.stop();
                    player.release();

                }

                // The dialer message receiver is unregistered with the player surface, not in
                // onDestroy. After this the activity no longer reacts to "Call End" or
                // "call_finish" until the surface is created again.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
                dialerReceiverUnregistered = true;
                relaeaseLocksInCall();

                // Re-enables the lock screen that FLAG_DISMISS_KEYGUARD had dismissed while the
                // call was shown.
                KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE))
                        .newKeyguardLock("MyApp");
                keyguard.reenableKeyguard();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Clears the player's shared static playing flag after the short pause.
                VideoPlayer.isPlaying = false;
            }
        };

        preview.getHolder().addCallback(encodingCallback);
        playerSurface.getHolder().addCallback(decodingCallback);

        initAnimations();

        // Registered here for the first creation. Later registrations happen only in
        // decodingCallback after an unregister, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        String fromDialer = getIntent().getStringExtra("from_dialer");
        String number = getIntent().getStringExtra("number");
        PowerManager screen = (PowerManager) getSystemService(POWER_SERVICE);

        try {
            // A dim-screen wake lock that also wakes the device. If creation fails it is only
            // logged, and wakeLock stays null, which acquireLocksInCall and relaeaseLocksInCall
            // both check for.
            wakeLock = screen.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Video");
            wakeLock.acquire();
        } catch (Exception e) {
            Log.e("Video", "ScreenLock: ", e);
        }

        RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        // Touches on the preview go to TouchListener. Touches elsewhere reach onTouchEvent and the
        // tap gesture detector.
        touchListener = new TouchListener(this, this, preview, mainRelativeLayout);
        preview.setOnTouchListener(touchListener);
        gestureDetector = new GestureDetectorCompat(this, new MySingleTapGestureListener());
        // The call starts on speaker: this broadcasts start_speaker to the dialer and highlights
        // the button.
        speakerAction(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds every touch to the detector, whose onDown shows the controls, then keeps the
        // default handling.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        Log.i("VideoCallFrameActivity", "onResume");

        super.onResume();
        ApplicationState.activityResumed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Passes the new display rotation and the capture size so the camera orientation follows
        // the device.
        camera.setCameraOrientation(getWindowManager().getDefaultDisplay().getRotation(), videoWidth, videoHeight);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        Log.i("VideoCallFrameActivity", "onPause");
        ApplicationState.activityPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("VideoCallFrameActivity", "onDestroy");

        // Stops the duration clock's ticks, which would otherwise keep updating timerView after
        // the activity is gone.
        durationTimer.cancel();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(killVideoActivityBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Shows the call controls on the first touch of any gesture outside the preview.
     */
    class MySingleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            Log.w(TAG, "onDown");
            // Applies the preview's current layout params again unchanged, which requests a new
            // layout of the preview.
            ViewGroup.LayoutParams vlp_preview = preview.getLayoutParams();
            preview.setLayoutParams(vlp_preview);

            animateShowViewSliding();
            // Returning true marks the down event as handled, so the detector keeps tracking the
            // gesture.
            return true;
        }

    }

    /**
     * Wires the slide animations for the button bar and the duration bar and schedules the first
     * hide 5000 ms after start. The duration bar slides up to hide and down to show, so its
     * animations are paired with the opposite listeners from the buttons'.
     */
    private void initAnimations() {
        hideAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both hide animations share this listener, so the views are made invisible only
                // once a slide-out finishes, not when it starts.
                callView.setVisibility(View.INVISIBLE);
                durationView.setVisibility(View.INVISIBLE);
            }
        };

        showAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs at the end of both show animations. The second call cancels the timer made
                // by the first, so one hide timer remains, due 5000 ms after the slide-in ended.
                reScheduleSlideDownTimer(slideDownTimer, slideDownTask, 5000);
            }
        };

        buttonsSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_down);
        buttonsSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_up);
        buttonsSlideDown.setAnimationListener(hideAnimationListener);
        buttonsSlideUp.setAnimationListener(showAnimationListener);
        durationSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_up);
        durationSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_down);
        durationSlideUp.setAnimationListener(hideAnimationListener);
        durationSlideDown.setAnimationListener(showAnimationListener);
        lastInteractionTime = 0;

        // A daemon timer, so it does not keep the process alive. Its task switches to the UI
        // thread because views may only be animated there.
        slideDownTimer = new Timer(true);
        slideDownTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callView.startAnimation(buttonsSlideDown);
                        durationView.startAnimation(durationSlideUp);
                    }
                });
            }
        };
        slideDownTimer.schedule(slideDownTask, 5000);
    }

    /**
     * Builds and starts the sending encoder for videoCodecType. H.264 picks the FFmpeg-based or
     * the other H.264 encoder from a stored preference, and H.263-1998 uses H263Encoder. Any other
     * type returns null. On an exception it finishes the activity and returns whatever was built,
     * possibly null.
     */
    protected  Encoder createEncoder() {
        Encoder encoder = null;
        try {
            if (videoCodecType == CodecParameters.CODEC_ID_H264) {
                String currentSelectedCodecLibrary = preferences.getString("video_selected_codec_for_next_run_for_h264",
                        "video_codec_library_undefined");

                Log.i("VideoCallFrameActivity", "VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : "
                        + currentSelectedCodecLibrary);

                if (currentSelectedCodecLibrary.equals("video_codec_library_ffmpeg")) {
                    encoder = new FFMpegH264Encoder(videoWidth, videoHeight, this);
                } else {
                    encoder = new H264Encoder(videoWidth, videoHeight, this);
                }
                // The codec size is passed as height first, then width, the same order used in
                // switchCodec and startPlaying.
                ColorFormatAndRotationHandler.setCodecWidthAndHeight(videoHeight, videoWidth);
                // nanoTime divided by 1000 gives a start time in microseconds on a monotonic
                // clock, unaffected by wall-clock changes.
                encoder.setStartMS((System.nanoTime() / 1000));
                encoder.startSending();
            } else if (videoCodecType == CodecParameters.CODEC_ID_H263_1998) {
                encoder = new H263Encoder(videoWidth, videoHeight, this);
                ColorFormatAndRotationHandler.setCodecWidthAndHeight(videoHeight, videoWidth);
                encoder.setStartMS((System.nanoTime() / 1000));
                encoder.startSending();
            }

            // Reached even when no encoder branch matched, so receiveVideo can be true with a null
            // encoder.
            receiveVideo = true;
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        return encoder;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Creates a MediaCodec-based player for H.264 or H.263 and the receiver that matches the exact
     * codec type, then starts receiving. Socket and number-format failures are only logged,
     * leaving the call without incoming video.
     */
    private void startPlaying(RenderingSurface surface) {
        Log.d("VideoCallFrameActivity", "startPlaying() function called");
        try {
            if (videoCodecType == CodecParameters.CODEC_ID_H264) {
                Log.d(TAG, "H.264");
                player = new MediaCodecBasedVideoPlayer(CodecParameters.CODEC_ID_H264, CodecParameters.RES_320x240, this);
                // Constructed with the 320x240 preset, then given the actual negotiated size,
                // height first.
                player.setResolution(videoHeight, videoWidth);
                player.setRenderingSurface(surface);
                receiver = new H264VideoReceiver(player);
            } else {
                Log.d(TAG, "H.263");
                player = new MediaCodecBasedVideoPlayer(CodecParameters.CODEC_ID_H263, CodecParameters.RES_320x240, this);
                player.setResolution(videoHeight, videoWidth);
                player.setRenderingSurface(surface);
                if (videoCodecType == CodecParameters.CODEC_ID_H263) {
                    receiver = new H263VideoReceiver(player);
                } else if (videoCodecType == CodecParameters.CODEC_ID_H263_1998) {
                    receiver = new H263PlusVideoReceiver(player);
                }
            }
            // receiver is the one built just above for H.264, H.263 or H.263-1998; for any other
            // codec type it keeps its previous value.
            receiver.start();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mute is carried out by the dialer: this broadcasts start_mute or stop_mute and mirrors the
     * state in muteFlag and the button highlight.
     */
    private void muteAction(boolean isPressed) {
        if (isPressed) {
            Toast.makeText(VideoCallFrameActivity.this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
            sendMessage("from_call", "start_mute");
            muteFlag = true;
            muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
        } else {
            Toast.makeText(VideoCallFrameActivity.this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
            sendMessage("from_call", "stop_mute");
            muteFlag = false;
            muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Like muteAction but for the speaker. isSpeakerOn is what the speaker button toggles on each
     * click.
     */
    private void speakerAction(boolean isPressed) {
        if (isPressed) {
            sendMessage("from_call", "start_speaker");
            isSpeakerOn = true;
            speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
        } else {
            sendMessage("from_call", "stop_speaker");
            isSpeakerOn = false;
            speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Finishing is posted to the main thread, so broadcast receivers and other callers may call
     * this and carry on; FinishRunnable drops repeats.
     */
    private void endActivity() {
        handler.post(new FinishRunnable());
    }

    /**
     * All call-control messages travel on one local broadcast action, keyed by the extra name
     * (always "from_call" here).
     */
    private void sendMessage(String from, String msg) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(from, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Swaps the running H.264 encoder between the FFmpeg-based one and H264Encoder without
     * touching the camera. The camera's encoder is cleared before the old one stops, so no frame
     * reaches a stopped encoder.
     */
    private void switchCodec() {
        try {
            ApplicationState.hasActivityBeenPaused = true;
            camera.setEncoder(null);
            encoder.stopSending();
            encoder.stopEncoder();
        } catch (Exception e) {
            e.printStackTrace();
            sendVideoKillBroadcast(this, "");
        }

        try {
            // isFFMPEGEncoder on the old encoder decides the direction, so each call flips to the
            // other implementation.
            if (encoder.isFFMPEGEncoder) {
                encoder = new H264Encoder(videoWidth, videoHeight, this);
                ColorFormatAndRotationHandler.setCodecWidthAndHeight(videoHeight, videoWidth);
                encoder.setStartMS((System.nanoTime() / 1000));
                encoder.startSending();
                camera.setEncoder(encoder);
            } else {
                encoder = new FFMpegH264Encoder(videoWidth, videoHeight, this);
                ColorFormatAndRotationHandler.setCodecWidthAndHeight(videoHeight, videoWidth);
                encoder.setStartMS((System.nanoTime() / 1000));
                encoder.startSending();
                camera.setEncoder(encoder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendVideoKillBroadcast(this, "Problem while changing the encoder!");
        }
    }

    /**
     * Dispatches every control by view id; clicks from ids not listed here do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.endcall_button:
                endCall();
                break;
            case R.id.keypad_button:
                if (!mDrawer.isOpened()) {
                    mDrawer.animateOpen();
                    keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
                } else {
                    mDrawer.animateClose();
                    keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                break;
            case R.id.hold_button:
                // XOR with true flips the flag, so each press toggles hold.
                VIDEO_ON_HOLD ^= true;
                break;
            case R.id.speaker_button:
                speakerAction(!isSpeakerOn);
                break;
            case R.id.mute_button:
                muteAction(!muteFlag);
                break;
            case R.id.cameraSwitchButton:
                Toast.makeText(getApplicationContext(), com.elvalio.mobiledialer.dialer.R.string.switching_camera, Toast.LENGTH_SHORT).show();
                camera.switchCam(videoWidth, videoHeight);
                break;
        }
    }

    /**
     * Switches the preview between the MEDIUM size (120x160 dp) and the SMALL size (75x100 dp) on
     * each call.
     */
    public void togglePreviewSize() {
        if (this.previewSizeInString.equals("SMALL")) {
            makePreviewBigger();
        } else if (this.previewSizeInString.equals("MEDIUM")) {
            makePreviewSmaller();
        }
    }

    public void makePreviewBigger() {
        final View cameraView = (View) VideoCallFrameActivity.preview.getParent();

        ViewGroup.LayoutParams dlp = VideoCallFrameActivity.preview.getLayoutParams();

        // dp to pixels with rounding: at density 2.0, 120*2+0.5 gives 240 px wide and 160*2+0.5
        // gives 320 px tall.
        dlp.width = (int) (120 * density + 0.5f);
        dlp.height = (int) (160 * density + 0.5f);
        VideoCallFrameActivity.preview.setLayoutParams(dlp);
        try {
            float minViewX = cameraView.getX();
            float minViewY = cameraView.getY();

            float dx = VideoCallFrameActivity.preview.getX();
            float dy = VideoCallFrameActivity.preview.getY();
            // If the enlarged preview sits at or beyond the parent's left or top edge, it is moved
            // 45 dp right or 60 dp down (90.5 px and 120.5 px at density 2.0).
            if (dx <= minViewX) {
                VideoCallFrameActivity.preview.setX(minViewX + (45 * density + 0.5f));
            }
            if (dy <= minViewY) {
                VideoCallFrameActivity.preview.setY(minViewY + (60 * density + 0.5f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.previewSizeInString = "MEDIUM";
    }

    public void makePreviewSmaller() {
        ViewGroup.LayoutParams dlp = VideoCallFrameActivity.preview.getLayoutParams();

        // At density 1.5, 75*1.5+0.5 truncates to 113 px wide and 100*1.5+0.5 truncates to 150 px
        // tall.
        dlp.width = (int) (75 * density + 0.5f);
        dlp.height = (int) (100 * density + 0.5f);
        VideoCallFrameActivity.preview.setLayoutParams(dlp);

        this.previewSizeInString = "SMALL";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps the key to the character it types on that device's key map, so dial-pad characters
        // are detected whatever the key code.
        KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
        char number = keyMap.getNumber(keyCode);
        // Digits, '#', '*' and delete are consumed without any action. Every other key returns
        // false without calling the superclass.
        if ((number >= '0' && number <= '9') || number == '#' || number == '*') {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            return true;
        }
        return false;
    }

    /**
     * Hang-up path used by the end-call button and the kill broadcast. It asks the dialer to
     * reject, posts the finish, then stops incoming video at once.
     */
    private void endCall() {
        sendMessage("from_call", "reject");
        endActivity();

        receiver.stopReceiving();

        DatagramSocket dsocket = SIPProvider.videoSocket;
    }

    /**
     * Called from onCreate and again when the player surface is recreated. It pairs with
     * relaeaseLocksInCall, which the player surface's destruction calls.
     */
    public void acquireLocksInCall() {
        // Listen to the proximity sensor on the main thread handler.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        // Null until onCreate creates the wake lock. This is also where the lock is taken again
        // after relaeaseLocksInCall released it.
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        // Lets the call window show over the lock screen, dismiss it, turn the screen on and keep
        // it on while the window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void relaeaseLocksInCall() {
        sensorManager.unregisterListener(this);
        // The isHeld check avoids releasing a lock that is not held, which throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Blanks the call UI while something is near the proximity sensor and restores it when clear.
     * values[0] is the distance, so any reading above 0 counts as far away.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Window w = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The first child of the content frame is the root of video_main, so hiding it hides the
        // whole call layout.
        View nview = ((ViewGroup) w.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (event.values[0] > 0.0) {
            // Mean that we are away from user.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            nview.setVisibility(View.VISIBLE);
        } else {
            // Something is close to the sensor, e.g. the user's face.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            nview.setVisibility(View.INVISIBLE);
        }
        // The flag change takes effect only once the modified attributes are set back on the
        // window.
        w.setAttributes(lp);
    }

    /**
     * Replaces the pending hide with a new one due after delayMillis. Both the given timer and the
     * given task are cancelled first, so the initial slideDownTask can no longer fire after the
     * first reschedule.
     */
    public void reScheduleSlideDownTimer(final Timer timerTask, TimerTask callTask, final long delayMillis) {
        if (timerTask != null) {
            timerTask.cancel();
        }

        final Timer scheduleTimerTask = new Timer(true);
        // Stored in the field so the next call, which is passed slideDownTimer, cancels this
        // timer.
        slideDownTimer = scheduleTimerTask;

        if (callTask != null) {
            callTask.cancel();
        }

        scheduleTimerTask.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Every call starts a new Timer kept in slideDownTimer, which the next call
                        // cancels. This check lets only a timer whose full delay has
                        // passed since the last tap hide the controls. With a 5000 ms delay, a
                        // timer firing at t=5 s after a tap at t=3 s does nothing.
                        if (currentTimeMillis - lastInteractionTime >= delayMillis) {
                            callView.startAnimation(buttonsSlideDown);
                            durationView.startAnimation(durationSlideUp);
                        }
                    }
                });
            }
        }, delayMillis);

    }

    /**
     * Tap handler for the controls. It records the tap time, then either slides the hidden
     * controls in, whose show listener schedules the hide, or pushes the hide back by 5000 ms if
     * they are already shown.
     */
    public void animateShowViewSliding() {

        lastInteractionTime = System.currentTimeMillis();

        Log.w("SingleTap", "visilibility : " + callView.getVisibility());
        if (callView.getVisibility() == View.INVISIBLE) {
            // Set the buttons to visible.

            callView.setVisibility(View.VISIBLE);
            callView.startAnimation(buttonsSlideUp);
            durationView.setVisibility(View.VISIBLE);
            durationView.startAnimation(durationSlideDown);

        } else if (callView.getVisibility() == View.VISIBLE) {
            // Just reset the timer. And reschedule the timers.
            reScheduleSlideDownTimer(slideDownTimer, slideDownTask, 5000);
        }
    }

    /**
     * Call-duration clock built on CountDownTimer. It formats the elapsed wall-clock time on each
     * tick and uses the countdown only as a repeating tick source.
     */
    class DurationTimer extends CountDownTimer {
        /**
         * Set when the activity instance is constructed, so the elapsed time is counted from
         * activity creation, not from start().
         */
        long startMillis = System.currentTimeMillis();
        StringBuilder timeBuilder = new StringBuilder();

        public DurationTimer(long interval) {
            // The total length is Integer.MAX_VALUE ms, about 24.8 days, so onFinish, which does
            // nothing, is not reached during a normal call.
            super(Integer.MAX_VALUE, interval);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long interval) {
            timeBuilder.setLength(0);
            long curtime = System.currentTimeMillis() - startMillis;
            // Update the timer here for the duration text.

            if (curtime > 60 * 60 * 1000) {
                // For 3,725,000 ms: hours are 1 with 125,000 ms left, minutes are 2 with 5,000 ms
                // left, and seconds are 5, giving "1:02:05". Hours are not zero-padded.
                timeBuilder.append(curtime / (60 * 60 * 1000));
                timeBuilder.append(':');
                curtime = curtime % (60 * 60 * 1000);
            }
            if (curtime > 60 * 1000) {
                long minute = curtime / (60 * 1000);
                if (minute < 10) {
                    timeBuilder.append('0');
                }
                timeBuilder.append(minute);
                timeBuilder.append(':');
                curtime = curtime % (60 * 1000);
            } else {
                timeBuilder.append("00:");
            }
            long second = curtime / 1000;
            if (second < 10) {
                timeBuilder.append('0');
            }
            timeBuilder.append(second);
            timerView.setText(timeBuilder.toString());
        }

    }

    /**
     * Finishes the activity once. The 200 ms sleep runs on the main thread before finish().
     */
    private class FinishRunnable implements Runnable {

        @Override
        public void run() {
            if (!finishCalled) {
                finishCalled = true;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }
        }
    }

}
