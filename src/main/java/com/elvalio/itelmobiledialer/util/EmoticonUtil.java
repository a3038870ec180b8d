package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.util.Arrays;
import java.util.List;

/**
 * The emoticons of the chat's pad, and their texts shown as images.
 */
public class EmoticonUtil {
	/**
	 * Arrays.asList gives a fixed-size list, so entries can be replaced but not added or removed.
	 */
	public static final List<Emoticon> emoticons = Arrays.asList(new Emoticon(":)", R.drawable.emo_smile),
			new Emoticon(":(", R.drawable.emo_sad), new Emoticon(":D", R.drawable.emo_laugh),
			new Emoticon(";)", R.drawable.emo_wink));

	/**
	 * The text with each emoticon's text covered by its image.
	 */
	public static Spannable getSmiledText(Context context, String text) {
		Spannable spannable = new SpannableString(text);
		for (Emoticon emoticon : emoticons) {
			// Each search resumes after the match just covered, so ":):)" gets two spans and no
			// character is covered twice by one emoticon.
			for (int start = text.indexOf(emoticon.text); start >= 0; start = text.indexOf(emoticon.text, start + emoticon.text.length())) {
				spannable.setSpan(new ImageSpan(context, emoticon.drawable, ImageSpan.ALIGN_BOTTOM), start,
						start + emoticon.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
