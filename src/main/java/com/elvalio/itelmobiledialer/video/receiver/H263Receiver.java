package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.player.DecodableFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.ByteArrayOutputStream;

/**
 * H.263 over RTP (RFC 2190): the payloads up to a marker, their headers dropped, make one frame.
 */
public final class H263Receiver extends VideoReceiver {
	private final ByteArrayOutputStream picture = new ByteArrayOutputStream();

	public H263Receiver(VideoPlayer player) {
		super(player);
	}

	@Override
	final void receivePayload(byte[] data, int offset, int length, boolean marker, long timestamp) {
		// mode A has a 4-byte header, mode B (F set) 8 bytes, mode C (F and P set) 12 bytes
		int header = (data[offset] & 0x80) == 0 ? 4 : (data[offset] & 0x40) == 0 ? 8 : 12;
		// A payload no longer than its header adds nothing, yet its marker still ends the frame.
		if (header < length) {
			picture.write(data, offset + header, length - header);
		}
		if (marker) {
			queueFrame(new DecodableFrame(picture.toByteArray(), 2), timestamp);
			// Reset after queuing, so the next frame starts empty.
			picture.reset();
		}
	}
}
