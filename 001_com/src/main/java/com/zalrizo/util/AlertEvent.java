package com.zalrizo.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is a small atom that can be used to represent system alerts.
 * Each instance of the object has a sequence number allocated to it, a
 * description of what the alert is, etc.
 *
 */

public class AlertEvent implements Serializable {
    private static final long serialVersionUID = 6680369972392519144L;
    /**
     * Shared by all instances in this JVM; getAndIncrement hands out a distinct number to each
     * event even when created concurrently.
     */
    private static AtomicInteger sequenceCounter = new AtomicInteger();

    private String type;
    private String description;
    private String details;
    private boolean urgent;
    /**
     * Not set by any constructor, so every event starts with coalescing off until
     * setShouldCoalesce is called.
     */
    private boolean shouldCoalesce;
    private String sourceProcessHandle;
    private int seqNum;

    public AlertEvent (String type, String description) {
        this(type, description, null, false);
    }

    /**
     * Constructor.
     * @param type Type describing what the alert is, e.g. Failed Email
     * @param description Description of the alert, e.g.  Failed to send
     * email with subject {0} to {1}
     * @param details Additional important details describing the problem.
     * This parameter can, but does not need to be provided.
     * @param urgent If true the alert is considered to be urgent.
     */
    public AlertEvent (String type, String description, String details, boolean urgent)
    {
        this.type = type;
        this.description = description;
        this.details = details;
        this.urgent = urgent;
        // The handle is captured when the event is created, not when it is reported.
        sourceProcessHandle = GlobalSystem.getProcessHandle();
        // Numbering starts at 0 in each JVM; after deserialization seqNum keeps its value but the
        // counter is not advanced.
        seqNum = sequenceCounter.getAndIncrement();
    }



    public String getType () {
        return (type);
    }

    public String getDescription () {
        return (description);
    }

    public String getDetails () {
        return (details);
    }

    public boolean isUrgent () {
        return (urgent);
    }

    public void setShouldCoalesce(boolean shouldCoalesce) {
        this.shouldCoalesce = shouldCoalesce;
    }

    public boolean shouldCoalesce() {
        return shouldCoalesce;
    }

    public int getSeqNum () {
        return (seqNum);
    }

    public String getSourceProcessHandle()
    {
        return (sourceProcessHandle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("AlertEvent{");
        sb.append("type_='").append(type).append('\'');
        sb.append(", description_='").append(description).append('\'');
        sb.append(", details_='").append(details).append('\'');
        sb.append(", isUrgent_=").append(urgent);
        sb.append(", shouldCoalesce_=").append(shouldCoalesce);
        sb.append(", sourceProcessHandle_=").append(sourceProcessHandle);
        sb.append(", seqNum_=").append(seqNum);
        sb.append('}');
        return sb.toString();
    }
}
