package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/**
	 * Clicks the about menu item on the root activity and builds the about activity from the
	 * intent that click started, so the screen receives whatever the root puts in it.
	 */
	private static AboutActivity openFrom(RootActivity root) {
		shadowOf(root).clickMenuItem(R.id.menu_about);
		return Robolectric.buildActivity(AboutActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
	}

	/**
	 * Broadcasts a dialpad event carrying the given what code locally, then runs the main looper
	 * so the receiver has handled it before the caller asserts.
	 */
	private static void sendWhat(Context context, int what) {
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(ITelDialerConstants.INTENT_ARG_NAME_WHAT, what);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsVersionAndFollowsTheStatusEvents() {
		// Both fields are static, so they are cleared first to keep values from earlier tests out
		// of the first assertions.
		SIPProvider.registered = false;
		SIPProvider.statusMessage = null;
		AboutActivity about = openFrom(Robolectric.setupActivity(RootActivity.class));
		TextView status = (TextView) about.findViewById(R.id.login_status_text);
		ImageView icon = (ImageView) about.findViewById(R.id.registration_status);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
		// The year is read when the test runs, so the check keeps passing as years change.
		assertTrue(((TextView) about.findViewById(R.id.copyrightText)).getText().toString()
				.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

		// The status message is read when the failure broadcast is handled, so it must be set
		// before sending.
		SIPProvider.statusMessage = "Wrong password";
		sendWhat(about, ITelDialerConstants.MODE_LOGIN_FAILED);
		assertEquals("Wrong password", status.getText().toString());
		// getCreatedFromResId tells which drawable resource the icon was built from.
		assertEquals(R.drawable.inactive, shadowOf(icon.getDrawable()).getCreatedFromResId());

		SIPProvider.registered = true;
		sendWhat(about, ITelDialerConstants.MODE_REG_STATE);
		// The same broadcast type as above now finds registered true and switches to the active
		// icon.
		assertEquals(R.drawable.active, shadowOf(icon.getDrawable()).getCreatedFromResId());

		sendWhat(about, ITelDialerConstants.MODE_LOGOUT);
		assertEquals("Logged out", status.getText().toString());
		assertEquals(R.drawable.inactive, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Puts the static flag back so later tests start unregistered.
		SIPProvider.registered = false;
	}

	@Test
	public void linksOpenTheirPages() {
		// Started directly because the links need nothing from the root activity.
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.facebookpagelink_button).performClick();
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(about.getString(R.string.facebook_page_link), page.getDataString());
		about.findViewById(R.id.twitterpagelink_button).performClick();
		assertEquals(about.getString(R.string.twitter_page_link), shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void updateOpensTheStoreOnlyWhenANewerVersionIsKnown() {
		RootActivity root = Robolectric.setupActivity(RootActivity.class);
		AboutActivity about = openFrom(root);
		about.onUpdate(null);
		// With no latest_version stored, update shows this toast and starts nothing.
		assertEquals("No update available", ShadowToast.getTextOfLatestToast());

		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
				.putString("latest_version", "1.10").commit();
		// A new root activity is set up after writing the preference, so the value is already
		// stored when the about screen opens from it.
		root = Robolectric.setupActivity(RootActivity.class);
		openFrom(root).onUpdate(null);
		// Queued work runs before the started intent is read.
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(root).getNextStartedActivity();
		assertEquals("market://details?id=" + root.getPackageName(), store.getDataString());
	}
}
