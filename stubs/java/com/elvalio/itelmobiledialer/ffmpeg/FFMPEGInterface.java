/*
 * Stand-in for the native FFmpeg binding the video call encodes and decodes H.264 with: the same
 * calls, handed on to JCodec (org.jcodec:jcodec). Pictures are YUV 4:2:0 planar in and ARGB out.
 * There is no served H.263 codec, so a decoder opened for H.263 answers -1, "not supported".
 */
package com.elvalio.itelmobiledialer.ffmpeg;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Yuv420jToRgb;

import java.nio.ByteBuffer;

public final class FFMPEGInterface {
	private static FFMPEGInterface instance;

	private H264Encoder encoder;
	private Picture encoderInput;
	private ByteBuffer encoded;

	private int decoderCodec;
	private H264Decoder decoder;
	private byte[][] decoderBuffer;
	private Picture decoded;

	public static synchronized FFMPEGInterface getInstance() {
		if (instance == null) {
			instance = new FFMPEGInterface();
		}
		return instance;
	}

	/**
	 * Opens the H.264 encoder (the only codec the app encodes with, whatever the code) for frames of
	 * this size, spending about bitrate bits a second at fps frames a second.
	 */
	public synchronized int initencoder(int codec, int width, int height, int fps, int bitrate) {
		int macroblocks = ((width + 15) >> 4) * ((height + 15) >> 4);
		encoder = new H264Encoder(new H264FixedRateControl(bitrate / fps / macroblocks));
		encoderInput = Picture.create(width, height, ColorSpace.YUV420J);
		encoded = ByteBuffer.allocate(width * height * 3 / 2);
		return 0;
	}

	/**
	 * Encodes one frame into out as Annex B NAL units (SPS and PPS before each key frame); gives
	 * their length, 0 when nothing came out.
	 */
	public synchronized int encode(byte[] yuv420p, int length, byte[] out) {
		int offset = 0;
		for (byte[] plane : encoderInput.getData()) {
			for (int i = 0; i < plane.length && offset < length; i++) {
				plane[i] = (byte) (yuv420p[offset++] - 128);
			}
		}
		encoded.clear();
		ByteBuffer frame = encoder.encodeFrame(encoderInput, encoded).getData();
		int size = frame.remaining();
		if (size > out.length) {
			return 0;
		}
		frame.get(out, 0, size);
		return size;
	}

	public synchronized void closeencoder() {
		encoder = null;
	}

	/**
	 * Opens the decoder for pictures of this size: 0, or -1 for a codec other than H.264 (264).
	 */
	public synchronized int initdecoder(int codec, int width, int height) {
		decoderCodec = codec;
		decoder = new H264Decoder();
		decoderBuffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
		decoded = Picture.create(width, height, ColorSpace.RGB);
		return codec == 264 ? 0 : -1;
	}

	/**
	 * Decodes one Annex B frame into argb: gives the number of pixels written, 0 when no picture of
	 * the opened size came out (parameter sets alone, or a broken frame), -1 when the codec is not
	 * supported.
	 */
	public synchronized int decode(byte[] data, int length, int[] argb) {
		if (decoderCodec != 264) {
			return -1;
		}
		Picture picture;
		try {
			picture = decoder.decodeFrame(ByteBuffer.wrap(data, 0, length), decoderBuffer);
		} catch (RuntimeException e) {
			return 0;
		}
		if (picture == null || picture.getCroppedWidth() != decoded.getWidth()
				|| picture.getCroppedHeight() != decoded.getHeight()) {
			return 0;
		}
		new Yuv420jToRgb().transform(picture, decoded);
		byte[] rgb = decoded.getPlaneData(0);
		int pixels = decoded.getWidth() * decoded.getHeight();
		for (int i = 0; i < pixels; i++) {
			argb[i] = 0xFF000000 | ((rgb[3 * i] + 128) << 16) | ((rgb[3 * i + 1] + 128) << 8) | (rgb[3 * i + 2] + 128);
		}
		return pixels;
	}

	public synchronized void closedecoder() {
		decoder = null;
	}
}
