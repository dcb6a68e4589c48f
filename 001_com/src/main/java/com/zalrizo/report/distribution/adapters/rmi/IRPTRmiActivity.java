package com.zalrizo.report.distribution.adapters.rmi;

import com.zalrizo.report.RPTException;

import java.rmi.RemoteException;

/**
 * A single unit of work, meant to be run where a remote call is needed. It does not extend Remote
 * itself.
 */
public interface IRPTRmiActivity {

  /**
   * Performs some kind of the activity and returns Object if result must be 
   * returned to client.
   * 
   * @return Object
   * @throws RemoteException
   * @throws RPTException
   */
  public Object run () throws RemoteException, RPTException;
  
}
