package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dialpad's number field: it keeps its cursor and selection but never shows the soft
 * keyboard, since the number is typed on the dialpad.
 */
public class NumberView extends EditText {
	final InputMethodManager inputMethodManager;

	public NumberView(Context context) {
		this(context, null);
	}

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			// Posted, so the hiding runs after the focus handling that would bring the keyboard
			// up.
			post(new HideKeyboardRunnable(this));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		// Runs on every touch event, after the EditText has placed the cursor.
		post(new HideKeyboardRunnable(this));
		return handled;
	}
}
