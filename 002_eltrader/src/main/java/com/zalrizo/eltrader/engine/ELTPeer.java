/*
 * Keeps one engine's name, configuration, connection property manager and proxy, along with a
 * concurrent map of dispatchers keyed by connection name. Every dispatcher added through
 * addDispatcherIfAbsent, and every one removed, is also added to or removed from the proxy's
 * messageSendersHolder_, so the map and the holder stay matched. activate, deactivate and
 * forceDeactivate hold this object's monitor while they walk the dispatchers, skip dummy ones and
 * switch the active flag. activate and deactivate also register and unregister a process-info
 * provider with the global process operator when one exists. Subclasses supply getConnectionMode
 * and can replace the provider through createProcessInfoProvider.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.appadmin.IProcessInfoProvider;
import com.zalrizo.appadmin.ProcessOperator;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is the base class for client and server engines
 */
public abstract class ELTPeer {    
    private final String name;
    private final IELTConnectionPropertyManager connectionPropertyManager;
    /**
     * Concurrent map, so dispatchers can be added and looked up from connection threads while
     * activate or deactivate walks its values.
     */
    private final ConcurrentHashMap<ELTConnectionName, IELTDispatcher> dispatchers;  // List of dispatchers for connection with other side
    private final XMLData engineProperties;  // Configuration of engine
    private final ELTEngineProxy engineProxy;
    private final IProcessInfoProvider processInfoProvider;    

    /**
     * Stays null until setMessageLogFacility is called; getMessageLogFacility returns it as is.
     */
    private IELTMessageLogFacility messageLogFacility;
    /**
     * Written only under this object's monitor, by activate, deactivate and forceDeactivate, and
     * read under the same monitor by isActive.
     */
    private boolean active;

    protected ELTPeer(String name, XMLData engineProperties, 
                      IELTConnectionPropertyManager connectionPropertyManager, ELTEngineProxy engineProxy, int initialCapacity) {

        this.name = name;
        this.engineProxy = engineProxy;
        this.connectionPropertyManager = connectionPropertyManager;
        this.engineProperties = engineProperties;
        this.dispatchers = new ConcurrentHashMap<ELTConnectionName, IELTDispatcher>(initialCapacity);
        // createProcessInfoProvider runs inside this constructor, so an override runs before any
        // subclass constructor body. The default provider reads getName(), which works only
        // because name is assigned first, above.
        this.processInfoProvider = createProcessInfoProvider();
        ELTSystem.getLogFacility().debug().write(2, "Created engine ", name);
    }

    final void addDispatcher(IELTDispatcher dispatcher) {
        // put replaces any dispatcher already stored under the same connection name, and the
        // displaced one is not uninitialized here.
        dispatchers.put(dispatcher.getConnectionName(), dispatcher);
        engineProxy.messageSendersHolder_.addDispatcher(dispatcher);
        ELTSystem.getLogFacility().debug().write(this.toString(), 2, "...added dispatcher ", dispatcher.getConnectionName());
    }

    final boolean addDispatcherIfAbsent(IELTDispatcher dispatcher) {
        // putIfAbsent returns null only when no mapping existed, so result is true exactly when
        // this dispatcher was stored. A duplicate name leaves the map alone and skips the holder
        // registration.
        boolean result = null == dispatchers.putIfAbsent(dispatcher.getConnectionName(), dispatcher);
        if (result) {
            engineProxy.messageSendersHolder_.addDispatcher(dispatcher);
            ELTSystem.getLogFacility().debug().write(this.toString(), 2, "\n\t...added dispatcher ", dispatcher.getConnectionName());
        }
        return result;
    }

    public final void removeDispatcher(ELTConnectionName connectionName) {
        IELTDispatcher dispatcher = dispatchers.remove(connectionName);
        // The holder entry is removed even when the map had no dispatcher under this name.
        engineProxy.messageSendersHolder_.removeDispatcher(connectionName);
        if (null != dispatcher) {
            // Only a dispatcher that was actually taken out of the map is uninitialized.
            dispatcher.uninitialize();
            ELTSystem.getLogFacility().debug().write(this.toString(), 2, "...removed dispatcher ", connectionName);
        }
    }

    public final synchronized void setMessageLogFacility(IELTMessageLogFacility messageLogFacility) {
        this.messageLogFacility = messageLogFacility;
    }

