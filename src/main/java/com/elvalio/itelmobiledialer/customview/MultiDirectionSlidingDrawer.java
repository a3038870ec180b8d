package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The call screen's keypad drawer: a SlidingDrawer with its handle and content views, telling its
 * OnDrawerOpenListener and OnDrawerCloseListener when it opens and closes.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		// attrs must name the handle and content views, or SlidingDrawer throws.
		super(context, attrs);
	}
}
