package com.elvalio.itelmobiledialer.video.player;

/**
 * Shows the peer's video: an RTP receiver hands it whole frames, it decodes them onto the rendering
 * surface.
 */
public abstract class VideoPlayer {
	/**
	 * True while a decoder is running; the call screen clears it when the player surface goes.
	 */
	public static boolean isPlaying = false;

	/**
	 * Size of the incoming pictures; callers pass the turned (portrait) size, height of the camera
	 * frame first.
	 */
	public abstract void setResolution(int width, int height);

	public abstract void setRenderingSurface(RenderingSurface surface);

	/**
	 * One complete coded picture (H.264 access unit in Annex-B form, or an H.263 picture).
	 */
	public abstract void playFrame(byte[] data, int length, long timestampUs);

	public abstract void stop();

	public abstract void release();
}
