/*
 * Drives the group side of the chat screen and the contact chooser under Robolectric. Each test
 * checks both the commands the screen broadcasts and how it reacts to the events it is sent. The
 * first test walks one group through its whole life in order: creation, enabling the input once
 * the group id arrives, adding and removing members, refreshes from the groups table, renaming,
 * listing members and leaving. Each of its steps relies on state left by the steps before it, so
 * they cannot be reordered freely.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.ChatFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
	/**
	 * Action of the event broadcasts the screen listens to; send(CHAT, ...) delivers events on it.
	 */
	static final String CHAT = "com.elvalio.itelmobiledialer.messageintent";

	@Before
	public void setUp() throws Exception {
		reset();
		// The screen reads this static flag before sending, and the flag outlives each activity,
		// so every test sets it again here.
		SIPProvider.registered = true;
	}

	/**
	 * Wraps one number in the same "selectednumbers" list extra the screen reads back from the
	 * chooser's result.
	 */
	static Intent picked(String number) {
		return new Intent().putStringArrayListExtra("selectednumbers", new ArrayList<String>(Arrays.asList(number)));
	}

	@Test
	public void createsTheGroupAndManagesItsPeopleAndName() throws Exception {
		List<Intent> commands = listen("com.elvalio.itelmobiledialer.dialerguiintent");
		// The dash in "555-0101" is stripped, which is why the creategroup payload below joins
		// "5550101;5550102" with a semicolon.
		SendMessageActivity activity = open(new Intent().putExtra("selectednumbers", new String[] { "555-0101", "5550102" })
				.putExtra("groupname", "Team").putExtra("create_group", true)).get();
		assertEquals("Team", activity.nameText.getText().toString());
		assertEquals("2 participants", ((android.widget.TextView) activity.findViewById(R.id.number)).getText().toString());
		// The input stays disabled until the group_created event supplies the group id that sends
		// need.
		assertFalse(activity.messageInput.isEnabled());
		// Runs main-looper work queued for the next 100 ms, so the creategroup command has been
		// broadcast before its extras are read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertArrayEquals(new String[] { "5550101;5550102", "Team" }, (String[]) extras(commands, "creategroup").get(0));
		// "g1" becomes the group id carried by every later command in this test.
		send(CHAT, "com.elvalio.itelmobiledialer.message.group_created", "g1");
		assertTrue(activity.messageInput.isEnabled());

		activity.findViewById(R.id.textViewAddPeople).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ContactChooser.class.getName(), chooser.getComponent().getClassName());
		// Answering the chooser with one picked number makes the screen send addgroupmember with
		// the group id and that number.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked("5550103"));
		idle();
		assertArrayEquals(new String[] { "g1", "5550103" }, (String[]) extras(commands, "addgroupmember").get(0));
		activity.findViewById(R.id.textViewRemovePeople).performClick();
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The remove chooser is handed the current members, so only they can be picked.
		assertArrayEquals(activity.selectedNumbers, chooser.getStringArrayExtra("members"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked("5550101"));
		idle();
		assertArrayEquals(new String[] { "g1", "5550101" }, (String[]) extras(commands, "removegroupmember").get(0));

		// Writes the row the screen rereads on update events, with three members and a new name.
		insert("groups", "groupid", "g1", "name", "Friends", "owner", 1, "active", 1, "members", "5550101;5550102;5550103");
		send(CHAT, "update_group_members", "g1");
		assertEquals("3 participants", ((android.widget.TextView) activity.findViewById(R.id.number)).getText().toString());
		// A separate event rereads the name from the same row.
		send(CHAT, "update_group_name", "g1");
		assertEquals("Friends", activity.nameText.getText().toString());

		activity.findViewById(R.id.textViewChangeGroupName).performClick();
		idle();
		SendMessageActivity.ChangeGroupNameDialog rename = (SendMessageActivity.ChangeGroupNameDialog) activity
				.getSupportFragmentManager().findFragmentByTag("changegroupname");
		((EditText) rename.getView().findViewById(R.id.editTextGroupName)).setText("");
		// An emptied name field is sent as "Group", and the title shows it at once, before any
		// event arrives.
		rename.getView().findViewById(R.id.buttonOK).performClick();
		idle();
		assertArrayEquals(new String[] { "g1", "Group" }, (String[]) extras(commands, "changegroupname").get(0));
		assertEquals("Group", activity.nameText.getText().toString());
		// update_group_info reloads from the table, so the stored "Friends" replaces the locally
		// set "Group".
		send(CHAT, "update_group_info", "g1");
		assertEquals("Friends", activity.nameText.getText().toString());

		activity.findViewById(R.id.contact_info_bar).performClick();
		idle();
		// The info bar opens the member list in a dialog fragment tagged "dialog"; its adapter
		// holds one entry per stored member, in stored order.
		AlertDialog members = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertEquals(3, members.getListView().getAdapter().getCount());
		assertEquals("5550101", members.getListView().getAdapter().getItem(0));

		activity.findViewById(R.id.textViewLeaveChat).performClick();
		idle();
		// leavegroup carries the bare group id rather than an array, and the screen finishes after
		// sending it.
		assertEquals("g1", extras(commands, "leavegroup").get(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aGroupLeftElsewhereClosesItsChat() throws Exception {
		// Opens an existing group by id instead of creating one, so no creategroup command is
		// involved.
		insert("groups", "groupid", "g2", "name", "Club", "owner", 0, "active", 1, "members", "5550101");
		SendMessageActivity activity = open(new Intent().putExtra("groupid", "g2").putExtra("selectednumbers",
				new String[] { "5550101" })).get();
		assertEquals("Club", activity.nameText.getText().toString());
		// group_joined shows the sending layout; group_left for the same id then closes the
		// screen.
		send(CHAT, "group_joined", "g2");
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.message_sending_layout).getVisibility());
		send(CHAT, "group_left", "g2");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contactChooserReturnsThePickedNumber() {
		// "members" limits the list to the given numbers, and "groupname" comes back unchanged in
		// the result.
		ContactChooser chooser = Robolectric.buildActivity(ContactChooser.class, new Intent()
				.putExtra("members", new String[] { "5550101", "5550102" }).putExtra("groupname", "Team")).setup().get();
		assertEquals(2, chooser.getListAdapter().getCount());
		// Clicking row 1 picks the second member and finishes with RESULT_OK.
		chooser.getListAdapter().getView(1, null, chooser.getListView()).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(Arrays.asList("5550102"), result.getStringArrayListExtra("selectednumbers"));
		assertEquals("Team", result.getStringExtra("groupname"));

		// Without a "members" extra the chooser lists contacts from the provider row instead, as
		// ContactEntry items.
		Provider.row.put("display_name", "Alice");
		Provider.row.put("data1", "5550104");
		chooser = Robolectric.buildActivity(ContactChooser.class).setup().get();
		assertEquals("5550104", ((com.elvalio.itelmobiledialer.util.ContactEntry) chooser.getListAdapter().getItem(0)).number);
	}
}
