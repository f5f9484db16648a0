/*
 * Checks ExtLog's static switch: while it is off nothing is logged, and while it is on each level
 * method logs once, in call order, under "ANE." plus the tag.
 */
package com.sysafen.extensions.referral.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The log switch. */
@RunWith(RobolectricTestRunner.class)
public class ExtLogTest {

	@Test
	public void logsEachLevelOnlyWhenEnabled() {
		ExtLog.tag = "Test";
		ExtLog.enabled = false;
		ExtLog.debug("not", "logged");
		assertTrue(ShadowLog.getLogsForTag("ANE.Test").isEmpty());

		ExtLog.enabled = true;
		ExtLog.debug("a", "b", "c");
		ExtLog.warn("w");
		ExtLog.error();
		ExtLog.info("i", "");
		ExtLog.verbose("v");
		// The switch is static, so it is turned off before the asserts and stays off for other
		// tests even if one fails.
		ExtLog.enabled = false;
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ANE.Test");
		int[] levels = { Log.DEBUG, Log.WARN, Log.ERROR, Log.INFO, Log.VERBOSE };
		// Parts are joined with single spaces: ("a","b","c") gives "a b c", ("i","") gives "i "
		// and no parts gives "".
		String[] texts = { "a b c", "w", "", "i ", "v" };
		assertEquals(5, logs.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(levels[i], logs.get(i).type);
			assertEquals(texts[i], logs.get(i).msg);
		}
	}
}
