package com.zalrizo.util.defaulting.rules.schedule;

import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.rules.IDefaulterRule;

import java.util.Date;

/**
 * A defaulter rule that runs on a schedule.
 */
public interface IScheduledDefaulterRule extends IDefaulterRule {
  /**
   * Returns true if this scheduled rule has a floating start time.
   */
  public boolean isFloatingStartTime();
  /**
   * Returns the next start time of this rule.
   */
  public Date getNextStartTime();
  /**
   * Returns the next start time of this rule for the given data.
   */
  public Date getNextStartTime(IDefaulterDataProvider dataProvider);
  /** 
   * Returns the interval between neighboring runs in milliseconds.
   */
  public long getPeriodInMsec();
}
