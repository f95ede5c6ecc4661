/*
 * Loads the native audio-interface library when the class loads and exposes its encode and decode
 * calls through a lazily created singleton. The synchronized null check means native init runs
 * only once, on the first getInstance.
 */
package com.elvalio.itelmobiledialer.media;

public class AudioInterface {
	private AudioInterface() {
		
	}
	private static AudioInterface instance;
	static {
		try {
			System.loadLibrary("audio-interface");
		} catch (Exception e) {
		}
	}
	public static synchronized AudioInterface getInstance() {
		if(instance == null) {
			instance = new AudioInterface();
			instance.init();
		}
		return instance;
	}
	private native void init();
	public native void decode(byte[] g729eBuff, int offset, int length, short[]out, int frameIndex);
	public native int encode(short[] buffer, byte[] encoded, int frames);
}
