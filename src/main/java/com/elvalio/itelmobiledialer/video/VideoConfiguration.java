/*
 * Probes the device's MediaCodec encoders for H.264 and H.263. It records in SharedPreferences
 * which encoder was found and which YUV420 color format that encoder accepts, so later runs read
 * the result instead of probing again. executeVideoCodecInfoFetchingTask starts a task that first
 * reads the stored encoder names; only when neither is recorded does it call
 * setCodecAndColorFormat for each MIME type and then switch listed models to the FFmpeg library.
 * The outcome is published in static availability flags, which both the task's background and
 * completion steps write. Separately, isVideoCallingSupportedInThisDevice decides support from the
 * API level and a model blacklist built from getDeviceName.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;

import java.util.ArrayList;

public class VideoConfiguration {

	/**
	 * Set from the stored encoder names by VideoCodecConfigureTask and false until that task has
	 * set them.
	 */
	public static boolean IS_H263_1998_CODEC_AVAILABLE = false;
	public static boolean IS_H264_CODEC_AVAILABLE = false;
	public static boolean IS_VIDEO_CALLING_SUPPORTED_IN_THIS_DEVICE = false;

	/**
	 * Model strings that doInBackground compares with Build.MODEL, ignoring case, after probing;
	 * filled by populateFFMPEGDeviceList.
	 */
	public static ArrayList<String> devicesManagedViaFFMPEG = new ArrayList<String>();

	/**
	 * Scans every codec and returns true at the first encoder that lists a type exactly equal to
	 * forVideoType; decoders are logged but skipped, and false means no encoder matched.
	 */
	public static boolean isCodecAvailableForMimeType(String forVideoType) {
		int NumCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < NumCodecs; i++) {
			MediaCodecInfo codecinfo = MediaCodecList.getCodecInfoAt(i);

			Log.i("SupportedCodec",
					"name : " + codecinfo.getName() + " isEncoder = " + codecinfo.isEncoder());

			if (codecinfo.isEncoder()) {
				String[] type = codecinfo.getSupportedTypes();

				for (int j = 0; j < type.length; j++) {
					Log.i("SupportedCodec", "supports type : " + type[j]);
					if (type[j].equals(forVideoType)) {
						return true;
					}

				}

			}
		}

		return false;
	}

	/**
	 * Picks the first encoder, in MediaCodecList order, whose supported types contain forVideoType
	 * as a substring, stores its name under the h264 or h263 key chosen by the MIME type, then
	 * stores a color format for it. Every write goes through commit, so each value is persisted
	 * before the next step runs.
	 */
	public static void setCodecAndColorFormat(final String forVideoType, final SharedPreferences sharedPreferences) {

		// Called before the lookup so the model list is filled by the time doInBackground compares
		// it with Build.MODEL.
		populateFFMPEGDeviceList();

		int NumCodecs = MediaCodecList.getCodecCount();
		MediaCodecInfo encoderCodecInfo = null;
		// The loop condition ends the scan as soon as an encoder is chosen, so later encoders for
		// the same type are never considered.
		for (int i = 0; i < NumCodecs && encoderCodecInfo == null; i++) {


			MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
			Log.i("SupportedCodec", "name : " + mediaCodecInfo.getName() + " isEncoder = " + mediaCodecInfo.isEncoder());
			if (mediaCodecInfo.isEncoder()) {
				String[] types = mediaCodecInfo.getSupportedTypes();
				boolean found = false;
				for (int j = 0; j < types.length && found == false; j++) {
					if (types[j].contains(forVideoType)) {
						found = true;
					}


				}
				if (found == true) {
					encoderCodecInfo = mediaCodecInfo;
				}
			}
		}
		// With no encoder, the name key gets the "not_found" sentinel that doInBackground and
		// onPostExecute test for, and the color format key is left untouched.
		if (encoderCodecInfo == null) {
			Log.e("VideoConfiguration", "codecInfo null");
			if (forVideoType.contains("video/avc")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME" + " : " + "NOT_FOUND");
			} else if (forVideoType.contains("video/3gpp")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME" + " : " + "NOT_FOUND");
			}
			return;
		} else if (encoderCodecInfo.getName().toLowerCase().contains("mtk")) {
			if (forVideoType.contains("video/avc")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", encoderCodecInfo.getName()).commit();
				sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME" + " : " + encoderCodecInfo.getName());
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264" + " : " + "VIDEO_CODEC_LIBRARY_FFMPEG");
			} else if (forVideoType.contains("video/3gpp")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", encoderCodecInfo.getName()).commit();
				sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h263", "video_codec_library_ffmpeg").commit();
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME" + " : " + encoderCodecInfo.getName());
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H263" + " : " + "VIDEO_CODEC_LIBRARY_FFMPEG");

			}
			return;
		} else {
			if (forVideoType.contains("video/avc")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", encoderCodecInfo.getName()).commit();
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME" + " : " + encoderCodecInfo.getName());
			} else if (forVideoType.contains("video/3gpp")) {
				sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", encoderCodecInfo.getName()).commit();
				Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME" + " : " + encoderCodecInfo.getName());
			}
		}

		// getCapabilitiesForType can throw when the type string is not one the encoder supports;
		// that lands in the catch below, which tests color formats by configuring a real encoder
		// instead.
		try {
			MediaCodecInfo.CodecCapabilities capabilitiesForType = encoderCodecInfo.getCapabilitiesForType(forVideoType);

			for (int i = 0; i < capabilitiesForType.colorFormats.length; i++) {
				Log.i("ColorFormat", "" + capabilitiesForType.colorFormats[i]);
			}

			// The five scans below run in a fixed preference order, each only if the earlier ones
			// found nothing, so the codec's own ordering does not matter: for an encoder listing
			// YUV420Planar before YUV420SemiPlanar, semi-planar is still the one stored.
			boolean isModeSet = false;
			for (int i = 0; i < capabilitiesForType.colorFormats.length; i++) {
				if (capabilitiesForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

					Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
					if (forVideoType.contains("video/avc")) {
						// The format is stored as a string, one per matched constant, so it shares
						// the key's string type with the "not_found" sentinel.
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "21").commit();
						Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_FormatYUV420SemiPlanar");
					} else if (forVideoType.contains("video/3gpp")) {
						sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "21").commit();
						Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263" + " : " + "COLOR_FormatYUV420SemiPlanar");
					}


					isModeSet = true;
					break;
				}
			}
			if (!isModeSet) {
				// Packed semi-planar is considered only when plain semi-planar is absent from the
				// list.
				for (int i = 0; i < capabilitiesForType.colorFormats.length; i++) {
					if (capabilitiesForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {

						Log.i("ColorFormat", "COLOR_FormatYUV420PackedSemiPlanar found!");
						if (forVideoType.contains("video/avc")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "39").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_FormatYUV420PackedSemiPlanar");
						} else if (forVideoType.contains("video/3gpp")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "39").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263" + " : " + "COLOR_FormatYUV420PackedSemiPlanar");
						}


						isModeSet = true;
						break;
					}
				}
			}
			if (!isModeSet) {
				for (int i = 0; i < capabilitiesForType.colorFormats.length; i++) {
					if (capabilitiesForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {

						Log.i("ColorFormat", "COLOR_TI_FormatYUV420PackedSemiPlanar found!");
						if (forVideoType.contains("video/avc")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "2130706688").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_TI_FormatYUV420PackedSemiPlanar");
						} else if (forVideoType.contains("video/3gpp")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "2130706688").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263" + " : " + "COLOR_TI_FormatYUV420PackedSemiPlanar");
						}

						isModeSet = true;
						break;
					}
				}
			}
			if (!isModeSet) {
				for (int i = 0; i < capabilitiesForType.colorFormats.length; i++) {
					if (capabilitiesForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {

						Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
						if (forVideoType.contains("video/avc")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "19").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_FormatYUV420Planar");
						} else if (forVideoType.contains("video/3gpp")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "19").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263" + " : " + "COLOR_FormatYUV420Planar");
						}


						isModeSet = true;
						break;
					}
				}
			}
			if (!isModeSet) {
				for (int i = 0; i < capabilitiesForType.colorFormats.length; i++) {
					if (capabilitiesForType.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {

						Log.i("ColorFormat", "COLOR_FormatYUV420PackedPlanar found!");
						if (forVideoType.contains("video/avc")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "20").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_FormatYUV420PackedPlanar");
						} else if (forVideoType.contains("video/3gpp")) {
							sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "20").commit();
							Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263" + " : " + "COLOR_FormatYUV420PackedPlanar");
						}

						isModeSet = true;
						break;
					}
				}
			}
			// A scan that matched nothing skips the catch block and falls through to storing
			// "not_found" for the color format.
			if (isModeSet) {
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Fallback probe: builds a 320x240 H.264 format and tries configuring an encoder with
			// it, first with semi-planar and then with planar color, storing the first format that
			// configure accepts under the h264 color key and returning.
			try {
				MediaCodec codec = MediaCodec.createEncoderByType("video/avc");

				MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
				mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
				mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);


				// An unsupported color format shows up as an exception from configure; on success
				// the codec is released before returning.
				try {

					mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
					codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "21").commit();
					Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_FormatYUV420SemiPlanar");
					codec.release();
					return;
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("VideoConfiguration", "Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
				}

				try {

					mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
					codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "19").commit();
					Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "COLOR_FormatYUV420Planar");
					codec.release();
					return;

				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("VideoConfiguration", "Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
				}
				// Reached only when both configure attempts failed; the codec is released and
				// execution falls through to the not_found write.
				codec.release();


			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("VideoConfiguration", "Error while creating the testing mediacodec");
			}
		}

		// No usable color format was found or verified
		if (forVideoType.contains("video/avc")) {
			sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "not_found").commit();
			Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264" + " : " + "NOT_FOUND");
		} else if (forVideoType.contains("video/3gpp")) {
			sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "not_found").commit();
			Log.i("VideoConfiguration", "saving sharedpref : " + "VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263" + " : " + "NOT_FOUND");
		}
	}

	/**
	 * doInBackground ignores its inputs, so the empty string only satisfies the varargs
	 * signature.
	 */
	public static void executeVideoCodecInfoFetchingTask(SharedPreferences sharedPreferences) {
		// Each call builds a new task holding the given preferences; the probe inside runs only if
		// no encoder name is stored yet.
		VideoCodecConfigureTask videoCodecConfigureTask = new VideoCodecConfigureTask(sharedPreferences);
		videoCodecConfigureTask.execute("");
	}

	/******************
	 * Returns the consumer friendly device name
	 */
	public static String getDeviceName() {
		// Avoids repeating the brand when the model already starts with it; for example,
		// manufacturer "samsung" with model "GT-I8262" yields "Samsung GT-I8262", the form matched
		// against the blacklist below.
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases only the first character; null or empty input gives "", and a string already
	 * starting in uppercase is returned unchanged.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Below API 16 video is unsupported. On API 16 and above, names from getDeviceName are checked
	 * against a fixed blacklist, "Samsung GT-I9082" additionally needs API 17 or later, and any
	 * other device is supported.
	 */
	public static boolean isVideoCallingSupportedInThisDevice() {
		if (Build.VERSION.SDK_INT < 16){
			return false;
		}else {
			String deviceName = getDeviceName();

			ArrayList<String> videoUnsupportedDevices = new ArrayList<String>();
			videoUnsupportedDevices.add("Samsung GT-I8262");
			videoUnsupportedDevices.add("Samsung GT-G7102");
			videoUnsupportedDevices.add("Samsung SM-N9005");

			if(videoUnsupportedDevices.contains(deviceName)){
				return false;

			} else if(deviceName.equals("Samsung GT-I9082")){
				if(Build.VERSION.SDK_INT > 16){
					return true;
				}else {
					return false;
				}
			}else {
				return true;
			}
		}
	}


	/**
	 * Adds the model names whose H.264 selection doInBackground forces to the FFmpeg library;
	 * matching against Build.MODEL ignores case.
	 */
	private static void populateFFMPEGDeviceList(){

		devicesManagedViaFFMPEG.add("SM-G900F");
		devicesManagedViaFFMPEG.add("SM-N915G");
		devicesManagedViaFFMPEG.add("SM-G7102");
		devicesManagedViaFFMPEG.add("SGH-T599N");
		devicesManagedViaFFMPEG.add("LG-P716");
		devicesManagedViaFFMPEG.add("SM-G355H");
		devicesManagedViaFFMPEG.add("GT-18262");
		devicesManagedViaFFMPEG.add("Symphony C6086");
		devicesManagedViaFFMPEG.add("C6086");
	}


	/**
	 * Runs the probe through the project's AsyncTask. doInBackground returns "Old" when an encoder
	 * name is already stored and "Executed" after probing, and onPostExecute refreshes the flags
	 * only for "Executed".
	 */
	private static class VideoCodecConfigureTask extends AsyncTask<String, Void, String> {

		SharedPreferences sharedPreferences;

		VideoCodecConfigureTask(SharedPreferences preferences) {
			this.sharedPreferences = preferences;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... inputs) {


			// A missing key reads as "not_found", so a first run with empty preferences counts as
			// no encoder and triggers the probe.
			String mediaCodecNameForH264 = sharedPreferences.getString("video_available_mediacodec_h264_encoder_name", "not_found");
			String mediaCodecNameForH263 = sharedPreferences.getString("video_available_mediacodec_h263_encoder_name", "not_found");

			IS_H264_CODEC_AVAILABLE = (!mediaCodecNameForH264.equals("not_found")) ;
			IS_H263_1998_CODEC_AVAILABLE = (!mediaCodecNameForH263.equals("not_found")) ;



			// Either codec already being recorded is enough to skip probing, so a device where
			// only one was found is not probed again on later runs.
			if(IS_H264_CODEC_AVAILABLE || IS_H263_1998_CODEC_AVAILABLE){
				return "Old";
			} else {

				// H.264 is probed before H.263; each call writes its own keys, and the first also
				// fills devicesManagedViaFFMPEG.
				setCodecAndColorFormat(MediaFormat.MIMETYPE_VIDEO_AVC, sharedPreferences);
				setCodecAndColorFormat(MediaFormat.MIMETYPE_VIDEO_H263, sharedPreferences);
				Log.d("VideoConfiguration", "Device Model: " + android.os.Build.MODEL.toUpperCase());
				// Only the H.264 selection is set for listed models; this runs after both probes,
				// so it overwrites any selection they wrote.
				for (String str: devicesManagedViaFFMPEG){
					if(str.toUpperCase().equals(android.os.Build.MODEL.toUpperCase())){
						sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
					}
				}


				return "Executed";

			}

		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			// Forwards to reportProgress, whose body is empty, so progress updates have no effect.
			reportProgress(progress);
		}

		/**
		 * Flags are re-read only after a fresh probe; on "Old" they were already set in
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("Executed")){
				String mediaCodecNameForH264 = sharedPreferences.getString("video_available_mediacodec_h264_encoder_name", "not_found");
				String mediaCodecNameForH263 = sharedPreferences.getString("video_available_mediacodec_h263_encoder_name", "not_found");

				// The same sentinel test as in doInBackground, now applied to the names the probe
				// has just stored.
				IS_H264_CODEC_AVAILABLE = (!mediaCodecNameForH264.equals("not_found")) ;
				IS_H263_1998_CODEC_AVAILABLE = (!mediaCodecNameForH263.equals("not_found")) ;
			}
		}

		protected void reportProgress(Void... progress) {

		}

	}
}
