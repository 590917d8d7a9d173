/*
 * Checks that a header whose encoding exceeds Hdr.LEN is refused with an IOException and that
 * nothing is written.
 */
package jk.flr;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class H40Test {
	@Test
	public void refusesAHeaderLongerThanItsPlace() throws Exception {
		// Each name is 9 characters of 3 UTF-8 bytes, so the joined names alone take 60*27 + 59 =
		// 1679 bytes, which is over 1024.
		String[] meta = new String[60];
		Arrays.fill(meta, "二网系统压力设定值");
		File file = new File(Files.createTempDirectory("gdat").toFile(), "T1-01-202612.rf0");
		try {
			H40.writeHeader(file, new Hdr(meta, "T1:test"));
			// Sits outside the IOException catch, so the test fails if no exception came.
			throw new AssertionError("header cut to " + Hdr.LEN + " bytes");
		} catch (IOException e) {
		}
		assertFalse(file.exists());
	}
}
