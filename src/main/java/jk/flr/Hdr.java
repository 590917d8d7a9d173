/*
 * Describes one data file and maps a reading's time to a record slot and a byte offset. Record
 * length is fixed at 4 bytes per value name.
 */
package jk.flr;

import java.util.Calendar;

/**
 * 数据文件头: 每月一个文件, 自月初起每分钟一条记录, 每个值4字节.
 */
public class Hdr {
	/** 文件头长度 */
	public static final int LEN = 1024;

	public String[] meta;
	public String name;
	/** 记录长度 */
	public int rlen;
	/** 首条记录时间 */
	public long btime;

	public Hdr(String[] meta, String name) {
		this.meta = meta;
		this.name = name;
		this.rlen = 4 * meta.length;
	}

	/** 自月初起的分钟数 */
	public static int calRecordId(long time, Hdr hdr) {
		// Uses the JVM's default time zone, so month start and minute counts follow local time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Integer division drops seconds, so 2nd day 01:30:45 gives 1440 + 90 = 1530.
		return (int) ((time - cal.getTimeInMillis()) / 60000);
	}

	public static long calRecordAddr(int id, Hdr hdr) {
		// The long cast keeps id*rlen from overflowing int, e.g. id 1530, rlen 88 gives 1024 +
		// 134640 = 135664.
		return LEN + (long) id * hdr.rlen;
	}
}
