package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One piece of encoded video waiting in the encoder's queue to be sent: an H.264 NAL unit
 * without its start code, or an RFC 4629 H.263+ payload.
 */
public final class NalPacket {
    /**
     * Numbered by the encoder in the order the pieces were made.
     */
    public final int sequence;
    /**
     * Null until the encoder fills it.
     */
    public byte[] data = null;
    /** The last piece of a frame: its RTP packet carries the marker bit. */
    public boolean endOfFrame = false;
    /** When it was encoded (ms). */
    public long timestamp = 0;
    public boolean complete = false;

    public NalPacket(int sequence) {
        this.sequence = sequence;
    }
}
