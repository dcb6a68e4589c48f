/*
 * Supplies a field's value from a record cached by a record facility proxy, for use by the
 * defaulting framework. initialize must run first: it reads the proxy name, the field holding the
 * record name and a wait timeout from XML, then resolves the field's tag and type through the
 * proxy. getValue takes the record name from the defaulter data and reads the cached record. When
 * that value is still null and a timeout is set, it subscribes and waits for updates.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueConfigurableProvider;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

public class RDFieldValueProvider
    implements IFieldValueConfigurableProvider
{
    private static final String PROXY_NAME_ATTRIBUTE = "rdfProxyName";
    private static final String RECORD_NAME_FIELD_ATTRIBUTE = "recordNameField";
    private static final String WAIT_TIMEOUT_ATTRIBUTE = "recordDataWaitTimeout";
    
    private IRDRecordFacilityProxy proxy;
    
    private int fieldTag;
    private int fieldType;
    private String recordNameFieldName;
    /**
     * Milliseconds to wait for a value; 0, the default when the attribute is absent, disables
     * waiting.
     */
    private long waitTimeout = 0;

    @Override
    public void initialize(Object fieldIdentifier,
                           XMLData data)
    {
        String proxyName = null;
        if (data != null)
        {
            proxyName = data.getAttributeStringValue(PROXY_NAME_ATTRIBUTE, null);
            recordNameFieldName = data.getAttributeStringValue(RECORD_NAME_FIELD_ATTRIBUTE, null);
            waitTimeout = data.getAttributeLongValue(WAIT_TIMEOUT_ATTRIBUTE, 0);
        }
        try
        {
            // With no rdfProxyName attribute the default proxy is used; if the lookup throws,
            // proxy stays unset and the error is logged.
            proxy = (proxyName != null ? GlobalSystem.getRecordFacilityProxy(proxyName) :
                     GlobalSystem.getRecordFacilityProxy());
            fieldTag = proxy.getRecordContext().getFieldTag(fieldIdentifier.toString());
            fieldType = proxy.getRecordContext().getFieldType(fieldTag);
            if (recordNameFieldName == null)
            {
                recordNameFieldName = "Instrument";
            }
        }
        catch (RDException ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
        }
        
    }

    @Override
    public Object getValue(Object targetFieldId,
                          IDefaulterDataProvider ddp)
    {
        // String.valueOf turns a missing record name into the text "null", which is then used as
        // the record name.
        String rnfv = String.valueOf(ddp.getValue(recordNameFieldName));
        Value value = readCachedValue(rnfv);
        // A null return (no proxy or no tag) skips waiting; only an existing but empty value
        // triggers it.
        if ((value != null) && (value.isNull()) && (waitTimeout > 0))
        {
            try
            {
                value = waitForValue(rnfv);
            }
            catch (Exception ex)
            {
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }
        return value;
    }
    
    /**
     * Reads the field value from the proxy's cached record of the given name.
     * Returns null if no proxy or field is available.
     */
    private Value readCachedValue(String rndiv)
        
    {
        Value rc = null;
        if (proxy != null)
        {
            if (fieldTag >= 0)
            {
                IRDRecord rec = proxy.getCachedRecord(rndiv);
                // When the record is not cached, an empty Value of the field's type is returned,
                // which is what getValue treats as worth waiting for.
                rc = new Value(fieldType);
                if (rec != null)
                {
                    if (Value.canHaveNumericRepresentation(fieldType))
                    {
                        rc.setValue(rec.getDoubleFieldValue(fieldTag));
                    }
                    else
                    {
                        rc.setValue(rec.getStringFieldValue(fieldTag));
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Subscribes to the record and waits up to the configured timeout
     * for a non-null cached value.
     */
    private Value waitForValue(String rnfv)
        throws RDException
    {
        Value rc = null;
        RDListener listener = new RDListener();
        // Holding the listener's monitor before subscribing means an onUpdate arriving early
        // blocks until wait releases the lock, so the notification is not lost.
        synchronized (listener)
        {
            proxy.subscribe(listener,rnfv);
            try
            {
                long start = System.currentTimeMillis();
                long diff = waitTimeout;
                while (((rc == null) || (rc.isNull())) && (diff > 0)) 
                {
                    try
                    {
                        // Subscription and reads both use the configured proxy.
                        listener.wait(diff);
                    }
                    catch (InterruptedException ex)
                    {
                        /* whatever (or whoever) interrupted my wait */
                    }
                    rc = readCachedValue(rnfv);
                    // Remaining time is the timeout minus elapsed time; e.g. timeout 5000 and a
                    // wake-up after 1200 ms leaves 3800, and the loop ends once this reaches zero
                    // or a non-null value is read.
                    diff = waitTimeout - (System.currentTimeMillis() - start);
                }
            }
            finally
            {
                // Unsubscribing in finally releases the subscription whether the wait ends by
                // value, timeout or exception.
                proxy.unsubscribe(listener, rnfv);
            }
        }
        return rc;
    }
    
    private static class RDListener
        implements IRDRecordFacilityListener
    {
        @Override
        public synchronized void onUpdate(IRDRecord record)
        {
            notifyAll();
        }
    }
}
