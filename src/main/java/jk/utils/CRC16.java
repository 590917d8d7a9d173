/*
 * Computes 16-bit checksums over byte arrays, mainly the Modbus RTU CRC: modbus_crc16_rtu runs the
 * bitwise right-shifting loop from register 0xFFFF with generator 0xA001, and pad_modbus_crc16,
 * modbus_crc16_rtu_B2 and calCrc16 emit the result with the low byte first (calCrc16 only when
 * firstLow is set). crc16, cal_crc16_bit4, cal_crc16 and cal_crc16_bit are other CRC loops: a
 * generic right-shifting one, two nibble-table ones over CRC16_4_TB and CRC16_4_TB2, and a bitwise
 * left-shifting one. ieee754_32 rebuilds a single-precision float from four bytes.
 */
package jk.utils;

import org.apache.commons.codec.binary.Hex;

public class CRC16 {
	static short[] CRC16_4_TB = new short[] { 0x0, 0x1021, 0x2042, 0x3063,
			0x4084, 0x50a5, 0x60c6, 0x70e7, (short) 0x8108, (short) 0x9129,
			(short) 0xa14a, (short) 0xb16b, (short) 0xc18c, (short) 0xd1ad,
			(short) 0xe1ce, (short) 0xf1ef };

	final static int MODBUS_REG = 0xFFFF;

	final static int MODBUS_GEN = 0xA001;
	static short[] CRC16_4_TB2 = new short[] { 0x40bf, (short) 0x807e,
			(short) 0x813e, 0x41ff, (short) 0x83be, 0x437f, 0x423f,
			(short) 0x82fe, (short) 0x86be, 0x467f, 0x473f, (short) 0x87fe,
			0x45bf, (short) 0x857e, (short) 0x843e, 0x44ff };

	/**
	 * Same loop as modbus_crc16_rtu, but with a caller-chosen start register and generator and no
	 * final mask, so bits above 16 survive if reg or gen has them.
	 */
	static int crc16(int reg, int gen, byte[] dat) {
		int crc_reg = reg;
		int crc_gen = gen;
		int l = dat.length;
		for (int i = 0; i < l; i++) {
			crc_reg = (dat[i] & 0xff) ^ crc_reg;
			for (int j = 8; j > 0; j--)
				if ((crc_reg & 0x0001) == 1) {
					crc_reg >>= 1;
					crc_reg = crc_reg ^ crc_gen;
				} else
					crc_reg >>= 1;
		}
		return crc_reg;
	}

	public static int modbus_crc16_rtu(byte[] dat) {
		return modbus_crc16_rtu(dat, 0, dat.length);
	}

	/**
	 * Each byte is XORed into the low bits, then eight right shifts each XOR in the generator when
	 * the bit shifted out was 1; offset through offset+len-1 must lie inside dat.
	 */
	public static int modbus_crc16_rtu(byte[] dat, int offset, int len) {
		int crc_reg = MODBUS_REG;
		int crc_gen = MODBUS_GEN;
		int l = offset + len;
		for (int i = offset; i < l; i++) {
			crc_reg = (dat[i] & 0xff) ^ crc_reg;
			for (int j = 8; j > 0; j--)
				if ((crc_reg & 0x0001) == 1) {
					crc_reg >>= 1;
					crc_reg = crc_reg ^ crc_gen;
				} else {
					crc_reg >>= 1;
				}
		}
		return (crc_reg & 0x00ffff);
	}

	public static String calCrc16(String cmd, boolean firstLow)
			throws Exception {
		// cmd must be an even-length hex string, or decodeHex throws.
		byte[] buf = Hex.decodeHex(cmd.toCharArray());

		int crc = modbus_crc16_rtu(buf);

		// firstLow swaps the two byte pairs; for example, crc 0xabcd gives "abcd", or "cdab" with
		// the low byte first.
		String c = String.format("%04x", crc);
		if (firstLow)
			return c.replaceFirst("([0-9a-fA-F]{2})([0-9a-fA-F]{2})", "$2$1");
		return c;
	}

	public static void pad_modbus_crc16(byte[] buf) {
		// The last two bytes are reserved: for an 8-byte frame the CRC covers bytes 0 to 5, its
		// low byte goes to index 6 and its high byte to index 7.
		int crc = modbus_crc16_rtu(buf, 0, buf.length - 2);
		buf[buf.length - 2] = (byte) (crc & 0xff);
		buf[buf.length - 1] = (byte) ((crc >> 8) & 0xff);

	}

