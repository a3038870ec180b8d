/*
 * Polls the inherited frame queue every 100 ms while running. On the first frame it can use, it
 * opens a MediaCodec decoder bound to the rendering surface, then pushes each frame into an input
 * buffer and renders every output buffer that is ready. For stream 264 the decoder cannot open
 * until parameter sets are set, so frames that arrive earlier are discarded. release stops the
 * decoder and nulls it.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the queued frames with the platform's MediaCodec straight onto the rendering surface.
 * An H.264 decoder is opened once the parameter sets are known: they are its codec-specific data.
 */
public final class HardwareVideoPlayer extends VideoPlayer {

	private MediaCodec decoder = null;

	public HardwareVideoPlayer(int codec, Context context) {
		super(codec, context);
	}

	@Override
	public final void run() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (running) {
			DecodableFrame frame;
			try {
				// The timed poll lets the loop notice that running has turned false.
				frame = frameQueue.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			try {
				// Frames that arrive while the decoder cannot be opened are dropped, not kept for
				// later.
				if (frame == null || (decoder == null && !openDecoder())) {
					continue;
				}
				// If no input buffer frees up within 10 ms, this frame is lost.
				int index = decoder.dequeueInputBuffer(10000);
				if (index >= 0) {
					ByteBuffer input = decoder.getInputBuffers()[index];
					input.clear();
					input.put(frame.toByteArray());
					decoder.queueInputBuffer(index, 0, frame.getLength(), frame.getPresentationTime(), 0);
				}
				while ((index = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (index >= 0) {
						// Passing true renders the buffer onto the surface the decoder was
						// configured with.
						decoder.releaseOutputBuffer(index, true);
					}
				}
			} catch (Exception e) {
				// Any decode failure is only logged, and the loop goes on with the next frame.
				Log.e("HardwareVideoPlayer", "decode: ", e);
			}
		}
	}

	private boolean openDecoder() throws IOException {
		// Only streamId 264 selects H.264. Any other value opens an H.263 decoder.
		String type = streamId == 264 ? "video/avc" : "video/3gpp";
		MediaFormat format = MediaFormat.createVideoFormat(type, width, height);
		if (streamId == 264) {
			if (parameterSets == null) {
				return false;
			}
			// The SPS and PPS are given to the decoder as csd-0 and csd-1, each built as a
			// one-unit DecodableFrame.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(new DecodableFrame(parameterSets.sps.getNalUnitData(), 1).toByteArray()));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(new DecodableFrame(parameterSets.pps.getNalUnitData(), 1).toByteArray()));
		}
		decoder = MediaCodec.createDecoderByType(type);
		decoder.configure(format, renderingSurface.getSurface(), null, 0);
		decoder.start();
		return true;
	}

	@Override
	public final void release() {
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			decoder = null;
		}
	}
}
