package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.RDCoalescingRecordEventBin;
import com.zalrizo.util.multibin.IBinManager;
import com.zalrizo.util.xml.XMLData;

/**
 * Coalescing record event bin backed by a <code>RDCoalescingTargetingRecordEventQueue</code>.
 */
public class RDCoalescingTargetingRecordEventBin extends RDCoalescingRecordEventBin {
    /**
     * Property key max delay
     */
    public static final String CFG_MAX_DELAY = "maxDelay";
    /**
     * Property key min delay
     */
    public static final String CFG_MIN_DELAY = "minDelay";
    
    /**
     * Defaut Constructor
     */
    public RDCoalescingTargetingRecordEventBin() {
        super();
    }
    /**
     * Constructor initialization with properties
     * @param properties <code>XMLData</code> containing properties for <code>RDCoalescingRecordEventBin</code>
     * properties used here :<ul>
     * <li>{@link #CFG_MAX_DELAY}
     * <li>{@link #CFG_MIN_DELAY}</ul>
     */
    public RDCoalescingTargetingRecordEventBin(final XMLData properties) {
        super(properties);
    }
    /**
     * Creates the queue of this bin from the optional configuration.
     * 
     * @param xmlData <code>XMLData</code> optionally containing a dictionary from which configuration information may be acquired.
     */
    @Override
    public void initialize(final XMLData xmlData)  {
        // Defaults apply when no configuration or no matching attribute is supplied.
        boolean isCloningEvents = RDCoalescingTargetingRecordEventQueue.DFLT_IS_CLONING;
        long    maxDelay        = RDCoalescingTargetingRecordEventQueue.DFLT_MAX_DELAY;
        long    minDelay        = RDCoalescingTargetingRecordEventQueue.DFLT_MIN_DELAY;
        
        if (null != xmlData) {
            isCloningEvents = xmlData.getAttributeBooleanValue("isCloningEvents", isCloningEvents);

            // Like isCloningEvents, both delay attributes keep the queue defaults when they are
            // missing.
            maxDelay = xmlData.getAttributeLongValue(CFG_MAX_DELAY, maxDelay);
            minDelay = xmlData.getAttributeLongValue(CFG_MIN_DELAY, minDelay);
        }
        // No lock is passed here; setBinManager must be called afterwards for pops to wait on the
        // bin manager instead of sleeping.
        queue_ = new RDCoalescingTargetingRecordEventQueue(isCloningEvents, maxDelay, minDelay, null);
    }

    /***
     * Called when a subscription is removed from the incoming queue.
     * 
     * @param key <code>Object</code> containing the stored key.
     */
    public void onUnsubscribe(final Object key) {
        ((RDCoalescingTargetingRecordEventQueue)queue_).onUnsubscribe(key);
    }
    
    public void setIsSourcePropagatingWholeRecord(final boolean isSourcePropagatingWholeRecord) {
        ((RDCoalescingTargetingRecordEventQueue)queue_).setIsSourcePropagatingWholeRecord(isSourcePropagatingWholeRecord);
    }

    /**
     * The bin manager becomes the wait/notify monitor, so push and pop must then be called while
     * holding its lock.
     */
    public void setBinManager(final IBinManager binManager) {
        ((RDCoalescingTargetingRecordEventQueue)queue_).setLockToWaitOn(binManager);
    }
}
