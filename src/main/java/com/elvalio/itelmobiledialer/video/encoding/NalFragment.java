package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One FU-A piece of a received NAL unit: the bytes it adds to the unit (the first piece starts
 * with the unit's header).
 */
public final class NalFragment {
    private final byte[] bytes;

    public NalFragment(byte[] data, int offset, int length) {
        bytes = new byte[length];
        // Copied out, so the receive buffer can be reused for the next packet.
        System.arraycopy(data, offset, bytes, 0, length);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
