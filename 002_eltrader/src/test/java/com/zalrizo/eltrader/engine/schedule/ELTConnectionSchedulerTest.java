/*
 * Checks calculateDaylightSavingOffset in a zone with daylight saving. The scheduler's time zone
 * field is set directly, and the target time is parsed with its own TIME_FORMAT in that zone.
 */
package com.zalrizo.eltrader.engine.schedule;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class ELTConnectionSchedulerTest {

	/** Wall-clock time to 04:00 plus the offset is the real time to it, across both DST changes. */
	@Test
	public void daylightSavingOffsetGivesRealDelay() throws Exception {
		TimeZone zone = TimeZone.getTimeZone("America/New_York");
		ELTConnectionScheduler scheduler = new ELTConnectionScheduler();
		scheduler.timeZone_ = zone;
		SimpleDateFormat format = new SimpleDateFormat(ELTConnectionScheduler.TIME_FORMAT);
		format.setTimeZone(zone);
		// spring forward on 2021-03-14 at 02:00, fall back on 2021-11-07 at 02:00
		int[][] days = {{Calendar.MARCH, 14, 1, 0}, {Calendar.NOVEMBER, 7, 0, 30}};
		for (int[] day : days) {
			Calendar now = Calendar.getInstance(zone);
			now.clear();
			now.set(2021, day[0], day[1], day[2], day[3], 0);
			Calendar target = (Calendar) now.clone();
			target.set(Calendar.HOUR_OF_DAY, 4);
			target.set(Calendar.MINUTE, 0);
			// Wall-clock gap in milliseconds. From 01:00 it is 3 h, but only 2 h pass on the
			// spring day, so the offset must be -3,600,000. From 00:30 it is 3.5 h, while 4.5 h
			// pass on the autumn day, so the offset must be +3,600,000.
			long wallClockDelay = ((4 - day[2]) * 60L - day[3]) * 60L * 1000L;
			long offset = scheduler.calculateDaylightSavingOffset(now, format.parse("04:00:00"));
			assertEquals(target.getTimeInMillis() - now.getTimeInMillis(), wallClockDelay + offset);
		}
	}
}
