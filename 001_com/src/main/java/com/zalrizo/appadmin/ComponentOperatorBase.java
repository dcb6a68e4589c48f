/*
 * Implements the process side of the AppAdmin link for a component operator. Configuration flags
 * read in the constructor are sent to AppAdmin by register(), and the reply supplies the handle,
 * the numeric id and the ping termination interval. setProcessIsReady() then reports readiness,
 * starts the scheduled commands matching that handle and starts a ping watchdog. Each ping() call
 * records the time of the latest ping under pingLock_, while a chain of PingTerminationTask runs
 * on a daemon timer; each task checks that time and schedules the next. register() must run before
 * the handle-dependent steps, because getHandle() stays null until AppAdmin answers.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.configprovider.ComponentOperatorConfigProvider;
import com.zalrizo.appadmin.schedule.ScheduledCommand;
import com.zalrizo.appadmin.schedule.ScheduledCommandList;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandConfigProvider;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandListConfigProvider;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.recovery.IRecoveryNotificationHandler;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.Iterator;
import java.util.Timer;

/**
 * Base class implementation for IComponentOperator interface.
 * 
 */
abstract public class ComponentOperatorBase implements IComponentOperator
{
  private final String componentOperatorLabel = "componentOperator";

  /**
   * Heading logged with the termination message when a ping timeout is reported without
   * terminating the process.
   */
  public final static String FAILURE_LOG_STRING  = "Pinger failure";
  
  private boolean watched_ = true;
  private boolean handleCommands_ = true;
  private boolean useDefault_ = true;
  private IScheduledCommandListConfigProvider scheduledCommandListConfigProvider_ = null;
  private ScheduledCommandList scheduledCommands_ = new ScheduledCommandList();
  private int numericId = 0;
  private boolean processHealthy_ = true;
  
  

  private boolean generateUniqueProcessHandle_ = false;
  
  private boolean exitEnabled_;
  
  private String             handle_;

  private boolean            pingTerminationActive_;
  private long               pingTerminationInterval_;
  private boolean            terminateOnPingFailure_;
  
  /**
   * Starts true. handlePingTermination clears it after a timeout, and ping() ORs the health flag
   * back in, so a timeout is logged once until a ping arrives while the process is healthy.
   */
  private volatile boolean   pingFailed_             = true;

  /**
   * Wall-clock time of the latest ping; ping() writes it and PingTerminationTask reads it, both
   * under pingLock_.
   */
  protected long timeOfLastPing_;

  /**
   * Guards timeOfLastPing_, pingTerminationInterval_ and pingTerminationActive_ across ping calls,
   * setProcessIsReady and the timer thread.
   */
  private Object pingLock_ = new Object();

  /**
   * Latest reply from AppAdmin. The recovery handler replaces it from another thread, and volatile
   * makes the new reference visible to readers.
   */
  private volatile XMLData registrationResultData_ ;

  /**
   * Daemon timer, so pending checks do not keep the JVM alive; every PingTerminationTask in the
   * chain runs on this one thread.
   */
  private Timer pingTerminationTimer_ = new Timer( "Ping termination timer" , true );

  /**
   * Fallback limit, in milliseconds, for the difference between server and local clocks when the
   * system property is absent or invalid.
   */
  private static final long defaultAllowableDesynchronizationTime = 5000l;
  private static final String allowableDesynchronizationProperty = "allowableProcessDesynchronizationTime";

  
  /**
   * Copies all flags from the config provider once. Later changes to the provider are not seen; of
   * these flags, only exitEnabled_ can change afterwards, through setExitEnabled.
   */
  public ComponentOperatorBase( ComponentOperatorConfigProvider theCfgProvider )
  {
    watched_ = theCfgProvider.getPingByAppAdmin();
    terminateOnPingFailure_ =theCfgProvider.shouldBeTerminated();
    handleCommands_ = theCfgProvider.getHandleCommands();

    useDefault_ = theCfgProvider.getUseDefault();
    generateUniqueProcessHandle_ = theCfgProvider.getGenerateUniqueProcessHandle();

    //load command list from descriptor
    scheduledCommandListConfigProvider_ = theCfgProvider.getScheduledCommandListConfigProvider();
   
    exitEnabled_ = theCfgProvider.getExitEnabled();  

  } //ctor

