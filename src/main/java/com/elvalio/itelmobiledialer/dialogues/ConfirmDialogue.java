/*
 * A dialog-styled activity whose content is picked by the "Action" string in its intent extras.
 * The action sets the labels of the negative and positive buttons, whether the operator code field
 * shows, and the title and body texts. When the intent also carries a "ListOfNumbers" bundle, the
 * first number becomes the title and the rest fill a checkbox list. Each row's checked state is
 * kept in checkedStates, indexed by list position. Both button listeners are handed this activity.
 * A back press returns an "Exit" result for two of the actions.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends Activity {
    private Bundle listBundle;
    EditText operatorCodeInput;
    private final int resultCode = 0;
    private ListView phoneList;
    private NumberListAdapter numberAdapter;
    /**
     * Numbers left after the first one is removed, shown as list rows; null unless the intent
     * carries ListOfNumbers.
     */
    List<String> phoneNumbers = null;
    /**
     * First number of the passed list, shown as the title for the pick actions; it stays empty
     * when no list is passed, and then the title is not set.
     */
    private String firstNumber = "";
    String label = "";
    private TextView negativeText;
    private TextView positiveText;
    private TextView messageText;
    private TextView confirmText;
    Bundle extras;
    boolean cancelable = true;
    /**
     * A single result intent that onBackPressed fills with "Return Action" before finishing.
     */
    Intent resultIntent = new Intent();
    /**
     * One checked flag per list position, seeded with false by the adapter constructor and read in
     * getView, because recycled row views cannot hold the state themselves.
     */
    ArrayList<Boolean> checkedStates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated first so that every findViewById call below can find its views.
        setContentView(R.layout.rounded_corner_dialog_layout);
        // Fully transparent, so only the rounded layout background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        messageText = (TextView) this.findViewById(R.id.dialog_message_textview);
        confirmText = (TextView) this.findViewById(R.id.dialog_confirm_textview);
        operatorCodeInput = (EditText) this.findViewById(R.id.operator_code);
        phoneList = (ListView) this.findViewById(R.id.phoneno);
        extras = getIntent().getExtras();

        if (getIntent().hasExtra("ListOfNumbers")) {
            listBundle = getIntent().getBundleExtra("ListOfNumbers");
            phoneNumbers = new LinkedList<>();
            phoneNumbers = (List<String>) listBundle.getSerializable("PhoneList");
            // The first number is taken out for the title, so list position 0 is the second number
            // passed: for [A, B, C] the title shows A and the rows show B and C. The serialized
            // list must not be empty, or get(0) throws.
            firstNumber = phoneNumbers.get(0);
            phoneNumbers.remove(0);
            // Built after the removal, so checkedStates gets exactly one entry per row that is
            // shown.
            numberAdapter = new NumberListAdapter(ConfirmDialogue.this,
                    phoneNumbers);
            phoneList.setVisibility(View.VISIBLE);
            phoneList.setAdapter(numberAdapter);
        }

        negativeText = (TextView) this.findViewById(R.id.dialog_negetive_textview);

        // Negative button label by action; actions not listed here keep the layout's default
        // label.
        if (extras.get("Action").equals("ConnectToNetworkAlert")) {
            negativeText.setText(R.string.network_dialog_work_offlie);

        } else if (extras.get("Action").equals("OperatorCodeAlert")) {
            negativeText.setVisibility(View.GONE);

        } else if (extras.get("Action").equals("PickFromMultipleContactsForText")
                || extras.get("Action")
                .equals("PickFromMultipleContactsForInvite")
                || extras.get("Action")
                .equals("PickFromMultipleContactsForCall")
                || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
            negativeText.setText(R.string.cancel);

        } else if (extras.get("Action")
                .equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            negativeText.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is hidden, in which case it cannot be
        // clicked.
        negativeText.setOnClickListener(new NegativeClickListener(this));
        positiveText = (TextView) this.findViewById(R.id.dialog_positive_textview);

        // Positive label by action; the same list of pick actions as above gets the OK text.
        if (extras.get("Action").equals("ConnectToNetworkAlert")) {
            positiveText.setText(R.string.network_dialog_connect);

        } else if (extras.get("Action").equals("OperatorCodeAlert")
                || extras.get("Action").equals("PickFromMultipleContactsForText")
                || extras.get("Action").equals("PickFromMultipleContactsForInvite")
                || extras.get("Action").equals("PickFromMultipleContactsForCall")
                || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")
                || extras.get("Action").equals(
                "PickFromMultipleContactsForMultipleLineNumbers")) {
            positiveText.setText(R.string.ok_button);
        }

        positiveText.setOnClickListener(new PositiveClickListener(this));

        // Only the operator code action shows the input field that holds the code.
        if (extras.get("Action").equals("OperatorCodeAlert")) {
            operatorCodeInput.setVisibility(View.VISIBLE);
        }

        if (extras != null) {
            if (extras.get("Action").equals("Exit")) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.exit_title);
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.exit_confirmation);

            } else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.network_dialog_title);
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.network_dialog_content);

            } else if (extras.get("Action").equals("CredentialAlert")) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.empty_credential_title);
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.empty_credential_alert);

            } else if (extras.get("Action").equals("OperatorCodeAlert")) {
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.operator_code);

            } else if (extras.get("Action").equals("SignUpPinAlert")) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.continue_button);
                confirmText.setVisibility(View.VISIBLE);
                // The IVR template takes the number first and the app name second, while the SMS
                // template below takes them in the opposite order.
                String message = String.format(
                        getString(R.string.signup_message_send_pass_by_ivr),
                        extras.get("Number"),
                        getString(R.string.app_name));
                confirmText.setText(message);

            } else if (extras.get("Action").equals("SignUpConfirmAlert")) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.continue_button);
                confirmText.setVisibility(View.VISIBLE);
                String message = String.format(
                        getString(R.string.signup_message_send_pass_by_sms),
                        getString(R.string.app_name),
                        extras.get("Number"));
                confirmText.setText(message);

            } else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(getString(R.string.multiple_line_number_dialogue_title));
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.select_a_number_to_subscribe);

            } else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
                messageText.setVisibility(View.VISIBLE);
                String monthlyCost = extras.getString("AjuraNumberCost");
                // Built from a literal rather than a string resource, so the cost string is
                // inserted exactly as it was passed, for example "2.99" gives "...cost 2.99 per
                // month.".
                String message = "This Nordel number will cost " + monthlyCost + " per month.";

                messageText.setText(message);
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.do_you_want_to_continue);

            } else if (extras.get("Action").equals(
                    "PickFromMultipleContactsForText")
                    || extras.get("Action").equals(
                    "PickFromMultipleContactsForInvite")
                    || extras.get("Action").equals(
                    "PickFromMultipleContactsForCall")
                    || extras.get("Action").equals(
                    "PickFromMultipleContactsForAjuraNumber")) {
                // The title is only filled and shown when a first number exists.
                if (firstNumber.length() > 0) {
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText(firstNumber);

                }
                confirmText.setVisibility(View.VISIBLE);
                confirmText.setText(R.string.select_a_number);

            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // For these two actions, back returns RESULT_OK with "Return Action" set to "Exit" instead
        // of a plain cancel; every other action uses the default back behaviour.
        if (extras.get("Action").equals("OperatorCodeAlert") || extras.get("Action").equals("ConnectToNetworkAlert")) {
            resultIntent.putExtra("Return Action", "Exit");
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        else
            super.onBackPressed();
    }

    /**
     * Shows each number with a checkbox, using the activity's checkedStates as the source of each
     * row's checked state.
     */
    final class NumberListAdapter extends ArrayAdapter<String> {

        public NumberListAdapter(Context context, List<String> list) {
            super(context, R.layout.multiple_number_row, list);
            for (int i = 0; i < list.size(); i++) {
                checkedStates.add(false);
            }
        }

        @Override
        public final View getView(int position, View v, ViewGroup view) {
            RowHolder element;

            // New rows cache their views in a RowHolder stored as the view tag, and recycled rows
            // reuse that holder instead of looking the views up again.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.multiple_number_row, view, false);
                element = new RowHolder();
                element.phoneText = (TextView)v.findViewById(R.id.phone_number);
                element.selectBox = (CheckBox)v.findViewById(R.id.item_select);
                v.setTag(element);
            }
            else {
                element = (RowHolder)v.getTag();
            }

            element.phoneText.setText(this.getItem(position));
            // Keeps only the digits, for example "+1 (555) 010-2" becomes "15550102".
            element.digits = this.getItem(position).replaceAll("\\D", "");
            // The new listener is attached before setChecked, so any callback fired by restoring
            // the state goes to this row's position and not to the previous owner of a recycled
            // view.
            element.selectBox.setOnCheckedChangeListener(new ItemCheckListener(this, position));
            element.selectBox.setChecked(checkedStates.get(position));
            return v;
        }
    }

    /**
     * Per-row view cache kept in the row view's tag.
     */
    static final class RowHolder {
        TextView phoneText;
        CheckBox selectBox;
        String digits;
    }
}
