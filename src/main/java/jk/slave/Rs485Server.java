/*
 * Polls the units on an RS-485 line in a timed slot loop. It turns their fixed-read replies and
 * flow-meter readings into the shared SlaveSite arrays and appends each unit's record to a monthly
 * data file. run opens the port named by the "com" system property and reads the setpoints once.
 * Then, every txPeriod ms, it spends one slot on one of these: a queued real-time command, one
 * fixed read or meter read, or an idle clock frame. Other threads queue commands through
 * awaitRtCmd and can wait on awaitFixReadDat; both rely on the one lock and its two conditions,
 * which run signals.
 */
package jk.slave;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jk.JkSlaver;
import jk.flr.H40;
import jk.flr.Hdr;
import jk.sp.CommPortUtil;
import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

public class Rs485Server extends Thread implements Runnable {
	static final private Logger log = Logger.getLogger(Rs485Server.class);

	public final static byte FC_FIX_READ = 0x40;
	public final static byte FC_FIX_IDLE = 0x00;
	
	/**
	 * Schedule alignment step in ms: after opening the port, time becomes the next multiple of
	 * 6000, e.g. 12345 gives 18000; eight 750 ms slots fill one such period.
	 */
	public final static int CYCLE=6000;
	
	/**
	 * Spacing between slots: each pass of run adds this to time and sleeps until then.
	 */
	public final long txPeriod=750;
	public final int ctrlSlotNum=1;
	/**
	 * Number of read slots per round: slots 1..5 read units, slot 6 reads the flow meter at
	 * address 6, and slot 7 reads the total meter when site.hasQjLlj is set, otherwise unit 7.
	 */
	public final int mcuSlotNum=7;
	public final int recvTimeout = 400;
	
	// 同步锁
	Lock lock = new ReentrantLock();
	/**
	 * Signalled after every fixed-read slot, whether the read succeeded or failed.
	 */
	Condition lkOk_FixRead = lock.newCondition();
	/**
	 * Signalled once run has sent the queued command and stored its reply, or stored null on
	 * failure.
	 */
	Condition lkOk_RtCmd = lock.newCondition();
	public String id_;
	File dataDir;
	
	/**
	 * Prebuilt fixed-read frames; entry i addresses unit i+1.
	 */
	private final byte[][] req_FixRead = new byte[8][];
	private byte[] req_SsLl;

	private final SlaveSite site;
	/**
	 * Set by awaitRtCmd and cleared by run after one exchange; while it is non-null, the next
	 * round starts with a command slot.
	 */
	private byte[] rtCmdReq;
	private byte[] rtCmdRes;

	public Rs485Server(SlaveSite site, File dataDir) {
		this.site = site;
		this.dataDir = dataDir;
		hdr=new Hdr(site.meta, site.code+":"+site.name);
		for (byte i = 0; i < req_FixRead.length; i++) {
			req_FixRead[i] = Rs485Server.encFixRead(i);
		}
		// Replaced again on every do_readLL call, so this frame only lasts until the first meter
		// read.
		req_SsLl=encSsLl((byte) 7);
	}

	@Override
	public String toString() {
		// Built once and cached in the public id_ field, so later changes to areaCount do not
		// show.
		if(id_==null){
			id_=new ToStringBuilder(this).append(site.areaCount).append(txPeriod).toString();
		}
		return id_;
	}