  /**
   * Called on each AppAdmin ping. A non-null pingData overwrites the termination interval. A
   * positive interval starts the watchdog chain if none is running, while zero or less marks it
   * inactive. Example: a first ping with interval 30000 schedules a check 30 s later, and later
   * pings only refresh timeOfLastPing_.
   */
  public boolean ping(PingDataContainer pingData)
  {
    if(ComponentOperatorWatcher.PingLoggingEnabled_)
    {
      GlobalSystem.getLogFacility().debug().write("Process is being pinged by AppAdmin");
    }
    
    synchronized( pingLock_ )
    {
      if(null != pingData){pingTerminationInterval_=pingData. getPingTermintationInterval();}
      if(!pingTerminationActive_ && 0 < pingTerminationInterval_)
        {startCheckingForPingTermination();}
      else if(0 >= pingTerminationInterval_) {pingTerminationActive_ = false; }
      timeOfLastPing_ = System.currentTimeMillis();
    }
    if(ComponentOperatorWatcher.PingLoggingEnabled_)
    {
      GlobalSystem.getLogFacility().debug().write("Ping processing has been completed: "+
        "timeOfLastPing_ = "+timeOfLastPing_+"; pingTerminationInterval_ = "+pingTerminationInterval_);
    }
   
    // Returns the flag ORed with the health flag. After a timeout clears it, a ping while healthy
    // sets it true again, but an unhealthy process keeps returning false.
    pingFailed_|=isProcessHealthy();
    return pingFailed_;
  }
  
  public boolean isProcessHealthy(){return processHealthy_;}
  
  public void setProcessIsHealthy(boolean isEnable){processHealthy_ = isEnable;}
  
  
  public void setScheduledCommands(ScheduledCommandList commands)
  {
    scheduledCommands_ = commands;
  }

  /**
   * Returns a ScheduledCommandList.
   */
  public ScheduledCommandList getScheduledCommands()
  {
    return scheduledCommands_;
  }
  
  

  public boolean getExitEnabled()
  {
    return exitEnabled_;
  }
  
  public void setExitEnabled(boolean theExitEnabled)
  {
    exitEnabled_=theExitEnabled;
  }

  /**
   * Does nothing when default registration is off. Otherwise it builds a ComponentOperatorData
   * from the local flags, registers it, and takes the numeric id, handle and ping interval from
   * the reply. Any exception is logged and terminates the process with status 1.
   */
  public void register()
  {
    if(!useDefault_)return;

    try
    {
      final  IAppAdmin aap = GlobalSystem.getAppAdmin();
      final ComponentOperatorData aComponentOperData = new ComponentOperatorData(( String )null);

      // The recovery reference is sent only when a recovery registry exists.
      if(null != RecoverySystem.getNotificationHandlerRegistry())
        {aComponentOperData.setRecoveryRef(RecoverySystem.getNotificationHandlerRegistry().getRecoveryRef());}

      aComponentOperData.setHostName(getHostName());
      aComponentOperData.setUserId(GlobalSystem.getSystemUserId());
      aComponentOperData.setWatched(watched_);
      aComponentOperData.setTerminateOnPingFailure(terminateOnPingFailure_);
      aComponentOperData.setHandleCommands(handleCommands_);
      aComponentOperData.setName(getName());
      aComponentOperData.setType(getType());
      aComponentOperData.setShouldGenerateUniqueProcessHandle(generateUniqueProcessHandle_);
      aComponentOperData.setBackendComponent(isBackendComponent());
      aComponentOperData.setInitializationStartTime( getInitializationStartTime() );
      
      if(EventService.getEventBroker()!=null){aComponentOperData.setEventBrokerId(EventService.getEventBroker().getName());}
      
      
      // With no AppAdmin available nothing is registered, and the handle stays null.
      if(null != aap)
      {
        XMLData registrationData = aComponentOperData.toXMLData();
        registrationResultData_ = aap.registerComponentOperator(this, registrationData);

        int numericIdvalue = registrationResultData_.getAttributeIntegerValue(ComponentOperatorData.CFG_NUMERIC_ID );
        // Writes the assigned id back into the request, so the recovery handler below re-sends it
        // with that id.
        registrationData.setAttributeValue(ComponentOperatorData.CFG_NUMERIC_ID, numericIdvalue );
        setNumericId(numericIdvalue);
        handle_ = registrationResultData_.getAttributeStringValue(ComponentOperatorData.CFG_HANDLE, null);
        // Must follow the handle assignment, because configured commands are matched against
        // getHandle().
        addConfiguredScheduledCommands();
        // Keeps the current interval when the reply lacks the attribute.
        pingTerminationInterval_ = registrationResultData_.getAttributeLongValue(
          "pingTerminationInterval", pingTerminationInterval_);
        checkDesynchronization( aap.getServerTime() );

        // The recovery callback is installed only when the AppAdmin object is not a local AppAdmin
        // instance.
        if(null != RecoverySystem.getNotificationHandlerRegistry()
          &&( ! ( aap instanceof AppAdmin)))
        {
          RecoverySystem.getNotificationHandlerRegistry().register("AppAdmin"
            , new IRecoveryNotificationHandler()
          {
            // Re-registers with the same request data, stores the new reply and reports readiness
            // under the process handle. A connection failure is only logged.
            public final void onRecovery()
            {
              try
              {
                registrationResultData_ = GlobalSystem.getAppAdmin().recoverComponentOperator(
                  ComponentOperatorBase.this, registrationData);
                GlobalSystem.getLogFacility().warning().write(
                 "Component operator recovering using "+registrationData );
                setComponentIsReady(GlobalSystem.getProcessHandle(), null);
              }
              catch(CannotConnectException cce)
              {
                GlobalSystem.getLogFacility().error().write(cce);
              }
            }
          });
        }
      }

    }catch(Exception ex)
    {
      GlobalSystem.getLogFacility().error().write( ex );
      GlobalSystem.terminate( 1 );
    }
  }

protected long getInitializationStartTime()
{
  return GlobalSystem.getInitializationStartTime();
}

/**
 * A process counts as backend when no view configuration is present.
 */
protected boolean isBackendComponent()
{
  return ! GlobalSystem.isViewConfigurationPresent();
}


protected String getHostName()
{
  return GlobalSystem.getHostName();
}


/**
 * Only logs. For example, a server time of 12000 against a local 4000 gives an 8000 ms delta,
 * which is above the 5000 default, so an error is written.
 */
private void checkDesynchronization( long theServerTime)
{
  long aTimeStampDiff = Math.abs( theServerTime - System.currentTimeMillis() );
  if( aTimeStampDiff > getAllowableDesynchronizationTime() )
  {
    GlobalSystem.getLogFacility().error().write( 
      "The allowable process desynchronyzation time was exceeded! Process desynchronization delta is "+aTimeStampDiff+" ms." );
  }
}

/**
 * Reads the limit from a system property on every call. Null or empty gives 5000, and "2000" gives
 * 2000. "0", "-5" or "abc" log a warning and fall back to 5000.
 */
private long getAllowableDesynchronizationTime()
{
  String aSystemPropertyStringValue = System.getProperty( allowableDesynchronizationProperty );
  if( aSystemPropertyStringValue == null || aSystemPropertyStringValue.isEmpty() )return defaultAllowableDesynchronizationTime;
  long aPropertyNumbericValue;
  try
  {
    aPropertyNumbericValue = Long.valueOf(aSystemPropertyStringValue);
    if(aPropertyNumbericValue>0){return aPropertyNumbericValue;}
    GlobalSystem.getLogFacility().warning().write("Incorrect value \""+aPropertyNumbericValue+"\" of parameter "+allowableDesynchronizationProperty+"! Should be positive integer value in millisecods.");
  }
  catch(NumberFormatException exc){GlobalSystem.getLogFacility().warning().write("Incorrect value \""+aSystemPropertyStringValue+"\" of parameter "+allowableDesynchronizationProperty+"! Should be positive integer value in millisecods.");}
  return defaultAllowableDesynchronizationTime;
}


