/*
 * Runs one Rs485Server against a socat line with a single unit, then checks setpoint reading,
 * polling, flow meters, the clock broadcast, real-time commands and the monthly data file. Every
 * test shares the server, site and data directory set up once in start(), so the tests wait on
 * server cycles rather than assume a fresh state.
 */
package jk.slave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jk.JkSlaver;
import jk.flr.Hdr;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rs485Server as JkSlaver starts it, polling the units stand-in over a socat pair. */
public class Rs485ServerTest {
	static VirtualLine line;
	static SlaveSite site;
	static Rs485Server server;
	static File dataDir;

	@BeforeClass
	public static void start() throws Exception {
		line = new VirtualLine(1);
		// These are the seven setpoints 0x40..0x4C. The last is 0x80|120 = 248, which
		// readsSetpointsAtStart expects as 100 once the high bit is masked and the value capped.
		line.units.sv[1] = new int[] { 10, 11, 12, 13, 14, 15, 0x80 | 120 };
		// This word arrives as 0xFEEF and pollsUnitReadings expects it as -1 in zl[0][5].
		line.units.fix[1][6] = 0xFEEF;
		line.units.cut = 1; // unit 1's first setpoint answer is cut short: its retry must still read it
		// Site configuration, meta and per-value rules included, comes from the test resource
		// /site.json.
		site = JkSlaver.jsonMapperFmt.readValue(Rs485ServerTest.class.getResource("/site.json"), SlaveSite.class);
		dataDir = Files.createTempDirectory("gdat").toFile();
		// the first port fails to open: the server must retry with the one set next
		System.setProperty("com", line.port + ".missing");
		server = new Rs485Server(site, dataDir);
		server.start();
		// The pause lets the first open attempt on the missing path fail before the real path is
		// set.
		Thread.sleep(1000);
		System.setProperty("com", line.port);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Joining before closing the line keeps the server from touching a port that is already
		// gone.
		server.interrupt();
		server.join();
		line.close();
	}

	/**
	 * Polls every 100 ms and fails with the given message after 15 s.
	 */
	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void readsSetpointsAtStart() throws Exception {
		server.awaitFixReadDat();
		// unit 1's 0x44 doubled, the valve (0x4C) masked and kept to 100
		assertArrayEquals(new int[] { 10, 11, 24, 13, 14, 15, 100 }, site.sv[0]);
	}

	@Test
	public void pollsUnitReadings() throws Exception {
		server.awaitFixReadDat();
		line.units.fix[1][2] = 555;
		// A second cycle is awaited so that the changed 555 has surely been read.
		server.awaitFixReadDat();
		// Mostly the unit's default words 101..113 with 555 in place of 101, after the server's
		// per-value adjustments: a shift, -2 and -1 markers.
		assertArrayEquals(new int[] { 0x1801, 555, 102, 103 >> 1, -2, -1, 106, 107, 108, 109, -1, 111, 112, 13 },
				ArrayUtils.subarray(site.zl[0], 0, 14));
		assertTrue(site.hOn[0] && site.sOn[0] && !site.b1w[0] && !site.b2w[0]);
	}

	@Test
	public void readsFlowMeters() throws Exception {
		// Meter flows 34.5 and 12.5 are expected as tenths: 345 and 125.
		waitFor("meter 7 in zl[0][14], meter 6 in zl[3][1]", () -> site.zl[0][14] == 345 && site.zl[3][1] == 125);
	}

	@Test
	public void sendsTheClock() throws Exception {
		waitFor("clock broadcast", () -> line.units.clock == Rs485Server.calClock(null));
	}

	@Test
	public void runsRealTimeCommands() throws Exception {
		// The answer from meter 6 carries 41480000, the IEEE 754 float 12.5, followed by its CRC.
		assertEquals("06040441480000196e", server.awaitRtCmd("0604101000027579"));
		// nothing answers address 9
		assertNull(server.awaitRtCmd(Hex.encodeHexString(Rs485Server.encFixRead((byte) 8))));
		try {
			// Five hex digits can't form whole bytes, so Hex decoding throws before anything is
			// sent.
			server.awaitRtCmd("01400");
			throw new AssertionError("odd-length hex accepted");
		} catch (DecoderException e) {
		}
	}

	@Test
	public void savesReadingsToTheMonthlyFile() throws Exception {
		server.awaitFixReadDat();
		// 15 readings followed by 7 setpoints, which is 88 bytes at 4 each.
		int[] record = ArrayUtils.addAll(site.zl[0], site.sv[0]);
		File[] files = dataDir.listFiles();
		assertEquals(1, files.length);
		try (RandomAccessFile raf = new RandomAccessFile(files[0], "r")) {
			// The slot comes from the time of the last reading, so it holds the record just
			// polled.
			raf.seek(Hdr.calRecordAddr(Hdr.calRecordId(site.zlTime[0], server.hdr), server.hdr));
			int[] saved = new int[record.length];
			for (int i = 0; i < saved.length; i++) {
				saved[i] = raf.readInt();
			}
			assertArrayEquals(record, saved);
		}
	}
}
