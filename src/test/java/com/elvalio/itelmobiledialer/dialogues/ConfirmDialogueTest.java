/*
 * Covers the confirm dialogue, which picks its title, confirm sentence and button labels from the
 * Action extra. It reports back through the activity result, echoing the action in a Return Action
 * extra. The text helper gives null for any view that is not visible, so one assertion checks both
 * visibility and wording. Back on the operator code and network alerts returns Exit. The
 * multiple-contact picker uses the first list entry as its title and returns the numbers whose
 * rows were checked.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogueTest {

	/**
	 * Runs a new dialogue through to resume with the given intent, so each call yields a separate
	 * instance.
	 */
	private static ConfirmDialogue open(Intent intent) {
		return Robolectric.buildActivity(ConfirmDialogue.class, intent).setup().get();
	}

	/**
	 * Returns the view's text only when it is VISIBLE; INVISIBLE and GONE both give null.
	 */
	private static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void eachActionHasItsTextsAndButtons() {
		ConfirmDialogue exit = open(new Intent().putExtra("Action", "Exit"));
		assertEquals("Exit", text(exit, R.id.dialog_message_textview));
		assertEquals("Do you really want to exit?", text(exit, R.id.dialog_confirm_textview));
		assertEquals("No", text(exit, R.id.dialog_negetive_textview));

		ConfirmDialogue network = open(new Intent().putExtra("Action", "ConnectToNetworkAlert"));
		assertEquals("Work offline", text(network, R.id.dialog_negetive_textview));
		assertEquals("Connect", text(network, R.id.dialog_positive_textview));

		ConfirmDialogue signUp = open(new Intent().putExtra("Action", "SignUpConfirmAlert").putExtra("Number", "5550100"));
		// The Number extra is placed into the confirm sentence.
		assertEquals("Mobile Dialer will send your password by SMS to 5550100.", text(signUp, R.id.dialog_confirm_textview));

		ConfirmDialogue operator = open(new Intent().putExtra("Action", "OperatorCodeAlert"));
		// The operator code alert shows no negative button, leaving only the positive one or back.
		assertEquals(null, text(operator, R.id.dialog_negetive_textview));
		((EditText) operator.findViewById(R.id.operator_code)).setText("42");
		operator.findViewById(R.id.dialog_positive_textview).performClick();
		Intent result = shadowOf(operator).getResultIntent();
		// The positive click ends with RESULT_OK, the action echoed and the typed code in
		// OperatorCode.
		assertEquals(Activity.RESULT_OK, shadowOf(operator).getResultCode());
		assertEquals("OperatorCodeAlert", result.getStringExtra("Return Action"));
		assertEquals("42", result.getStringExtra("OperatorCode"));

		exit = open(new Intent().putExtra("Action", "Exit"));
		exit.findViewById(R.id.dialog_negetive_textview).performClick();
		// The negative button ends with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(exit).getResultCode());
	}

	@Test
	public void backOnTheBlockingAlertsReturnsExit() {
		for (String action : new String[] { "OperatorCodeAlert", "ConnectToNetworkAlert" }) {
			ConfirmDialogue alert = open(new Intent().putExtra("Action", action));
			// Back on these two alerts does not cancel; it sets RESULT_OK with Exit so the caller
			// can close.
			alert.onBackPressed();
			assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
			assertEquals("Exit", shadowOf(alert).getResultIntent().getStringExtra("Return Action"));
		}
	}

	@Test
	public void numberListReturnsTheCheckedNumbers() {
		Bundle list = new Bundle();
		// The first element is the title and the rest are numbers, so three elements make two
		// rows.
		list.putSerializable("PhoneList", new ArrayList<>(Arrays.asList("Alice", "555 0100", "555 0199")));
		ConfirmDialogue picker = open(new Intent().putExtra("Action", "PickFromMultipleContactsForCall")
				.putExtra("ListOfNumbers", list));
		assertEquals("Alice", text(picker, R.id.dialog_message_textview));
		ListView numbers = (ListView) picker.findViewById(R.id.phoneno);
		// populateItems makes the ListView create its rows, so getChildAt works without a layout
		// pass.
		shadowOf(numbers).populateItems();
		assertEquals(2, numbers.getChildCount());
		assertEquals("555 0199", ((TextView) numbers.getChildAt(1).findViewById(R.id.phone_number)).getText().toString());
		// Only the second row is checked, so the result must hold just that number.
		numbers.getChildAt(1).findViewById(R.id.item_select).performClick();

		picker.findViewById(R.id.dialog_positive_textview).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("PickFromMultipleContactsForCall", result.getStringExtra("Return Action"));
		assertEquals(Arrays.asList("555 0199"), result.getStringArrayListExtra("NumberPicked"));
	}
}
