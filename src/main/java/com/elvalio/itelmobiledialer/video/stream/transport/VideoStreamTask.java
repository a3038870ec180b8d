package com.elvalio.itelmobiledialer.video.stream.transport;

/**
 * Streams an encoder's output while it runs, in its own thread; stop() ends it.
 */
public abstract class VideoStreamTask implements Runnable {
	/**
	 * volatile, so stop() from another thread ends the loop.
	 */
	protected volatile boolean running = true;

	public void stop() {
		running = false;
	}
}
