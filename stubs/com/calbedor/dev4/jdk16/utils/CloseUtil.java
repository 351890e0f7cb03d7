// Stand-in for the maker's library (com.calbedor.dev4): quiet close of streams and connections.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import org.apache.log4j.Logger;

public class CloseUtil {
	private static final Logger LOG = Logger.getLogger(CloseUtil.class);

	/** closes the resource if not null; a failure is only logged */
	public static void close(AutoCloseable resource) {
		if (resource == null)
			return;
		try {
			resource.close();
		} catch (Exception e) {
			LOG.warn("fail to close " + resource, e);
		}
	}
}
