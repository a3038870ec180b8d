/*
 * Builds a byte buffer of NAL unit data with start-code prefixes and carries a presentation time
 * that sets its place in the player queue. Each constructor fills data and sets length to the
 * bytes written. data can be longer than length, so toByteArray copies out only the first length
 * bytes.
 */
package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public final class DecodableFrame {

	private byte[] data = null;
	private long decodeTime = -1;
	private long presentationTime = 0;
	private int length = 0;
	private boolean complete = false;

	private static final byte[] LONG_START_CODE = { 0, 0, 0, 1 }; // 4 Bytes
																	// (00 00 00
																	// 01)
	private static final byte[] SHORT_START_CODE = { 0, 0 }; // 2 Bytes (00 00)

	/**
	 * Writes the three parameter sets in the order saps, pps, sps, whatever the argument order,
	 * each after the four-byte start code, into a fixed 65536-byte buffer. Their total plus 12
	 * must fit, or arraycopy throws. Example: saps 5, pps 4 and sps 10 bytes give length
	 * 4+5+4+4+4+10 = 31.
	 */
	public DecodableFrame(NalUnit sps, NalUnit saps, NalUnit pps) {

		this.data = new byte[65536];

		int offset = 0;

		System.arraycopy(LONG_START_CODE, 0, this.data, offset,
				LONG_START_CODE.length);
		offset += LONG_START_CODE.length;

		System.arraycopy(saps.getNalUnitData(), 0, this.data, offset,
				saps.getLength());
		offset += saps.getLength();

		System.arraycopy(LONG_START_CODE, 0, this.data, offset,
				LONG_START_CODE.length);
		offset += LONG_START_CODE.length;

		System.arraycopy(pps.getNalUnitData(), 0, this.data, offset,
				pps.getLength());
		offset += pps.getLength();

		System.arraycopy(LONG_START_CODE, 0, this.data, offset,
				LONG_START_CODE.length);
		offset += LONG_START_CODE.length;

		System.arraycopy(sps.getNalUnitData(), 0, this.data, offset,
				sps.getLength());
		offset += sps.getLength();

		this.length = offset;
	}

	/**
	 * target picks the prefix: 0 adds two zero bytes, 1 adds the four-byte start code, 2 copies
	 * the bytes unchanged. Any other value leaves data null and length 0. Example: a 100-byte
	 * payload gives length 102, 104 or 100.
	 */
	public DecodableFrame(byte[] data, int target) {

		if (target == 0) {
			this.data = new byte[data.length + SHORT_START_CODE.length];
			System.arraycopy(SHORT_START_CODE, 0, this.data, 0,
					SHORT_START_CODE.length);
			System.arraycopy(data, 0, this.data, SHORT_START_CODE.length,
					data.length);
			this.length = data.length + SHORT_START_CODE.length;
		} else if (target == 2) {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
			this.length = data.length;
		} else if (target == 1) {
			this.data = new byte[data.length + LONG_START_CODE.length];
			System.arraycopy(LONG_START_CODE, 0, this.data, 0,
					LONG_START_CODE.length);
			System.arraycopy(data, 0, this.data, LONG_START_CODE.length,
					data.length);
			this.length = data.length + LONG_START_CODE.length;
		}
	}

	/**
	 * Same target rule as above, applied to data[offset, offset+length). For target 2 the buffer
	 * is sized to the whole source array, but length counts only the copied bytes.
	 */
	public DecodableFrame(byte[] data, int offset, int length, int target) {

		if (target == 0) {
			this.data = new byte[SHORT_START_CODE.length + length]; // Calculate
																	// the total
																	// DecodableFrame
																	// length.
			System.arraycopy(SHORT_START_CODE, 0, this.data, 0,
					SHORT_START_CODE.length);
			System.arraycopy(data, offset, this.data, SHORT_START_CODE.length,
					length);
			this.length = SHORT_START_CODE.length + length;
		} else if (target == 2) {
			this.data = new byte[data.length];
			System.arraycopy(data, offset, this.data, 0, length);
			this.length = length;
		} else if (target == 1) {
			this.data = new byte[LONG_START_CODE.length + length]; // Calculate
																	// the total
																	// DecodableFrame
																	// length.
			System.arraycopy(LONG_START_CODE, 0, this.data, 0,
					LONG_START_CODE.length);
			System.arraycopy(data, offset, this.data, LONG_START_CODE.length,
					length);
			this.length = LONG_START_CODE.length + length;
		}
	}

	/**
	 * The sizing loop reserves four bytes per non-null unit, but the copy loop writes only the
	 * last three start-code bytes (00 00 01). The buffer therefore ends with one unused byte per
	 * unit, which length excludes. Example: units of 10 and 20 bytes give a 38-byte buffer and
	 * length 36. Null entries are skipped in both loops.
	 */
	public DecodableFrame(NalUnit[] nalUnits) {

		int size = 0; // find the data size of this DecodableFrame
		for (int i = 0; i < nalUnits.length; i++) {
			if (nalUnits[i] != null) {
				size = size + LONG_START_CODE.length
						+ nalUnits[i].getLength();
			}
		}

		this.data = new byte[size];

		int offset = 0;
		for (int i = 0; i < nalUnits.length; i++) {

			if (nalUnits[i] != null) {

				System.arraycopy(LONG_START_CODE, 1, this.data, offset,
						LONG_START_CODE.length - 1);
				offset += LONG_START_CODE.length - 1;

				System.arraycopy(nalUnits[i].getNalUnitData(), 0, this.data,
						offset, nalUnits[i].getLength());
				offset += nalUnits[i].getLength();
			}
		}

		this.length = offset;
	}

	/**
	 * Writes sps, then saps, each after the four-byte code, then each non-null unit after the
	 * three-byte form, all into a fixed 65536-byte buffer the total must fit.
	 */
	public DecodableFrame(NalUnit[] nalUnits, NalUnit sps, NalUnit saps) {

		this.data = new byte[65536];

		int offset = 0;

		System.arraycopy(LONG_START_CODE, 0, this.data, offset,
				LONG_START_CODE.length);
		offset += LONG_START_CODE.length;

		System.arraycopy(sps.getNalUnitData(), 0, this.data, offset,
				sps.getLength());
		offset += sps.getLength();

		System.arraycopy(LONG_START_CODE, 0, this.data, offset,
				LONG_START_CODE.length);
		offset += LONG_START_CODE.length;

		System.arraycopy(saps.getNalUnitData(), 0, this.data, offset,
				saps.getLength());
		offset += saps.getLength();

		for (int i = 0; i < nalUnits.length; i++) {

			if (nalUnits[i] != null) {

				System.arraycopy(LONG_START_CODE, 1, this.data, offset,
						LONG_START_CODE.length - 1);
				offset += LONG_START_CODE.length - 1;

				System.arraycopy(nalUnits[i].getNalUnitData(), 0, this.data,
						offset, nalUnits[i].getLength());
				offset += nalUnits[i].getLength();
			}
		}

		this.length = offset;
	}

	public final void markComplete() {
		this.complete = true;
	}

	public final int getLength() {

		return this.length;
	}

	public final byte[] toByteArray() {
		byte[] data = new byte[this.length];
		System.arraycopy(this.data, 0, data, 0, this.length);
		return data;
	}

	public final void resetDecodeTime() {
		this.decodeTime = 0;
	}

	public final long getPresentationTime() {
		return this.presentationTime;
	}

	public final void setPresentationTime(long presentationTime) {
		this.presentationTime = presentationTime;
	}
}
