package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import java.io.IOException;

/**
 * The camera of a video call: opens the front or back camera, shows the preview and hands every
 * preview frame to the encoder, except while the call is on hold. Camera ids here are the facing
 * constants of Camera.CameraInfo.
 */
public class MyCamera implements Camera.PreviewCallback {
	private static final String TAG = "MyCamera";
	private Context context;
	private Camera camera = null;
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private volatile Encoder encoder = null;
	private SurfaceHolder previewHolder = null;

	public MyCamera(Context context) {
		this.context = context;
	}

	public boolean isCameraOpen() {
		return camera != null;
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isCameraPresent(int facing) {
		return findCamera(facing) >= 0;
	}

	/**
	 * The front camera where there is one, else the back camera.
	 */
	public static int getDefaultCamera(Context context) {
		return isCameraPresent(Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	public boolean safeCameraOpen(int facing) {
		releaseCamera();
		int id = findCamera(facing);
		if (id < 0) {
			Log.e(TAG, "no camera facing " + facing);
			return false;
		}
		try {
			camera = Camera.open(id);
			cameraFacing = facing;
		} catch (RuntimeException e) {
			Log.e(TAG, "Camera.open failed", e);
			camera = null;
		}
		return camera != null;
	}

	/**
	 * Sets preview size and format and queues buffers for the frame callback; false if the camera
	 * refuses them.
	 */
	public boolean setCameraParameters(int width, int height, int imageFormat) {
		if (camera == null) {
			return false;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(imageFormat);
			camera.setParameters(parameters);
			int bufferSize = width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8;
			for (int i = 0; i < 3; i++) {
				camera.addCallbackBuffer(new byte[bufferSize]);
			}
			camera.setPreviewCallbackWithBuffer(this);
			int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
					.getRotation();
			setCameraOrientation(rotation, width, height);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "setCameraParameters failed", e);
			return false;
		}
	}

	/**
	 * null stops handing frames on.
	 */
	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		previewHolder = holder;
		camera.setPreviewDisplay(holder);
	}

	public void startCameraPreview() {
		camera.startPreview();
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Turns the preview to match the display rotation (a Surface.ROTATION_* value).
	 */
	public void setCameraOrientation(int rotation, int width, int height) {
		if (camera == null) {
			return;
		}
		int degrees = 0;
		switch (rotation) {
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
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(findCamera(cameraFacing), info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front preview is mirrored
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Swaps front and back camera and goes on with the same preview surface and encoder.
	 */
	public void switchCam(int width, int height) {
		int other = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
				: Camera.CameraInfo.CAMERA_FACING_FRONT;
		if (!isCameraPresent(other)) {
			return;
		}
		if (!safeCameraOpen(other) || !setCameraParameters(width, height, ImageFormat.YV12)) {
			return;
		}
		VideoCallFrameActivity.CURRENT_CAMERA = other;
		try {
			if (previewHolder != null) {
				camera.setPreviewDisplay(previewHolder);
			}
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "switchCam", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Encoder current = encoder;
		if (current != null && !VideoCallFrameActivity.VIDEO_ON_HOLD) {
			current.encode(data);
		}
		camera.addCallbackBuffer(data);
	}
}
