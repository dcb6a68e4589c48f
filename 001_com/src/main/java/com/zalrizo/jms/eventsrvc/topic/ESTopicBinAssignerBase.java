package com.zalrizo.jms.eventsrvc.topic;

import com.zalrizo.eventsrvc.ESBinAssignerBase;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.IESSessionBinAssigner;

import javax.jms.JMSException;

/**
 * A topic Bin Assigner base that subscribes
 * to administrative events on the topic.
 * 
 */
public abstract class ESTopicBinAssignerBase
    extends ESBinAssignerBase
    implements IESSessionBinAssigner
{
    /** the default admin event subscriber */
    protected ESTopicAdminEventSubscriber adminEventSubscriber_;
    
    /**
     * Initialize this bin assigner base.
     * 
     * @param aSession the session
     * @throws JMSException
     */
    public void initialize(ESSession aSession) throws JMSException
    {
        // The no-argument initialize must have run first to create the subscriber; otherwise this
        // throws NullPointerException.
        adminEventSubscriber_.initialize(aSession);
    }

    /**
     * Closes this bin assinger base by closing the underlying
     * admin event subscriber.
     */
    public void close()
    {
        // Allows close before the subscriber was ever created.
        if (null != adminEventSubscriber_)
        {
            adminEventSubscriber_.close();
        }
    }

    //
    // Implementation of ESBinAssignerBase methods
    //
    
    /**
     * Initializes objects maintained by this bin assigner base.
     */
    protected void initialize()
    {
        // This bin assigner acts as the handler, so admin events received on the topic come back
        // into this object.
        adminEventSubscriber_ = new ESTopicAdminEventSubscriber(this);
    }
}
