/*
 * Every direct child of the pad layout becomes a button. A click tells the host activity the
 * child's index in the pad, and the host must implement OnMediaSourceSelectedListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * The file-transfer pad: its buttons, in order photo (0), video (1), gallery (2) and file (3), hand
 * their number to the host activity.
 */
public final class FileTransferFragment extends Fragment implements View.OnClickListener {
	OnMediaSourceSelectedListener listener;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup pad = (ViewGroup) inflater.inflate(R.layout.fragment_file_transfer, container, false);
		// Only direct children get the listener, and the reported index is their order in the
		// layout, so reordering the layout changes which source each button starts.
		for (int i = 0; i < pad.getChildCount(); i++) {
			pad.getChildAt(i).setOnClickListener(this);
		}
		return pad;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException for a host activity that does not implement the interface.
		listener = (OnMediaSourceSelectedListener) activity;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public final void onClick(View button) {
		listener.launchMediaSource(((ViewGroup) button.getParent()).indexOfChild(button));
	}

	public interface OnMediaSourceSelectedListener {
		void launchMediaSource(int which);
	}
}
