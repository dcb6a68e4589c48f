/*
 * Turns a schedule of date sets into timed callbacks to an event listener. The constructor wraps
 * every valid DateSet in a DateSetTimer, which links seven range timers from year down to
 * millisecond. start() starts the year timer of each DateSetTimer, either at once or after a
 * delay. When a timer fires and its calendar field is still in range, it re-arms itself and, on a
 * new thread, starts its descendant, so control narrows down the chain until the millisecond timer
 * calls the listener. stop() cancels a pending delayed start and then each chain from its year
 * timer.
 */
package com.zalrizo.util;

import com.zalrizo.util.configprovider.DateSet;
import com.zalrizo.util.configprovider.Range;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Scheduler generates events using Schedule.
 */

public class Scheduler {

  /**
   * Starts new scheduler. No events will be generated before start() call.
   * @param eventListener - events receiver 
   * @param schedule - schedule to use
   * @param startDelay - delay start on, this amount of milliseconds. 
   *        If startDelay is 0, scheduler starts immediately.
   */

  public Scheduler(IEventListener eventListener, Schedule schedule, long startDelay) {

    this.eventListener = eventListener;
    this.schedule = schedule;
    Iterator dateSetIterator = schedule.getDateSetIterator();
    this.startDelay = startDelay;

    while (dateSetIterator.hasNext()) {

      DateSet dateSet = (DateSet)dateSetIterator.next();

      // Date sets whose isValid() is false get no timer and never produce events.
      if (dateSet.isValid()) {

        timers.add(new DateSetTimer(dateSet, this.eventListener));

      }

    }

  }

  /**
   * Starts scheduler.
   */

  public void start() {

    Calendar current = Calendar.getInstance();

    // Shifting current by startDelay makes the logged next-event time refer to the moment the
    // timers actually start.
    if (startDelay != 0) {

      current.setTime(new Date(startDelay + System.currentTimeMillis()));

    }

    logMessage("Starting scheduler");

    if (startDelay > 0) {

      // The deferred start is kept in pendingStart so stop() can cancel it; the task clears the
      // field itself once it runs.
      pendingStart = new TimerTask() {

        protected void onTimerEvent() {

          pendingStart = null;
          startTimers(current);

        }

      };

      GlobalSystem.getTimer().schedule(pendingStart, startDelay);
      return;

    }

    startTimers(current);
  }

  /**
   * Every DateSetTimer gets the same start moment, which it uses only for its log messages.
   */
  private void startTimers(Calendar current) {

    Iterator iterator = timers.iterator();

    while (iterator.hasNext()) {

      DateSetTimer timer = (DateSetTimer)iterator.next();

      timer.startTimer(current);

    }
  }

  /**
   * Stops scheduler.
   */

  public void stop() {

    // pendingStart is null once the delayed start has fired, so only a still-pending one is
    // cancelled here.
    if (pendingStart != null) {

      pendingStart.cancel();
      pendingStart = null;

    }

    Iterator iterator = timers.iterator();

    while (iterator.hasNext()) {

      DateSetTimer timer = (DateSetTimer)iterator.next();

      timer.stopTimer();

    }

  }

  /**
   * For internal use only.
   */  
  private static class DateSetTimer  {
  
    public DateSetTimer(DateSet dateSet, IEventListener eventListener) {
  
      this.eventListener = eventListener;
  
      // Each timer gets the calendar fields below its own unit. Clearing them to their minimum
      // aligns a time to the start of that unit, e.g. the days timer moves 15:30 back to 00:00
      // before stepping. The millisecond timer has no lower fields, hence null.
      millisecondTimer = new ConstantRangeTimer(
        dateSet.getMillisecondRange(),  null, "milliseconds");
  
      secondTimer = new ConstantRangeTimer(
        dateSet.getSecondRange(), new int[]{Calendar.MILLISECOND}, "seconds");
  
      minuteTimer = new ConstantRangeTimer(
        dateSet.getMinuteRange(), new int[]{Calendar.SECOND, Calendar.MILLISECOND}, "minutes");
  
      hourTimer = new ConstantRangeTimer(
        dateSet.getHourRange(), new int[]{Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}, "hours");
  
      // Days, months and years step a calendar through RangeTimer, while hour and finer units use
      // ConstantRangeTimer, which measures its unit once and works by arithmetic.
      dayTimer = new RangeTimer(dateSet.getDayRange(), 
        new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,   Calendar.MILLISECOND}, "days");
  
      monthTimer = new RangeTimer(dateSet.getMonthRange(),
        new int[]{Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,   Calendar.SECOND,
                  Calendar.MILLISECOND}, "months");
  
