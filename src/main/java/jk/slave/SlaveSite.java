/*
 * Holds one site's configuration and the live readings and setpoints that several threads share.
 * Row i of each per-unit array belongs to one unit, as the tests index them.
 */
package jk.slave;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 站点: 配置(etc/slave.json)及各机组(地址1..8)的读数与设定值.
 */
public class SlaveSite {
	public String code;
	public String name;
	/** 一条记录中各值的名称 */
	public String[] meta;
	public int areaCount;
	/** 读数时间取整(毫秒) */
	public int cycle;
	public boolean hasQjLlj;
	/** "地址.序号" → 修正方式("A:n") */
	public Map<String, String> rxm;
	/** "地址.序号" 缺省值 */
	public Set<String> qszl = new HashSet<String>();

	/**
	 * 15 readings and 7 setpoints per unit give a 22-value record, which matches meta in the
	 * tests.
	 */
	public int[][] zl = new int[8][15];
	public int[][] sv = new int[8][7];
	public long[] zlTime = new long[8];
	public boolean[] hOn = new boolean[8];
	public boolean[] sOn = new boolean[8];
	public boolean[] b1w = new boolean[8];
	public boolean[] b2w = new boolean[8];
}
