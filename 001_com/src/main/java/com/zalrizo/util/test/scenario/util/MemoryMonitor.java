/*
 * Samples the used heap of each component the application admin lists, either on a daemon thread
 * every interval or on demand, and keeps the latest and peak reading per component. The background
 * loop and the scenario-facing methods garbageCollect, print and save all work on processMemories,
 * so each of them is synchronized on the monitor. Readings come from parsing the text a component
 * returns for the "d pi" command, and garbageCollect sends "d gc" first so its reading follows a
 * collection.
 */
package com.zalrizo.util.test.scenario.util;

import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.map.lazy.IFactory;
import com.zalrizo.util.map.lazy.LazyMap;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.InitializingBean;

/**
 * Basic memory monitor.
 */
public class MemoryMonitor implements Runnable, InitializingBean {
    /**
     * Pause between background samples in milliseconds, the unit Thread.sleep expects; it stays 0
     * until setInterval is called, and then the loop samples without pausing.
     */
    private long interval;
    /**
     * Keyed by component name; entries are never put directly, and get relies on the factory to
     * supply a new ProcessMemory for a name not yet seen.
     */
    private Map<String, ProcessMemory> processMemories = LazyMap.create(new IFactory<String, ProcessMemory>() {
        @Override
        public ProcessMemory create(String key) {
            return new ProcessMemory();
        }
    });

    public void setInterval(String interval) {
        this.interval = TimeUnitUtil.valueOf(interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Sampling starts as soon as Spring has set the properties; as a daemon the thread does
        // not keep the JVM running.
        Thread memoryMonitor = new Thread(this, "Memory monitor");
        memoryMonitor.setDaemon(true);
        memoryMonitor.start();
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            checkMemoryUsage();

            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Each component has its own try, so an unreachable or unknown component is logged with its
     * name and the rest are still sampled; the outer catch covers failing to reach the admin or
     * list components.
     */
    public synchronized void checkMemoryUsage() {
        try {
            IAppAdmin appAdmin = GlobalSystem.getAppAdmin();
            UserTicket user = GlobalSystem.getUserTicket();
            for (String componentName : appAdmin.getComponentOperatorList()) {
                try {
                    IComponentOperator componentOperator = appAdmin.getComponentOperator(componentName);

                    long usedMemory = readUsedMemory(componentOperator, user);

                    ProcessMemory processMemory = processMemories.get(componentName);
                    processMemory.setCurrentUsedMemory(usedMemory);
                } catch (CannotConnectException | OperatorNotFoundException e) {
                    GlobalSystem.getLogFacility().error().write(new Exception("For component " + componentName, e));
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * One catch surrounds the whole loop here, so the first failing component ends the pass and
     * later components are neither collected nor sampled.
     */
    public synchronized void garbageCollect() {
        try {
            IAppAdmin appAdmin = GlobalSystem.getAppAdmin();
            UserTicket user = GlobalSystem.getUserTicket();
            for (String componentName : appAdmin.getComponentOperatorList()) {
                IComponentOperator componentOperator = appAdmin.getComponentOperator(componentName);

                // Collection is requested before reading so the stored value is what stays in use
                // afterwards.
                componentOperator.executeCommand(user, "d gc");

                long usedMemory = readUsedMemory(componentOperator, user);

                ProcessMemory processMemory = processMemories.get(componentName);
                processMemory.setCurrentUsedMemory(usedMemory);
            }
        } catch (CannotConnectException | OperatorNotFoundException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    public synchronized void print() {
        GlobalSystem.getLogFacility().debug().write("Memory usage: ");
        for (Map.Entry<String, ProcessMemory> entry : processMemories.entrySet()) {
            GlobalSystem.getLogFacility().debug().write("\t" + entry.getKey());
            GlobalSystem.getLogFacility().debug().write("\t\t" + entry.getValue().formatMemoryUsage());
        }
    }

    public synchronized void save(IScenarioExecutionContext context) {
        for (Map.Entry<String, ProcessMemory> entry : processMemories.entrySet()) {
            ProcessMemory processMemory = entry.getValue();

            // A component named "app" yields keys such as
            // MemoryMonitor.process.app.CurrentUsedMemory.
            String processTag = "MemoryMonitor.process." + entry.getKey();

            context.setValue(processTag + ".CurrentUsedMemory", processMemory.getCurrentUsedMemory());
            context.setValue(processTag + ".MaxUsedMemory", processMemory.getMaxUsedMemory());
            context.setValue(processTag + ".MaxUsedMemoryTime", processMemory.getMaxUsedMemoryTime());
        }
    }

    /**
     * Used memory is the total minus the free figure, each taken from its first match with
     * thousands separators removed: "memory size: 2,000,000" and "free memory size: 500,000" give
     * 1500000. If either figure is missing it returns 0.
     */
    private static long readUsedMemory(IComponentOperator componentOperator, UserTicket user) throws CannotConnectException {
        String piCommandOutput = componentOperator.executeCommand(user, "d pi");

        Pattern freeMemoryPattern = Pattern.compile("free memory size: ([\\d,]+)");
        // This pattern also matches the tail of "free memory size:", so find takes whichever of
        // the two lines comes first.
        Pattern memoryPattern = Pattern.compile("memory size: ([\\d,]+)");

        Matcher memoryMatcher = memoryPattern.matcher(piCommandOutput);
        Matcher freeMemoryMatcher = freeMemoryPattern.matcher(piCommandOutput);

        if (memoryMatcher.find() && freeMemoryMatcher.find()) {
            long usedMemory = Long.parseLong(memoryMatcher.group(1).replace(",", ""));
            long freeMemory = Long.parseLong(freeMemoryMatcher.group(1).replace(",", ""));

            return usedMemory - freeMemory;
        }

        return 0;
    }

    private static class ProcessMemory {
        private long currentUsedMemory;
        /**
         * Starting at 0, the first positive reading becomes the peak and stamps its time; if no
         * reading exceeds 0, maxUsedMemoryTime stays 0.
         */
        private long maxUsedMemory = 0;
        private long maxUsedMemoryTime;

        public void setCurrentUsedMemory(long currentUsedMemory) {
            this.currentUsedMemory = currentUsedMemory;

            if (currentUsedMemory > maxUsedMemory) {
                maxUsedMemory = currentUsedMemory;
                maxUsedMemoryTime = System.currentTimeMillis();
            }
        }

        public long getCurrentUsedMemory() {
            return currentUsedMemory;
        }

        public long getMaxUsedMemory() {
            return maxUsedMemory;
        }

        public long getMaxUsedMemoryTime() {
            return maxUsedMemoryTime;
        }

        public String formatMemoryUsage() {
            return "Current: " + toGigabytes(currentUsedMemory) +
                   ", max: " + toGigabytes(maxUsedMemory) +
                   " at " + new Date(maxUsedMemoryTime);
        }

        /**
         * Bytes are cut to whole mebibytes by integer division, then divided by 1000:
         * 1,610,612,736 bytes gives 1536 and prints "1.536 GB".
         */
        private static String toGigabytes(long bytes) {
            long megabytes = bytes / (1024 * 1024);
            return megabytes / 1000. + " GB";
        }
    }

}
