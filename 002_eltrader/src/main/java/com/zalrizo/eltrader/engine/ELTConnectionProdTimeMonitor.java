package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.mbean.StandardEngine;
import com.zalrizo.eltrader.engine.util.ELTTimeFrames;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;

import javax.management.Notification;

/**
 * Notifies about connection status at the boundaries of production time frames.
 */
public class ELTConnectionProdTimeMonitor 
{
  private static final String CONNECTED_PREFIX = "CONNECTION CONNECTED: ";
  private static final String DISCONNECTED_PREFIX = "CONNECTION DISCONNECTED: ";
  private static final String REASON_SEPARATOR = ". Reason: ";

  
  private final StandardEngine.IStatusWithinProdTimeNotifier notifier;
  
  private ConnectionChecker connectionChecker;
  private ELTTimeFrames prodTimeFrames;
  private final String name;
  
  public ELTConnectionProdTimeMonitor( StandardEngine.IStatusWithinProdTimeNotifier notifier, String name )
  {
    this.notifier = notifier;
    this.name = name;
  }

  /**
   * Notes the new production frames on the object and makes the object immediately 
   * reschedule the next update to match the new frames.
   * 
   * @param prodTimeFrames New production time frames to use for monitoring.
   */
  public void setProdTimeFrames( ELTTimeFrames prodTimeFrames )
  {
    this.prodTimeFrames = prodTimeFrames;
    rescheduleCheck();
  }

  /**
   * Notes whether the object is currently within production time frames.
   * 
   * @return Set whether the current time is within production time frame boundaries.
   */
  public boolean isTimeWithinFrames()
  {
    if(prodTimeFrames != null)
    {
      return prodTimeFrames.isTimeWithinFrames( System.currentTimeMillis() );
    }
    else
    {
      return false; 
    }
  }
  
  /**
   * Creates status string based on connection status and reason for disconnection.
   * @param name   Connection name.
   * @param connected   Indicates connection status. 
   * @param reason   Disconnection reason.
   * @return Status string
   */
  public String createMessage( String name, boolean connected, String reason )
  {
    StringBuilder msg = new StringBuilder();

    msg.append( connected ? CONNECTED_PREFIX : DISCONNECTED_PREFIX );
    msg.append( name );
    
    if ( reason != null )
    {
      msg.append( REASON_SEPARATOR );
      msg.append( reason );
    }

    return msg.toString();
  }

  /**
   * Sets up the timers so that the object function will be called when the next time boundary occurs.
   * If there are no time boundaries in the future defined by the object's production frames, no timers 
   * are rescheduled (so the object is basically "shut down").
   */
  private void rescheduleCheck()
  {
    // An existing timer is cancelled first so that only one checker stays scheduled per monitor.
    boolean firstSchedule = ( connectionChecker==null );
    if ( !firstSchedule ) connectionChecker.cancel();

    long nextAt = getNextCheckTime();
    // Long.MAX_VALUE means no future boundary, either because no frames are set or because
    // getClosestTime found none.
    if ( nextAt != Long.MAX_VALUE )
    {
      long delay = nextAt - System.currentTimeMillis();
      // A boundary already in the past is checked at once rather than being scheduled with a
      // negative delay.
      if ( delay < 0 ) delay = 0;
      connectionChecker = new ConnectionChecker();
      GlobalSystem.getTimer().schedule( connectionChecker, delay );
    }
    else
    {
      // Even with no future boundary, the very first call still runs one immediate check so that
      // the current status is sent once. Later calls leave nothing scheduled.
      if ( firstSchedule )
      {
        connectionChecker = new ConnectionChecker();
        GlobalSystem.getTimer().schedule( connectionChecker, 0  );
      }
    }
  }


  /**
   * Returns the next time value when a boundary on the production frame occurs. 
   * 
   * @return Next time value
   */
  private long getNextCheckTime()
  {
    if(prodTimeFrames != null)
    {
      long time = System.currentTimeMillis(); 
      return prodTimeFrames.getClosestTime( time );
    }
    else
    {
      return Long.MAX_VALUE;
    }
  }
  
  /**
   * Timer task that is called upon on the edges of production frames. 
   */
  private class ConnectionChecker extends TimerTask
  {
    /**
     * Every run sends the current status and then schedules the next boundary, so the checks
     * continue from one boundary to the next until none remain.
     */
    protected void onTimerEvent()
    {
      if(notifier != null)
      {
        // The returned notification is sent as is; whether it may be null depends on the notifier.
        Notification notification = notifier.checkStatusWithinProdTime( false, null );
        notifier.sendNotification( notification );
      }
      
      rescheduleCheck();
    }
  }


  /**
   * @return notifier
   */
  protected StandardEngine.IStatusWithinProdTimeNotifier getNotifier()
  {
    return notifier;
  }

  /**
   * @return name
   */
  protected String getName()
  {
    return name;
  }

  public String toString()
  {
    return getClass().getSimpleName() + '[' + getName() + " on " + prodTimeFrames + " with " + getNotifier() + ']';
  }
}
