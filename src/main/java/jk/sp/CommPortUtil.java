/*
 * Wraps javax.comm serial ports: it scans which serial ports can be opened, opens one at 9600 baud
 * with 8 data bits, 1 stop bit and no parity, and exchanges byte frames with it. Each exchange
 * first drains stale bytes from the receive side, then writes the request, then reads the reply
 * under a receive timeout set for that call. The static timePortIO map records when sendDat last
 * sent on each port name, so sends on one port can be spaced by a minimum delay. Callers own the
 * SerialPort that openSerialPort returns and must close it.
 */
package jk.sp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import jk.utils.TimeoutExit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtil {
	private static final Logger log = LoggerFactory
			.getLogger(CommPortUtil.class);

	public static void main(String[] args) {
		try {
			System.out.println("有效串口:" + checkSerialPortStatus());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * 返回有效的串口及其状态.
	 */
	public static Map<String, Boolean> checkSerialPortStatus() throws Exception {

		// Keys are port names; true means the port opened and closed again, false means another
		// owner held it.
		Map<String, Boolean> ports = new HashMap<String, Boolean>();

		try {
			@SuppressWarnings("unchecked")
			Enumeration<CommPortIdentifier> portList = CommPortIdentifier
					.getPortIdentifiers();

			while (portList.hasMoreElements()) {
				CommPortIdentifier port = portList.nextElement();
				// Non-serial identifiers are skipped and never appear in the map.
				if (CommPortIdentifier.PORT_SERIAL != port.getPortType()) {
					continue;
				}

				try {
					// Opening with a 2000 ms wait is the availability test; the port is closed at
					// once so the scan leaves no port held.
					SerialPort serialPort = (SerialPort) port.open(
							CommPortUtil.class.getSimpleName(), 2000);
					serialPort.close();
					ports.put(port.getName(), true);
				} catch (PortInUseException e) {
					ports.put(port.getName(), false);
				}
			}
			return ports;
		} catch (Exception e) {
			// Any exception other than PortInUseException, from enumeration or from a single port,
			// aborts the whole scan and is rethrown after logging java.library.path, the JVM's
			// native-library search path.
			log.error(
					"串口初始化异常， java.library.path="
							+ System.getProperty("java.library.path"), e);
			throw e;
		}

	}

	/**
	 * 按照标准参数打开串口: 9600,8,1,0
	 */
	public static SerialPort openSerialPort(String portName) throws Exception {
		// Uses a 1000 ms receive timeout, so reads on the returned port give up after about one
		// second.
		return openSerialPort(portName, 1000);
	}

	/**
	 * 按照标准参数打开串口: 9600,8,1,0
	 */
	public static SerialPort openSerialPort(String portName, int rcvTimeout)
			throws Exception {
		CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(portName);
		// Waits up to 2000 ms for ownership and throws PortInUseException if another owner keeps
		// the port.
		SerialPort serialPort = (SerialPort) cpi.open("CommPortUtil", 2000);
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		// With a receive timeout set, InputStream.read returns after rcvTimeout ms even when
		// nothing arrives, instead of blocking.
		serialPort.enableReceiveTimeout(rcvTimeout);

		if (log.isInfoEnabled()) {
			log.info(String.format("成功打开串口: %s[%s,%s,%s,%s]",
					serialPort.getName(), serialPort.getBaudRate(),
					serialPort.getDataBits(), serialPort.getStopBits(),
					serialPort.getParity()));
		}
		return serialPort;
	}

	/**
	 * Last send time in epoch milliseconds per port name, written only by sendDat and shared by
	 * every caller in the JVM.
	 */
	static Map<String, Long> timePortIO = new HashMap<String, Long>();

	/**
	 * 清空接收缓冲区后发送数据，再按超时读取应答.
	 */
	public static int sendAndRecv(SerialPort serialPort, byte[] sBuf,
			byte[] rBuf, int recvTimeout) throws Exception {
		// The caller's timeout is saved so that the short 5 ms drain setting can be undone before
		// sending.
		int rto = serialPort.getReceiveTimeout();
		int len = 0;
		serialPort.enableReceiveTimeout(5);
		InputStream is = serialPort.getInputStream();
		if (is.available() > 0) {
			byte[] buf = new byte[128];

			// Reads 128-byte chunks as long as each read fills the buffer; for example, 300 stale
			// bytes are read as 128, 128 and 44, and the loop stops at 44.
			do {
				len = is.read(buf);
				if (len <= 0)
					break;

				log.warn("清空垃圾数据:" + Hex.encodeHexString(buf).substring(0, len * 2));
			} while (len == buf.length);
		}
		is.close();
		serialPort.enableReceiveTimeout(rto);

		// 发送数据
		if (sBuf != null && sBuf.length > 0) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("-->%2$d:[%1$s]",
						Hex.encodeHexString(sBuf), sBuf.length));
			}

			// The write is bracketed by TimeoutExit.startInstance(500, ...) and stopInstance, so
			// the watchdog covers only the write itself.
			TimeoutExit timeoutExit = TimeoutExit.startInstance(500,
					"发送超时重启！");
			OutputStream os = serialPort.getOutputStream();
			os.write(sBuf);
			os.close();

			TimeoutExit.stopInstance(timeoutExit);
		}
		// 读取数据
		if (rBuf == null || rBuf.length == 0) {
			// Send-only calls stop here, after the receive timeout has been restored to the
			// caller's value.
			return 0;
		}

		// This timeout stays set on the port after the call returns.
		serialPort.enableReceiveTimeout(recvTimeout);
		is = serialPort.getInputStream();

		// A single read can return fewer bytes than rBuf holds, so callers must use the returned
		// length, not rBuf.length.
		len = is.read(rBuf);
		is.close();

		// A length of zero or less means the timeout passed with no reply, which is reported as an
		// IOException naming the bytes sent.
		if (len <= 0) {
			throw new IOException(String.format("发送[%1$s],接收超时:[%2$dms]",
					sBuf == null ? "" : Hex.encodeHexString(sBuf),
					serialPort.getReceiveTimeout()));
		}

		if (log.isDebugEnabled()) {
			log.debug(String.format("<--%2$d:[%1$s]",
					Hex.encodeHexString(rBuf).substring(0, len * 2), len));
		}

		return len;
	}

	public static int send(SerialPort serialPort, byte[] sBuf) throws Exception {
		// A null rBuf makes sendAndRecv drain, write and return 0 without waiting for a reply.
		return sendAndRecv(serialPort, sBuf, null, 0);
	}

	/**
	 * @param minDelayMillis
	 *            minimum delay in milliseconds since the previous send on the port
	 */
	private static void sendDat(SerialPort serialPort, byte[] sendDat,
			int minDelayMillis) throws Exception {
		InputStream is = null;
		OutputStream os = null;
		try {
			// 保持Port IO的延时
			String pn = serialPort.getName();
			// Example: last send at 1000, minDelayMillis 300 and now 1200 give tm = 100, so the
			// thread sleeps 100 ms; the first send on a port never sleeps.
			long tm = System.currentTimeMillis();
			if (timePortIO.containsKey(pn)) {
				tm = timePortIO.get(pn) + minDelayMillis - tm;
				if (tm > 0) {
					if (log.isDebugEnabled()) {
						log.debug(String.format("发[%1$s]延时[%2$d]毫秒...", pn, tm));
					}
					Thread.sleep(tm);
				}
			}
			// The stamp is taken before the write, so the delay counts from the start of the
			// previous send.
			timePortIO.put(pn, System.currentTimeMillis());
			is = serialPort.getInputStream();
			if (is.available() > 0) {
				// The buffer is sized to the bytes available now; later reads refill it until
				// available() reports nothing.
				byte[] buf = new byte[is.available()];
				while (is.available() > 0) {
					is.read(buf);
					if (log.isDebugEnabled()) {
						log.debug("清空接收缓冲区:" + Hex.encodeHexString(buf));
					}
				}
			}
			is.close();

			if (sendDat != null && sendDat.length > 0) {
				if (log.isInfoEnabled()) {
					log.info(String.format("发(%1$d):[%2$s]", sendDat.length,
							Hex.encodeHexString(sendDat)));
				}
				os = serialPort.getOutputStream();
				os.write(sendDat);
				os.close();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * @param timeout
	 *            millisecond
	 */
	private static int recvDat(SerialPort serialPort, byte[] recvDat, int timeout)
			throws Exception {
		if (recvDat != null && recvDat.length > 0) {
			InputStream is = null;
			int exp = recvDat.length;
			int len = 0;
			try {
				is = serialPort.getInputStream();

				long time = System.currentTimeMillis() + timeout;
				// Polls every 200 ms until recvDat.length bytes have arrived or timeout ms have
				// passed; a partial reply returns its shorter length.
				while (time > System.currentTimeMillis()) {
					if (is.available() > 0) {
						// Reading at offset len appends to the bytes earlier polls stored, capped
						// at the exp - len bytes still missing.
						len += is.read(recvDat, len, exp - len);
						if (len >= exp) {
							// Adds the bytes still waiting beyond the buffer, so a len above exp
							// reveals an overlong reply; those bytes stay unread.
							len += is.available();// 减少循环
							break;
						}
					}
					Thread.sleep(200);
				}
				is.close();

				if (log.isInfoEnabled()) {
					log.info(String.format("收(%1d/%2$d):[%3$s]", len, exp,
							Hex.encodeHexString(recvDat)));
				}

				return len;
			} catch (Exception e) {
				throw e;
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return 0;
	}
}
