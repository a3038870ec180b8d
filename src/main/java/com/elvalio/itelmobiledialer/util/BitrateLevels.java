package com.elvalio.itelmobiledialer.util;

/**
 * The video quality levels; the int preference "video_bitrate" of "MobileDialer" is an index into
 * LEVELS.
 */
public class BitrateLevels {
	/** 0 and 1 send 640x480, 2 (the default) 320x240, 3 the lowest bitrate. */
	public static final String[] LEVELS = { "High", "Medium", "Normal", "Low" };
}
