/*
 * Forwards report operations to a remote report object reached over Java RMI, under the report
 * name given at construction. Each report operation wraps its remote call in an anonymous
 * IRPTRmiActivity and hands it to invokeOverRMI. invokeOverRMI looks the remote object up when no
 * stub is held and runs the activity. On a RemoteException it drops the stub and may reconnect
 * once before failing with RPTReportAccessException. The remoteReport stub is the only connection
 * state: connect sets it, while disconnect and failed calls clear it, so callers need not connect
 * before the first operation.
 */
package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportAccessException;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReportAdapter;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;

public class RPTRmiOutwardReportAdapter extends RMIOutwardAdapterBase
    implements IRPTOutwardReportAdapter {

  /**
   * Returned by getName and used in every log and error message, including the one connect raises
   * when lookup finds nothing.
   */
  private String reportName;
  /**
   * Null means disconnected; invokeOverRMI checks this before each run and reconnects when it is
   * null.
   */
  private IRPTRmiReport remoteReport;

  @Override
  public String getName() {
    return reportName;
  }

  @Override
  public boolean setSpec(final IRPTElementSpec spec) throws RPTAccessException,
          RPTElementStructureException {
    // Declared checked exceptions are rethrown as they are; any other RPTException is not in this
    // signature, so it leaves as an unchecked RuntimeException. The operations below follow the
    // same pattern.
    try {
      // The activity must return Object, so the remote boolean is boxed here and unboxed again by
      // the cast on return.
      return (Boolean)invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException, RPTElementStructureException {
          return new Boolean(remoteReport.setSpec(spec));
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTElementStructureException e) {
      throw e;
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public IRPTElementSpec getSpec() throws RPTAccessException {
    try {
      return (IRPTElementSpec)invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          return remoteReport.getSpec();
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException {
    try {
      return (IRPTReportRuntimeInfo)invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          return remoteReport.getRuntimeInfo();
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public IRPTElementStats getStatistics() throws RPTAccessException {
    try {
      return (IRPTElementStats)invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          return remoteReport.getStatistics();
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public void connectToReport(final String managerName,
                              final String reportName,
                              final IRPTStateQuery query) throws RPTAccessException, 
                              RPTIllegalListenerException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException,
                RPTIllegalListenerException {
          // Sends the caller's user ticket from GlobalSystem along with the query;
          // requestStateFromReport, requestState and getTopicNameForQuery send no ticket.
          remoteReport.connectToReport(managerName, reportName, query,
              GlobalSystem.getUserTicket());
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTIllegalListenerException ex) {
      throw ex;
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public void disconnectFromReport(final String managerName,
                              final String reportName) throws RPTAccessException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          remoteReport.disconnectFromReport(managerName, reportName, GlobalSystem.getUserTicket());
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public void requestStateFromReport(final String managerName, final String reportName,
                                     final IRPTStateQuery query) throws RPTAccessException,
                                     RPTIllegalListenerException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException,
                RPTIllegalListenerException {
          remoteReport.requestStateFromReport(managerName, reportName, query);
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTIllegalListenerException ex) {
      throw ex;
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  public RPTRmiOutwardReportAdapter(IOutwardAdapterConfigProvider adapterConfigProvider,
                               String reportName) {
    // The base class gets the generic provider wrapped as an RMI provider; toString reads the
    // adapter kind back from it.
    super(new RMIOutwardAdapterConfigProvider(adapterConfigProvider));
    this.reportName = reportName;
  }

  @Override
  public void handShake(final IRPTStateQuery query, final String stateTopic) throws RPTAccessException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        // An RPTCannotConnectException thrown by the remote call is caught inside invokeOverRMI,
        // logged and turned into RPTReportAccessException before it reaches the catch blocks here.
        public Object run() throws RemoteException, RPTAccessException,
                RPTCannotConnectException {
          remoteReport.handShake(stateTopic, query, GlobalSystem.getUserTicket());
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public void uninitConnection(final IRPTStateQuery query) throws RPTAccessException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          remoteReport.uninitConnection(query, GlobalSystem.getUserTicket());
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      // access failures are ignored here
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public void initConnection(final IRPTStateQuery query) throws RPTAccessException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          remoteReport.initConnection(query, GlobalSystem.getUserTicket());
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }
  @Override
  public void requestState(final String stateTopic, final IRPTStateQuery query, final int queryId) throws RPTAccessException, RPTIllegalListenerException {
    try {
      invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException,
                RPTIllegalListenerException {
          remoteReport.requestState(stateTopic, query, queryId);
          return null;
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTIllegalListenerException ex) {
      throw ex;
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getTopicNameForQuery(final IRPTStateQuery query) throws RPTAccessException {
    try {
      return (String) invokeOverRMI(new IRPTRmiActivity() {
        public Object run() throws RemoteException, RPTAccessException {
          return remoteReport.getTopicNameForQuery(query);
        }
      });
    } catch (RPTAccessException ex) {
      throw ex; // should propagate farther
    } catch (RPTException e) {
      // we should never get these
      throw new RuntimeException(e);
    }
  }

  /**
   * Looks the report up only when no stub is held, so repeated calls do nothing. A null lookup
   * result becomes CannotConnectException, which invokeOverRMI converts to
   * RPTReportAccessException.
   */
  public void connect() throws CannotConnectException {
    if (remoteReport == null) {
      remoteReport = (IRPTRmiReport)RMIUtilityFunctions.lookup(this);
      if (remoteReport == null) {
        throw new CannotConnectException("Cannot connect to remote RMI report with name \"" + reportName + "\"");
      }
    }
  }

  /**
   * Only forgets the stub: nothing is sent to the remote side, and the next operation reconnects
   * through invokeOverRMI.
   */
  public void disconnect() {
    remoteReport = null;
  }

  public boolean isConnected() { return null != remoteReport; }

  /**
   * Uses the current stub, which is null while disconnected.
   */
  public String getStringReference() {
    return RMIUtilityFunctions.object_to_string(remoteReport);
  }

  /**
   * Runs the activity with at most one reconnect after a dropped connection. When already
   * connected, the counter starts at 0 and the first RemoteException raises it to 1, so only a
   * warning is logged. The next pass then reconnects, raising the counter to 2, and retries; a
   * second failure makes it 3 and throws. When the adapter starts disconnected, the first connect
   * already sets the counter to 1, so the first RemoteException makes it 2 and throws without a
   * retry.
   */
  protected Object invokeOverRMI(IRPTRmiActivity activity) throws RPTException {
    try {
      // the counter advances on each (re)connect and on each failed call
      for (int connectAttempt = 0; connectAttempt < 2; ) {
        if (!isConnected()) {
          connect();
          connectAttempt++;
        }
        try {
          return activity.run();
        } catch (java.rmi.RemoteException e) {
          // Clearing the stub forces the next pass to look the report up again rather than reuse a
          // broken reference.
          remoteReport = null;
          if (++connectAttempt > 1) {
            GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the report " + getName());
            throw new RPTReportAccessException(getName(), e);
          } else {
            GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to report ", getName(),
                " has dropped, attempting to reconnect: ", e.getMessage()});
          }
        }
      }
    } catch (RPTCannotConnectException e) {
      // Lookup failures, whether from connect or from the activity, end the call at once with no
      // retry.
      GlobalSystem.getLogFacility().error().write(0, "Report " + getName() + " is inaccessible.");
      throw new RPTReportAccessException(getName(), e);
    } catch (CannotConnectException e) {
      GlobalSystem.getLogFacility().error().write(0, "Report " + getName() + " is inaccessible.");
      throw new RPTReportAccessException(getName(), e);
    }
    // Needed to satisfy the compiler; the loop above leaves only by returning or throwing.
    throw new RPTReportAccessException(getName());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getConfigProvider().getAdapterKind()).append(" outward adapter ");
    sb.append("for '").append(reportName).append("' report");
    return sb.toString();
  }
}
