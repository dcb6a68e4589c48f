/*
 * Runs one sequence through both the thread-safe and the non-thread-safe record provider, which
 * share a same-thread publisher that collects lines. An outer record is started, five inner
 * records are taken and published, and the outer record is published last. Its line must still end
 * with "outer", so a provider must not hand the open record out again.
 */
package com.zalrizo.util.log.garbagefree;

import static org.junit.Assert.assertTrue;

import com.zalrizo.util.log.garbagefree.util.LoggingComponent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A record still being built keeps its content while five more records are taken and published.
 */
public class LogRecordProviderTest {

	private static String outerAfterFiveInner(ILogRecordProvider provider, List<String> lines) {
		GFLogFacility facility = new GFLogFacility(provider);
		LoggingComponent component = new LoggingComponent("Test", null).enable();
		ILogRecord outer = facility.info(component).append("outer");
		for (int i = 0; i < 5; i++)
			facility.info(component).publish("inner");
		outer.publish();
		// The outer record was published after the five inner ones, so its line is the last one
		// collected.
		return lines.get(lines.size() - 1);
	}

	@Test
	public void openRecordIsNotReused() {
		List<String> lines = new ArrayList<String>();
		ILogRecordPublisher publisher = new LogRecordPublisherSameThread((bytes, offset, length) -> lines.add(new String(bytes, offset, length)));
		assertTrue(outerAfterFiveInner(new LogRecordProviderThreadSafe(publisher), lines).endsWith("|Test: outer\n"));
		assertTrue(outerAfterFiveInner(new LogRecordProviderNonThreadSafe(publisher), lines).endsWith("|Test: outer\n"));
	}
}
