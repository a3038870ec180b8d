/*
 * Keeps one H.264 NAL unit as its own copy of the bytes and reads the type and nal_ref_idc from
 * its header byte. It can be built from a whole array, from a slice, or by joining NalFragment
 * bytes. A null array leaves it empty, so getType returns -1 and getLength returns 0.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import java.io.Serializable;

public class NalUnit implements Serializable {
    private static final long serialVersionUID = 1L;
    private byte[] buf = new byte[]{};


    public NalUnit(byte[] inBuf) {
        if (inBuf == null) return;

        buf = new byte[inBuf.length];
        System.arraycopy(inBuf, 0, buf, 0, inBuf.length);
    }

    public NalUnit(byte[] inBuf, int start, int length) {
        if (inBuf == null) return;

        buf = new byte[length];
        System.arraycopy(inBuf, start, buf, 0, length);
    }

    public NalUnit(NalFragment[] inf) {
        // Fragments are joined in a 65536-byte scratch array, so their total size must fit within
        // it.
        byte[] outb = new byte[65536];
        int length = 0;
        for (int i = 0; i < inf.length; i++) {
            byte[] part = inf[i].getBytes();
            System.arraycopy(part, 0, outb, length, part.length);
            length += part.length;
        }
        buf = new byte[length];
        System.arraycopy(outb, 0, buf, 0, length);
    }


    /**
     * A header of 0x67 gives 0x67 & 31 = 7.
     */
    public int getType() {
        if (buf == null) return -1;
        if (buf.length > 0)
            return buf[0] & 31;
        else
            return -1;
    }

    public byte getHeader() {
        return buf[0];
    }

    public int getNalRefIdc() {
        if (buf == null) return -1;
        // Bits 5 and 6 of the header byte: 0x67 gives (0x60) >> 5 = 3.
        return (buf[0] & 0x60) >> 5;
    }

    public int getLength() {
        if (buf == null) return 0;
        return buf.length;
    }


    /**
     * Returns a copy, so callers cannot change the stored bytes.
     */
    public byte[] getNalUnitData() {

        if (buf == null) return new byte[]{};

        byte[] ret = new byte[buf.length];
        System.arraycopy(buf, 0, ret, 0, buf.length);
        return ret;
    }
}
