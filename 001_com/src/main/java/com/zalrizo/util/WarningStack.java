package com.zalrizo.util;

import com.zalrizo.util.log.ILogger;

/**
 * Class to be used as a warning stack.  Initially, the stack top occurrence
 * will be logged.  After the number of occurrences since the last warning
 * exceeds the threshold, the stack will be logged again and the next threshold
 * will be set by multiplying the previous threshold by the growth factor.
 *
 */
public class WarningStack
{
   /**
    * Logs to the global warning logger; defaults are interval 100, growth factor 10.
    */
   private ILogger logger = GlobalSystem.getLogFacility().warning();
   private int initialInterval = 100;
   private int growthFactor = 10;
   
   private int interval;
   private int nextThreshold;
   private int warningCount;
   
   /**
    * Create a <code>WarningStack</code> with defaults for initial interval and the
    * growth factor.
    */
   public WarningStack()
   {
      reset();
   }

   /**
    * Create a <code>WarningStack</code> with the given initial interval and the
    * growth factor.
    *
    * @param initialInterval        Starting interval value
    * @param growthFactor           Growth factor to increase the threshold as a proportion of itself
    */
   public WarningStack(int initialInterval, int growthFactor)
   {
      this.initialInterval = initialInterval;
      this.growthFactor = growthFactor;
      reset();
   }

   /**
    * Increment the stack and report/log the warning stack, if appropriate.
    *
    * @return                       <code>true</code>, if the warning stack was logged
    */
   public boolean increment()
   {
      boolean warned = false;
      ++warningCount;
      // Logs on every multiple of the current interval. Example with defaults: logs at 100, 200
      // and so on to 1000; from then every 1000 up to 10000, then every 10000.
      if ((warningCount % interval) == 0)
      {
         Exception ex = new Exception("Warning stack (" + warningCount + ")");
         StackTraceElement[] ste = ex.getStackTrace();
         // Drops this method's own frame so the trace starts at the caller.
         StackTraceElement[] newste = new StackTraceElement[ste.length-1];
         System.arraycopy(ste, 1, newste, 0, ste.length-1);
         ex.setStackTrace(newste);
         logger.write(ex);
         warned = true;
      }
      // Checked after logging, so the count that reaches the threshold still logs under the old
      // interval.
      if (warningCount >= nextThreshold)
      {
         interval = nextThreshold;
         nextThreshold *= growthFactor;
      }
      return warned;
   }
   
   /* 
    * Reset the warning stack to the initial values.
    */
   public void reset()
   {
      warningCount = 0;
      interval = initialInterval;
      // A zero interval would make the modulo in increment throw; the product can overflow for
      // large inputs.
      nextThreshold = interval * growthFactor;
   }
}
