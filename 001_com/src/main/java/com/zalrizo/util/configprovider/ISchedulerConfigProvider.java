package com.zalrizo.util.configprovider;

import java.util.Iterator;

/**
 * Supplies the DateSets used for scheduling and the delay before the schedule starts.
 */
public interface ISchedulerConfigProvider
{
   /**
    * return an iterator that returns dates <code>DateSet</code>
    * matched in the corresponding date scheduling is done
    */
   Iterator getDateSetIterator();
   
   
   /**
    * configures the point of time when the Scheduler starts to calc the 
    * first matching point of time.
    * @return 0 means starting immediately otherwise the amount of msecs to wait % 
    */
   long getStartDelay();
} // end of ISchedulerConfigProvider interface definition
