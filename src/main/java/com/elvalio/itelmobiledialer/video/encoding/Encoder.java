/*
 * Holds the state every video encoder shares: frame size, a queue of NAL packets capped at 100, a
 * stream task set by a subclass, and a bitrate and quality chosen from a stored preference.
 * startEncoding runs that task on its own thread and stopEncoding stops it; both return false
 * until a subclass assigns streamTask. Subclasses feed frames through encodeFrame and free
 * resources in release.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.BitrateLevels;
import com.elvalio.itelmobiledialer.video.stream.transport.VideoStreamTask;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class Encoder {
    /**
     * A producer that uses put here waits once 100 packets are waiting for the consumer.
     */
    BlockingQueue<NalPacket> pendingNals = new ArrayBlockingQueue<NalPacket>(
            100);
    VideoStreamTask streamTask = null;
    long timestamp = 0;
    byte[] convertedFrame = null;
    byte[] scratchBuffer = null;
    boolean initialized = false;

    int bitrate = 128000; // 128K bits per second default
    int quality = 15;
    String bitrateLevel = BitrateLevels.LEVELS[2];

    int height, width;
    Context context = null;

    SharedPreferences prefs = null;

    public boolean running = false;

    int colorFormat = -1;

    public Encoder(int width, int height, Context context) {
        this.height = height;
        this.width = width;

        this.context = context;
        prefs = this.context.getSharedPreferences(
                "MobileDialer", Context.MODE_PRIVATE);

        // The stored index must lie inside BitrateLevels.LEVELS; a value outside it throws before
        // any bitrate is chosen.
        bitrateLevel = BitrateLevels.LEVELS[prefs.getInt("video_bitrate", 2)];


        // Entries 0, 1 and 3 each get their own settings. A stored 0 gives 320000 bps at quality
        // 20. Any level matching none of those three, including the default index 2, keeps 128000
        // bps at quality 15.
        if (bitrateLevel.equalsIgnoreCase(BitrateLevels.LEVELS[0])) {
            bitrate = 320000;
            quality = 20;
        } else if (bitrateLevel.equalsIgnoreCase(BitrateLevels.LEVELS[1])) {
            bitrate = 160000;
            quality = 15;
        } else if (bitrateLevel.equalsIgnoreCase(BitrateLevels.LEVELS[3])) {
            bitrate = 80000;
            quality = 10;
        } else {
            bitrate = 128000;
            quality = 15;
        }


    }

    /**
     * Each call starts a new thread on the same task object.
     */
    public final boolean startEncoding() {
        if (streamTask == null) {
            return false;
        } else {
            new Thread(streamTask).start();
            return true;
        }
    }

    /**
     * Only calls the task's stop; it does not join the thread that startEncoding started.
     */
    public final boolean stopEncoding() {
        if (streamTask == null) {
            return false;
        } else {
            streamTask.stop();
            return true;
        }
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract void encodeFrame(byte[] data);

    public abstract void release();

    public class ColorFormatNotSupportedException extends Exception {
        @Override
        public String getMessage() {
            return "Color Format Not supported";
        }
    }
}
