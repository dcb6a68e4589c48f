/*
 * Collects timing statistics for one element while global time diagnostics are enabled, and
 * renders them as a readable report or a tab-separated row. Each addEventProcessingTime call adds
 * one event's processing time minus the time spent sending events on; addFiredEventCount adds the
 * number of events sent. Both go through shouldCollectStatistics, which wipes all counters when
 * diagnostics are switched on again after being off, so figures from two measurement sessions
 * never mix. The average, wall period, percentage and flow are derived from the counters at report
 * time.
 */
package com.zalrizo.report;

import com.zalrizo.util.DecimalFormat;
import com.zalrizo.util.GlobalSystem;

import java.text.NumberFormat;
import java.util.Random;

/**
 * This is the default implementation of {@link com.zalrizo.report.IRPTElementStats}
 * interface.
 *
 */
public class RPTDefaultElementStats implements IRPTElementStats {

    private static final long serialVersionUID = 1L;

	/**
	 * Set by the first measured event after a reset; toString uses it to choose between the full
	 * report and a short status line.
	 */
	protected boolean timeStatisticsCollected_ = false;

    protected long processedEventCount_ = 0;
    protected long processedEventTime_ = 0;
    /**
     * firstEventTime_ is the start of the first measured event and lastEventTime_ the end of the
     * latest one, so their difference spans the whole measured interval.
     */
    protected long firstEventTime_ = 0;
    protected long firstEventProcessingTime_ = 0;
    protected long lastEventTime_ = 0;
    protected long lastEventProcessingTime_ = 0;
    protected long sentEventCount_ = 0;

    /*
     * To remmember boolean flag that determines when we were measuring last time
     */
    protected boolean timeStatisticsActive_ = false;

    protected String elementType_;
    protected String elementClass_;
    /** Additional information about element state. */
    protected String additionalInfo_ = "";

    private NumberFormat numberFormat = new DecimalFormat();

    public RPTDefaultElementStats () {
        super ();

        // Asks for at least two fraction digits in the formatted flow-per-second figure, the only
        // value this format is used for.
        numberFormat.setMinimumFractionDigits (2);
    }

    public boolean isTimeStatisticsCollected() {
        return timeStatisticsCollected_;
    }

    /**
     * Defines whether any time statistics should be calculated for this element.
     * Returns <code>true</code> if the {@link GlobalSystem#setTimeDiagnosticsEnabled(boolean)}
     * method has been called with the <code>true</code> argument or this element has
     * measured some events before.
     */
    public final boolean isTimeStatisticsEnabled () {
        // Can stay true after global diagnostics are turned off, until the next add call runs
        // shouldCollectStatistics and clears the active flag.
        return GlobalSystem.isTimeDiagnosticsEnabled ()
                || timeStatisticsActive_;
    }

    /**
     * Defines whether we should work in the extended mode (with measuring time after each event).
     * Returns <code>true</code> if the time diagnostics level of the diagnostics center
     * is the extended level (1).
     */
    public final boolean isExtendedTimeStatsMode () {
        return GlobalSystem.getDiagnosticsCenter ().
                getTimeDiagnosticsLevel () == 1;
    }

    /**
     * Clears the counters but not the active flag, the element type or the additional info, so
     * shouldCollectStatistics does not reset them a second time.
     */
    public void reset() {
        resetTimeStatistics();
    }

    protected void resetTimeStatistics() {
        processedEventCount_ = 0;
        processedEventTime_ = 0;
        firstEventTime_ = 0;
        firstEventProcessingTime_ = 0;
        lastEventTime_ = 0;
        lastEventProcessingTime_ = 0;

        sentEventCount_ = 0;

        timeStatisticsCollected_ = false;
    }

    public void addEventProcessingTime(
            long startTime,
            long endTime,
            long sendTime) {
        if (shouldCollectStatistics()) {
            // Example: start 1000, end 1050 and 20 ms spent sending give 30 ms of the element's
            // own processing; if this is the first event after a reset, firstEventTime_ also
            // becomes 1000.
            long eventProcessingTime = endTime - startTime - sendTime;
            processedEventCount_++;
            processedEventTime_ += eventProcessingTime;

            lastEventTime_ = endTime;
            lastEventProcessingTime_ = eventProcessingTime;
            // Because of the collected flag, the first-event values are set once per reset, while
            // the last-event values are overwritten on every call.
            if (!timeStatisticsCollected_) {
                firstEventTime_ = startTime;
                firstEventProcessingTime_ = eventProcessingTime;
            }
            timeStatisticsCollected_ = true;
        }
    }

