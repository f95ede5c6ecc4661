/*
 * Shows the local camera preview and a "Calling <name>..." label while an outgoing video call
 * waits to be answered. onCreate registers a local-broadcast receiver, attaches a surface callback
 * that opens and previews a camera once the preview surface exists, and takes a wake lock, a
 * proximity listener and lock-screen window flags. Hanging up, by the end-call button or after a
 * camera failure, broadcasts a reject message and finishes. A "video_accept" broadcast releases
 * the camera and passes the number and codec to VideoCallFrameActivity. onDestroy unregisters the
 * receiver and releases the locks.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.MyCamera;
import com.elvalio.itelmobiledialer.util.ContactEngine;

import java.io.IOException;

public class OutgoingVideoCallerAcitivity extends Activity implements SensorEventListener {
    private SurfaceView initialCameraPreview;
    private RelativeLayout mainRelativeLayout;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    PowerManager.WakeLock wakeLock;

    Camera camera = null;
    boolean previewStarted = false;
    /**
     * Static, so it is shared by every instance; onCreate sets it from MyCamera, but
     * surfaceCreated replaces that value before any camera is opened.
     */
    public static int CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT;
    SurfaceHolder surfaceHolder;

    /**
     * Camera work waits for this callback because setPreviewDisplay needs a live surface holder.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("VideoCallerAcitivity", "initialCameraPreview surface created");
            surfaceHolder = holder;
            // Prefers the front camera and falls back to the back one, judged by facing rather
            // than by camera index.
            if (isCameraPresent(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
            }


            boolean succcess = safeCameraOpen(CURRENT_CAMERA);
            // Failure reports the call as rejected through the same broadcast the end-call button
            // sends, then closes the screen.
            if (succcess == false) {
                Log.e("cameraLog","Could not open Camera!!");
                Toast.makeText(OutgoingVideoCallerAcitivity.this, com.elvalio.mobiledialer.dialer.R.string.failed_camera_open, Toast.LENGTH_SHORT).show();
                sendMessage("from_call","reject");
                finish();
                return;
            }
            // Cleared so that releaseCameraPreview will act on the newly opened camera.
            cameraReleased = false;

            // A preview failure is only logged; the activity stays open with previewStarted still
            // false.
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewStarted = true;

            } catch (Exception e) {
                Log.e("cameraLog","error while setting null in setPreviewDisplay of camera");
                e.printStackTrace();
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // releaseCameraPreview removes this callback from the holder, so the next line
            // registers it again and a recreated surface opens a camera anew.
            releaseCameraPreview();
            holder.addCallback(this);

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * Built on the main looper in onCreate and passed to registerListener, so proximity events
     * arrive on the UI thread where views are changed.
     */
    private Handler handler = null;
    /**
     * Guards releaseCameraPreview against a second run, for example when the surface is destroyed
     * after an accept has already released the camera.
     */
    private boolean cameraReleased = false;
    private String number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.elvalio.mobiledialer.dialer.R.layout.activity_video_caller_acitivity);
        handler = new Handler(getMainLooper());
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionInfoBroadcastReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        CURRENT_CAMERA = MyCamera.getDefaultCamera(OutgoingVideoCallerAcitivity.this);
        initialCameraPreview = (SurfaceView) findViewById(com.elvalio.mobiledialer.dialer.R.id.initialCameraPreview);
        mainRelativeLayout = (RelativeLayout) findViewById(com.elvalio.mobiledialer.dialer.R.id.mainRelativeLayout);
        Bundle myData = getIntent().getExtras();
        // The launching intent must carry extras; getExtras returns null otherwise and this line
        // would throw.
        number = myData.getString("number");
        String name = ContactEngine.getContactNamefromNumber(this, number);
        // With no matching contact, the raw number is shown instead.
        if (name == null) {
            name = number;
        }

        TextView textView = new TextView(getApplicationContext());
        textView.setText("Calling " + name + "...");
        textView.setTextSize(28);
        textView.setSingleLine();
        mainRelativeLayout.addView(textView);
        initialCameraPreview.getHolder().addCallback(surfaceCallback);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            // If creation throws, wakeLock stays null, which both acquireLocksInCall and
            // releaseLocksInCall check for.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "Video");
        }catch (Exception e){
            e.printStackTrace();
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        acquireLocksInCall();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionInfoBroadcastReceiver);
        releaseLocksInCall();
        super.onDestroy();
    }

    /**
     * Broadcasts a single key/value extra on a different action from the one this activity's
     * receiver listens to.
     */
    private void sendMessage(String key, String value) {

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    public void onClick(View view) {
        if (view.getId() == com.elvalio.mobiledialer.dialer.R.id.endcall_button) {
            sendMessage("from_call","reject");
            finish();
        }
    }

    /**
     * Order matters: preview callbacks stop, the preview stops and the display is detached before
     * the camera is released. It runs at most once per opened camera and does nothing when no
     * camera is held.
     */
    private void releaseCameraPreview() {
        if (cameraReleased == false) {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e("cameraLog","error while setting null in setPreviewDisplay of camera");
                    e.printStackTrace();
                }
                // surfaceHolder was stored in surfaceCreated before the camera was opened there,
                // so it is set whenever camera is non-null here.
                surfaceHolder.removeCallback(surfaceCallback);
                surfaceHolder = null;
                camera.lock();
                camera.release();
                camera = null;
                cameraReleased = true;
            }
        }
    }

    /**
     * Returns false when no camera with the requested facing exists or when opening or configuring
     * throws; any camera held before is released first.
     */
    public boolean safeCameraOpen(int id) {
        boolean qOpened = false;
        try {
            releaseCamera();
            if (!isCameraPresent(id)) {
                Log.e("MySurfaceView", "no camera Present!!");
                return false;
            }
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("orientation", "landscape");
            // The display rotation constant times 90 gives degrees, e.g. ROTATION_90 (value 1)
            // becomes 90.
            parameters.setRotation(getRotation(id,getWindowManager().getDefaultDisplay().getRotation() * 90));
            camera.setParameters(parameters);
            setCameraDisplayOrientation(id,camera);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        qOpened = (camera != null);
        return qOpened;
    }

    private void releaseCamera() {
        Log.w("CameraLOG", "releaseCamera Function called");
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    /**
     * Compares the argument with each camera's facing value, so it expects CAMERA_FACING_FRONT or
     * CAMERA_FACING_BACK.
     */
    public boolean isCameraPresent(int id) {

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (cameraInfo.facing == id) {
                return true;
            }
        }
        return false;
    }

        /**
         * Rounds the angle to the nearest multiple of 90, e.g. 130 gives (175/90)*90 = 90. A front
         * sensor at 270 with 90 display degrees gives (270-90+360)%360 = 180; a back sensor at 90
         * gives (90+90)%360 = 180.
         */
        public int getRotation(int qCameraId, int wDisplayAngle) {
            Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(qCameraId, mCameraInfo);
            int degrees = ((wDisplayAngle + 45) / 90) * 90;
            int result;
            if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (mCameraInfo.orientation - degrees + 360) % 360;
            } else {
                result = (mCameraInfo.orientation + degrees) % 360;
            }
            return result;
        }

    /**
     * Front previews are mirrored, so their angle is taken from 360. A front sensor at 270 with
     * ROTATION_0 gives 270, then (360-270)%360 = 90; a back sensor at 90 with ROTATION_90 gives
     * (90-90+360)%360 = 0.
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Any unlisted rotation value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int displayOrientation=0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Window flags let the call screen appear over the lock screen, turn the display on and keep
     * it on; the listener uses the main-looper handler.
     */
    public void acquireLocksInCall(){
        sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL,handler);

        if (wakeLock != null) {
            wakeLock.acquire();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Checks isHeld, so a lock never acquired is not released.
     */
    public void releaseLocksInCall(){
        sensorManager.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }



    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of 0 or below counts as near: the first content child, the inflated layout
        // root, is hidden and the window goes fullscreen; any positive reading restores both.
        Window window = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        View decor = window.getDecorView();
        ViewGroup child = (ViewGroup) decor.findViewById(android.R.id.content);
        View visibleElement = child.getChildAt(0);
        if (event.values[0] > 0) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            visibleElement.setVisibility(View.VISIBLE);
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            visibleElement.setVisibility(View.INVISIBLE);
        }
        window.setAttributes(lp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Registered in onCreate and removed in onDestroy, so it only acts while this screen exists.
     */
    private BroadcastReceiver connectionInfoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle
                    != null) {
                if (bundle.containsKey("video_accept")) {
                    String code = bundle.getString("video_accept");
                    // Frees the camera before VideoCallFrameActivity starts, since only one client
                    // can hold it.
                    releaseCameraPreview();
                    Intent i = new Intent(getApplicationContext(),VideoCallFrameActivity.class);
                    i.putExtra("number",number);
                    i.putExtra("codec_type",code);
                    startActivity(i);
                    finish();
                }

                // Checked separately from the accept branch, so one intent carrying both keys
                // reaches finish twice.
                if (bundle.containsKey("call_finish") || bundle.containsKey("stop_dialogue")){
                    finish();
                }
            }


        }
    };
}
