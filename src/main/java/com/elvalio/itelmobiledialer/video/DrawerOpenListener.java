/*
 * When the DTMF keypad drawer opens, shows a close icon on the drawer handle and gives the keypad
 * button its pressed background; DrawerCloseListener clears both.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

final class DrawerOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {
	
	final VideoCallFrameActivity activity;
	
	DrawerOpenListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened() {
		activity.handleButton.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
		activity.keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
	}
	
}
