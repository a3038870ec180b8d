package com.elvalio.itelmobiledialer.video.stream.transport;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.NalPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the encoder's packets as RTP from the call's video socket to the remote video address. A
 * packet that fits goes whole (for H.264 a single NAL unit packet); a larger NAL unit goes in FU-A
 * fragments (RFC 6184). The last packet of a frame carries the marker bit.
 */
public final class QueueStreamTask extends VideoStreamTask {
	private static final int MAX_PAYLOAD = 1400;
	private static final int PAYLOAD_TYPE = 96;

	private final BlockingQueue<NalPacket> queue;
	/**
	 * One buffer for every packet: 12 RTP header bytes, then the payload.
	 */
	private final byte[] buffer = new byte[12 + MAX_PAYLOAD];
	private final int ssrc = new Random().nextInt();
	private int sequence = 0;

	public QueueStreamTask(BlockingQueue<NalPacket> queue) {
		this.queue = queue;
	}

	@Override
	public final void run() {
		while (running) {
			try {
				NalPacket packet = queue.poll(200, TimeUnit.MILLISECONDS);
				if (packet != null) {
					send(packet);
				}
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				Log.e("QueueStreamTask", "send: ", e);
			}
		}
	}

	private void send(NalPacket packet) throws IOException {
		byte[] data = packet.data;
		if (data.length <= MAX_PAYLOAD) {
			sendRtp(0, data, 0, data.length, packet.endOfFrame, packet.timestamp);
			return;
		}
		// FU indicator: the unit's F and NRI bits, type 28; FU header: start, end and the unit's type
		buffer[12] = (byte) ((data[0] & 0xE0) | 28);
		// Starts at 1: the unit's own header byte is not sent, it rides in the FU bytes. 3000
		// bytes go as 1398, 1398 and 203.
		for (int offset = 1; offset < data.length; ) {
			int length = Math.min(MAX_PAYLOAD - 2, data.length - offset);
			boolean last = offset + length == data.length;
			buffer[13] = (byte) ((offset == 1 ? 0x80 : 0) | (last ? 0x40 : 0) | (data[0] & 0x1F));
			// Only the last fragment of a frame's last piece gets the marker.
			sendRtp(2, data, offset, length, last && packet.endOfFrame, packet.timestamp);
			offset += length;
		}
	}

	private void sendRtp(int header, byte[] data, int offset, int length, boolean marker, long time) throws IOException {
		DatagramSocket socket = SIPProvider.videoSocket;
		InetSocketAddress address = SIPProvider.remoteVideoAddress;
		if (socket == null || address == null) {
			return;
		}
		// Milliseconds times 90 give 90 kHz ticks; only the low 32 bits are written.
		long timestamp = time * 90; // the 90 kHz video clock
		// Version 2, no padding, extension or CSRCs.
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
		buffer[2] = (byte) (sequence >> 8);
		// The sequence wraps through 16 bits as the bytes are cut.
		buffer[3] = (byte) sequence++;
		for (int i = 0; i < 4; i++) {
			buffer[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			buffer[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		System.arraycopy(data, offset, buffer, 12 + header, length);
		socket.send(new DatagramPacket(buffer, 12 + header + length, address));
	}
}
