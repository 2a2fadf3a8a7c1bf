/*
 * Checks that MyUtil maps frequencies on both bands to channel text, gives 999 for a 5 GHz
 * frequency it has no channel for, and turns an int IPv4 address into dotted text with the lowest
 * byte first, or None for 0.
 */
package jp.cyladex.hifiradar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyUtilTest {

	@Test
	public void channelNumbersOfBothBands() {
		assertEquals("1", MyUtil.getChannelNumber(2412));
		assertEquals("13", MyUtil.getChannelNumber(2472));
		assertEquals("14", MyUtil.getChannelNumber(2484));
		assertEquals("36", MyUtil.getChannelNumber(5180));
		assertEquals("140", MyUtil.getChannelNumber(5700));
		assertEquals("999", MyUtil.getChannelNumber(5340));
	}

	@Test
	public void ipAddressIsNoneForZeroAndReadsLowByteFirst() {
		assertEquals("None", MyUtil.getIpAddress(0));
		// 0x1401A8C0 read from its lowest byte up is C0, A8, 01, 14, which is 192.168.1.20.
		assertEquals("192.168.1.20", MyUtil.getIpAddress(0x1401A8C0));
		assertEquals("10.0.0.255", MyUtil.getIpAddress(0xFF00000A));
	}
}
