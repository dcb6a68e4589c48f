/*
 * Extends the RMI domain manager adapter with a lookup of a report's full specification from a
 * replicated manager. It reuses the parent's stub, reconnect logic and exception mapping.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReplicatedDomainManagerAdapter;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;

public class RPTRmiOutwardReplicatedDomainManagerAdapter extends RPTRmiOutwardDomainManagerAdapter implements IRPTOutwardReplicatedDomainManagerAdapter
{  
  public IRPTReportSpec getReportSpec(final String reportName, final UserTicket userTicket) throws RPTAccessException, RPTSecurityException
  {
    try
    {
      return (IRPTReportSpec)invokeOverRMI(new IRPTRmiActivity()
      {
        public Object run() throws RemoteException, RPTAccessException, RPTSecurityException
        {
          // The parent's stub is cast on every call, so the looked-up remote object must implement
          // the replicated interface. Otherwise the cast fails with an unchecked exception instead
          // of an RPTException.
          return ((IRPTRmiReplicatedDomainReportManager)domainManagerRMI_).getReportSpec(reportName, userTicket);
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

  public RPTRmiOutwardReplicatedDomainManagerAdapter(IOutwardAdapterConfigProvider adapterConfig)
  {
    super(adapterConfig);
  }
}
