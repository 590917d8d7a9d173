/*
 * Checks CRC-16/MODBUS helpers against known values and each other, including slices, byte order
 * of the hex form and sign handling, plus big-endian IEEE 754 float decoding.
 */
package jk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC16Test {
	@Test
	public void modbusCrcOfKnownFrames() throws Exception {
		// CRC-16/MODBUS check value
		assertEquals(0x4B37, CRC16.modbus_crc16_rtu("123456789".getBytes("ASCII")));
		// unit 1's fixed read as zl_autoCheckDevPort sends it: 01 40 01 D0
		assertEquals("01d0", CRC16.calCrc16("0140", true));
		assertEquals("d001", CRC16.calCrc16("0140", false));
		// The last two bytes are overwritten by the CRC, low byte then high.
		byte[] frame = { 1, 0x40, 0, 0 };
		CRC16.pad_modbus_crc16(frame);
		assertArrayEquals(new byte[] { 1, 0x40, 1, (byte) 0xD0 }, frame);
		// the register-and-generator form, over bytes with the high bit set
		byte[] high = { (byte) 0x80, (byte) 0xFF };
		// Bytes with the high bit set check that no sign extension enters either form.
		assertEquals(CRC16.modbus_crc16_rtu(high), CRC16.crc16(CRC16.MODBUS_REG, CRC16.MODBUS_GEN, high));
	}

	@Test
	public void crcOfASliceIsTheCrcOfThoseBytes() {
		byte[] dat = { 9, 1, 2 };
		// Offset 1 and length 2 must skip the leading 9.
		assertEquals(CRC16.modbus_crc16_rtu(new byte[] { 1, 2 }), CRC16.modbus_crc16_rtu(dat, 1, 2));
		assertArrayEquals(CRC16.modbus_crc16_rtu_B2(new byte[] { 1, 2 }, 0, 2), CRC16.modbus_crc16_rtu_B2(dat, 1, 2));
	}

	@Test
	public void ieee754Floats() {
		// 0x41480000 has exponent 130, so 2^3, and mantissa 1.5625, giving 12.5; 0xC1 adds the
		// sign bit.
		assertEquals(12.5, CRC16.ieee754_32(0x41, 0x48, 0, 0), 0);
		assertEquals(-12.5, CRC16.ieee754_32(0xC1, 0x48, 0, 0), 0);
	}
}