  public XMLData getRegistrationResultData()
  {
    return registrationResultData_;
  }

  /**
   * Keeps the configured scheduled commands whose operator handle equals this operator's handle,
   * which is known only once AppAdmin has replied to the registration.
   */
  private void addConfiguredScheduledCommands()
  {
    // Nothing is added before a handle exists or when no command list is configured.
    if(scheduledCommandListConfigProvider_ == null || getHandle() == null) return;
    Iterator itr = scheduledCommandListConfigProvider_.getIterator();
    while(itr.hasNext())
    {
      IScheduledCommandConfigProvider aProvider = (IScheduledCommandConfigProvider) itr.next();
      // A provider that fails to build a command is logged and skipped, so the others still load.
      try
      {
        if(getHandle().equals(aProvider.getComponentOperatorHandle()))
          {scheduledCommands_.addScheduledCommand(new ComponentOperatorScheduledCommand(aProvider, this));}
      }
      catch(Exception ex){GlobalSystem.getLogFacility().error().write( ex );}
    }
  }

  /**
   * Unregisters ComponentOperator from AppAdmin.
   */
  public void unregister()
  {

    IAppAdmin aap = GlobalSystem.getAppAdmin();
    try
    {
      String aH = getHandle();
      // Sends the current handle even when it is null; errors are only logged.
      if( aap != null ) aap.unregisterComponentOperator(aH);
    }
    catch(Exception e){GlobalSystem.getLogFacility().error().write( e );}
  }

  /**
   * Runs in order: readiness notice, scheduled command start, then watchdog start under the same
   * rules as ping(). So a process that is never pinged still times out once registration has
   * supplied a positive interval.
   */
  public void setProcessIsReady()
  {
    try {setComponentIsReady(getHandle(), null);} catch(Exception e){GlobalSystem.getLogFacility().error().write( e );}
    startScheduledCommands();

    synchronized( pingLock_ )
    {
      if(!pingTerminationActive_ && 0 < pingTerminationInterval_)
        {startCheckingForPingTermination();}
      else if(0 >= pingTerminationInterval_) {pingTerminationActive_ = false; }
    }
  }
  
