package com.zalrizo.eventsrvc;

/**
 * Standard {@link ESTemporaryTopic} for the subscriptions and syncs.
 */
public final class ESAdminTopic extends ESTemporaryTopic {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor.
     * @param brokerId the unique id of the broker
     * @param instanceId the instance id
     * @param identityTime the timestamp of broker creation time.
     */
    ESAdminTopic(int brokerId, String instanceId, long identityTime) {
        // Adds nothing to ESTemporaryTopic; the three identity values are passed through
        // unchanged.
        super(brokerId, instanceId, identityTime);
    }
}
