/*
 * Watchdog that logs a fatal message and exits with status 1 unless cancelled in time.
 * startInstance schedules the task on one shared timer, and stopInstance must come before the
 * delay runs out.
 */
package jk.utils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 看门狗: 未及时停止则退出进程, 由外部重启.
 */
public class TimeoutExit extends TimerTask {
	static final private Logger log = Logger.getLogger(TimeoutExit.class);
	/**
	 * A daemon thread, so a pending watchdog never keeps the JVM alive by itself.
	 */
	static final private Timer timer = new Timer("TimeoutExit", true);

	private final String message;

	private TimeoutExit(String message) {
		this.message = message;
	}

	public static TimeoutExit startInstance(long ms, String message) {
		TimeoutExit t = new TimeoutExit(message);
		timer.schedule(t, ms);
		return t;
	}

	public static void stopInstance(TimeoutExit t) {
		t.cancel();
	}

	@Override
	public void run() {
		log.fatal(message);
		System.exit(1);
	}
}