  public void setComponentIsReady(String aHandle, XMLData aData)
  {
    try
    {
      IAppAdmin aap = GlobalSystem.getAppAdmin();
      if(null != aap){aap.notifyComponentOperatorIsReady(aHandle, aData);}
    }
    catch(Exception ex){GlobalSystem.getLogFacility().error().write( ex );}
  }

  /**
   * Starts all scheduled commands of this component operator.
   */
  public void startScheduledCommands()
  {
    Iterator commandListIterator = scheduledCommands_.getScheduledCommandIterator();
    while(commandListIterator.hasNext())
    {
      ScheduledCommand aSC = (ScheduledCommand) commandListIterator.next();
      aSC.start();
    }
  }

  /**
   * Stops all scheduled commands of this component operator.
   */
  public void stopScheduledCommands()
  {
    Iterator sci = scheduledCommands_.getScheduledCommandIterator();
    while(sci.hasNext()){ ((ScheduledCommand)sci.next()).stop(); }
  }

  protected void startCheckingForPingTermination()
  {
    // Constructing the task sets pingTerminationActive_ before it is scheduled, so callers holding
    // pingLock_ do not start a second chain.
    getTimer().schedule( new PingTerminationTask(), pingTerminationInterval_ );
  }

  /**
   * Overridable timer accessor used for every scheduling in the chain.
   */
  protected Timer getTimer(){return pingTerminationTimer_;}

  boolean isHandleCommands(){return handleCommands_;}

  public String getHandle(){return handle_;}

  boolean getUseDefault(){return useDefault_;}

  private void setNumericId(int theNumericId){numericId = theNumericId;}
  
  public int getNumericId(){return numericId;}

  protected boolean getGenerateUniqueProcessHandle()
  {
    return generateUniqueProcessHandle_;
  }

  abstract public String getName();
  abstract public String getType();

  /**
   *
   * @return a message string with information about ping termination
   */
  private String getPingTerminationMessage()
  {
    // Gives the interval in integer seconds: 45500 ms reports 45.
    return "Process " + getHandle() + " detects that the ping termination interval of "+
      pingTerminationInterval_ / 1000 + " seconds was exceeded." + ( terminateOnPingFailure_ ? " Terminating..." : "" );
  }

  /**
   * Performs ping termination treatment
   *
   * Returns true if termination logic should continue
   */
  private boolean handlePingTermination()
  {
    // Terminating mode logs, dumps all thread stacks, marks the process unhealthy and returns
    // false, so no further check is scheduled. pingTerminationActive_ stays true, so later pings
    // do not restart the chain.
    if( terminateOnPingFailure_ )
    {
      GlobalSystem.getLogFacility().error().write( getPingTerminationMessage() );
      UtilityFunctions.dumpAllStacks();
      GlobalSystem.setProcessIsHealthy( false );
      pingFailed_ = false;
      return false;
    }
    // Non-terminating mode reports only while the flag is set, so repeated timeouts with no
    // healthy ping in between are logged once; the chain continues.
    if( pingFailed_ ) {GlobalSystem.getLogFacility().error().write( ComponentOperatorBase.FAILURE_LOG_STRING
       , getPingTerminationMessage()); UtilityFunctions.dumpAllStacks();}
     
    pingFailed_ = false;
      return true;
  }

  /**
   * One-shot watchdog check; each run schedules its successor, forming the chain.
   */
  private class PingTerminationTask extends TimerTask
  {
    PingTerminationTask()
    {
      pingTerminationActive_ = true;
    }

    protected void onTimerEvent()
    {
      synchronized( pingLock_ )
      {
        // Example: with interval 30000, a last ping 45000 ms ago is a timeout, while one 20000 ms
        // ago only reschedules. The next check runs a full interval later, not after the remaining
        // time.
        long timeSinceLastPing = System.currentTimeMillis() - timeOfLastPing_;
        if(ComponentOperatorWatcher.PingLoggingEnabled_)
        {
          GlobalSystem.getLogFacility().debug().write(
            "onTimerEvent: timeOfLastPing_ = "+timeOfLastPing_+"; pingTerminationInterval_ = "+pingTerminationInterval_+"; timeSinceLastPing = "+timeSinceLastPing);
        }
        // An interval set to zero or less by a ping ends the chain here.
        if(0 >= pingTerminationInterval_) {pingTerminationActive_ = false; return;}
        
        if(pingTerminationInterval_ < timeSinceLastPing)
        {
          if(handlePingTermination())
            {getTimer().schedule(new PingTerminationTask(), pingTerminationInterval_);}
        }else {getTimer().schedule(new PingTerminationTask(), pingTerminationInterval_); }
      }
    }
  }
}
