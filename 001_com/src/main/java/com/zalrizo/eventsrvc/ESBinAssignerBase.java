package com.zalrizo.eventsrvc;

import com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent;

/**
 * An {@link IESBinAssigner} base class that handles initialization
 * and closing.
 */
public abstract class ESBinAssignerBase implements IESBinAssigner {
    /** This responds to admin events. */
    protected ESDefaultAdminEventListener adminEventListener_;
    
    /**
     * Constructor.
     */
    public ESBinAssignerBase() {
        // Calls the overridable initialize() while a subclass is still being constructed, so an
        // override must not rely on subclass fields.
        initialize();
    }
    
    /*
     * (non-Javadoc)
     * @see IESBinAssigner#initialize(ESEventBroker, String)
     */
    @Override
    public void initialize(ESEventBroker broker,
            String brokerInstanceName
            ) {
        // Needs the listener created by initialize(); an override of initialize() that skips it
        // leaves the field null here.
        adminEventListener_.initialize(broker, brokerInstanceName);
    }
    
    /*
     * (non-Javadoc)
     * @see IESBinAssigner#close()
     */
    @Override
    public void close() {
        if (null != adminEventListener_) {
            adminEventListener_.close();
        }
    }

    /*
     * (non-Javadoc)
     * @see IESBinAssigner#onSubscriberNotification(com.zalrizo.eventsrvc.event.ESSubscriptionNotificationAdminEvent)
     */
    @Override
    public void onSubscriberNotification(ESSubscriptionNotificationAdminEvent event) {
        // Does nothing in the default
    }

    /**
     * Creates the admin event listener; called by the constructor.
     */
    protected void initialize() {
        adminEventListener_ = new ESDefaultAdminEventListener(this);
    }
}
