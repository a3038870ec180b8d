/*
 * In its own thread, initialises the FFMPEG decoder for the stream and size, then polls the frame
 * queue every 100 ms. Any newly set parameter sets are fed to the decoder first, and a picture is
 * drawn only when decoding fills the whole pixel array. The pixel array and Bitmap are reused for
 * every frame, and release closes the decoder.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

import java.util.concurrent.TimeUnit;

/**
 * Decodes the queued frames in software (FFMPEGInterface) and draws each picture, scaled, on the
 * rendering surface. Frames the decoder cannot take, as H.263 ones, are dropped.
 */
public final class SoftwareVideoPlayer extends VideoPlayer {

	private final FFMPEGInterface ffmpeg = FFMPEGInterface.getInstance();
	private H264ParameterSets decodedParameterSets = null;

	public SoftwareVideoPlayer(int codec, Context context) {
		super(codec, context);
	}

	@Override
	public final void run() {
		ffmpeg.initdecoder(streamId, width, height);
		// Holds one int per pixel. For example, 320x240 gives 76800 entries, which is also the
		// decode result that counts as a full picture.
		int[] pixels = new int[width * height];
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		while (running) {
			DecodableFrame frame;
			try {
				frame = frameQueue.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (frame == null) {
				continue;
			}
			// new parameter sets go to the decoder before the frame that needs them
			if (parameterSets != decodedParameterSets) {
				decodedParameterSets = parameterSets;
				byte[] sets = new DecodableFrame(new NalUnit[] { parameterSets.sps, parameterSets.pps }).toByteArray();
				ffmpeg.decode(sets, sets.length, pixels);
			}
			// Any return value other than the pixel count skips drawing this frame.
			if (ffmpeg.decode(frame.toByteArray(), frame.getLength(), pixels) == pixels.length) {
				picture.setPixels(pixels, 0, width, 0, 0, width, height);
				draw(picture);
			}
		}
	}

	private void draw(Bitmap picture) {
		// Without a surface, the picture is not drawn.
		Surface surface = renderingSurface == null ? null : renderingSurface.getSurface();
		if (surface == null) {
			return;
		}
		try {
			Canvas canvas = surface.lockCanvas(null);
			// The null source rectangle draws the whole bitmap stretched to the canvas size,
			// without keeping the aspect ratio.
			canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			surface.unlockCanvasAndPost(canvas);
		} catch (RuntimeException e) {
			// A failure to lock or post the canvas is logged, and only this frame is lost.
			Log.e("SoftwareVideoPlayer", "draw: ", e);
		}
	}

	@Override
	public final void release() {
		ffmpeg.closedecoder();
	}
}
