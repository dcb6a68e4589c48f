package com.zalrizo.report.distribution;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.distribution.adapters.IRPTAccessibleInwardAdapter;
import com.zalrizo.report.distribution.adapters.IRPTInwardEventListenerAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardEventListenerAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReplicatedDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.IRPTOutwardReportAdapter;
import com.zalrizo.report.distribution.adapters.RPTAccessInfoXMLData;
import com.zalrizo.report.distribution.adapters.eventservice.RPTESInwardEventListenerAdapter;
import com.zalrizo.report.distribution.adapters.eventservice.RPTESOutwardEventListenerAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiInwardDomainAssistantAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiInwardDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiInwardReplicatedDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiInwardReportAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiOutwardDomainAssistantAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiOutwardDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiOutwardReplicatedDomainManagerAdapter;
import com.zalrizo.report.distribution.adapters.rmi.RPTRmiOutwardReportAdapter;
import com.zalrizo.report.distribution.domain.IRPTDomainManagerAssistant;
import com.zalrizo.report.distribution.domain.IRPTDomainReportManager;
import com.zalrizo.report.distribution.domain.IRPTReplicatedDomainReportManager;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

import java.rmi.RemoteException;

/**
 * The RPTAdaptersFactory is a general creator of adapters.
 * 
 *
 */

