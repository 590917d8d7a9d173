/*
 * Writes a data file made of a header of exactly Hdr.LEN bytes at offset 0, followed by
 * fixed-length records of big-endian ints. writeHeader encodes the name, first-record time, record
 * length and comma-joined value names, then pads them to the header size. encodeRecord builds one
 * record's bytes. write puts any byte array at any offset, opening and closing the file on each
 * call.
 */
package jk.flr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * 数据文件读写: 定长文件头(名称, 首条时间, 记录长度, 各值名称), 记录中每个值4字节(高位在前).
 */
public class H40 {

	public static void writeHeader(File file, Hdr hdr) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeUTF(hdr.name);
		dos.writeLong(hdr.btime);
		dos.writeInt(hdr.rlen);
		dos.writeUTF(StringUtils.join(hdr.meta, ","));
		// The size check comes before any write, so an oversized header leaves the file untouched;
		// H40Test relies on the file never being created.
		if (bos.size() > Hdr.LEN) {
			throw new IOException(String.format("文件头超长:%d>%d字节", bos.size(), Hdr.LEN));
		}
		// Arrays.copyOf pads with zero bytes up to LEN, so the first record always begins at byte
		// LEN.
		write(file, 0, Arrays.copyOf(bos.toByteArray(), Hdr.LEN));
	}

	public static byte[] encodeRecord(Hdr hdr, int[] record) {
		// The buffer is big-endian by default and holds rlen bytes, so more than rlen/4 values
		// overflow it, while fewer leave trailing zeros.
		ByteBuffer buf = ByteBuffer.allocate(hdr.rlen);
		for (int v : record) {
			buf.putInt(v);
		}
		return buf.array();
	}

	public static void write(File file, long addr, byte[] buf) throws IOException {
		// Mode "rw" creates a missing file.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.seek(addr);
			raf.write(buf);
		} finally {
			raf.close();
		}
	}
}
