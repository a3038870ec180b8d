/*
 * Runnable that hides the soft keyboard for the window holding the given NumberView, using that
 * view's own input method manager.
 */
package com.elvalio.itelmobiledialer.customview;

final class HideKeyboardRunnable implements Runnable {
	
	final NumberView numberView;

	HideKeyboardRunnable(NumberView view) {
		this.numberView = view;
	}

	@Override
	public final void run() {
		numberView.inputMethodManager.hideSoftInputFromWindow(numberView.getWindowToken(), 0);
	}
	
}
