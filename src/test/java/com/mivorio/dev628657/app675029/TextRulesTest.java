/*
 * Plain JVM checks of TimeFormatter and DateParser, run without the Android runtime.
 */
package com.mivorio.dev628657.app675029;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TextRulesTest {
	@Test
	public void timesDurationsAndPercents() {
		assertEquals("0:00", TimeFormatter.formatTime(-1));
		// formatTime takes milliseconds and truncates, so 65999 ms is 65.999 s, shown as 1:05.
		// formatDuration takes seconds, so 1520 becomes 25:20.
		assertEquals("1:05", TimeFormatter.formatTime(65999));
		assertEquals("1:01:01", TimeFormatter.formatTime(3661000));
		assertEquals("25:20", TimeFormatter.formatDuration(1520));
		assertEquals("1:00:00", TimeFormatter.formatDuration(3600));
		assertEquals("50%", TimeFormatter.formatPercent(760, 1520));
		// A zero total gives 0% rather than dividing by zero.
		assertEquals("0%", TimeFormatter.formatPercent(10, 0));
	}

	@Test
	public void feedDatesParseAndGarbageIsNull() {
		long at = 1794816000000L; // 2026-11-16T08:00:00Z
		for (String text : new String[] {"Mon, 16 Nov 2026 08:00:00 GMT", "Mon, 16 Nov 2026 08:00:00 +0000",
				"Mon, 16 Nov 2026 08:00 GMT", "16 Nov 2026 08:00:00 GMT", "2026-11-16T09:00:00+01:00",
				"2026-11-16T08:00:00.000Z", "2026-11-16T08:00:00"}) {
			assertEquals(text, at, DateParser.parse(text).getTime());
		}
		// A bare date is midnight UTC, eight hours before the 08:00 instant.
		assertEquals(at - 8 * 3600000L, DateParser.parse("2026-11-16").getTime());
		assertNull(DateParser.parse("next Monday"));
		// Month 13 and day 40 are rejected rather than rolled over into a later date.
		assertNull(DateParser.parse("2026-13-40"));
		assertNull(DateParser.parse(null));
	}
}