    public void addFiredEventCount(long sendTime, long numFiredEvents) {
        if (shouldCollectStatistics()) {
            sentEventCount_ += numFiredEvents;
        }
    }

    /**
     * is time diagnostics enabled? Reset statistics in the case of this flag has
     * been changed, i.e we have disabled this diagnostics and anables it again now.
     */
    protected boolean shouldCollectStatistics() {
        // Turning diagnostics on after they were off resets the counters once, at the first add
        // call of the new session. While diagnostics are off, every add call is ignored and the
        // active flag is cleared.
        if (GlobalSystem.isTimeDiagnosticsEnabled())  {
            if (!timeStatisticsActive_) {
                resetTimeStatistics ();
                timeStatisticsActive_ = true;
            }
        }
        else
            timeStatisticsActive_ = false;
        
        return 
            timeStatisticsActive_;
    }

    public final double getAverageEventProcessingTime() {
        // With no processed events this is 0.0/0, which is NaN; the readable report reaches it
        // only after an event has been collected.
        return ((double) processedEventTime_) / processedEventCount_;
    }

    public final long getProcessingTimePeriod () {
        return lastEventTime_ - firstEventTime_;
    }

    public final String getElementType() {
        return elementType_;
    }

    public final void setElementType(String elementType) {
        elementType_ = elementType;
    }

    public final void setElementClass(String elementClass) {
        elementClass_ = elementClass;
    }

    /**
     * Collects and prepares time statistics information
     */
    protected String getTimeStatisticsInfo() {

        // Splits the summed processing time into h:m:s.ms. For example, 3,725,042 ms gives 1 hour;
        // the remainder 125,042 gives 2 minutes; the remainder 5,042 gives 5 seconds and 42 ms. It
        // prints as 1:2:5.42, without zero padding.
        long measurementHours = processedEventTime_/ 3600000L;
        long measurementMinutesMillis = processedEventTime_%3600000L;
        long measurementMinutes = measurementMinutesMillis/ 60000L;
        long measurementSecondsMillis = measurementMinutesMillis% 60000L;
        long measurementSeconds = measurementSecondsMillis/ 1000L;
        long measureMilliseconds = measurementSecondsMillis% 1000L;


        // The same split, applied to the wall period from the start of the first event to the end
        // of the last.
        long measurementTimePeriod = getProcessingTimePeriod();
        long wallHours = measurementTimePeriod / 3600000L;
        long wallMinutesMillis = measurementTimePeriod % 3600000L;
        long wallMinutes = wallMinutesMillis / 60000L;
        long wallSecondsMillis = wallMinutesMillis % 60000L;
        long wallSeconds = wallSecondsMillis/ 1000L;
        long wallMilliseconds = wallSecondsMillis% 1000L;
        
        // Share of the wall period spent processing, rounded to a whole number; 300 ms of
        // processing over a 1200 ms period gives 25.0.
        double procTimePercentage = 
            Math.round (
                ( (( (double) processedEventTime_) / measurementTimePeriod) 
                * 100.0));
        
        // Events per second over the wall period; 60 events over 1200 ms give 50.0.
        double averageFlowPerSecond = 
            ( ( (double) processedEventCount_) / measurementTimePeriod) * 1000;                

        StringBuffer sb = new StringBuffer ();
        sb.append("\n  Event processing:");
        sb.append("\n  - Processed event count:                 \t");

        sb.append(processedEventCount_);
        sb.append("\n  - ").append(
                "Sent event count:                      \t");
        sb.append(sentEventCount_);
        sb.append("\n  - ").append(
                "Event processing time (hh:mm:ss.mss):  \t");
        sb.append(measurementHours).append(':');
        sb.append(measurementMinutes).append(':');
        sb.append(measurementSeconds).append('.');
        sb.append(measureMilliseconds);
        sb.append("\n  - ").append(
                "Average event processing time (ms):    \t");
        sb.append(getAverageEventProcessingTime());
        sb.append("\n  - ").append(
                "Measurement time period (hh:mm:ss.mss):\t");
        sb.append(wallHours).append(':');
        sb.append(wallMinutes).append(':');
        sb.append(wallSeconds).append('.');
        sb.append(wallMilliseconds);
        sb.append("\n  - ").append(
                "Event processing time (%):             \t");
        sb.append(procTimePercentage);
        sb.append("\n  - ").append(
                "Average flow per second:               \t").
                append(numberFormat.format(averageFlowPerSecond));
        return sb.toString();
    }

