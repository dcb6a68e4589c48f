/*
 * Forwards domain manager operations to a remote report manager found by RMI lookup, passing the
 * caller's user ticket with each call. Each public operation wraps one remote call in an anonymous
 * activity run by invokeOverRMI, which connects when no stub is held, clears the stub on a
 * RemoteException and may reconnect once. The protected stub field is the only connection state,
 * filled by connect and cleared by disconnect or a failed call. Declared exceptions from the
 * remote side reach the caller unchanged. Connection failures become RPTAccessException naming
 * this adapter, and any undeclared RPTException is wrapped in a RuntimeException.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.adapters.IRPTOutwardDomainManagerAdapter;
import com.zalrizo.report.distribution.domain.RPTAssistantRegistrationException;
import com.zalrizo.report.distribution.domain.RPTUserTransaction;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;

/**
 * Outward domain manager adapter using RMI.
 */

public class RPTRmiOutwardDomainManagerAdapter extends RMIOutwardAdapterBase implements IRPTOutwardDomainManagerAdapter
{  
  /**
   * Access, security, creation and registration failures are all rethrown as they are. Only an
   * RPTException outside those four types is wrapped unchecked.
   */
  public String createReport(final IRPTReportSpec reportSpec, final UserTicket userTicket) throws RPTReportCreationException, RPTReportRegistrationException, RPTAccessException, RPTSecurityException
  {
    try
    {
      return (String)invokeOverRMI(new IRPTRmiActivity() {
        
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTReportCreationException, RPTReportRegistrationException
        {
          return domainManagerRMI_.createReport(reportSpec, userTicket);
        }
      });
    }
    catch(RPTAccessException ex)
    {
      throw ex;
    }
    catch(RPTSecurityException ex)
    {
      throw ex;
    }
    catch(RPTReportCreationException ex)
    {
      throw ex;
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
          return new Boolean(domainManagerRMI_.canCreateReports());
        }
      });
      // A null result and an unreachable manager both give false, so this check never throws an
      // access failure.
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

  public String getReport(final String reportName, final UserTicket userTicket) throws RPTAccessException, RPTSecurityException
  {
    try
    {
      return (String) invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException
        {
          return domainManagerRMI_.getReport(reportName, userTicket);
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  
  public int getRegisteredReportCount(final UserTicket userTicket) throws RPTAccessException, RPTSecurityException
  {
    try
    {
      // The result is unboxed directly, so this relies on the activity always returning an Integer
      // rather than null.
      return ((Integer) invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException
        {
          return new Integer(domainManagerRMI_.getRegisteredReportCount(userTicket));
        }
      })).intValue();
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * This is the one synchronized operation. Concurrent requestState calls on the same adapter run
   * one at a time, but they are not serialized against the other methods.
   */
  public synchronized void requestState(final IRPTStateQuery stateQuery, final UserTicket userTicket) throws RPTAccessException, RPTSecurityException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity() {

        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException
        {
          domainManagerRMI_.requestState(stateQuery, userTicket);
          return null;
        }
      });
    }
    catch(RPTAccessException ex)
    {
      throw ex;
    }
    catch(RPTSecurityException ex)
    {
      throw ex;
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public String[] getReportNames(final UserTicket userTicket) throws RPTAccessException, RPTSecurityException
  {
    try
    {
      return (String[])invokeOverRMI(new IRPTRmiActivity() {
        
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException
        {
          return domainManagerRMI_.getReportNames(userTicket);
        }
      });
    }
    catch(RPTAccessException ex)
    {
      throw ex;
    }
    catch(RPTSecurityException ex)
    {
      throw ex;
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public boolean isReportRegistered(final String reportName, final UserTicket userTicket) throws RPTAccessException, RPTSecurityException
  {
    try
    {
      // As with the count, the Boolean from the activity is unboxed without a null check.
      return ((Boolean)invokeOverRMI(new IRPTRmiActivity() {
        
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException
        {
          return new Boolean(domainManagerRMI_.isReportRegistered(reportName, userTicket));
        }
      })).booleanValue();
    }
    catch(RPTAccessException ex)
    {
      throw ex;
    }
    catch(RPTSecurityException ex)
    {
      throw ex;
    }
    catch(RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * The name comes from the configuration, not the remote side, so it is available for log
   * messages while disconnected.
   */
  public String getName()
  {
    return adapterName;
  }
  
  /**
   * Any RPTException, including access, security and registration failures, yields null, so a null
   * result does not say which failure happened.
   */
  public IRPTReportSpec getFacadeReportSpec(final String reportName, final UserTicket userTicket)
  {
    try
    {
      return (IRPTReportSpec)invokeOverRMI(new IRPTRmiActivity()
      {
        
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTReportRegistrationException
        {
          return domainManagerRMI_.getFacadeReportSpec(reportName, userTicket);
        }
      });
    }
    catch(RPTException ex)
    {
      return null;
    }
  }

  /**
   * Registration failures are rethrown unchanged alongside access and security failures. The three
   * other register and unregister methods follow the same pattern.
   */
  public void registerReport(final String name, final String assistantName, final String accessInfo, final UserTicket userTicket) throws RPTReportRegistrationException, RPTAccessException, RPTSecurityException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTReportRegistrationException
        {
          domainManagerRMI_.registerReport(name, assistantName, accessInfo, userTicket);
          return null;
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTReportRegistrationException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public void unregisterReport(final String name, final UserTicket userTicket) throws RPTReportRegistrationException, RPTAccessException, RPTSecurityException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTReportRegistrationException
        {
          domainManagerRMI_.unregisterReport(name, userTicket);
          return null;
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTReportRegistrationException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public void registerFacadeReport(final IRPTReportSpec spec, final String assistantName, final UserTicket userTicket) throws RPTReportRegistrationException, RPTAccessException, RPTSecurityException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTReportRegistrationException
        {
          domainManagerRMI_.registerFacadeReport(spec, assistantName, userTicket);
          return null;
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTReportRegistrationException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public void unregisterFacadeReport(final String name, final UserTicket userTicket) throws RPTReportRegistrationException, RPTAccessException, RPTSecurityException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTReportRegistrationException
        {
          domainManagerRMI_.unregisterFacadeReport(name, userTicket);
          return null;
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTReportRegistrationException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public void registerAssistant(final String name, final String accessInfo, final UserTicket userTicket) throws RPTAssistantRegistrationException, RPTAccessException, RPTSecurityException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTAssistantRegistrationException
        {
          domainManagerRMI_.registerAssistant(name, accessInfo, userTicket);
          return null;
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTAssistantRegistrationException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  public void unregisterAssistant(final String name, final UserTicket userTicket) throws RPTAccessException, RPTSecurityException,
                                                                   RPTAssistantRegistrationException
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException, RPTAssistantRegistrationException
        {
          domainManagerRMI_.unregisterAssistant(name, userTicket);
          return null;
        }
      });
    }
    catch (RPTAccessException ex)
    {
      throw ex;
    }
    catch (RPTSecurityException ex)
    {
      throw ex;
    }
    catch (RPTAssistantRegistrationException ex)
    {
      throw ex;
    }
    catch (RPTException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Every RPTException is swallowed, so the caller cannot tell whether the transaction reached the
   * remote manager.
   */
  public void setTransaction(final RPTUserTransaction transaction)
  {
    try
    {
      invokeOverRMI(new IRPTRmiActivity() {

        public Object run() throws RemoteException, RPTAccessException
        {
          domainManagerRMI_.setTransaction(transaction);
          return null;
        }});
    }
    catch(RPTException ex) {}
  }
  
  /**
   * Protected so a subclass can cast the stub to an extended remote interface. Null means
   * disconnected.
   */
  protected IRPTRmiDomainReportManager domainManagerRMI_;
  private String adapterName;
  
  public RPTRmiOutwardDomainManagerAdapter(IOutwardAdapterConfigProvider adapterConfig)
  {
    super(new RMIOutwardAdapterConfigProvider(adapterConfig));
    // The name is read from the configuration as passed in, before it is wrapped for the base
    // class.
    adapterName = adapterConfig.getAdapterName();
  }

  /**
   * Overrides {@link com.zalrizo.rmi.RMIOutwardAdapterBase#connect()}.
   */  
  public void connect() throws CannotConnectException
  {
    if(null == domainManagerRMI_)
    {
      // A lookup happens only when no stub is held, so an existing connection is kept.
      domainManagerRMI_ = (IRPTRmiDomainReportManager)RMIUtilityFunctions.lookup(this);
    }
  }

  /**
   * Overrides {@link com.zalrizo.rmi.RMIOutwardAdapterBase#disconnect()}.
   */
  public void disconnect()
  {
    domainManagerRMI_ = null;
  }

  public boolean isConnected()
  {
    return null != domainManagerRMI_;
  }

  /**
   * Overrides {@link com.zalrizo.rmi.RMIOutwardAdapterBase#getStringReference()}.
   */  
  public String getStringReference()
  {
    return RMIUtilityFunctions.object_to_string(domainManagerRMI_);
  }
  
  /**
   * Helper method to invoke a call on the RMI object, with handling for any RMI failure.
   * Each method call should be a separate RMI invocation.
   * @param activity Activity object to handle a call on the RMI manager.
   * @return Result object from the method call (if any).
   * @throws RPTException Thrown on any RPT exception. If the call failed because of a remote
   *                      issue, the exception will be RPTAccessException.
   */  
  protected Object invokeOverRMI(IRPTRmiActivity activity) throws RPTException
  {
    try
    {
      // Attempts are counted as in the assistant adapter. Starting connected, a failed call
      // reconnects and retries once. Starting disconnected, the single call after connecting gets
      // no retry.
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
          // Dropping the stub forces a fresh lookup on the next pass and leaves isConnected false
          // after a final failure.
          domainManagerRMI_ = null;
          if (++counter > 1)
          {
            GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the DomainManager "+getName());
            // The adapter name is put into the access exception so callers can tell which manager
            // failed.
            throw RPTAccessException.createCannotAccessManager(getName(), e);
          }
          else
          {
            GlobalSystem.getLogFacility().warning().write(2, new Object[]{"Connection to DomainManager ", 
                                                                                        getName(), 
                                                                                        " has dropped, attempting to reconnect: ", 
                                                                                        e.getMessage()});
          }
        }
      }
    }
    catch (CannotConnectException e)
    {
      // A failed lookup is not retried. It ends the call immediately as an access failure.
      GlobalSystem.getLogFacility().error().write(0, "DomainManager "+getName()+" is inaccessible.");
      throw RPTAccessException.createCannotAccessManager(getName(), e);
    }
    throw RPTAccessException.createCannotAccessManager(getName(), null); //shouldn't ever get here.
  }
}
