/*
 * Round-trips request and response packets through toBytes and ProtocolParser.parseFromBytes, and
 * checks how parsing deals with bad input. The head is 16 bytes and starts with the ASCII marker
 * IPPI.
 */
package com.calbedor.idm.interact.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProtocolPacketTest {

	@Test
	public void requestReadBackGivesCommandAndItems() throws Exception {
		byte[] b = new RequestPacket(ProtocolConst.CMD_LOGIN_USER, new String[] { "app", null, "用户甲" }).toBytes();
		assertEquals("IPPI", new String(b, 0, 4, "ASCII"));
		// The body length read from the head equals the total length minus the 16-byte head.
		assertEquals(b.length - 16, PacketUtil.parseBodyLength(b));
		RequestPacket p = (RequestPacket) ProtocolParser.parseFromBytes(b);
		assertEquals(ProtocolConst.CMD_LOGIN_USER, p.getCommand());
		// A null item comes back as an empty string, and asking for an item past the last one
		// gives null rather than an exception.
		assertArrayEquals(new String[] { "app", "", "用户甲" }, p.getAllData());
		assertNull(p.getData(3));
		// An empty last item also survives the round trip.
		p = (RequestPacket) ProtocolParser.parseFromBytes(new RequestPacket(ProtocolConst.CMD_LOGIN_USER, new String[] { "app", "用户甲", "" }).toBytes());
		assertArrayEquals(new String[] { "app", "用户甲", "" }, p.getAllData());
		// A ping built from an empty byte array parses back with zero items.
		p = (RequestPacket) ProtocolParser.parseFromBytes(new RequestPacket(ProtocolConst.CMD_PING, new byte[0]).toBytes());
		assertEquals(ProtocolConst.CMD_PING, p.getCommand());
		assertEquals(0, p.getDataCount());
	}

	@Test
	public void responseReadBackGivesCodeProcessedCommandAndItems() {
		ResponsePacket r = new ResponsePacket(ProtocolConst.RS_EXCEPTION_COAPP_INVALID, new String[] { "无效", "x" }, (byte) 2, null);
		r.setProcessCommand(ProtocolConst.CMD_INIT_CONFIG);
		ResponsePacket p = (ResponsePacket) ProtocolParser.parseFromBytes(r.toBytes());
		assertEquals(ProtocolConst.RS_EXCEPTION_COAPP_INVALID, p.getErrCode());
		assertEquals(ProtocolConst.CMD_INIT_CONFIG, p.getProcessCommand());
		assertArrayEquals(new String[] { "无效", "x" }, p.getAllData());
	}

	@Test
	public void malformedPacketsAreRefused() throws Exception {
		assertNull(ProtocolParser.parseFromBytes(null));
		byte[] b = new RequestPacket(ProtocolConst.CMD_PING, new String[] { "a" }).toBytes();
		// An unrecognised packet type byte makes parsing return null rather than throw.
		b[ProtocolConst.POS_PACKETTYPE] = 5;
		assertNull(ProtocolParser.parseFromBytes(b));
		b[ProtocolConst.POS_PACKETTYPE] = ProtocolConst.TYPE_REQUEST;
		// Incrementing a byte of the length field makes the stated body longer than the bytes
		// present, and parsing then throws IndexOutOfBoundsException.
		b[ProtocolConst.POS_BODYLENGTH + 1]++;
		try {
			ProtocolParser.parseFromBytes(b);
			fail("body shorter than its length");
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			// A head shorter than 16 bytes is refused with IllegalArgumentException.
			PacketUtil.parseBodyLength(new byte[15]);
			fail("short head");
		} catch (IllegalArgumentException e) {
		}
	}
}
