/*
 * Runs one camera frame through H2631998Encoder and out of H2631998Receiver under Robolectric,
 * checking that the codec is fed planar Y, U, V and that the picture reaches the player whole. A
 * fake video/3gpp encoder is registered with Robolectric's codec shadows. The receiver hands
 * pictures to Frames, whose queue the test waits on.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.DecodableFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.receiver.H2631998Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class H2631998EncoderTest {

	/** A player that keeps the frames it is given. */
	static final class Frames extends VideoPlayer {
		Frames(Context context) {
			super(2631998, context);
		}

		/**
		 * With run and release empty, nothing takes frames off frameQueue, so each frame the
		 * receiver queues stays there for next().
		 */
		@Override
		public void run() {
		}

		@Override
		public void release() {
		}

		/**
		 * Waits up to five seconds; on a timeout poll gives null, and the test then fails on
		 * toByteArray instead of hanging.
		 */
		DecodableFrame next() throws InterruptedException {
			return frameQueue.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void picturesTravelAsRfc4629PayloadsAndArriveWhole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.h263.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/3gpp", 320, 240)).setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build())
				.build());
		// its pictures: a picture start code, the first luma and chroma bytes it was given, filling
		ShadowMediaCodec.addEncoder("video/3gpp", new ShadowMediaCodec.CodecConfig(115200, 4096, (in, out) -> {
			// 0, 76800 and 96000 start the three planes of a 320x240 4:2:0 frame: 320*240 luma
			// bytes, then two chroma planes of 19200 each.
			out.put(new byte[] { 0, 0, (byte) 0x80, 2, in.get(0), in.get(76800), in.get(96000) });
			out.put(new byte[2000]);
		}));
		// Port 0 takes any free port; with the remote address set to this same socket, whatever is
		// sent to the far end comes back to it.
		SIPProvider.videoSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		SIPProvider.remoteVideoAddress = (InetSocketAddress) SIPProvider.videoSocket.getLocalSocketAddress();
		Frames player = new Frames(context);
		H2631998Receiver receiver = new H2631998Receiver(player);
		receiver.start();
		H2631998Encoder encoder = new H2631998Encoder(320, 240, context);
		encoder.startEncoding();
		// a YV12 camera frame: Y 10, then V 20, then U 30
		byte[] frame = new byte[115200];
		Arrays.fill(frame, 0, 76800, (byte) 10);
		Arrays.fill(frame, 76800, 96000, (byte) 20);
		Arrays.fill(frame, 96000, frame.length, (byte) 30);
		encoder.encodeFrame(frame);
		byte[] picture = player.next().toByteArray();
		encoder.stopEncoding();
		receiver.release();
		SIPProvider.videoSocket.close();
		assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, encoder.colorFormat);
		// the codec was given planar Y, U, V
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 2, 10, 30, 20 }, Arrays.copyOf(picture, 7));
		// 7 header bytes plus 2000 filler bytes: nothing was lost or added on the way.
		assertEquals(2007, picture.length);
	}
}
