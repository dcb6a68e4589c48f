package com.zalrizo.recorddata;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.IEventDispatcher;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Client-side view of a record facility. It hands out records from its cache or fetched remotely,
 * with an optional timeout, and manages per-listener subscriptions to record updates. It forwards
 * provider queries and commands to the facility and lets admin listeners follow feed status. It
 * keeps its own proxy properties, with change listeners, apart from the facility properties.
 * Provider methods throw RDProxyException, while the facility property methods throw RDException.
 */
public interface IRDRecordFacilityProxy extends IEventDispatcher {
    String getName();

    int getRecordCount();

    boolean isPropagateWholeRecord();

    boolean isSendingUpdatesToSubscribers();

    Set<String> getAllRecordNames();

    /**
     * Kept apart from getAllRecordNames: this set covers names on the facility, not only those
     * held by the proxy.
     */
    Set<String> getAllRecordNamesOnFacility();

    IRDRecordFacility getFacility();

    IRDRecordContext getRecordContext();

    IRDRecordContext getRecordContext(String pProviderName);

    IRDRecordContext[] getAllRecordContexts();

    @CheckForNull
    IRDRecord getRecordAndSubscribe(IRDRecordFacilityListener pListener, String pRecordName);

    IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener pListener, String... pRecordNames);

    /**
     * Reads only the cache, and may return null.
     */
    @Nullable
    IRDRecord getCachedRecord(String pRecordName);

    IRDRecord[] getCachedRecords(String... pRecordNames);

    IRDRecord getRemoteRecord(String pRecordName);

    IRDRecord[] getRemoteRecords(String... pRecordNames);

    /**
     * Overload with an explicit wait limit in milliseconds.
     */
    IRDRecord[] getRemoteRecords(String[] pRecordNames, long pTimeoutInMillis);

    void setSendingUpdatesToSubscribers(boolean pSend);

    void setDiagnotiscsLevel(int pLevel, String[] pRecordNames, String[] pFieldNames);

    void subscribe(IRDRecordFacilityListener pListener, String... pRecordNames);

    /**
     * There are three ways to drop subscriptions: some names for one listener, every name for one
     * listener, or every listener for some names.
     */
    void unsubscribe(IRDRecordFacilityListener pListener, String... pRecordNames);

    void unsubscribeListener(IRDRecordFacilityListener pListener);

    void unsubscribeAllListeners(String... pRecordNames);

    void resubscribe(String[] pRecordNames);

    void addListener(IRDRecordFacilityAdminListener pListener);

    void removeListener(IRDRecordFacilityAdminListener pListener);

    /**
     * Returns a String, while the facility's version of this method returns nothing.
     */
    String sendCommandToProviders(String[] pProviderNames, String pCommand, Configurator pProperties) throws RDProxyException;

    String[] getProviderNames() throws RDProxyException;

    String getProviderStatus(String pProviderName) throws RDProxyException;

    String getProviderStatusEx(String pProviderName) throws RDProxyException;

    Object getProviderFlags(String pProviderName) throws RDProxyException;

    /**
     * Returns the property's value for each requested provider; null provider names mean every provider.
     */
    Object[] getProviderProperty(String pPropertyName, @Nullable String... pProviderNames) throws RDProxyException;

    long getProviderType(String pProviderName) throws RDProxyException;

    IRDRecordFacility.FacilityMode getFacilityMode() throws RDProxyException;

    RDProviderInfo getProviderInfo(String pProviderName) throws RDProxyException;

    boolean isConnected();

    void resubscribeProviders(String pProviderName) throws RDProxyException;

    String[] getChildRecordNames(String pRecordName);

    void enableMonitor(int pInterval, boolean pDetailed);

    void setFacilityProperty(String pName, Object pValue) throws RDException;

    Object getFacilityProperty(String name) throws RDException;

    /**
     * Proxy properties are separate from facility properties; the listeners below follow only
     * proxy property changes.
     */
    void setFacilityProxyProperty(String pName, Object pValue);

    Object getFacilityProxyProperty(String pName);

    void addProxyPropertyListener(IRDPropertyListener pListener);

    void removeProxyPropertyListener(IRDPropertyListener pListener);
}
