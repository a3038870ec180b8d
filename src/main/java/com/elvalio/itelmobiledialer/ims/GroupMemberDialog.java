/*
 * A dialog fragment whose members, group name and group id travel in its arguments, so they
 * survive the fragment being recreated. It lists each member as "name (number)", or as the bare
 * number, titled with the group name.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvalio.itelmobiledialer.util.ContactNameLookup;

/**
 * Lists the members of a group chat by name, under the group's name.
 */
public final class GroupMemberDialog extends DialogFragment {

	static GroupMemberDialog newInstance(String[] members, String groupName, String groupId) {
		GroupMemberDialog dialog = new GroupMemberDialog();
		Bundle arguments = new Bundle();
		arguments.putStringArray("members", members);
		arguments.putString("groupname", groupName);
		arguments.putString("groupid", groupId);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// Requires the arguments set by newInstance.
		String[] members = getArguments().getStringArray("members");
		String[] names = new String[members.length];
		for (int i = 0; i < members.length; i++) {
			String name = ContactNameLookup.getContactName(getActivity(), members[i]);
			names[i] = name == null ? members[i] : name + " (" + members[i] + ")";
		}
		// A null item listener makes the rows display-only; tapping one just dismisses the dialog.
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("groupname"))
				.setItems(names, null).create();
	}
}
