/*
 * Abstract base for a player that runs its own thread; subclasses supply run() and release().
 * Frames enter through queueFrame into a priority queue ordered by presentation time, which the
 * running thread can drain. The lifecycle is tracked in an atomic state (UNINITIALIZED, PREPARED,
 * STARTED, STOPPED), while a static flag tells the loop whether to keep going.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public abstract class VideoPlayer implements Runnable {

	protected H264ParameterSets parameterSets = null;
	protected int width = 0;
	protected int height = 0;
	protected int streamId = 0;
	protected Thread thread = null;
	protected RenderingSurface renderingSurface = null;
	protected BlockingQueue<DecodableFrame> frameQueue = null;
	/**
	 * Static, so it is shared by every player: stop on one instance clears it for all of them.
	 */
	public static boolean running = false;

	/**
	 * The state of the VideoPlayer
	 */
	public static enum RecorderState {
		UNINITIALIZED, PREPARED, STARTED, STOPPED, RESET
	}

	/**
	 * Start Code for the H264 bit-stream to separate between NAL units within
	 * the bit-stream.
	 */
	protected final static byte[] START_CODE = { 0, 0, 0, 1 }; // 4 Bytes (00
																// 00 00 01)

	/**
	 * The state of the video player.
	 */
	protected volatile AtomicReference<RecorderState> state = null;
	Context context = null;
	private int resolution = -1;

	public VideoPlayer(int streamId, Context context) {
		super();

		this.streamId = streamId;
		this.context = context;
		this.frameQueue = new PriorityBlockingQueue<DecodableFrame>(10,
				new FrameComparator(this));
		this.thread = new Thread(this);

		this.state = new AtomicReference<RecorderState>();
		this.state.set(RecorderState.UNINITIALIZED);
		// resolution is fixed at 6 here, so every new player starts at 320x240 until setSize
		// changes it.
		resolution = 6;

		if (resolution == 1) {
			width = 128;
			height = 96;
		} else if (resolution == 2) {
			width = 176;
			height = 144;
		} else if (resolution == 3) {
			width = 352;
			height = 288;
		} else if (resolution == 4) {
			width = 704;
			height = 576;
		} else if (resolution == 5) {
			width = 1408;
			height = 1152;
		} else if (resolution == 6) {
			width = 320;
			height = 240;
		}
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setParameterSets(H264ParameterSets parameterSets) {
		this.parameterSets = parameterSets;
	}

	@SuppressLint("NewApi")
	public final void setRenderingSurface(RenderingSurface renderingSurface) {
		this.renderingSurface = renderingSurface;
	}

	/**
	 * The PriorityBlockingQueue is unbounded, so offer never rejects a frame. The initial capacity
	 * of 10 only sets where the queue begins before it grows.
	 */
	public final void queueFrame(DecodableFrame frame) {
		this.frameQueue.offer(frame);
		Log.d("VideoPlayer",
				"DecodableFrame queued in playerqueue. queue size: "
						+ this.frameQueue.size());
	}

	public void markPrepared() {
		this.state.set(RecorderState.PREPARED);
	}

	/**
	 * A thread that was never started is reused. Otherwise stop() interrupts the old thread and
	 * clears running, so running must be set true again before a fresh thread is started.
	 */
	public final void start() {
		running = true;
		if ((this.thread != null)
				&& (this.thread.getState() == Thread.State.NEW)) {
			this.thread.start();
		} else {
			try {
				stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
		this.state.set(RecorderState.STARTED);
	}

	/**
	 * notifyAll wakes threads waiting on the queue's monitor, and interrupt breaks a blocking
	 * take, so the loop can see that running is false.
	 */
	public final void stop() {
		running = false;
		synchronized (this.frameQueue) {
			this.frameQueue.notifyAll();
		}

		if (thread != null) {
			thread.interrupt();
		}
		this.state.set(RecorderState.STOPPED);
	}

	public void reset() {
		this.state.set(RecorderState.UNINITIALIZED);
	}

	/**
	 * Lets the decoder go; the player is not started again afterwards.
	 */
	public abstract void release();
}
