/*
 * Exercises the dialpad screen in six separate tests. Its keys draw digit and letter labels and
 * append to the number field, and taps on the field keep the soft keyboard hidden. A long press
 * shows a copy popup that copies only a non-empty selection, in either direction. Further tests
 * cover a startcall broadcast that fills the number, menu items that start the about and password
 * screens, an auto-start choice that decides whether the boot receiver launches the root activity,
 * and a message action that opens the chat with the typed number.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elvalio.itelmobiledialer.customview.TwoTextButton;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

	@Test
	public void keysDrawAndTypeTheirDigitsWithTheKeyboardHidden() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		View root = activity.findViewById(android.R.id.content);
		final List<String> drawn = new ArrayList<>();
		// A canvas over a small bitmap whose drawText records each string instead of drawing it,
		// so the test can read which labels a key paints.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		// Keys are found by tag; the key tagged "2" must paint both its digit and its letters.
		root.findViewWithTag("2").draw(canvas);
		assertTrue(drawn.contains("2") && drawn.contains("ABC"));
		// a key made in code draws empty texts
		new TwoTextButton(activity).draw(canvas);
		// A key made without layout attributes must not hand null to drawText.
		assertFalse(drawn.contains(null));

		root.findViewWithTag("5").performClick();
		root.findViewWithTag("#").performClick();
		// Each click appends its key's text in order, so 5 then # gives "5#".
		assertEquals("5#", activity.textView.getText().toString());

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first so the final assertion proves the tap hides it, not merely
		// that it never appeared.
		imm.showSoftInput(activity.textView, 0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time form one tap on the field.
		activity.textView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		activity.textView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void longPressPopupCopiesOnlyASelection() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		activity.textView.setText("5550100");

		// A collapsed selection at offset 3 has nothing to copy; clicking the popup still
		// dismisses it and leaves the clipboard empty.
		activity.textView.setSelection(3, 3);
		activity.textView.performLongClick();
		activity.popup.getContentView().performClick();
		assertFalse(activity.popup.isShowing());
		assertFalse(clipboard.hasPrimaryClip());

		// Offsets 3 to 7 of "5550100" select "0100", and the popup shows because the selection is
		// not empty.
		activity.textView.setSelection(3, 7);
		activity.textView.performLongClick();
		assertTrue(activity.popup.isShowing());
		activity.popup.getContentView().performClick();
		ClipData clip = clipboard.getPrimaryClip();
		assertEquals("0100", clip.getItemAt(0).getText().toString());

		// selected backwards
		activity.textView.setSelection(4, 1);
		// Start 4 and end 1 cover offsets 1 to 3, "550", so the copy must order the two bounds
		// before cutting the text.
		activity.textView.performLongClick();
		activity.popup.getContentView().performClick();
		assertEquals("550", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void startcallFillsTheNumber() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		// The startcall extra carries the number that should land in the field.
		intent.putExtra("startcall", "5550100");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		assertEquals("5550100", activity.textView.getText().toString());
	}

	@Test
	public void menuOpensScreensAndTheAutoStartChoiceDecidesTheBoot() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_change_password);
		assertEquals(PasswordChangeDialogue.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		Application application = RuntimeEnvironment.getApplication();
		// With no auto-start choice made yet, the boot broadcast starts nothing.
		new AutoStart().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(application).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.menu_auto_start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing yes makes the next boot broadcast start the root activity.
		dialog.findViewById(R.id.auto_start_yes).performClick();
		new AutoStart().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(RootActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());

		// The same dialog is reused; choosing no turns the start on boot off again.
		dialog.findViewById(R.id.auto_start_no).performClick();
		new AutoStart().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void messageButtonOpensTheChatWithTheTypedNumber() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		activity.textView.setText("5550100");
		// onMessage takes the field's text and passes it to the chat as the number extra.
		activity.onMessage(null);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("5550100", chat.getStringExtra("number"));
	}
}
