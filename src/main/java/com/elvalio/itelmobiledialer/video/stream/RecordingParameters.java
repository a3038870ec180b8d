/*
 * A value object holding width, height and bitrate. equals and hashCode compare the same three
 * fields, so equal settings find the same hash map entry.
 */
package com.elvalio.itelmobiledialer.video.stream;

import java.io.Serializable;

/**
 * The size and bitrate a stream is recorded with; equal values are equal keys.
 */
public final class RecordingParameters implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int width, height, bitrate;

	public RecordingParameters(int width, int height, int bitrate) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RecordingParameters)) {
			return false;
		}
		RecordingParameters p = (RecordingParameters) o;
		return width == p.width && height == p.height && bitrate == p.bitrate;
	}

	@Override
	public int hashCode() {
		// For example, 320, 240, 256000 gives (320*31+240)*31+256000 = 570960. Overflow only
		// wraps, which hashing tolerates.
		return (width * 31 + height) * 31 + bitrate;
	}
}