      yearTimer = new RangeTimer(dateSet.getYearRange(),
        new int[]{Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,  Calendar.MINUTE,
                  Calendar.SECOND, Calendar.MILLISECOND}, "years");
  
      // setDescendant clears a timer's listener and setEventListener clears its descendant, so
      // each link holds one or the other and only the millisecond leaf holds the listener.
      yearTimer.setDescendant(monthTimer);
      monthTimer.setDescendant(dayTimer);
      dayTimer.setDescendant(hourTimer);
      hourTimer.setDescendant(minuteTimer);
      minuteTimer.setDescendant(secondTimer);
      secondTimer.setDescendant(millisecondTimer);
      millisecondTimer.setEventListener(this.eventListener);
    }
  
    /**
     * current affects only the log lines; the year timer reads the clock itself when started. A
     * time earlier than now, or -1, is logged as no events, and the past time is shown only when
     * it is not -1.
     */
    public void startTimer(Calendar current) {
  
      long time = findNextEventTime(current);
  
      if (time >= System.currentTimeMillis()) {
  
        logMessage("Next event will be generated at " + dateFormat.format(new Date(time)));
  
      }
      else {
  
        logMessage("No events will be generated");
  
        if (time != -1) {
  
          logMessage("Next event have to be generated at " + dateFormat.format(new Date(time)));
  
        }
  
      }
  
      yearTimer.startTimer();
  
    }
  
    public void stopTimer() {
  
      yearTimer.stopTimer();
  
    }
  
    /**
     * Returns startTime in milliseconds when its year lies within the year range, and -1
     * otherwise; startTimer only logs this value.
     */
    private long findNextEventTime(Calendar startTime) {
  
      Calendar result = (Calendar)startTime.clone();
      long millis = -1;
      long currentMillis = startTime.getTime().getTime();
  
      while (startTime.after(result)) {
  
        RangeTimer timer = yearTimer;
  
        while (timer != null) {
  
          int  value = result.get(timer.getRange().getFieldType());
  
          if (!timer.getRange().isInRange(value)) {
  
            currentMillis+= timer.getStartDelay(result);
  
          }
  
          timer = timer.getDescendant();
          result.setTime(new Date(currentMillis));
          result.getTime();
  
        }
  
        if (startTime.equals(result)) break;
      }
  
      if (yearTimer.getRange().isInRange(
        result.get(yearTimer.getRange().getFieldType()))) {
  
        millis = currentMillis;
  
      }
  
      return millis;
  
    }
  
    /**
     * Drives one calendar field by stepping a calendar. It schedules a one-shot task for the next
     * moment its field enters the range, and when that task fires, EventChecker re-arms it and
     * passes control down the chain.
     */
    private static class RangeTimer implements IEventListener {
  
      public RangeTimer(Range range, int[] clearFields) {
        this(range, clearFields, null);
      }
  
      public RangeTimer(Range range, int[] clearFields, String name) {
  
        this.timerName_ = name;
        this.clearFields = clearFields;
        this.range_ = range;
  
        // A relative range steps by its from value. An all range steps by 1, and this check comes
        // last, so it wins if both hold. Otherwise delta stays 0, which getStartDelay treats as 1.
        if (this.range_.isRelative()) {
  
          this.delta = this.range_.getFrom();
  
        }
  
        if (this.range_.isAll()) {
  
          this.delta = 1;
  
        }
  
      }
  
      public void setDescendant(RangeTimer descendant) {
  
        this.descendant_ = descendant;
        this.listener = null;
  
      }
  
      public void setEventListener(IEventListener eventListener) {
  
        this.listener = eventListener;
        this.descendant_ = null;
  
      }
  
      /**
       * An ancestor's EventChecker calls this, so a descendant restarts each time the coarser
       * field enters its range.
       */
      public void onEvent(Object sender) {
  
        startTimer();
  
      }
  
      public void startTimer() {
  
        logMessage("Starting timer " + timerName_);
        // Stopping first cancels this timer's earlier task and, if one existed, the chain below
        // it.
        stopTimer();
  
        // computing time to next event
  
        Calendar startTime = Calendar.getInstance();
        long startDelay = getStartDelay(startTime);
        int value = startTime.get(getFieldType());
  
        // is first event
  
        if ((range_.isAll() || range_.isInRange(value)) && !rescheduled) {
  
          // On a first start with the field already in range, an event fires at once so the
          // current period is not skipped. After rescheduleTimer sets rescheduled, only the next
          // occurrence is scheduled.
          scheduleTimer(System.currentTimeMillis(), 0);
  
        }
  
        // In this class, -1 comes back only for the years field, and then nothing further is
        // scheduled.
        if (startDelay >= 0) {
  
          scheduleTimer(startTime.getTime().getTime(), startDelay);
  
        }
  
        if (!isStarted()) {
  
          logMessage("Timer " + timerName_ + "failed to start");
  
        }
  
      }
  
