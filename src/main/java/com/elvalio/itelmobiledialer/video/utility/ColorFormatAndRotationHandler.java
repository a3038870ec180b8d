/*
 * Converts YUV 4:2:0 camera frames into rotated buffers for a video encoder and picks an encoder
 * color format, keeping one static frame setup shared by all callers. findEncoderColorFormat
 * chooses a format from the first matching encoder. convertFrame reads the values last given to
 * setColorFormat and setFrameSize, plus the camera facing held in VideoCallFrameActivity, so those
 * must be set before each conversion they should affect. rotateYuv420 takes its sizes and angle as
 * arguments and uses none of the static state.
 */
package com.elvalio.itelmobiledialer.video.utility;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

public final class ColorFormatAndRotationHandler {

    /**
     * convertFrame handles only COLOR_FormatYUV420Planar and COLOR_FormatYUV420SemiPlanar; any
     * other value leaves temp and output untouched.
     */
    private static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * Every assignment in this class is ImageFormat.YV12, and convertFrame sets it again on each
     * call.
     */
    private static int fourcc = ImageFormat.YV12;
    /**
     * Width and height are halved for the chroma planes, so both are expected to be even.
     */
    private static int frameWidth = 320;
    private static int frameHeight = 240;
    /**
     * Copied from the default 320x240 once at class load; setFrameSize does not change these, only
     * setScaledSize does.
     */
    private static int scaleWidth = frameWidth;
    private static int scaleHeight = frameHeight;

    public static void setColorFormat(int colorFormatN) {
        colorFormat = colorFormatN;
    }

    public static void resetFourcc() {
        fourcc = ImageFormat.YV12;
    }

    public static int getFourcc() {
        return fourcc;
    }

    /**
     * Takes effect on the next convertFrame call, whose buffers must then hold width*height*3/2
     * bytes.
     */
    public static void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public static void setScaledSize(int width, int height) {
        scaleWidth = width;
        scaleHeight = height;
    }

