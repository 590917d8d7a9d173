/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only what jk.sp.CommPortUtil and jk.slave.Rs485Server call. The ports are those
 * jSerialComm finds, by device path, and the paths in the system property
 * "comm.ports" (comma-separated), so that a virtual port can be listed.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	@SuppressWarnings("rawtypes")
	public static Enumeration getPortIdentifiers() {
		List<CommPortIdentifier> ids = new ArrayList<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ids.add(new CommPortIdentifier(p.getSystemPortPath()));
		}
		for (String path : System.getProperty("comm.ports", "").split(",")) {
			if (!path.trim().isEmpty()) {
				ids.add(new CommPortIdentifier(path.trim()));
			}
		}
		return Collections.enumeration(ids);
	}

	public static CommPortIdentifier getPortIdentifier(String name) {
		// Any name is accepted here, while javax.comm throws NoSuchPortException for an unknown
		// port.
		return new CommPortIdentifier(name);
	}

	public String getName() {
		return name;
	}

	/** Serial ports are the only kind listed. */
	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort()) {
			throw new PortInUseException(name + " can't be opened (owner " + owner + ")");
		}
		return new SerialPort(name, port);
	}
}