	/*
	 * 自动检测串行口
	 */
	public static String zl_autoCheckDevPort() throws Exception{
		// Fixed-read frame to address 1, written out as literal bytes.
		byte buf[]=new byte[]{0x1, FC_FIX_READ,0x01,(byte) 0xD0};
		byte[] rBuf = new byte[30];
		Map<String, Boolean> ports = CommPortUtil.checkSerialPortStatus();
		log.info("检测到有效端口:" + ports);
		for (Map.Entry<String, Boolean> port : ports.entrySet()) {
			String pk = port.getKey();
			boolean pv = port.getValue();
			if (!pv) {
				continue;
			}

			SerialPort sp = null;
			InputStream is = null;
			OutputStream os = null;
			int len = 0;
			try {
				sp = CommPortUtil.openSerialPort(pk, 500);
				is = sp.getInputStream();
				while ((len = is.read(rBuf)) > 0);
				
				os = sp.getOutputStream();
				int okt=0;
				long stime=0;
				// Three probes. A probe counts when the reply is 28 bytes starting with address 1;
				// successful probes are padded to 750 ms from the send. A negative sleep throws
				// and is ignored.
				for(int i=0;i<3;i++){
					stime=System.currentTimeMillis();
					os.write(buf);
					len = is.read(rBuf);
					if(len==28&&rBuf[0]==1){
						okt++;
						try {
							Thread.sleep(stime + 750 - System.currentTimeMillis());
						} catch (Exception e) {}
					}
				}
				// At least two of three probes must succeed; any exception on a port skips to the
				// next one, and null means none qualified.
				if(okt>1){
					return pk;
				}
			} catch (Exception e) {} finally {
				if (sp != null) {
					sp.close();
				}
			}
		}
		return null;
	}

	/*
	 * 启动后可通过该函数阻塞等待执行实时指令
	 */
	public String awaitRtCmd(String cmd) throws Exception{
		lock.lock();
		try {
			// cmd must be an even-length hex string; otherwise decodeHex throws before anything is
			// queued.
			rtCmdReq=Hex.decodeHex(cmd.toCharArray());
			// await releases the lock, so run can take it for the exchange; run clears rtCmdReq
			// and calls signalAll before unlocking.
			lkOk_RtCmd.await();
			if(rtCmdRes==null){
				return null;
			}
			return Hex.encodeHexString(rtCmdRes);
		} finally {
			lock.unlock();
		}
	}
	/*
	 * 启动后可通过该函数阻塞等待固定读取数据
	 */
	public void awaitFixReadDat() throws InterruptedException {
		lock.lock();
		try {
			lkOk_FixRead.await();
		} finally {
			lock.unlock();
		}
	}

	public static int calClock(Calendar cal) {
		if(cal==null){
			cal=Calendar.getInstance();
		}
		// Tenths of an hour since midnight: 13:47 gives 130+47/6 = 137; the range is 0..239.
		int v=cal.get(Calendar.HOUR_OF_DAY)*10+cal.get(Calendar.MINUTE)/6;
		return v;
	}

	protected void do_FixIdle(SerialPort serialPort) throws Exception {
		// 目前只发送时钟
		byte buf[] = { 0, 0, 0, 0 };
		// Frame is address byte 0, then the clock byte, then a Modbus CRC over those two bytes,
		// low byte first.
		buf[1] = (byte) Rs485Server.calClock(null);
		int crc = CRC16.modbus_crc16_rtu(buf, 0, 2);
		buf[2] = (byte) (crc & 0xFF);
		buf[3] = (byte) (crc >> 8 & 0xFF);
		CommPortUtil.send(serialPort, buf);
	}

	// 校准值
	int xzv(int addr,int idx,int val){
		// Order matters: 0xFEEF passes through, and index 13 with 255 becomes -1. Otherwise a
		// site.rxm entry keyed "addr.idx" such as "3.5" of the form "A:n" shifts right by n (400
		// with "A:2" gives 100). Any other form throws, which aborts that fixed read.
		if(val==0xFEEF){
			// 未启用
			return val;
		}else if(idx==13 && val==255){
			// 不测量
			return -1; 
		}
		if(site.rxm==null){
			return val;
		}
		String m=site.rxm.get(String.format("%1$d.%2$d", addr, idx));
		if(m==null){
			return val;
		}
		if(m.startsWith("A:")){
			return val>>Byte.parseByte(m.substring(2));
		}
		throw new RuntimeException("未识别的修正方式:"+m);
	}
	