      /**
       * The chain below is stopped only when this timer had a task.
       */
      public synchronized void stopTimer() {
  
        if (isStarted()) {
  
          logMessage("Stopping timer " + timerName_);
  
          task.cancel();
          task = null;
  
          if (descendant_ != null) {
  
            descendant_.stopTimer();
  
          }
  
        }
  
      }
  
      protected synchronized void scheduleTimer(long startTime, long startDelay) {
        scheduleTimer(startTime, startDelay, 0);
      }
  
      protected synchronized void scheduleTimer(long startTime, long startDelay, long intervalTime) {
  
        // Converts an absolute start into a delay from now. With startTime read 5 ms ago and
        // startDelay 1000, the task runs in 995 ms. A moment already past runs at once, as 0.
        long scheduledTime = startTime - System.currentTimeMillis() + startDelay;
  
        if (scheduledTime < 0) {
  
          scheduledTime = 0;
  
        }
  
        // Every firing goes through EventChecker, which decides between stopping and passing the
        // event down.
        task = new TimerTask() {
  
          protected void onTimerEvent() {
  
            eventChecker.onEvent(new Event(this));
  
          }
  
        };
  
        // A positive interval repeats the task at a fixed rate, as the hour and finer timers use.
        // Otherwise the task runs once and EventChecker re-arms it.
        if (intervalTime > 0)
          GlobalSystem.getTimer().scheduleAtFixedRate(task, scheduledTime, intervalTime);
        else
          GlobalSystem.getTimer().schedule(task, scheduledTime);
  
      }
  
      protected long getStartDelay(Calendar startTime) {
  
        long result = -1;
        int calendarField = startTime.get(getFieldType());
        Calendar computingTime = (Calendar)startTime.clone();
        long initialTimeValue  = computingTime.getTime().getTime();
        int delta = this.delta;
  
        if (delta == 0) {
  
          delta = 1;
  
        }
  
        // Non-relative ranges align to the start of the current unit first. On the 9th at 15:30
        // with a day-of-month range 10..12, clearing gives the 9th at 00:00 and one step gives the
        // 10th at 00:00. The delay is then 8.5 h, or 30,600,000 ms.
        if (!range_.isRelative()) {
  
          clearChildFields(computingTime);
  
        }
  
        computingTime.add(getFieldType(), delta);
  
        // event came to long time ago
  
        if ((getFieldType() == Calendar.YEAR) && 
            !range_.isInRange(computingTime.get(getFieldType()))) {
  
          // For the years field, a next year outside the range returns -1 at once instead of
          // stepping further.
          return -1;
  
        }
  
        while (!range_.isInRange(computingTime.get(getFieldType()))) {
  
          computingTime.add(getFieldType(), delta);
  
        }
  
        // The delay is measured from the unaligned start, so it already includes the alignment.
        result = computingTime.getTime().getTime() - initialTimeValue;
  
        return result;
  
      }
  
      /**
       * Runs when a task fires. A false result means the field has left the range, so EventChecker
       * stops this timer and its chain.
       */
      protected boolean checkCurrentDate() {
  
        Calendar now = Calendar.getInstance();
        boolean result = true;
        int currentValue  = now.get(getFieldType());
  
        if (range_.isInRange(currentValue) == false) {
  
          logMessage("Event came too late");
          result = false;
  
        }
  
        return result;
  
      }
  
      protected void rescheduleTimer() {
  
        // rescheduled is never reset, so every later start of this timer skips the immediate event
        // and waits for the next occurrence.
        rescheduled = true;
        stopTimer();
        startTimer();
  
      }
  
      /**
       * Sets each listed field to its calendar minimum. For the days timer, that sets hour,
       * minute, second and millisecond to 0; for the months timer, it also sets the day of month
       * to 1.
       */
      protected void clearChildFields(Calendar calendar) {
  
        if (clearFields != null) {
  
          for (int i = 0; i  <  clearFields.length; i++) {
  
            calendar.set(clearFields[i], calendar.getMinimum(clearFields[i]));
  
          }
  
        }
  
      }
  
      public final int getDelta() {
  
        return delta;
  
      }
  
      protected final int getFieldType() {
  
        return range_.getFieldType();
  
      }
  
      public final Range getRange() {
  
        return range_;
  
      }
  
      public final RangeTimer getDescendant() {
  
        return descendant_;
  
      }
  
