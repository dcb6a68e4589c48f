/*
 * Wraps another record-facility proxy and forwards every interface call to it unchanged, passing
 * back its return value and letting its exceptions, checked or not, propagate as thrown. The class
 * is not final and keeps its target in a protected field, so a subclass can override only the
 * calls it wants to alter and inherit plain forwarding for the rest. The wrapper keeps no state of
 * its own: subscriptions, listeners, properties and connection status all live in the delegate.
 * Calls made through the wrapper and calls made directly on the delegate therefore act on the same
 * data.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.Configurator;

import java.util.Set;

public class RDRecordFacilityProxyWrapper implements IRDRecordFacilityProxy
{
    /**
     * The single target of all forwarding. It is fixed at construction, so a wrapper never
     * switches proxies during its life, and subclasses can read it directly to reach the wrapped
     * proxy.
     */
    protected final IRDRecordFacilityProxy delegate_;

    /**
     * The argument is stored without a check. A null delegate is accepted here and only surfaces
     * as a NullPointerException on the first forwarded call.
     */
    public RDRecordFacilityProxyWrapper(IRDRecordFacilityProxy delegate)
    {
        delegate_ = delegate;
    }

    /**
     * Exposes the wrapped proxy so callers can bypass this layer. When wrappers are stacked,
     * callers can walk down through them one level at a time.
     */
    public IRDRecordFacilityProxy getDelegate()
    {
        return delegate_;
    }

    /**
     * Events go straight to the delegate; the wrapper adds no filtering or ordering of its own.
     */
    @Override
    public void dispatchEvent(Object event)
    {
        delegate_.dispatchEvent(event);
    }

    @Override
    public boolean isPropagateWholeRecord()
    {
        return delegate_.isPropagateWholeRecord();
    }

    @Override
    public boolean isSendingUpdatesToSubscribers()
    {
        return delegate_.isSendingUpdatesToSubscribers();
    }

    /**
     * Changing the flag here changes it on the delegate, so the new value is also seen by any
     * other holder of that delegate.
     */
    @Override
    public void setSendingUpdatesToSubscribers(boolean sendingUpdatesToSubscribers)
    {
        delegate_.setSendingUpdatesToSubscribers(sendingUpdatesToSubscribers);
    }

    @Override
    public String getName()
    {
        return delegate_.getName();
    }

    @Override
    public Set<String> getAllRecordNames()
    {
        return delegate_.getAllRecordNames();
    }

    @Override
    public Set<String> getAllRecordNamesOnFacility()
    {
        return delegate_.getAllRecordNamesOnFacility();
    }

    @Override
    public int getRecordCount()
    {
        return delegate_.getRecordCount();
    }

    @Override
    public IRDRecordContext getRecordContext()
    {
        return delegate_.getRecordContext();
    }

    @Override
    public IRDRecordContext getRecordContext(String recordName)
    {
        return delegate_.getRecordContext(recordName);
    }

    @Override
    public IRDRecordContext[] getAllRecordContexts()
    {
        return delegate_.getAllRecordContexts();
    }

    @Override
    public IRDRecordFacility getFacility()
    {
        return delegate_.getFacility();
    }

    /**
     * RDException thrown by the delegate reaches the caller as is, without being wrapped.
     */
    @Override
    public void setFacilityProperty(String name, Object value) throws RDException
    {
        delegate_.setFacilityProperty(name, value);
    }

    @Override
    public Object getFacilityProperty(String name) throws RDException
    {
        return delegate_.getFacilityProperty(name);
    }

    @Override
    public void setFacilityProxyProperty(String key, Object value)
    {
        delegate_.setFacilityProxyProperty(key, value);
    }

    @Override
    public Object getFacilityProxyProperty(String key)
    {
        return delegate_.getFacilityProxyProperty(key);
    }

    @Override
    public void addProxyPropertyListener(IRDPropertyListener listener)
    {
        delegate_.addProxyPropertyListener(listener);
    }

    @Override
    public void removeProxyPropertyListener(IRDPropertyListener listener)
    {
        delegate_.removeProxyPropertyListener(listener);
    }

    /**
     * The varargs array is handed on as the same array reference, so the delegate sees exactly the
     * record names the caller gave, including an empty list.
     */
    @Override
    public void subscribe(IRDRecordFacilityListener listener, String... recordNames)
    {
        delegate_.subscribe(listener, recordNames);
    }

    @Override
    public void unsubscribe(IRDRecordFacilityListener listener, String... recordNames)
    {
        delegate_.unsubscribe(listener, recordNames);
    }

    @Override
    public void unsubscribeListener(IRDRecordFacilityListener listener)
    {
        delegate_.unsubscribeListener(listener);
    }

    @Override
    public void unsubscribeAllListeners(String... recordNames)
    {
        delegate_.unsubscribeAllListeners(recordNames);
    }

    @Override
    public void setDiagnotiscsLevel(int level, String[] recordNames, String[] fieldNames)
    {
        delegate_.setDiagnotiscsLevel(level, recordNames, fieldNames);
    }

    @Override
    public void addListener(IRDRecordFacilityAdminListener listener)
    {
        delegate_.addListener(listener);
    }

    @Override
    public void removeListener(IRDRecordFacilityAdminListener listener)
    {
        delegate_.removeListener(listener);
    }

    /**
     * This stays a single delegate call rather than a get followed by a subscribe, so the delegate
     * controls how reading the record and registering the listener are combined.
     */
    @Override
    public IRDRecord getRecordAndSubscribe(IRDRecordFacilityListener listener, String recordName)
    {
        return delegate_.getRecordAndSubscribe(listener, recordName);
    }

    @Override
    public IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener listener, String... recordNames)
    {
        return delegate_.getRecordsAndSubscribe(listener, recordNames);
    }

    @Override
    public IRDRecord getRemoteRecord(String recordName)
    {
        return delegate_.getRemoteRecord(recordName);
    }

    @Override
    public IRDRecord[] getRemoteRecords(String... recordNames)
    {
        return delegate_.getRemoteRecords(recordNames);
    }

    /**
     * The timeout value is passed through untouched; the wrapper adds no wait of its own.
     */
    @Override
    public IRDRecord[] getRemoteRecords(String[] recordNames, long timeoutMillis)
    {
        return delegate_.getRemoteRecords(recordNames, timeoutMillis);
    }

    @Override
    public IRDRecord getCachedRecord(String recordName)
    {
        return delegate_.getCachedRecord(recordName);
    }

    @Override
    public IRDRecord[] getCachedRecords(String... recordNames)
    {
        return delegate_.getCachedRecords(recordNames);
    }

    /**
     * RDProxyException from this call and from the provider queries below reaches the caller
     * unchanged.
     */
    @Override
    public String sendCommandToProviders(String[] providerNames, String command, Configurator commandParameters) throws RDProxyException
    {
        return delegate_.sendCommandToProviders(providerNames, command, commandParameters);
    }

    @Override
    public IRDRecordFacility.FacilityMode getFacilityMode() throws RDProxyException
    {
        return delegate_.getFacilityMode();
    }

    @Override
    public String[] getProviderNames() throws RDProxyException
    {
        return delegate_.getProviderNames();
    }

    @Override
    public String getProviderStatus(String providerName) throws RDProxyException
    {
        return delegate_.getProviderStatus(providerName);
    }

    @Override
    public String getProviderStatusEx(String providerName) throws RDProxyException
    {
        return delegate_.getProviderStatusEx(providerName);
    }

    @Override
    public RDProviderInfo getProviderInfo(String providerName) throws RDProxyException
    {
        return delegate_.getProviderInfo(providerName);
    }

    @Override
    public Object[] getProviderProperty(String propertyName, String... providerNames) throws RDProxyException
    {
        return delegate_.getProviderProperty(propertyName, providerNames);
    }

    @Override
    public void resubscribeProviders(String hostName) throws RDProxyException
    {
        delegate_.resubscribeProviders(hostName);
    }

    @Override
    public Object getProviderFlags(String providerName) throws RDProxyException
    {
        return delegate_.getProviderFlags(providerName);
    }

    @Override
    public long getProviderType(String providerName) throws RDProxyException
    {
        return delegate_.getProviderType(providerName);
    }

    @Override
    public boolean isConnected()
    {
        return delegate_.isConnected();
    }

    @Override
    public String[] getChildRecordNames(String recordName)
    {
        return delegate_.getChildRecordNames(recordName);
    }

    @Override
    public void resubscribe(String[] recordNames)
    {
        delegate_.resubscribe(recordNames);
    }

    /**
     * Both the interval and the detail flag go to the delegate as given, so wrappers stacked over
     * one proxy all end in the same call.
     */
    @Override
    public void enableMonitor(int interval, boolean detailed)
    {
        delegate_.enableMonitor(interval, detailed);
    }
}
