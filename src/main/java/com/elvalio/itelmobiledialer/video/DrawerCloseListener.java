/*
 * Restores the closed-drawer look: clears the handle icon and makes the keypad button background
 * transparent, undoing what DrawerOpenListener sets.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;

final class DrawerCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener {
	
	final VideoCallFrameActivity activity;
	
	DrawerCloseListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed() {
		activity.handleButton.setImageResource(android.R.color.transparent);
		activity.keypadButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
	}
	
}
