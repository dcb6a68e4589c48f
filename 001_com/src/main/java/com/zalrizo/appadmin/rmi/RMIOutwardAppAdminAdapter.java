/*
 * Lets a component use a remote AppAdmin over RMI through the local IAppAdmin interface. Every
 * remote-calling method shares one looked-up IRMIAppAdmin stub held in appAdmin. Each method looks
 * the stub up through connect() when it is null, makes the call, and on a RemoteException drops
 * the stub and at most once reconnects and retries; after that it logs an error and throws
 * CannotConnectException. Registering or recovering wraps the local IComponentOperator in an
 * inward RMI adapter that the AppAdmin can call back through, and keeps it by handle in
 * inwardAdapters until unregistering releases it. The public methods that use appAdmin or the map
 * are synchronized on the instance, except getStringReference, so stub swaps and map updates
 * happen one call at a time.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.ComponentReadyState;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * This class is used within the component to provide a interface of convenience 
 * to interact with the remote application administrator.  It responsible
 * for initiating the connection to a remote AppAdmin component, 
 * registering and unregistering components to the  AppAdmin, checking  to 
 * see the status of the  components, and receiving commands to be sent to 
 * the components.  In addition to providing a local AppAdmin interface to make RMI 
 * calls, this interface also exposes an instance of a 
 * IRMIComponentOperator which allows other remote AppAdmin components to
 * also invoke commands on this component through essentially 
 * a reverse RMI connection to the AppAdmin.
 */
