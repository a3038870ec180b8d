package com.elvalio.itelmobiledialer.video.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.DecodableFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives the call's RTP video stream on SIPProvider.videoSocket in its own thread and hands each
 * payload to the codec's depacketizer, which queues whole frames on the player.
 */
public abstract class VideoReceiver implements Runnable {
	protected final VideoPlayer player;
	private volatile boolean receiving = false;

	public VideoReceiver(VideoPlayer player) {
		this.player = player;
	}

	/**
	 * Starts the player and the receiving thread; the socket wakes the thread every half second to
	 * see whether it should stop.
	 */
	public void start() throws SocketException {
		SIPProvider.videoSocket.setSoTimeout(500);
		receiving = true;
		player.start();
		new Thread(this).start();
	}

	@Override
	public final void run() {
		DatagramSocket socket = SIPProvider.videoSocket;
		// 64 KiB holds any UDP datagram.
		byte[] data = new byte[65536];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while (receiving) {
			// Reset each time, since receive shrinks the length to the last datagram's.
			packet.setLength(data.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				Log.e("VideoReceiver", "receive: ", e);
				return;
			}
			int length = packet.getLength();
			// 12 bytes is the fixed RTP header, so a packet of 12 or less has no payload.
			if (length <= 12) {
				continue;
			}
			// fixed header, CSRC list, header extension; padding at the end
			int offset = 12 + 4 * (data[0] & 0x0F);
			if ((data[0] & 0x10) != 0) {
				// The extension is 4 bytes plus its length in 32-bit words: length 2 skips 12
				// bytes.
				offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
			}
			if ((data[0] & 0x20) != 0) {
				// The last byte counts the padding bytes, itself included.
				length -= data[length - 1] & 0xFF;
			}
			// 0xFFL keeps the top byte from making the value negative, so it stays within 0 to
			// 2^32-1.
			long timestamp = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
			if (offset < length) {
				receivePayload(data, offset, length - offset, (data[1] & 0x80) != 0, timestamp);
			}
		}
	}

	/**
	 * One RTP payload; the marker bit ends a frame.
	 */
	abstract void receivePayload(byte[] data, int offset, int length, boolean marker, long timestamp);

	final void queueFrame(DecodableFrame frame, long timestamp) {
		frame.setPresentationTime(timestamp);
		player.queueFrame(frame);
	}

	public final void stopReceiving() {
		receiving = false;
	}

	public void release() {
		stopReceiving();
	}
}
