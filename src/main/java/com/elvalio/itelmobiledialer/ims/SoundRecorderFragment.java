/*
 * Runs one MediaRecorder session from a single button: the first tap starts recording, and the
 * next stops it and hands the file path, or null on failure, to the host through
 * OnRecordingFinishedListener. The recorder field doubles as the state flag, non-null only between
 * a successful start and the stop. stopRecording always releases it and resets the button, hint
 * and chronometer. onPause stops and deletes any running recording without calling back.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.dialer.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a voice note with the microphone (AAC in an .m4a file). The button starts and stops the
 * recording; a finished recording goes to the host's onRecordingFinished, a failed one as null.
 * Leaving the panel while recording throws the recording away.
 */
public class SoundRecorderFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "SoundRecorderFragment";

	public interface OnRecordingFinishedListener {
		void onRecordingFinished(String filePath);
	}

	private OnRecordingFinishedListener mCallBack;
	private MediaRecorder recorder;
	private File recordingFile;
	private ImageButton recordButton;
	private TextView hintText;
	private Chronometer chronometer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnRecordingFinishedListener, or this cast throws
		// ClassCastException when the fragment attaches.
		mCallBack = (OnRecordingFinishedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
		recordButton = (ImageButton) view.findViewById(R.id.record_button);
		hintText = (TextView) view.findViewById(R.id.record_hint);
		chronometer = (Chronometer) view.findViewById(R.id.record_time);
		recordButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		if (recorder == null) {
			startRecording();
		} else {
			String path = stopRecording() ? recordingFile.getAbsolutePath() : null;
			mCallBack.onRecordingFinished(path);
		}
	}

	private void startRecording() {
		// App-specific music folder on external storage, or the internal files folder when that is
		// unavailable; files are named VOICE_yyyyMMdd_HHmmss.m4a, formatted in Locale.US so the
		// digits stay ASCII.
		File directory = getActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (directory == null) {
			directory = getActivity().getFilesDir();
		}
		directory.mkdirs();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		recordingFile = new File(directory, "VOICE_" + timeStamp + ".m4a");

		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, format, encoder, output file, prepare,
			// start; setters called out of order throw IllegalStateException, which is caught
			// below.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(recordingFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "could not start recording", e);
			// The half-set recorder is released and nulled so the next tap starts afresh, and the
			// host is told with null.
			recorder.release();
			recorder = null;
			mCallBack.onRecordingFinished(null);
			return;
		}
		recordButton.setImageResource(R.drawable.ic_stop_recording);
		hintText.setText(R.string.tap_to_stop_and_send);
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}

	/**
	 * Returns whether a usable recording was written.
	 */
	private boolean stopRecording() {
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() leaves no valid file
			Log.e(TAG, "recording failed", e);
			ok = false;
		}
		recorder.release();
		recorder = null;
		chronometer.stop();
		recordButton.setImageResource(R.drawable.ic_start_recording);
		hintText.setText(R.string.tap_to_record);
		if (!ok) {
			// Removes the unusable file so a failed take leaves nothing behind in the folder.
			recordingFile.delete();
		}
		return ok;
	}

	@Override
	public void onPause() {
		if (recorder != null) {
			stopRecording();
			// Leaving the screen discards even a good recording, and the listener is not called.
			recordingFile.delete();
		}
		super.onPause();
	}
}
