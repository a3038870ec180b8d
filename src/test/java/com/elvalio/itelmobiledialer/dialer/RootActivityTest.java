package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

	@Test
	public void keysTypeTheirDigits() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		View root = activity.findViewById(android.R.id.content);
		root.findViewWithTag("5").performClick();
		root.findViewWithTag("#").performClick();
		assertEquals("5#", activity.textView.getText().toString());
	}

	@Test
	public void messageButtonOpensTheChatWithTheTypedNumber() {
		RootActivity activity = Robolectric.setupActivity(RootActivity.class);
		activity.textView.setText("5550100");
		activity.onMessage(null);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("5550100", chat.getStringExtra("number"));
	}
}