	/**
	 * Static, so dmps is shared by every server in the process; the property's presence alone sets
	 * test mode.
	 */
	public static boolean dmpsTest=System.getProperty("dmpsTest")!=null;
	public static boolean dmps;
	H40 h40;
	Hdr hdr;
	/**
	 * Expects address, then 13 big-endian words for indices 0..12, then one byte for index 13: 28
	 * bytes in all. A short reply makes readShort throw EOFException, which run logs as a failed
	 * read.
	 */
	byte[] do_fixRead(SerialPort serialPort, long time, int mcuIdx, byte[] sBuf,
			byte[] rBuf) throws Exception {
		int mcuAddr=mcuIdx+1;
		int len = CommPortUtil.sendAndRecv(serialPort,sBuf, rBuf,recvTimeout);
		// Keeps only the bytes received, so the error text and returned buffer show the real
		// reply.
		if (len<rBuf.length) {
			rBuf=ArrayUtils.subarray(rBuf, 0, len);
		}
		if (rBuf[0] != sBuf[0]) {
			throw new IOException(String.format(
					"固定读异常:S[%s],R[%s]:地址不匹配", Hex.encodeHexString(sBuf),
					Hex.encodeHexString(rBuf)));
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				rBuf, 1, len));

		int idx=0;
		int val = dis.readShort() & 0xFFFF;
		// A "unit.index" key in site.qszl forces -2 for that value.
		if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
			val = -2;
		} else if ((val & 0x8000) == 0) { // 状态
			site.hOn[mcuIdx] = (val & 0x1000) != 0;
			site.sOn[mcuIdx] = site.hOn[mcuIdx] && (val & 0x0800) != 0;
			site.b1w[mcuIdx] = (val & 0x4000) != 0;
			site.b2w[mcuIdx] = (val & 0x2000) != 0;
			// Forcing bit 0 keeps a status reading nonzero.
			val |= 1; // 0值与不采集区分
		} else { // 设定值
			int ea = (val >> 12) & 0x7;
			int ev = val & 0xFFF;
			if (ea == 6) { // 阀门开度
				ev &= 0xFF;
				if (ev > 100) {
					ev = 100;
				}
			}
			if (mcuIdx == 0 && ea == 0x2) { // 1号机组设定温度*2
				ev *= 2;
			}
			site.sv[mcuIdx][ea] = ev;
			val = 1;
		}
		site.zl[mcuIdx][idx++] = val;
		for (; idx < 13; idx++) {
			val = dis.readShort() & 0xFFFF;
			// 同步远传DMPS状态
			if ("YYXQ".equalsIgnoreCase(site.code)&& rBuf[0]==1&&idx==10) {
				if(dmpsTest||val<0x8000){
					dmps=true;
					log.warn("dmps="+dmps);
				}else{
					dmps=false;
				}
				continue;
			}
			if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
				val = -2;
			} else {
				// 0xFEEF is mapped here, so xzv's own 0xFEEF branch is not reached from this loop.
				if (val == 0xFEEF) {
					val = -1;
				} else {
					val=xzv(sBuf[0],idx,val);
				}
				if (mcuIdx == 0 && idx == 10) {
					// 1号机组该项取消
					val=-1;
				}
			}
			site.zl[mcuIdx][idx] = val;
		}
		// If the last byte is missing, read returns -1; masked, that is 0xFF and becomes -1 like
		// "not measured".
		val = dis.read() & 0xFF;
		if (site.qszl.contains(String.format("%d.%d", mcuAddr, idx))) {
			val = -2;
		} else if (val == 0xFF) {
			val = -1;
		} else { // 校准
			val=xzv(sBuf[0],13,val);
		}
		site.zl[mcuIdx][idx++] = val;
		dis.close();
		return rBuf;
	}

	public static byte[] encFixRead(byte addr) {
		// Address is index plus one; the two trailing zero bytes are left for pad_modbus_crc16.
		byte[] buf = new byte[] { (byte) (addr + 1), FC_FIX_READ, 0x00, 0x00 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}

	public static byte[] encSsLl(byte addr){// 读流量计请求
		// Modbus function 4, register 0x1010, two registers.
		byte[] buf = new byte[] { addr,
				 4, 0x10, 0x10, 0, 2 , 0x00, 0x00 };
		CRC16.pad_modbus_crc16(buf);
		return buf;
	}
	
	/**
	 * Always queries address 7. A valid reply is 9 bytes: address, function, count, four data
	 * bytes and the CRC. The data is decoded as an IEEE-754 float and scaled by 10, so 12.34 gives
	 * 123.
	 */
	int do_readLL(SerialPort serialPort) throws Exception{
		req_SsLl=new byte[] {7, 4, 0x10, 0x10, 0, 2 , 0x00, 0x00};
		CRC16.pad_modbus_crc16(req_SsLl);
		byte[] rBuf=new byte[9];
		int len=CommPortUtil.sendAndRecv(serialPort,req_SsLl,rBuf,recvTimeout);
		if(len!=9){
			String req=Hex.encodeHexString(req_SsLl);
			String res=Hex.encodeHexString(rBuf);
			throw new IOException(String.format("读总流量异常：S[%1$s],R[%2$s]:不足9字节！", req ,res));
		}
		// Only address and function are checked here; the CRC bytes are not examined.
		if(!(rBuf[0]==req_SsLl[0] && rBuf[1]==req_SsLl[1])){
			String req=Hex.encodeHexString(req_SsLl);
			String res=Hex.encodeHexString(rBuf);
			throw new IOException(String.format("读总流量异常：S[%1$s],R[%2$s]:地址或功能码不符！", req ,res));
		}
		double ll=CRC16.ieee754_32(rBuf[3]&0xff,rBuf[4]&0xff,rBuf[5]&0xff,rBuf[6]&0xff);
		int ll2=(int)Math.round(ll*10);
		if(log.isDebugEnabled()){
			log.debug(String.format("总流量:%s, %s",ll,ll2));
		}
		return ll2;
	}

	/**
	 * Same exchange for any meter address; run uses it for address 6.
	 */
	int do_readLL(SerialPort serialPort,byte addr) throws Exception{
		req_SsLl=new byte[] {addr, 4, 0x10, 0x10, 0, 2 , 0x00, 0x00};
		CRC16.pad_modbus_crc16(req_SsLl);
		byte[] rBuf=new byte[9];
		int len=CommPortUtil.sendAndRecv(serialPort,req_SsLl,rBuf,recvTimeout);
		if(len!=9){
			String req=Hex.encodeHexString(req_SsLl);
			String res=Hex.encodeHexString(rBuf);
			throw new IOException(String.format("读总流量异常：S[%1$s],R[%2$s]:不足9字节！", req ,res));
		}
		if(!(rBuf[0]==req_SsLl[0] && rBuf[1]==req_SsLl[1])){
			String req=Hex.encodeHexString(req_SsLl);
			String res=Hex.encodeHexString(rBuf);
			throw new IOException(String.format("读总流量异常：S[%1$s],R[%2$s]:地址或功能码不符！", req ,res));
		}
		double ll=CRC16.ieee754_32(rBuf[3]&0xff,rBuf[4]&0xff,rBuf[5]&0xff,rBuf[6]&0xff);
		int ll2=(int)Math.round(ll*10);
		if(log.isDebugEnabled()){
			log.debug(String.format("%s#流量计流量:%s, %s",addr,ll,ll2));
		}
		return ll2;
	}

	@Override
	public void run() {
		log.info(String.format("%s，启动成功！", this));
		int cmdCycleNo = 0;
		int readCycleNo = 0;
		int idleCycleNo = 0;
		int cycleNo = 0;
		int slotNum=8;
		long time = 0;
		String serialPortName=null;
		SerialPort serialPort = null;

		boolean saveOk = false;
		boolean svinited=false;
		// Counts failed exchanges since the last success; above 3 the port is closed and reopened
		// on the next pass.
		int serialPortErrCount=0;
		while (!Thread.interrupted()) {
			try {
				// Without a "com" property the loop retries every 5 s; an interrupt during that
				// sleep ends run.
				if(serialPortName==null){
					try {
						serialPortName = System.getProperty("com");
					} catch (Exception e) {
						log.error("异常", e);
					}
					if (serialPortName == null) {
						log.warn("未检测到从机...，请通过串口连接从机！！");
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							break;
						}
						continue;
					}
					if (serialPort != null) {
						serialPort.close();
					}
					serialPort = null;
				}
				if (serialPort == null) {
					try {
						CommPortIdentifier commPortIdentifier = CommPortIdentifier
								.getPortIdentifier(serialPortName);
						serialPort = (SerialPort) commPortIdentifier.open(
								getClass().getSimpleName(), 1000);
						// 9600 baud, 8N1, with receive timeout recvTimeout so reads cannot block
						// forever.
						serialPort.setSerialPortParams(9600,
								SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
						serialPort.enableReceiveTimeout(recvTimeout);
						log.info(String.format(
								"打开串口[%1$s]成功[%3$d,%4$d,%5$d,%6$d], 接收超时[%2$d]毫秒",
								serialPort.getName(),
								serialPort.getReceiveTimeout(),
								serialPort.getBaudRate(),
								serialPort.getDataBits(),
								serialPort.getStopBits(), serialPort.getParity()
								));
						time = (System.currentTimeMillis() / CYCLE) * CYCLE
								+ CYCLE;
					} catch (Exception e) {
						log.error("打开串口失败:" + serialPortName, e);
						serialPortName = null;
						try {
							Thread.sleep(5000);
						} catch (Exception e2) {
							break;
						}
						continue;
					}
				}

				// Tried once only, even if it fails. The schedule is realigned afterwards because
				// read_sv sleeps 2 s per unit per setpoint.
				if(!svinited){
					try {
						read_sv(serialPort);
						svinited = true;
					} catch (Exception e) {
						log.error("初始化读取各机组设定值异常",e);
						svinited = true;
					}
					time = (System.currentTimeMillis() / CYCLE) * CYCLE
							+ CYCLE;
				}
				
				// Slot index is the sum of the three counters mod 8. Without a command, 7 reads
				// and 1 idle slot reach 8 and reset. With a command, 1+7 reaches 8 first, so that
				// round skips the idle slot.
				cycleNo = (cmdCycleNo + readCycleNo + idleCycleNo) % slotNum;
				if (cycleNo == 0) { // 结束一个轮询周期
					idleCycleNo = 0;
					readCycleNo = 0;
					cmdCycleNo = 0;
					cycleNo=0;
				}

				time+= txPeriod;
				try {
					// A late schedule gives a negative sleep, which throws
					// IllegalArgumentException and is ignored so the slot runs at once.
					Thread.sleep(time - System.currentTimeMillis());
				}catch(IllegalArgumentException ie){
				} catch (InterruptedException e) {
					break;
				}

				if (log.isDebugEnabled()) {
					log.debug(String.format("%1$tS.%1$tL\t%2$s\t%3$tS.%3$tL",
							time, cycleNo, System.currentTimeMillis()));
				}

				// 下发阻塞命令并等待回码
				if (rtCmdReq != null && cmdCycleNo == 0) {
					cmdCycleNo++;
					rtCmdRes=new byte[32];
					lock.lock();
					try {
						int len = CommPortUtil.sendAndRecv(serialPort,
								rtCmdReq, rtCmdRes, recvTimeout);
						rtCmdRes = Arrays.copyOfRange(rtCmdRes, 0, len);
					} catch (Exception e) {
						log.error("执行指令出错:",e );
						rtCmdRes = null;
					} finally {
						rtCmdReq=null;
						lkOk_RtCmd.signalAll();
						lock.unlock();
					}
					continue;
				}

				// 发送固定读取
				if (readCycleNo < mcuSlotNum) {
					int mcuNo= readCycleNo++;
					// On failure -1 is still written to index 14 of every area, so stale totals
					// are not kept.
					if (readCycleNo== mcuSlotNum&&site.hasQjLlj) {
						int ll=-1;
						try{
							ll=do_readLL(serialPort);
							serialPortErrCount = 0;
						}catch(Exception e){
							log.error("读取总流量计异常",e);
						}
						for (int i = 0; i < site.areaCount; i++) {
							site.zl[i][14]=ll;
						}
					}else if(readCycleNo==6){
						int ll=-1;
						try{
							ll=do_readLL(serialPort,(byte)6);
							serialPortErrCount = 0;
						}catch(Exception e){
							log.error("读取采暖机组流量计异常",e);
						}
						// Meter 6's reading goes to the fourth unit's index 1.
						site.zl[3][1]=ll;
					}else{
						byte[] sBuf = req_FixRead[mcuNo];
						byte[] rBuf = new byte[32];
						// Only units within site.areaCount are read and saved. Their timestamp is
						// floored to site.cycle. A failure marks zl[mcuNo][0] as -1, and waiters
						// are signalled either way.
						if(readCycleNo<=site.areaCount){
							lock.lock();
							site.zlTime[mcuNo] = (System.currentTimeMillis() / site.cycle)
									* site.cycle;
							try {
								rBuf = do_fixRead(serialPort, time, readCycleNo - 1, sBuf,
										rBuf);
								serialPortErrCount = 0;
								saveOk = wk_save_dat(readCycleNo, site.zlTime[mcuNo]);
							} catch (Exception e) {
								log.error(String
										.format("固定读异常:S[%s],R[%s]：",
												Hex.encodeHexString(sBuf),
												Hex.encodeHexString(rBuf)), e);
								serialPortErrCount++;
								if (serialPortErrCount > 3) {
									serialPort.close();
									serialPort=null;
								}
								site.zl[mcuNo][0] = -1;
							} finally {
								lkOk_FixRead.signalAll();
								lock.unlock();
							}
							if(log.isDebugEnabled()){
								log.debug(StringUtils.join(ArrayUtils.toObject(site.zl[readCycleNo-1]),","));
							}
						}else{
							// Units beyond areaCount still receive the request, but no reply is
							// read.
							try {
								CommPortUtil.send(serialPort, sBuf);
							} catch (Exception e) {
								log.error(String.format("固定读异常:S[%s]：",
												Hex.encodeHexString(sBuf)), e);
								serialPortErrCount++;
								if (serialPortErrCount > 3) {
									serialPort.close();
									serialPort = null;
								}
							}
						}
					}
					continue;
				}

				// 固定周期发送IDL
				if (idleCycleNo == 0) {
					idleCycleNo++;
					try {
						do_FixIdle(serialPort);
					} catch (Exception e) {
						log.error("异常",e);
					}
					continue;
				}
			} catch (Exception e) {
				// Any other error drops the port; the next pass reopens it by name.
				if (serialPort != null) {
					serialPort.close();
					serialPort=null;
				}
				log.error("异常：", e);
			}
		}

		log.info(String.format("%s，停止成功！", this));
	}


	/**
	 * For each setpoint slot j, it sends {unit, 0x50, 0x40+2j, 0x02, CRC} to every unit, with two
	 * attempts. The reply must echo the address and byte 1; bytes 2-3 give the value, big-endian.
	 * A failed unit keeps its old value.
	 */
	void read_sv(SerialPort serialPort) throws Exception{
		byte[] sBuf = new byte[] {
				0x00, 0x50,
				0x00, 0x02,
				0x00, 0x00
		};
		byte[] rBuf = new byte[8];
		// Split on ',' or ':' into seven names, one per setpoint slot.
		String[] fn = "增压泵起始频率:循环泵起始频率:二网系统压力:二网回水压力:二网供温:二网回温:调节阀开度"
				.split(",|:");
		int len=0;
		int fc=0x40;
		for (int j = 0; j < site.sv[0].length; j++) { // 各设定值
			sBuf[2] = (byte) (fc & 0xFF);
			for (byte i = 0, addr = 0x1; i < site.areaCount; i++) { // 各机组
				try {
					sBuf[0] = (byte) (addr);
					CRC16.pad_modbus_crc16(sBuf);
					for (int t = 1; t >= 0; t--) { // 尝试2次
						try {
							rBuf = new byte[8];
							len=CommPortUtil.sendAndRecv(serialPort,sBuf, rBuf,recvTimeout);
							rBuf=Arrays.copyOfRange(rBuf, 0, len);
							if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1]) {
								throw new IOException(String.format(
										"S[%s],R[%s]:地址或功能码不匹配!",
										Hex.encodeHexString(sBuf),
										Hex.encodeHexString(rBuf)));
							}
							break;
						} catch (Exception e) {
							if (t == 0) {
								throw e;
							}
							continue;
						}
					}
					int sv=((rBuf[2]&0xFF)<<8|(rBuf[3]&0xFF));
					// 0x4C is slot 6, the valve opening, as in do_fixRead: low 7 bits, capped at
					// 100.
					if(sBuf[2]==(byte)0x4C){
						// 阀门开度
						sv&=0x7F;
						if(sv>100){
							sv=100;
						}
					}
					// 0x44 is slot 2; unit 1's value is doubled, matching the doubling in
					// do_fixRead.
					if(sBuf[0]==1&&sBuf[2]==(byte)0x44){
						// 1号机组设定值*2
						sv*=2;
					}
					site.sv[i][j] = sv;
					log.info(String.format("读取设定值：%d机组%s=%d",
							addr, fn[j], sv));
					
				} catch (Exception e) {
					log.error(String.format("初始化错误:[%1$d]机组[%2$x]指令",
							addr, fc), e);
				}
				Thread.sleep(2000);
				addr++;
			}
			fc += 2;
		}
	}

	public static void main(String[] args) throws Exception {
		// Loads the site from etc/slave.json in the working directory. The server is built but
		// never started; the loop only fills zl and sv with random 0..126 values every 500 ms.
		File siteFile=new File(SystemUtils.USER_DIR,"etc/slave.json");
		SlaveSite site=JkSlaver.jsonMapperFmt.readValue(siteFile, SlaveSite.class);
		new Rs485Server(site,new File("d:/gdat"));
		
		while(true){
			for(int mi=0;mi<site.areaCount;mi++){
				for(int i=0;i<site.zl[mi].length;i++){
					site.zl[mi][i]=RandomUtils.nextInt(127);
				}
				for(int i=0;i<site.sv[mi].length;i++){
					site.sv[mi][i]=RandomUtils.nextInt(127);
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Name is site code, the unit address as two hex digits, the year and month of time, and ".r"
	 * plus hdr.rlen in hex. So each unit has one file per month.
	 */
	boolean wk_save_dat(int mcuAddr, long time) {
			String fn = String
					.format("%1$s-%2$02x-%3$tY%3$tm.r%4$02x", site.code, mcuAddr, time, hdr.rlen);
			File datFile = new File(dataDir, fn);
			try {
				int idx=mcuAddr-1;
				// The record is the unit's zl values followed by its sv values; Hdr derives its
				// slot position from time.
				int[] record=ArrayUtils.addAll(site.zl[idx], site.sv[idx]);
				int id=Hdr.calRecordId(time, hdr);
				long addr=Hdr.calRecordAddr(id, hdr);
				byte[] buf = H40.encodeRecord(hdr, record);
				// A new file gets a header whose btime is this first record's time, so later
				// addresses count from it.
				if (!datFile.exists()) {
					if (!datFile.getParentFile().exists()) {
						datFile.getParentFile().mkdirs();
					}
					hdr.btime=time;
					H40.writeHeader(datFile, hdr);
				}
				H40.write(datFile, addr, buf);
				if (log.isDebugEnabled()) {
					log.debug(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]成功:",time,fn));
				}
				return true;
			} catch (Exception e2) {
				log.error(String.format("保存[%1$tm:%1$ts.%1$tS]数据到[%2$s]失败:",time,fn),e2);
				return false;
			}
	}
}
