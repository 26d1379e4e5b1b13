/*
 * Checks that the log helper writes through java.util.logging under the caller's class name and
 * honours that logger's level.
 */
package com.sap.customds.framework.common.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class CDSLogHelperTest {

	@Test
	public void writesThroughJavaLoggingAtItsLevel() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger logger = Logger.getLogger(getClass().getName());
		// Keeps records away from parent handlers so only the capturing handler sees them.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord aRecord) {
				records.add(aRecord);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// At WARNING the debug and info calls are filtered out, leaving two records: the warning
		// and the error.
		logger.setLevel(Level.WARNING);
		Exception failure = new Exception("boom");

		CDSLogHelper.logDebug(getClass(), "debug");
		CDSLogHelper.logInfo(getClass(), "info");
		CDSLogHelper.logWarn(getClass(), "warn");
		CDSLogHelper.logError(getClass(), "error", failure);

		assertEquals(2, records.size());
		assertEquals("warn", records.get(0).getMessage());
		// Errors map to SEVERE and carry the exception that was passed in.
		assertEquals(Level.SEVERE, records.get(1).getLevel());
		assertSame(failure, records.get(1).getThrown());
	}
}