      public final IEventListener getEventListener() {
  
        return listener;
  
      }
  
      protected final boolean isStarted() {
  
        return task != null;
  
      }
  
      private static class ScheduledTask extends TimerTask {
  
        public ScheduledTask(IEventListener listener, Object payload) {
  
          this.listener = listener;
          this.payload = payload;
  
        }
  
        protected void onTimerEvent() {
  
          listener.onEvent(payload);
  
        }
  
        private IEventListener listener = null;
        private Object payload = null;
  
      }
  
      class EventChecker implements IEventListener {
        public void onEvent(final Object sendingEvent) {
  
          if (!checkCurrentDate()) {
  
            stopTimer();
  
          }
          else {
  
            // The timer re-arms for its next occurrence before the hand-off, so the next period is
            // scheduled while the descendant or listener runs.
            rescheduleTimer();
  
            // The hand-off runs on a new thread, so the timer callback returns without waiting for
            // the descendant to start or the listener to finish.
            new Thread(new Runnable() {
  
              public void run() {
  
                // A non-leaf timer passes the event down; only the leaf, which holds the listener,
                // logs and delivers it.
                if (RangeTimer.this.descendant_ != null) {
  
                  RangeTimer.this.descendant_.onEvent(sendingEvent);
  
                }
                else {
  
                  if (listener != null) {
  
                    logMessage("event at " + dateFormat.format(new Date()));
                    listener.onEvent(sendingEvent);
  
                  }
  
                }
  
              }
  
            }, "Running scheduled task").start();
  
          }
  
        }
  
      }
  
      protected Range range_ = null;
      private int delta = 0;
      private EventChecker eventChecker = new EventChecker();
      private TimerTask task = null;
      private IEventListener listener = null;
      protected RangeTimer descendant_ = null;
      private int[] clearFields = null;
      private boolean rescheduled = false;
      protected String timerName_ = "";
  
    }
    
    /**
     * Serves the hour, minute, second and millisecond fields. Delays are computed from unitMillis,
     * and the task repeats at a fixed rate every repeatingDelay instead of being re-armed.
     */
    private static class ConstantRangeTimer  extends RangeTimer {
  
      public ConstantRangeTimer(Range range, int[] clearFields) {
  
        this(range, clearFields, null);
  
      }
  
      public ConstantRangeTimer(Range range, int[] clearFields, String name) {
  
        super(range, clearFields, name);
        // The calendar field is already initialized once super returns. unitMillis is measured by
        // adding one unit, 60,000 for minutes, and maxValue is the field's largest value, e.g. 59.
        // A relative minutes range from 5 gives delta 5 and a repeatingDelay of 300,000.
        maxValue = calendar.getMaximum(getFieldType());
        long time = calendar.getTime().getTime();
        calendar.add(getFieldType(), 1);
        unitMillis = calendar.getTime().getTime() - time;
  
        if (getDelta() != 0) {
  
          repeatingDelay = unitMillis * getDelta();
  
        }
  
        else {
  
          repeatingDelay = unitMillis;
  
        }
  
      }
  
      /**
       * Repeats come from the fixed-rate schedule, so EventChecker must not restart this timer.
       */
      protected void rescheduleTimer() {
  
        // do nothing
  
      }
  
      /**
       * Splices the direct descendant out of the chain. This timer links to the grandchild, or
       * takes the descendant's listener when the descendant is the leaf.
       */
      protected void excludeDescendant() {
  
        if (this.descendant_.getDescendant() != null) {
  
          setDescendant(this.descendant_.getDescendant());
  
        }
  
        else if (this.descendant_.getEventListener() != null) {
  
          setEventListener(this.descendant_.getEventListener());
  
        }
  
      }
  
      public long getRepeatingDelay() {
  
        return repeatingDelay;
  
      }
  
