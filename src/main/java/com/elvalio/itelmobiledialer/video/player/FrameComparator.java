/*
 * Orders frames by ascending presentation time, so the player's priority queue yields the earliest
 * frame first.
 */
package com.elvalio.itelmobiledialer.video.player;

import java.util.Comparator;

final class FrameComparator implements Comparator {

	final VideoPlayer player;

	FrameComparator(VideoPlayer player) {

		this.player = player;
	}

	@Override
	public final int compare(Object frame1, Object frame2) {

		DecodableFrame lhs = (DecodableFrame) frame1;
		DecodableFrame rhs = (DecodableFrame) frame2;

		// Example: times 40 and 100 give -60, so the first frame sorts ahead.
		return (int) (lhs.getPresentationTime() - rhs.getPresentationTime());
	}
}
