/*
 * Builds the RMI adapters for an administrator: an outward one that is returned as an IAppAdmin,
 * and an inward one that exposes a local IAppAdmin over RMI.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.IAppAdminAdapterFactory;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

public class RMIAppAdminAdapterFactory implements IAppAdminAdapterFactory {
   public IAppAdmin createOutwardAdapter(IOutwardAdapterConfigProvider outwardAdapterConfigProvider) throws CannotConnectException {
      // The generic config provider is wrapped in its RMI form, and connect() runs before return,
      // so a failed connection surfaces as CannotConnectException and no unconnected adapter is
      // handed out.
      RMIOutwardAppAdminAdapter ret = new RMIOutwardAppAdminAdapter(new RMIOutwardAdapterConfigProvider(outwardAdapterConfigProvider));
      ret.connect();
      return ret;
   }

   public void createInwardAdapter(IInwardAdapterConfigProvider inwardAdapterConfigProvider, IAppAdmin appAdmin) throws CannotConnectException {
      new RMIInwardAppAdminAdapter(appAdmin, new RMIInwardAdapterConfigProvider(inwardAdapterConfigProvider)).connect();    
   }
   public void destroyInwardAdapter(IAppAdmin appAdmin) {
   }
}
