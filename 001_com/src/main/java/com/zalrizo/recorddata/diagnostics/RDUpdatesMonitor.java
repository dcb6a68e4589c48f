/*
 * Counts record updates and logs a rate report every few seconds. setParams starts or stops a
 * timer task that ticks once a second. registerUpdate bumps an atomic counter, and when detail is
 * on it also bumps a per-name map under the object lock. Each tick drains the counter into a
 * running total and a per-tick maximum. Once the interval has passed, writeReport builds one line
 * from the status, record names and extra count that the subclass supplies, then resets the
 * window.
 */
package com.zalrizo.recorddata.diagnostics;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.RDRecordFacilityProxyBase;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is intended to monitor record updates to help diagnose and debug overload a record
 * caching layer may suffer from. It provides capabilities to start and stop logging of the updates
 * as well as to (potentially) query the statistics.
 */
public abstract class RDUpdatesMonitor {
    public static final String CMD_ENABLE_MONITOR = "enableMonitor";
    public static final String CMD_DISABLE_MONITOR = "disableMonitor";

    public static final int DEFAULT_INTERVAL_VALUE = 20; // sec

    private int interval = DEFAULT_INTERVAL_VALUE;

    private boolean detailed;

    /**
     * Non-null exactly while monitoring runs; the register methods skip counting when it is null.
     */
    protected TimerTask task_;

    private final AtomicInteger updateCount = new AtomicInteger();

    /**
     * Per-record counts, filled only when detailed and cleared on each setParams and after each
     * detailed report.
     */
    private final ObjectToIntHashMap<String> updateCounts = new ObjectToIntHashMap<String>(5000); // allocate with an estimate guess

    private final StringBuilder report = new StringBuilder();

    /**
     * Stays 0 until the first report, and tt_checkStats treats 0 as never reported.
     */
    private long lastReportTime;

    /**
     * The largest single-tick count in the current report window and when it happened; reset after
     * each report.
     */
    private long maxUpdatesTime;
    private int maxUpdates;
    private int totalUpdates;

    private SimpleDateFormat timeFormat;

    protected abstract String getName();
    protected abstract String getStatus();
    protected abstract Set<String> getNames();
    /**
     * Called once per report; a positive value is printed as a parenthesized rate, and 0 leaves it
     * out.
     */
    protected abstract int getAndResetAdditionalCount();

    public RDUpdatesMonitor() {
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Enable reads interval (default 20) and detailed (default false); disable passes -1; any
     * other command is ignored.
     */
    public final void executeCommandImpl(String command, Configurator params) throws Exception {
        if (CMD_ENABLE_MONITOR.equals(command)) {
            setParams(
                params.getPropertyIntValue("interval", DEFAULT_INTERVAL_VALUE),
                params.getPropertyBooleanValue("detailed", false)
            );
        }
        else if (CMD_DISABLE_MONITOR.equals(command)) {
            setParams(-1, false);
        }
    }

    /**
     * Any call restarts from scratch, dropping per-name counts, even with unchanged parameters;
     * the lock matches the one registerUpdate takes for the map.
     */
    public synchronized void setParams(int intervalSec, boolean detailed) {
        if (task_ != null) {
            log(getName(), "STOPPING...");
            cancelTask(task_);
            task_ = null;
        }
        this.interval = intervalSec; // if <= 0, then stop monitoring
        this.detailed = detailed;
        updateCounts.clear(); // reset details
        if (this.interval <= 0) {
            return; // done
        }

        // Only reset on start, since registerUpdate stops counting while task_ is null.
        updateCount.set(0); // reset to start counting from now upon restart
        log(getName(), "STARTING with interval="+this.interval+", detailed="+this.detailed);
        task_ = new TimerTask() {
            protected void onTimerEvent() {
                tt_checkStats(System.currentTimeMillis());
            }
        };
        scheduleTask(task_);
    }

    void scheduleTask(TimerTask task_) {
        // First tick after 1 s, then every 1 s, so reports fall on whole-second ticks.
        GlobalSystem.getTimer().schedule(task_, 1000, 1000);
    }

    void cancelTask(TimerTask task_) {
        task_.cancel();
    }

    void log(String name, String report) {
        GlobalSystem.getLogFacility().info().write(name, report);
    }

    /**
     * Example with interval 2: the first tick finds lastReportTime 0 and reports at once, with
     * lastReportTime moved 2000 ms back so elapsedSec is 2; the next report comes on the first
     * tick at least 2000 ms later.
     */
    void tt_checkStats(long curTime) {
        final int upds = updateCount.getAndSet(0);
        if (upds > maxUpdates) {
            maxUpdates = upds;
            this.maxUpdatesTime = curTime;
        }

        totalUpdates += upds;
        if (curTime - lastReportTime >= (interval * 1000L)) {
            if (lastReportTime == 0)
                lastReportTime = curTime - (interval * 1000L);

            writeReport(curTime);
        }
    }

    private void writeReport(long curTime) {
        // At least interval because of the check in tt_checkStats, so at least 1 while a task
        // runs.
        long elapsedSec = (curTime - lastReportTime)/1000;
        String status = getStatus();
        int upds = totalUpdates;
        Set<String> names = getNames();

        int extraNames = 0, l2names = 0;

        // Names are split into non-L2 and L2 counts, printed as extra/l2.
        for (String name : names) {
            if (! RDRecordFacilityProxyBase.isL2Name(name))
                extraNames++;
            else
                l2names++;
        }

        report.setLength(0);
        if (status != null)
            report.append(status).append(", ");

        // Example: 6 updates over 2 s gives avg rate 3.0.
        report.append("avg rate ").append((double)upds/elapsedSec);

        int additionalCount = getAndResetAdditionalCount();
        // Example: 3 provider updates over 2 s append (1.5) before upd/s.
        if (additionalCount > 0)
            report.append('(').append((double)additionalCount/elapsedSec).append(")");
        report.append(" upd/s");

        if (maxUpdates > 0)
            report.append(", max ").append(maxUpdates).append(" updates @ ").append(timeFormat.format(new Date(maxUpdatesTime))).append(" UTC");

        report.append(", records:").append(extraNames).append('/').append(l2names);

        if (detailed) {
            report.append(", details: {");

            // Locked so reading and clearing the map cannot interleave with registerUpdate; names
            // with no entry print 0, and a comma is left before the closing brace.
            synchronized (this) {
                for (String name : names) {
                    report.append(name).append(':').append(updateCounts.containsKey(name) ? updateCounts.get(name) : 0);
                    report.append(',');
                }
                updateCounts.clear(); // reset details
            }
            report.append('}');
        }

        log(getName(), report.toString());

        // Starts a new window from this tick.
        lastReportTime = curTime;
        maxUpdates = 0;
        totalUpdates = 0;
    }

    /**
     * To be called after each record update.
     */
    public final void registerUpdate(IRDRecord rec) {
        // The detailed flag is read without the lock, so an update racing setParams may go
        // uncounted in the map.
        if (task_ != null) {
            updateCount.incrementAndGet();
            if (detailed) {
                synchronized (this) {
                    updateCounts.inc(rec.getName(), 1);
                }
            }
        }
    }
}
