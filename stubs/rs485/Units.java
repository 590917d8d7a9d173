/*
 * Stand-in for the station's RS485 units (MCUs at addresses 1..5) and flow meters
 * (addresses 6 and 7), answering on the other end of a virtual serial line as
 * jk.slave.Rs485Server expects. Its values come from its own tables, which a caller
 * can change. Run: java -cp ... rs485.Units PORT [UNIT_COUNT]
 */
package rs485;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.comm.SerialPort;

import jk.slave.Rs485Server;
import jk.sp.CommPortUtil;
import jk.utils.CRC16;

public class Units extends Thread {
	/** per unit address: the answer's address, status word, 12 words, 1 byte */
	public final int[][] fix = new int[6][];
	/** per unit address: setpoints 0x40, 0x42 .. 0x4C */
	public final int[][] sv = new int[6][7];
	/** per meter address (6, 7): flow */
	public final float[] flow = new float[8];
	/** the last clock broadcast (address 0), -1 before one came */
	public volatile int clock = -1;
	/** how many of the next answers reach the line cut to their first byte (a broken frame) */
	public volatile int cut;

	private final SerialPort port;

	public Units(SerialPort port, int count) {
		super("Units");
		this.port = port;
		for (int a = 1; a <= count; a++) {
			fix[a] = new int[15];
			fix[a][0] = a;
			fix[a][1] = 0x1800; // heating on, supply on
			for (int i = 2; i < 14; i++) {
				fix[a][i] = a * 100 + i - 1;
			}
			fix[a][14] = a * 10 + 3;
			for (int j = 0; j < 7; j++) {
				sv[a][j] = a * 10 + j;
			}
		}
		flow[6] = 12.5f;
		flow[7] = 34.5f;
	}

	@Override
	public void run() {
		byte[] buf = new byte[64];
		try {
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();
			while (!isInterrupted()) {
				// a frame ends where the line stays silent for one receive timeout
				int n = 0, len;
				while ((len = is.read(buf, n, buf.length - n)) > 0 || (len == 0 && n == 0 && !isInterrupted())) {
					n += len;
				}
				if (len < 0) {
					break;
				}
				byte[] res = n > 0 ? answer(Arrays.copyOf(buf, n)) : null;
				if (res != null && cut > 0) {
					cut--;
					res = Arrays.copyOf(res, 1);
				}
				if (res != null) {
					os.write(res);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			port.close();
		}
	}

	byte[] answer(byte[] f) {
		int n = f.length, a = f[0] & 0xFF;
		if (n < 4 || CRC16.modbus_crc16_rtu(f, 0, n - 2) != ((f[n - 1] & 0xFF) << 8 | (f[n - 2] & 0xFF))) {
			return null;
		}
		ByteBuffer b = ByteBuffer.allocate(32);
		if (a == 0) {
			clock = f[1] & 0xFF;
			return null;
		} else if (f[1] == Rs485Server.FC_FIX_READ && a < fix.length && fix[a] != null) {
			b.put((byte) fix[a][0]);
			for (int i = 1; i < 14; i++) {
				b.putShort((short) fix[a][i]);
			}
			b.put((byte) fix[a][14]);
			return Arrays.copyOf(b.array(), b.position());
		} else if (f[1] == 0x50 && n == 6 && f[2] >= 0x40 && f[2] <= 0x4C && a < fix.length && fix[a] != null) {
			b.put((byte) a).put((byte) 0x50).putShort((short) sv[a][((f[2] & 0xFF) - 0x40) / 2]);
		} else if (f[1] == 4 && (a == 6 || a == 7)) {
			b.put((byte) a).put((byte) 4).put((byte) 4).putFloat(flow[a]);
		} else {
			return null;
		}
		b.putShort((short) 0);
		byte[] res = Arrays.copyOf(b.array(), b.position());
		CRC16.pad_modbus_crc16(res);
		return res;
	}

	public static void main(String[] args) throws Exception {
		Units units = new Units(CommPortUtil.openSerialPort(args[0], 20), args.length > 1 ? Integer.parseInt(args[1]) : 4);
		units.start();
		System.out.println("RS485 units stand-in on " + args[0]);
	}
}
