/*
 * Scheduled command that passes its command text to a component operator with the process's user
 * ticket and logs the result.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.schedule.ScheduledCommand;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Schedule;

public class ComponentOperatorScheduledCommand extends ScheduledCommand
{
  private IComponentOperator operator = null;

  public ComponentOperatorScheduledCommand(String name, String theCommand, Schedule theSchedule, long theMonitircheckTime, IComponentOperator theOperator)
  {
    super(name, theCommand, theSchedule, theMonitircheckTime);
    operator = theOperator;
  }
  
  public ComponentOperatorScheduledCommand(IScheduledCommandConfigProvider theCfgProvider, IComponentOperator theOperator)
  {
    super(theCfgProvider);
    operator = theOperator;
  }

  /**
   * Returns an empty string when there is no operator or the connection fails; the failure is
   * logged, not rethrown.
   */
  protected String executeCommand(String theCommand)
  {
    String aResultString = "";
    
    if(operator != null)
    {
      try
      {
       aResultString = operator.executeCommand(GlobalSystem.getUserTicket(), theCommand);
       GlobalSystem.getLogFacility().info().write( aResultString );
      }
      catch(CannotConnectException ex)
      {
        GlobalSystem.getLogFacility().error().write( ex );
      }
    }
    
    return aResultString;
  }
  
} //ComponentOperatorScheduledCommand