    /**
     * Rotates a frame by 90 degrees into output, so the result is frameHeight wide and frameWidth
     * tall. All three buffers need at least frameWidth*frameHeight*3/2 bytes, e.g. 115200 for
     * 320x240. When cameraFacing is neither CAMERA_FACING_BACK nor CAMERA_FACING_FRONT, temp is
     * filled but output is left untouched.
     */
    public static void convertFrame(byte[] input, byte[] temp, byte[] output) {
        fourcc = ImageFormat.YV12;

        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) { //YV12
            // Input holds luma, then plane A at ySize, then plane B at ySize+uvSize; temp gets B
            // first, then A. For 320x240, ySize is 76800 and uvSize 19200.
            int ySize = frameWidth * frameHeight;
            int uvSize = ySize / 4;
            // swap the two chroma planes
            System.arraycopy(input, 0, temp, 0, ySize);
            System.arraycopy(input, ySize, temp, ySize + uvSize, uvSize);
            System.arraycopy(input, ySize + uvSize, temp, ySize, uvSize);

            final int width;
            final int height;

            if (VideoCallFrameActivity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                width = frameWidth;
                height = frameHeight;

                int i = 0;

                // Each source column x, read bottom to top, becomes output row x, which turns the
                // image 90 degrees clockwise; output rows are height pixels long.
                for (int x = 0; x < width; x++) {
                    for (int y = height - 1; y >= 0; y--) {
                        output[i++] = temp[y * width + x];
                    }
                }

                int uSize = uvSize; //size of one of u or v part
                final int sourceOffset = width * height;//offset of u(so v) in source
                int targetOffset = width * height;//offset of v (so u) in target
                // Chroma planes are width/2 by height/2 and are rotated by the same walk as luma.
                for (int x = 0; x < width / 2; x++) {
                    for (int y = height / 2 - 1; y >= 0; y--) {
                        int yPos = y * (width / 2) + x;
                        output[targetOffset++] = temp[sourceOffset + yPos];
                        // targetOffset was already incremented, so this is the same position in
                        // the second plane: for 320x240 the first pass writes output[76800] and
                        // output[96000]. temp's plane order is kept.
                        output[targetOffset + uSize - 1] = temp[sourceOffset + uSize + yPos];
                    }
                }
            } else if (VideoCallFrameActivity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                width = frameWidth;
                height = frameHeight;

                int i = 0;

                // Taking columns from right to left, each read top down, rotates
                // counter-clockwise, the opposite of the back camera.
                for (int x = width - 1; x >= 0; x--) {
                    for (int y = 0; y < height; y++) {
                        output[i++] = temp[y * width + x];
                    }
                }

                int uSize = uvSize; //size of one of u or v part
                final int sourceOffset = width * height;//offset of u(so v) in source
                int targetOffset = width * height;//offset of v (so u) in target
                // Same counter-clockwise walk as the front-camera luma, on half-size chroma, with
                // the same two-plane write as the back camera.
                for (int x = width / 2 - 1; x >= 0; x--) {
                    for (int y = 0; y < height / 2; y++) {
                        int yPos = y * (width / 2) + x;
                        output[targetOffset++] = temp[sourceOffset + yPos];
                        output[targetOffset + uSize - 1] = temp[sourceOffset + uSize + yPos];
                    }
                }
            }
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            int ySize = frameWidth * frameHeight;
            int uvSize = ySize / 4;
            final int width = frameWidth;
            final int height = frameHeight;

            // interleave the two chroma planes
            for (int i = 0; i < input.length; i++) {
                if (i < ySize) {
                    temp[i] = input[i];
                }
                if (i < uvSize) {
                    // Even bytes take plane B and odd bytes plane A, so for 320x240 temp[76800] =
                    // input[96000] and temp[76801] = input[76800].
                    temp[ySize + (i * 2)] = input[ySize + i + uvSize];
                    temp[ySize + (i * 2) + 1] = input[ySize + i];
                }
            }

            if (VideoCallFrameActivity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                int k = 0;

                for (int x = 0; x < width; x++) {
                    for (int y = height - 1; y >= 0; y--) {
                        output[k++] = temp[y * width + x];
                    }
                }

                // Chroma is filled backwards from the last byte, index 115199 for 320x240.
                k = (width * height) * 3 / 2 - 1;

                // Interleaved chroma rows are width bytes, width/2 pairs. Pair columns are read
                // right to left with rows top down; since writing runs backwards, output starts
                // with the leftmost pair column read bottom up, matching the clockwise luma. x
                // stays odd, so x-1 and x form one pair.
                for (int x = width - 1; x > 0; x -= 2) {
                    for (int y = 0; y < height / 2; y++) {
                        // The odd byte is written first, at the higher index, so each pair keeps
                        // its order from temp.
                        output[k--] = temp[width * height + y * width + x];
                        output[k--] = temp[width * height + y * width + x - 1];
                    }
                }
            } else if (VideoCallFrameActivity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                int k = 0;

                for (int x = width - 1; x >= 0; x--) {
                    for (int y = 0; y < height; y++) {
                        output[k++] = temp[y * width + x];
                    }
                }

                // Unlike the back camera, chroma here is written forwards from just after the luma
                // plane, and each pair is copied in reverse order.
                k = (width * height);

                for (int x = width - 1; x > 0; x -= 2) {
                    for (int y = 0; y < height / 2; y++) {
                        // Writing x-1 before x while k rises puts each even byte before its odd
                        // byte, the same order as in temp.
                        output[k++] = temp[width * height + y * width + x - 1];
                        output[k++] = temp[width * height + y * width + x];
                    }
                }
            }

        }
    }

    /**
     * Returns a format of the first listed encoder with a supported type containing mimeType,
     * preferring in turn YUV420SemiPlanar, YUV420PackedSemiPlanar, the TI packed semi-planar,
     * YUV420Planar and YUV420PackedPlanar. Only SemiPlanar and Planar are handled by convertFrame.
     */
    public static int findEncoderColorFormat(String mimeType) throws ColorFormatNotSupportedException {

        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop stops at the first match, so later codecs are neither checked nor logged.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            Log.i("SupportedCodec", "name : " + info.getName() + " isEncoder = " + info.isEncoder());
            if (!info.isEncoder()) {
                continue;
            }
            String[] supportedTypes = info.getSupportedTypes();
            boolean isFound = false;
            for (int index = 0; index < supportedTypes.length && !isFound; index++) {
                // contains also accepts any supported type that has mimeType inside a longer
                // string.
                if (supportedTypes[index].contains(mimeType)) {
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }
            codecInfo = info;
        }

        if (codecInfo != null) {
            // Capabilities are requested for mimeType itself, not for the supported type string
            // that matched.
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            int[] colorFormats = capabilities.colorFormats;
            for (int format : colorFormats) {
                Log.i("ColorFormat", "" + format);
            }

            // Each loop scans the whole list for one format, so this order of loops sets the
            // preference, not the order the codec lists its formats in.
            for (int i = 0; i < colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
            }

            for (int i = 0; i < colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    Log.i("ColorFormat", "COLOR_FormatYUV420PackedSemiPlanar found!");
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                }
            }

            for (int i = 0; i < colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                    Log.i("ColorFormat", "COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                    return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
                }
            }

            for (int i = 0; i < colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                }
            }

            for (int i = 0; i < colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                    Log.i("ColorFormat", "COLOR_FormatYUV420PackedPlanar found!");
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
                }
            }


        } else {
            Log.e("ColorFormatAndRotationHandler", "codecInfo null");
        }

        // Reached when no encoder matched or it listed none of the five formats.
        throw new ColorFormatNotSupportedException();

    }

    /**
     * Writes a planar inputW by inputH YUV 4:2:0 frame into dest with the same dimensions; an
     * angle other than 90, 180 or 270 copies luma unchanged. Both buffers need inputW*inputH*3/2
     * bytes.
     */
    public static void rotateYuv420(byte[] src, byte[] dest, int inputW, int inputH, int angle) {
        final boolean swap = angle == 90 || angle == 270;
        final boolean flip = angle == 90 || angle == 180;
        final boolean flipVertical = angle == 270;
        for (int j = 0; j < inputW; j++) {
            for (int k = 0; k < inputH; k++) {
                int x = j;
                int y = k;
                // Coordinates are swapped and rescaled rather than transposed, so a non-square
                // frame is stretched to keep its size: 320x240 at 90 with j=10, k=20 gives x=26,
                // y=7, then the flip makes x=293, so dest[6410] = src[2533].
                if (swap) {
                    x = inputW * k / inputH;
                    y = inputH * j / inputW;
                }
                if (flip) {
                    // 90 and 180 mirror left-right and 270 mirrors top-bottom, so 180 alone only
                    // mirrors left-right.
                    x = inputW - x - 1;
                }
                if (flipVertical) {
                    y = inputH - y - 1;
                }
                dest[k * inputW + j] = src[y * inputW + x];
                // Chroma uses half coordinates in planes inputW/2 wide; ub lies in the first plane
                // and vr a quarter frame later in the second.
                final int ub = inputW * inputH + (y >> 1) * (inputW >> 1) + (x >> 1);
                final int vr = ub + (((inputW * inputH) >> 2));
                final int di = inputW * inputH + (k >> 1) * (inputW >> 1) + (j >> 1);
                // The two planes are swapped on write. Each chroma byte is written by the four
                // luma pixels of its 2x2 block, and the last write, odd j with odd k, is kept.
                dest[di] = src[vr];
                dest[di + ((inputW * inputH) >> 2)] = src[ub];
            }
        }
    }

    /**
     * Checked exception with a fixed message, thrown by findEncoderColorFormat.
     */
    public static class ColorFormatNotSupportedException extends Exception {
        @Override
        public String getMessage() {
            return "Color Format Not supported";
        }
    }

}
