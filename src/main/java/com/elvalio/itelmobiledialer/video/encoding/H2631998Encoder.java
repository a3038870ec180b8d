/*
 * Converts each camera frame to the colour format the platform's H.263 encoder accepts, feeds it
 * to a MediaCodec and drains every encoded picture that is ready. Each picture is split into
 * packets of at most 1400 bytes, each with a 2-byte RFC 4629 header, and put on the inherited
 * pendingNals queue that the QueueStreamTask created here reads. The constructor must complete,
 * setting initialized, before release has a codec to stop.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.video.stream.transport.QueueStreamTask;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.263+ encoder over the platform's "video/3gpp" MediaCodec: camera frames are converted to the
 * codec's colour format and each encoded picture is queued as RFC 4629 payloads.
 */
public final class H2631998Encoder extends Encoder {
    private static final String MIME_TYPE = "video/3gpp";
    /** Payload bytes of one packet, header included. */
    private static final int MAX_PAYLOAD = 1400;

    private final MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Counts packets, not pictures: it goes up once for each payload queued.
     */
    private int sequence = 0;

    public H2631998Encoder(int width, int height, Context context)
            throws IOException, ColorFormatAndRotationHandler.ColorFormatNotSupportedException {
        super(width, height, context);
        colorFormat = ColorFormatAndRotationHandler.findEncoderColorFormat(MIME_TYPE);
        ColorFormatAndRotationHandler.setColorFormat(colorFormat);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // At 20 frames per second, an I-frame interval of 1 asks for a key picture about every 20
        // frames.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        streamTask = new QueueStreamTask(pendingNals);
        // Width times height times 3/2 is the size of a 4:2:0 frame. For example, 176x144 gives
        // 38016 bytes.
        convertedFrame = new byte[width * height * 3 / 2];
        scratchBuffer = new byte[width * height * 3 / 2];
        initialized = true;
    }

    @Override
    public final void encodeFrame(byte[] data) {
        ColorFormatAndRotationHandler.convertFrame(data, scratchBuffer, convertedFrame);
        // Waits up to 10 ms for an input buffer. If none is free, this frame is dropped, but
        // pending output is still drained below.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffers()[index];
            input.clear();
            // Copies no more than the buffer has room for, so a smaller buffer gets a cut-off
            // frame instead of an overflow.
            input.put(convertedFrame, 0, Math.min(convertedFrame.length, input.remaining()));
            // The presentation time is in microseconds, measured from the inherited timestamp
            // field.
            codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000 - timestamp, 0);
        }
        // Drains without waiting until the codec has nothing ready. Negative indexes, such as
        // format or buffer changes, are skipped and the loop continues.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index >= 0) {
                byte[] picture = new byte[info.size];
                ByteBuffer output = codec.getOutputBuffers()[index];
                output.position(info.offset);
                output.get(picture);
                codec.releaseOutputBuffer(index, false);
                queuePicture(picture);
            }
        }
    }

    // RFC 4629: the first packet drops the picture start code's two zero bytes and sets P
    private void queuePicture(byte[] picture) {
        // A picture that begins with two zero bytes is taken to open with a picture start code.
        // Those two bytes are left out of the payload.
        boolean start = picture.length > 2 && picture[0] == 0 && picture[1] == 0;
        long time = System.currentTimeMillis();
        // For example, a 3000-byte picture with a start code begins at offset 2. It gives payloads
        // of 1398, 1398 and 202 bytes: packets of 1400, 1400 and 204 bytes, only the first with P
        // set and only the last ending the frame.
        for (int offset = start ? 2 : 0; offset < picture.length; ) {
            int length = Math.min(MAX_PAYLOAD - 2, picture.length - offset);
            NalPacket packet = new NalPacket(sequence++);
            packet.data = new byte[length + 2];
            // 0x04 in the first header byte is the P bit. The zero second byte means no VRC and no
            // extra picture header.
            packet.data[0] = (byte) (start ? 0x04 : 0);
            System.arraycopy(picture, offset, packet.data, 2, length);
            offset += length;
            packet.endOfFrame = offset == picture.length;
            // Every packet of one picture carries the same millisecond time. QueueStreamTask
            // multiplies it by 90 for the RTP timestamp.
            packet.timestamp = time;
            packet.complete = true;
            start = false;
            try {
                // The put call can block until the queue has room. If it is interrupted, the rest
                // of the picture is dropped.
                pendingNals.put(packet);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public final void release() {
        // The flag keeps a second release from stopping the codec again.
        if (initialized) {
            initialized = false;
            codec.stop();
            codec.release();
        }
    }
}
