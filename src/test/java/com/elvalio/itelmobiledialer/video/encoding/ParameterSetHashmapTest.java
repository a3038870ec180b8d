/*
 * Checks that ParameterSetHashmap finds stored H.264 parameter sets by equal RecordingParameters:
 * a new key (320, 240, 128000) gets the same sets, while one differing only in its last value gets
 * null.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elvalio.itelmobiledialer.video.stream.RecordingParameters;

import org.junit.Test;

public class ParameterSetHashmapTest {

	@Test
	public void findsTheSetsOfEqualParameters() {
		ParameterSetHashmap map = new ParameterSetHashmap();
		H264ParameterSets sets = new H264ParameterSets(new NalUnit(new byte[] { 0x67 }), new NalUnit(new byte[] { 0x68 }));
		map.put(new RecordingParameters(320, 240, 128000), sets);
		assertSame(sets, map.get(new RecordingParameters(320, 240, 128000)));
		assertNull(map.get(new RecordingParameters(320, 240, 80000)));
	}
}
