/*
 * Drives a repeating daily cycle of connect, disconnect and reset actions for one engine
 * connection. setConnectionName loads the connection's time zone and builds a list of time-of-day
 * tasks from its properties, sorted by time. startSchedule registers an initializer that picks the
 * first task to fire and hands it to the global timer. Each time a task fires, it schedules the
 * next entry in the list, wrapping to the start, and then runs its own action on a daemon thread.
 * lastTaskScheduledNumber_ and lastTaskScheduled_ carry the list position and the pending task
 * between these calls.
 */
package com.zalrizo.eltrader.engine.schedule;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ELTConnectionScheduler {

    /**
     * Subclasses must call setConnectionName in their constructor; the task list, zone and
     * formatter stay null until then.
     */
    protected ELTConnectionScheduler() {
    }

    /**
     * The format for time is "HH:mm:ss". Hours are in a 24-hour cycle.
     */
    public static final String TIME_FORMAT = ELTConnectionScheduleUtils.TIME_ONLY_FORMAT;

    public static final long ONE_SECOND = 1000L; // in milliseconds
    public static final long ONE_HOUR = 60L * 60L * ONE_SECOND; // in milliseconds
    public static final long DAY_CYCLE_START = 0L;  // in milliseconds, beginning of a day
    /**
     * A day is 86,400,000 ms; calculateInitialDelay uses it to carry a delay past midnight.
     */
    public static final long DAY_CYCLE_END = 24L * ONE_HOUR; // in milliseconds, end of a day

    /**
     * performTheTask compares against these with equals, so a TimerTaskData holding any other
     * string throws there.
     */
    protected static final String ACTION_CONNECT = "Connect";
    protected static final String ACTION_DISCONNECT = "Disconnect";
    protected static final String ACTION_RESET = "Reset";

    /**
     * The system ticket is passed to every engine and manager call below.
     */
    protected static final UserTicket USER_TICKET = UserTicket.getSystemTicket();

    /**
     * Parses in GMT and serves only the static convertStringToTimeIfValid; per-connection parsing
     * uses timeFormatter_ in the connection's zone instead.
     */
    public static SimpleDateFormat DefaultTimeFormatter_ = new SimpleDateFormat(TIME_FORMAT);

    static {
        DefaultTimeFormatter_.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Formatter in the connection's zone. SimpleDateFormat is not thread-safe, so every use below
     * locks on this object.
     */
    protected DateFormat timeFormatter_;

    protected ELTConnectionName connectionName_;

    public ELTConnectionName getConnectionName() {
        return connectionName_;
    }

    /**
     * Starts nothing directly; startScheduleImpl runs when GlobalSystem calls the registered
     * initializer.
     */
    public final synchronized void startSchedule() {
        GlobalSystem.registerInitializer(new SchedulerInitializer());
    }

    /**
     * Holds one entry per configured time, sorted by time of day. lastTaskScheduledNumber_ indexes
     * into it and stays -1 until startScheduleImpl chooses a first task.
     */
    protected List<TimerTaskData> timerTaskDataList_;

    protected ScheduleTimerTask lastTaskScheduled_ = null;
    protected int lastTaskScheduledNumber_ = -1;

    protected TimeZone timeZone_ = null;

    /**
     * Holds the time of day when startScheduleImpl ran, on the same base date as the parsed times
     * so the two compare directly; the client subclass reads it.
     */
    protected Date startingTime_ = null;

    protected void startScheduleImpl() {
        // Taken before the empty check, so startingTime_ is set even when there are no tasks.
        startingTime_ = ELTConnectionScheduleUtils.fullDateToTimeOnlyFormat(Calendar.getInstance(timeZone_));

        if (timerTaskDataList_.isEmpty()) {
            return;
        }

        ELTSystem.getLogFacility().debug().write("Schedule for connection " + connectionName_ + " was started at " + formatTime(startingTime_) + " (timezone is " + timeZone_.getID() + ")");

        // find the task to schedule
        TimerTaskData taskData_ = null;
        TimerTaskData firstTaskData_ = timerTaskDataList_.get(0);    // just in case
        int size = timerTaskDataList_.size();
        if (size > 1) {
            TimerTaskData lastTaskData_ = null;
            Date startOfIntervalTime_ = firstTaskData_.time;
            // Finds the first gap (time[i-1], time[i]) that strictly contains the start time; the
            // entry ending that gap is the next to fire. Example: with connect 09:00 and
            // disconnect 17:00, a start at 12:00 gives i=1, so the disconnect is scheduled.
            for (int i = 1; (i < size) && (taskData_ == null); i++) {
                lastTaskData_ = timerTaskDataList_.get(i);
                Date endOfIntervalTime_ = lastTaskData_.time;
                if ((startingTime_.after(startOfIntervalTime_)) && (startingTime_.before(endOfIntervalTime_))) {
                    taskData_ = lastTaskData_;
                    lastTaskScheduledNumber_ = i;
                }
                startOfIntervalTime_ = endOfIntervalTime_;   // test will be done in the next interval    
            }
        }
        // A start before the first entry, after the last one, or exactly on a boundary matches no
        // gap. Entry 0 is then used, and calculateInitialDelay carries it to the next day if its
        // time has passed; for example, a start at 18:00 waits for the next 09:00 connect.
        if (taskData_ == null) {
            taskData_ = firstTaskData_;      // first one by default
            lastTaskScheduledNumber_ = 0;
        }

        // Kept so stopSchedule can cancel it.
        lastTaskScheduled_ = scheduleTheTimerTask(taskData_);
    }

    /**
     * Cancels only the pending task. Because each task schedules its successor when it fires, this
     * ends the chain, but an action already running on its own thread still completes.
     */
    public synchronized void stopSchedule() {
        if (lastTaskScheduled_ != null) {
            ELTSystem.getLogFacility().debug().write("Canceling the task for connection " + connectionName_ + ":" + lastTaskScheduled_);
            lastTaskScheduled_.cancel();
            lastTaskScheduled_ = null;
        }
    }

    /**
     * Parses in GMT rather than a connection's zone, and returns null for null, empty, "none" or
     * unparsable input.
     */
    public static Date convertStringToTimeIfValid(String timeString) { 
        return ELTConnectionScheduleUtils.convertStringToTimeIfValid(timeString, DefaultTimeFormatter_);
    }

    // called when instance is created
    protected final void setConnectionName(ELTConnectionName connectionName) {
        // Order matters: the zone and formatter must exist before fillTasksList parses times with
        // them.
        connectionName_ = connectionName;
        timeZone_ = UtilityFunctions.getTimeZone(ELTEngineUtil.getConnectionConfig(connectionName_).getTimeZoneID());
        timeFormatter_ = new SimpleDateFormat(TIME_FORMAT);
        timeFormatter_.setTimeZone(timeZone_);
        fillTasksList();
    }

    /**
     * Creates and schedules a timer task.
     */
    protected ScheduleTimerTask scheduleTheTimerTask(TimerTaskData taskData) {
        ScheduleTimerTask task = new ScheduleTimerTask(taskData);
        // Only this one task is handed to the timer; the following one is scheduled from
        // onTimerEvent.
        GlobalSystem.getTimer().schedule(task, calculateInitialDelay(taskData.time));

        return task;  
    }

    /**
     * Fill sorted tasks list for connections
     */
    protected void fillTasksList() {
        timerTaskDataList_ = new ArrayList<TimerTaskData>(0);
        // Entries are read in pairs: even positions are connect times and odd positions are
        // disconnect times. An empty, "none" or unparsable entry gives null and adds no task, so
        // one side of a pair can be left out.
        String [] connectionIntervals = getConnectionProperties().getAttributeArrayValue("connectionIntervals", ",;", true, null);
        if (connectionIntervals != null) {
            synchronized(timeFormatter_) {
                for (int i=0; i < connectionIntervals.length; i+=2) {
                    Date connectionTime = ELTConnectionScheduleUtils.convertStringToTimeIfValid(connectionIntervals[i], timeFormatter_);
                    if (connectionTime != null) {
                        timerTaskDataList_.add(new TimerTaskData(connectionTime, ACTION_CONNECT));
                    }
                    
                    Date disconnectionTime = ELTConnectionScheduleUtils.convertStringToTimeIfValid(connectionIntervals[i+1], timeFormatter_);
                    if (disconnectionTime != null) {
                        timerTaskDataList_.add(new TimerTaskData(disconnectionTime, ACTION_DISCONNECT));
                    }
                }
            }    
        }
        
        // Reset times are appended after the interval times.
        for (Iterator<Date> iter = getResetTimes(); iter.hasNext();) {
            timerTaskDataList_.add(new TimerTaskData(iter.next(), ACTION_RESET));
        }
        
        if (!timerTaskDataList_.isEmpty()) {
            // Collections.sort is stable and compareTo looks only at time, so entries with equal
            // times keep insertion order, with interval entries before resets.
            Collections.sort(timerTaskDataList_);
        }
    }

    protected XMLData getConnectionProperties() {
        return ELTSystem.getEngineManager().getConnectionProperties(USER_TICKET, this.connectionName_);
    }
    
    /**
     * Returns the configured reset times for the connection
     */
    protected Iterator<Date> getResetTimes() {
        // Parsed the same way as the intervals; unparsable entries are logged and dropped, and a
        // missing property gives an empty iterator.
        String [] resetTimes = getConnectionProperties().getAttributeArrayValue("connectionResetTimes", ",;", true, null);
        List<Date> resetTimesList;
        if (resetTimes == null) {
            resetTimesList = new ArrayList<Date>();
        } else {
            resetTimesList = new ArrayList<Date>(resetTimes.length);
            synchronized(timeFormatter_) {
                for (String curTime : resetTimes) {
                    Date resetTime = ELTConnectionScheduleUtils.convertStringToTimeIfValid(curTime, timeFormatter_);
                    if (resetTime != null) {
                        resetTimesList.add(resetTime);
                    }
                }
            }    
        }    
        
        return resetTimesList.iterator();
    }
    /**
     * Returns the amount of time (in ms) from "now" till the time of day "t".
     * If "t" has already passed today, the delay extends into the next day-cycle.
     * Note that the value may include a Daylight Saving Time offset.
     *
     * @param t The time to get the time left till.
     * @return The amount of time left.
     */
    protected final long calculateInitialDelay(Date t) {
        Calendar now = Calendar.getInstance(timeZone_);

        // Both values are times of day on the same base date, so their difference is the gap
        // within one day.
        long nowInMilliseconds = ELTConnectionScheduleUtils.fullDateToTimeOnlyFormat(now).getTime();
        long tInMilliseconds = t.getTime();

        long delay;
        if (tInMilliseconds >= nowInMilliseconds) {
            delay = tInMilliseconds - nowInMilliseconds;
        } else {
            // now is PAST t so we haven't reached t yet.
            long timeLeftInDay = DAY_CYCLE_END - nowInMilliseconds;
            long timeIntoDay = tInMilliseconds - DAY_CYCLE_START;
            // This equals 24h - (now - t). Example: at 22:00 with t at 06:00, 2h remain in the day
            // and 6h are added, so the delay is 8h.
            delay = timeLeftInDay + timeIntoDay;
        }

        // handle case where "now" and "t" are the same - set delay to (1 day - 1 second)
        // so we wait almost a full day till the next one
        if (delay == 0L) {
            // When the chosen index is 0, i is also 0, so the entry is compared with itself and
            // the delay becomes a day minus one second. Otherwise the entry is compared with the
            // previous one, and the delay stays 0 unless both have the same time and action.
            int i = lastTaskScheduledNumber_ >= 1 ? lastTaskScheduledNumber_ - 1 : 0;
            TimerTaskData firstTask = timerTaskDataList_.get(i);
            TimerTaskData lastTask = timerTaskDataList_.get(lastTaskScheduledNumber_);
            if (firstTask.equals(lastTask)) {    // schedule consists of 1 action
                delay = DAY_CYCLE_END - ONE_SECOND;   // day minus 1 second
            }
        }

        // Only for zones with DST rules. The delay is shifted by the DST change between now and
        // the target, but not if the shift would make it negative. Example: with a one-hour
        // saving, now outside DST and the target inside it, the offset is -3,600,000 and the delay
        // shrinks by an hour.
        if (timeZone_.useDaylightTime()) {
            long offset = calculateDaylightSavingOffset(now, t);
            if ((offset != 0L) && ((delay + offset) >= 0L)) {
                delay += offset;
                ELTSystem.getLogFacility().info().write("Schedule for connection '" + connectionName_ +
                        "' is adjusted on " + (offset / ELTConnectionScheduler.ONE_HOUR) + " hr(s)");
            }
        }

        return delay;
    }

    protected void connect() {
        try {
            // Standby skips the connect. Engine exceptions are logged and not rethrown, so the
            // worker thread ends normally.
            if (ELTSystem.getEngineProxy().getStandbyMode(USER_TICKET, this.connectionName_)){
                ELTSystem.getLogFacility().info().write(0, "Ignoring scheduled connect for '" + connectionName_ +"' due to standby mode.");
                return;
            }
            ELTSystem.getEngineProxy().connect(USER_TICKET, connectionName_);
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(e);
        }
    }

    protected void disconnect() {
        try {
            ELTSystem.getEngineProxy().disconnect(USER_TICKET, connectionName_, "connection expired");
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write(e);
        }
    }

    protected void reset() {
        try {
            ELTSystem.getLogFacility().info().write("Resetting connection " + connectionName_);
            ELTSystem.getEngineProxy().resetConnection(USER_TICKET, connectionName_);
        } catch (ELTNotConnectedException e) {
            ELTSystem.getLogFacility().error().write("Connection " + connectionName_ + " is not currently connected.");
            ELTSystem.getLogFacility().error().write("Reset will be done at the time of the logon.");
        } catch (Exception e) {
            ELTSystem.getLogFacility().error().write("Exception while resetting connection " + connectionName_);
            ELTSystem.getLogFacility().error().write(e);
        }        
    }

    /**
     * Returns a Daylight Saving Time offset in ms, between two date/times, given the TimeZone of this task.
     * If the DST status of the two date/times is the same, the offset will be 0.
     * If there is an offset, it could be positive or negative.
     *
     * @param dateTimeBefore The first DST date-time.
     * @param dateTimeAfter  The second DST date-time.
     * @return The DST offset.
     */
    protected long calculateDaylightSavingOffset(Calendar dateTimeBefore, Date dateTimeAfter) {
        // Puts t's time of day on now's calendar date, then moves it a day ahead if that moment
        // has already passed. This gives the real next occurrence, whose DST status is compared
        // with now.
        Calendar nextCDT = Calendar.getInstance(timeZone_);
        nextCDT.setTime(dateTimeAfter);
        nextCDT.set(dateTimeBefore.get(Calendar.YEAR), dateTimeBefore.get(Calendar.MONTH), dateTimeBefore.get(Calendar.DAY_OF_MONTH));
        if (nextCDT.before(dateTimeBefore)) {
            nextCDT.add(Calendar.DATE, 1);
        }

        long offset = 0L;
        // The zone's saving in ms, for example 3,600,000 for a one-hour shift.
        long dstBias = (long) timeZone_.getDSTSavings(); // dstBias in ms

        // check if we are entering DST now: the clock then skips ahead, so less real time passes
        if (timeZone_.inDaylightTime(dateTimeBefore.getTime()) && timeZone_.inDaylightTime(nextCDT.getTime())) {
            // no action
        } else if (!(timeZone_.inDaylightTime(dateTimeBefore.getTime())) && timeZone_.inDaylightTime(nextCDT.getTime())) {
            offset = -dstBias;
        } else if (timeZone_.inDaylightTime(dateTimeBefore.getTime()) && !(timeZone_.inDaylightTime(nextCDT.getTime()))) {
            // Leaving DST: the clock goes back, so more real time passes and the delay grows.
            offset = dstBias;
        }

        return offset;
    }

    protected boolean isConnectionOnHold() {
        // Read from the dispatcher on every call, so it reflects the state at the moment a task
        // actually runs.
        return ELTSystem.getEngineProxy().getDispatcher(connectionName_).isOnHold();
    }

    /**
     * An inner class so that initialize reaches this instance; a subclass override of
     * startScheduleImpl is what actually runs.
     */
    protected class SchedulerInitializer implements GlobalSystem.InitializableInThread, IInitializer {

        public void initialize() {
            startScheduleImpl();
        }
    }

    private String formatTime(Date date) {
        String result;
        synchronized(timeFormatter_) {
            result = timeFormatter_.format(date);
        }
        return result;
    }
    
    /**
     * compareTo uses only time, while equals uses time and action, so two entries at the same time
     * compare as 0 yet are not equal.
     */
    protected class TimerTaskData implements Comparable<TimerTaskData> {
        private final Date time;
        private final String action;

        public TimerTaskData(Date time, String action) {
            this.time = time;
            this.action = action;
        }

        public int compareTo(TimerTaskData o) {
            return time.compareTo(o.time);
        }

        public boolean equals(Object obj) {
            if (obj instanceof TimerTaskData) {
                TimerTaskData o = (TimerTaskData) obj;
                return time.equals(o.time) && action.equals(o.action);
            } else {
                return false;
            }
        }

        public String toString() {
            // Formats with the outer formatTime, so times print in the connection's zone.
            return getClass().getName() + "=[" + formatTime(time) + ',' + action + ']';
        }
    }

    protected class ScheduleTimerTask extends TimerTask {

        protected TimerTaskData taskData_;

        public ScheduleTimerTask(TimerTaskData taskData_) {
            this.taskData_ = taskData_;
        }

        /**
         * Advances the index cyclically; with 3 entries it goes 0, 1, 2, 0.
         */
        protected void onTimerEvent() {
            // schedule next task
            if (lastTaskScheduledNumber_ < (timerTaskDataList_.size() - 1)) {
                lastTaskScheduledNumber_ += 1;
            } else {
                lastTaskScheduledNumber_ = 0;
            }
            TimerTaskData t = timerTaskDataList_.get(lastTaskScheduledNumber_);

            // The next task is scheduled before this action runs, so a slow or failing action does
            // not break the cycle.
            lastTaskScheduled_ = scheduleTheTimerTask(t);

            // Runs the action on its own daemon thread, so this timer callback returns without
            // waiting for the engine call.
            ELTThreadGroup.createThreadAsDaemon(
                    new Runnable() {
                        public void run() {
                            performTheTask();
                        }
                    },
                    connectionName_ + " " + taskData_.action + " task performing thread"
            ).start();
        }

        protected void performTheTask() {
            ELTSystem.getLogFacility().debug().write("Performing task for connection " + connectionName_ + ":" + taskData_);
            String action = taskData_.action;

            // When on hold, the action is skipped, but its successor is already scheduled and the
            // cycle continues.
            if (!isConnectionOnHold()) {
                if (action.equals(ACTION_CONNECT)) {
                    connect();
                } else if (action.equals(ACTION_DISCONNECT)) {
                    disconnect();
                } else if (action.equals(ACTION_RESET)) {
                    reset();
                } else {
                    // fillTasksList stores only the three action constants; this would throw on
                    // the worker thread, not the timer thread.
                    throw new UnsupportedOperationException("Action " + action + " is unsupported");
                }
            } else {
                ELTSystem.getLogFacility().info().write(0, action + " task hasn't been performed because connection " + connectionName_ + " is on hold");
            }
        }
    }
}