    /*
     * Saves additional information about element state
     */
    protected void setAdditionalInfo(String additionalInfo) {
        // Null or whitespace-only text clears the info. Otherwise a leading newline puts it on its
        // own line after the "Statistics of ...:" heading in toString.
        if (additionalInfo != null && additionalInfo.trim().length() > 0)
            additionalInfo_ = '\n' + additionalInfo;
        else
            additionalInfo_ = "";
    }

    /*
     * Returns additional information about element state
     */
    protected String getAdditionalInfo() {
        return additionalInfo_;
    }

    /**
     * Eight column names, each followed by a tab, in the same order as the values written by
     * getTabSeparatedStatData, so the header and data rows line up as one table.
     */
    public String getTabSeparatedStatHeader() {
        StringBuffer sb = new StringBuffer ();
        // Header
        sb.append("Type").append('\t');
        sb.append("Processed event count").append('\t');
        sb.append("Sent event count").append('\t');
        sb.append("Event processing time (ms)").append('\t');
        sb.append("Average event processing time (ms)").append('\t');
        sb.append("Measurement time period (ms)").append('\t');
        sb.append("Event processing time (%)").append('\t');
        sb.append("Average flow per second").append('\t');

        sb.append('\n');
        return sb.toString();
    }

    public String getTabSeparatedStatData() {
        long measurementTimePeriod = getProcessingTimePeriod();
        
        // Uses the same percentage and flow formulas as the readable report, but writes raw
        // millisecond totals and unformatted doubles.
        double procTimePercentage = 
            Math.round (
                ( (( (double) processedEventTime_) / measurementTimePeriod) 
                * 100.0));
        
        double averageFlowPerSecond = 
            ( ( (double) processedEventCount_) / measurementTimePeriod) * 1000;

        StringBuffer sb = new StringBuffer ();
        sb.append(getElementType()).append('\t');
        sb.append(processedEventCount_).append('\t');
        sb.append(sentEventCount_).append('\t');
        sb.append(processedEventTime_).append('\t');
        sb.append(getAverageEventProcessingTime()).append('\t');
        sb.append(measurementTimePeriod).append('\t');
        sb.append(procTimePercentage).append('\t');
        sb.append(averageFlowPerSecond).append('\t');

        sb.append('\n');
        return sb.toString();
    }

    public String toString() {
        // Gives the full report once an event has been measured. Otherwise it gives a line saying
        // either that diagnostics are on with nothing processed yet, or that they are off.
        String stat = isTimeStatisticsCollected() ?
                getTimeStatisticsInfo() :
                GlobalSystem.isTimeDiagnosticsEnabled() ?
                    "\n  No events have been processed" :
                    "\n  Time diagnostics is disabled"; 


        String type = getElementType();

        // Falls back to the element class when no type has been set.
        return "Statistics of " + (type != null ? type : elementClass_) +
            ':' + getAdditionalInfo() +
            stat;
    }

    /**
     * For test purpose only
     * @param args
     */
    public static void main (String[] args) {

        // Diagnostics must be on globally, or shouldCollectStatistics would discard every
        // simulated event.
        GlobalSystem.setTimeDiagnosticsEnabled(true);

        simulateEvents(100, 100);
        simulateEvents(1000, 10);
        simulateEvents(5000, 2);
        // With zero events no add call is made, so, with diagnostics enabled, the stats print "No
        // events have been processed".
        simulateEvents(0, 100);
    }

    private static void simulateEvents(int numEvents, int maxDelay) {
        System.out.println("Event count = " + numEvents +
                "; maximal processing delay = " + maxDelay);
        RPTDefaultElementStats stats = new RPTDefaultElementStats();

        Random rand = new Random(System.currentTimeMillis());
        int percentDiff = 0;

        for (int i=0; i < numEvents; i++) {
            long enterTime = System.currentTimeMillis();

            try {
                // Each simulated event sleeps up to maxDelay-1 ms; nextInt needs a positive bound,
                // so maxDelay must be at least 1.
                Thread.sleep(rand.nextInt(maxDelay));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A sendTime of 0 means the whole sleep counts as processing time, and each event
            // reports one sent event.
            stats.addEventProcessingTime(enterTime, System.currentTimeMillis(), 0);
            stats.addFiredEventCount(0, 1);

            // Progress percentage, printed with a carriage return only when its rounded value
            // changes, so the line is overwritten in place.
            int complete = Math.round(100.0f*i/numEvents);
            if (complete != percentDiff) {
                System.out.print("Complete: " + complete + "%\r");
                percentDiff = complete;
            }
            try {
                // Adds idle time between events that counts toward the wall period but not toward
                // processing time.
                Thread.sleep(rand.nextInt(10));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        System.out.println("\n" + stats);
    }
}
