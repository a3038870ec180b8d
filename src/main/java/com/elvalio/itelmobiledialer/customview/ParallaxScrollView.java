/*
 * Scroll view that owns a header image and stretches it when the user pulls past the top.
 * Construction reads parallaxFactor from XML and posts MaxHeightUpdater. That task records the
 * image's laid-out height as originalHeight and derives maxHeight from the drawable's aspect
 * ratio. Unless parallax is disabled, setParallaxImage has to run before the posted task, since
 * computeMaxHeight reads image. setParallaxImage either pins the image at maxHeight or registers
 * the stretch and release listeners. Over-scroll and touch events are then fanned out to those
 * listeners.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.util.ArrayList;

public class ParallaxScrollView extends ScrollView {

	private ArrayList<OverScrollListener> overScrollListeners = new ArrayList<>();
	private ArrayList<TouchListener> touchListeners = new ArrayList<>();
	
	/**
	 * Set by setParallaxImage and read by both listeners and by computeMaxHeight.
	 */
	ImageView image;
	/**
	 * Stays -1 until computeMaxHeight runs; it is the upper bound for the stretched height.
	 */
	int maxHeight = -1;
	int originalHeight = -1;

	/**
	 * These single instances are added to the lists only when the image is not fixed-height.
	 */
	private OverScrollListener overScrollListener = new OverScrollStretcher(this);
	private TouchListener touchListener = new TouchReleaseListener(this);

	/**
	 * Defaults to 1 and is replaced by the XML attribute when one is given.
	 */
	double parallaxFactor = 1;

	public ParallaxScrollView(Context context) {
		super(context);
		readAttributes(context, null);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {

		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.ParallaxScrollView, 0, 0);
			parallaxFactor = a.getFloat(R.styleable.ParallaxScrollView_parallaxFactor, 1);
			a.recycle();
		}
		// Deferred through the message queue so the computation happens after construction rather
		// than now.
		post(new MaxHeightUpdater(this));
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		boolean ret = false;
		// every listener is notified, even after one has consumed the event
		for (int i = 0; i < overScrollListeners.size(); i++) {
			ret = overScrollListeners.get(i).onOverScroll(deltaY,
					isTouchEvent) || ret;
		}
		if (ret) {
			return true;
		} else {
			// The default over-scroll applies only when no listener consumed the delta.
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
					scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
					isTouchEvent);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Listeners cannot consume touches; default scrolling always follows.
		for (int i = 0; i < touchListeners.size(); i++) {
			touchListeners.get(i).onTouch(event);
		}
		return super.onTouchEvent(event);
	}

	public final void setParallaxImage(ImageView img) {
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image = img;
		if (ShowDetailsFragment.fixedHeightImage) {
			// Before computeMaxHeight has run this is -1; computeMaxHeight then sets the height.
			image.getLayoutParams().height = maxHeight;
			image.requestLayout();

		} else {
			// Stretching is enabled only for an image that is not fixed-height.
			overScrollListeners.add(overScrollListener);
			touchListeners.add(touchListener);
		}
	}

	/**
	 * Does its work only once: after originalHeight is set, later calls return at once. The factor
	 * comes from the parameter, not the field.
	 */
	public final void computeMaxHeight(final double parallaxFactor) {
		if (originalHeight == -1) {
			originalHeight = image.getHeight();
			// For example, a 1000x800 drawable in a 500-wide image gives a ratio of 2 and a scaled
			// height of 400. A factor of 1.5 then gives a maxHeight of 600.
			double ratio = image.getDrawable().getIntrinsicWidth()
					/ (double) image.getWidth();
			double factor = 1;

			// A factor at or below 1 counts as 1, so maxHeight is never below the drawable's
			// height scaled to the view width.
			if (parallaxFactor > 1)
				factor = parallaxFactor;

			maxHeight = (int) ((image.getDrawable().getIntrinsicHeight() / ratio) * factor);
			if (ShowDetailsFragment.fixedHeightImage) {
				image.getLayoutParams().height = maxHeight;
				image.requestLayout();
			}
		}
	}
}
