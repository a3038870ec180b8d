/*
 * Encodes camera frames to H.264 through the FFMPEGInterface singleton and splits the output into
 * NAL packets for streaming. The constructor sets up the native encoder with the bitrate chosen by
 * Encoder, sizes working buffers for one YV12 frame, and gives pendingNals to a QueueStreamTask
 * that startEncoding then runs. encodeFrame rotates each frame to suit the activity's orientation
 * and camera, encodes it, finds start codes, and queues every unit except SEI. SPS and PPS units
 * are also kept in static fields, which release clears when it closes the native encoder.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.stream.transport.QueueStreamTask;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.FileOutputStream;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public final class FfmpegH264Encoder extends Encoder {
    /**
     * Cleared while encodeFrame works on a frame, so a frame that arrives meanwhile is dropped
     * without being encoded.
     */
    public boolean ready = true;
    /**
     * Static, so it is shared by all instances; it holds the latest SPS payload without its start
     * code, and release sets it back to null.
     */
    public static byte[] spsData = null;
    public static byte[] ppsData = null;
    /**
     * Numbers each queued packet; the constructor resets it to zero.
     */
    public static int frameCounter = 0;


    FFMPEGInterface ffmpeg;
    private byte[] encodedBuffer = null;
    private FileOutputStream debugStream = null;
    private boolean debugEnabled = false;

    public FfmpegH264Encoder(int width, int height, Context context)
            throws SocketException {
        super(width, height, context);
        running = true;
        // Replaces the queue Encoder created; the QueueStreamTask built next must get this same
        // instance.
        pendingNals = new ArrayBlockingQueue<NalPacket>(
                100);
        streamTask = new QueueStreamTask(pendingNals);
        ffmpeg = FFMPEGInterface.getInstance();
        // The rotation step produces this layout for ffmpeg.
        ColorFormatAndRotationHandler.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);//for ffmpeg

        try {
            // A failure here is only logged, so the object is still marked initialized below.
            ffmpeg.initencoder(2, width, height, 20, bitrate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        frameCounter = 0;
        // YV12 has 12 bits per pixel, so a 640x480 frame needs 640*480*12/8 = 460800 bytes; the
        // encoded output buffer gets the same size.
        encodedBuffer = new byte[(width * height * ImageFormat
                .getBitsPerPixel(ImageFormat.YV12)) / 8];
        convertedFrame = new byte[(width * height * ImageFormat
                .getBitsPerPixel(ImageFormat.YV12)) / 8];
        scratchBuffer = new byte[(width * height * ImageFormat
                .getBitsPerPixel(ImageFormat.YV12)) / 8];
        initialized = true;

        if (debugEnabled) {
            try {
                debugStream = new FileOutputStream(Environment
                        .getExternalStorageDirectory() + "/encoded_data.h264");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    @Override
    public final void release() {

        if (initialized) {
            spsData = null;
            ppsData = null;
            initialized = false;

            ffmpeg.closeencoder();
        }

        if (debugEnabled) {

            try {
                debugStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void encodeFrame(byte[] data) {

        if (!ready) return;
        ready = false;

        // Portrait frames turn 90 degrees for the front camera, except on the named model, and 270
        // otherwise; landscape frames are copied without rotation.
        if (VideoCallFrameActivity.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (VideoCallFrameActivity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && !Build.MODEL.equals("Nexus 6P"))
                ColorFormatAndRotationHandler.rotateYuv420(data, convertedFrame, width, height, 90);
            else
                ColorFormatAndRotationHandler.rotateYuv420(data, convertedFrame, width, height, 270);
        } else {
            ColorFormatAndRotationHandler.rotateYuv420(data, convertedFrame, width, height, 0);
        }


        // A zero length means there is nothing to send for this frame, so ready is restored before
        // returning.
        int len = ffmpeg.encode(convertedFrame, convertedFrame.length, encodedBuffer);

        if (len == 0) {
            ready = true;
            return;
        }

        if (debugEnabled) {
            try {
                debugStream.write(encodedBuffer, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int[] index = new int[50];

        // locate 3-byte Annex B start codes (00 00 01)
        int counter = 0;
        // Stopping before len - 3 keeps i + 2 inside the data. A 4-byte code 00 00 00 01 at p
        // matches at p + 1, so its leading zero stays at the end of the previous unit.
        for (int i = 0; i < len - 3; i++) {

            if (encodedBuffer[i] == 0 && encodedBuffer[i + 1] == 0 && encodedBuffer[i + 2] == 1) {
                index[counter] = i;
                counter++;
            }
        }

        Log.d("FFMPEG_ENCODER", "Number of NAL units: " + String.valueOf(counter));

        for (int i = 0; i < counter; i++) {

            int nalLength = 0;


            // With start codes at 0 and 20 and len 50, the units are 20 - 3 = 17 and 50 - 20 - 3 =
            // 27 bytes long.
            if (i == counter - 1)
                nalLength = len - index[i];
            else
                nalLength = index[i + 1] - index[i];


            nalLength = nalLength - 3;


            // The low five bits of the header byte give the NAL type: 6 is SEI, 7 is SPS and 8 is
            // PPS.
            byte NalId = (byte) (encodedBuffer[index[i] + 3] & 0x1F);

            if (NalId == 6) {
                Log.i("FFMPEG_ENCODER", "Discard SEI (type : 0x06)");
            } else {
                // The counter advances only for units that are kept, so a dropped SEI uses no
                // number.
                NalPacket p = new NalPacket(frameCounter++);
                p.data = new byte[nalLength];


                System.arraycopy(encodedBuffer, index[i] + 3, p.data, 0, nalLength);

                // Only the last unit of the frame closes it, but SPS and PPS below are always
                // marked as closing.
                p.endOfFrame = i == counter - 1;


                p.timestamp = System.currentTimeMillis();
                p.complete = true;


                if (NalId == 7) {
                    Log.i("FFMPEG_ENCODER", "SPS found (type : 0x07)");
                    spsData = p.data;
                    p.endOfFrame = true;
                } else if (NalId == 8) {
                    Log.i("FFMPEG_ENCODER", "PPS found (type : 0x08)");
                    ppsData = p.data;
                    p.endOfFrame = true;
                }



                try {
                    // Blocks while 100 packets are waiting, which holds up encoding until the
                    // stream task catches up. If interrupted, this packet is lost and the loop
                    // goes on.
                    pendingNals.put(p);

                } catch (InterruptedException e) {
                    ready = true;

                    e.printStackTrace();
                }
            }
        }

        ready = true;
    }

}
