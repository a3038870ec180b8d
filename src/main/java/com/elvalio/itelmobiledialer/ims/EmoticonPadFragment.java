/*
 * Shows EmoticonUtil.emoticons in a grid, one ImageView per emoticon, and reports the position of
 * a tapped cell to the host activity, which must implement OnEmoticonSelectedListener. The
 * listener is held only between onAttach and onDetach.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

/**
 * The emoticon pad: a tapped emoticon is handed to the host activity by its position.
 */
public final class EmoticonPadFragment extends Fragment implements AdapterView.OnItemClickListener {
	OnEmoticonSelectedListener listener;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.fragment_emoticon_pad, container, false);
		grid.setAdapter(new EmoticonAdapter(getActivity()));
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement the
		// interface.
		listener = (OnEmoticonSelectedListener) activity;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is an index into EmoticonUtil.emoticons, because the adapter shows that
		// list in order.
		listener.insertEmoticon(position);
	}

	static final class EmoticonAdapter extends ArrayAdapter<Emoticon> {
		EmoticonAdapter(Context context) {
			// Resource id 0 is never inflated, because getView builds its own ImageViews.
			super(context, 0, EmoticonUtil.emoticons);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as it is; only its image changes.
			ImageView view = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
			view.setImageResource(getItem(position).drawable);
			return view;
		}
	}

	public interface OnEmoticonSelectedListener {
		void insertEmoticon(int position);
	}
}