public class
    RPTAdaptersFactory
{
    /**
     * Creates an "inward" event listener adapter.
     *
     * @param inAdapterConfigProvider the configuration provider for the inward
     *                                adapter.
     * @param eventListener the event listener to be used by the resulting adapter.
     * @param[optional] outAdapterKind the kind of the outward adapter.
     * @param subscriberName the name of the subscriber
     *
     * @return an "inward" event listener adapter.
     */
    public static IRPTInwardEventListenerAdapter
    createInwardEventListenerAdapter
    (
        IInwardAdapterConfigProvider inAdapterConfigProvider,
        IRPTEventListener eventListener,
        String outAdapterKind,
        String subscriberName
	)
      throws
        RPTCannotConnectException
  	{
      // adapterKind is compared by equals on the returned value, so a provider that returns null
      // adapter kind makes this method throw NullPointerException rather than the
      // IllegalArgumentException used for unknown kinds.
      String adapterKind = inAdapterConfigProvider.getAdapterKind();

      IRPTInwardEventListenerAdapter ilea;

      // Only the exact, case-sensitive string "EVENTSERVICE" is accepted here; any other kind,
      // including lower case, ends in IllegalArgumentException.
      if (adapterKind.equals("EVENTSERVICE"))
      {
        // The subscriber name and the optional outward adapter kind are handed to the adapter
        // constructor unchanged; outAdapterKind may be null as documented above.
        ilea =
          new
            RPTESInwardEventListenerAdapter
            (
                inAdapterConfigProvider,
                subscriberName,
                outAdapterKind
            )
            ;

        ((RPTESInwardEventListenerAdapter) ilea).setEventListener(eventListener);
      }
      else
        throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

      // Unlike the RMI factories below, no connect call is made here, so the returned adapter is
      // not yet connected by this method.
      return ilea;
    }
    
    /**
     * Creates an "outward" event listener adapter.
     *
     * @param outAdapterConfigProvider
     *               configuration manager for the outward adapter.
     * @param[optional] adapterName the name that a connected "inward" adapter should choose.
     * @param remoteListenersNotifier the notifier of the remote listeners.
     *
     * @return an "outward" event listener adapter.
     */
    
    public static IRPTOutwardEventListenerAdapter
    createOutwardEventListenerAdapter
    (
        IOutwardAdapterConfigProvider outAdapterConfigProvider,
        String adapterName,
        IRPTOutwardEventListenerAdapter.RemoteListenersNotifier remoteListenersNotifier
    )
    {
    	// A null adapter kind from the provider causes NullPointerException on the equals call
    	// below.
    	String adapterKind = outAdapterConfigProvider.getAdapterKind();
    	
    	IRPTOutwardEventListenerAdapter outwardEventListenerAdapter;

    	if (adapterKind.equals("EVENTSERVICE"))
    	{
    		// Only the adapter name and notifier reach the adapter; the config provider is used
    		// solely to pick the kind.
    		outwardEventListenerAdapter =
    			new RPTESOutwardEventListenerAdapter
    			(
    			    adapterName,
    			    remoteListenersNotifier
    			);
    	}
    	else
    		throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);
    
    	return outwardEventListenerAdapter;
    }
    
    /**
     * Creates an "inward" adapter to an IRPTDomainManagerAssistant object.
     *
     * @param inAdapterConfigProvider
     *               instance of the configuration manager for the inward adapter.
     * @param domainManagerAssistant the assistant to use.
     *
     * @return an "inward" adapter to an IRPTDomainManagerAssistant object.
     */
    public static IRPTAccessibleInwardAdapter
    createInwardDomainManagerAssistantAdapter
    (
        IInwardAdapterConfigProvider inAdapterConfigProvider,
        IRPTDomainManagerAssistant domainManagerAssistant
	)
      throws
        RPTCannotConnectException
  	{
      IRPTAccessibleInwardAdapter inwardAdapter = null;

      String adapterKind = inAdapterConfigProvider.getAdapterKind();

      // Only the exact string "RMI" is supported; other kinds throw IllegalArgumentException.
      if (adapterKind.equals("RMI"))
      {
        try
        {
          RPTRmiInwardDomainAssistantAdapter ida =
            new
              RPTRmiInwardDomainAssistantAdapter
              (
                  inAdapterConfigProvider,
                  domainManagerAssistant
              )
              ;
          // connect must succeed before the adapter is returned, so callers never receive an
          // unconnected inward assistant adapter.
          ida.connect();
          inwardAdapter = ida;
        }
        catch(RemoteException e)
        {
          // A RemoteException here comes from constructing or connecting the RMI adapter and is
          // reported with the creation error code, kept apart from a failed connect.
          throw
            RPTCannotConnectException.createInwardAssistantAdapterCreation(e);
        }
        catch(CannotConnectException e)
        {
          // A CannotConnectException from connect is reported with the plain assistant adapter
          // error code.
          throw
            RPTCannotConnectException.createInwardAssistantAdapter(e);
        }
      }
      else
        throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

  	  return inwardAdapter;
    }

    /**
     * Creates an "outward" adapter to an IRPTDomainManagerAssistant object.
     *
     * @param outAdapterConfigProvider
     *               instance of the configuration manager for the outward adapter.
     *
     * @return an "outward" adapter to an IRPTDomainManagerAssistant object.
     */
    public static IRPTDomainManagerAssistant
    createOutwardDomainManagerAssistantAdapter
    (
        IOutwardAdapterConfigProvider outAdapterConfigProvider
        )
        throws
        RPTCannotConnectException
        {
        IRPTDomainManagerAssistant domainManagerAssistantAdapter;

        String adapterKind = outAdapterConfigProvider.getAdapterKind();

        // Only "RMI" is supported for outward assistant adapters.
        if (adapterKind.equals("RMI"))
        {
        	try
        	{
        		RPTRmiOutwardDomainAssistantAdapter oda =
        			new
        			RPTRmiOutwardDomainAssistantAdapter
        			(
        					outAdapterConfigProvider
        			)
        			;
        		
        		// here we connect to the outward assistant object.
        		oda.connect();
        		
        		domainManagerAssistantAdapter = oda;
        	}
        	catch(CannotConnectException e)
        	{
        		// Only CannotConnectException is wrapped here; the outward constructor is not
        		// caught for RemoteException.
        		throw
        		RPTCannotConnectException.createOutwardAssistantAdapter(e);
        	}
        }
        else
        	throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

        return domainManagerAssistantAdapter;
    }
    
    /**
     * Creates an "outward" adapter to an IRPTDomainManagerAssistant object.
     *
     * @param accessInfo
     *               the access information of the remote assistant object.
     *
     * @return an "outward" adapter to an IRPTDomainManagerAssistant object.
     */
    public static IRPTDomainManagerAssistant
    createOutwardDomainManagerAssistantAdapter(String accessInfo)
    throws
    RPTCannotConnectException
    {
    	// Parses the access info string into a config provider and reuses the provider-based
    	// overload, so both paths share the same kind check and connect step.
    	return createOutwardDomainManagerAssistantAdapter(createOutwardAdapterConfigProvider(accessInfo));
    }
    
    /**
     * Builds an outward config provider holding only the adapter kind and remote reference taken
     * from the access info XML.
     */
    private static IOutwardAdapterConfigProvider
    createOutwardAdapterConfigProvider(String accessInfo)
    {    	
    	// Parsing of accessInfo is left to RPTAccessInfoXMLData; any failure it raises propagates
    	// unwrapped.
    	RPTAccessInfoXMLData ai = new RPTAccessInfoXMLData(accessInfo);
    	
    	OutwardAdapterConfigProvider ocp = new OutwardAdapterConfigProvider();
    	
    	ocp.setAdapterKind(ai.getAdapterKind());
    	
    	ocp.setRemoteReference(ai.getAdapterReference());
    	
    	return ocp;
    }

    /**
     * Creates an "inward" adapter to an IRPTDomainReportManager object.
     *
     * @param inAdapterConfigProvider
     *               instance of the configuration manager for the inward adapter.
     * @param domainManager the domain manager to use.
     *
     * @return an "inward" adapter to an IRPTDomainReportManager object.
     */
    public static IMiddlewareAdapter
    createInwardDomainReportManagerAdapter
    (
        IInwardAdapterConfigProvider inAdapterConfigProvider,
        IRPTDomainReportManager domainManager
	)
      throws
        RPTCannotConnectException
  	{
      IMiddlewareAdapter inwardAdapter = null;

      String adapterKind = inAdapterConfigProvider.getAdapterKind();

      if (adapterKind.equals("RMI"))
      {
        try
        {
          // No connect call is made for inward domain manager adapters; only construction can
          // fail, with RemoteException.
          inwardAdapter =
            new
              RPTRmiInwardDomainManagerAdapter
              (
                  inAdapterConfigProvider,
                  domainManager
              )
              ;
        }
        catch(RemoteException e)
        {
          // RemoteException during construction is mapped to the domain manager creation error
          // code.
          throw
            RPTCannotConnectException.createDomainManagerAdapterCreation(e);
        }
      }
      else
        throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

  	  return inwardAdapter;
    }

    /**
     * Creates an "inward" adapter to an IRPTReplicatedDomainReportManager object.
     *
     * @param inAdapterConfigProvider
     *               instance of the configuration manager for the inward adapter.
     * @param domainManager the replicated domain manager to use.
     *
     * @return an "inward" adapter to an IRPTReplicatedDomainReportManager object.
     */
    public static IMiddlewareAdapter
    createInwardReplicatedDomainReportManagerAdapter
    (
        IInwardAdapterConfigProvider inAdapterConfigProvider,
        IRPTReplicatedDomainReportManager domainManager
	)
      throws
        RPTCannotConnectException
  	{
      IMiddlewareAdapter inwardAdapter = null;

      String adapterKind = inAdapterConfigProvider.getAdapterKind();

      if (adapterKind.equals("RMI"))
      {
        try
        {
          // Same pattern as the non-replicated inward manager adapter, with no connect call.
          inwardAdapter =
            new
              RPTRmiInwardReplicatedDomainManagerAdapter
              (
                  inAdapterConfigProvider,
                  domainManager
              )
              ;
        }
        catch(RemoteException e)
        {
          // Shares the creation error code with the non-replicated inward domain manager adapter,
          // so the code alone does not tell the two apart.
          throw
            RPTCannotConnectException.createDomainManagerAdapterCreation(e);
        }
      }
      else
        throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

  	  return inwardAdapter;
    }

    /**
     * Creates an "outward" adapter to IRPTDomainReportManager objects.
     *
     * @param outAdapterConfigProvider
     *               configuration managerfor the outward adapter.
     *
     * @return an "outward" adapter to IRPTDomainReportManager objects.
     */
    public static IRPTOutwardDomainManagerAdapter
    createOutwardDomainReportManagerAdapter
    (
        IOutwardAdapterConfigProvider outAdapterConfigProvider
    )
      throws
        RPTCannotConnectException
  	{
      IRPTOutwardDomainManagerAdapter oma;

      String adapterKind = outAdapterConfigProvider.getAdapterKind();

      if (adapterKind.equals("RMI"))
      {
        // The adapter is built outside the try block, so only connect failures are wrapped;
        // constructor exceptions propagate as they are.
        RPTRmiOutwardDomainManagerAdapter roma =
          new
            RPTRmiOutwardDomainManagerAdapter
            (
                outAdapterConfigProvider
            )
            ;

        try
        {
        	roma.connect();
        }
        catch(CannotConnectException e)
        {
          // Connect failure is reported with the domain manager adapter error code.
          throw
            RPTCannotConnectException.createDomainManagerAdapter(e);
        }

        oma = roma;
      }
      else
        throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

  	  return oma;
    }

    /**
     * Creates an "outward" adapter to IRPTReplicatedDomainReportManager objects.
     *
     * @param outAdapterConfigProvider
     *               configuration managerfor the outward adapter.
     *
     * @return an "outward" adapter to IRPTReplicatedDomainReportManager objects.
     */
    public static IRPTOutwardReplicatedDomainManagerAdapter
    createOutwardReplicatedDomainReportManagerAdapter
    (
        IOutwardAdapterConfigProvider outAdapterConfigProvider
    )
      throws
        RPTCannotConnectException
  	{
      IRPTOutwardReplicatedDomainManagerAdapter oma;

      String adapterKind = outAdapterConfigProvider.getAdapterKind();

      if (adapterKind.equals("RMI"))
      {
        // Built outside the try, so only connect failures are wrapped.
        RPTRmiOutwardReplicatedDomainManagerAdapter roma =
          new
            RPTRmiOutwardReplicatedDomainManagerAdapter
            (
                outAdapterConfigProvider
            )
            ;
        try
        {
        	roma.connect();
        }
        catch(CannotConnectException e)
        {
          // Uses the same error code as the non-replicated outward manager adapter.
          throw
            RPTCannotConnectException.createDomainManagerAdapter(e);
        }
        oma = roma;
      }
      else
        throw new IllegalArgumentException("Unsupported kind of adapter = " + adapterKind);

  	  return oma;
    }

    /**
     * Creates an "inward" adapter to a Complex Object.
     *
     * @param inAdapterConfigProvider
     *               instance of the configuration manager for the inward adapter.
     * @param complexObjectListener
     *               the listener for the events of the complex object.
     *
     * @return an "inward" adapter to a Complex Object.
     */
    public static IRPTAccessibleInwardAdapter
    createInwardReportAdapter
    (
            IInwardAdapterConfigProvider inAdapterConfigProvider,
            RPTDistributedReport complexObjectListener
    )
    throws
        RPTCannotConnectException
        {
        IRPTAccessibleInwardAdapter iadapter = null;

        String adapterKind = inAdapterConfigProvider.getAdapterKind();

        // Only "RMI" is accepted; the message for other kinds names the inward report adapter.
        if (adapterKind.equals("RMI"))
        {
      	  try
      	  {
      		RPTRmiInwardReportAdapter col =
      			new
      			RPTRmiInwardReportAdapter
      			(
      					inAdapterConfigProvider,
      					complexObjectListener
      			)
      			;
      		// The adapter is connected before being returned.
      		col.connect();
      		iadapter = col;
      	  }
      	  catch(RemoteException e)
      	  {
      		// RemoteException from creating or connecting is mapped to the complex listener
      		// creation error code.
      		throw
      		RPTCannotConnectException.createComplexListenerAdapterCreation(e);
      	  }
      	  catch(CannotConnectException e)
      	  {
      		// CannotConnectException from connect is mapped to the complex listener error code.
      		throw
      		RPTCannotConnectException.createComplexListenerAdapter(e);
      	  }
        }
        else
      	  throw new IllegalArgumentException("Unsupported Kind of inward report adapter = " + adapterKind);
        
        return iadapter;
      }

      /**
      * Creates an "outward" adapter to a Complex Object or Report.
      *
      * @param outAdapterConfigProvider
      *               instance of the configuration manager
      *               for the outward adapter.
      * @param outwardTimeOrReportName the name of the time or report being published. 
      * @return an "outward" adapter to a Complex Object or Report.
      */
      public static IRPTOutwardReportAdapter
      createOutwardReportAdapter
      (
              IOutwardAdapterConfigProvider outAdapterConfigProvider,
              String outwardTimeOrReportName
              )
      throws
          RPTCannotConnectException
          {
          IRPTOutwardReportAdapter oadapter = null;

          String adapterKind = outAdapterConfigProvider.getAdapterKind();

          if (adapterKind.equals("RMI"))
          {
            try
            {
                RPTRmiOutwardReportAdapter col =
                  new
                    RPTRmiOutwardReportAdapter
                    (
                        outAdapterConfigProvider,
                        outwardTimeOrReportName
                        )
                        ;
                // The adapter is connected before being returned; a failed connect leaves it
                // unreturned.
                col.connect();

                oadapter = col;
            }
            catch(CannotConnectException e)
            {
              // CannotConnectException is mapped to the complex report error code.
              throw
                RPTCannotConnectException.createComplexReportAdapter(e);
            }
          }
          else
            throw new IllegalArgumentException("Unsupported kind of outward report adapter = " + adapterKind);
          
          return oadapter;
        }
}
