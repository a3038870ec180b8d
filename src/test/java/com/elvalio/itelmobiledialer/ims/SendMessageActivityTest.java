/*
 * Exercises the one-to-one chat screen under Robolectric. It covers the header with contact name,
 * presence and status, the message list built from the messages table, and sending text and files.
 * It also covers the emoticon and file pads, voice-note playback and the long-press menu. Messages
 * and provider rows are planted through the shared fixture before the screen opens. Outgoing work
 * is observed as commands captured by listen. The pad and pick helpers reach into the pad
 * fragment's views by position, so changing that layout or the order of the pad's buttons breaks
 * the file tests.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.ChatFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
	static final String CHAT = "com.elvalio.itelmobiledialer.messageintent";
	/**
	 * One day in milliseconds, used to place messages on earlier days so the date headers change.
	 */
	static final long DAY = DateUtils.DAY_IN_MILLIS;

	@Before
	public void setUp() throws Exception {
		reset();
		// Sending is refused while this static flag is false; it is set per test because it
		// outlives each activity.
		SIPProvider.registered = true;
	}

	/**
	 * Opens the chat screen for one number passed as the "number" extra and returns the activity.
	 */
	static SendMessageActivity chat(String number) throws Exception {
		return open(new Intent().putExtra("number", number)).get();
	}

	/**
	 * Gives the resource id a view's drawable was created from, so icon checks compare ids rather
	 * than drawable objects.
	 */
	static int drawn(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheContactItsPresenceAndTheDialerStatus() throws Exception {
		Provider.row.put("display_name", "Alice");
		// Stored presence state 2 yields the busy icon, the same mapping the status_changed loop
		// below checks.
		insert("presence", "number", "5550100", "presencestate", 2);
		// The dashed number is shown as "5550100", without the dash.
		SendMessageActivity activity = chat("555-0100");
		assertEquals("Alice", text(activity.findViewById(android.R.id.content), R.id.name));
		assertEquals("5550100", text(activity.findViewById(android.R.id.content), R.id.number));
		assertEquals(android.R.drawable.presence_busy, drawn(activity.presenceIcon));

		// States 1 to 4 are paired by index with the icons they must produce: online, busy, away
		// and offline.
		int[] states = { 1, 2, 3, 4 };
		int[] icons = { android.R.drawable.presence_online, android.R.drawable.presence_busy,
				android.R.drawable.presence_away, android.R.drawable.presence_offline };
		for (int i = 0; i < states.length; i++) {
			send(CHAT, "status_changed", states[i]);
			assertEquals(icons[i], drawn(activity.presenceIcon));
		}
		send(CHAT, "com.elvalio.itelmobiledialer.message.update_balance", "Balance 5.00");
		assertEquals("Balance 5.00", text(activity.findViewById(android.R.id.content), R.id.info));
		// A true flag gives the registration view the active drawable as its background.
		send(CHAT, "com.elvalio.itelmobiledialer.message.update_registration_image", true);
		assertEquals(R.drawable.active, shadowOf(activity.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());
		send(CHAT, "image_updated", "/sdcard/a.jpg");
		assertEquals("/sdcard/a.jpg", activity.imagePaths.get(0));

		// With no provider row the number matches no contact, so the name line falls back to the
		// number and the number line shows "Unknown".
		Provider.row.clear();
		activity = chat("5550199");
		assertEquals("5550199", activity.nameText.getText().toString());
		assertEquals("Unknown", text(activity.findViewById(android.R.id.content), R.id.number));
	}

	@Test
	public void showsTheConversationOldestFirstWithDaysBubblesAndFiles() throws Exception {
		long now = System.currentTimeMillis();
		// After the content come time, type and delivery status. As the rows below show, type 1 is
		// received, 0 sent and 2 system. Status 200 is delivered, 404 failed and 100 pending. Four
		// hundred days back gives a full date header instead of Today or Yesterday.
		message("5550100", "hello :)", now - 400 * DAY, 1, 0);
		message("5550100", "sent", now - DAY, 0, 200);
		message("5550100", "failed", now - 2, 0, 404);
		message("5550100", "[file]:/none/pic.jpg", now - 1, 0, 100);
		message("5550100", "[file]:/none/doc.pdf", now, 1, 0);
		message("5550100", "joined", now + 1, 2, 0);
		// A message for another number must be left out, so the count is six, not seven.
		message("5550101", "other chat", now, 1, 0);
		SendMessageActivity activity = chat("5550100");
		assertEquals(6, activity.messageAdapter.getCount());
		View[] rows = new View[6];
		for (int i = 0; i < rows.length; i++) {
			// Rows are built straight from the adapter so the checks do not depend on how many
			// rows the list has laid out.
			rows[i] = activity.messageAdapter.getView(i, null, activity.messageList);
		}
		SendMessageActivity.MessageViewHolder first = (SendMessageActivity.MessageViewHolder) rows[0].getTag();
		assertEquals(View.VISIBLE, first.heLayout.getVisibility());
		assertEquals(View.GONE, first.meLayout.getVisibility());
		// The ":)" in "hello :)" is drawn as exactly one ImageSpan within the first eight
		// characters.
		assertEquals(1, ((Spanned) first.messageHe.getText()).getSpans(0, 8, ImageSpan.class).length);
		assertFalse(text(rows[0], R.id.time_header_text).matches("Today|Yesterday"));
		assertEquals("Yesterday", text(rows[1], R.id.time_header_text));
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.me).getVisibility());
		assertEquals(R.drawable.ims_sending_success, drawn((ImageView) rows[1].findViewById(R.id.delivery_status)));
		assertEquals("Today", text(rows[2], R.id.time_header_text));
		assertEquals(R.drawable.ims_sending_failed, drawn((ImageView) rows[2].findViewById(R.id.delivery_status)));
		// Rows 2 and 3 fall on the same day, so only the first of them shows a date header.
		assertEquals(View.GONE, rows[3].findViewById(R.id.time_header).getVisibility());
		assertEquals(R.drawable.ims_sending_pending, drawn((ImageView) rows[3].findViewById(R.id.delivery_status)));
		RelativeLayout picture = (RelativeLayout) rows[3].findViewById(R.id.message_multimedia_me);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// A picture whose file does not exist shows the medium placeholder, and the text bubble is
		// hidden.
		assertEquals(R.drawable.placeholder_medium, shadowOf(((ImageView) picture.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, rows[3].findViewById(R.id.message_me).getVisibility());
		RelativeLayout document = (RelativeLayout) rows[4].findViewById(R.id.message_multimedia_he);
		assertEquals(View.VISIBLE, document.getVisibility());
		assertEquals("joined", text(rows[5], R.id.system_message_text_view));
		// A type 2 message uses the system text view and hides the received bubble.
		assertEquals(View.GONE, rows[5].findViewById(R.id.he).getVisibility());
	}

	@Test
	public void reachingTheTopLoadsTheNextFiftyOlderMessages() throws Exception {
		// Sixty messages at times 1000 to 1059, so m0 is the oldest.
		for (int i = 0; i < 60; i++) {
			message("5550100", "m" + i, 1000 + i, 1, 0);
		}
		final SendMessageActivity activity = chat("5550100");
		// Only the newest fifty load at first, so item 0 is m10 (60 minus 50). Column 3 of the
		// cursor is the content.
		assertEquals(50, activity.messageAdapter.getCount());
		assertEquals("m10", ((android.database.Cursor) activity.messageAdapter.getItem(0)).getString(3));
		// Scrolling to the top loads the next older batch asynchronously, so the test polls. Only
		// ten remain, so the count settles at 60.
		activity.messageList.setSelection(0);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.messageAdapter.getCount() == 60;
			}
		});
		assertEquals("m0", ((android.database.Cursor) activity.messageAdapter.getItem(0)).getString(3));
	}

	@Test
	public void sendsTypedTextAndFilesOnlyWhenRegistered() throws Exception {
		List<Intent> commands = listen("com.elvalio.itelmobiledialer.dialerguiintent");
		SendMessageActivity activity = chat("555-0100");
		// Leading and trailing spaces are trimmed before sending, while the emoticon text is sent
		// as typed.
		activity.messageInput.setText(" hi :) ");
		activity.sendButton.performClick();
		idle();
		assertArrayEquals(new String[] { "5550100", "hi :)" }, (String[]) extras(commands, "outgoingmessage").get(0));
		assertEquals("", activity.messageInput.getText().toString());
		// A "[file]:" prefix turns the input into an outgoingfile command carrying the path after
		// the prefix.
		activity.messageInput.setText("[file]:/sdcard/a.pdf");
		activity.sendButton.performClick();
		idle();
		assertArrayEquals(new String[] { "5550100", "/sdcard/a.pdf" }, (String[]) extras(commands, "outgoingfile").get(0));
		// The previous send cleared the input, so tapping send on empty text sends nothing and the
		// count stays at two.
		activity.sendButton.performClick();
		idle();
		assertEquals(2, commands.size());
		// While unregistered, a send keeps the typed text, sends no command and shows the
		// not-registered toast.
		SIPProvider.registered = false;
		activity.messageInput.setText("hi");
		activity.sendButton.performClick();
		idle();
		assertEquals(2, commands.size());
		assertEquals("hi", activity.messageInput.getText().toString());
		assertEquals(activity.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emoticonPadInsertsTheEmoticonsText() throws Exception {
		SendMessageActivity activity = chat("5550100");
		activity.messageInput.setText("hi ");
		activity.findViewById(R.id.button_emoticon).performClick();
		idle();
		((GridView) pad(activity)).performItemClick(null, 1, 1);
		// Grid item 1 appends ":(" after the text already typed.
		assertEquals("hi :(", activity.messageInput.getText().toString());
		activity.findViewById(R.id.button_emoticon).performClick();
		// A second tap on the same button hides the pad again.
		assertEquals(View.GONE, activity.emoPadContainer.getVisibility());
	}

	/** The pad shown under the input (inside the fragment's own frame). */
	static ViewGroup pad(SendMessageActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.emoPadContainer.getChildAt(0)).getChildAt(0);
	}

	/** Taps the pad's button which, answers the activity it starts and returns the request. */
	static Intent pick(SendMessageActivity activity, int which, int result, Intent data) {
		// The button toggles the pad, so it is tapped only when the pad is hidden; tapping while
		// shown would close it.
		if (activity.emoPadContainer.getVisibility() != View.VISIBLE) {
			activity.findViewById(R.id.button_filetransfer).performClick();
			idle();
		}
		// Pad button 0 captures a photo, 1 a video, 2 picks from the gallery and 3 opens the file
		// chooser, as the test below relies on.
		pad(activity).getChildAt(which).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, result, data);
		// Idling after the result lets any command the handler broadcasts be recorded before the
		// caller checks it.
		idle();
		return request;
	}

	@Test
	public void filePadSendsPhotosVideosPicturesAndFiles() throws Exception {
		List<Intent> commands = listen("com.elvalio.itelmobiledialer.dialerguiintent");
		SendMessageActivity activity = chat("5550100");
		// Registering a resolvable activity for both capture actions lets the screen start them
		// under Robolectric.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

		Intent request = pick(activity, 0, Activity.RESULT_OK, null);
		// The path the screen put into EXTRA_OUTPUT is the one sent on RESULT_OK.
		String photo = ((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		assertArrayEquals(new String[] { "5550100", photo }, (String[]) extras(commands, "outgoingfile").get(0));
		// A cancelled video must leave the already sent photo file in place.
		pick(activity, 1, Activity.RESULT_CANCELED, null);
		assertTrue(new File(photo).exists());
		// Cancelling a photo capture deletes the file prepared for it and shows a toast.
		photo = ((Uri) pick(activity, 0, Activity.RESULT_CANCELED, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		assertFalse(new File(photo).exists());
		assertEquals(activity.getString(R.string.image_capture_cancelled), ShadowToast.getTextOfLatestToast());

		// A content Uri is resolved through the DATA column of the provider row, so this video and
		// the gallery pick below both resolve to clip.mp4.
		Provider.row.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/clip.mp4");
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick(activity, 1, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/1"))).getAction());
		assertArrayEquals(new String[] { "5550100", "/sdcard/DCIM/clip.mp4" }, (String[]) extras(commands, "outgoingfile").get(1));
		pick(activity, 1, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.video_capture_cancelled), ShadowToast.getTextOfLatestToast());

		// Button 2 starts ACTION_PICK, and its result goes through the same Uri-to-path lookup.
		assertEquals(Intent.ACTION_PICK, pick(activity, 2, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2"))).getAction());
		assertArrayEquals(new String[] { "5550100", "/sdcard/DCIM/clip.mp4" }, (String[]) extras(commands, "outgoingfile").get(2));
		// With the row cleared the Uri has no local path, so the pick is refused with a toast and
		// no command is sent.
		Provider.row.clear();
		pick(activity, 2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		assertEquals(activity.getString(R.string.selected_file_is_not_locally_stored), ShadowToast.getTextOfLatestToast());
		pick(activity, 2, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.image_selection_cancelled), ShadowToast.getTextOfLatestToast());

		// Button 3 opens FileChooserActivity, and a file Uri's path is sent directly.
		assertEquals(FileChooserActivity.class.getName(), pick(activity, 3, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("/sdcard/a.pdf")))).getComponent().getClassName());
		assertArrayEquals(new String[] { "5550100", "/sdcard/a.pdf" }, (String[]) extras(commands, "outgoingfile").get(3));
		pick(activity, 3, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.file_selection_cancelled), ShadowToast.getTextOfLatestToast());
		// Only the four accepted picks produced commands; cancels and the refused pick added none.
		assertEquals(4, commands.size());
	}

	@Test
	public void audioRowPlaysPausesWhereItWasAndResetsWhenDone() throws Exception {
		// The metadata and the player share one 5000 ms duration, so the label and the playback
		// end agree.
		File note = File.createTempFile("note", ".mp3");
		ShadowMediaMetadataRetriever.addMetadata(note.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Type 1 makes this a received message, so the "he" views of the row are used.
		message("5550100", "[file]:" + note.getPath(), 1, 1, 0);
		SendMessageActivity activity = chat("5550100");
		View row = activity.messageList.getChildAt(0);
		TextView label = (TextView) row.findViewById(R.id.play_pause_textview_he);
		TextView progress = (TextView) row.findViewById(R.id.duration_and_message_textview_he);
		// At rest the row shows the whole duration, 5000 ms as 0:05, padded by three spaces on
		// each side.
		assertEquals("   (0:05)   ", progress.getText().toString());
		row.findViewById(R.id.audio_file_content_layout_he).performClick();
		assertEquals("Pause", label.getText().toString());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// After two seconds of playback the same field shows the elapsed time.
		assertEquals("   (0:02)   ", progress.getText().toString());
		row.findViewById(R.id.audio_file_content_layout_he).performClick();
		assertEquals("Play", label.getText().toString());
		assertFalse(activity.audioPlayer.isPlaying());
		// Pausing stores the position in audioItems, keyed by the file path.
		long kept = activity.audioItems.get(note.getPath()).position;
		assertTrue(kept >= 2000);
		row.findViewById(R.id.audio_file_content_layout_he).performClick();
		idle();
		// Resuming seeks to the stored position instead of restarting from zero.
		assertTrue(activity.audioPlayer.getCurrentPosition() >= kept);
		// Four more seconds pass the five-second end. The label returns to Play, the full duration
		// shows again and the stored position resets to 0.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("Play", label.getText().toString());
		assertEquals("   (0:05)   ", progress.getText().toString());
		assertEquals(0, activity.audioItems.get(note.getPath()).position);
	}

	@Test
	public void longPressForwardsToAPickedContactOrResends() throws Exception {
		List<Intent> commands = listen("com.elvalio.itelmobiledialer.dialerguiintent");
		message("5550100", "see you", 1, 1, 0);
		SendMessageActivity activity = chat("5550100");
		View row = activity.messageList.getChildAt(0);
		row.findViewById(R.id.he).performLongClick();
		// A long press on the received bubble opens popupMenu; choosing forward dismisses it and
		// starts a contact pick.
		assertTrue(activity.popupMenu.isShowing());
		activity.popupMenu.getContentView().findViewById(R.id.forward).performClick();
		assertFalse(activity.popupMenu.isShowing());
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact's number is read from data1, and "+1 555-0199" is reduced to its
		// digits, "15550199".
		Provider.row.put("_id", "7");
		Provider.row.put("data1", "+1 555-0199");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		// Forwarding opens a new chat for that number with the message text in the "compose"
		// extra.
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals("15550199", chat.getStringExtra("number"));
		assertEquals("see you", chat.getStringExtra("compose"));
		// Opening and destroying the forwarded chat must leave this screen working, so its next
		// send still goes to 5550100.
		open(chat).destroy();
		activity.messageInput.setText("hi");
		activity.sendButton.performClick();
		idle();
		assertArrayEquals(new String[] { "5550100", "hi" }, (String[]) extras(commands, "outgoingmessage").get(0));

		row.findViewById(R.id.he).performLongClick();
		// Resend sends the bubble's text again to this chat's number as a second outgoingmessage.
		activity.popupMenu.getContentView().findViewById(R.id.resend).performClick();
		idle();
		assertArrayEquals(new String[] { "5550100", "see you" }, (String[]) extras(commands, "outgoingmessage").get(1));
	}
}
