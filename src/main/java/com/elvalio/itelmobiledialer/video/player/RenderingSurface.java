/*
 * Wraps an Android Surface with an atomic state that starts as Active. Callers get the surface
 * from getSurface only while the state is Active; any other state yields null, so callers must
 * handle a null result.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicReference;

public final class RenderingSurface {

	private Surface surface = null;
	private AtomicReference<State> state = null;
	private Context context = null;

	public RenderingSurface(Surface surface, Context context) {
		this.surface = surface;

		this.state = new AtomicReference<State>();
		this.state.set(State.Active);

		this.context = context;
	}

	public final Surface getSurface() {
		if (this.state.get() == State.Active) {
			return this.surface;
		} else {
			return null;
		}
	}

	/**
	 * Surface states.
	 */
	private enum State {

		/**
		 * Surface is available for use.
		 */
		Active,
		/**
		 * Surface is disposed.
		 */
		Destroyed
	}
}
