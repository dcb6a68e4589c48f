/*
 * Forwards each domain manager assistant operation to a remote object found by RMI lookup, so
 * callers use the assistant interface as if it were local. Every public operation wraps its remote
 * call in an anonymous activity and passes it to invokeOverRMI, which connects on demand, drops
 * the stub on a RemoteException and may reconnect once before giving up. The stub field is the
 * only connection state: connect fills it when empty, disconnect clears it, and isConnected tests
 * it. Remote failures come back as RPTAccessException, which each operation maps to its own
 * declared exception, a default value or a RuntimeException.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.distribution.domain.IRPTAssistantState;
import com.zalrizo.report.distribution.domain.IRPTDomainManagerAssistant;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;

public class RPTRmiOutwardDomainAssistantAdapter extends RMIOutwardAdapterBase implements IRPTDomainManagerAssistant
{  
  /**
   * The two declared exceptions pass through unchanged, an access failure is rethrown as
   * RPTReportCreationException, and any other RPTException is wrapped unchecked.
   */
  public String createReport(final IRPTReportSpec reportSpec) throws RPTReportCreationException, RPTReportRegistrationException
  {
    try
    {
      return (String)invokeOverRMI(new IRPTRmiActivity() {
        
        public Object run() throws RemoteException, RPTReportCreationException, RPTReportRegistrationException
        {
          return assistantRMI.createReport(reportSpec);
        }
      });
    }
    catch(RPTReportCreationException ex)
    {
      throw ex;
    }
    catch(RPTAccessException ex)
    {
      throw new RPTReportCreationException(ex);
    }
    catch(RPTReportRegistrationException ex)
    {
      throw ex;
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  public boolean canCreateReports()
  {
    try
    {
      Boolean canCreate = (Boolean)invokeOverRMI(new IRPTRmiActivity() {
        
        public Object run() throws RemoteException
        {
          return new Boolean(assistantRMI.canCreateReports());
        }
      });
      // A null result counts as false, and an unreachable assistant also answers false instead of
      // throwing.
      return canCreate != null && canCreate.booleanValue();
    }
    catch(RPTAccessException ex)
    {
      return false;
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * An access failure is reported as RPTReportRegistrationException, so callers only handle the
   * declared exception.
   */
  public void unregisterReportFromDomain(final String name) throws RPTReportRegistrationException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity(){
        public Object run() throws RemoteException, RPTReportRegistrationException
        {
          assistantRMI.unregisterReportFromDomain(name);
          return null;
        }
      });
    }
    catch(RPTReportRegistrationException ex)
    {
      throw ex;
    }
    catch(RPTAccessException ex)
    {
      throw new RPTReportRegistrationException(ex);
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Returns null when the assistant cannot be reached, so callers must allow for a null state.
   */
  public IRPTAssistantState getState()
  {
    try
    {
    return (IRPTAssistantState)invokeOverRMI(new IRPTRmiActivity() {
      
      public Object run() throws RemoteException
      {
        return assistantRMI.getState();
      }
    });
    }
    catch(RPTAccessException ex)
    {
      return null;
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * The name is fetched remotely once and kept. A failed fetch returns null without caching, so
   * the next call tries again. Disconnecting does not clear the cache, so the name survives a
   * reconnect.
   */
  public String getName()
  {
    if(cachedName == null)
    {
      try
      {
        cachedName = (String)invokeOverRMI(new IRPTRmiActivity() {

          public Object run() throws RemoteException
          {
            return assistantRMI.getName();
          }});
      }
      catch(RPTAccessException ex)
      {
        return null;
      }
      catch(RPTException ex)
      {
        throw new RuntimeException(ex);
      }
    }
    return cachedName;
  }
  
  private String cachedName = null;
  /**
   * Null means disconnected. The activities read this field when they run, so they use whatever
   * stub invokeOverRMI has just connected.
   */
  private IRPTRmiDomainManagerAssistant assistantRMI; 
  
  public RPTRmiOutwardDomainAssistantAdapter(IOutwardAdapterConfigProvider adapterConfig)
  {
    super(new RMIOutwardAdapterConfigProvider(adapterConfig));
  }

  public void connect() throws CannotConnectException
  {
    if(null == assistantRMI)
    {
      // A lookup happens only when no stub is held, so repeated connect calls reuse the current
      // stub.
      assistantRMI = (IRPTRmiDomainManagerAssistant)RMIUtilityFunctions.lookup(this);
    }
  }

  public void disconnect()
  {
    assistantRMI = null;
  }
  
  public boolean isConnected()
  {
    return null != assistantRMI;
  }
  
  public String getStringReference()
  {
    return RMIUtilityFunctions.object_to_string(assistantRMI);
  }
  
  /**
   * Helper method to invoke a call on the RMI Assistant object, with handling
   * for any RMI failure. Each method call should be a separate RMI invocation to the
   * assistant. 
   * @param activity Activity object to handle a call on the RMI manager.
   * @return Result object from the method call (if any).
   * @throws RPTException Thrown on any RPT exception. If the call failed because of a remote
   *                      issue, the exception will be RPTAccessException.
   */  
  protected Object invokeOverRMI(IRPTRmiActivity activity) throws RPTException
  {
    try
    {
      // Both connecting and a failed call advance the counter. Starting connected, a first
      // RemoteException makes it 1 and the loop reconnects (2) and tries once more. Starting
      // disconnected, the connect makes it 1, so the first failure already reaches 2 and throws.
      int counter = 0;
      while (counter < 2) {
        if (!isConnected())
        {
          connect();
          ++counter;
        }
        try
        {
          return activity.run();
        }
        catch (RemoteException e)
        {
          // Clearing the stub makes isConnected false, so the next pass looks the assistant up
          // again.
          assistantRMI = null;
          if (++counter > 1)
          {
            GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the DomainManagerAssistant.");
            throw new RPTAccessException(e);
          }
          else
          {
            GlobalSystem.getLogFacility().warning().write(2, new Object[]{"Connection to DomainManagerAssistant has dropped, attempting to reconnect: ", e.getMessage()});
          }
        }
      }
    }
    catch (CannotConnectException e)
    {
      GlobalSystem.getLogFacility().error().write(0, "DomainManagerAssistant inaccessible.");
      throw new RPTAccessException(e);
    }
    return null;
  }
}
