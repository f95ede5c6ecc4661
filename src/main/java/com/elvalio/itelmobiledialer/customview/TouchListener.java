/*
 * Moves the video call's camera preview around its parent layout and turns a tap into a size
 * toggle. A down event records the finger's raw position and the preview's position; moves past
 * the touch slop start a drag that places the preview at its start plus the finger's offset; an up
 * with no drag calls the activity's togglePreviewSize and animateShowViewSliding.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * Lets the user drag the camera preview (picture in picture) inside the call screen; a tap on it
 * switches its size and shows the call controls.
 */
public class TouchListener implements View.OnTouchListener {
	private final VideoCallFrameActivity activity;
	private final SurfaceView preview;
	private final RelativeLayout parentLayout;
	private final int touchSlop;
	private float downRawX, downRawY, startX, startY;
	private boolean dragging;

	public TouchListener(Context context, VideoCallFrameActivity activity, SurfaceView preview,
			RelativeLayout parentLayout) {
		this.activity = activity;
		this.preview = preview;
		this.parentLayout = parentLayout;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates keep the offset steady while the touched view itself
				// moves under the finger.
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				startX = preview.getX();
				startY = preview.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - downRawX;
				float dy = event.getRawY() - downRawY;
				// Jitter within the slop on both axes still counts as a tap; once dragging starts
				// it stays on until the next down.
				if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
					return true;
				}
				dragging = true;
				// kept inside the call screen
				float maxX = Math.max(0, parentLayout.getWidth() - preview.getWidth());
				// The bound never drops below 0, so an oversized preview is pinned at 0; a
				// 1080-wide parent and 300-wide preview allow x from 0 to 780.
				float maxY = Math.max(0, parentLayout.getHeight() - preview.getHeight());
				preview.setX(Math.min(maxX, Math.max(0, startX + dx)));
				preview.setY(Math.min(maxY, Math.max(0, startY + dy)));
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					activity.togglePreviewSize();
					activity.animateShowViewSliding();
				}
				return true;
			default:
				// Other actions, ACTION_CANCEL among them, are not consumed.
				return false;
		}
	}
}
