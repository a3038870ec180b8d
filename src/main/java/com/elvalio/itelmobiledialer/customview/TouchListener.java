/*
 * Receives each touch event ParallaxScrollView sees, before the view's own handling; it cannot
 * consume the event.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.MotionEvent;

public interface TouchListener {
	void onTouch(MotionEvent ev);
}
