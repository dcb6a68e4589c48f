package com.zalrizo.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TimersManager's heap of timers: a single-shot timer whose handler reschedules it, as the class
 * allows, fires again and keeps its handle to itself.
 */
public class TimersManagerTest {

    @Test
    public void singleShotTimerRescheduledByItsHandlerFiresAgain() {
        final TimersManager timers = new TimersManager();
        final int[] fired = new int[1];
        final int handle = timers.scheduleTimer(10, new ITimerTask() {
            public void onTimer(int timerHandle, long currentTime) {
                // Rescheduled only on the first firing, so the timer fires exactly twice.
                if (++fired[0] == 1)
                    timers.rescheduleTimer(timerHandle, 20);
            }
        });
        timers.runTimers(10);
        // After firing at 10, the rescheduled timer is the nearest, at 20.
        assertEquals(20, timers.getNearestTimerTime());
        // A new timer gets another handle, because the rescheduled timer keeps its own.
        assertTrue(handle != timers.scheduleTimer(30, null));
        timers.runTimers(20);
        assertEquals(2, fired[0]);
        // After its second firing the timer is gone. Only the null-task timer at 30 remains.
        assertEquals(30, timers.getNearestTimerTime());
    }
}
