/*
 * Calls the port helpers and do_fixRead directly on one end of a two-unit socat line. "comm.ports"
 * lists both ends so that the javax.comm listing includes them. fixedReadRules reuses one open
 * port and changes the unit's words between reads, so its steps depend on their order.
 */
package jk.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.comm.SerialPort;

import jk.sp.CommPortUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The port helpers and do_fixRead's rules against the units stand-in over a socat pair. */
public class SerialLineTest {
	static VirtualLine line;

	@BeforeClass
	public static void start() throws Exception {
		line = new VirtualLine(2);
		System.setProperty("comm.ports", line.unitsPort + "," + line.port);
	}

	@AfterClass
	public static void stop() throws Exception {
		System.clearProperty("comm.ports");
		line.close();
	}

	@Test
	public void listsSerialPortsAndWhetherFree() throws Exception {
		Map<String, Boolean> ports = CommPortUtil.checkSerialPortStatus();
		// The server end is free, while the units end is held open by the Units thread, so it
		// reports false.
		assertEquals(true, ports.get(line.port));
		assertEquals(false, ports.get(line.unitsPort));
	}

	@Test
	public void findsTheUnitsPort() throws Exception {
		assertEquals(line.port, Rs485Server.zl_autoCheckDevPort());
	}

	@Test
	public void fixedReadRules() throws Exception {
		SlaveSite site = new SlaveSite();
		site.code = "YYXQ";
		// 22 names cover 15 readings plus 7 setpoints.
		site.meta = new String[22];
		site.areaCount = 2;
		// Rules for the unit in row 1: value 4 expects -2, and value 3 with "A:2" expects 203 >>
		// 2.
		site.qszl.add("2.4");
		site.rxm = Collections.singletonMap("2.3", "A:2");
		Rs485Server server = new Rs485Server(site, new File("."));
		int[][] fix = line.units.fix;
		SerialPort port = CommPortUtil.openSerialPort(line.port, 400);
		try {
			// status word: pumps' warnings without heating on; 0xFEEF, rxm, qszl, 255 in the last byte
			fix[2][1] = 0x4000 | 0x2000 | 0x0800;
			fix[2][2] = 0xFEEF;
			// A last byte of 255 is expected as -1 in zl[1][13].
			fix[2][14] = 255;
			server.do_fixRead(port, 0, 1, Rs485Server.encFixRead((byte) 1), new byte[32]);
			assertEquals(0x6801, site.zl[1][0]);
			assertTrue(site.b1w[1] && site.b2w[1] && !site.hOn[1] && !site.sOn[1]);
			assertEquals(-1, site.zl[1][1]);
			assertEquals(203 >> 2, site.zl[1][3]);
			assertEquals(-2, site.zl[1][4]);
			assertEquals(210, site.zl[1][10]);
			assertEquals(-1, site.zl[1][13]);

			// setpoint reports: the valve (6) kept to 100, unit 1's setpoint 2 doubled
			fix[2][1] = 0x8000 | 0x6000 | 0xC8;
			server.do_fixRead(port, 0, 1, Rs485Server.encFixRead((byte) 1), new byte[32]);
			assertEquals(100, site.sv[1][6]);
			assertEquals(1, site.zl[1][0]);
			// Setpoint 2 reported as 45 is expected as 90.
			fix[1][1] = 0x8000 | 0x2000 | 45;
			fix[1][11] = 0x7000; // YYXQ: unit 1's value 10 is the DMPS state
			// The preset 7 must survive, so the state word is not stored as a reading.
			site.zl[0][10] = 7;
			server.do_fixRead(port, 0, 0, Rs485Server.encFixRead((byte) 0), new byte[32]);
			assertEquals(90, site.sv[0][2]);
			assertTrue(Rs485Server.dmps);
			assertEquals(7, site.zl[0][10]);
			fix[1][11] = 0x8000;
			server.do_fixRead(port, 0, 0, Rs485Server.encFixRead((byte) 0), new byte[32]);
			assertFalse(Rs485Server.dmps);

			fix[2][0] = 9; // unit 2 answers as 9
			try {
				server.do_fixRead(port, 0, 1, Rs485Server.encFixRead((byte) 1), new byte[32]);
				throw new AssertionError("wrong address accepted");
			} catch (IOException e) {
			}
		} finally {
			// Closing frees the port for the other tests, which open it by name.
			port.close();
		}
	}
}
