package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.util.GlobalSystem;

import java.util.List;

/**
 * Connects a source spec to a record data facility, keeping the spec's subscription list and the
 * facility subscriptions in step.
 */
public class RDSource implements IRDRecordFacilityListener
{
    protected IRDRecordFacilityProxy        recordFacilityProxy_;
    protected IRDSourceListener        sourceListener_;
    /**
     * Set while subscribing, so updates that arrive in that window are processed under the spec
     * lock and wait for the subscription to finish.
     */
    protected boolean                        isWaitingForInitialRecord_;
    
    protected RDSourceSpec spec_;

    protected RDSource()
    {
    }

    public RDSource(RDSourceSpec spec)
    {
        spec_ = spec;
    }

    public String getName()
    {
        return (getSpec().getName());
    }

    /**
     * Gets the spec for the source.
     * 
     */
    public RDSourceSpec getSpec()
    {
        return spec_;
    }

    /**
     * Gets the record data facility name for the source.
     * 
     */
    public String getRecordFacilityName()
    {
        return (getSpec().getRecordFacilityName());
    }

    /**
     * Gets a flag indicating whether update contains whole record or just deltas.
     * 
     */
    public boolean isPropagateWholeRecord()
    {
        return (getRecordFacilityProxy().isPropagateWholeRecord());
    }

    /**
     * Intializer method.
     * 
     */
    public void initialize()
    {
        // The spec is the lock for all subscription changes and for updates delivered during
        // subscription.
        synchronized(getSpec())
        {
            isWaitingForInitialRecord_ = true;
            List recordDataSubscriptions = getSpec().getRecordDataSubscriptions();
            if(null != recordDataSubscriptions)
            for(int i = recordDataSubscriptions.size() - 1; 0 <= i ; --i)
            {
                String recordName = (String)recordDataSubscriptions.get(i);
                getRecordFacilityProxy().subscribe(this, recordName);
            }
            isWaitingForInitialRecord_ = false;
        }
    }

    /**
     * Method used to process changes from modify.
     * 
     * @param modifiedSpec
     */
    public boolean processModify(RDSourceSpec modifiedSpec, boolean getInitialRecord)
    {
        // Both lists are emptied in place as they are walked; afterwards the current list holds
        // only names that were dropped and the modified spec is left empty.
        boolean isChanged = false;
        List currRecordDataSubscriptions = getSpec().getRecordDataSubscriptions();
        List modifiedRecordDataSubscriptions = modifiedSpec.getRecordDataSubscriptions();
        if(null != modifiedRecordDataSubscriptions && !modifiedRecordDataSubscriptions.isEmpty())
        {
            synchronized(getSpec())
            {
                for(int i = modifiedRecordDataSubscriptions.size() - 1; 0 <= i ; --i)
                {
                    String recordName = (String)modifiedRecordDataSubscriptions.remove(i);
                    // A name present in both lists is already subscribed, so removing it from the
                    // current list marks it as kept and skips it.
                    if(null != currRecordDataSubscriptions && currRecordDataSubscriptions.remove(recordName))
                        continue;
                    subscribe(recordName, getInitialRecord);
                    // This adds the name a second time, because subscribe already added it to the
                    // spec.
                    getSpec().addRecordDataSubscription(recordName);
                    isChanged = true;
                }
                // After the loop above, the remaining current names are absent from the modified
                // spec and are unsubscribed.
                if(null != currRecordDataSubscriptions)
                for(int i = currRecordDataSubscriptions.size() - 1; 0 <= i ; --i)
                {
                    String recordName = (String)currRecordDataSubscriptions.remove(i);
                    unsubscribe(recordName);
                    getSpec().rmvRecordDataSubscription(recordName);
                    isChanged = true;
                }
            }
        }
        else
        if(null != currRecordDataSubscriptions)
        if(!currRecordDataSubscriptions.isEmpty())
        {
            for(int i = currRecordDataSubscriptions.size() - 1; 0 <= i ; --i)
            {
                String recordName = (String)currRecordDataSubscriptions.remove(i);
                unsubscribe(recordName);
                getSpec().rmvRecordDataSubscription(recordName);
                isChanged = true;
            }
        }
        return(isChanged);
    }

