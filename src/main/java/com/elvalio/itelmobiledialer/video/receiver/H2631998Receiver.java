package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.player.DecodableFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.ByteArrayOutputStream;

/**
 * H.263+ over RTP (RFC 4629): a payload with P set starts a picture, whose start code's two zero
 * bytes the frame puts back; the payloads up to a marker make one frame.
 */
public final class H2631998Receiver extends VideoReceiver {
	private final ByteArrayOutputStream picture = new ByteArrayOutputStream();

	public H2631998Receiver(VideoPlayer player) {
		super(player);
	}

	@Override
	final void receivePayload(byte[] data, int offset, int length, boolean marker, long timestamp) {
		// Shorter than the 2-byte header is not a payload.
		if (length < 2) {
			return;
		}
		// 2 header bytes, a VRC byte when V is set, then PLEN bytes of extra picture header
		int header = 2 + ((data[offset] >> 1) & 1) + (((data[offset] & 1) << 5) | ((data[offset + 1] & 0xFF) >> 3));
		if ((data[offset] & 0x04) != 0) {
			picture.reset();
		}
		if (header < length) {
			picture.write(data, offset + header, length - header);
		}
		if (marker) {
			byte[] bytes = picture.toByteArray();
			queueFrame(new DecodableFrame(bytes, 0, bytes.length, 0), timestamp);
			picture.reset();
		}
	}
}
