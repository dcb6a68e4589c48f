/*
 * Represents a daily time-of-day window and tests whether a millisecond timestamp falls inside it.
 * parse adds the local zone ID to any bound that has no space-separated zone. It converts each
 * bound to epoch milliseconds and keeps only its offset within a 24-hour day. isTimeInInterval
 * reduces the tested time the same way and compares it with the bounds. If the start is later than
 * the end, the window wraps past midnight; if the bounds are equal, it covers the whole day. The
 * volatile enabled flag makes a change visible to other threads, and while it is false no time
 * matches.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.StringConvertUtilityFunctions;

import java.io.Serializable;

class AliveWatcherTimeInterval implements Serializable {

   private static final long serialVersionUID = -119400188847574994L;
   String startTime_;
   String endTime_;
   long startTimeInGMT_;
   long endTimeInGMT_;   
   private volatile boolean enabled = true;

   private AliveWatcherTimeInterval(String startTime, String endTime, long startTimeInGMT, long endTimeInGMT) {
      startTime_ = startTime;
      endTime_ = endTime;
      startTimeInGMT_ = startTimeInGMT;
      endTimeInGMT_ = endTimeInGMT;
   }

   public boolean isTimeInInterval(long time) {
      if (!isEnabled())
         return false;
      long timeInGMT = normalizeToDay(time);
      // Example: start 22:00 (79200000) and end 02:00 (7200000) give start > end, so 23:30 and
      // 01:00 match through the OR, while 12:00 does not.
      if (startTimeInGMT_ < endTimeInGMT_)
         return startTimeInGMT_ <= timeInGMT && timeInGMT <= endTimeInGMT_;
      else if (startTimeInGMT_ > endTimeInGMT_)
         return startTimeInGMT_ <= timeInGMT || timeInGMT <= endTimeInGMT_;
      else
         return true;
   }

   public static String timeToStr(long time) {
      time = normalizeToDay(time);
      // Hours come from the day offset, so they run from 0 to 23 and are not zero-padded, while
      // minutes and seconds are padded: 3723000 ms gives "1:02:03".
      long hour = time / 1000 / 60 / 60;
      long min = (time / 1000 / 60) % 60;
      long sec = (time / 1000) % 60 % 60;

      return hour + ":"
         + ((min < 10) ? "0" + min : min) + ":"
         + ((sec < 10) ? "0" + sec : sec);
   }

   @Override
   public String toString() {
      return "AliveWatcherTimeInterval[" + startTime_ + " - " + endTime_ + " -> "
         + timeToStr(startTimeInGMT_) + " GMT - " + timeToStr(endTimeInGMT_) + " GMT]";
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }
   private static final long normalizeToDay(long pTimeInMillis) {
      // Java's % keeps the sign of the dividend, so a negative input leaves a negative remainder;
      // the loop adds one day until it lies in 0..86399999, turning -1000 into 86399000.
      long res = pTimeInMillis % (24 * 60 * 60 * 1000);
      while (res < 0)
         res += 24 * 60 * 60 * 1000;
      return res;
   }

   public static AliveWatcherTimeInterval parse(String startTime, String endTime)
      throws Exception {
      boolean warn1 = false;
      boolean warn2 = false;
      String startTimeWithZone = startTime;
      String endTimeWithZone = endTime;
      // Any space in the bound is taken to mean a zone is already given.
      if (startTimeWithZone.indexOf(' ') < 0) {
         startTimeWithZone = startTimeWithZone + " " + GlobalSystem.getLocalTimeZone().getID();
         warn1 = true;
      }
      if (endTimeWithZone.indexOf(' ') < 0) {
         endTimeWithZone = endTimeWithZone + " " + GlobalSystem.getLocalTimeZone().getID();
         warn2 = true;
      }

      if (warn1 || warn2) {
         GlobalSystem.getLogFacility().warning().write("No timezone is specified. "
            + "Assuming local timezone: " + startTimeWithZone + ", " + endTimeWithZone + "");
      }
      long start = StringConvertUtilityFunctions.stringToTime(startTimeWithZone).getTimeInMillis();
      long end = StringConvertUtilityFunctions.stringToTime(endTimeWithZone).getTimeInMillis();
      // Only the time of day is kept; the date from the parsed string is dropped.
      start = normalizeToDay(start);
      end = normalizeToDay(end);
      // The constructor receives the strings as given, without the added zone, so toString shows
      // the user's input next to the GMT times.
      return new AliveWatcherTimeInterval(startTime, endTime, start, end);
   }
}
