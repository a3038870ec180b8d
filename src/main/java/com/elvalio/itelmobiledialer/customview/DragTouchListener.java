/*
 * Moves a view under the finger while keeping it inside a container view's rectangle, and turns a
 * confirmed single tap into calls on the video-call activity. onTouch hands every event to a
 * gesture detector first, then, while enabled, runs the drag. Down records the touch point and the
 * view's starting position. Move adds the finger's delta to the stored position, clamps it and
 * applies it with setX/setY. Up clears the stored state. The inner tap listener reads the
 * activity's quality string to pick which preview call follows the control toggle.
 */
package com.elvalio.itelmobiledialer.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

@SuppressLint("NewApi")
public final class DragTouchListener implements View.OnTouchListener {
	
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Running position of the dragged view; zero means not yet captured, so the next down reads it
	 * again from the view.
	 */
	private float viewX;
	private float viewY;
	private final Context context;
	private View dragView = null;
	private View boundsView;	// container view restricting the dragged view within itself.
	/**
	 * Set true in the constructor; when false, only the gesture detector sees events and the view
	 * does not move.
	 */
	private boolean enabled;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * Clamp limits, recomputed on every move from the bounds view's current position and size
	 * minus the dragged view's size.
	 */
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	GestureDetectorCompat gestureDetector;
	VideoCallFrameActivity activity;
	
	public DragTouchListener (Context context, Activity activity, View dragView, View boundsView) {
		this.dragView = dragView;
		this.enabled = true;
		this.context = context;
		this.boundsView = boundsView;
		this.gestureDetector = new GestureDetectorCompat(this.context, new TapGestureListener());
		// The cast throws ClassCastException if any other Activity type is passed in.
		this.activity = (VideoCallFrameActivity)activity;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Let the gesture detector inspect all events.
		this.gestureDetector.onTouchEvent(ev);
		// The gesture detector has already seen the event above, so taps are detected even while
		// dragging is disabled.
		if (this.enabled) {
			final int action = (ev.getAction() & MotionEvent.ACTION_MASK);
			switch (action) {
				case (MotionEvent.ACTION_DOWN): {
	                // Remember where we started (for dragging)
	                this.activePointerId = ev.getPointerId(0);
	                
	                final float x = ev.getX(this.activePointerId);
	                final float y = ev.getY(this.activePointerId);
	                
	                this.lastTouchX = x;
	                this.lastTouchY = y;
	                
	                // Store that here even if we're not dragging
	                if (this.viewX == 0.f) { this.viewX = this.dragView.getX(); }
	                if (this.viewY == 0.f) { this.viewY = this.dragView.getY(); }
				} break;
				case (MotionEvent.ACTION_MOVE): {

                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = ev.findPointerIndex(activePointerId);

                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;
                    lastTouchX = x;
                    lastTouchY = y;
                    
                    // Keep track of the total offsets
                    this.viewX += dx;
                    this.viewY += dy;
                    
                    try {
                    	minX = this.boundsView.getX();
                    	minY = this.boundsView.getY();
                    	
                    	// Example: bounds at x 0 with width 300 and a dragged view 100 wide give
                    	// maxX 200, so a viewX of 250 is clamped to 200.
                    	maxX = minX + this.boundsView.getWidth() - this.dragView.getWidth();
                    	maxY = minY + this.boundsView.getHeight() - this.dragView.getHeight();
                    	
	                    if (this.viewX < minX) {
	                    	this.viewX = minX;
	                    }
	                    // If the dragged view is wider than the bounds, maxX is below minX and
	                    // this later check wins, leaving viewX at maxX.
	                    if (this.viewX > maxX) {
	                    	this.viewX = maxX;
	                    }
	                    if (this.viewY < minY) {
	                    	this.viewY = minY;
	                    }
	                    if (this.viewY > maxY) {
	                    	this.viewY = maxY;
	                    }
                    }
                    catch (Exception e) {
                    	// On an exception, viewX and viewY may be only partly clamped or not
                    	// clamped at all, and the view is still moved below.
                    	e.printStackTrace();
                    }
                    
                    this.dragView.setX(this.viewX);
	                this.dragView.setY(this.viewY);
				} break;
	            case MotionEvent.ACTION_UP: {
	            	// Forget the drag state so the next touch starts from the view's position
	            	this.viewX = 0.f;
	            	this.viewY = 0.f;
	            	// The next down sets the last touch point again.
	            	this.lastTouchX = 0.f;
	            	this.lastTouchY = 0.f;
	            } break;
	            case MotionEvent.ACTION_CANCEL: {
	                // Cancel only clears the pointer id; the stored positions remain until the
	                // next up.
	                this.activePointerId = MotionEvent.INVALID_POINTER_ID;
	            } break;
	            case MotionEvent.ACTION_POINTER_UP: {
	                // Extracts the index of the pointer that lifted from the action's
	                // pointer-index bits.
	                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	                final int pointerId = ev.getPointerId(pointerIndex);
	                if (pointerId == this.activePointerId) {
	                    // This was our active pointer going up; pick the other one.
	                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
	                    this.activePointerId = ev.getPointerId(newPointerIndex);
	                }
	            } break;
			}
		}
		// Returns true even when disabled, so this view keeps receiving the rest of each gesture.
		return true;
	}
	
	/**
	 * A double tap is consumed with no action; a single tap is confirmed only after the double-tap
	 * timeout passes, and then it toggles the controls.
	 */
	final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			DragTouchListener.this.activity.toggleControls();
			// "SMALL" shrinks the preview and "MEDIUM" minimizes it; any other quality value only
			// toggles the controls.
			if (DragTouchListener.this.activity.quality.equals("SMALL")) {
				DragTouchListener.this.activity.shrinkPreview();
			}
			else if (DragTouchListener.this.activity.quality.equals("MEDIUM")) {
				DragTouchListener.this.activity.minimizePreview();
			}
			return true;
		}
	}
}
