/*
 * Runs its rules once a day at a fixed time of day read from XML. initialize reads the time
 * attribute, an optional timeZone and an optional filter expression, which becomes the rule's
 * condition. It then parses the time to milliseconds within a day and shifts it by the zone
 * offset, so timeOnly_ holds that time of day on the UTC clock. getNextStartTime turns timeOnly_
 * into the next absolute moment, and the period is fixed at one day.
 */
package com.zalrizo.util.defaulting.rules.schedule;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.rules.DefaulterRule;
import com.zalrizo.util.defaulting.rules.IDefaulterRule;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleExpressionCondition;
import com.zalrizo.util.xml.XMLData;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduledDefaulterRule extends DefaulterRule implements IScheduledDefaulterRule {
  private static final String LOCAL_ZONE_ID = "local";
  private static final String LOCAL_ZONE_BRACKETED_ID = "<" + LOCAL_ZONE_ID + ">";

  private String timeDescription;
  protected long timeOnly_; // time of day in milliseconds, adjusted by the time zone offset
  
  public ScheduledDefaulterRule() {
    super("scheduled defaulter rule");
  }
  
  public void initialize(XMLData rule) throws DefaulterException {
    String time = rule.getAttributeStringValue("time");
    String timeZone = rule.getAttributeStringValue("timeZone", null); // local time zone is used when absent
    String filter = rule.getAttributeStringValue("filter", null);
    
    if (filter != null) {
      setCondition(new DefaulterRuleExpressionCondition(filter, false));
    }
    
    timeDescription = time + (timeZone != null ? " (" + timeZone + ")" : "");
    timeOnly_ = adjustTime(parseTime(time, timeZone), timeZone);
  }

  /**
   * Takes the remainder by 86400000 so only the time within a day is kept; an unparsable time is
   * logged and becomes 0, that is midnight. The zone is applied later, in adjustTime.
   */
  protected long parseTime(String time, String timeZone) {
    try {
      Calendar parsedTime = StringConvertUtilityFunctions.stringToTime(time);
      return parsedTime.getTimeInMillis() % 86400000L;
    } catch (ParseException e) {
      GlobalSystem.getLogFacility().error().write(e);
      return 0;
    }
  }

  protected long adjustTime(long time, String timeZone) {
    long now = System.currentTimeMillis();
    // Today's UTC midnight plus the time serves only as the moment at which the zone offset is
    // read, so the offset in force today is used.
    long dateBased = time + now - now % 86400000L;
    TimeZone zone = isLocalZone(timeZone) ? GlobalSystem.getLocalTimeZone() : UtilityFunctions.getTimeZone(timeZone);
    
    // Subtract the zone offset valid for today
    long adjusted = time - zone.getOffset(dateBased);
    // Example: 01:00 (3600000) in a zone at +2 hours gives -3600000, which becomes 82800000, i.e.
    // 23:00 UTC; 09:00 in that zone gives 25200000 directly.
    if (adjusted < 0) { // keep the result non-negative
      adjusted += 86400000L;
    }
    
    return adjusted;
  }

  /**
   * A missing zone, "local" and "<local>" all mean the system's local zone.
   */
  private static boolean isLocalZone(String timeZone) {
    return timeZone == null || timeZone.equals(LOCAL_ZONE_ID) || timeZone.equals(LOCAL_ZONE_BRACKETED_ID);
  }

  @Override
  public boolean isFloatingStartTime() {
    return false;
  }
  
  @Override
  public Date getNextStartTime() {
    return getTodayTime(timeOnly_);    
  }

  /** Returns today's moment for the given time of day if it is not yet past; otherwise the same time tomorrow */
  protected static Date getTodayTime(long timeOfDay) {
    long now = System.currentTimeMillis();
    
    long dateBased;
    // Starts one day before today's UTC midnight plus the time of day and steps a day at a time
    // until it is not before now. Example: at 10:00 UTC with 07:00, it tries yesterday 07:00, then
    // today 07:00, and returns tomorrow 07:00.
    for (dateBased = timeOfDay + now - 86400000L - now % 86400000L;
         dateBased < now;
         dateBased += 86400000L);
    
    return new Date(dateBased);
  }
  
  @Override
  public Date getNextStartTime(IDefaulterDataProvider dataProvider) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getPeriodInMsec() {
    return 24 * 60 * 60 * 1000; // 1 day
  }
  
  @Override
  public String toString(String indent) {
    StringBuilder res = new StringBuilder(indent + " At " + timeDescription + " " + (getCondition() != null ? getCondition() : "unconditionally") + "\n");
    
    int ruleCount = getRuleCount();
    for (int i = 0; i < ruleCount; i++) {
      IDefaulterRule rule = getRuleAt(i);
      // Nested DefaulterRule objects render their own subtree four spaces deeper; other rules
      // print their plain text behind the same indent.
      res.append(rule instanceof DefaulterRule ? ((DefaulterRule) rule).toString(indent + "    ") : (indent + "    " + rule));
      res.append("\n");
    }
    
    int actionCount = getActionCount();
    for (int i = 0; i < actionCount; i++) {
      res.append(indent).append("  ").append(getActionAt(i)).append("\n");
    }
    
    return res.toString();
  }
}
