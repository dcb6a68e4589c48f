/*
 * Passive sample component whose only work is returning the context clock's current nanosecond
 * reading.
 */
package com.zalrizo.componentrunner.sample;

import com.zalrizo.componentrunner.CRAbstractPassiveComponent;
import com.zalrizo.componentrunner.ICRContext;

final class CRSamplePassiveComponent extends CRAbstractPassiveComponent {
  
  public long call(ICRContext ctx) {
    return ctx.getClock().nowNanos();
  }
}
