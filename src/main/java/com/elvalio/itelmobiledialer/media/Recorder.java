/*
 * Test thread that records the microphone at 8000 Hz, mono, 16-bit PCM and writes the raw samples
 * to a fixed file. Each 160-byte read holds 80 samples, or 10 ms of audio, so 500 reads make about
 * 5 seconds.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class Recorder extends Thread {

	@Override
	public void run() {
		// Raises this thread to urgent-audio priority before opening the recorder.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		try {

			byte[] buffer = new byte[160];
			File file = new File("/sdcard/test.raw");
			FileOutputStream out = null;
			out = new FileOutputStream(file);
			AudioRecord recorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					8192);
			recorder.startRecording();
			for (int i = 0; i < 500; i++) {
				Log.d("MobileDialer", i + "");
				recorder.read(buffer, 0, 160);
				out.write(buffer);
			}

			out.close();

			recorder.stop();
			recorder.release();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
