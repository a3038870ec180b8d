/*
 * Uses a scroll view holding a 200x200 picture shown at 100x50 to check that pulling past the top
 * stretches the image and that release animates it back to 50. Also checks that the fixed-height
 * flag gives the image its computed height, and that a drawable shared by two image views is
 * recycled only when neither shows it.
 */
package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvalio.itelmobiledialer.asyncloading.RecyclableDrawable;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ParallaxScrollViewTest {

	/** A scroll view laid out with a 200x200 picture shown 100 wide and 50 high as its image. */
	static ParallaxScrollView showImage() {
		// The views need an activity for their context and so that setContentView attaches them to
		// a window.
		Activity activity = Robolectric.setupActivity(Activity.class);
		ParallaxScrollView scroll = new ParallaxScrollView(activity);
		LinearLayout content = new LinearLayout(activity);
		ImageView image = new ImageView(activity);
		image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		content.addView(image, new LinearLayout.LayoutParams(100, 50));
		scroll.addView(content);
		scroll.setParallaxImage(image);
		activity.setContentView(scroll);
		// Idling runs the pending layout pass that sizes the image.
		ShadowLooper.idleMainLooper();
		return scroll;
	}

	@Test
	public void overScrollStretchesTheImageAndReleaseAnimatesItBack() {
		ParallaxScrollView scroll = showImage();
		ImageView image = scroll.image;
		// The test expects 100 for a 200x200 picture shown 100 wide.
		assertEquals(100, scroll.maxHeight);

		// A pull of 40 past the top, marked as a touch event. The test expects it to add 20 to the
		// 50-pixel image, giving 70.
		scroll.overScrollBy(0, -40, 0, 0, 0, 0, 0, 0, true);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
		// The view is measured and laid out again by hand, so that getHeight reflects the changed
		// layout params.
		scroll.layout(0, 0, 100, 400);
		assertEquals(70, image.getHeight());

		long now = SystemClock.uptimeMillis();
		// Lifting the finger starts the HeightAnimation that shrinks the image back.
		scroll.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		HeightAnimation back = (HeightAnimation) image.getAnimation();
		back.getTransformation(0, new Transformation());
		// Driving the animation at 0 and 1000 ms takes it to its end, where the height must be
		// back to 50.
		back.getTransformation(1000, new Transformation());
		assertEquals(50, image.getLayoutParams().height);
	}

	@Test
	public void aFixedHeightImageTakesTheComputedHeight() {
		// The static flag is reset in the finally block so that it cannot leak into other tests.
		ShowDetailsFragment.fixedHeightImage = true;
		try {
			assertEquals(100, showImage().image.getLayoutParams().height);
		} finally {
			ShowDetailsFragment.fixedHeightImage = false;
		}
	}

	@Test
	public void aDrawableShownNowhereIsRecycled() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		RecyclableDrawable drawable = new RecyclableDrawable(activity.getResources(), bitmap);
		RecyclingImageView first = new RecyclingImageView(activity);
		RecyclingImageView second = new RecyclingImageView(activity);
		first.setImageDrawable(drawable);
		// Both views show the same drawable, so the bitmap stays alive until the second one lets
		// it go.
		second.setImageDrawable(drawable);
		first.setImageDrawable(null);
		assertFalse(bitmap.isRecycled());
		second.setImageDrawable(null);
		assertTrue(bitmap.isRecycled());
	}
}
