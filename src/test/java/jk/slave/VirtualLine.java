/*
 * Starts socat with two linked ptys in a temp directory, waits for both links, opens the units end
 * with a 20 ms receive timeout and runs Units on it. close() stops the thread before killing
 * socat.
 */
package jk.slave;

import java.io.File;
import java.nio.file.Files;

import jk.sp.CommPortUtil;
import rs485.Units;

/** A socat pair of virtual serial ports, with the RS485 units stand-in on one end. */
class VirtualLine {
	final String unitsPort;
	final String port;
	final Units units;
	private final Process socat;

	VirtualLine(int unitCount) throws Exception {
		File dir = Files.createTempDirectory("line").toFile();
		unitsPort = new File(dir, "units").getPath();
		port = new File(dir, "slave").getPath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + unitsPort,
				"pty,raw,echo=0,link=" + port).inheritIO().start();
		// socat makes its links asynchronously, and this loop has no time limit if it never does.
		while (!new File(unitsPort).exists() || !new File(port).exists()) {
			Thread.sleep(50);
		}
		// Units ends a frame once a read times out after some data, so 20 ms sets the frame gap.
		units = new Units(CommPortUtil.openSerialPort(unitsPort, 20), unitCount);
		units.start();
	}

	void close() throws Exception {
		units.interrupt();
		units.join();
		socat.destroy();
	}
}
