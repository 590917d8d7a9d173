/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only what jk.sp.CommPortUtil and jk.slave.Rs485Server call; the I/O is handed on
 * to jSerialComm. After enableReceiveTimeout(ms), read(byte[]) waits until the
 * buffer is full or ms pass and returns the count, 0 when nothing came. Closing
 * the streams leaves the port open.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final String name;
	private final com.fazecast.jSerialComm.SerialPort port;

	SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
		this.name = name;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		port.setComPortParameters(baudRate, dataBits, stopBits, parity);
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public int getDataBits() {
		return port.getNumDataBits();
	}

	public int getStopBits() {
		return port.getNumStopBits();
	}

	public int getParity() {
		return port.getParity();
	}

	public void enableReceiveTimeout(int ms) {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, ms, 0);
	}

	public int getReceiveTimeout() {
		return port.getReadTimeout();
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return port.readBytes(b, len, off);
			}

			@Override
			public int available() {
				return port.bytesAvailable();
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (port.writeBytes(b, len, off) != len) {
					throw new IOException("write to " + name + " failed");
				}
			}
		};
	}

	public void close() {
		port.closePort();
	}
}
