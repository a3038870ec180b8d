/*
 * Callback for a vertical over-scroll delta. Returning true tells ParallaxScrollView the delta was
 * consumed, so the framework's own over-scroll is skipped.
 */
package com.elvalio.itelmobiledialer.customview;

public interface OverScrollListener {
	boolean onOverScroll(int dy, boolean isTouchEvent);
}