    public synchronized void activate() {
        // Walks the map's live values view, which is weakly consistent: a dispatcher added during
        // the loop may or may not be visited. Every non-dummy dispatcher is cast to
        // ELTDispatcherBase, so it must extend that class, or a ClassCastException is thrown.
        for (final IELTDispatcher dispatcher : getDispatchers()) {
            if (!ELTDummyDispatcher.isDummyDispatcher(dispatcher)) {
                ((ELTDispatcherBase)dispatcher).activate();
            }
        }
        active = true;
        
        // The provider is registered only when a global process operator exists, and
        // forceSendProcessInfo sends the update at once.
        ProcessOperator processOperator = GlobalSystem.getProcessOperator();
        if (processOperator != null) {
        	processOperator.registerProcessInfoProvider(processInfoProvider);
        	processOperator.forceSendProcessInfo();
        }
    }

    public synchronized void deactivate() {
        for (final IELTDispatcher  dispatcher : getDispatchers()) {
            if (!ELTDummyDispatcher.isDummyDispatcher(dispatcher)) {
                ((ELTDispatcherBase)dispatcher).deactivate();
            }
        }
        active = false;
        
        ProcessOperator processOperator = GlobalSystem.getProcessOperator(); 
        if (processOperator != null) {
	        // Info is sent while the provider is still registered, and only then is the provider
	        // unregistered; swapping the two calls changes what that last send sees.
	        processOperator.forceSendProcessInfo();
        	processOperator.unregisterProcessInfoProvider(processInfoProvider);
        }
    }


    /**
     * Calls forceDeactivate(false) on each dispatcher and does not touch the process operator,
     * unlike deactivate.
     */
    synchronized void forceDeactivate() {
        for (final IELTDispatcher  dispatcher : getDispatchers()) {
            if (!ELTDummyDispatcher.isDummyDispatcher(dispatcher)) {
                ((ELTDispatcherBase)dispatcher).forceDeactivate(false);
            }
        }
        active = false;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public final IELTConnectionPropertyManager getConnectionPropertyManager() {
        return connectionPropertyManager;
    }

    public final String getName() {
        return name;
    }

    public final XMLData getEngineProperties() {
        return engineProperties;
    }

    public final IELTDispatcher getDispatcher(ELTConnectionName connectionName) {
        return dispatchers.get(connectionName);
    }

    /**
     * Returns the map's live view rather than a snapshot, so later adds and removes show through
     * it.
     */
    public final Collection<IELTDispatcher> getDispatchers() {
        return dispatchers.values();
    }

    public final IELTMessageLogFacility getMessageLogFacility() {
        return messageLogFacility;
    }


    /**
     * Prints the engine name and the dispatchers.
     */
    @Override
    public String toString() {
        // The map's own toString lists each connection name with its dispatcher.
        return name + "\n\tActive dispatchers: " + dispatchers;
    }

    public abstract String getConnectionMode();

    public final ELTEngineProxy getEngineProxy() {
        return engineProxy;
    }

    /**
     * Override point that the constructor calls. The default provider reports only the engine
     * name.
     */
    protected IProcessInfoProvider createProcessInfoProvider() {
    	return new EngineNameProcessInfoProvider();
    }

	/**
	 * Inner (non-static) class, so it reaches the enclosing engine's getName().
	 */
	protected class EngineNameProcessInfoProvider implements IProcessInfoProvider 
	{
		private String engineName;
	
		// Constructors
		public EngineNameProcessInfoProvider() {
			super();
			// The name is captured once; name is final in the engine, so it cannot drift.
			engineName = getName();
		}

		// Implementing IProcessInfoProvider interface
		
		/*
		 * @see com.zalrizo.appadmin.IProcessInfoProvider#getIdentifier()
		 */
		public Object getIdentifier()
		{
			return engineName;
		}

		/*
		 * @see com.zalrizo.appadmin.IProcessInfoProvider#updateProcessInfo(java.util.Map)
		 */
		public void updateProcessInfo(Map<String,Object> state)
		{
			// Adds this engine to a comma-separated list held under LocalEngineList. Example: with
			// no entry and engine B the value becomes "B"; with "A" already stored it becomes
			// "A,B".
			String engines = (String)state.get("LocalEngineList");
			if (engines == null) {
				state.put("LocalEngineList", engineName);				
			} else {
				state.put("LocalEngineList", engines + ',' + engineName);
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() 
		{
			return this.getClass().getName() + "[engineName=" + engineName + "]";
		}
	}	
}
