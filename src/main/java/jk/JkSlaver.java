/*
 * Reads a SlaveSite from etc/slave.json under the working directory, fills the "com" system
 * property from port auto-detection when it is unset, then starts an Rs485Server over that site
 * and the gdat directory.
 */
package jk;

import java.io.File;

import jk.slave.Rs485Server;
import jk.slave.SlaveSite;

import org.apache.commons.lang.SystemUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JkSlaver {
	public static final ObjectMapper jsonMapperFmt = new ObjectMapper()
			.enable(SerializationFeature.INDENT_OUTPUT);

	public static void main(String[] args) throws Exception {
		File siteFile = new File(SystemUtils.USER_DIR, "etc/slave.json");
		SlaveSite site = jsonMapperFmt.readValue(siteFile, SlaveSite.class);
		// A "com" value set on the command line takes precedence, and a null detection result
		// leaves the property unset.
		if (System.getProperty("com") == null) {
			String com = Rs485Server.zl_autoCheckDevPort();
			if (com != null) {
				System.setProperty("com", com);
			}
		}
		new Rs485Server(site, new File(SystemUtils.USER_DIR, "gdat")).start();
	}
}
