/*
 * Halts the JVM once a configured delay has passed, which is scheduled as soon as the service is
 * constructed.
 */
package com.zalrizo.app.service.autoshutdown;

import com.zalrizo.app.service.IService;
import com.zalrizo.properties.Properties;
import com.zalrizo.util.GlobalSystem;

import java.util.TimerTask;

public class AutoShutdown implements IService {
    // default delay in microseconds, converted to milliseconds before scheduling
    private static final long DEFAULT_DELAY = 5000000L;

    public AutoShutdown(Properties properties) {
        // The default gives 5000000 / 1000 = 5000 ms.
        long delay = properties.getTimeInterval("delay", DEFAULT_DELAY) / 1000L;
        GlobalSystem.getLogFacility().info().write("Scheduling autoshutdown in " + delay + " ms");
        GlobalSystem.getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                GlobalSystem.getLogFacility().info().write("Shutting down by AutoShutdown...");
                // halt exits with status 0 at once, without running shutdown hooks or
                // finalization.
                Runtime.getRuntime().halt(0);
            }
        }, delay);
    }
}
