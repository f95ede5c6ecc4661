/*
 * Tears down video playback when its surface is destroyed: if VideoCallFrameActivity.receiveVideo
 * is set, it marks the shared RenderingSurface inactive, stops and releases the player, then stops
 * the RTP receiver. Surface creation only logs, and size changes are ignored.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.receiver.RtpReceiver;

public class DecodingSurfaceCallback implements SurfaceHolder.Callback {

	Context context;
	private RenderingSurface renderSurface = null;
	private VideoPlayer player = null;
	private RtpReceiver receiver;
	
	public DecodingSurfaceCallback(Context context, RenderingSurface renderSurface, VideoPlayer player, RtpReceiver receiver)
	{
		this.context = context;
		this.renderSurface = renderSurface;
		this.player = player; 
		this.receiver = receiver;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d("DecodingSurfaceCallback", "video surface created");
		
		if(VideoCallFrameActivity.receiveVideo)
		{
		}		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if(VideoCallFrameActivity.receiveVideo)
		{
			// Done first so that getSurface returns null to other holders of this RenderingSurface
			// before the player is stopped.
			renderSurface.markAsInactive();
			player.stop();
			player.release();
			receiver.stopReceiving();
		}		
	}
}