    /**
     * Method called to terminate the source.
     * 
     */
    public void terminate()
    {
        synchronized(getSpec())
        {
            List recordDataSubscriptions = getSpec().getRecordDataSubscriptions();
            if(null != recordDataSubscriptions)
            for(int i = recordDataSubscriptions.size() - 1; 0 <= i ; --i)
            {
                String recordName = (String)recordDataSubscriptions.get(i);
                // The spec's list is left unchanged, so initialize can subscribe the same names
                // again.
                getRecordFacilityProxy().unsubscribe(this, recordName);
            }
        }
    }

    /**
     * Get an instance of a record from the data source.
     * 
     * @param recordName
     * @return - IRDRecord
     */
    public IRDRecord getRecord(String recordName)
    {
        return(getRecordFacilityProxy().getCachedRecord(recordName));
    }

    /**
     * Subscribe for a record from the data source.
     * 
     * @param recordName
     */
    public void subscribe(String recordName)
    {
        subscribe(recordName, false);
    }

    /**
     * Subscribe for a record from the data source. Also get a flag indicating
     * whether initial record is needed.
     * 
     * @param recordName
     * @param getInitialRecord Initial record flag
     */
    public void subscribe(String recordName, boolean getInitialRecord)
    {
        synchronized(getSpec())
        {
            isWaitingForInitialRecord_ = true;
            // With the initial-record flag, the current record is delivered to the listener before
            // this call returns.
            if(getInitialRecord)
                processRecord(getRecordFacilityProxy().getRecordAndSubscribe(this, recordName));
            else
                getRecordFacilityProxy().subscribe(this, recordName);
            getSpec().addRecordDataSubscription(recordName);
            isWaitingForInitialRecord_ = false;
        }
    }

    /**
     * Unsubscribe a record from the data source.
     * 
     * @param recordName
     */
    public void unsubscribe(String recordName)
    {
        synchronized(getSpec())
        {
            getRecordFacilityProxy().unsubscribe(this, recordName);
            getSpec().rmvRecordDataSubscription(recordName);
            // sourceListener_ must be set before unsubscribing, or this throws
            // NullPointerException.
            sourceListener_.onUnsubscribeComplete(recordName);
        }
    }

    /**
     * IRDRecordFacilityListener interface implementation.
     * 
     * @param record
     */
    public void onUpdate(IRDRecord record)
    {
        // The flag is read without the lock; while a subscription is in progress the update waits
        // for the lock and is processed after it.
        if(isWaitingForInitialRecord_)
        {
            synchronized(getSpec())
            {
                 processRecord(record);
            }
        }
        else
                {
            processRecord(record);
        }
    }

    /**
     * Sets the source listener using the provided one.
     * 
     * @param sourceListener
     */
    public void setSourceListener(IRDSourceListener sourceListener)
    {
        sourceListener_ = sourceListener;
    }

    /**
     * Processes the record as request from the listener.
     * @param record
     */
    protected void processRecord(IRDRecord record)
    {
        // A null record, such as a missing initial record, is skipped and not forwarded to the
        // listener.
        if(record != null)
            sourceListener_.processRecord(record);
    }

    /**
     * Gets a handle on the source's local proxy for the record data facility.
     * 
     */
    public IRDRecordFacilityProxy getRecordFacilityProxy()
    {
        // The proxy is looked up lazily on first use and then cached; a missing facility turns
        // into an IllegalStateException.
        if(null == recordFacilityProxy_)
        try
        {
            recordFacilityProxy_ = GlobalSystem.getRecordFacilityProxy(getRecordFacilityName());
        }
        catch(RDException e)
            {
            throw(new IllegalStateException("Record data facility \"" + getRecordFacilityName() + "\" cannot be found in GlobalSystem", e));
        }

        return(recordFacilityProxy_);
    }

}
