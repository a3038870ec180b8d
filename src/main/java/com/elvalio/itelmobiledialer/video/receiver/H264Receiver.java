package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.encoding.NalFragment;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.DecodableFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 over RTP (RFC 6184): single NAL unit, FU-A and STAP-A packets. The units up to a marker
 * make one frame; an SPS followed by a PPS become the player's parameter sets.
 */
public final class H264Receiver extends VideoReceiver {
	private final List<NalUnit> units = new ArrayList<NalUnit>();
	private final List<NalFragment> fragments = new ArrayList<NalFragment>();
	private NalUnit sps = null;

	public H264Receiver(VideoPlayer player) {
		super(player);
	}

	@Override
	final void receivePayload(byte[] data, int offset, int length, boolean marker, long timestamp) {
		int type = data[offset] & 0x1F;
		if (type == 28) {
			// FU header: S is 0x80, E is 0x40, the low five bits the unit's type.
			int header = data[offset + 1];
			if ((header & 0x80) != 0) {
				// the unit's header: F and NRI of the FU indicator, the type of the FU header
				data[offset + 1] = (byte) ((data[offset] & 0xE0) | (header & 0x1F));
				fragments.clear();
				// The first fragment keeps one byte more: the rebuilt header, written over the FU
				// header in the receive buffer.
				fragments.add(new NalFragment(data, offset + 1, length - 1));
			} else {
				fragments.add(new NalFragment(data, offset + 2, length - 2));
			}
			if ((header & 0x40) != 0) {
				addUnit(new NalUnit(fragments.toArray(new NalFragment[0])));
				fragments.clear();
			}
		} else if (type == 24) {
			// Each STAP-A unit has a 2-byte size before it; the loop stops when fewer than three
			// bytes remain.
			for (int i = offset + 1; i + 2 < offset + length; ) {
				int size = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
				addUnit(new NalUnit(data, i + 2, size));
				i += 2 + size;
			}
		} else {
			addUnit(new NalUnit(data, offset, length));
		}
		// A marker with no units gathered queues nothing.
		if (marker && !units.isEmpty()) {
			queueFrame(new DecodableFrame(units.toArray(new NalUnit[0])), timestamp);
			units.clear();
		}
	}

	private void addUnit(NalUnit unit) {
		units.add(unit);
		if (unit.getType() == 7) {
			sps = unit;
		} else if (unit.getType() == 8 && sps != null) {
			player.setParameterSets(new H264ParameterSets(sps, unit));
		}
	}
}