class RMIOutwardAppAdminAdapter 
extends RMIOutwardAdapterBase
implements IAppAdmin
{

    /**
     * Only hands the provider to the base class; appAdmin stays null, so the first remote-calling
     * method runs connect() itself.
     */
    public RMIOutwardAppAdminAdapter(RMIOutwardAdapterConfigProvider provider)
    {
        super(provider);
    }
    
	/**
	 * Initiates an RMI connection to the remote AppAdmin.  This function can
	 * be called to reestablish a connection after disconnect.
	 * 
	 * @throws CannotConnectException
	 */
	public synchronized void connect() 
    throws CannotConnectException
	{
	    // If lookup throws, the assignment is skipped and appAdmin keeps its earlier value; a
	    // found object that is not an IRMIAppAdmin fails the cast with a ClassCastException rather
	    // than a CannotConnectException.
	    appAdmin = (IRMIAppAdmin) RMIUtilityFunctions.lookup(this);
	    return;
	}
	
	/**
	 * Drops the reference to the AppAdmin.
	 */
	public synchronized void disconnect()
	{
		// Every later remote-calling method sees the null through isConnected() and looks the
		// AppAdmin up again before its call.
		appAdmin = null;
	}
	
	/**
	 * Used to find the handle of a component operator of a 
	 * remote application.
	 * 
	 * @param id Identification number of the target application.
	 * @return Handle of the component operator
	 */
    public synchronized String getComponentOperatorHandle(int id) 
    throws CannotConnectException, OperatorNotFoundException
    {
        // iteration counts both connect() calls and failed remote calls, so the number of attempts
        // depends on the state at entry. With a stub already held: the call fails (1), connect
        // (2), the second call returns or fails (3) and throws. Without a stub: connect (1), the
        // call fails (2) and throws at once, so only one remote call is made. A
        // CannotConnectException from connect() itself leaves the method directly, without the
        // error log below.
        int iteration = 0;
        // we try twice: first time to see if the connection is sill alive and 
        // the second is to try to reconnect if needed
        while (iteration < 2) 
        {
            if (!isConnected()) 
            {
                connect();
                iteration++;
            }
            try  
            {
                // OperatorNotFoundException is not caught here, so it passes straight to the
                // caller without a retry.
                return appAdmin.getComponentOperatorHandle(id);
            } 
            catch (RemoteException re) 
            {
                // Clearing the stub makes the next pass look the AppAdmin up again instead of
                // reusing the reference that just failed.
                appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                    // Reached on the second failed remote call, or on the first one when this call
                    // had to connect before it.
                    GlobalSystem.getLogFacility().error().write(0,
                            new Object[] {
                            	"notifyComponentOperatorIsReady() call to AppAdmin has failed: ", re.getMessage()
                    });
                    throw new CannotConnectException(re);
                } 
                else 
                {
                    GlobalSystem.getLogFacility().warning().write(2,
                        new Object[] {
                        		"Connection to AppAdmin has dropped, attempting to reconnect: ", re.getMessage()
		                    }
		            );
                }
            }
        }
        return null;
    }
	
	/**
	 * This method accepts a reference to a local IComponentOperator instance
	 * which will be converted into an RMI reference.  This remote reference will
	 * then be sent to the application admin so that it can make RMI calls to 
	 * the local instance to send commands as well as monitor its status.
	 *   
	 * @param localOperator Reference to a local IComponentOperator.
	 * @param operatorData The corresponding operator metadata.
	 * @return Returns the metadata returned by the AppAdmin.
	 */
    public synchronized XMLData registerComponentOperator(
            IComponentOperator localOperator, XMLData operatorData)
    throws CannotConnectException
    {
    	// Start and finish are both logged at info level, so a start without a finish in the log
    	// marks a failed registration.
    	GlobalSystem.getLogFacility().info().write(2,
			"Starting to register component with AppAdmin server"
		);
		// isReconnect records that a fresh lookup was already done in this call. Once it is true,
		// a RemoteException ends the attempts instead of reconnecting, so a call that starts
		// without a stub gets just one remote attempt.
		boolean isReconnect = false;
        if (!isConnected()) 
        {
            connect();
            isReconnect = true;
        }
        // The handle parsed from operatorData becomes the inwardAdapters key that
        // unregisterComponentOperator uses later to find this adapter.
        ComponentOperatorData compData = new ComponentOperatorData(operatorData);
	    String id = compData.getHandle();
	    // The AppAdmin receives this inward adapter in place of localOperator. It is created once,
	    // and the same instance is sent again on the retry after a reconnect.
	    RMIInwardComponentOperatorAdapter adapter = 
	        adapterFactory.createInwardRmiAdapter(localOperator);
	    // Converted once before the loop, so a retry resends the same string.
	    String convertedData = RMIUtilityFunctions.convertXMLDataToRMI(operatorData);
		boolean success = false;
		String lastException = null;
	    // success only ends the loop and is set true on the failure paths; a successful call
	    // leaves the loop through the return.
	    while (!success) 
	    {
            try 
            {
                // The AppAdmin replies with an RMI string, which is turned back into XMLData
                // before the adapter is recorded.
                XMLData returnData = RMIUtilityFunctions.convertXMLDataToJava(
                    appAdmin.registerComponentOperator(adapter, convertedData));
                // The adapter is stored only after the AppAdmin accepted it, so failed
                // registrations never enter the map. A second registration under the same handle
                // replaces the earlier entry. The map is touched only inside synchronized methods.
                inwardAdapters.put(id, adapter);
                GlobalSystem.getLogFacility().info().write(2,
        			"Finished registering component with AppAdmin server"
        		);
                return returnData;
            } 
            catch (RemoteException re) 
            {
                if (!isReconnect) 
                {
                    try 
                    {
                    	GlobalSystem.getLogFacility().warning().write(2,
		                    new Object[] {
		                    		"Connection to AppAdmin has dropped, attempting to reconnect: ", re.getMessage()
				                    }
				        );
                        // The stale stub is not cleared first: a successful lookup overwrites it,
                        // and a failed one is handled by the catch below.
                        connect();
                        isReconnect = true;
                    } 
                    catch (CannotConnectException fce) 
                    {
                    	// A failed reconnect ends the loop, and the lookup's message becomes the
                    	// reason reported below.
                    	lastException = fce.getMessage();
                        appAdmin = null;
                        success = true;
                    }
                } 
                else 
                {
                	// A RemoteException after a fresh lookup ends the attempts and keeps only its
                	// message.
                	lastException = re.getMessage();
                    success = true;
                }
            }
	    }
		
	    // destroy the inward component adapter if failed
		adapterFactory.destroyInwardAdapter(adapter);

	    // Only the failure paths reach here. The adapter was already passed to
	    // destroyInwardAdapter and was never put in inwardAdapters. The thrown exception carries
	    // just the last message text, not the original exception.
	    GlobalSystem.getLogFacility().error().write(0,
        	new Object[] {
        		"registerComponentOperator() call to AppAdmin has failed: ",
        		lastException
	        }
	    );
	    
	    throw new CannotConnectException(lastException);
    }
    
    /**
     * Uses the same steps and reconnect rule as registerComponentOperator but calls
     * recoverComponentOperator on the AppAdmin. On success the new inward adapter is stored under
     * the parsed handle, replacing any entry already there. On failure it is passed to
     * destroyInwardAdapter before the exception is thrown.
     */
    public synchronized XMLData recoverComponentOperator(
            IComponentOperator localOperator, XMLData operatorData)
    throws CannotConnectException
    {
        GlobalSystem.getLogFacility().info().write(2,
            "Starting to recover component with AppAdmin server");
        // Connecting here sets isReconnect, which leaves no second remote attempt, just as in
        // registration.
        boolean isReconnect = false;
        if (!isConnected()) 
        {
            connect();
            isReconnect = true;
        }
        ComponentOperatorData compData = new ComponentOperatorData(operatorData);
        String id = compData.getHandle();
        RMIInwardComponentOperatorAdapter adapter = 
            adapterFactory.createInwardRmiAdapter(localOperator);
        String convertedData = RMIUtilityFunctions.convertXMLDataToRMI(operatorData);
        boolean success = false;
        String lastException = null;
        while (!success) 
        {
            try 
            {
                XMLData returnData = RMIUtilityFunctions.convertXMLDataToJava(
                    appAdmin.recoverComponentOperator(adapter, convertedData));
                // Recorded only after the AppAdmin returned, in the same way as a registration.
                inwardAdapters.put(id, adapter);
                GlobalSystem.getLogFacility().info().write(2,
                    "Finished recovering component with AppAdmin server");
                return returnData;
            } 
            catch (RemoteException re) 
            {
                if (!isReconnect) 
                {
                    try 
                    {
                        GlobalSystem.getLogFacility().warning().write(2,
                            new Object[] {
                                "Connection to AppAdmin has dropped, attempting to reconnect: ", re.getMessage()
                                }
                        );
                        connect();
                        isReconnect = true;
                    } 
                    catch (CannotConnectException fce) 
                    {
                        lastException = fce.getMessage();
                        appAdmin = null;
                        success = true;
                    }
                } 
                else 
                {
                    lastException = re.getMessage();
                    success = true;
                }
            }
        }
        
        // destroy the inward component adapter if failed
        adapterFactory.destroyInwardAdapter(adapter);

        GlobalSystem.getLogFacility().error().write(0,
            new Object[] {
                "recoverComponentOperator() call to AppAdmin has failed: ",
                lastException
            }
        );
        
        throw new CannotConnectException(lastException);
    }
    
    /**
     * Used to send notification back to the app admin that the subcomponent 
     * is ready for commands. This function uses the component's handle
     * to identify it.
     * 
     * @param id The unique handle of this component.
     * @param operatorData The corresponding operator metadata.
     */
    public synchronized void notifyComponentOperatorIsReady(String id, XMLData operatorData) 
    throws CannotConnectException
    {
	    // Converted once outside the loop, so the retry resends the same string, and anything
	    // thrown by the conversion surfaces before any connect() call.
	    String convertedData = RMIUtilityFunctions.convertXMLDataToRMI(operatorData);
	    // Same counting as getComponentOperatorHandle: a second remote attempt happens only when a
	    // stub was already held at entry.
	    int iteration = 0;
	    while (iteration < 2) 
	    {
	        if (!isConnected()) 
		    {
	            connect();
	            iteration++;
	        }
	        
	        try 
	        {
	            appAdmin.notifyComponentOperatorIsReady(id,convertedData);
	            return;
	        } 
	        catch (RemoteException re) 
	        {
		        appAdmin = null;
		        iteration++;
                if (iteration > 1) 
                {
                	GlobalSystem.getLogFacility().error().write(0,
                	    new Object[] {
	                		"notifyComponentOperatorIsReady() call to AppAdmin has failed: ",
	                		re.getMessage()
		                }
			        );
                	throw new CannotConnectException(re);
                } 
                else 
                {
                	GlobalSystem.getLogFacility().warning().write(2,
			            new Object[] {
                        	"Connection to AppAdmin has dropped, attempting to reconnect: ",
                        	re.getMessage()
				            }
				        );
                }
            }
	    }
	}
    
    /**
     * Notifies the AppAdmin that the component with the given handle is unavailable.
     * @param handle
     */
    public synchronized void notifyComponentOperatorIsUnavailable(String handle)
    throws CannotConnectException
    {
      // operation plays the role of iteration in the other methods and has the same limit of two
      // remote attempts.
      int operation = 0;
      while (operation < 2) 
      {
          if (!isConnected()) 
          {
              connect();
              operation++;
          }
        
          try 
          {
        	  appAdmin.notifyComponentOperatorIsUnavailable(handle);
        	  return; // quit if operation succedded
          } 
          catch (RemoteException re) 
          {
              appAdmin = null;
              operation++;
              if (operation > 1)
              {
                  GlobalSystem.getLogFacility().error().write(0,
	                  new Object[] {
                    	  "notifyComponentOperatorIsUnavailable() call to AppAdmin has failed: ",
                    	  re.getMessage()
                      }
                  );
                  throw new CannotConnectException(re);
              } 
              else 
              {
            	  GlobalSystem.getLogFacility().warning().write(2,
                      new Object[] {
                          "Connection to AppAdmin has dropped, attempting to reconnect: ",
                          re.getMessage()
                          }
                  );
              }
          }
      }
    }
    
    /**
     * This is used to unregister a component when it is being taken offline.
     * The handle is used to  identify the component.
     * @param handle The unique handle of the remote component to be removed.
     */
    public synchronized void unregisterComponentOperator(String handle)
    throws CannotConnectException
    {
    	// Start and finish are logged at warning level, unlike the info-level messages of register
    	// and recover.
    	GlobalSystem.getLogFacility().warning().write(2,
    		"Starting to unregister component with AppAdmin server"
    	);
	    // Same two-attempt rule, but the local cleanup runs only after the remote call returns.
	    int iteration = 0;
		while (iteration < 2) 
		{
		    if (!isConnected()) 
		    {
                connect();
                iteration++;
            }
            
		    try 
		    {
		        appAdmin.unregisterComponentOperator(handle);
                
                // We can now safely clear the reference to this adapter,
                // releasing the components memory.
                IMiddlewareAdapter adapter = (IMiddlewareAdapter) inwardAdapters.get(handle);
                if (adapter != null)
                {
                	adapterFactory.destroyInwardAdapter(adapter);
                	inwardAdapters.remove(handle);
                }

                GlobalSystem.getLogFacility().warning().write(2,
        			"Finished unregistering component with AppAdmin server"
        		);
                return;
		    } 
		    catch (RemoteException re) 
		    {
		        appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                	GlobalSystem.getLogFacility().error().write(0,
	                    new Object[] {
                            "unregisterComponentOperator() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
    		        );
                    throw new CannotConnectException(re);
                } 
                else 
                {
                	GlobalSystem.getLogFacility().warning().write(2,
                	    new Object[] {
		                        "Connection to AppAdmin has dropped, attempting to reconnect: ",
		                        re.getMessage()
					            }
					);
                }
			}
		}
    }
    
    /**
     * Gives callers an IComponentOperator by wrapping the remote operator stub that the AppAdmin
     * returns. The retry loop does not catch OperatorNotFoundException, so it reaches the caller
     * directly.
     */
    public synchronized IComponentOperator getComponentOperator(String handle)
    throws CannotConnectException, OperatorNotFoundException
    {
        int iteration = 0;
    	while (iteration < 2) 
    	{
            if (!isConnected()) 
            {
                connect();
                iteration++;
            }

            try 
            {
                // The factory wrap runs inside the try, but only a RemoteException leads to the
                // reconnect and retry.
                return adapterFactory.createOutwardRmiAdapter(appAdmin.getComponentOperator(handle));
            } 
            catch (RemoteException re) 
            {
                appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                	GlobalSystem.getLogFacility().error().write(0,
	                    new Object[] {
                            "getComponentOperator() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
				    );
                    throw new CannotConnectException(re);
                } 
                else 
                {
                	GlobalSystem.getLogFacility().warning().write(2,
			            new Object[] {
		                    "Connection to AppAdmin has dropped, attempting to reconnect: ",
		                    re.getMessage()
		                }
		            );
                }
            }
        }
    	return null;
    }

    /**
     * Synchronized like the register and notify methods, so it does not run alongside them on
     * the shared appAdmin field.
     */
    public synchronized String[] getComponentOperatorList()
    throws CannotConnectException
    {

    	// Same two-attempt rule; the AppAdmin's array is returned unchanged.
    	int iteration = 0;
    	
    	while (iteration < 2) 
    	{
    	    if (!isConnected()) 
    	    {
                connect();
                iteration++;
            }

            try 
            {
                return appAdmin.getComponentOperatorList();
            } 
            catch (RemoteException re) 
            {
            	appAdmin = null;
            	iteration++;
                if (iteration > 1) 
                {
                    GlobalSystem.getLogFacility().error().write(0,
	                    new Object[] {
                            "getComponentOperatorList() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
				    );

                    throw new CannotConnectException(re);
                } 
                else 
                {
                	GlobalSystem.getLogFacility().warning().write(2,
			            new Object[] {
		                    "Connection to AppAdmin has dropped, attempting to reconnect: ",
		                    re.getMessage()
		                }
		            );
                }
            }
    	}

		return null;
    }

    public synchronized ComponentOperatorData[] getComponentOperatorDataList()
    throws CannotConnectException
    {
        int iteration = 0;
        
        while (iteration < 2) 
        {
            if (!isConnected()) 
            {
                connect();
                iteration++;
            }

            try 
            {
                // Returned as received with no conversion, unlike getComponentOperatorData, which
                // builds its result through ComponentOperatorData.valueOf.
                return appAdmin.getComponentOperatorDataList();
            } 
            catch (RemoteException re) 
            {
                appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                    GlobalSystem.getLogFacility().error().write(0,
                        new Object[] {
                            "getComponentOperatorDataList() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
                    );

                    throw new CannotConnectException(re);
                } 
                else 
                {
                    GlobalSystem.getLogFacility().warning().write(2,
                        new Object[] {
                            "Connection to AppAdmin has dropped, attempting to reconnect: ",
                            re.getMessage()
                        }
                    );
                }
            }
        }

        return null;
    }
    
    public synchronized ComponentOperatorData getComponentOperatorData(String handle)
    throws CannotConnectException, OperatorNotFoundException
    {
        int iteration = 0;
        while (iteration < 2)
        {
            if (!isConnected()) 
            {
                connect();
                iteration++;
            }
            try 
            {
                // The reply goes through ComponentOperatorData.valueOf before it is returned. Only
                // a RemoteException from the remote call is retried; OperatorNotFoundException
                // passes straight out.
                return ComponentOperatorData.valueOf(appAdmin.getComponentOperatorData(handle));
            } 
            catch (RemoteException re) 
            {
                appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                    GlobalSystem.getLogFacility().error().write(0,
                        new Object[] {
                            "getComponentOperatorData() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
                    );
                    
                    throw new CannotConnectException(re);
                }
                else 
                {
                    GlobalSystem.getLogFacility().warning().write(2,
                        new Object[] {
                            "Connection to AppAdmin has dropped, attempting to reconnect: ",
                            re.getMessage()
                        }
                    );
                }
            }
        }
        return null;
    }
    
    public synchronized ComponentReadyState[] getComponentReadyStateList()
    throws CannotConnectException
    {
    	// Same counting as the other query methods: at most two remote calls, and only when a stub
    	// was held at entry.
    	int iteration = 0;
    	while (iteration < 2)
    	{
    	    if (!isConnected()) 
    	    {
                connect();
                iteration++;
    	    }
    	    
    	    try 
    	    {
                return appAdmin.getComponentReadyStateList();
    	    } 
    	    catch (RemoteException re) 
    	    {
    	        appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                	GlobalSystem.getLogFacility().error().write(0,
	                    new Object[] {
                            "getComponentReadyStateList() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
				    );

                    throw new CannotConnectException(re);
                } 
                else 
                {
                	GlobalSystem.getLogFacility().warning().write(2,
		                new Object[] {
	                        "Connection to AppAdmin has dropped, attempting to reconnect: ",
	                        re.getMessage()
                        }
		            );
                }
			}
	    }
	    return null;
    }
    
    public synchronized long getServerTime()
    throws CannotConnectException
    {
        // Same two-attempt rule; the server's time value is returned unchanged.
        int iteration = 0;
        while (iteration < 2) 
        {
            if (!isConnected()) 
            {
                connect();
                iteration++;
        	}
            
    	    try  
    	    {
                return appAdmin.getServerTime();
    	    } 
    	    catch (RemoteException re) 
    	    {
                appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                	GlobalSystem.getLogFacility().error().write(0,
		                new Object[] {
	                        "getServerTime() call to AppAdmin has failed: ",
	                        re.getMessage()
                        }
				    );

                    throw new CannotConnectException(re);
                } 
                else 
                {
                	GlobalSystem.getLogFacility().warning().write(2,
                	    new Object[] {
                        	"Connection to AppAdmin has dropped, attempting to reconnect: ",
                        	re.getMessage()
                        }
		            );
                }
    	    }
        }
        // A primitive long cannot carry null, so the path after the loop throws instead of
        // returning a placeholder.
        throw new CannotConnectException("Can't establish connection to AppAdmin. See previous errors for details.");
    }
    
    public synchronized int forcePingComponents()
        throws CannotConnectException
    {
        int iteration = 0;
        while (iteration < 2) 
        {
            if (!isConnected()) 
            {
                connect();
                iteration++;
            }
            
            try  
            {
                // The AppAdmin's int result is passed back unchanged; the failure log below names
                // the call forcePing().
                return appAdmin.forcePingComponents();
            } 
            catch (RemoteException re) 
            {
                appAdmin = null;
                iteration++;
                if (iteration > 1) 
                {
                    GlobalSystem.getLogFacility().error().write(0,
                        new Object[] {
                            "forcePing() call to AppAdmin has failed: ",
                            re.getMessage()
                        }
                    );
                    throw new CannotConnectException(re);
                } 
                else 
                {
                    GlobalSystem.getLogFacility().warning().write(2,
                        new Object[] {
                            "Connection to AppAdmin has dropped, attempting to reconnect: ",
                            re.getMessage()
                        }
                    );
                }
            }
        }
        return -1;
    }
    
	/**
	 * Not synchronized. It reads the volatile appAdmin once, so it reflects whichever stub was
	 * last assigned, including null after a failure or a disconnect.
	 */
	public String getStringReference()
	{
	    return RMIUtilityFunctions.object_to_string(appAdmin);
	}
	
	/**
	 * Tests only whether a stub is held and does not contact the AppAdmin, so a dead connection
	 * shows up only when a remote call throws RemoteException.
	 */
	private boolean isConnected()
	{
	    return appAdmin != null;
	}
	
	/** Stores a reference to the remote AppAdmin interface. */
	private volatile IRMIAppAdmin appAdmin;
	
	/** Holds a map whose key is the component handle and value is 
	 *  the reference to the inward adapter. It is used to destroy the 
	 *  proper inward adapter when calling unregister()*/
	private HashMap inwardAdapters = new HashMap();
	
	private String stringReference = null;
	
	/**
	 * Creates the inward adapters that expose local operators to the AppAdmin and the outward
	 * adapters returned by getComponentOperator, and also destroys inward adapters on failure or
	 * unregister.
	 */
	private RMIComponentOperatorAdapterFactory adapterFactory = 
        new RMIComponentOperatorAdapterFactory();
}