      public void startTimer() {
  
        logMessage("Starting timer " + timerName_);
  
        Calendar startTime = Calendar.getInstance();
  
        // The delay is taken from the moment read above, which is also the base passed to
        // scheduleTimer below.
        long startDelay = getStartDelay(startTime);
  
        stopTimer();

        if (startDelay  < 0) {
  
          return;
  
        }
  
        if (mergeDescendant==true) {
  
          if ((this.descendant_ != null) && (this.descendant_ instanceof ConstantRangeTimer)) {
  
            ConstantRangeTimer tmpTime = (ConstantRangeTimer)this.descendant_ ;
            Range tmpRange = tmpTime.getRange();
  
            if ((tmpTime.getDelta() != 0) || (range_.isAll() && (tmpTime.getDescendant() != null)) ) {
  
              // An all range over an all or relative descendant takes on the descendant's repeat.
              // For example, minutes all over seconds all repeats every 1,000 ms, and the seconds
              // timer is spliced out. mergeDescendant stays true here, so a later start can fold
              // in the next level as well.
              if (range_.isAll() && tmpRange.isAll()) {
  
                repeatingDelay = tmpTime.getRepeatingDelay();
                excludeDescendant();
  
                }
  
              else if (range_.isAll() && tmpTime.getRange().isRelative()) {
  
                repeatingDelay = tmpTime.getRepeatingDelay();
                excludeDescendant();
  
              }
  
            }
  
            else {
  
              // A fixed descendant range adds its own delay, counted from the moment this timer
              // would fire. At 8:10 with hours 9..9 and minutes 30..30, the hour delay is
              // 3,600,000 − 600,000 = 3,000,000 (9:00). The minute delay from 9:00 is 1,800,000,
              // so the event falls at 9:30, and this merge happens only once.
              Calendar descendantStartTime = (Calendar)startTime.clone();
                      descendantStartTime.setTime(new Date(startDelay + startTime.getTime().getTime()));
                long descendantTimerStartDelay = tmpTime.getStartDelay(descendantStartTime);
  
              if (descendantTimerStartDelay >= 0) {
  
                startDelay += descendantTimerStartDelay;
                excludeDescendant();
                mergeDescendant = false;
  
              }
  
            }
  
          }
  
        }
  
        long nextStartingTime = startTime.getTime().getTime();
  
        scheduleTimer(nextStartingTime, startDelay, getRepeatingDelay());
  
      }
  
      public long getStartDelay(Calendar startTime) {
  
        if (range_.isRelative() == true) {
  
          // A relative range always waits delta units, whatever the current value.
          return getDelta() * unitMillis;
  
        }
  
        long result = -1;
        int value = startTime.get(getFieldType());
  
        if (getRange().isInRange(value)) {
  
          return 0;
  
        }
  
        Calendar computingTime = (Calendar)startTime.clone();
        long initialTimeValue  = computingTime.getTime().getTime();
  
        if (!range_.isRelative()) {
  
          clearChildFields(computingTime);
  
        }
  
        // timeFix is the time already elapsed in the current unit; subtracting it makes the result
        // land on a unit boundary.
        long timeFix = initialTimeValue - computingTime.getTime().getTime();
        long contextTime = computingTime.getTime().getTime();
        int from = getRange().getFrom();
  
        if (value < from) {
  
          result = (from - value) * unitMillis - timeFix;
  
        }
  
        else {
  
          // Past from, the count wraps through maxValue. For minutes from 10 at 12:50:20, the
          // count is 10 + 59 − 50 + 1 = 20 units. That gives 1,200,000 − 20,000 = 1,180,000 ms,
          // which lands on 13:10:00.
          result = (from + maxValue - value + 1) * unitMillis - timeFix;
  
        }
  
        return result;
  
      }
  
      private Calendar calendar = Calendar.getInstance();
      private long repeatingDelay = 0;
      private long unitMillis = 0;
      private long maxValue = 0;
      private boolean mergeDescendant = true;
  
    }

    /**
     * yearTimer is the chain's only entry point for start and stop.
     */
    private RangeTimer millisecondTimer = null;
    private RangeTimer secondTimer = null;
    private RangeTimer minuteTimer = null;
    private RangeTimer hourTimer = null;
    private RangeTimer dayTimer = null;
    private RangeTimer monthTimer = null;
    private RangeTimer yearTimer = null;
    private IEventListener eventListener;

    // for logging purposes

    private static DateFormat dateFormat = new SimpleDateFormat("yyyy MMM d HH:mm:ss.SSS z");
    
  }
  
  private static void logMessage(String message) {

    // Output is written only while debugEnabled is set, and every line carries the same prefix.
    if (debugEnabled) {

      GlobalSystem.getLogFacility().debug().write("Scheduler: " + message);

    }

  }

  /**
   * Gets associated schedule.
   * @return scheduler's schedule
   */

  public Schedule getSchedule() {

    return schedule;

  }

  /**
   * Gets scheduler's start delay.
   * @return scheduler's start delauy
   */

  public long getStartDelay() {

    return startDelay;

  }

  /**
   * Holds one DateSetTimer per valid DateSet, built in the constructor and reused by each start()
   * and stop().
   */
  private List timers = new ArrayList();
  private IEventListener eventListener = null;
  private long startDelay = 0;
  /**
   * Set only between a start() with a positive delay and either that task firing or stop().
   */
  private TimerTask pendingStart = null;
  private static boolean debugEnabled = false;
  private Schedule schedule = null;

}
