/*
 * Stretches the parallax image during touch over-scroll. Pulling past the top grows the image by
 * half the pulled distance, capped at maxHeight. Scrolling down shrinks it back toward
 * originalHeight, clamped there.
 */
package com.elvalio.itelmobiledialer.customview;

final class OverScrollStretcher implements OverScrollListener {

	final ParallaxScrollView owner;
	
	OverScrollStretcher(ParallaxScrollView view) {
		this.owner = view;
	}
	
	@Override
	public final boolean onOverScroll(int dy, boolean isTouchEvent) {
		
		if (owner.image.getHeight() <= owner.maxHeight && isTouchEvent) {

			if (dy < 0) {
				// scroll up
				if (owner.image.getHeight() - dy/2 >= owner.originalHeight) {
					// For example, height 300 and dy -40 give 300 + 20 = 320, or maxHeight if that
					// is smaller.
					owner.image.getLayoutParams().height = (owner.image.getHeight() - dy/2 < owner.maxHeight) ? (owner.image.getHeight() - dy/2): owner.maxHeight;
					owner.image.requestLayout();
				}

				// Growing does not consume the delta, so the view's default over-scroll still
				// applies.
				return false;

			} else {
				// scroll down
				if (owner.image.getHeight() > owner.originalHeight) {
					owner.image.getLayoutParams().height = (owner.image.getHeight() - dy > owner.originalHeight) ? (owner.image.getHeight() - dy) : owner.originalHeight;
					owner.image.requestLayout();

					// Consuming the delta keeps the content still until the image is back at its
					// original height.
					return true;
				}
			}
		}
		return false;
	}
}