	/**
	 * @param d3,d2,d1,d0
	 *            转换单精度浮点型
	 */
	public static double ieee754_32(int d3, int d2, int d1, int d0) {
		// Arguments are expected as byte values from 0 to 255, most significant first, so s is 0
		// or 1.
		byte s = (byte) (d3 >> 7);

		int e = (d3 << 1 | d2 >> 7) & 0xFF;
		// Setting bit 7 of the top mantissa byte supplies the implicit leading 1 of a normalized
		// float.
		int m = d2 | 0x80;
		m = m << 8 | d1;
		m = m << 8 | d0;

		// 150 is the exponent bias 127 plus the 23 mantissa bits; for example, 0x3F,0x80,0,0 gives
		// e = 127 and m = 2^23, so v = 1.0.
		double v = m * Math.pow(2, e - 150);

		v *= Math.pow(-1, s);
		return v;

	}

	public static byte[] modbus_crc16_rtu_B2(byte[] dat, int offset, int len) {
		int crc = modbus_crc16_rtu(dat, offset, len);
		return new byte[] { (byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff) };
	}

	static int cal_crc16_bit4(byte[] dat) {

		int crc_reg = 0;
		int crc_upper4 = 0;
		for (int i = 0; i < dat.length; i++) {
			// Each byte is fed as two nibbles, high then low; the register's top nibble XORed with
			// the data nibble indexes the 16-entry table.
			crc_upper4 = (crc_reg >>> 12) & 0xf;
			crc_reg = (crc_reg << 4) & 0xfff0;
			crc_upper4 ^= (dat[i] >> 4) & 0xf;
			crc_reg ^= CRC16_4_TB[crc_upper4];

			crc_upper4 = (crc_reg >>> 12) & 0xf;
			crc_reg = (crc_reg << 4) & 0xfff0;
			crc_upper4 ^= dat[i] & 0xf;
			crc_reg ^= CRC16_4_TB[crc_upper4];
			// The mask keeps the register at 16 bits, because table entries above 0x7fff are
			// sign-extended shorts.
			crc_reg &= 0xffff;
		}

		return crc_reg;
	}

	static int cal_crc16(byte[] dat) {

		int crc_reg = 0;
		int crc_upper4 = 0;
		for (int i = 0; i < dat.length; i++) {
			crc_upper4 = (crc_reg >>> 12) & 0xf;
			crc_reg = (crc_reg << 4) & 0xfff0;
			crc_upper4 ^= (dat[i] >> 4) & 0xf;
			crc_reg ^= CRC16_4_TB2[crc_upper4];

			crc_upper4 = (crc_reg >>> 12) & 0xf;
			crc_reg = (crc_reg << 4) & 0xfff0;
			crc_upper4 ^= dat[i] & 0xf;
			crc_reg ^= CRC16_4_TB2[crc_upper4];
			crc_reg &= 0xffff;
		}

		return crc_reg;
	}

	static int cal_crc16_bit(byte[] dat) {
		int crc_gen = 0x1021;
		int crc_reg = 0x0000;

		for (int n = 0; n < dat.length; n++)
			for (int i = 128; i != 0; i >>>= 1) {

				// Bits are taken most significant first: the generator is XORed in after the shift
				// when the bit shifted out was set, then again when the data bit is 1.
				if ((crc_reg & 0x8000) != 0) {
					crc_reg <<= 1;
					crc_reg ^= crc_gen;
				} else
					crc_reg <<= 1;

				if ((dat[n] & i) != 0)
					crc_reg ^= crc_gen;
			}

		// Left shifts grow the int past 16 bits, so only the low 16 bits are returned.
		return crc_reg & 0xffff;
	}

	public static void main(String[] args) {

		// Six data bytes plus two zero placeholders that pad_modbus_crc16 overwrites with the CRC.
		byte[] d = new byte[] { 6,4,16,16,0,2,0,0 };
		short value=(short) 0x0EEF;
		
		// Masking with 0xFFFF turns the sign-extended short into its unsigned value, from 0 to
		// 65535, for the comparisons below.
		int val=value&0xFFFF;
		
		System.out.printf("%x\n",value);
		
		
		if(val==0x8000)System.out.printf("%d,%x,%d:a==0x8000\n",value,value,val);
		if(val<0x8000)System.out.printf("%d,%x,%d:a<0x8000\n",value,value,val);
		if(val>0x8000)System.out.printf("%d,%x,%d:a>0x8000\n",value,value,val);
		
		
		if(val==0xFEEF)System.out.printf("%d,%x,%d:a==0x8000\n",value,value,val);
		

		pad_modbus_crc16(d);
		System.out.println(Hex.encodeHexString(d));
	}
}
