/*
 * Checks the dialog activity, which shows title, message and an optional link from its extras in
 * the dialog held in its dialog field. The type extra chooses the icon and title colour, and both
 * the OK button and cancelling the dialog finish the activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	/**
	 * Every dialog gets the same title and message; only type and link vary, and a null link is
	 * put as a null extra.
	 */
	private static DialogActivity open(String type, String link) {
		Intent intent = new Intent().putExtra("title", "Calls").putExtra("message", "No credit left").putExtra("type", type);
		return Robolectric.buildActivity(DialogActivity.class, intent.putExtra("link", link)).setup().get();
	}

	@Test
	public void typeSetsIconAndTitleColourAndTheLinkShowsOnlyWhenGiven() {
		DialogActivity error = open("ERROR", "Top up");
		TextView title = (TextView) error.dialog.findViewById(R.id.tvDialogTitle);
		assertEquals("Calls", title.getText().toString());
		assertEquals("No credit left", ((TextView) error.dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
		// ERROR colours the title with appRed and shows the not-allowed icon.
		assertEquals(error.getResources().getColor(R.color.appRed, null), title.getCurrentTextColor());
		ImageView icon = (ImageView) error.dialog.findViewById(R.id.ivDialogIcon);
		assertEquals(R.drawable.ic_dialog_not_allowed, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, error.dialog.findViewById(R.id.tvDialogLink).getVisibility());

		DialogActivity success = open("GREEN", null);
		icon = (ImageView) success.dialog.findViewById(R.id.ivDialogIcon);
		assertEquals(R.drawable.ic_dialog_success, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Without a link the link view is GONE rather than empty.
		assertEquals(View.GONE, success.dialog.findViewById(R.id.tvDialogLink).getVisibility());
	}

	@Test
	public void okAndCancelFinish() {
		DialogActivity warning = open("WARNING", null);
		warning.dialog.findViewById(R.id.bDialogOk).performClick();
		assertTrue(warning.isFinishing());

		warning = open("WARNING", null);
		warning.dialog.cancel();
		// Idling lets the cancel listener run before the finish is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(warning.isFinishing());
	}
}
